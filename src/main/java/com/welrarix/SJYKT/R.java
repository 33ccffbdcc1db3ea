package com.welrarix.SJYKT;

public final class R {
    public static final class anim {
        public static final int frame=0x7f040000;
        public static final int layout_bottom_to_top_slide=0x7f040001;
        public static final int slide_right=0x7f040002;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int alert_bg=0x7f020000;
        public static final int alert_icon=0x7f020001;
        public static final int back=0x7f020002;
        public static final int back_focus=0x7f020003;
        public static final int blank=0x7f020004;
        public static final int browser=0x7f020005;
        public static final int dialog_anim_0=0x7f020006;
        public static final int dialog_anim_1=0x7f020007;
        public static final int dialog_anim_2=0x7f020008;
        public static final int dialog_anim_3=0x7f020009;
        public static final int dialog_anim_4=0x7f02000a;
        public static final int dialog_anim_5=0x7f02000b;
        public static final int dialog_anim_6=0x7f02000c;
        public static final int dialog_anim_7=0x7f02000d;
        public static final int dialog_anim_8=0x7f02000e;
        public static final int dialog_anim_9=0x7f02000f;
        public static final int icon=0x7f020010;
        public static final int icon2=0x7f020011;
        public static final int menu1a=0x7f020012;
        public static final int menu1ah=0x7f020013;
        public static final int menu1aq=0x7f020014;
        public static final int menu1b=0x7f020015;
        public static final int menu1bh=0x7f020016;
        public static final int menu1bq=0x7f020017;
        public static final int menu2a=0x7f020018;
        public static final int menu2b=0x7f020019;
        public static final int menu3a=0x7f02001a;
        public static final int menu3b=0x7f02001b;
        public static final int menu4a=0x7f02001c;
        public static final int menu4b=0x7f02001d;
        public static final int menu5a=0x7f02001e;
        public static final int menu5b=0x7f02001f;
        public static final int menu6a=0x7f020020;
        public static final int menu6b=0x7f020021;
        public static final int menu_focus=0x7f020022;
        public static final int menubackground=0x7f020023;
        public static final int mytitle=0x7f020024;
        public static final int progress_round=0x7f020025;
        public static final int title=0x7f020026;
    }
    public static final class id {
        public static final int Contact=0x7f070023;
        public static final int about1=0x7f070001;
        public static final int about2=0x7f070002;
        public static final int about3=0x7f070003;
        public static final int about4=0x7f070005;
        public static final int about5=0x7f070006;
        public static final int about6=0x7f070004;
        public static final int abouticon=0x7f070000;
        public static final int backbutton=0x7f070014;
        public static final int backbutton123=0x7f070020;
        public static final int cancle=0x7f070027;
        public static final int checkTitle=0x7f07000c;
        public static final int checkView=0x7f070009;
        public static final int delete=0x7f07000f;
        public static final int down_pb=0x7f07001c;
        public static final int frame_backbutton=0x7f070013;
        public static final int frame_textview=0x7f070011;
        public static final int frame_title=0x7f070010;
        public static final int icon=0x7f07001f;
        public static final int idView=0x7f070007;
        public static final int layer=0x7f070016;
        public static final int listLayout=0x7f07000a;
        public static final int listview=0x7f07000d;
        public static final int message=0x7f070025;
        public static final int mobile=0x7f070022;
        public static final int myButton1=0x7f07001d;
        public static final int myButton2=0x7f07001e;
        public static final int myTextView1=0x7f07001a;
        public static final int mytitleView=0x7f070019;
        public static final int widget27=0x7f070018;
        public static final int nameTitle=0x7f07000b;
        public static final int nameView=0x7f070008;
        public static final int search_button=0x7f07000e;
        public static final int send=0x7f070026;
        public static final int textview=0x7f070024;
        public static final int textview1=0x7f070021;
        public static final int title=0x7f070012;
        public static final int tv=0x7f07001b;
        public static final int view3d=0x7f070017;
        public static final int waiticon=0x7f070028;
        public static final int waittext=0x7f070029;
        public static final int webview=0x7f070015;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int contact=0x7f030001;
        public static final int contactlist=0x7f030002;
        public static final int main533=0x7f030003;
        public static final int mainload=0x7f030004;
        public static final int mainstb=0x7f030005;
        public static final int sendmess=0x7f030006;
        public static final int waitdialog=0x7f030007;
        public static final int widgetload=0x7f030008;
    }
    public static final class string {
        public static final int Balance=0x7f06003f;
        public static final int Contact=0x7f06003c;
        public static final int GameDownload=0x7f060031;
        public static final int LogNum=0x7f060032;
        public static final int Mainurl2=0x7f06002b;
        public static final int Mainurl3=0x7f06002c;
        public static final int Mainurl4=0x7f06002d;
        public static final int Mainurl5=0x7f06002e;
        public static final int Mainurl6=0x7f06002f;
        public static final int Mainurl7=0x7f060030;
        public static final int QuanCun=0x7f060040;
        public static final int XiaoFei=0x7f060041;
        public static final int apk_name=0x7f06000f;
        public static final int app_name=0x7f06000e;
        public static final int app_versionName=0x7f06000a;
        public static final int bj_Mainurl1=0x7f060029;
        public static final int bj_apduurl=0x7f060025;
        public static final int bj_apduurl1=0x7f060024;
        public static final int bj_apduurl2=0x7f060026;
        public static final int bj_urlb=0x7f06001c;
        public static final int bj_urlb1=0x7f06001d;
        public static final int bj_urlb2=0x7f06001e;
        public static final int conTime=0x7f060033;
        public static final int content=0x7f060039;
        public static final int cq_Mainurl1=0x7f060028;
        public static final int cq_apduurl=0x7f060022;
        public static final int cq_apduurl1=0x7f060023;
        public static final int cq_apduurl2=0x7f060020;
        public static final int cq_apduurl3=0x7f060021;
        public static final int cq_urlb=0x7f06001b;
        public static final int cq_urlb1=0x7f060018;
        public static final int cq_urlb2=0x7f06001a;
        public static final int cq_urlb3=0x7f060019;
        public static final int default_Mainurl=0x7f060013;
        public static final int default_menu=0x7f060017;
        public static final int default_urlb=0x7f060014;
        public static final int default_urlb1=0x7f060016;
        public static final int default_urlb2=0x7f060015;
        public static final int delete=0x7f06003d;
        public static final int error_mess=0x7f06000b;
        public static final int errorpage=0x7f06003e;
        public static final int heb_Mainurl1=0x7f06002a;
        public static final int heb_apduurl=0x7f060027;
        public static final int heb_urlb=0x7f06001f;
        public static final int hello=0x7f060038;
        public static final int noCardMsg=0x7f060035;
        public static final int noCardPrompt1=0x7f060036;
        public static final int noCardPrompt2=0x7f060037;
        public static final int search=0x7f06003b;
        public static final int send=0x7f06003a;
        public static final int sendtofriend_mess=0x7f06000c;
        public static final int soTime=0x7f060034;
        public static final int str_about_us=0x7f060007;
        public static final int str_aboutdevice=0x7f060005;
        public static final int str_abouticon=0x7f060003;
        public static final int str_abouticon1=0x7f060002;
        public static final int str_aboutlocal=0x7f060004;
        public static final int str_button=0x7f060000;
        public static final int str_exit=0x7f060001;
        public static final int str_explain=0x7f060006;
        public static final int str_explain_1=0x7f060012;
        public static final int str_explain_3=0x7f060008;
        public static final int str_explain_4=0x7f060009;
        public static final int str_explain_w=0x7f060011;
        public static final int str_title_wiget=0x7f06000d;
        public static final int widget_name=0x7f060010;
    }
    public static final class xml {
        public static final int nfc_tech_filter=0x7f050000;
    }
}
