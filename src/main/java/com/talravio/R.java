package com.talravio;

public final class R {

    private R() {}

    public static final class color {
        private color() {}
        public static int ug_bg = 0x7f05005b;
        public static int ug_surface = 0x7f05005c;
    }

    public static final class drawable {
        private drawable() {}
        public static int assets_icon_talravio512 = 0x7f08004f;
        public static int assets_icon_talravio512dark = 0x7f080050;
        public static int ic_launcher_background = 0x7f080060;
        public static int ic_launcher_foreground = 0x7f080061;
        public static int ic_launcher_monochrome = 0x7f080062;
        public static int ic_stat_qphone = 0x7f080065;
        public static int rn_edit_text_material = 0x7f080077;
    }

    public static final class integer {
        private integer() {}
        public static int react_native_dev_server_port = 0x7f090004;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
    }

    public static final class raw {
        private raw() {}
        public static int keep = 0x7f0d0000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0e001d;
        public static int react_native_dev_server_ip = 0x7f0e0054;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0f0007;
    }

    public static final class xml {
        private xml() {}
        public static int file_provider_paths = 0x7f110000;
    }
}
