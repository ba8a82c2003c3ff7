package com.midanor.tpdevice_plugin;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher = 2131230852;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 2131820578;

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
