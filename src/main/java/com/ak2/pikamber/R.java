package com.ak2.pikamber;

public final class R {

    private R() {}

    public static final class color {
        public static final int ak2_red = 2130968602;
        public static final int ak2_yellow = 2130968603;
        public static final int entry_row_alternate = 2130968622;
        public static final int splash_background = 2130968657;
        public static final int status_success = 2130968658;

        private color() {}
    }

    public static final class drawable {
        public static final int ak2_logo = 2131099734;
        public static final int ak2_logo_bitmap = 2131099735;
        public static final int help_button_background = 2131099744;
        public static final int ic_camera_outline = 2131099745;
        public static final int ic_eye_off_outline = 2131099746;
        public static final int ic_eye_outline = 2131099747;
        public static final int ic_launcher = 2131099748;
        public static final int ic_password_visibility = 2131099749;
        public static final int splash_icon = 2131099762;
        public static final int splash_legacy = 2131099763;

        private drawable() {}
    }

    public static final class id {
        public static final int camera_close = 2131165250;
        public static final int camera_preview = 2131165251;
        public static final int camera_scan_button = 2131165252;
        public static final int camera_status = 2131165253;
        public static final int camera_target = 2131165254;
        public static final int camera_zoom = 2131165255;
        public static final int catalog_download_button = 2131165256;
        public static final int catalog_download_message = 2131165257;
        public static final int catalog_download_progress = 2131165258;
        public static final int catalog_import_message = 2131165259;
        public static final int catalog_import_progress = 2131165260;
        public static final int catalog_load_button = 2131165261;
        public static final int catalog_picker_choose_folder = 2131165262;
        public static final int catalog_picker_close = 2131165263;
        public static final int catalog_picker_list = 2131165264;
        public static final int catalog_picker_path = 2131165265;
        public static final int catalog_picker_progress = 2131165266;
        public static final int catalog_picker_refresh = 2131165267;
        public static final int catalog_picker_status = 2131165268;
        public static final int catalog_picker_up = 2131165269;
        public static final int catalog_source = 2131165270;
        public static final int help_button = 2131165297;
        public static final int help_close = 2131165298;
        public static final int help_footer_line = 2131165299;
        public static final int help_footer_logo = 2131165300;
        public static final int help_footer_version = 2131165301;
        public static final int help_scroll = 2131165302;
        public static final int scanner_camera = 2131165337;
        public static final int scanner_industrial = 2131165338;
        public static final int scanner_touch = 2131165339;
        public static final int server_send_message = 2131165355;
        public static final int server_send_progress = 2131165356;
        public static final int smb_password_visibility = 2131165361;

        private id() {}
    }

    public static final class string {
        public static final int archive_folder_required_message = 2131492891;
        public static final int archive_folder_required_title = 2131492892;
        public static final int camera_acknowledge = 2131492893;
        public static final int camera_close = 2131492894;
        public static final int camera_error_title = 2131492895;
        public static final int camera_invalid_barcode = 2131492896;
        public static final int camera_missing = 2131492897;
        public static final int camera_permission_denied = 2131492898;
        public static final int camera_scan_button = 2131492899;
        public static final int camera_scanning = 2131492900;
        public static final int camera_starting = 2131492901;
        public static final int camera_unavailable = 2131492902;
        public static final int camera_zoom = 2131492903;
        public static final int catalog_download_button = 2131492904;
        public static final int catalog_download_confirm = 2131492905;
        public static final int catalog_download_failed = 2131492906;
        public static final int catalog_download_select = 2131492907;
        public static final int catalog_download_success = 2131492908;
        public static final int catalog_download_title = 2131492909;
        public static final int catalog_import_acknowledge = 2131492910;
        public static final int catalog_import_downloading = 2131492911;
        public static final int catalog_import_failed_message = 2131492912;
        public static final int catalog_import_parsing = 2131492913;
        public static final int catalog_import_success_message = 2131492914;
        public static final int catalog_import_success_title = 2131492915;
        public static final int catalog_import_title = 2131492916;
        public static final int catalog_load_button = 2131492917;
        public static final int catalog_picker_choose_folder = 2131492918;
        public static final int catalog_picker_close = 2131492919;
        public static final int catalog_picker_directory = 2131492920;
        public static final int catalog_picker_empty = 2131492921;
        public static final int catalog_picker_error = 2131492922;
        public static final int catalog_picker_invalid_folder = 2131492923;
        public static final int catalog_picker_loading = 2131492924;
        public static final int catalog_picker_no_folder = 2131492925;
        public static final int catalog_picker_refresh = 2131492926;
        public static final int catalog_picker_title = 2131492927;
        public static final int catalog_picker_up = 2131492928;
        public static final int help_archive_text = 2131492929;
        public static final int help_archive_title = 2131492930;
        public static final int help_close = 2131492931;
        public static final int help_entries_text = 2131492932;
        public static final int help_entries_title = 2131492933;
        public static final int help_finish_text = 2131492934;
        public static final int help_finish_title = 2131492935;
        public static final int help_footer_brand = 2131492936;
        public static final int help_quantity_text = 2131492937;
        public static final int help_quantity_title = 2131492938;
        public static final int help_scan_text = 2131492939;
        public static final int help_scan_title = 2131492940;
        public static final int help_settings_text = 2131492941;
        public static final int help_settings_title = 2131492942;
        public static final int help_title = 2131492943;
        public static final int help_version = 2131492944;
        public static final int quantity_label = 2131492945;
        public static final int scanner_camera = 2131492946;
        public static final int scanner_industrial = 2131492947;
        public static final int scanner_mode_title = 2131492948;
        public static final int scanner_touch = 2131492949;
        public static final int server_send_acknowledge = 2131492951;
        public static final int server_send_failed_message = 2131492952;
        public static final int server_send_failed_title = 2131492953;
        public static final int server_send_message = 2131492954;
        public static final int server_send_success_title = 2131492955;
        public static final int server_send_title = 2131492956;
        public static final int smb_password_hide = 2131492957;
        public static final int smb_password_show = 2131492958;

        private string() {}
    }

    public static final class style {
        public static final int AppTheme = 2131558405;
        public static final int AppThemeBase = 2131558406;
        public static final int LaunchTheme = 2131558563;
        public static final int LaunchThemeBase = 2131558564;

        private style() {}
    }

    public static final class xml {
        public static final int data_extraction_rules = 2131689472;

        private xml() {}
    }
}
