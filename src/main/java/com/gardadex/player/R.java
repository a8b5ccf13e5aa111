package com.gardadex.player;

public final class R {
    public static final class anim {
        public static final int slide_down=0x7f050000;
        public static final int slide_up=0x7f050001;
    }

    public static final class attr {
        public static final int download_bg_line_color=0x7f010011;
        public static final int download_bg_line_width=0x7f010014;
        public static final int download_line_color=0x7f010010;
        public static final int download_line_width=0x7f010013;
        public static final int download_text_color=0x7f010012;
        public static final int download_text_size=0x7f010015;
        public static final int font=0x7f010007;
        public static final int fontProviderAuthority=0x7f010000;
        public static final int fontProviderCerts=0x7f010003;
        public static final int fontProviderFetchStrategy=0x7f010004;
        public static final int fontProviderFetchTimeout=0x7f010005;
        public static final int fontProviderPackage=0x7f010001;
        public static final int fontProviderQuery=0x7f010002;
        public static final int fontStyle=0x7f010006;
        public static final int fontWeight=0x7f010008;
        public static final int play_bg_line_color=0x7f010017;
        public static final int play_bg_line_width=0x7f010019;
        public static final int play_line_color=0x7f010016;
        public static final int play_line_width=0x7f010018;
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs=0x7f070000;
    }

    public static final class color {
        public static final int bg_video_controller=0x7f090001;
        public static final int bg_video_controller_divider=0x7f090002;
        public static final int color_blue=0x7f090008;
        public static final int color_efefef=0x7f090009;
        public static final int color_line=0x7f09000a;
        public static final int color_seek=0x7f09000b;
        public static final int notification_action_color_filter=0x7f090000;
        public static final int notification_icon_bg_color=0x7f090017;
        public static final int primary_text_default_material_dark=0x7f090019;
        public static final int ripple_material_light=0x7f09001b;
        public static final int secondary_text_default_material_dark=0x7f09001c;
        public static final int secondary_text_default_material_light=0x7f09001d;
        public static final int white=0x7f090020;
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material=0x7f080004;
        public static final int compat_button_inset_vertical_material=0x7f080005;
        public static final int compat_button_padding_horizontal_material=0x7f080006;
        public static final int compat_button_padding_vertical_material=0x7f080007;
        public static final int compat_control_corner_material=0x7f080008;
        public static final int notification_action_icon_size=0x7f08000e;
        public static final int notification_action_text_size=0x7f08000f;
        public static final int notification_big_circle_margin=0x7f080010;
        public static final int notification_content_margin_start=0x7f080001;
        public static final int notification_large_icon_height=0x7f080011;
        public static final int notification_large_icon_width=0x7f080012;
        public static final int notification_main_column_padding_top=0x7f080002;
        public static final int notification_media_narrow_margin=0x7f080003;
        public static final int notification_right_icon_size=0x7f080013;
        public static final int notification_right_side_padding_top=0x7f080000;
        public static final int notification_small_icon_background_padding=0x7f080014;
        public static final int notification_small_icon_size_as_large=0x7f080015;
        public static final int notification_subtext_size=0x7f080016;
        public static final int notification_top_pad=0x7f080017;
        public static final int notification_top_pad_large_text=0x7f080018;
    }

    public static final class drawable {
        public static final int bg_bottom_shadow = 0x7f020000;
        public static final int bg_top_shadow = 0x7f020001;
        public static final int bg_video_progress_dialog = 0x7f020002;
        public static final int correct_white_stroke = 0x7f020003;
        public static final int ic_back_white = 0x7f020015;
        public static final int ic_float = 0x7f020016;
        public static final int ic_video_back = 0x7f020017;
        public static final int ic_video_fullscreen = 0x7f020018;
        public static final int ic_video_pause = 0x7f020019;
        public static final int ic_video_play = 0x7f02001a;
        public static final int ic_video_speed = 0x7f02001b;
        public static final int ic_video_stroke = 0x7f02001c;
        public static final int media_thumb = 0x7f02001d;
        public static final int notification_action_background = 0x7f02004f;
        public static final int notification_bg = 0x7f020050;
        public static final int notification_bg_low = 0x7f020051;
        public static final int notification_bg_low_normal = 0x7f020052;
        public static final int notification_bg_low_pressed = 0x7f020053;
        public static final int notification_bg_normal = 0x7f020054;
        public static final int notification_bg_normal_pressed = 0x7f020055;
        public static final int notification_icon_background = 0x7f020056;
        public static final int notification_template_icon_bg = 0x7f02006a;
        public static final int notification_template_icon_low_bg = 0x7f02006b;
        public static final int notification_tile_bg = 0x7f020057;
        public static final int notify_panel_notification_icon_bg = 0x7f020058;
        public static final int player_system_ui_progressbar = 0x7f020059;
        public static final int system_ui_brightness = 0x7f02005a;
        public static final int system_ui_no_volume = 0x7f02005b;
        public static final int system_ui_volume = 0x7f02005c;
        public static final int video_backward_icon = 0x7f020061;
        public static final int video_brightness_6_white_36dp = 0x7f020062;
        public static final int video_dialog_progress_bg = 0x7f020063;
        public static final int video_forward_icon = 0x7f020064;
        public static final int video_locked = 0x7f020065;
        public static final int video_more = 0x7f020066;
        public static final int video_progressbar = 0x7f020067;
        public static final int video_unlock = 0x7f020068;
        public static final int video_volume_icon = 0x7f020069;
    }

    public static final class id {
        public static final int action_container=0x7f0b0060;
        public static final int action_divider=0x7f0b0067;
        public static final int action_image=0x7f0b0061;
        public static final int action_text=0x7f0b0062;
        public static final int actions=0x7f0b0071;
        public static final int app_video_brightness=0x7f0b004e;
        public static final int app_video_brightness_box=0x7f0b004b;
        public static final int app_video_brightness_icon=0x7f0b004d;
        public static final int async=0x7f0b0013;
        public static final int blocking=0x7f0b0014;
        public static final int chronometer=0x7f0b006c;
        public static final int content=0x7f0b004c;
        public static final int en_download=0x7f0b0082;
        public static final int en_play_pause=0x7f0b0081;
        public static final int forever=0x7f0b0015;
        public static final int icon=0x7f0b006e;
        public static final int icon_group=0x7f0b0072;
        public static final int info=0x7f0b006d;
        public static final int iv_seek_direction=0x7f0b0083;
        public static final int italic=0x7f0b0016;
        public static final int line1=0x7f0b0009;
        public static final int line3=0x7f0b000a;
        public static final int none=0x7f0b001d;
        public static final int normal=0x7f0b0017;
        public static final int notification_background=0x7f0b006f;
        public static final int notification_main_column=0x7f0b0069;
        public static final int notification_main_column_container=0x7f0b0068;
        public static final int player_duration=0x7f0b0076;
        public static final int player_lock_screen=0x7f0b007d;
        public static final int player_progress=0x7f0b0074;
        public static final int player_seek_bar=0x7f0b0075;
        public static final int player_speed=0x7f0b0077;
        public static final int right_icon=0x7f0b0070;
        public static final int right_side=0x7f0b006a;
        public static final int speed_four_times=0x7f0b008c;
        public static final int speed_half=0x7f0b0089;
        public static final int speed_normal=0x7f0b008a;
        public static final int speed_three_times=0x7f0b008b;
        public static final int system_ui_image=0x7f0b0087;
        public static final int system_ui_seek_bar=0x7f0b0088;
        public static final int system_ui_title=0x7f0b0086;
        public static final int text=0x7f0b0010;
        public static final int text2=0x7f0b0011;
        public static final int time=0x7f0b006b;
        public static final int title=0x7f0b0012;
        public static final int tv_seek_current_progress=0x7f0b0084;
        public static final int tv_seek_duration=0x7f0b0085;
        public static final int video_back=0x7f0b0080;
        public static final int video_controller_bottom=0x7f0b007c;
        public static final int video_controller_error=0x7f0b007e;
        public static final int video_controller_title=0x7f0b007f;
        public static final int video_error_info=0x7f0b0079;
        public static final int video_error_retry=0x7f0b007a;
        public static final int video_full_screen=0x7f0b0078;
        public static final int video_title=0x7f0b007b;
    }

    public static final class integer {
        public static final int cancel_button_image_alpha=0x7f0c0000;
        public static final int status_bar_notification_info_maxnum=0x7f0c0001;
    }

    public static final class layout {
        public static final int notification_action=0x7f040011;
        public static final int notification_action_tombstone=0x7f040012;
        public static final int notification_template_custom_big=0x7f040019;
        public static final int notification_template_icon_group=0x7f04001a;
        public static final int notification_template_part_chronometer=0x7f04001e;
        public static final int notification_template_part_time=0x7f04001f;
        public static final int video_brightness=0x7f040020;
        public static final int video_controller_bottom=0x7f040021;
        public static final int video_controller_error=0x7f040022;
        public static final int video_controller_loading=0x7f040023;
        public static final int video_controller_title=0x7f040024;
        public static final int video_media_controller=0x7f040025;
        public static final int video_overlay_progress=0x7f040026;
        public static final int video_overlay_system=0x7f040027;
        public static final int video_speed_dialog=0x7f040028;
    }

    public static final class string {

        public static final int app_name = 0x7f060005;

        public static final int kMP4ErrorDNS = 0x7f060011;

        public static final int kMP4ErrorData = 0x7f060012;

        public static final int kMP4ErrorFileNameEmpty = 0x7f060013;

        public static final int kMP4ErrorFileNoPermission = 0x7f060014;

        public static final int kMP4ErrorFileNotExists = 0x7f060015;

        public static final int kMP4ErrorFormat = 0x7f060016;

        public static final int kMP4ErrorInvalidURL = 0x7f060017;

        public static final int kMP4ErrorLoadedCryptModule = 0x7f060018;

        public static final int kMP4ErrorMissedCryptModule = 0x7f060019;

        public static final int kMP4ErrorNetwork = 0x7f06001a;

        public static final int kMP4ErrorNetworkTimeout = 0x7f06001b;

        public static final int kMP4ErrorNotFile = 0x7f06001c;

        public static final int kMP4ErrorNotSupportHTTPS = 0x7f06001d;

        public static final int kMP4ErrorPlay = 0x7f06001e;

        public static final int kMP4ErrorServer = 0x7f06001f;

        public static final int kMP4ErrorServerNoFile = 0x7f060020;

        public static final int kMP4ErrorUnknown = 0x7f060021;

        public static final int kMP4WarningAudioDecodeFailed = 0x7f060022;

        public static final int kMP4WarningAudioNotSupport = 0x7f060023;

        public static final int kMP4WarningNoNetwork = 0x7f060024;

        public static final int kMP4WarningUnknown = 0x7f060025;

        public static final int kMP4WarningVideoDecodeFailed = 0x7f060026;

        public static final int kMP4WarningVideoNotSupport = 0x7f060027;

        public static final int kMP4WarningWillUseCellular = 0x7f060028;

        public static final int status_bar_notification_info_overflow = 2131099648;
    }

    public static final class style {
        public static final int SelectPopupWindowAnim=0x7f0a000b;
        public static final int TextAppearance_Compat_Notification=0x7f0a0000;
        public static final int TextAppearance_Compat_Notification_Info=0x7f0a0001;
        public static final int TextAppearance_Compat_Notification_Line2=0x7f0a000c;
        public static final int TextAppearance_Compat_Notification_Time=0x7f0a0004;
        public static final int TextAppearance_Compat_Notification_Title=0x7f0a0006;
        public static final int Widget_Compat_NotificationActionContainer=0x7f0a0008;
        public static final int Widget_Compat_NotificationActionText=0x7f0a0009;
        public static final int Widget_SeekBar_Media=0x7f0a000e;
    }

    public static final class styleable {
        public static final int[] FontFamily=new int[]{attr.fontProviderAuthority, attr.fontProviderPackage, attr.fontProviderQuery, attr.fontProviderCerts, attr.fontProviderFetchStrategy, attr.fontProviderFetchTimeout};
        public static final int[] FontFamilyFont=new int[]{attr.fontStyle, attr.font, attr.fontWeight};
        public static final int FontFamilyFont_font=0x00000001;
        public static final int FontFamilyFont_fontStyle=0x00000000;
        public static final int FontFamilyFont_fontWeight=0x00000002;
        public static final int FontFamily_fontProviderAuthority=0x00000000;
        public static final int FontFamily_fontProviderCerts=0x00000003;
        public static final int FontFamily_fontProviderFetchStrategy=0x00000004;
        public static final int FontFamily_fontProviderFetchTimeout=0x00000005;
        public static final int FontFamily_fontProviderPackage=0x00000001;
        public static final int FontFamily_fontProviderQuery=0x00000002;
        public static final int[] download=new int[]{attr.download_line_color, attr.download_bg_line_color, attr.download_text_color, attr.download_line_width, attr.download_bg_line_width, attr.download_text_size};
        public static final int download_download_bg_line_color=0x00000001;
        public static final int download_download_bg_line_width=0x00000004;
        public static final int download_download_line_color=0x00000000;
        public static final int download_download_line_width=0x00000003;
        public static final int download_download_text_color=0x00000002;
        public static final int download_download_text_size=0x00000005;
        public static final int[] play=new int[]{attr.play_line_color, attr.play_bg_line_color, attr.play_line_width, attr.play_bg_line_width};
        public static final int play_play_bg_line_color=0x00000001;
        public static final int play_play_bg_line_width=0x00000003;
        public static final int play_play_line_color=0x00000000;
        public static final int play_play_line_width=0x00000002;
    }
}
