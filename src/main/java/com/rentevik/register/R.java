package com.rentevik.register;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int transparent = 0x7f010000;
    }

    public static final class drawable {
        private drawable() {}
        public static int al_suffah_logo = 0x7f020000;
    }

    public static final class id {
        private id() {}
        public static int webview = 0x7f030000;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f040000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f050000;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f060000;
    }
}
