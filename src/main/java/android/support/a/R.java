package android.support.a;

public final class R {

    public static final class id {
        public static final int action_container = 2131296273;
        public static final int action_divider = 2131296276;
        public static final int action_image = 2131296277;
        public static final int action_text = 2131296284;
        public static final int actions = 2131296285;
        public static final int async = 2131296321;
        public static final int blocking = 2131296325;
        public static final int chronometer = 2131296342;
        public static final int forever = 2131296481;
        public static final int icon = 2131296507;
        public static final int icon_group = 2131296508;
        public static final int info = 2131296532;
        public static final int italic = 2131296533;
        public static final int line1 = 2131296544;
        public static final int line3 = 2131296545;
        public static final int normal = 2131296608;
        public static final int notification_background = 2131296609;
        public static final int notification_main_column = 2131296610;
        public static final int notification_main_column_container = 2131296611;
        public static final int right_icon = 2131296640;
        public static final int right_side = 2131296641;
        public static final int tag_transition_group;
        public static final int text = 2131296717;
        public static final int text2 = 2131296718;
        public static final int time = 2131296727;
        public static final int title = 2131296729;

        static {
            tag_transition_group = 2131296714;
        }
    }

    public static final class styleable {
        public static final int FontFamily_fontProviderAuthority;
        public static final int FontFamily_fontProviderCerts;
        public static final int FontFamily_fontProviderFetchStrategy;
        public static final int FontFamily_fontProviderFetchTimeout;
        public static final int FontFamily_fontProviderPackage;
        public static final int FontFamily_fontProviderQuery;
        public static final int FontFamilyFont_android_font;
        public static final int FontFamilyFont_android_fontStyle;
        public static final int FontFamilyFont_android_fontWeight;
        public static final int FontFamilyFont_font;
        public static final int FontFamilyFont_fontStyle;
        public static final int FontFamilyFont_fontWeight;
        public static final int[] FontFamily = { 2130968809, 2130968810, 2130968811, 2130968812, 2130968813, 2130968814 };
        public static final int[] FontFamilyFont = { 16844082, 16844083, 16844095, 2130968807, 2130968815, 2130968816 };

        static {
            FontFamily_fontProviderAuthority = 0;
            FontFamily_fontProviderCerts = 1;
            FontFamily_fontProviderFetchStrategy = 2;
            FontFamily_fontProviderFetchTimeout = 3;
            FontFamily_fontProviderPackage = 4;
            FontFamily_fontProviderQuery = 5;
            FontFamilyFont_android_font = 0;
            FontFamilyFont_android_fontStyle = 2;
            FontFamilyFont_android_fontWeight = 1;
            FontFamilyFont_font = 3;
            FontFamilyFont_fontStyle = 4;
            FontFamilyFont_fontWeight = 5;
        }
    }
}
