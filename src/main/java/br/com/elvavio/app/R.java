package br.com.elvavio.app;

/**
 * Classe R gerada previamente.
 */
public final class R {
    private R() {}

    public static final class xml {
        private xml() {}
        public static int device_admin = 0x7f0d0000;
        public static int network_security_config = 0x7f0d0002;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f090000;
    }

    public static final class drawable {
        private drawable() {}
        public static int rr_logo_automotive = 0x7f040014;
        public static int rr_logo_curto = 0x7f040015;
        public static int rr_logo_manager = 0x7f040016;
        public static int rr_manager_ilustracao = 0x7f040017;
        public static int rr_obd_pro_aparelho = 0x7f040018;
        public static int ic_launcher_foreground = 0x7f040006;
    }

    public static final class color {
        private color() {}
        public static int rr_azul = 0x7f02000a;
        public static int rr_fundo = 0x7f02000b;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0a0003;
    }

    public static final class style {
        private style() {}
        public static int Theme_ElvaVio = 0x7f0b0009;
    }

    public static final class font {
        private font() {}
        public static int bebas_neue_regular = 0x7f050000;
        public static int exo2_bold = 0x7f050001;
        public static int exo2_extrabold = 0x7f050002;
        public static int exo2_regular = 0x7f050003;
        public static int share_tech_mono_regular = 0x7f050004;
    }
}
