package se.ralsarel.wanderflare;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class array {
        public static final int auroratheme=0x7f050008;
        public static final int bit_entries=0x7f050000;
        public static final int bit_values=0x7f050001;
        public static final int bwtheme=0x7f050003;
        public static final int deepseatheme=0x7f050007;
        public static final int defaulttheme=0x7f050002;
        public static final int eventhorizontheme=0x7f05000a;
        public static final int hotdogstheme=0x7f050009;
        public static final int radartheme=0x7f050006;
        public static final int rosetheme=0x7f050004;
        public static final int solarizedtheme=0x7f050005;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int bit_dialog_title=0x7f040012;
        public static final int built_in_theme_summary=0x7f040011;
        public static final int built_in_theme_title=0x7f040010;
        public static final int custom_theme_summary=0x7f04000f;
        public static final int custom_theme_title=0x7f04000e;
        public static final int flarecount_summary=0x7f040008;
        public static final int flarecount_title=0x7f040007;
        public static final int framecap_summary=0x7f040004;
        public static final int framecap_title=0x7f040003;
        public static final int maxfps_summary=0x7f040006;
        public static final int maxfps_title=0x7f040005;
        public static final int minspeed_summary=0x7f04000a;
        public static final int minspeed_title=0x7f040009;
        public static final int performance=0x7f040002;
        public static final int settings_title=0x7f040001;
        public static final int speeddiff_summary=0x7f04000c;
        public static final int speeddiff_title=0x7f04000b;
        public static final int theming=0x7f04000d;
    }
    public static final class xml {
        public static final int preferences=0x7f030000;
        public static final int wallpaper=0x7f030001;
    }
}
