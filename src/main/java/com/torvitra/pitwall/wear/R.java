package com.torvitra.pitwall.wear;

public final class R {
	private R() {
	}

	public static final class drawable {
		private drawable() {
		}

		public static int ic_launcher_background = 2131099912;
		public static int ic_launcher_foreground = 2131099913;
		public static int ic_launcher_monochrome = 2131099914;
		public static int ic_bike = 2131099904;
		public static int ic_stat_pitwall = 2131099917;
		public static int ic_fuel = 2131099911;
		public static int ic_place = 2131099915;
		public static int ic_route = 2131099916;
		public static int ic_turn_left = 2131099918;
		public static int ic_turn_right = 2131099919;
	}

	public static final class mipmap {
		private mipmap() {
		}

		public static int ic_launcher = 2131427328;
		public static int ic_launcher_round = 2131427329;
	}

	public static final class string {
		private string() {
		}

		public static int app_name = 2131558433;
		public static int complication_ride = 2131558462;
		public static int complication_signals = 2131558463;
		public static int complication_fuel = 2131558461;
		public static int safe_watch_faces = 2131558482;
		public static int tile_parked = 2131558494;
	}
}
