package email.clean.android;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int colorAccent = 2131034163;
        public static final int colorPrimary = 2131034164;
        public static final int colorPrimaryDark = 2131034165;

        private color() {
        }
    }

    public static final class drawable {
        public static final int ic_launcher_background = 2131165350;
        public static final int ic_launcher_foreground = 2131165351;
        public static final int ic_notification = 2131165359;

        private drawable() {
        }
    }

    public static final class id {
        public static final int container = 2131230851;
        public static final int main = 2131230969;
        public static final int web_view = 2131231215;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_main = 2131427356;
        public static final int fragment_main = 2131427375;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131558400;
        public static final int ic_launcher_adaptive = 2131558401;
        public static final int ic_launcher_adaptive_background = 2131558402;
        public static final int ic_launcher_adaptive_round = 2131558403;
        public static final int ic_launcher_foreground = 2131558404;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int app_name = 2131755036;
        public static final int default_web_client_id = 2131755074;
        public static final int firebase_database_url = 2131755084;
        public static final int gcm_defaultSenderId = 2131755085;
        public static final int google_api_key = 2131755086;
        public static final int google_app_id = 2131755087;
        public static final int google_crash_reporting_api_key = 2131755088;
        public static final int google_storage_bucket = 2131755089;
        public static final int project_id = 2131755197;

        private string() {
        }
    }

    public static final class style {
        public static final int AppTheme = 2131820553;
        public static final int AppTheme_AppBarOverlay = 2131820554;
        public static final int AppTheme_NoActionBar = 2131820555;
        public static final int AppTheme_PopupOverlay = 2131820556;

        private style() {
        }
    }

    public static final class xml {
        public static final int backup_rules = 2131951616;
        public static final int data_extraction_rules = 2131951617;

        private xml() {
        }
    }
}
