package com.midanor.tracerplus.pluginlib;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher;

        static {
            ic_launcher = 2131230852;
        }
    }

    public static final class id {
        private id() {}

        public static int dialog_view;

        static {
            dialog_view = 2131296446;
        }

    }

    public static final class layout {
        private layout() {}

        public static int statusdlg_layout;

        static {
            statusdlg_layout = 2131493008;
        }

    }

    public static final class raw {
        private raw() {}

        public static int auth_config_single_account;

        static {
            auth_config_single_account = 2131755008;
        }

    }

    public static final class string {
        private string() {}

        public static int app_name;

        static {
            app_name = 2131820578;
        }

    }

    public static final class style {
        private style() {}

        public static int AppBaseTheme;

        public static int AppTheme;

        static {
            AppBaseTheme = 2131886088;
            AppTheme = 2131886089;
        }

    }

}
