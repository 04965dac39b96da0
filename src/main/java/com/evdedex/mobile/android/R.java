package com.evdedex.mobile.android;

/**
 * SDK Resources
 */
public final class R {
	public static final class drawable {
		public static int icon = 0x7f020000;
	}
	
	public static final class string {
		public static int app_name = 0x7f040000;
		public static int end_session = 0x7f040001;
		public static int menu_settings = 0x7f040002;
		public static int title_activity_main = 0x7f040003;

	}

	public static final class color {
		public static int blue = 0x7f030002;
		public static int green = 0x7f030001;
		public static int red = 0x7f030000;
        public static int transparent = 0x7f030003;
	}

	public static final class attr {

	}

	public static final class style {
        public static int Theme_Transparent = 0x7f050000;
		public static int ButtonText = 0x7f050001;
	}
}
