package cn.velritix.exams;

public final class R {
	private R() {}

	public static final class color {
		public static int accent = 2131034137;
		public static int bg_light = 2131034146;
		public static int primary = 2131034860;
		public static int primary_dark = 2131034861;
		public static int splash_bg = 2131034876;
		public static int splash_text = 2131034877;
		public static int text_muted = 2131034884;
		public static int text_primary = 2131034885;
		private color() {}
	}

	public static final class drawable {
		public static int ic_launcher = 2131165322;
		public static int ic_launcher_background = 2131165323;
		public static int ic_launcher_foreground = 2131165324;
		public static int ic_launcher_round = 2131165325;
		public static int ic_stat_notification = 2131165334;
		public static int ic_stategrid_emblem = 2131165335;
		public static int splash_bg = 2131165407;
		public static int splash_logo_badge = 2131165408;
		private drawable() {}
	}

	public static final class id {
		public static int errorView = 2131230875;
		public static int progressBar = 2131231037;
		public static int retryButton = 2131231044;
		public static int swipeRefreshLayout = 2131231107;
		public static int webView = 2131231166;
		private id() {}
	}

	public static final class layout {
		public static int activity_main = 2131427356;
		public static int activity_splash = 2131427357;
		private layout() {}
	}

	public static final class mipmap {
		public static int ic_launcher = 2131558400;
		public static int ic_launcher_round = 2131558401;
		private mipmap() {}
	}

	public static final class string {
		public static int app_name = 2131689500;
		public static int network_error_desc = 2131689620;
		public static int network_error_title = 2131689621;
		public static int press_again_to_exit = 2131689627;
		public static int retry = 2131689628;
		private string() {}
	}

	public static final class style {
		public static int Theme_StateGridExams = 2131755633;
		public static int Theme_StateGridExams_Splash = 2131755634;
		private style() {}
	}

	public static final class xml {
		public static int network_security_config = 2131886080;
		private xml() {}
	}

}
