package com.torvania.torvania;

public final class R {
	public static final class drawable {
        public static final int ic_launcher=0x7f0200a1;
    }
	public static final class style {
        public static final int AppTheme=0x7f0b005e;
	}
}
