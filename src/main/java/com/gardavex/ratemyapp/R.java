package com.gardavex.ratemyapp;

public final class R {
    public static final class attr {
        public static final int typeface = 0x7f01015e;
    }
    public static final class color {
        public static final int default_tint = 0x7f0e0026;
        public static final int light_grey = 0x7f0e0040;
        public static final int text_grey = 0x7f0e0064;
        public static final int white = 0x7f0e0066;
    }
    public static final class drawable {
        public static final int selector_dialog_button = 0x7f0200c4;
        public static final int shape_dialog = 0x7f0200d0;
    }
    public static final class id {
        public static final int button_later = 0x7f0f00f9;
        public static final int button_rate = 0x7f0f00f8;
        public static final int textview_content = 0x7f0f00f7;
        public static final int textview_title = 0x7f0f00f6;
    }
    public static final class layout {
        public static final int dialog_rate = 0x7f040040;
    }
    public static final class string {
        public static final int ratemyapp_app_link_prefix = 0x7f0900e7;
        public static final int ratemyapp_button_later = 0x7f0900ba;
        public static final int ratemyapp_button_rate = 0x7f0900bb;
        public static final int ratemyapp_dialog_content = 0x7f0900bc;
        public static final int ratemyapp_dialog_title = 0x7f0900bd;
    }
    public static final class styleable {
        public static final int[] TypefacedView = { 0x7f01015e };
        public static final int TypefacedView_typeface = 0;
    }
}
