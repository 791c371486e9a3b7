package com.misator.hubsmart;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 2131034229;

        private color() {
        }
    }

    public static final class drawable {
        public static int download_circle = 2131165307;
        public static int drawer = 2131165308;
        public static int ic_launcher_foreground = 2131165329;
        public static int icon_close = 2131165345;
        public static int icon_light = 2131165346;
        public static int icon_share = 2131165348;
        public static int icon_star_border = 2131165349;
        public static int scanline = 2131165393;

        private drawable() {
        }
    }

    public static final class id {
        public static int buttonBack = 2131230838;
        public static int buttonDrawer = 2131230840;
        public static int buttonFavorite = 2131230841;
        public static int buttonFlash = 2131230842;
        public static int buttonShare = 2131230844;
        public static int fragmentContainer = 2131230955;
        public static int fragmentContainerAR = 2131230956;
        public static int layExitAr = 2131231009;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_ar = 2131427357;
        public static int layout_ar = 2131427389;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;

        private mipmap() {
        }
    }

    public static final class string {
        public static int default_web_client_id = 2131755111;
        public static int firebase_database_url = 2131755120;
        public static int gcm_defaultSenderId = 2131755121;
        public static int google_api_key = 2131755122;
        public static int google_app_id = 2131755123;
        public static int google_crash_reporting_api_key = 2131755124;
        public static int google_storage_bucket = 2131755125;
        public static int project_id = 2131755228;

        private string() {
        }
    }

    public static final class style {
        public static int ArActivityTheme = 2131820554;
        public static int LaunchTheme = 2131820822;
        public static int NormalTheme = 2131820842;

        private style() {
        }
    }
}
