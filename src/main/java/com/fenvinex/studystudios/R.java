package com.fenvinex.studystudios;

public final class R {

    private R() {}

    public static final class string {
        public static int app_name = 2131689500;

        private string() {}
    }

    public static final class xml {
        public static int network_security_config = 2131886081;

        private xml() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {}
    }

    public static final class style {
        public static int Theme_Fenvinex = 2131755636;

        private style() {}
    }
}
