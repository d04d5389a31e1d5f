package com.core.adnsdk;

public final class R {

    public static final class attr {
        public static int adSize = 2130771968;
        public static int adSizes = 2130771969;
        public static int adUnitId = 2130771970;
        public static int circleCrop = 2130771973;
        public static int imageAspectRatio = 2130771972;
        public static int imageAspectRatioAdjust = 2130771971;
        public static int layoutManager = 2130771974;
        public static int reverseLayout = 2130771976;
        public static int spanCount = 2130771975;
        public static int stackFromEnd = 2130771977;
    }

    public static final class dimen {
        public static int item_touch_helper_max_drag_scroll_per_frame = 2130968576;
        public static int item_touch_helper_swipe_escape_max_velocity = 2130968577;
        public static int item_touch_helper_swipe_escape_velocity = 2130968578;
    }

    public static final class drawable {
        public static int common_full_open_on_phone = 2130837504;
        public static int common_ic_googleplayservices = 2130837505;
    }

    public static final class id {
        public static int adjust_height = 2131034113;
        public static int adjust_width = 2131034114;
        public static int item_touch_helper_previous_elevation = 2131034112;
        public static int none = 2131034115;
    }

    public static final class integer {
        public static int google_play_services_version = 2131099648;
    }

    public static final class string {
        public static int accept = 2130903070;
        public static int auth_google_play_services_client_facebook_display_name = 2130903071;
        public static int auth_google_play_services_client_google_display_name = 2130903072;
        public static int common_android_wear_notification_needs_update_text = 2130903040;
        public static int common_android_wear_update_text = 2130903041;
        public static int common_android_wear_update_title = 2130903042;
        public static int common_google_play_services_api_unavailable_text = 2130903043;
        public static int common_google_play_services_enable_button = 2130903044;
        public static int common_google_play_services_enable_text = 2130903045;
        public static int common_google_play_services_enable_title = 2130903046;
        public static int common_google_play_services_error_notification_requested_by_msg = 2130903047;
        public static int common_google_play_services_install_button = 2130903048;
        public static int common_google_play_services_install_text_phone = 2130903049;
        public static int common_google_play_services_install_text_tablet = 2130903050;
        public static int common_google_play_services_install_title = 2130903051;
        public static int common_google_play_services_invalid_account_text = 2130903052;
        public static int common_google_play_services_invalid_account_title = 2130903053;
        public static int common_google_play_services_needs_enabling_title = 2130903054;
        public static int common_google_play_services_network_error_text = 2130903055;
        public static int common_google_play_services_network_error_title = 2130903056;
        public static int common_google_play_services_notification_needs_update_title = 2130903057;
        public static int common_google_play_services_notification_ticker = 2130903058;
        public static int common_google_play_services_sign_in_failed_text = 2130903059;
        public static int common_google_play_services_sign_in_failed_title = 2130903060;
        public static int common_google_play_services_unknown_issue = 2130903061;
        public static int common_google_play_services_unsupported_text = 2130903062;
        public static int common_google_play_services_unsupported_title = 2130903063;
        public static int common_google_play_services_update_button = 2130903064;
        public static int common_google_play_services_update_text = 2130903065;
        public static int common_google_play_services_update_title = 2130903066;
        public static int common_google_play_services_updating_text = 2130903067;
        public static int common_google_play_services_updating_title = 2130903068;
        public static int common_open_on_phone = 2130903069;
        public static int create_calendar_message = 2130903073;
        public static int create_calendar_title = 2130903074;
        public static int decline = 2130903075;
        public static int store_picture_message = 2130903076;
        public static int store_picture_title = 2130903077;
    }

    public static final class style {
        public static int Theme_IAPTheme = 2131165184;
    }

    public static final class styleable {
        public static final int[] AdsAttrs = {R.attr.adSize, R.attr.adSizes, R.attr.adUnitId};
        public static int AdsAttrs_adSize = 0;
        public static int AdsAttrs_adSizes = 1;
        public static int AdsAttrs_adUnitId = 2;
        public static final int[] LoadingImageView = {R.attr.imageAspectRatioAdjust, R.attr.imageAspectRatio, R.attr.circleCrop};
        public static int LoadingImageView_circleCrop = 2;
        public static int LoadingImageView_imageAspectRatio = 1;
        public static int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] RecyclerView = {16842948, R.attr.layoutManager, R.attr.spanCount, R.attr.reverseLayout, R.attr.stackFromEnd};
        public static int RecyclerView_android_orientation = 0;
        public static int RecyclerView_layoutManager = 1;
        public static int RecyclerView_reverseLayout = 3;
        public static int RecyclerView_spanCount = 2;
        public static int RecyclerView_stackFromEnd = 4;
    }
}
