package com.network.naiyou;

public final class R {
    private R() {}
    public static final class anim {
        private anim() {}

        public static int push_bottom_in = 2130772007;
        public static int push_bottom_out = 2130772008;
        public static int slide_in_left = 2130772009;
        public static int slide_in_right = 2130772010;
        public static int slide_out_left = 2130772011;
        public static int slide_out_right = 2130772012;
    }
    public static final class array {
        private array() {}

        public static int allowinsecures = 2130903040;
        public static int bypass_private_ip_address = 2130903041;
        public static int core_loglevel = 2130903042;
        public static int flows = 2130903043;
        public static int header_type_kcp_and_quic = 2130903044;
        public static int header_type_tcp = 2130903045;
        public static int language_select = 2130903046;
        public static int language_select_value = 2130903047;
        public static int mode_type_grpc = 2130903048;
        public static int mode_value = 2130903049;
        public static int networks = 2130903050;
        public static int routing_domain_strategy = 2130903051;
        public static int routing_mode_value = 2130903052;
        public static int securitys = 2130903053;
        public static int ss_securitys = 2130903054;
        public static int streamsecurity_alpn = 2130903055;
        public static int streamsecurity_utls = 2130903056;
        public static int streamsecuritys = 2130903057;
        public static int streamsecurityxs = 2130903058;
    }
    public static final class color {
        private color() {}

        public static int accent = 2131099673;
        public static int backgrounGrey = 2131099678;
        public static int background = 2131099679;
        public static int backgroundeee = 2131099684;
        public static int black = 2131099685;
        public static int chinaHoliDay = 2131099699;
        public static int colorAccent = 2131099700;
        public static int colorBlack333 = 2131099701;
        public static int colorBlack666 = 2131099702;
        public static int colorGray = 2131099703;
        public static int colorPing = 2131099704;
        public static int colorPingRed = 2131099705;
        public static int colorPrimary = 2131099706;
        public static int colorPrimaryDark = 2131099707;
        public static int colorUnselected = 2131099708;
        public static int darkgray = 2131099709;
        public static int diverColoe = 2131099752;
        public static int grey_cd = 2131099757;
        public static int logincolor = 2131099769;
        public static int textHint = 2131100277;
        public static int texttipColor = 2131100278;
        public static int white = 2131100282;
        public static int windowBackground = 2131100283;
    }
    public static final class dimen {
        private dimen() {}

        public static int bypass_list_header_height = 2131165267;
        public static int dp_20 = 2131165357;
        public static int dp_25 = 2131165358;
        public static int dp_30 = 2131165359;
        public static int dp_50 = 2131165362;
        public static int fab_margin = 2131165363;
        public static int layout_margin_right_height = 2131165390;
        public static int layout_margin_top_height = 2131165391;
    }
    public static final class drawable {
        private drawable() {}

        public static int c_chevron_left = 2131230819;
        public static int horizontal_progressbar = 2131230826;
        public static int ic_close_grey_800_24dp = 2131230831;
        public static int ic_description_black_24dp = 2131230832;
        public static int ic_description_white_24dp = 2131230833;
        public static int ic_favorite_border = 2131230834;
        public static int ic_favorite_border_select = 2131230835;
        public static int ic_launcher_background = 2131230837;
        public static int ic_launcher_foreground = 2131230838;
        public static int ic_rounded_corner_grey = 2131230846;
        public static int ic_rounded_corner_theme = 2131230847;
        public static int ic_select_all_white_24dp = 2131230848;
        public static int load = 2131230859;
        public static int load_empty = 2131230860;
        public static int load_error = 2131230861;
        public static int lock = 2131230862;
        public static int pause = 2131230916;
        public static int play = 2131230917;
        public static int proxy_field = 2131230918;
        public static int proxy_soft = 2131230919;
    }
    public static final class id {
        private id() {}

        public static int RefreshNode = 2131296267;
        public static int action_loginFragment_to_regFragment = 2131296320;
        public static int action_mainFragement_to_logFragment = 2131296321;
        public static int action_mainFragement_to_nodeFragment = 2131296322;
        public static int action_mainFragement_to_perAppProxyFragment = 2131296323;
        public static int action_mainFragement_to_resourceFragment = 2131296324;
        public static int action_regFragment_to_mainFragement = 2131296330;
        public static int action_to_loginFragment = 2131296332;
        public static int appProxy = 2131296346;
        public static int btn_clear = 2131296366;
        public static int btn_copy = 2131296367;
        public static int btn_node = 2131296368;
        public static int btn_pause = 2131296369;
        public static int btn_share = 2131296370;
        public static int btn_update = 2131296371;
        public static int btnswit = 2131296372;
        public static int check_box = 2131296384;
        public static int container_bypass_apps = 2131296411;
        public static int container_per_app_proxy = 2131296412;
        public static int dialogMessage = 2131296447;
        public static int dialogTitle = 2131296448;
        public static int error_text = 2131296476;
        public static int et_filter = 2131296477;
        public static int favorite_button = 2131296482;
        public static int header_view = 2131296515;
        public static int home_main = 2131296521;
        public static int host_fragment = 2131296524;
        public static int icon = 2131296525;
        public static int imagelogo = 2131296532;
        public static int include_viewpager_toolbar = 2131296533;
        public static int item_group_title = 2131296539;
        public static int item_title = 2131296540;
        public static int layout_switch = 2131296546;
        public static int leables = 2131296547;
        public static int ll_empty = 2131296557;
        public static int ll_error = 2131296558;
        public static int ll_loading = 2131296559;
        public static int loading_emptyimg = 2131296564;
        public static int loading_errorimg = 2131296565;
        public static int loading_progress = 2131296566;
        public static int loading_tips = 2131296568;
        public static int loading_view = 2131296569;
        public static int logFragment = 2131296571;
        public static int loginFragment = 2131296572;
        public static int login_button = 2131296573;
        public static int magic_indicator = 2131296576;
        public static int mainBottom = 2131296577;
        public static int mainFragement = 2131296578;
        public static int mainViewpager = 2131296579;
        public static int menu_main = 2131296620;
        public static int mode_switch = 2131296624;
        public static int name = 2131296660;
        public static int nav_graph = 2131296662;
        public static int nav_login = 2131296664;
        public static int negativeButton = 2131296672;
        public static int neutralButton = 2131296673;
        public static int nodeFragment = 2131296676;
        public static int node_ms = 2131296677;
        public static int node_title = 2131296678;
        public static int package_name = 2131296691;
        public static int passwd_edit = 2131296698;
        public static int pb_waiting = 2131296703;
        public static int perAppProxyFragment = 2131296705;
        public static int positiveButton = 2131296709;
        public static int probe_status = 2131296712;
        public static int progressBar = 2131296713;
        public static int recyclerView = 2131296720;
        public static int recycler_view = 2131296721;
        public static int regFragment = 2131296725;
        public static int regbutton = 2131296726;
        public static int resourceFragment = 2131296727;
        public static int rv_log = 2131296742;
        public static int search_view = 2131296763;
        public static int select_all = 2131296767;
        public static int select_proxy_app = 2131296769;
        public static int sp_level = 2131296787;
        public static int sr_username_edit = 2131296799;
        public static int status_layout = 2131296810;
        public static int status_mian = 2131296811;
        public static int status_text = 2131296812;
        public static int statusbarutil_fake_status_bar_view = 2131296813;
        public static int statusbarutil_translucent_view = 2131296814;
        public static int su_passwd_edit = 2131296817;
        public static int swipeRefresh = 2131296820;
        public static int switch_bypass_apps = 2131296825;
        public static int switch_per_app_proxy = 2131296826;
        public static int tcpping = 2131296841;
        public static int toolbar = 2131296870;
        public static int trafficRate_type = 2131296874;
        public static int traffic_info_container = 2131296875;
        public static int tv_bypass_apps = 2131296884;
        public static int tv_message = 2131296886;
        public static int tv_title = 2131296889;
        public static int user_main = 2131296896;
        public static int username = 2131296897;
        public static int username_edit = 2131296898;
        public static int version_info = 2131296899;
        public static int view_pager = 2131296907;
        public static int viewpager_linear = 2131296912;
        public static int web_liulanqi = 2131296916;
        public static int web_refresh = 2131296917;
        public static int webcontent = 2131296918;
        public static int welcome_baseview = 2131296919;
        public static int welcome_image = 2131296920;
        public static int yc_txt = 2131296927;
        public static int action = 2131296928;
        public static int action_global_nodeFragment = 2131296929;
        public static int action_mainFragement_to_customPolicyFragment = 2131296930;
        public static int action_to_veloDebug = 2131296931;
        public static int action_to_veloSettings = 2131296932;
        public static int arrow = 2131296933;
        public static int auth_fields = 2131296934;
        public static int auth_switch = 2131296935;
        public static int btn_add = 2131296936;
        public static int btn_back = 2131296937;
        public static int btn_delete = 2131296938;
        public static int btn_refresh = 2131296939;
        public static int btn_save = 2131296940;
        public static int btn_select_all = 2131296941;
        public static int captcha_edit = 2131296942;
        public static int captcha_img = 2131296943;
        public static int captcha_row = 2131296944;
        public static int check_join_default = 2131296945;
        public static int check_name = 2131296946;
        public static int check_sub = 2131296947;
        public static int container = 2131296948;
        public static int diag_all = 2131296949;
        public static int diag_list = 2131296950;
        public static int diag_log = 2131296951;
        public static int diag_log_clear = 2131296952;
        public static int diag_log_copy = 2131296953;
        public static int diag_node = 2131296954;
        public static int diag_node_detail = 2131296955;
        public static int diag_run = 2131296956;
        public static int diag_status = 2131296957;
        public static int diag_title = 2131296958;
        public static int edit_fake_ip_range = 2131296959;
        public static int edit_interval = 2131296960;
        public static int edit_name = 2131296961;
        public static int edit_search = 2131296962;
        public static int edit_socks_port = 2131296963;
        public static int edit_tolerance = 2131296964;
        public static int empty_hint = 2131296965;
        public static int env_copy = 2131296966;
        public static int env_details = 2131296967;
        public static int env_icon = 2131296968;
        public static int env_level = 2131296969;
        public static int env_list = 2131296970;
        public static int env_run = 2131296971;
        public static int env_summary = 2131296972;
        public static int env_text = 2131296973;
        public static int env_title = 2131296974;
        public static int env_toggle = 2131296975;
        public static int geetest_row = 2131296976;
        public static int header_edit = 2131296977;
        public static int header_now = 2131296978;
        public static int header_test = 2131296979;
        public static int header_title = 2131296980;
        public static int loading = 2131296981;
        public static int node_delay = 2131296982;
        public static int node_name = 2131296983;
        public static int node_proto = 2131296984;
        public static int node_recycler = 2131296985;
        public static int node_root = 2131296986;
        public static int pass_edit = 2131296987;
        public static int port_edit = 2131296988;
        public static int proxy_recycler = 2131296989;
        public static int row_check = 2131296990;
        public static int row_delay = 2131296991;
        public static int row_subtitle = 2131296992;
        public static int row_title = 2131296993;
        public static int scroll = 2131296994;
        public static int search_back = 2131296995;
        public static int search_clear = 2131296996;
        public static int search_input = 2131296997;
        public static int search_recycler = 2131296998;
        public static int search_tip = 2131296999;
        public static int selected_count = 2131297000;
        public static int share_switch = 2131297001;
        public static int speed_options = 2131297002;
        public static int spinner_log_level = 2131297003;
        public static int spinner_routing_mode = 2131297004;
        public static int spinner_tun_stack = 2131297005;
        public static int summary = 2131297006;
        public static int switch_dns_hijack = 2131297007;
        public static int switch_doh_dns = 2131297008;
        public static int switch_prefer_ipv6 = 2131297009;
        public static int title = 2131297010;
        public static int toggle = 2131297011;
        public static int type_chips = 2131297012;
        public static int user_edit = 2131297013;
        public static int iv_clear = 2131297014;
        public static int forgot_password = 2131297015;
    }
    public static final class layout {
        private layout() {}

        public static int activity_login = 2131492892;
        public static int activity_main = 2131492893;
        public static int activity_welcome = 2131492894;
        public static int custom_dialog_layout = 2131492898;
        public static int fragment_home = 2131492918;
        public static int fragment_list = 2131492919;
        public static int fragment_log = 2131492920;
        public static int fragment_login = 2131492921;
        public static int fragment_main = 2131492922;
        public static int fragment_me = 2131492923;
        public static int fragment_node = 2131492924;
        public static int fragment_perapp = 2131492925;
        public static int fragment_reg = 2131492926;
        public static int fragment_resource = 2131492927;
        public static int fragment_viewpager = 2131492928;
        public static int fragment_web = 2131492929;
        public static int include_recyclerview = 2131492931;
        public static int include_toolbar = 2131492932;
        public static int include_viewpager = 2131492933;
        public static int item_node = 2131492934;
        public static int item_recycler_bypass_list = 2131492935;
        public static int layout_custom_progress_dialog_view = 2131492936;
        public static int layout_empty = 2131492937;
        public static int layout_error = 2131492938;
        public static int layout_error_login = 2131492939;
        public static int layout_fotter_loadmore = 2131492940;
        public static int layout_loading = 2131492941;
        public static int widget_switch = 2131493057;
        public static int activity_kernel_debug = 2131493058;
        public static int fragment_custom_policy = 2131493059;
        public static int fragment_env_check = 2131493060;
        public static int fragment_node_diag = 2131493061;
        public static int fragment_node_search = 2131493062;
        public static int fragment_proxy_groups = 2131493063;
        public static int fragment_proxy_share = 2131493064;
        public static int fragment_velo_settings = 2131493065;
        public static int include_captcha = 2131493066;
        public static int item_diag_test = 2131493067;
        public static int item_env_check = 2131493068;
        public static int item_node_check = 2131493069;
        public static int item_proxy_group_row = 2131493070;
        public static int item_proxy_header = 2131493071;
        public static int item_proxy_node = 2131493072;
        public static int item_velo_setting = 2131493073;
    }
    public static final class menu {
        private menu() {}

        public static int menu_bypass_list = 2131558400;
        public static int menu_navigation = 2131558401;
        public static int node_menu = 2131558402;
        public static int web_menu = 2131558403;
    }
    public static final class mipmap {
        private mipmap() {}

        public static int bguser = 2131623936;
        public static int btnselection = 2131623937;
        public static int btnswitchoff = 2131623938;
        public static int btnswitchon = 2131623939;
        public static int defaultf = 2131623940;
        public static int ic_right = 2131623941;
        public static int logo = 2131623942;
        public static int service = 2131623943;
    }
    public static final class navigation {
        private navigation() {}

        public static int nav_graph = 2131689472;
        public static int nav_login = 2131689473;
    }
    public static final class string {
        private string() {}

        public static int app_name = 2131820572;
        public static int app_tile_first_use = 2131820573;
        public static int button_login = 2131820581;
        public static int button_reg = 2131820582;
        public static int connection_test_available = 2131820588;
        public static int connection_test_error = 2131820589;
        public static int connection_test_error_status_code = 2131820590;
        public static int connection_test_testing = 2131820591;
        public static int homeNode = 2131820610;
        public static int login_label_passwd = 2131820614;
        public static int logintitle = 2131820615;
        public static int menu_item_export_proxy_app = 2131820651;
        public static int menu_item_import_proxy_app = 2131820652;
        public static int menu_item_search = 2131820653;
        public static int menu_item_select_all = 2131820654;
        public static int menu_item_select_proxy_app = 2131820655;
        public static int mode = 2131820656;
        public static int msg_dialog_progress = 2131820657;
        public static int msg_enter_keywords = 2131820658;
        public static int nik = 2131820698;
        public static int node = 2131820699;
        public static int notification_action_more = 2131820701;
        public static int notification_action_stop_v2ray = 2131820702;
        public static int password_hint = 2131820703;
        public static int sr_logintitle = 2131820712;
        public static int sr_password_hint = 2131820713;
        public static int switch_bypass_apps_mode = 2131820740;
        public static int title_activity_main = 2131820741;
        public static int title_pref_per_app_proxy = 2131820742;
        public static int toast_incorrect_protocol = 2131820743;
        public static int toast_none_data = 2131820744;
        public static int toast_permission_denied = 2131820745;
        public static int toast_services_failure = 2131820746;
        public static int toast_services_start = 2131820747;
        public static int toast_services_stop = 2131820748;
        public static int toast_services_success = 2131820749;
        public static int toast_warning_pref_proxysharing_short = 2131820750;
        public static int touch_to_connect = 2131820751;
        public static int notification_action_stop = 2131820752;
    }
    public static final class style {
        private style() {}

        public static int AppTheme = 2131886089;
        public static int AppTheme_AppBarOverlay = 2131886090;
        public static int AppTheme_PopupOverlay = 2131886091;
        public static int BaseDialog = 2131886353;
        public static int BottomDialogAnimation = 2131886354;
        public static int BottomDialogStyle = 2131886355;
        public static int FullscreenThemse = 2131886374;
        public static int StyleTitleText = 2131886524;
        public static int SwitchButtonStyle = 2131886526;
        public static int SwitchButtonStyleMD = 2131886527;
    }
    public static final class xml {
        private xml() {}

        public static int app_widget_provider = 2132017152;
        public static int network_security_config = 2132017153;
        public static int version_file_paths = 2132017154;
    }
}
