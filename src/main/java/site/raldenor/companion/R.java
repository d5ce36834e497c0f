package site.raldenor.companion;

public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int ink = 2130837508;
        public static int saffron = 2130837511;
        public static int sea_glass = 2130837512;
    }

    public static final class drawable {
        private drawable() {}

        public static int brand_lockup = 2130968576;
        public static int illus_always_there = 2130968583;
        public static int illus_confirm_on_phone = 2130968584;
        public static int illus_connect_phone = 2130968585;
    }

    public static final class font {
        private font() {}

        public static int figtree_bold = 2131034112;
        public static int figtree_medium = 2131034113;
        public static int figtree_regular = 2131034114;
        public static int figtree_semibold = 2131034115;
        public static int newsreader_medium = 2131034116;
        public static int newsreader_regular = 2131034117;
        public static int newsreader_semibold = 2131034118;
        public static int vazirmatn_medium = 2131034119;
        public static int vazirmatn_regular = 2131034120;
        public static int vazirmatn_semibold = 2131034121;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131296256;
        public static int ic_launcher_background = 2131296257;
        public static int ic_launcher_foreground = 2131296258;
        public static int ic_launcher_monochrome = 2131296259;
        public static int ic_launcher_round = 2131296260;
    }

    public static final class string {
        private string() {}

        public static int a11y_desc = 2131361792;
        public static int action_allow = 2131361793;
        public static int action_allow_contacts = 2131361794;
        public static int action_back = 2131361795;
        public static int action_cancel = 2131361796;
        public static int action_close = 2131361797;
        public static int action_connect = 2131361798;
        public static int action_connecting = 2131361799;
        public static int action_continue = 2131361800;
        public static int action_loc_allow = 2131361801;
        public static int action_mic_allow = 2131361802;
        public static int action_not_now = 2131361803;
        public static int action_open_a11y = 2131361804;
        public static int action_open_app_info = 2131361805;
        public static int action_open_map = 2131361806;
        public static int action_open_switch = 2131361807;
        public static int action_resume = 2131361808;
        public static int action_send = 2131361809;
        public static int action_send_talk = 2131361810;
        public static int action_speak = 2131361811;
        public static int action_start_again = 2131361812;
        public static int action_start_over = 2131361813;
        public static int action_stop_sharing = 2131361814;
        public static int action_turn_off = 2131361815;
        public static int action_type_code = 2131361816;
        public static int app_name = 2131361818;
        public static int bubble_move_down = 2131361819;
        public static int bubble_move_other_side = 2131361820;
        public static int bubble_move_up = 2131361821;
        public static int code_body = 2131361831;
        public static int code_label = 2131361832;
        public static int code_title = 2131361833;
        public static int confirm_message = 2131361834;
        public static int confirm_note = 2131361835;
        public static int confirm_title = 2131361836;
        public static int confirm_to = 2131361837;
        public static int connecting_by_link = 2131361838;
        public static int consent_p1 = 2131361839;
        public static int consent_p2 = 2131361840;
        public static int consent_p3 = 2131361841;
        public static int consent_title = 2131361842;
        public static int contacts_p1 = 2131361843;
        public static int contacts_p2 = 2131361844;
        public static int contacts_title = 2131361845;
        public static int dialog_off_body = 2131361848;
        public static int dialog_off_confirm = 2131361849;
        public static int dialog_off_keep = 2131361850;
        public static int dialog_off_title = 2131361851;
        public static int err_code_invalid = 2131361853;
        public static int err_http = 2131361854;
        public static int err_offline = 2131361855;
        public static int helper_restricted_taps = 2131361856;
        public static int helper_taps = 2131361857;
        public static int indicator_stop = 2131361860;
        public static int indicator_stop_desc = 2131361861;
        public static int indicator_text = 2131361862;
        public static int listening_hint = 2131361863;
        public static int listening_title = 2131361864;
        public static int loc_body = 2131361865;
        public static int loc_denied = 2131361866;
        public static int loc_no_fix = 2131361867;
        public static int loc_title = 2131361868;
        public static int mic_body = 2131361926;
        public static int mic_denied = 2131361927;
        public static int mic_title = 2131361928;
        public static int missing_helper_off = 2131361929;
        public static int missing_not_connected = 2131361930;
        public static int missing_waiting = 2131361931;
        public static int not_connected_how = 2131361933;
        public static int restricted_step1 = 2131361937;
        public static int restricted_step2 = 2131361938;
        public static int restricted_step3 = 2131361939;
        public static int restricted_step_of = 2131361940;
        public static int ring_desc_connecting = 2131361941;
        public static int ring_desc_off = 2131361942;
        public static int ring_desc_ready = 2131361943;
        public static int ring_desc_reconnecting = 2131361944;
        public static int share_prompt_failed = 2131361946;
        public static int share_prompt_p1 = 2131361947;
        public static int share_prompt_p2 = 2131361948;
        public static int share_prompt_title = 2131361949;
        public static int status_caption = 2131361954;
        public static int status_connecting = 2131361955;
        public static int status_off = 2131361956;
        public static int status_paused = 2131361957;
        public static int status_paused_caption = 2131361958;
        public static int status_ready = 2131361959;
        public static int status_reconnecting = 2131361960;
        public static int status_sharing = 2131361961;
        public static int status_sharing_caption = 2131361962;
        public static int still_contacts = 2131361963;
        public static int still_mic = 2131361964;
        public static int still_title = 2131361965;
        public static int stopped_body = 2131361966;
        public static int stopped_line = 2131361967;
        public static int talk_box_label = 2131361970;
        public static int talk_bubble = 2131361971;
        public static int talk_bubble_desc = 2131361972;
        public static int talk_err_no_ears = 2131361973;
        public static int talk_err_no_speech = 2131361974;
        public static int talk_err_not_connected = 2131361975;
        public static int talk_err_offline = 2131361976;
        public static int talk_err_server = 2131361977;
        public static int talk_err_too_many = 2131361978;
        public static int talk_ready = 2131361979;
        public static int talk_reply_label = 2131361980;
        public static int talk_thinking = 2131361981;
        public static int turnoff_done = 2131361985;
        public static int turnoff_taps = 2131361986;
        public static int turnoff_title = 2131361987;
        public static int turnoff_waiting = 2131361988;
        public static int waiting_body = 2131361989;
        public static int waiting_retry = 2131361990;
    }

    public static final class style {
        private style() {}

        public static int Theme_Raldenor = 2131427338;
    }

    public static final class xml {
        private xml() {}

        public static int accessibility = 2131558400;
    }
}
