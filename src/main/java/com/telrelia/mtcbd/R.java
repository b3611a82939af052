package com.telrelia.mtcbd;

public final class R {
  private R() {}

  public static final class color {
    public static int background_dark = 2131099677;
    public static int black = 2131099683;
    public static int colorAccent = 2131099698;
    public static int colorPrimary = 2131099699;
    public static int colorPrimaryDark = 2131099700;
    public static int dashboard_card_users = 2131099712;
    public static int dashboard_header_end = 2131099713;
    public static int dashboard_header_start = 2131099714;
    public static int dashboard_pending_accent = 2131099715;
    public static int dashboard_surface_background = 2131099716;
    public static int dashboard_total_user_balance_accent = 2131099717;
    public static int ic_launcher_background = 2131099766;
    public static int nav_item_icon = 2131100592;
    public static int nav_item_icon_checked = 2131100593;
    public static int nav_item_icon_tint = 2131100594;
    public static int nav_item_text = 2131100595;
    public static int nav_item_text_checked = 2131100596;
    public static int nav_item_text_color = 2131100597;
    public static int purple_500 = 2131100608;
    public static int theme_color_charcoal = 2131100621;
    public static int theme_color_emerald = 2131100622;
    public static int theme_color_magenta = 2131100623;
    public static int theme_color_orange = 2131100624;
    public static int theme_color_sky = 2131100625;
    public static int verify_body = 2131100628;
    public static int verify_button = 2131100629;
    public static int verify_card = 2131100630;
    public static int verify_hint = 2131100631;
    public static int verify_title = 2131100632;
    public static int white = 2131100633;

    private color() {}
  }

  public static final class drawable {
    public static int alert_dialog_background = 2131230840;
    public static int background = 2131230843;
    public static int bg_avatar_circle = 2131230844;
    public static int bg_circle_soft = 2131230845;
    public static int bg_dashboard_header = 2131230846;
    public static int bg_dashboard_item_circle = 2131230847;
    public static int bg_dashboard_recycler = 2131230848;
    public static int bg_drawer_item = 2131230849;
    public static int bg_notification_badge = 2131230850;
    public static int bg_notification_icon = 2131230851;
    public static int bk = 2131230852;
    public static int brandbg = 2131230853;
    public static int btn_color_after = 2131230858;
    public static int btn_color_before = 2131230859;
    public static int button_bg = 2131230864;
    public static int button_selector_effect = 2131230865;
    public static int buttonbackground = 2131230866;
    public static int cardbackground = 2131230867;
    public static int edigital = 2131230892;
    public static int edigitalback = 2131230893;
    public static int edigitallogo = 2131230894;
    public static int fingerprint = 2131230895;
    public static int fingerprintthree = 2131230898;
    public static int fingerprinttwo = 2131230899;
    public static int ic_arrow_back = 2131230902;
    public static int ic_balance = 2131230904;
    public static int ic_copy = 2131230913;
    public static int ic_dashboard = 2131230914;
    public static int ic_delete_all = 2131230915;
    public static int ic_desktop = 2131230916;
    public static int ic_fingerprint = 2131230919;
    public static int ic_launcher_background = 2131230921;
    public static int ic_launcher_foreground = 2131230922;
    public static int ic_lock = 2131230923;
    public static int ic_logout = 2131230924;
    public static int ic_menu = 2131230928;
    public static int ic_notification = 2131230934;
    public static int ic_notifications = 2131230935;
    public static int ic_palette = 2131230936;
    public static int ic_person = 2131230937;
    public static int ic_privacy = 2131230938;
    public static int ic_settings = 2131230940;
    public static int ic_share = 2131230941;
    public static int ic_users = 2131230942;
    public static int input_bg = 2131230943;
    public static int progress_horizontal = 2131231017;
    public static int ripple_dashboard_item = 2131231018;
    public static int setting = 2131231019;
    public static int webicon = 2131231023;

    private drawable() {}
  }

  public static final class font {
    public static int english = 2131296256;
    public static int kalpurush = 2131296257;

    private font() {}
  }

  public static final class id {
    public static int No_Internet = 2131361799;
    public static int action_clear_all = 2131361852;
    public static int action_notification_root = 2131361862;
    public static int apibalancelayout = 2131361879;
    public static int appbar = 2131361880;
    public static int badge_background = 2131361893;
    public static int buttonLogin = 2131361906;
    public static int button_cancel = 2131361908;
    public static int button_confirm = 2131361909;
    public static int button_copy = 2131361910;
    public static int button_delete = 2131361911;
    public static int button_retry = 2131361912;
    public static int button_security_cancel = 2131361913;
    public static int button_security_save = 2131361914;
    public static int cardView = 2131361918;
    public static int card_balance = 2131361919;
    public static int card_container = 2131361920;
    public static int card_content = 2131361921;
    public static int card_dashboard_sheet = 2131361922;
    public static int card_pending = 2131361923;
    public static int card_total_user_balance = 2131361924;
    public static int card_users = 2131361925;
    public static int dashboardScroll = 2131361962;
    public static int dashboard_header_container = 2131361963;
    public static int drawer_item_dashboard = 2131361993;
    public static int drawer_item_desktop = 2131361994;
    public static int drawer_item_logout = 2131361995;
    public static int drawer_item_privacy = 2131361996;
    public static int drawer_item_security = 2131361997;
    public static int drawer_item_share = 2131361998;
    public static int drawer_item_theme = 2131361999;
    public static int drawer_item_web_toggle = 2131362000;
    public static int drawer_layout = 2131362001;
    public static int editTextPassword = 2131362008;
    public static int editTextUsername = 2131362009;
    public static int empty_view = 2131362014;
    public static int fragment_container = 2131362043;
    public static int fragmentmain = 2131362045;
    public static int header_logo = 2131362058;
    public static int header_root = 2131362059;
    public static int header_subtitle = 2131362060;
    public static int header_title = 2131362061;
    public static int icon_container = 2131362071;
    public static int icon_notifications = 2131362073;
    public static int icon_pending = 2131362075;
    public static int icon_total_user_balance = 2131362076;
    public static int icon_users = 2131362077;
    public static int imageView = 2131362082;
    public static int inputText = 2131362087;
    public static int layoutDialogContainer = 2131362096;
    public static int lock = 2131362106;
    public static int logo = 2131362107;
    public static int logoImage = 2131362108;
    public static int lottieAnimationView = 2131362109;
    public static int main = 2131362112;
    public static int nav_dashboard = 2131362171;
    public static int nav_drawer = 2131362172;
    public static int nav_logout = 2131362173;
    public static int nav_menu_list = 2131362174;
    public static int nav_notifications = 2131362175;
    public static int nav_settings = 2131362176;
    public static int nav_theme = 2131362177;
    public static int no_button = 2131362193;
    public static int nonetDescription = 2131362195;
    public static int nonetTitle = 2131362196;
    public static int notificationSwitch = 2131362199;
    public static int palette_grid = 2131362227;
    public static int passwordLayout = 2131362233;
    public static int privacy_root = 2131362243;
    public static int progressBar = 2131362244;
    public static int progress_balance = 2131362245;
    public static int progress_balance_total_user = 2131362246;
    public static int progress_loading = 2131362249;
    public static int progress_pending = 2131362250;
    public static int progress_total_user_balance = 2131362251;
    public static int progress_users = 2131362252;
    public static int recycler = 2131362256;
    public static int recycler_container = 2131362257;
    public static int recycler_notifications = 2131362258;
    public static int relativeLayout = 2131362259;
    public static int root_fingerprint = 2131362269;
    public static int root_main = 2131362270;
    public static int root_notifications = 2131362271;
    public static int root_splash = 2131362272;
    public static int root_verify = 2131362273;
    public static int sc_fingerprint = 2131362279;
    public static int splash_logo = 2131362318;
    public static int splash_progress = 2131362319;
    public static int submitButton = 2131362340;
    public static int summary_container = 2131362342;
    public static int summary_row_bottom = 2131362343;
    public static int summary_row_top = 2131362344;
    public static int swipeRefresh = 2131362346;
    public static int swipeRefreshLayout = 2131362347;
    public static int switch_fingerprint = 2131362348;
    public static int switch_notifications = 2131362349;
    public static int switch_web_toggle = 2131362350;
    public static int text_badge = 2131362372;
    public static int text_balance_label = 2131362373;
    public static int text_balance_total_user_label = 2131362374;
    public static int text_balance_total_user_value = 2131362375;
    public static int text_balance_value = 2131362376;
    public static int text_desktop_mode = 2131362377;
    public static int text_empty = 2131362378;
    public static int text_fingerprint_description = 2131362379;
    public static int text_fingerprint_status = 2131362380;
    public static int text_message = 2131362384;
    public static int text_pending_label = 2131362385;
    public static int text_pending_value = 2131362386;
    public static int text_secondary_hint = 2131362387;
    public static int text_security_subtitle = 2131362388;
    public static int text_security_title = 2131362389;
    public static int text_theme_title = 2131362390;
    public static int text_timestamp = 2131362391;
    public static int text_title = 2131362392;
    public static int text_total_user_balance_label = 2131362393;
    public static int text_total_user_balance_value = 2131362394;
    public static int text_users_label = 2131362395;
    public static int text_users_value = 2131362396;
    public static int text_view = 2131362397;
    public static int title = 2131362405;
    public static int toolbar = 2131362409;
    public static int trexOffline = 2131362424;
    public static int user_allert_details_text = 2131362431;
    public static int usernameLayout = 2131362432;
    public static int webView = 2131362444;
    public static int websiteTextView = 2131362445;
    public static int welcomeText = 2131362446;
    public static int yes_button = 2131362457;

    private id() {}
  }

  public static final class layout {
    public static int action_notification_badge = 2131558428;
    public static int activity_fingerprint_settings = 2131558429;
    public static int activity_login = 2131558430;
    public static int activity_main = 2131558431;
    public static int activity_notifications = 2131558432;
    public static int activity_privacy_policy = 2131558433;
    public static int activity_splash = 2131558434;
    public static int activity_varify = 2131558435;
    public static int activity_web_view = 2131558436;
    public static int activity_web_view_host = 2131558437;
    public static int bottom_sheet_security_lock = 2131558438;
    public static int custom_alert_dialog_layout = 2131558439;
    public static int dialog_theme_selector = 2131558456;
    public static int fragment_edigital_dashboard = 2131558458;
    public static int fragment_edigital_dashboard_v2 = 2131558459;
    public static int fragment_webview = 2131558460;
    public static int item_edigital_button = 2131558463;
    public static int item_notification = 2131558464;
    public static int item_notification_menu = 2131558465;
    public static int nav_header_main = 2131558519;
    public static int no_internet = 2131558520;

    private layout() {}
  }

  public static final class menu {
    public static int menu_navigation_drawer = 2131689472;
    public static int menu_notifications = 2131689473;

    private menu() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131755008;
    public static int ic_launcher_foreground = 2131755009;
    public static int ic_launcher_round = 2131755010;

    private mipmap() {}
  }

  public static final class raw {
    public static int click = 2131886080;
    public static int loading = 2131886082;
    public static int notification = 2131886083;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 2131951644;
    public static int cancel = 2131951658;
    public static int content_desc_fingerprint = 2131951682;
    public static int dashboard_balance_description = 2131951683;
    public static int dashboard_balance_label_admin = 2131951684;
    public static int dashboard_pending_description = 2131951685;
    public static int dashboard_pending_dialog_message = 2131951686;
    public static int dashboard_pending_label = 2131951687;
    public static int dashboard_total_user_balance_description = 2131951688;
    public static int dashboard_total_user_balance_label = 2131951689;
    public static int dashboard_users_description = 2131951690;
    public static int dashboard_users_label = 2131951691;
    public static int drawer_close = 2131951693;
    public static int drawer_open = 2131951694;
    public static int exit_cancel = 2131951697;
    public static int exit_confirm = 2131951698;
    public static int exit_message = 2131951699;
    public static int exit_title = 2131951700;
    public static int gcm_defaultSenderId = 2131951712;
    public static int google_api_key = 2131951716;
    public static int google_app_id = 2131951717;
    public static int google_crash_reporting_api_key = 2131951718;
    public static int google_storage_bucket = 2131951719;
    public static int logo = 2131951723;
    public static int logout_confirm = 2131951724;
    public static int logout_message = 2131951725;
    public static int logout_success = 2131951726;
    public static int logout_title = 2131951727;
    public static int nav_drawer_dashboard = 2131951833;
    public static int nav_drawer_desktop = 2131951834;
    public static int nav_drawer_desktop_off = 2131951835;
    public static int nav_drawer_desktop_on = 2131951836;
    public static int nav_drawer_logout = 2131951837;
    public static int nav_drawer_notifications = 2131951838;
    public static int nav_drawer_privacy = 2131951839;
    public static int nav_drawer_security = 2131951840;
    public static int nav_drawer_settings = 2131951841;
    public static int nav_drawer_share = 2131951842;
    public static int nav_drawer_theme = 2131951843;
    public static int nav_drawer_web_toggle = 2131951844;
    public static int nav_notifications_path = 2131951845;
    public static int notification_copy = 2131951848;
    public static int notification_delete = 2131951849;
    public static int notifications_clear_all = 2131951850;
    public static int notifications_clear_all_message = 2131951851;
    public static int notifications_clear_all_title = 2131951852;
    public static int notifications_copied = 2131951853;
    public static int notifications_delete_message = 2131951854;
    public static int notifications_delete_title = 2131951855;
    public static int notifications_empty = 2131951856;
    public static int notifications_title = 2131951857;
    public static int open_with = 2131951858;
    public static int privacy_policy_missing = 2131951864;
    public static int privacy_policy_url = 2131951865;
    public static int project_id = 2131951866;
    public static int security_cancel = 2131951871;
    public static int security_save = 2131951872;
    public static int security_subtitle = 2131951873;
    public static int security_switch_disabled = 2131951874;
    public static int security_switch_enabled = 2131951875;
    public static int security_switch_label = 2131951876;
    public static int security_title = 2131951877;
    public static int share_message = 2131951878;
    public static int share_subject = 2131951879;
    public static int share_via = 2131951880;
    public static int theme_applied = 2131951884;
    public static int theme_color_content_description = 2131951885;
    public static int theme_dialog_apply = 2131951886;
    public static int theme_dialog_cancel = 2131951887;
    public static int theme_dialog_title = 2131951888;
    public static int toast_desktop_disabled = 2131951889;
    public static int toast_desktop_enabled = 2131951890;
    public static int verify_retry = 2131951891;
    public static int verify_secondary_hint = 2131951892;
    public static int verify_subtitle = 2131951893;
    public static int verify_title = 2131951894;

    private string() {}
  }

  public static final class style {
    public static int Base_Theme_MTCQuickPanel = 2132017240;
    public static int Theme_MTCQuickPanel = 2132017772;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 2132148224;
    public static int data_extraction_rules = 2132148225;

    private xml() {}
  }
}
