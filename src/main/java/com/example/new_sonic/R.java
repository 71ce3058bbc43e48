package com.example.new_sonic;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131099681;
        public static int ic_banner_background = 2131099742;
        public static int ic_launcher_background = 2131099743;
        public static int purple_200 = 2131099784;
        public static int purple_500 = 2131099785;
        public static int purple_700 = 2131099786;
        public static int teal_200 = 2131099799;
        public static int teal_700 = 2131099800;
        public static int white = 2131099805;

        private color() {
        }
    }

    public static final class drawable {
        public static int amazon_icon = 2131230800;
        public static int amazon_icon_trans = 2131230801;
        public static int amc_icon = 2131230802;
        public static int android_id = 2131230803;
        public static int apple_tv_icon = 2131230804;
        public static int apple_tv_icon_trans = 2131230805;
        public static int apple_tv_plus_icon = 2131230806;
        public static int aspect_ratio = 2131230807;
        public static int backarrow = 2131230808;
        public static int category1 = 2131230872;
        public static int category2 = 2131230873;
        public static int cineplex_icon = 2131230874;
        public static int classement_icon = 2131230875;
        public static int close_icon = 2131230876;
        public static int crave_icon = 2131230896;
        public static int cross_icon = 2131230895;
        public static int disney_icon = 2131230897;
        public static int disney_icon_trans = 2131230898;
        public static int diwan_home = 2131230899;
        public static int dropdownarrow = 2131230900;
        public static int empty_category = 2131230901;
        public static int epg_icon = 2131230902;
        public static int exit_icon = 2131230903;
        public static int favorite_icon = 2131230983;
        public static int favorite_off = 2131230984;
        public static int favorite_on = 2131230985;
        public static int filter = 2131230986;
        public static int forward_10 = 2131230987;
        public static int fullhd_quality = 2131230988;
        public static int google_play_icon = 2131230989;
        public static int gradient_bottom_up = 2131230992;
        public static int grid = 2131230993;
        public static int hd_quality = 2131230994;
        public static int home_background = 2131230995;
        public static int ic_chatbot = 2131231004;
        public static int ic_launcher_background = 2131231040;
        public static int ic_launcher_foreground = 2131231041;
        public static int ic_multiscreen = 2131231042;
        public static int ic_survey = 2131231179;
        public static int kids_icon = 2131231189;
        public static int launch_background = 2131231190;
        public static int log_out = 2131231191;
        public static int login_background = 2131231192;
        public static int logo = 2131231193;
        public static int logo2 = 2131231194;
        public static int logo3 = 2131231195;
        public static int mac_adress = 2131231196;
        public static int match_background = 2131231197;
        public static int menu = 2131231198;
        public static int more_icon = 2131231199;
        public static int movies_icon = 2131231200;
        public static int netflix_icon = 2131231231;
        public static int netflix_icon_trans = 2131231232;
        public static int news_icon = 2131231233;
        public static int next_icon = 2131231234;
        public static int paramount_icon = 2131231248;
        public static int password_off = 2131231249;
        public static int password_on = 2131231250;
        public static int pause = 2131231251;
        public static int picture_in_picture = 2131231252;
        public static int play = 2131231253;
        public static int previous_icon = 2131231254;
        public static int quality = 2131231255;
        public static int rewind_10 = 2131231297;
        public static int sd_quality = 2131231298;
        public static int series_icon = 2131231299;
        public static int settings_icon = 2131231300;
        public static int shahed_icon = 2131231301;
        public static int shahed_icon_trans = 2131231302;
        public static int sonic_ok = 2131231303;
        public static int sonic_pointing_down = 2131231304;
        public static int sonic_pointing_up = 2131231305;
        public static int sonic_running = 2131231306;
        public static int spacetoon_categories = 2131231307;
        public static int spacetoon_icon = 2131231308;
        public static int spacetoonback = 2131231309;
        public static int splash = 2131231310;
        public static int subtitles = 2131231311;
        public static int trailer = 2131231315;
        public static int tv_icon = 2131231316;
        public static int ultrahd = 2131231317;
        public static int user_icon = 2131231318;
        public static int vlc_vitesse = 2131231319;

        private drawable() {
        }
    }

    public static final class font {
        public static int poppins_medium = 2131296256;

        private font() {
        }
    }

    public static final class mipmap {
        public static int ic_banner = 2131623936;
        public static int ic_banner_foreground = 2131623937;
        public static int ic_launcher = 2131623938;
        public static int ic_launcher_foreground = 2131623939;
        public static int ic_launcher_round = 2131623940;

        private mipmap() {
        }
    }

    public static final class string {
        public static int Retry = 2131820571;
        public static int app_name = 2131820572;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_NewSonicNative = 2131886411;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
        public static int file_paths = 2132017154;

        private xml() {
        }
    }
}
