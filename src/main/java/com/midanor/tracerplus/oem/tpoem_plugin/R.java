package com.midanor.tracerplus.oem.tpoem_plugin;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher = 2131230852;

        private drawable() {
        }
    }

    public static final class string {
        public static int allow_perpetual = 2131820573;
        public static int allow_trial = 2131820574;
        public static int allowsilentfail = 2131820575;
        public static int app_name = 2131820578;
        public static int company_name = 2131820632;
        public static int creator_id = 2131820640;
        public static int db_name = 2131820641;
        public static int disable_mail = 2131820660;
        public static int disable_print = 2131820661;
        public static int display_copyrights = 2131820662;
        public static int display_help = 2131820663;
        public static int display_operating_mode = 2131820664;
        public static int display_powered_by = 2131820665;
        public static int display_revision = 2131820666;
        public static int display_tryit_buttons = 2131820667;
        public static int display_version_info = 2131820668;
        public static int export_root_element_name = 2131820699;
        public static int is_site_oem = 2131820718;
        public static int multilingual = 2131820850;
        public static int oem_app_name = 2131820852;
        public static int oem_no_reg_required = 2131820853;
        public static int product_uuid = 2131820907;
        public static int project_revision = 2131820908;
        public static int site_oem_guid = 2131820925;
        public static int subdir_data_forimport = 2131820931;
        public static int subdir_systeminfo_system = 2131820932;
        public static int subdir_tracerplus_noversion = 2131820933;
        public static int subscription_url = 2131820934;
        public static int support_email = 2131820935;
        public static int tpc_sync_port = 2131820936;
        public static int trial_url = 2131820940;
        public static int website_url = 2131820942;

        private string() {
        }
    }

    public static final class style {
        public static int AppBaseTheme = 2131886088;
        public static int AppTheme = 2131886089;

        private style() {
        }
    }
}
