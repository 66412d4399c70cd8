package tech.velvivan.easleep.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int colorBackground = 2131034164;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_back = 2131165296;
        public static int ic_check_image = 2131165303;
        public static int ic_switch_phone = 2131165310;
        public static int ic_uncheck_image = 2131165311;
        public static int jpush_notification_icon = 2131165319;
        public static int launch_background = 2131165323;
        public static int login_background = 2131165327;
        public static int login_btn = 2131165328;
        public static int login_btn_normal = 2131165329;
        public static int login_btn_press = 2131165330;
        public static int login_btn_unable = 2131165331;
        public static int login_number_background = 2131165332;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131689505;

        private string() {
        }
    }

    public static final class style {
        public static int LaunchTheme = 2131755248;
        public static int NormalTheme = 2131755259;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2131886085;

        private xml() {
        }
    }
}
