package com.bravenex.emerald;

public final class R {

    public static final class drawable {
        public static final int icon = 0x7f020000;        public static final int icon_frente = 0x7f020001; public static final int icon_fundo = 0x7f020002;
    }

    public static final class string {
        public static final int gestos_descricao = 0x7f040000;
    }

    public static final class xml {
        public static final int accessibility = 0x7f030000;
    }

    public static final class style {
        public static final int Emerald_Home = 0x7f050000;
        public static final int Emerald_Invisible = 0x7f050001;
        public static final int Emerald_Panel = 0x7f050002;
        public static final int Emerald_Settings = 0x7f050003;
    }

    public static final class attr {
    }
}
