package com.PelviRen.FormsIndustrial;

/**
 * <p>Contains references to all user interface elements within this project.</p>
 */
public final class R {
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int button_cancel=0x7f050001;
        public static final int button_scan=0x7f050002;
        public static final int down=0x7f050003;
        public static final int f1=0x7f050004;
        public static final int f2=0x7f050005;
        public static final int f3=0x7f050006;
        public static final int f4=0x7f050007;
        public static final int hello=0x7f050008;
        public static final int keyboard=0x7f050009;
        public static final int left=0x7f05000a;
        public static final int menu=0x7f05000b;
        public static final int none_found=0x7f05000c;
        public static final int none_paired=0x7f05000d;
        public static final int quit=0x7f05000e;
        public static final int right=0x7f05000f;
        public static final int scanning=0x7f050010;
        public static final int scroll=0x7f050011;
        public static final int select=0x7f050012;
        public static final int select_device=0x7f050013;
        public static final int title_other_devices=0x7f050014;
        public static final int title_paired_devices=0x7f050015;
        public static final int up=0x7f050016;
        public static final int zoom=0x7f050017;
    }
    public static final class layout {
        public static final int device_list=0x7f030000;
        public static final int device_name=0x7f030001;
        public static final int main=0x7f030002;
    }
    public static final class id {
        public static final int button_cancel=0x7f060005;
        public static final int button_scan=0x7f060004;
        public static final int dummyEditField=0x7f060008;
        public static final int f1Button=0x7f060013;
        public static final int f2Button=0x7f060014;
        public static final int f3Button=0x7f060016;
        public static final int f4Button=0x7f060015;
        public static final int keyboardButton=0x7f060009;
        public static final int menuButton=0x7f06000f;
        public static final int navCentreButton=0x7f06000c;
        public static final int navDownButton=0x7f06000d;
        public static final int navLeftButton=0x7f060010;
        public static final int navRightButton=0x7f060011;
        public static final int navUpButton=0x7f06000b;
        public static final int new_devices=0x7f060003;
        public static final int paired_devices=0x7f060001;
        public static final int quitButton=0x7f06000e;
        public static final int screenScroll=0x7f06000a;
        public static final int surfaceView1=0x7f060007;
        public static final int title_new_devices=0x7f060002;
        public static final int title_paired_devices=0x7f060000;
        public static final int view1=0x7f060006;
        public static final int zoomDezoomButton=0x7f060012;
    }
    public static final class drawable {
        public static final int dezoom=0x7f020000;
        public static final int f1=0x7f020001;
        public static final int f2=0x7f020002;
        public static final int f3=0x7f020003;
        public static final int f4=0x7f020004;
        public static final int icon=0x7f020005;
        public static final int keyboard=0x7f020006;
        public static final int keyboard_enabled=0x7f020007;
        public static final int menu=0x7f020008;
        public static final int nav_centre=0x7f020009;
        public static final int nav_down=0x7f02000a;
        public static final int nav_left=0x7f02000b;
        public static final int nav_right=0x7f02000c;
        public static final int nav_up=0x7f02000d;
        public static final int quit=0x7f02000e;
        public static final int scroll_screen_down=0x7f02000f;
        public static final int scroll_screen_up=0x7f020010;
        public static final int zoom=0x7f020011;
    }

    public static final class color {
        public static final int background=0x7f040000;
        public static final int white=0x7f040001;
    }
    public static final class attr {
    }
}
