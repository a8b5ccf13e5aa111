package com.gardadex.mediasdk;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class bool {
        public static final int abc_action_bar_embed_tabs=0x7f070000;
    }
    public static final class color {
        public static final int black=0x7f090003;
        public static final int blue=0x7f090004;
        public static final int colorAccent=0x7f090005;
        public static final int colorPrimary=0x7f090006;
        public static final int colorPrimaryDark=0x7f090007;
        public static final int cyan=0x7f09000c;
        public static final int darkgray=0x7f09000d;
        public static final int dkgray=0x7f09000e;
        public static final int gray=0x7f090012;
        public static final int green=0x7f090013;
        public static final int lightgreen=0x7f090014;
        public static final int ltgray=0x7f090015;
        public static final int magenta=0x7f090016;
        public static final int primary_text_default_material_dark=0x7f090019;
        public static final int red=0x7f09001a;
        public static final int ripple_material_light=0x7f09001b;
        public static final int secondary_text_default_material_dark=0x7f09001c;
        public static final int secondary_text_default_material_light=0x7f09001d;
        public static final int style_color=0x7f09001e;
        public static final int transparent=0x7f09001f;
        public static final int white=0x7f090020;
        public static final int yello=0x7f090021;
        public static final int yellow=0x7f090022;
    }
    public static final class dimen {
        public static final int notification_large_icon_height=0x7f080011;
        public static final int notification_large_icon_width=0x7f080012;
        public static final int notification_subtext_size=0x7f080016;
    }
    public static final class drawable {
        public static final int mo_blue_track=0x7f02001f;
        public static final int mo_btn_bigblue_nor=0x7f020020;
        public static final int mo_btn_bigblue_press=0x7f020021;
        public static final int mo_btn_bigblue_sel=0x7f020022;
        public static final int mo_btn_effect_off=0x7f020023;
        public static final int mo_btn_effect_on=0x7f020024;
        public static final int mo_btn_flash_off=0x7f020025;
        public static final int mo_btn_flash_on=0x7f020026;
        public static final int mo_btn_loudspeaker=0x7f020027;
        public static final int mo_btn_microphone_off=0x7f020028;
        public static final int mo_btn_microphone_on=0x7f020029;
        public static final int mo_btn_play_nor=0x7f02002a;
        public static final int mo_btn_play_on=0x7f02002b;
        public static final int mo_btn_switch_camera=0x7f02002c;
        public static final int mo_btn_tel_receiver=0x7f02002d;
        public static final int mo_cus_refresh_default=0x7f02002e;
        public static final int mo_edit_bg=0x7f02002f;
        public static final int mo_gray_thumb=0x7f020039;
        public static final int mo_gray_track=0x7f02003a;
        public static final int mo_green_thumb=0x7f02003b;
        public static final int mo_ic_back_white=0x7f02003c;
        public static final int mo_ic_float=0x7f02003d;
        public static final int mo_ic_video_play=0x7f02003e;
        public static final int mo_ic_video_stroke=0x7f02003f;
        public static final int mo_megaphone=0x7f020042;
        public static final int mo_thumb=0x7f020043;
        public static final int mo_track=0x7f020044;
        public static final int mo_video_backward_icon=0x7f020046;
        public static final int mo_video_brightness_6_white_36dp=0x7f020047;
        public static final int mo_video_dialog_progress=0x7f020048;
        public static final int mo_video_dialog_progress_bg=0x7f020049;
        public static final int mo_video_forward_icon=0x7f02004a;
        public static final int mo_video_locked=0x7f02004b;
        public static final int mo_video_more=0x7f02004c;
        public static final int mo_video_volume_icon=0x7f02004d;
        public static final int mo_video_volume_progress_bg=0x7f02004e;
        public static final int notification_template_icon_bg=0x7f02006a;
    }
    public static final class id {
        public static final int action0=0x7f0b0063;
        public static final int action_divider=0x7f0b0067;
        public static final int activity_main=0x7f0b0025;
        public static final int app_video_brightness=0x7f0b004e;
        public static final int app_video_brightness_box=0x7f0b004b;
        public static final int app_video_brightness_icon=0x7f0b004d;
        public static final int btn_player=0x7f0b002c;
        public static final int btn_speaker=0x7f0b002a;
        public static final int btn_start=0x7f0b0044;
        public static final int btn_stop=0x7f0b0045;
        public static final int btn_switchCamera=0x7f0b002b;
        public static final int cancel_action=0x7f0b0064;
        public static final int chronometer=0x7f0b006c;
        public static final int content=0x7f0b004c;
        public static final int duration_image_tip=0x7f0b0053;
        public static final int duration_progressbar=0x7f0b0056;
        public static final int end_padder=0x7f0b0073;
        public static final int et_rtmp_url=0x7f0b003b;
        public static final int et_sid=0x7f0b0040;
        public static final int et_udp_url=0x7f0b0038;
        public static final int et_uid=0x7f0b003e;
        public static final int fl_whole=0x7f0b0057;
        public static final int icon=0x7f0b006e;
        public static final int info=0x7f0b006d;
        public static final int is_marker=0x7f0b0008;
        public static final int iv_close=0x7f0b0047;
        public static final int iv_cover=0x7f0b0059;
        public static final int iv_full=0x7f0b0033;
        public static final int iv_line=0x7f0b0052;
        public static final int iv_play=0x7f0b0050;
        public static final int iv_tiny=0x7f0b005a;
        public static final int line=0x7f0b0026;
        public static final int line1=0x7f0b0009;
        public static final int line3=0x7f0b000a;
        public static final int ll_button=0x7f0b0043;
        public static final int ll_hidesurface=0x7f0b0029;
        public static final int ll_recv=0x7f0b002d;
        public static final int ll_rtmp_url_name=0x7f0b0039;
        public static final int ll_select2=0x7f0b003c;
        public static final int ll_send=0x7f0b0030;
        public static final int ll_surface=0x7f0b0027;
        public static final int ll_udp_id_input=0x7f0b0036;
        public static final int ll_udp_url_name=0x7f0b0035;
        public static final int lt_main_title=0x7f0b000b;
        public static final int lt_main_title_left=0x7f0b000c;
        public static final int lt_main_title_right=0x7f0b000d;
        public static final int media_actions=0x7f0b0066;
        public static final int none=0x7f0b001d;
        public static final int normal=0x7f0b0017;
        public static final int remote_View=0x7f0b0028;
        public static final int rl_control=0x7f0b0034;
        public static final int rl_item=0x7f0b004f;
        public static final int status_bar_latest_event_content=0x7f0b0065;
        public static final int statusbarutil_fake_status_bar_view=0x7f0b000e;
        public static final int statusbarutil_translucent_view=0x7f0b000f;
        public static final int sw_udp=0x7f0b0042;
        public static final int tag_recv=0x7f0b002e;
        public static final int tag_send=0x7f0b0031;
        public static final int text=0x7f0b0010;
        public static final int text2=0x7f0b0011;
        public static final int time=0x7f0b006b;
        public static final int title=0x7f0b0012;
        public static final int tv_current=0x7f0b0054;
        public static final int tv_duration=0x7f0b0055;
        public static final int tv_item=0x7f0b0051;
        public static final int tv_recvBytes=0x7f0b002f;
        public static final int tv_rtmp_url=0x7f0b003a;
        public static final int tv_sendBytes=0x7f0b0032;
        public static final int tv_sid=0x7f0b003f;
        public static final int tv_udp=0x7f0b0041;
        public static final int tv_udp_url=0x7f0b0037;
        public static final int tv_uid=0x7f0b003d;
        public static final int videoView=0x7f0b0046;
        public static final int video_controller=0x7f0b005b;
        public static final int video_loading=0x7f0b005c;
        public static final int video_progress_overlay=0x7f0b005e;
        public static final int video_surface=0x7f0b0058;
        public static final int video_system_overlay=0x7f0b005d;
        public static final int videoview=0x7f0b004a;
        public static final int volume_progressbar=0x7f0b005f;
    }
    public static final class integer {
        public static final int cancel_button_image_alpha=0x7f0c0000;
        public static final int status_bar_notification_info_maxnum=0x7f0c0001;
    }
    public static final class layout {
        public static final int mo_activity_hybird_live_player=0x7f040004;
        public static final int mo_activity_rtmp_live_player=0x7f040005;
        public static final int mo_activity_test=0x7f040006;
        public static final int mo_float_layout=0x7f040007;
        public static final int mo_media_sdk=0x7f04000a;
        public static final int mo_video_brightness=0x7f04000b;
        public static final int mo_video_controller_loading=0x7f04000c;
        public static final int mo_video_item=0x7f04000d;
        public static final int mo_video_progress_dialog=0x7f04000e;
        public static final int mo_video_view=0x7f04000f;
        public static final int mo_video_volume_dialog=0x7f040010;
        public static final int notification_media_action=0x7f040013;
        public static final int notification_media_cancel_action=0x7f040014;
        public static final int notification_template_big_media=0x7f040015;
        public static final int notification_template_big_media_narrow=0x7f040017;
        public static final int notification_template_media=0x7f04001c;
        public static final int notification_template_part_chronometer=0x7f04001e;
        public static final int notification_template_part_time=0x7f04001f;
    }
    public static final class mipmap {
        public static final int mo_close=0x7f030000;
        public static final int mo_full=0x7f030001;
        public static final int mo_go=0x7f030002;
        public static final int mo_ic_close=0x7f030003;
    }
    public static final class string {
        public static final int KB=0x7f060004;
        public static final int app_name=0x7f060005;
        public static final int auto_net_reconnect=0x7f060006;
        public static final int beauty_set_fail=0x7f060008;
        public static final int cannot_open_flash=0x7f06000a;
        public static final int choice_file_error=0x7f06000b;
        public static final int click_again=0x7f06000c;
        public static final int have_no_choice_to_overlay=0x7f06000e;
        public static final int hybird_pull=0x7f06000f;
        public static final int hybird_push=0x7f060010;
        public static final int landcape_mode=0x7f060029;
        public static final int little_beauty=0x7f06002a;
        public static final int max_bitrate=0x7f06002b;
        public static final int min_bitrate=0x7f06002c;
        public static final int modify_the_authority=0x7f06002d;
        public static final int mp4_player=0x7f06002e;
        public static final int no_beauty=0x7f06002f;
        public static final int overlay_success=0x7f060030;
        public static final int please_setting=0x7f060031;
        public static final int recv=0x7f060033;
        public static final int return_null=0x7f060034;
        public static final int romance=0x7f060035;
        public static final int rtmp_pull=0x7f060036;
        public static final int rtmp_push=0x7f060037;
        public static final int send=0x7f060038;
        public static final int set_param_again=0x7f060039;
        public static final int sid=0x7f06003a;
        public static final int start=0x7f06003b;
        public static final int status_bar_notification_info_overflow=0x7f060000;
        public static final int stop=0x7f06003c;
        public static final int strategy=0x7f06003d;
        public static final int stream_cannot_set_null=0x7f06003e;
        public static final int sum=0x7f06003f;
        public static final int udp=0x7f060040;
        public static final int uid_sid_is_number=0x7f060041;
        public static final int uid_sid_not_null=0x7f060042;
        public static final int white_beauty=0x7f060043;
    }
    public static final class style {
        public static final int video_popup_toast_anim=0x7f0a000f;
        public static final int video_style_dialog_progress=0x7f0a0010;
        public static final int video_vertical_progressBar=0x7f0a0011;
    }
}
