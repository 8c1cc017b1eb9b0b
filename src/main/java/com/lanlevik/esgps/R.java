package com.lanlevik.esgps;

/**
 * Wrapper class for all non-Java resources in the project. Resources can be
 * loaded using this class
 */
public final class R {
    private R() {
    }

    public static final class array {
        private array() {
        }

        public static int distanceInterval_arrays = 0x7f030000;
        public static int group_arrays = 0x7f030001;
        public static int language_arrays = 0x7f030002;
        public static int timeInterval_arrays = 0x7f030003;
        public static int timezone_arrays = 0x7f030004;
    }

    public static final class attr {
        private attr() {
        }

        public static int metaButtonBarButtonStyle = 0x7f0400dc;
        public static int metaButtonBarStyle = 0x7f0400dd;
    }

    public static final class color {
        private color() {
        }

        public static int black_overlay = 0x7f060021;
        public static int default_screen_bg = 0x7f060037;
        public static int light_gray_header_color = 0x7f060042;
        public static int rounded_container_bg = 0x7f06005c;
        public static int rounded_container_border = 0x7f06005d;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int activity_horizontal_margin = 0x7f070051;
        public static int activity_vertical_margin = 0x7f070052;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int add_group_icon = 0x7f08004f;
        public static int add_member_icon = 0x7f080050;
        public static int ambulance = 0x7f080051;
        public static int android_rel_background = 0x7f080054;
        public static int b00 = 0x7f080055;
        public static int b100 = 0x7f080056;
        public static int b25 = 0x7f080057;
        public static int b50 = 0x7f080058;
        public static int b75 = 0x7f080059;
        public static int background_view_rounded_single = 0x7f08005a;
        public static int bike = 0x7f08005b;
        public static int book = 0x7f08005c;
        public static int calendar = 0x7f080065;
        public static int cat = 0x7f080066;
        public static int cell = 0x7f080067;
        public static int center_arrow = 0x7f080068;
        public static int child = 0x7f080069;
        public static int compass = 0x7f08007d;
        public static int custom = 0x7f08007e;
        public static int custom_menu_header = 0x7f08007f;
        public static int custom_menu_selector = 0x7f080080;
        public static int cute_vehicle = 0x7f080081;
        public static int down = 0x7f080082;
        public static int down_arrow = 0x7f080083;
        public static int error2 = 0x7f080084;
        public static int eye = 0x7f080085;
        public static int flag = 0x7f080086;
        public static int frog = 0x7f080087;
        public static int gcm = 0x7f080088;
        public static int gradient_bg = 0x7f08008b;
        public static int group = 0x7f08008c;
        public static int help = 0x7f08008d;
        public static int hibernate = 0x7f08008e;
        public static int hipo = 0x7f08008f;
        public static int history = 0x7f080090;
        public static int history2 = 0x7f080091;
        public static int home = 0x7f080092;
        public static int ic_launcher = 0x7f080099;
        public static int icon = 0x7f08009a;
        public static int icon3 = 0x7f08009b;
        public static int lightergrey_f7 = 0x7f08009c;
        public static int lightgrey_dc = 0x7f08009d;
        public static int list_item_selector = 0x7f08009e;
        public static int live_mode = 0x7f08009f;
        public static int live_modebk = 0x7f0800a0;
        public static int location = 0x7f0800a1;
        public static int lock = 0x7f0800a2;
        public static int logout = 0x7f0800a3;
        public static int man = 0x7f0800a4;
        public static int map = 0x7f0800a5;
        public static int marker = 0x7f0800a6;
        public static int menu_item_bg = 0x7f0800a7;
        public static int menu_item_pressed = 0x7f0800a8;
        public static int messenger = 0x7f0800a9;
        public static int monkey = 0x7f0800aa;
        public static int motorcyclist = 0x7f0800ab;
        public static int mouse = 0x7f0800ac;
        public static int navigation = 0x7f0800ad;
        public static int navigation2 = 0x7f0800ae;
        public static int no = 0x7f0800af;
        public static int number = 0x7f0800bd;
        public static int ok = 0x7f0800be;
        public static int old = 0x7f0800bf;
        public static int phone = 0x7f0800c0;
        public static int phone_small = 0x7f0800c1;
        public static int photo = 0x7f0800c2;
        public static int pig = 0x7f0800c3;
        public static int player_pause = 0x7f0800c4;
        public static int player_play = 0x7f0800c5;
        public static int police_blue = 0x7f0800c6;
        public static int progressbar = 0x7f0800c7;
        public static int quadbikeblue = 0x7f0800c8;
        public static int reality = 0x7f0800c9;
        public static int report_interval = 0x7f0800ca;
        public static int resize_arrow = 0x7f0800cb;
        public static int round_shape_btn = 0x7f0800cc;
        public static int satellite = 0x7f0800cd;
        public static int satellite_g = 0x7f0800ce;
        public static int search_mode = 0x7f0800cf;
        public static int select_group_icon = 0x7f0800d0;
        public static int select_member = 0x7f0800d1;
        public static int select_tracker = 0x7f0800d2;
        public static int send_distance = 0x7f0800d3;
        public static int send_later = 0x7f0800d4;
        public static int setting = 0x7f0800d5;
        public static int single = 0x7f0800d6;
        public static int sms = 0x7f0800d7;
        public static int sms_small = 0x7f0800d8;
        public static int speed = 0x7f0800d9;
        public static int street = 0x7f0800da;
        public static int street2 = 0x7f0800db;
        public static int student_id = 0x7f0800dc;
        public static int time = 0x7f0800de;
        public static int tip = 0x7f0800df;
        public static int tools = 0x7f0800e0;
        public static int tracker_time_zone = 0x7f0800e3;
        public static int travel_bus = 0x7f0800e4;
        public static int truck = 0x7f0800e5;
        public static int turtle = 0x7f0800e6;
        public static int up = 0x7f0800e7;
        public static int up_arrow = 0x7f0800e8;
        public static int update_group_icon = 0x7f0800e9;
        public static int update_member_icon = 0x7f0800ea;
        public static int vehicle = 0x7f0800eb;
        public static int wakeup = 0x7f0800ec;
        public static int wakeup_small_g = 0x7f0800ed;
        public static int white = 0x7f0800ee;
        public static int woman = 0x7f0800ef;
    }

    public static final class id {
        private id() {
        }

        public static int account = 0x7f090027;
        public static int accuracy = 0x7f090028;
        public static int action_forgot_password = 0x7f090034;
        public static int address = 0x7f09003f;
        public static int address2 = 0x7f090040;
        public static int battery = 0x7f09004b;
        public static int batteryCheckBox = 0x7f09004c;
        public static int btnAdd = 0x7f090050;
        public static int btnCancel = 0x7f090051;
        public static int btnClear = 0x7f090052;
        public static int btnDelete = 0x7f090053;
        public static int btnIconCancel = 0x7f090054;
        public static int btnIconOK = 0x7f090055;
        public static int btnOK = 0x7f090056;
        public static int btnPhoneCall = 0x7f090057;
        public static int btnSendSMS = 0x7f090058;
        public static int btnSettingCancel = 0x7f090059;
        public static int btnSettingDelete = 0x7f09005a;
        public static int btnSettingUpdate = 0x7f09005b;
        public static int btnUpdate = 0x7f09005c;
        public static int camera_preview = 0x7f09005e;
        public static int checkbox_login = 0x7f090064;
        public static int datePickerEnd = 0x7f09006f;
        public static int datePickerStart = 0x7f090070;
        public static int date_message = 0x7f090071;
        public static int date_time = 0x7f090072;
        public static int editTextAccount = 0x7f090077;
        public static int editTextGeofenceName = 0x7f090078;
        public static int editTextGroupName = 0x7f090079;
        public static int editTextMemberName = 0x7f09007a;
        public static int editTextPassword = 0x7f09007b;
        public static int editTextPhone1 = 0x7f09007c;
        public static int editTextPhone2 = 0x7f09007d;
        public static int editTextPhone3 = 0x7f09007e;
        public static int editTextPhone4 = 0x7f09007f;
        public static int editTextPhone5 = 0x7f090080;
        public static int editTextPhoneNumber = 0x7f090081;
        public static int editTextRetypePassword = 0x7f090082;
        public static int editTextTrackerName = 0x7f090083;
        public static int event_during = 0x7f090088;
        public static int event_info = 0x7f090089;
        public static int event_list_view = 0x7f09008a;
        public static int geoCheckBox = 0x7f090093;
        public static int gridViewMartix = 0x7f090094;
        public static int grid_item_image = 0x7f090095;
        public static int grid_item_label = 0x7f090096;
        public static int hibernateCheckBox = 0x7f090098;
        public static int history_address = 0x7f09009a;
        public static int history_bar = 0x7f09009b;
        public static int history_bottom_tag = 0x7f09009c;
        public static int history_during = 0x7f09009d;
        public static int history_info = 0x7f09009e;
        public static int history_linear_layout = 0x7f09009f;
        public static int history_list_view = 0x7f0900a0;
        public static int history_play = 0x7f0900a1;
        public static int history_top_group = 0x7f0900a2;
        public static int history_top_tag = 0x7f0900a3;
        public static int imageButton_calendar = 0x7f0900ad;
        public static int imageButton_home = 0x7f0900ae;
        public static int imageButton_logout = 0x7f0900af;
        public static int imageButton_tracker_select = 0x7f0900b0;
        public static int imageName = 0x7f0900b1;
        public static int imageTracker = 0x7f0900b2;
        public static int image_list_item_icon = 0x7f0900b3;
        public static int image_list_item_name = 0x7f0900b4;
        public static int imgIcon = 0x7f0900b5;
        public static int label = 0x7f0900b8;
        public static int lblListHeader = 0x7f0900b9;
        public static int lblListItem = 0x7f0900ba;
        public static int linear_during = 0x7f0900bf;
        public static int live_bottom_tag = 0x7f0900c2;
        public static int live_linear_layout = 0x7f0900c3;
        public static int live_top_group = 0x7f0900c4;
        public static int live_top_tag = 0x7f0900c5;
        public static int load_status = 0x7f0900c6;
        public static int login = 0x7f0900c7;
        public static int login_form = 0x7f0900c8;
        public static int login_status = 0x7f0900c9;
        public static int map = 0x7f0900ca;
        public static int member_icon = 0x7f0900cc;
        public static int message = 0x7f0900cd;
        public static int movCheckBox = 0x7f0900cf;
        public static int navigation = 0x7f0900d1;
        public static int password = 0x7f0900db;
        public static int phone_list_item_name = 0x7f0900dc;
        public static int phone_list_item_number = 0x7f0900dd;
        public static int phone_list_view = 0x7f0900de;
        public static int progress_status = 0x7f0900e1;
        public static int radioBoth = 0x7f0900e3;
        public static int radioIN = 0x7f0900e4;
        public static int radioNone = 0x7f0900e5;
        public static int radioOUT = 0x7f0900e6;
        public static int screenCheckBox = 0x7f0900ed;
        public static int select_geofence = 0x7f0900fc;
        public static int select_group = 0x7f0900fd;
        public static int select_icon = 0x7f0900fe;
        public static int select_member = 0x7f0900ff;
        public static int select_phone_book = 0x7f090100;
        public static int sign_in_button = 0x7f090105;
        public static int smsCheckBox = 0x7f090106;
        public static int speed = 0x7f090109;
        public static int spinnerDistanceInterval = 0x7f09010a;
        public static int spinnerGeofenceName = 0x7f09010b;
        public static int spinnerTimeInterval = 0x7f09010c;
        public static int spinnerTimezone = 0x7f09010d;
        public static int spinnerTrackerIcon = 0x7f09010e;
        public static int street = 0x7f090116;
        public static int streetviewpanorama = 0x7f090117;
        public static int textTip = 0x7f09012d;
        public static int textViewGeofenceLatitude = 0x7f09012e;
        public static int textViewGeofenceLongitude = 0x7f09012f;
        public static int textViewGeofenceRadius = 0x7f090130;
        public static int textViewGroupName = 0x7f090131;
        public static int textViewMemberName = 0x7f090132;
        public static int textViewRadius = 0x7f090133;
        public static int tip = 0x7f090135;
        public static int title_text = 0x7f090139;
        public static int top_menu_item_1_caption = 0x7f09013c;
        public static int top_menu_item_1_icon = 0x7f09013d;
        public static int top_menu_item_2_caption = 0x7f09013e;
        public static int top_menu_item_2_icon = 0x7f09013f;
        public static int top_menu_item_3_caption = 0x7f090140;
        public static int top_menu_linear_info = 0x7f090141;
        public static int txtTitle = 0x7f090142;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_add_group = 0x7f0c001c;
        public static int activity_add_member = 0x7f0c001d;
        public static int activity_custom_icon = 0x7f0c001e;
        public static int activity_event = 0x7f0c001f;
        public static int activity_geofence = 0x7f0c0020;
        public static int activity_history = 0x7f0c0021;
        public static int activity_login = 0x7f0c0022;
        public static int activity_main = 0x7f0c0023;
        public static int activity_martix = 0x7f0c0024;
        public static int activity_street_view = 0x7f0c0025;
        public static int activity_update_geofence = 0x7f0c0026;
        public static int activity_update_group = 0x7f0c0027;
        public static int activity_update_hibernate = 0x7f0c0028;
        public static int activity_update_interval = 0x7f0c0029;
        public static int activity_update_member = 0x7f0c002a;
        public static int activity_update_notify = 0x7f0c002b;
        public static int activity_update_password = 0x7f0c002c;
        public static int activity_update_phone = 0x7f0c002d;
        public static int activity_update_sms = 0x7f0c002e;
        public static int activity_update_timezone = 0x7f0c002f;
        public static int activity_wake_up = 0x7f0c0030;
        public static int bk = 0x7f0c0034;
        public static int custom_actionbar = 0x7f0c0035;
        public static int date_picker = 0x7f0c0037;
        public static int event_list = 0x7f0c0038;
        public static int grid_setting = 0x7f0c0039;
        public static int grid_setting2 = 0x7f0c003a;
        public static int grid_setting_h = 0x7f0c003b;
        public static int history_list = 0x7f0c003c;
        public static int image_list_item = 0x7f0c003d;
        public static int image_spinner_rows = 0x7f0c003e;
        public static int list_group = 0x7f0c0041;
        public static int list_item = 0x7f0c0042;
        public static int list_item_title_navigation = 0x7f0c0043;
        public static int phone_book = 0x7f0c0053;
        public static int phone_list_item = 0x7f0c0054;
        public static int tracker_setting = 0x7f0c0059;
    }

    public static final class menu {
        private menu() {
        }

        public static int login = 0x7f0d0000;
    }

    public static final class raw {
        private raw() {
        }

        public static int move = 0x7f0e0015;
        public static int myproxystore = 0x7f0e0016;
        public static int myproxystore2 = 0x7f0e0017;
        public static int sos = 0x7f0e0018;
        public static int sos_ja = 0x7f0e0019;
        public static int sos_zh_tw = 0x7f0e001a;
        public static int sslsocket = 0x7f0e001b;
        public static int sslsocket2 = 0x7f0e001c;
    }

    public static final class string {
        private string() {
        }

        public static int account = 0x7f0f001b;
        public static int action_forgot_password = 0x7f0f001c;
        public static int action_settings = 0x7f0f001d;
        public static int action_sign_in_register = 0x7f0f001e;
        public static int action_sign_in_short = 0x7f0f001f;
        public static int add = 0x7f0f0020;
        public static int add_group = 0x7f0f0021;
        public static int add_member = 0x7f0f0022;
        public static int address = 0x7f0f0023;
        public static int agp = 0x7f0f0024;
        public static int alias = 0x7f0f0025;
        public static int app_name = 0x7f0f0027;
        public static int bad_during = 0x7f0f0028;
        public static int battery_Low = 0x7f0f0029;
        public static int birth = 0x7f0f002a;
        public static int blank = 0x7f0f002b;
        public static int call = 0x7f0f002c;
        public static int camera = 0x7f0f0034;
        public static int cancel = 0x7f0f0035;
        public static int clear = 0x7f0f0036;
        public static int close = 0x7f0f0037;
        public static int cloud_notify = 0x7f0f0038;
        public static int contact = 0x7f0f004b;
        public static int custom = 0x7f0f004c;
        public static int default_icon = 0x7f0f004d;
        public static int default_web_client_id = 0x7f0f004e;
        public static int delete = 0x7f0f004f;
        public static int delete_geofence = 0x7f0f0050;
        public static int delete_group_warning = 0x7f0f0051;
        public static int delete_member_warning = 0x7f0f0052;
        public static int disable = 0x7f0f0053;
        public static int distance_interval = 0x7f0f0054;
        public static int enable = 0x7f0f0055;
        public static int error_account_expired = 0x7f0f0056;
        public static int error_field_existed = 0x7f0f0057;
        public static int error_field_required = 0x7f0f0058;
        public static int error_incorrect_password = 0x7f0f0059;
        public static int error_invalid_alias = 0x7f0f005a;
        public static int error_invalid_email = 0x7f0f005b;
        public static int error_invalid_password = 0x7f0f005c;
        public static int error_password_illegal = 0x7f0f005d;
        public static int error_password_not_match = 0x7f0f005e;
        public static int error_phone_number = 0x7f0f005f;
        public static int event = 0x7f0f0060;
        public static int expired = 0x7f0f0061;
        public static int fail = 0x7f0f0062;
        public static int female = 0x7f0f0064;
        public static int firebase_database_url = 0x7f0f0065;
        public static int gcm_defaultSenderId = 0x7f0f0066;
        public static int gcm_warning = 0x7f0f0067;
        public static int geofence = 0x7f0f0068;
        public static int geofence_mode = 0x7f0f0069;
        public static int geofence_over = 0x7f0f006a;
        public static int google_api_key = 0x7f0f006b;
        public static int google_app_id = 0x7f0f006c;
        public static int google_crash_reporting_api_key = 0x7f0f006d;
        public static int google_storage_bucket = 0x7f0f006e;
        public static int group = 0x7f0f006f;
        public static int group_exist = 0x7f0f0070;
        public static int group_member_setting = 0x7f0f0071;
        public static int group_name = 0x7f0f0072;
        public static int group_view = 0x7f0f0073;
        public static int hibernate = 0x7f0f0074;
        public static int hibernate_alert = 0x7f0f0075;
        public static int history = 0x7f0f0076;
        public static int icon = 0x7f0f0077;
        public static int in = 0x7f0f0078;
        public static int information = 0x7f0f0079;
        public static int inout = 0x7f0f007a;
        public static int interval = 0x7f0f007b;
        public static int language = 0x7f0f007c;
        public static int latitude = 0x7f0f007d;
        public static int layer = 0x7f0f007e;
        public static int leave_fence = 0x7f0f007f;
        public static int live = 0x7f0f0080;
        public static int local_time = 0x7f0f0081;
        public static int login = 0x7f0f0082;
        public static int login_progress_signing_in = 0x7f0f0083;
        public static int logout = 0x7f0f0084;
        public static int longitude = 0x7f0f0085;
        public static int main = 0x7f0f0086;
        public static int male = 0x7f0f0087;
        public static int map_type = 0x7f0f0088;
        public static int me = 0x7f0f0089;
        public static int member = 0x7f0f008a;
        public static int member_name = 0x7f0f008b;
        public static int member_setting = 0x7f0f008c;
        public static int mov = 0x7f0f008d;
        public static int move_call = 0x7f0f008e;
        public static int name = 0x7f0f008f;
        public static int navigation = 0x7f0f0090;
        public static int network_not_available = 0x7f0f0091;
        public static int no_data = 0x7f0f0092;
        public static int no_target_warning = 0x7f0f0093;
        public static int none = 0x7f0f0094;
        public static int normal = 0x7f0f0095;
        public static int not_online = 0x7f0f0096;
        public static int number = 0x7f0f0097;
        public static int ok = 0x7f0f0098;
        public static int out = 0x7f0f0099;
        public static int over_query_limit = 0x7f0f009a;
        public static int over_speed = 0x7f0f009b;
        public static int over_time = 0x7f0f009c;
        public static int password = 0x7f0f009d;
        public static int phone1 = 0x7f0f009e;
        public static int phone2 = 0x7f0f009f;
        public static int phone3 = 0x7f0f00a0;
        public static int phone4 = 0x7f0f00a1;
        public static int phone5 = 0x7f0f00a2;
        public static int phone_call = 0x7f0f00a3;
        public static int phone_empty = 0x7f0f00a4;
        public static int phone_number = 0x7f0f00a5;
        public static int pon = 0x7f0f00a6;
        public static int position = 0x7f0f00a7;
        public static int profile = 0x7f0f00a8;
        public static int project_id = 0x7f0f00a9;
        public static int prompt_account = 0x7f0f00aa;
        public static int prompt_password = 0x7f0f00ab;
        public static int query = 0x7f0f00ac;
        public static int radius = 0x7f0f00ad;
        public static int real_time = 0x7f0f00ae;
        public static int remember = 0x7f0f00af;
        public static int repeat_speech = 0x7f0f00b0;
        public static int report_interval = 0x7f0f00b1;
        public static int retype_password = 0x7f0f00b2;
        public static int satellite = 0x7f0f00b3;
        public static int screen_enable = 0x7f0f00b4;
        public static int search_mode = 0x7f0f00b6;
        public static int security_fence = 0x7f0f00b7;
        public static int send_sms = 0x7f0f00b8;
        public static int send_sms_cancel = 0x7f0f00b9;
        public static int send_sms_fail = 0x7f0f00ba;
        public static int send_sms_finish = 0x7f0f00bb;
        public static int server_not_available = 0x7f0f00bc;
        public static int setting = 0x7f0f00bd;
        public static int sim = 0x7f0f00be;
        public static int single_view = 0x7f0f00bf;
        public static int sms = 0x7f0f00c0;
        public static int sms_enable = 0x7f0f00c1;
        public static int sos = 0x7f0f00c2;
        public static int sos_file = 0x7f0f00c3;
        public static int speech = 0x7f0f00c4;
        public static int start_date = 0x7f0f00c5;
        public static int stop_date = 0x7f0f00c7;
        public static int street_view = 0x7f0f00c8;
        public static int time_interval = 0x7f0f00c9;
        public static int time_zone = 0x7f0f00ca;
        public static int title_activity_login = 0x7f0f00cb;
        public static int tracker_not_online = 0x7f0f00cc;
        public static int update = 0x7f0f00cd;
        public static int update_distance_interval = 0x7f0f00ce;
        public static int update_distance_interval_timeout = 0x7f0f00cf;
        public static int update_geofence = 0x7f0f00d0;
        public static int update_geofence_timeout = 0x7f0f00d1;
        public static int update_group = 0x7f0f00d2;
        public static int update_member = 0x7f0f00d3;
        public static int update_notify = 0x7f0f00d4;
        public static int update_password = 0x7f0f00d5;
        public static int update_phone_number = 0x7f0f00d6;
        public static int update_phone_number_timeout = 0x7f0f00d7;
        public static int update_profile = 0x7f0f00d8;
        public static int update_sms_number = 0x7f0f00d9;
        public static int update_sms_number_timeout = 0x7f0f00da;
        public static int update_time_interval = 0x7f0f00db;
        public static int update_time_interval_timeout = 0x7f0f00dc;
        public static int upg = 0x7f0f00dd;
        public static int user_name = 0x7f0f00de;
        public static int vehicle = 0x7f0f00df;
        public static int wake_up = 0x7f0f00e0;
        public static int warning = 0x7f0f00e1;
        public static int will_expire = 0x7f0f00e2;
    }

    public static final class style {
        private style() {
        }

        public static int AppBaseTheme = 0x7f100005;
        public static int AppBaseTheme2 = 0x7f100006;
        public static int AppTheme = 0x7f100007;
        public static int ButtonBar = 0x7f1000a4;
        public static int ButtonBarButton = 0x7f1000a5;
        public static int Dialog_Fullscreen = 0x7f1000a6;
        public static int FullscreenTheme = 0x7f1000a7;
        public static int LoginFormContainer = 0x7f1000a8;
        public static int button_text = 0x7f10016f;
    }

    public static final class styleable {
        private styleable() {
        }

        public static int ButtonBarContainerTheme_metaButtonBarButtonStyle = 0;
        public static int ButtonBarContainerTheme_metaButtonBarStyle = 1;
        public static int[] ButtonBarContainerTheme = {0x7f0400dc,
                0x7f0400dd};
    }
}
