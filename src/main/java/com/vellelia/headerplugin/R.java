package com.vellelia.headerplugin;

public final class R {
    private R() { }

    public static final class color {
        private color() { }

        public static final int black = 0x7f020002;
        public static final int purple_200 = 0x7f020014;
        public static final int purple_500 = 0x7f020015;
        public static final int purple_700 = 0x7f020016;
        public static final int teal_200 = 0x7f020018;
        public static final int teal_700 = 0x7f020019;
        public static final int white = 0x7f02001a;
    }

    public static final class drawable {
        private drawable() { }

        public static final int ic_launcher_background = 0x7f040016;
        public static final int ic_launcher_foreground = 0x7f040017;
    }

    public static final class mipmap {
        private mipmap() { }

        public static final int ic_launcher = 0x7f080002;
        public static final int ic_launcher_round = 0x7f080003;
    }

    public static final class string {
        private string() { }

        public static final int app_name = 0x7f0a0012;
    }

    public static final class xml {
        private xml() { }

        public static final int backup_rules = 0x7f0d0002;
        public static final int data_extraction_rules = 0x7f0d0003;
    }
}
