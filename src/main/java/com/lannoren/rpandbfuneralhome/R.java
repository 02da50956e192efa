package com.lannoren.rpandbfuneralhome;

public final class R {
    public static final class anim {
        public static final int slide_in_bottom=0x7f040000;
        public static final int slide_out_bottom=0x7f040001;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int bottom_panel=0x7f050000;
    }
    public static final class dimen {
        public static final int padding_large=0x7f060002;
        public static final int padding_medium=0x7f060001;
        public static final int padding_small=0x7f060000;
    }
    public static final class drawable {
        public static final int background_photo=0x7f020000;
        public static final int ic_action_search=0x7f020001;
        public static final int ic_launcher=0x7f020002;
        public static final int ic_launcher_=0x7f020003;
        public static final int ic_tab_capture=0x7f020004;
        public static final int ic_tab_capture_selected=0x7f020005;
        public static final int ic_tab_capture_unselected=0x7f020006;
        public static final int ic_tab_info=0x7f020007;
        public static final int ic_tab_info_selected=0x7f020008;
        public static final int ic_tab_info_unselected=0x7f020009;
        public static final int ic_tab_map=0x7f02000a;
        public static final int ic_tab_map_selected=0x7f02000b;
        public static final int ic_tab_map_unselected=0x7f02000c;
        public static final int ic_tab_share=0x7f02000d;
        public static final int ic_tab_share_selected=0x7f02000e;
        public static final int ic_tab_share_unselected=0x7f02000f;
    }
    public static final class id {
        public static final int menu_settings=0x7f0a0005;
        public static final int progress=0x7f0a0001;
        public static final int small_icon=0x7f0a0002;
        public static final int text=0x7f0a0004;
        public static final int title=0x7f0a0003;
        public static final int webview=0x7f0a0000;
    }
    public static final class layout {
        public static final int activity_container=0x7f030000;
        public static final int dialog_popup=0x7f030001;
        public static final int main=0x7f030002;
        public static final int notification_layout=0x7f030003;
        public static final int splash=0x7f030004;
    }
    public static final class menu {
        public static final int activity_container=0x7f090000;
    }
    public static final class string {
        public static final int app_name=0x7f070000;
        public static final int application_want_to_know_your_location=0x7f07000f;
        public static final int btn_camera=0x7f070002;
        public static final int btn_info=0x7f070001;
        public static final int btn_share=0x7f070003;
        public static final int decline=0x7f070011;
        public static final int dialog_location_btn_continue=0x7f07000d;
        public static final int dialog_location_btn_ok=0x7f07000c;
        public static final int dialog_location_msg=0x7f07000b;
        public static final int dialog_location_title=0x7f07000a;
        public static final int hello_world=0x7f070006;
        public static final int label_info=0x7f070004;
        public static final int location_retrieving_msg=0x7f070009;
        public static final int locations=0x7f07000e;
        public static final int menu_settings=0x7f070007;
        public static final int share=0x7f070005;
        public static final int share_location=0x7f070010;
        public static final int tab_capture=0x7f070014;
        public static final int tab_info=0x7f070013;
        public static final int tab_map=0x7f070012;
        public static final int tab_share=0x7f070015;
        public static final int title_activity_container=0x7f070008;
        public static final int url=0x7f070016;
        public static final int viewuid=0x7f070017;
    }
    public static final class style {
        public static final int Animation_Splash=0x7f080001;
        public static final int Theme_Splash=0x7f080000;
    }
}
