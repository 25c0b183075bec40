package com.belratix.promotion;

public final class R {
    public static final class anim {
        public static final int promotion_fade_in=0x7f040006;
        public static final int promotion_slide_down=0x7f040007;
        public static final int promotion_slide_up_out=0x7f040008;
    }
    public static final class drawable {
        public static final int crosspromo_banner_bg=0x7f02005b;
        public static final int crosspromo_bubble=0x7f02005c;
        public static final int crosspromo_close=0x7f02005d;
        public static final int crosspromo_close_small=0x7f02005e;
        public static final int crosspromo_fader=0x7f02005f;
        public static final int crosspromo_fake_ads=0x7f020060;
        public static final int crosspromo_highlight=0x7f020061;
        public static final int crosspromo_menu=0x7f020062;
        public static final int crosspromo_playbutton=0x7f020063;
        public static final int crosspromo_row=0x7f020064;
        public static final int crosspromo_storm8_button=0x7f020065;
        public static final int crosspromo_storm8_button_01=0x7f020066;
        public static final int crosspromo_storm8_button_02=0x7f020067;
        public static final int crosspromo_storm8_button_03=0x7f020068;
        public static final int crosspromo_storm8_button_04=0x7f020069;
        public static final int crosspromo_storm8_button_05=0x7f02006a;
        public static final int crosspromo_storm8_button_06=0x7f02006b;
        public static final int crosspromo_storm8_button_07=0x7f02006c;
        public static final int crosspromo_storm8_logo=0x7f02006d;
        public static final int gradiant_roundered_rect=0x7f020125;
        public static final int icon=0x7f02016b;
        public static final int message_bubble=0x7f0201a2;
        public static final int social_itemrow_backgr=0x7f0201f7;
    }
    public static final class id {
        public static final int AbsoluteLayout01=0x7f070063;
        public static final int action_button=0x7f07012b;
        public static final int background_image_view=0x7f070211;
        public static final int close_button=0x7f07002b;
        public static final int container_view=0x7f0703e1;
        public static final int description=0x7f070270;
        public static final int description_label=0x7f070088;
        public static final int dynamic_position_view=0x7f070027;
        public static final int full_dialog_button=0x7f070029;
        public static final int game_app_image_view=0x7f070129;
        public static final int game_app_name_label=0x7f07012a;
        public static final int icon_image_view=0x7f0703df;
        public static final int imageView1=0x7f070005;
        public static final int image_view=0x7f070028;
        public static final int label_view=0x7f07002c;
        public static final int main_button=0x7f07002a;
        public static final int notification_button=0x7f0703e0;
        public static final int promotion_button=0x7f0703e3;
        public static final int promotion_image_view=0x7f070156;
        public static final int promotion_list_table=0x7f0703e5;
        public static final int promotion_notification_button=0x7f0703e2;
        public static final int relativeLayout1=0x7f070026;
        public static final int scroll_view=0x7f0701d1;
        public static final int separator_image_view=0x7f0703de;
        public static final int textView1=0x7f07015e;
        public static final int view1=0x7f0703e4;
    }
    public static final class layout {
        public static final int main=0x7f030045;
        public static final int promotion_ad_dialog_view=0x7f03006c;
        public static final int promotion_ad_social_row_view=0x7f03006d;
        public static final int promotion_bar_item_view=0x7f03006e;
        public static final int promotion_bar_view=0x7f03006f;
        public static final int promotion_button_view=0x7f030070;
        public static final int promotion_menu_item_view=0x7f030071;
        public static final int promotion_menu_view=0x7f030072;
        public static final int promotion_news_icon_view=0x7f030073;
    }
    public static final class string {
        public static final int app_name=0x7f060001;
        public static final int hello=0x7f060000;
    }
}
