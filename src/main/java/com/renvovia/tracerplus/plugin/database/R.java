package com.renvovia.tracerplus.plugin.database;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher = 2131230852;

        private drawable() {
        }
    }

    public static final class layout {
        public static int main = 2131492935;

        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 2131820578;

        private string() {
        }
    }
}
