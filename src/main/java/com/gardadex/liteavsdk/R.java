package com.gardadex.liteavsdk;

public final class R {

    public static final class attr {

        public static final int font = 2130771975;
        public static final int fontProviderAuthority = 2130771968;
        public static final int fontProviderCerts = 2130771971;
        public static final int fontProviderFetchStrategy = 2130771972;
        public static final int fontProviderFetchTimeout = 2130771973;
        public static final int fontProviderPackage = 2130771969;
        public static final int fontProviderQuery = 2130771970;
        public static final int fontStyle = 2130771974;
        public static final int fontWeight = 2130771976;
    }

    public static final class bool {

        public static final int abc_action_bar_embed_tabs = 2131165184;
    }

    public static final class color {

        public static final int notification_action_color_filter = 2131296256;
        public static final int notification_icon_bg_color = 2131296279;
        public static final int primary_text_default_material_dark = 2131296281;
        public static final int ripple_material_light = 2131296283;
        public static final int secondary_text_default_material_dark = 2131296284;
        public static final int secondary_text_default_material_light = 2131296285;
    }

    public static final class dimen {

        public static final int compat_button_inset_horizontal_material = 2131230724;
        public static final int compat_button_inset_vertical_material = 2131230725;
        public static final int compat_button_padding_horizontal_material = 2131230726;
        public static final int compat_button_padding_vertical_material = 2131230727;
        public static final int compat_control_corner_material = 2131230728;
        public static final int notification_action_icon_size = 2131230734;
        public static final int notification_action_text_size = 2131230735;
        public static final int notification_big_circle_margin = 2131230736;
        public static final int notification_content_margin_start = 2131230721;
        public static final int notification_large_icon_height = 2131230737;
        public static final int notification_large_icon_width = 2131230738;
        public static final int notification_main_column_padding_top = 2131230722;
        public static final int notification_media_narrow_margin = 2131230723;
        public static final int notification_right_icon_size = 2131230739;
        public static final int notification_right_side_padding_top = 2131230720;
        public static final int notification_small_icon_background_padding = 2131230740;
        public static final int notification_small_icon_size_as_large = 2131230741;
        public static final int notification_subtext_size = 2131230742;
        public static final int notification_top_pad = 2131230743;
        public static final int notification_top_pad_large_text = 2131230744;
    }

    public static final class drawable {

        public static final int filter_bailan = 2130837508;
        public static final int filter_biaozhun = 2130837509;
        public static final int filter_chaotuo = 2130837510;
        public static final int filter_chunzhen = 2130837511;
        public static final int filter_fennen = 2130837512;
        public static final int filter_huaijiu = 2130837513;
        public static final int filter_landiao = 2130837514;
        public static final int filter_langman = 2130837515;
        public static final int filter_qingliang = 2130837516;
        public static final int filter_qingxin = 2130837517;
        public static final int filter_rixi = 2130837518;
        public static final int filter_weimei = 2130837519;
        public static final int filter_white = 2130837520;
        public static final int filter_xiangfen = 2130837521;
        public static final int filter_yinghong = 2130837522;
        public static final int filter_yuanqi = 2130837523;
        public static final int filter_yunshang = 2130837524;
        public static final int mo_tx_ic_yellow = 2130837573;
        public static final int notification_action_background = 2130837583;
        public static final int notification_bg = 2130837584;
        public static final int notification_bg_low = 2130837585;
        public static final int notification_bg_low_normal = 2130837586;
        public static final int notification_bg_low_pressed = 2130837587;
        public static final int notification_bg_normal = 2130837588;
        public static final int notification_bg_normal_pressed = 2130837589;
        public static final int notification_icon_background = 2130837590;
        public static final int notification_template_icon_bg = 2130837610;
        public static final int notification_template_icon_low_bg = 2130837611;
        public static final int notification_tile_bg = 2130837591;
        public static final int notify_panel_notification_icon_bg = 2130837592;
    }

    public static final class id {

        public static final int action_container = 2131427424;
        public static final int action_divider = 2131427431;
        public static final int action_image = 2131427425;
        public static final int action_text = 2131427426;
        public static final int actions = 2131427441;
        public static final int async = 2131427347;
        public static final int blocking = 2131427348;
        public static final int chronometer = 2131427436;
        public static final int content = 2131427404;
        public static final int forever = 2131427349;
        public static final int icon = 2131427438;
        public static final int icon_group = 2131427442;
        public static final int info = 2131427437;
        public static final int italic = 2131427350;
        public static final int line1 = 2131427337;
        public static final int line3 = 2131427338;
        public static final int none = 2131427357;
        public static final int normal = 2131427351;
        public static final int notification_background = 2131427439;
        public static final int notification_main_column = 2131427433;
        public static final int notification_main_column_container = 2131427432;
        public static final int right_icon = 2131427440;
        public static final int right_side = 2131427434;
        public static final int text = 2131427344;
        public static final int text2 = 2131427345;
        public static final int time = 2131427435;
        public static final int title = 2131427346;
    }

    public static final class integer {

        public static final int cancel_button_image_alpha = 2131492864;
        public static final int status_bar_notification_info_maxnum = 2131492865;
    }

    public static final class layout {

        public static final int notification_action = 2130968593;
        public static final int notification_action_tombstone = 2130968594;
        public static final int notification_template_custom_big = 2130968601;
        public static final int notification_template_icon_group = 2130968602;
        public static final int notification_template_part_chronometer = 2130968606;
        public static final int notification_template_part_time = 2130968607;
    }

    public static final class string {

        public static final int app_name = 2131099653;
        public static final int status_bar_notification_info_overflow = 2131099648;
    }

    public static final class style {

        public static final int TextAppearance_Compat_Notification = 2131361792;
        public static final int TextAppearance_Compat_Notification_Info = 2131361793;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131361804;
        public static final int TextAppearance_Compat_Notification_Time = 2131361796;
        public static final int TextAppearance_Compat_Notification_Title = 2131361798;
        public static final int Widget_Compat_NotificationActionContainer = 2131361800;
        public static final int Widget_Compat_NotificationActionText = 2131361801;
    }

    public static final class styleable {

        public static final int[] FontFamily = {2130771968, 2130771969, 2130771970, 2130771971, 2130771972, 2130771973};
        public static final int[] FontFamilyFont = {2130771974, 2130771975, 2130771976};
        public static final int FontFamilyFont_font = 1;
        public static final int FontFamilyFont_fontStyle = 0;
        public static final int FontFamilyFont_fontWeight = 2;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 3;
        public static final int FontFamily_fontProviderFetchStrategy = 4;
        public static final int FontFamily_fontProviderFetchTimeout = 5;
        public static final int FontFamily_fontProviderPackage = 1;
        public static final int FontFamily_fontProviderQuery = 2;
    }
}
