package com.markupartist.android.widget.actionbar;

public final class R {
    public static final class layout {
        public static final int actionbar=0x7f03001b;
        public static final int actionbar_item=0x7f03001d;
    }
    public static final class id {
        public static final int actionbar_actions=0x7f0f0095;
        public static final int actionbar_home_btn=0x7f0f008f;
        public static final int actionbar_home_image=0x7f0f0090;
        public static final int actionbar_item_image=0x7f0f0096;
        public static final int actionbar_progress=0x7f0f0094;
        public static final int actionbar_sub_title=0x7f0f0093;
        public static final int actionbar_title=0x7f0f0092;
        public static final int actionbar_title_container=0x7f0f0091;
    }
    public static final class styleable {
        public static final int[] ActionBar={
                0x7f010008, 0x7f010044, 0x7f010047, 0x7f010048,
                0x7f010049, 0x7f01004a, 0x7f01004b, 0x7f01004c,
                0x7f01004d, 0x7f01004e, 0x7f01004f, 0x7f010050,
                0x7f010051, 0x7f010052, 0x7f010053, 0x7f010054,
                0x7f010055, 0x7f010056, 0x7f010057, 0x7f010058,
                0x7f010059, 0x7f01005a, 0x7f01005b, 0x7f01005c,
                0x7f01005d, 0x7f01005e, 0x7f01005f, 0x7f010060,
                0x7f0100a3
        };
        public static final int ActionBar_title=1;
    }
}
