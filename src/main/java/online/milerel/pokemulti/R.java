package online.milerel.pokemulti;

public final class R {
    private R() {
    }

    public static final class color {
        public static int pm_background = 2131034179;
        public static int pm_border = 2131034180;
        public static int pm_error = 2131034181;
        public static int pm_gold = 2131034182;
        public static int pm_green = 2131034183;
        public static int pm_muted = 2131034184;
        public static int pm_panel = 2131034185;
        public static int pm_panel_alt = 2131034186;
        public static int pm_text = 2131034187;

        private color() {
        }
    }

    public static final class drawable {
        public static int activation_background = 2131165263;
        public static int activation_button = 2131165264;
        public static int activation_card = 2131165265;
        public static int activation_input = 2131165266;
        public static int header_background = 2131165275;
        public static int ic_grid = 2131165282;
        public static int ic_launcher = 2131165283;
        public static int ic_play_all = 2131165284;
        public static int ic_refresh = 2131165285;
        public static int panel_border = 2131165299;

        private drawable() {
        }
    }

    public static final class id {
        public static int accountGrid = 2131230759;
        public static int activationButton = 2131230778;
        public static int activationEmail = 2131230779;
        public static int activationLead = 2131230780;
        public static int activationMessage = 2131230781;
        public static int activationPrivacy = 2131230782;
        public static int activationProgress = 2131230783;
        public static int activationTitle = 2131230784;
        public static int enterAllButton = 2131230810;
        public static int gridButton = 2131230815;
        public static int mainToolbar = 2131230830;
        public static int purchaseButton = 2131230845;
        public static int reloadAllButton = 2131230847;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_activation = 2131427356;
        public static int activity_main = 2131427357;

        private layout() {
        }
    }

    public static final class string {
        public static int account_title = 2131492891;
        public static int activation_brand = 2131492892;
        public static int activation_button = 2131492893;
        public static int activation_checking = 2131492894;
        public static int activation_email_hint = 2131492895;
        public static int activation_lead = 2131492896;
        public static int activation_privacy = 2131492897;
        public static int activation_purchase_button = 2131492898;
        public static int activation_ready = 2131492899;
        public static int activation_title = 2131492900;
        public static int activation_working = 2131492901;
        public static int app_name = 2131492903;
        public static int enter_all = 2131492911;
        public static int grid_mode = 2131492912;
        public static int reload_all = 2131492913;
        public static int unsupported_message = 2131492916;
        public static int unsupported_title = 2131492917;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_PokeMulti = 2131558666;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 2131689472;

        private xml() {
        }
    }
}
