package com.dorrara.android;

public final class R {
    public static final class anim {
        public static final int dialog_enter=0x7f040000;
        public static final int dialog_exit=0x7f040001;
    }
    public static final class color {
        public static final int black=0x7f060003;
        public static final int greytranslucent=0x7f060005;
        public static final int mpcolor=0x7f060001;
        public static final int pay_divider_color=0x7f060006;
        public static final int translucent=0x7f060000;
        public static final int transparent=0x7f060004;
        public static final int white=0x7f060002;
    }
    public static final class drawable {
        public static final int bg=0x7f020001;
        public static final int channelbtn=0x7f020002;
        public static final int com_facebook_button_blue=0x7f020003;
        public static final int com_facebook_button_blue_focused=0x7f020004;
        public static final int com_facebook_button_blue_normal=0x7f020005;
        public static final int com_facebook_button_blue_pressed=0x7f020006;
        public static final int effect=0x7f020045;
        public static final int exchange_history_bg=0x7f020046;
        public static final int gameballback=0x7f020047;
        public static final int gameballhome=0x7f020048;
        public static final int gameballicon=0x7f020049;
        public static final int gameballiconold=0x7f02004a;
        public static final int gameballinfo=0x7f02004b;
        public static final int gameballinfores=0x7f02004c;
        public static final int gameballreward=0x7f02004d;
        public static final int gameballservice=0x7f02004e;
        public static final int gameballtask=0x7f02004f;
        public static final int layout_border=0x7f020056;
        public static final int dorrara_area_light=0x7f020059;
        public static final int dorrara_common_button=0x7f02005a;
        public static final int dorrara_common_button_normal=0x7f02005b;
        public static final int dorrara_common_button_pressed=0x7f02005c;
        public static final int dorrara_guest_button=0x7f02005d;
        public static final int dorrara_guest_button_red_focused=0x7f02005e;
        public static final int dorrara_guest_button_red_normal=0x7f02005f;
        public static final int dorrara_guest_button_red_pressed=0x7f020060;
        public static final int dorrara_logout=0x7f020061;
        public static final int dorrara_logout_grey_focused=0x7f020062;
        public static final int dorrara_logout_grey_normal=0x7f020063;
        public static final int dorrara_logout_grey_pressed=0x7f020064;
        public static final int dorrara_logout_grey_pressed2=0x7f020065;
        public static final int dorrara_pay_background=0x7f020066;
        public static final int dorrara_pay_button=0x7f020067;
        public static final int dorrara_pay_button_normal=0x7f020068;
        public static final int dorrara_pay_button_pressed=0x7f020069;
        public static final int dorrara_round_corners=0x7f02006a;
        public static final int myshape=0x7f02006b;
        public static final int pika_mball_01=0x7f02006c;
        public static final int pika_mball_02=0x7f02006d;
        public static final int pika_mball_03=0x7f02006e;
        public static final int pika_mball_04=0x7f02006f;
        public static final int pika_mball_05=0x7f020070;
        public static final int pika_mball_06=0x7f020071;
        public static final int pika_mball_07=0x7f020072;
        public static final int pika_mball_08=0x7f020073;
        public static final int pika_mball_09=0x7f020074;
        public static final int pika_mball_10=0x7f020075;
        public static final int pika_mball_11=0x7f020076;
        public static final int pika_mball_12=0x7f020077;
        public static final int pika_mball_13=0x7f020078;
        public static final int product=0x7f02007b;
        public static final int progress_bar_layer=0x7f02007c;
        public static final int progress_foreground=0x7f02007d;
        public static final int reward_bg=0x7f02007e;
        public static final int user_info_bg=0x7f02007f;
    }
    public static final class id {
        public static final int btn_cancel=0x7f080039;
        public static final int btn_get=0x7f08004d;
        public static final int btn_submit=0x7f080038;
        public static final int change_email_btn=0x7f08003e;
        public static final int exchange_history=0x7f08003f;
        public static final int exchange_history_detail=0x7f080041;
        public static final int exchange_history_title=0x7f080040;
        public static final int img_detail=0x7f080045;
        public static final int img_reward=0x7f08004e;
        public static final int input_email=0x7f080037;
        public static final int progress=0x7f080035;
        public static final int progressinfo=0x7f080036;
        public static final int reward_container=0x7f080044;
        public static final int reward_detail_btn=0x7f08004c;
        public static final int reward_detail_description=0x7f080046;
        public static final int reward_detail_description_content=0x7f080048;
        public static final int reward_detail_description_title=0x7f080047;
        public static final int reward_detail_flow=0x7f080049;
        public static final int reward_detail_flow_content=0x7f08004b;
        public static final int reward_detail_flow_title=0x7f08004a;
        public static final int reward_list=0x7f080042;
        public static final int reward_list_title=0x7f080043;
        public static final int reward_scroll=0x7f08003a;
        public static final int text_description=0x7f08004f;
        public static final int user_info=0x7f08003b;
        public static final int user_info_detail=0x7f08003d;
        public static final int user_info_title=0x7f08003c;
        public static final int webview_home=0x7f080050;
        public static final int webview_service=0x7f080051;
    }
    public static final class layout {
        public static final int progressbar=0x7f030010;
        public static final int view_email_bind=0x7f030011;
        public static final int view_reward=0x7f030012;
        public static final int view_reward_detail=0x7f030013;
        public static final int view_reward_item=0x7f030014;
        public static final int webview_home=0x7f030015;
        public static final int webview_service=0x7f030016;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070007;
        public static final int CustomAlertDialogStyle=0x7f070006;
        public static final int LoginDialog=0x7f070001;
        public static final int MyButton=0x7f070004;
        public static final int PaymentDialog=0x7f070003;
        public static final int ProThemeOrange=0x7f070005;
        public static final int ProgressBar=0x7f070002;
        public static final int myStyle=0x7f070000;
    }
}
