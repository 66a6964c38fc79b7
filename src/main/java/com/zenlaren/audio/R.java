package com.zenlaren.audio;

public final class R {
    private R() {}

    public static final class string {
        public static int about_app_icp = 2131558427;
        public static int about_desc = 2131558428;
        public static int account_logout = 2131558429;
        public static int account_server = 2131558430;
        public static int account_server_hint = 2131558431;
        public static int account_server_save = 2131558432;
        public static int account_title = 2131558433;
        public static int add_new_device = 2131558434;
        public static int app_name = 2131558436;
        public static int auto_poweroff = 2131558437;
        public static int back = 2131558438;
        public static int cancel = 2131558446;
        public static int card_title_remote = 2131558447;
        public static int cell_eq = 2131558448;
        public static int cell_light = 2131558449;
        public static int cell_settings = 2131558450;
        public static int close = 2131558451;
        public static int control_hint = 2131558454;
        public static int current_version = 2131558455;
        public static int delete_confirm = 2131558458;
        public static int delete_device = 2131558459;
        public static int delete_paired = 2131558460;
        public static int delete_paired_confirm = 2131558461;
        public static int device_not_found = 2131558462;
        public static int disconnect_bt = 2131558463;
        public static int download_failed = 2131558464;
        public static int downloading = 2131558465;
        public static int downloading_notification = 2131558466;
        public static int drawer_guest_subtitle = 2131558467;
        public static int drawer_personal_info = 2131558468;
        public static int empty_paired_hint = 2131558470;
        public static int eq_custom1 = 2131558471;
        public static int eq_custom2 = 2131558472;
        public static int eq_drag_hint = 2131558473;
        public static int eq_fullband = 2131558474;
        public static int eq_jazz = 2131558475;
        public static int eq_outdoor = 2131558476;
        public static int eq_pop = 2131558477;
        public static int eq_saved_suffix = 2131558478;
        public static int eq_settings = 2131558479;
        public static int eq_slow = 2131558480;
        public static int eq_tab_custom = 2131558481;
        public static int eq_tab_preset = 2131558482;
        public static int eq_xbass = 2131558483;
        public static int factory_reset = 2131558484;
        public static int factory_reset_confirm = 2131558485;
        public static int force_update_tip = 2131558486;
        public static int guest_enter = 2131558487;
        public static int guest_name = 2131558488;
        public static int later = 2131558491;
        public static int light_brightness = 2131558492;
        public static int light_mode_1 = 2131558493;
        public static int light_mode_2 = 2131558494;
        public static int light_mode_3 = 2131558495;
        public static int light_mono_breath = 2131558496;
        public static int light_mono_solid = 2131558497;
        public static int light_off = 2131558498;
        public static int light_rhythm_fast = 2131558499;
        public static int light_rhythm_freq = 2131558500;
        public static int light_rhythm_normal = 2131558501;
        public static int light_settings = 2131558502;
        public static int login_failed = 2131558503;
        public static int login_no_account = 2131558504;
        public static int login_password = 2131558505;
        public static int login_phone = 2131558506;
        public static int login_register = 2131558507;
        public static int login_server_confirm = 2131558511;
        public static int login_server_hint = 2131558512;
        public static int login_submit = 2131558508;
        public static int login_subtitle = 2131558509;
        public static int login_title = 2131558510;
        public static int main_bluetooth_speaker = 2131558513;
        public static int main_bluetooth_speaker_empty = 2131558514;
        public static int menu_about = 2131558568;
        public static int menu_account = 2131558515;
        public static int menu_language = 2131558569;
        public static int menu_login = 2131558516;
        public static int menu_privacy = 2131558570;
        public static int menu_update = 2131558517;
        public static int mic_eq = 2131558571;
        public static int mic_eq_live = 2131558572;
        public static int mic_eq_sing = 2131558573;
        public static int mic_eq_standard = 2131558574;
        public static int mic_left = 2131558575;
        public static int mic_mute = 2131558576;
        public static int mic_not_detected = 2131558577;
        public static int mic_right = 2131558578;
        public static int mic_volume = 2131558579;
        public static int mic_volume_val = 2131558580;
        public static int my_devices = 2131558581;
        public static int nearby_devices = 2131558583;
        public static int next_track = 2131558584;
        public static int no_devices = 2131558585;
        public static int no_devices_hint = 2131558586;
        public static int not_connected = 2131558587;
        public static int off = 2131558589;
        public static int ok = 2131558590;
        public static int page_settings = 2131558591;
        public static int pair = 2131558592;
        public static int paired_count = 2131558593;
        public static int pause = 2131558594;
        public static int play = 2131558595;
        public static int power_off = 2131558596;
        public static int prev_track = 2131558597;
        public static int privacy_summary = 2131558598;
        public static int prompt_tone = 2131558599;
        public static int register_confirm = 2131558602;
        public static int register_failed = 2131558603;
        public static int register_have_account = 2131558604;
        public static int register_intl_hint = 2131558605;
        public static int register_mismatch = 2131558606;
        public static int register_name = 2131558607;
        public static int register_submit = 2131558608;
        public static int register_success = 2131558609;
        public static int register_title = 2131558610;
        public static int reset = 2131558611;
        public static int retry = 2131558612;
        public static int reverb = 2131558613;
        public static int reverb_hint = 2131558614;
        public static int reverb_large = 2131558615;
        public static int reverb_medium = 2131558616;
        public static int reverb_off = 2131558617;
        public static int reverb_settings = 2131558618;
        public static int reverb_small = 2131558619;
        public static int save = 2131558620;
        public static int saved_custom1 = 2131558621;
        public static int saved_custom2 = 2131558622;
        public static int search_devices = 2131558623;
        public static int searching_devices = 2131558625;
        public static int sending_power_off = 2131558627;
        public static int server_dialog_hint = 2131558628;
        public static int server_dialog_hint_short = 2131558629;
        public static int server_dialog_title = 2131558630;
        public static int server_label = 2131558631;
        public static int set_as_control = 2131558632;
        public static int set_control_first = 2131558633;
        public static int signal_good = 2131558634;
        public static int signal_label = 2131558635;
        public static int signal_strong = 2131558636;
        public static int signal_very_weak = 2131558637;
        public static int signal_weak = 2131558638;
        public static int sleep_timer = 2131558639;
        public static int source_aux = 2131558640;
        public static int source_bluetooth = 2131558641;
        public static int source_label = 2131558642;
        public static int source_tf = 2131558643;
        public static int source_unknown = 2131558644;
        public static int source_usb = 2131558645;
        public static int speaker_battery = 2131558646;
        public static int speaker_bt_disabled = 2131558647;
        public static int speaker_cmd_no_protocol = 2131558648;
        public static int speaker_cmd_sent = 2131558649;
        public static int speaker_connect = 2131558650;
        public static int speaker_connected = 2131558651;
        public static int speaker_connected_tip = 2131558652;
        public static int speaker_connecting = 2131558653;
        public static int speaker_disconnect = 2131558654;
        public static int speaker_disconnected = 2131558655;
        public static int speaker_eq = 2131558656;
        public static int speaker_need_permission = 2131558657;
        public static int speaker_no_device = 2131558658;
        public static int speaker_powered_off = 2131558659;
        public static int speaker_scan = 2131558660;
        public static int speaker_scanning = 2131558661;
        public static int speaker_stop_scan = 2131558662;
        public static int speaker_title = 2131558663;
        public static int speaker_unnamed_device = 2131558664;
        public static int speaker_volume = 2131558665;
        public static int tap_add_device_hint = 2131558666;
        public static int tws_connected = 2131558675;
        public static int tws_disconnect_sent = 2131558676;
        public static int tws_link = 2131558677;
        public static int tws_linked = 2131558678;
        public static int tws_pair_sent = 2131558679;
        public static int tws_unlinked = 2131558680;
        public static int tws_waiting = 2131558681;
        public static int update_found = 2131558682;
        public static int update_now = 2131558683;

        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;

        private mipmap() {}
    }

    public static final class style {
        public static int Theme_ZenlaRenAudio = 2131624207;

        private style() {}
    }

    public static final class color {
        public static int ic_launcher_background = 2131034165;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131165277;
        public static int zenlaren_logo_orange = 2131165291;
        public static int zenlaren_logo_white = 2131165292;
        public static int speaker_flip03 = 2131165293;
        public static int speaker_flip04 = 2131165294;
        public static int speaker_ultra02 = 2131165295;

        private drawable() {}
    }

    public static final class xml {
        public static int network_security_config = 2131755008;
        public static int update_file_paths = 2131755009;

        private xml() {}
    }
}
