package com.uk.tsl.rfid.devicelist;

public final class R {
    private R() {}

    public static final class color {
        public static int dl_description          = 2131099745;
        public static int dl_reader               = 2131099746;
        public static int dl_row_normal           = 2131099747;
        public static int dl_row_selected         = 2131099748;
        public static int dl_transport_off        = 2131099749;
        public static int dl_transport_on         = 2131099750;

        private color() {}
    }

    public static final class drawable {
        public static int bt_off                      = 2131230815;
        public static int bt_on                       = 2131230816;
        public static int list_1128_a1                = 2131230862;
        public static int list_1128_s1                = 2131230863;
        public static int list_1153                   = 2131230864;
        public static int list_1166                   = 2131230865;
        public static int list_2128_a1                = 2131230866;
        public static int list_2128_s1                = 2131230867;
        public static int list_2128l                  = 2131230868;
        public static int list_2128p                  = 2131230869;
        public static int list_2166                   = 2131230870;
        public static int list_2173                   = 2131230871;
        public static int list_3066                   = 2131230872;
        public static int list_3138                   = 2131230873;
        public static int list_3166                   = 2131230874;
        public static int list_ih21_a1                = 2131230875;
        public static int list_ih21l                  = 2131230876;
        public static int list_unknown_device         = 2131230877;
        public static int list_unknown_device2        = 2131230878;
        public static int list_unknown_device3        = 2131230879;
        public static int title_header_gradient       = 2131230931;

        private drawable() {}
    }

    public static final class id {
        public static int action_add_new                = 2131296309;
        public static int bleTextView                   = 2131296359;
        public static int bluetooth_permissions_prompt  = 2131296361;
        public static int btTextView                    = 2131296374;
        public static int descriptionTextView           = 2131296439;
        public static int imageView                     = 2131296528;
        public static int item_click_support            = 2131296537;
        public static int nameTextView                  = 2131296623;
        public static int reader_recycler_view          = 2131296674;
        public static int relativeLayout                = 2131296676;
        public static int usbTextView                   = 2131296843;

        private id() {}
    }

    public static final class layout {
        public static int reader_list       = 2131492996;
        public static int reader_list_row   = 2131492997;

        private layout() {}
    }

    public static final class menu {
        public static int menu_device_list = 2131558403;

        private menu() {}
    }

    public static final class string {
        public static int action_add_new            = 2131820571;
        public static int bt_permission             = 2131820591;
        public static int button_add_new            = 2131820594;
        public static int description_1119          = 2131820643;
        public static int description_1126          = 2131820644;
        public static int description_1128          = 2131820645;
        public static int description_1153          = 2131820646;
        public static int description_1166          = 2131820647;
        public static int description_2128          = 2131820648;
        public static int description_2128l         = 2131820649;
        public static int description_2128p         = 2131820650;
        public static int description_2166          = 2131820651;
        public static int description_2173          = 2131820652;
        public static int description_3066          = 2131820653;
        public static int description_3128          = 2131820654;
        public static int description_3138          = 2131820655;
        public static int description_3166          = 2131820656;
        public static int description_ih21          = 2131820657;
        public static int description_ih21l         = 2131820658;
        public static int description_unknown_device = 2131820659;
        public static int none_found                = 2131820851;
        public static int scanning                  = 2131820921;
        public static int select_reader             = 2131820923;
        public static int transport_ble             = 2131820937;
        public static int transport_bt              = 2131820938;
        public static int transport_usb             = 2131820939;

        private string() {}
    }

    public static final class style {
        public static int AppBaseTheme = 2131886088;
        public static int AppTheme     = 2131886089;

        private style() {}
    }
}
