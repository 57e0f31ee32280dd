package com.melsara.agent;

public final class R {
    private R() {
    }

    public static final class color {
        public static int badge_douyin = 0x7f050021;

        public static int badge_wechat_article = 0x7f050022;

        public static int badge_wechat_moments = 0x7f050023;

        public static int badge_xiaohongshu = 0x7f050024;

        public static int brand_on_primary = 0x7f050025;

        public static int brand_on_primary_container = 0x7f050026;

        public static int brand_primary = 0x7f050027;

        public static int brand_primary_container = 0x7f050028;

        public static int brand_secondary = 0x7f050029;

        public static int launcher_background = 0x7f050068;

        public static int status_failed = 0x7f050304;

        public static int status_handoff = 0x7f050305;

        public static int status_needs_info = 0x7f050306;

        public static int status_published = 0x7f050307;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_badge = 0x7f070079;

        public static int bg_dot = 0x7f07007a;

        public static int ic_launcher_foreground = 0x7f070092;

        public static int ic_nav_account = 0x7f07009a;

        public static int ic_nav_gallery = 0x7f07009b;

        public static int ic_nav_settings = 0x7f07009c;

        public static int ic_nav_tasks = 0x7f07009d;

        public static int widget_bg = 0x7f0700ea;

        private drawable() {
        }
    }

    public static final class id {
        public static int account_balance = 0x7f080030;

        public static int account_content = 0x7f080031;

        public static int account_extra = 0x7f080032;

        public static int account_loading = 0x7f080033;

        public static int account_logout_btn = 0x7f080034;

        public static int account_name = 0x7f080035;

        public static int account_phone = 0x7f080036;

        public static int account_redeem_btn = 0x7f080037;

        public static int account_refresh_btn = 0x7f080038;

        public static int account_result = 0x7f080039;

        public static int account_today = 0x7f08003a;

        public static int account_today_label = 0x7f08003b;

        public static int activate_btn = 0x7f080051;

        public static int activate_code = 0x7f080052;

        public static int activate_result = 0x7f080053;

        public static int badge_platform = 0x7f080066;

        public static int badge_status = 0x7f080067;

        public static int bottom_nav = 0x7f08006f;

        public static int card_account = 0x7f080078;

        public static int card_connect = 0x7f080079;

        public static int card_login = 0x7f08007a;

        public static int card_share_qr = 0x7f08007b;

        public static int connect_address = 0x7f080091;

        public static int connect_manual_btn = 0x7f080092;

        public static int connect_manual_panel = 0x7f080093;

        public static int connect_manual_toggle = 0x7f080094;

        public static int connect_result = 0x7f080095;

        public static int connect_scan_btn = 0x7f080096;

        public static int connect_status = 0x7f080097;

        public static int connect_token = 0x7f080098;

        public static int content = 0x7f08009b;

        public static int detail_body = 0x7f0800b3;

        public static int detail_copy_btn = 0x7f0800b4;

        public static int detail_hashtags = 0x7f0800b5;

        public static int detail_images = 0x7f0800b6;

        public static int detail_images_label = 0x7f0800b7;

        public static int detail_logs_box = 0x7f0800b8;

        public static int detail_publish_btn = 0x7f0800b9;

        public static int detail_publish_hint = 0x7f0800ba;

        public static int detail_schedule = 0x7f0800bb;

        public static int detail_title = 0x7f0800bc;

        public static int empty_view = 0x7f0800d7;

        public static int error_view = 0x7f0800dc;

        public static int fragment_container = 0x7f0800ee;

        public static int gallery_last_sync = 0x7f0800f2;

        public static int gallery_result = 0x7f0800f3;

        public static int gallery_sync_btn = 0x7f0800f4;

        public static int loading = 0x7f08011f;

        public static int log_dot = 0x7f080120;

        public static int log_text = 0x7f080121;

        public static int log_time = 0x7f080122;

        public static int login_btn = 0x7f080123;

        public static int login_password = 0x7f080124;

        public static int login_phone = 0x7f080125;

        public static int login_result = 0x7f080126;

        public static int nav_account = 0x7f080163;

        public static int nav_gallery = 0x7f080164;

        public static int nav_settings = 0x7f080165;

        public static int nav_tasks = 0x7f080166;

        public static int refresh = 0x7f0801a2;

        public static int reminder_hint = 0x7f0801a3;

        public static int reminder_switch = 0x7f0801a4;

        public static int reminder_time_btn = 0x7f0801a5;

        public static int settings_accessibility_btn = 0x7f0801c5;

        public static int settings_accessibility_status = 0x7f0801c6;

        public static int settings_connection_status = 0x7f0801c7;

        public static int settings_scan_btn = 0x7f0801c8;

        public static int settings_test_btn = 0x7f0801c9;

        public static int settings_test_result = 0x7f0801ca;

        public static int settings_update_btn = 0x7f0801cb;

        public static int settings_version = 0x7f0801cc;

        public static int share_qr_content = 0x7f0801cd;

        public static int share_qr_error = 0x7f0801ce;

        public static int share_qr_error_text = 0x7f0801cf;

        public static int share_qr_guidance = 0x7f0801d0;

        public static int share_qr_headline = 0x7f0801d1;

        public static int share_qr_image = 0x7f0801d2;

        public static int share_qr_loading = 0x7f0801d3;

        public static int share_qr_open_btn = 0x7f0801d4;

        public static int share_qr_refresh = 0x7f0801d5;

        public static int share_qr_retry = 0x7f0801d6;

        public static int share_qr_sub = 0x7f0801d7;

        public static int share_qr_tab_official = 0x7f0801d8;

        public static int share_qr_tab_share = 0x7f0801d9;

        public static int share_qr_tabs = 0x7f0801da;

        public static int share_qr_wifi = 0x7f0801db;

        public static int task_list = 0x7f080210;

        public static int task_meta = 0x7f080211;

        public static int task_schedule = 0x7f080212;

        public static int task_snippet = 0x7f080213;

        public static int task_title = 0x7f080214;

        public static int tasks_channel_badge = 0x7f080215;

        public static int tasks_connect_banner = 0x7f080216;

        public static int tasks_connect_btn = 0x7f080217;

        public static int tasks_connect_desc = 0x7f080218;

        public static int tasks_connect_title = 0x7f080219;

        public static int tasks_generate_btn = 0x7f08021a;

        public static int tasks_share_qr_btn = 0x7f08021b;

        public static int thumb_image = 0x7f08022c;

        public static int toolbar = 0x7f080232;

        public static int widget_share_qr = 0x7f08024d;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        public static int fragment_account = 0x7f0b002d;

        public static int fragment_gallery = 0x7f0b002e;

        public static int fragment_settings = 0x7f0b002f;

        public static int fragment_share_qr = 0x7f0b0030;

        public static int fragment_task_detail = 0x7f0b0031;

        public static int fragment_tasks = 0x7f0b0032;

        public static int item_image = 0x7f0b0035;

        public static int item_log = 0x7f0b0036;

        public static int item_task = 0x7f0b0037;

        public static int widget_share_qr = 0x7f0b0075;

        private layout() {
        }
    }

    public static final class menu {
        public static int bottom_nav = 0x7f0d0000;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;

        public static int ic_launcher_round = 0x7f0e0001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int accessibility_label = 0x7f11001b;

        public static int account_activate_btn = 0x7f11001c;

        public static int account_activate_code = 0x7f11001d;

        public static int account_activate_desc = 0x7f11001e;

        public static int account_activate_format = 0x7f11001f;

        public static int account_activate_ok = 0x7f110020;

        public static int account_activate_title = 0x7f110021;

        public static int account_balance_label = 0x7f110022;

        public static int account_default_name = 0x7f110023;

        public static int account_default_plan = 0x7f110024;

        public static int account_expires = 0x7f110025;

        public static int account_login_btn = 0x7f110026;

        public static int account_login_desc = 0x7f110027;

        public static int account_login_title = 0x7f110028;

        public static int account_logout = 0x7f110029;

        public static int account_logout_ok = 0x7f11002a;

        public static int account_network_error = 0x7f11002b;

        public static int account_password = 0x7f11002c;

        public static int account_password_short = 0x7f11002d;

        public static int account_phone = 0x7f11002e;

        public static int account_phone_format = 0x7f11002f;

        public static int account_redeem = 0x7f110030;

        public static int account_redeem_desc = 0x7f110031;

        public static int account_redeem_hint = 0x7f110032;

        public static int account_redeem_ok = 0x7f110033;

        public static int account_refresh = 0x7f110034;

        public static int account_today_label = 0x7f110035;

        public static int account_token_expired = 0x7f110036;

        public static int account_total_used = 0x7f110037;

        public static int action_cancel = 0x7f110038;

        public static int action_confirm = 0x7f110039;

        public static int agent_command_publishing = 0x7f11003a;

        public static int app_name = 0x7f11003c;

        public static int channel_cloud = 0x7f11004c;

        public static int channel_lan = 0x7f11004d;

        public static int channel_none = 0x7f11004e;

        public static int connect_address_required = 0x7f110053;

        public static int connect_cloud_off = 0x7f110054;

        public static int connect_cloud_on = 0x7f110055;

        public static int connect_cloud_section = 0x7f110056;

        public static int connect_desc = 0x7f110057;

        public static int connect_lan_section = 0x7f110058;

        public static int connect_manual_btn = 0x7f110059;

        public static int connect_manual_fail = 0x7f11005a;

        public static int connect_manual_hide = 0x7f11005b;

        public static int connect_manual_ok = 0x7f11005c;

        public static int connect_manual_saved = 0x7f11005d;

        public static int connect_manual_toggle = 0x7f11005e;

        public static int connect_scan_all_ok = 0x7f11005f;

        public static int connect_scan_btn = 0x7f110060;

        public static int connect_scan_cloud_ok = 0x7f110061;

        public static int connect_scan_cloud_ok_no_lan = 0x7f110062;

        public static int connect_scan_failed = 0x7f110063;

        public static int connect_scan_invalid = 0x7f110064;

        public static int connect_scan_lan_only = 0x7f110065;

        public static int connect_scan_lan_saved_no_ping = 0x7f110066;

        public static int connect_scan_prompt = 0x7f110067;

        public static int connect_scan_running = 0x7f110068;

        public static int connect_status = 0x7f110069;

        public static int connect_status_connected = 0x7f11006a;

        public static int connect_status_disconnected = 0x7f11006b;

        public static int connect_title = 0x7f11006c;

        public static int connect_token_format = 0x7f11006d;

        public static int detail_body_label = 0x7f11006f;

        public static int detail_copy_done = 0x7f110070;

        public static int detail_copy_text = 0x7f110071;

        public static int detail_images = 0x7f110072;

        public static int detail_logs = 0x7f110073;

        public static int detail_publish = 0x7f110074;

        public static int detail_publish_unavailable = 0x7f110075;

        public static int detail_schedule = 0x7f110076;

        public static int gallery_desc = 0x7f11007c;

        public static int gallery_last_sync = 0x7f11007d;

        public static int gallery_need_permission = 0x7f11007e;

        public static int gallery_never_synced = 0x7f11007f;

        public static int gallery_sync_done = 0x7f110080;

        public static int gallery_sync_failed = 0x7f110081;

        public static int gallery_sync_now = 0x7f110082;

        public static int gallery_syncing = 0x7f110083;

        public static int gallery_title = 0x7f110084;

        public static int generate_confirm_body = 0x7f110085;

        public static int generate_confirm_title = 0x7f110086;

        public static int generate_done = 0x7f110087;

        public static int generate_failed = 0x7f110088;

        public static int generate_need_login = 0x7f110089;

        public static int generate_running = 0x7f11008a;

        public static int generate_theme_hint = 0x7f11008b;

        public static int loading = 0x7f110098;

        public static int nav_account = 0x7f1100fd;

        public static int nav_gallery = 0x7f1100fe;

        public static int nav_settings = 0x7f1100ff;

        public static int nav_tasks = 0x7f110100;

        public static int offline_hint = 0x7f110101;

        public static int pair_deep_link_all_ok = 0x7f110102;

        public static int pair_deep_link_cloud_ok = 0x7f110103;

        public static int pair_deep_link_cloud_ok_no_lan = 0x7f110104;

        public static int pair_deep_link_failed = 0x7f110105;

        public static int pair_deep_link_lan_ok = 0x7f110106;

        public static int pair_deep_link_lan_saved_no_ping = 0x7f110107;

        public static int pair_deep_link_saved = 0x7f110108;

        public static int publish_confirm_body = 0x7f11010e;

        public static int publish_confirm_title = 0x7f11010f;

        public static int publish_failure = 0x7f110110;

        public static int publish_image_fail = 0x7f110111;

        public static int publish_need_accessibility = 0x7f110112;

        public static int publish_no_images = 0x7f110113;

        public static int publish_started = 0x7f110114;

        public static int publish_success = 0x7f110115;

        public static int publish_target_missing = 0x7f110116;

        public static int reminder_generic = 0x7f110117;

        public static int reminder_pending = 0x7f110118;

        public static int reminder_title = 0x7f110119;

        public static int retry = 0x7f11011a;

        public static int settings_about = 0x7f11011f;

        public static int settings_about_desc = 0x7f110120;

        public static int settings_accessibility = 0x7f110121;

        public static int settings_accessibility_hint = 0x7f110122;

        public static int settings_accessibility_on = 0x7f110123;

        public static int settings_accessibility_open = 0x7f110124;

        public static int settings_check_update = 0x7f110125;

        public static int settings_connection = 0x7f110126;

        public static int settings_connection_connected = 0x7f110127;

        public static int settings_connection_disconnected = 0x7f110128;

        public static int settings_connection_hint = 0x7f110129;

        public static int settings_pc_address = 0x7f11012a;

        public static int settings_pc_address_hint = 0x7f11012b;

        public static int settings_reminder_desc = 0x7f11012c;

        public static int settings_reminder_enable = 0x7f11012d;

        public static int settings_reminder_no_permission = 0x7f11012e;

        public static int settings_reminder_time = 0x7f11012f;

        public static int settings_reminder_title = 0x7f110130;

        public static int settings_save_test = 0x7f110131;

        public static int settings_scan_btn = 0x7f110132;

        public static int settings_test_fail = 0x7f110133;

        public static int settings_test_ok = 0x7f110134;

        public static int settings_title = 0x7f110135;

        public static int settings_token = 0x7f110136;

        public static int settings_token_hint = 0x7f110137;

        public static int settings_version = 0x7f110138;

        public static int share_qr_default_guidance = 0x7f110139;

        public static int share_qr_entry_btn = 0x7f11013a;

        public static int share_qr_entry_desc = 0x7f11013b;

        public static int share_qr_entry_title = 0x7f11013c;

        public static int share_qr_hint = 0x7f11013d;

        public static int share_qr_load_error = 0x7f11013e;

        public static int share_qr_no_package = 0x7f11013f;

        public static int share_qr_official_headline = 0x7f110140;

        public static int share_qr_official_sub = 0x7f110141;

        public static int share_qr_refresh = 0x7f110142;

        public static int share_qr_short = 0x7f110143;

        public static int share_qr_tab_official = 0x7f110144;

        public static int share_qr_tab_share = 0x7f110145;

        public static int share_qr_title = 0x7f110146;

        public static int share_qr_wifi = 0x7f110147;

        public static int task_images_count = 0x7f11014b;

        public static int task_load_failed = 0x7f11014c;

        public static int task_status_failed = 0x7f11014d;

        public static int task_status_handoff = 0x7f11014e;

        public static int task_status_needs_info = 0x7f11014f;

        public static int task_status_published = 0x7f110150;

        public static int tasks_connect_banner_btn = 0x7f110151;

        public static int tasks_connect_banner_cloud_title = 0x7f110152;

        public static int tasks_connect_banner_desc = 0x7f110153;

        public static int tasks_connect_banner_title = 0x7f110154;

        public static int tasks_empty = 0x7f110155;

        public static int tasks_generate_entry = 0x7f110156;

        public static int tasks_share_qr_entry = 0x7f110157;

        public static int tasks_title = 0x7f110158;

        public static int update_download = 0x7f110159;

        public static int update_downloading = 0x7f11015a;

        public static int update_downloading_progress = 0x7f11015b;

        public static int update_fail = 0x7f11015c;

        public static int update_found_body = 0x7f11015d;

        public static int update_found_title = 0x7f11015e;

        public static int update_latest = 0x7f11015f;

        public static int update_need_permission = 0x7f110160;

        public static int update_notes_title = 0x7f110161;

        public static int update_signature_body = 0x7f110162;

        public static int update_signature_title = 0x7f110163;

        public static int update_still_old = 0x7f110164;

        public static int widget_share_qr_label = 0x7f110165;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_MelsaRa = 0x7f120271;

        private style() {
        }
    }

    public static final class xml {
        public static int accessibility_service_config = 0x7f140000;

        public static int file_paths = 0x7f140001;

        public static int share_qr_widget_info = 0x7f140002;

        public static int shortcuts = 0x7f140003;

        private xml() {
        }
    }
}
