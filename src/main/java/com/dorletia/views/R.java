package com.dorletia.views;

public final class R {
    public static final class string {
        public static final int app_name=0x7f0c000a;
    }
    public static final class styleable {
        public static final int[] FontTextview={
        0x7f01000f
        };
        public static final int FontTextview_fontFile=0;

    }
     public static final class attr {
        public static final int fontFile=0x7f01000f;
    }
}
