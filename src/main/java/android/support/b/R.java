package android.support.b;

public final class R {

    public static final class attr {
        public static final int coordinatorLayoutStyle;
        public static final int font = 2130968807;
        public static final int fontProviderAuthority = 2130968809;
        public static final int fontProviderCerts = 2130968810;
        public static final int fontProviderFetchStrategy = 2130968811;
        public static final int fontProviderFetchTimeout = 2130968812;
        public static final int fontProviderPackage = 2130968813;
        public static final int fontProviderQuery = 2130968814;
        public static final int fontStyle = 2130968815;
        public static final int fontWeight = 2130968816;
        public static final int keylines = 2130968851;
        public static final int layout_anchor = 2130968858;
        public static final int layout_anchorGravity = 2130968859;
        public static final int layout_behavior = 2130968860;
        public static final int layout_dodgeInsetEdges = 2130968897;
        public static final int layout_insetEdge = 2130968906;
        public static final int layout_keyline = 2130968907;
        public static final int statusBarBackground = 2130969080;

        static {
            coordinatorLayoutStyle = 2130968727;
        }
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131689755;
        public static final int TextAppearance_Compat_Notification_Info = 2131689756;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131689758;
        public static final int TextAppearance_Compat_Notification_Time = 2131689761;
        public static final int TextAppearance_Compat_Notification_Title = 2131689763;
        public static final int Widget_Compat_NotificationActionContainer = 2131689882;
        public static final int Widget_Compat_NotificationActionText = 2131689883;
        public static final int Widget_Support_CoordinatorLayout;

        static {
            Widget_Support_CoordinatorLayout = 2131689903;
        }
    }

    public static final class styleable {
        public static final int[] CoordinatorLayout = { 2130968851, 2130969080 };
        public static final int CoordinatorLayout_keylines;
        public static final int CoordinatorLayout_statusBarBackground;
        public static final int[] CoordinatorLayout_Layout = { 16842931, 2130968858, 2130968859, 2130968860,
            2130968897, 2130968906, 2130968907 };
        public static final int CoordinatorLayout_Layout_android_layout_gravity;
        public static final int CoordinatorLayout_Layout_layout_anchor;
        public static final int CoordinatorLayout_Layout_layout_anchorGravity;
        public static final int CoordinatorLayout_Layout_layout_behavior;
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges;
        public static final int CoordinatorLayout_Layout_layout_insetEdge;
        public static final int CoordinatorLayout_Layout_layout_keyline;
        public static final int[] FontFamily = { 2130968809, 2130968810, 2130968811, 2130968812, 2130968813, 2130968814 };
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] FontFamilyFont = { 16844082, 16844083, 16844095, 2130968807, 2130968815, 2130968816 };
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;

        static {
            CoordinatorLayout_keylines = 0;
            CoordinatorLayout_statusBarBackground = 1;
            CoordinatorLayout_Layout_android_layout_gravity = 0;
            CoordinatorLayout_Layout_layout_anchor = 1;
            CoordinatorLayout_Layout_layout_anchorGravity = 2;
            CoordinatorLayout_Layout_layout_behavior = 3;
            CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
            CoordinatorLayout_Layout_layout_insetEdge = 5;
            CoordinatorLayout_Layout_layout_keyline = 6;
        }
    }
}
