package com.nortatra.lightalchemy;

public final class R {
    private R() {}

    public static final class color {
        public static int onpresslist = 0x7f0503a5;
        public static int white = 0x7f0503be;

        private color() {}
    }

    public static final class drawable {
        public static int bg = 0x7f070079;
        public static int bg_grid_normal = 0x7f07007a;
        public static int bg_grid_selected = 0x7f07007b;
        public static int bgon = 0x7f07007c;
        public static int bgpopup = 0x7f07007d;
        public static int bgwindows = 0x7f07007e;
        public static int blueicon = 0x7f07007f;
        public static int buttonshape = 0x7f070088;
        public static int forlisticon = 0x7f0700a1;
        public static int ic_launcher_background = 0x7f0700b0;
        public static int iconadd = 0x7f0700ba;
        public static int iconapp = 0x7f0700bb;
        public static int iconback = 0x7f0700bc;
        public static int icondial = 0x7f0700bd;
        public static int iconfreq = 0x7f0700be;
        public static int iconpallet = 0x7f0700bf;
        public static int iconplay = 0x7f0700c0;
        public static int iconpreset = 0x7f0700c1;
        public static int iconrefresh = 0x7f0700c2;
        public static int iconright = 0x7f0700c3;
        public static int iconsave = 0x7f0700c4;
        public static int iconscan = 0x7f0700c5;
        public static int iconscang = 0x7f0700c6;
        public static int iconsetting = 0x7f0700c7;
        public static int iconstop = 0x7f0700c8;
        public static int iconstore = 0x7f0700c9;
        public static int iconupload = 0x7f0700ca;
        public static int icopreset = 0x7f0700cb;
        public static int items = 0x7f0700cc;
        public static int listselecthilight = 0x7f0700cd;
        public static int loadingww = 0x7f0700ce;
        public static int mode1 = 0x7f0700e5;
        public static int mode2 = 0x7f0700e6;
        public static int mode3 = 0x7f0700e7;
        public static int mode4 = 0x7f0700e8;
        public static int mode5 = 0x7f0700e9;
        public static int mscannotice = 0x7f0700ea;
        public static int resized_icon = 0x7f07011e;
        public static int scngifblue = 0x7f07011f;
        public static int scngifgreen = 0x7f070120;
        public static int scngifred = 0x7f070121;

        private drawable() {}
    }

    public static final class font {
        public static int rubiklight = 0x7f080000;
        public static int rubikregular = 0x7f080001;

        private font() {}
    }

    public static final class id {
        public static int addfreq = 0x7f090047;
        public static int addnewbtn = 0x7f090048;
        public static int appname1 = 0x7f09005a;
        public static int appname2 = 0x7f09005b;
        public static int bleaddrv = 0x7f09006c;
        public static int bledevice = 0x7f09006d;
        public static int bledevices = 0x7f09006e;
        public static int blenamev = 0x7f09006f;
        public static int bright_show = 0x7f090077;
        public static int brightbar = 0x7f090078;
        public static int btn_close_popup = 0x7f090079;
        public static int btn_upload_popup = 0x7f09007a;
        public static int colorSquare = 0x7f090090;
        public static int colorpick = 0x7f090091;
        public static int descriptiontxt = 0x7f0900ad;
        public static int editHex = 0x7f0900ca;
        public static int fab = 0x7f0900d8;
        public static int fabsetting = 0x7f0900d9;
        public static int freqBtn = 0x7f0900e9;
        public static int freqnameshowb = 0x7f0900ea;
        public static int freqpick = 0x7f0900eb;
        public static int freqshowb = 0x7f0900ec;
        public static int gifImageView = 0x7f0900f1;
        public static int gifshowb = 0x7f0900f2;
        public static int gridLayout = 0x7f0900f7;
        public static int heading = 0x7f0900fc;
        public static int headlay = 0x7f0900fd;
        public static int hueSlider = 0x7f090107;
        public static int icon = 0x7f090108;
        public static int iconlist = 0x7f09010b;
        public static int intepurt = 0x7f090115;
        public static int itemTitle = 0x7f09011a;
        public static int item_checkbox = 0x7f09011b;
        public static int item_text = 0x7f09011c;
        public static int list = 0x7f09012a;
        public static int listview = 0x7f09012d;
        public static int loadingGif = 0x7f09012e;
        public static int loadingversion = 0x7f09012f;
        public static int modeselctbar = 0x7f09014f;
        public static int name = 0x7f09016e;
        public static int num = 0x7f090184;
        public static int playstopbtn = 0x7f0901a7;
        public static int popup_desitem = 0x7f0901a9;
        public static int popup_scannotice = 0x7f0901aa;
        public static int predate = 0x7f0901ad;
        public static int prename = 0x7f0901ae;
        public static int presetView = 0x7f0901af;
        public static int presetnameshow = 0x7f0901b0;
        public static int refreshbtnbt = 0x7f0901b7;
        public static int returnbtn = 0x7f0901ba;
        public static int savebtn = 0x7f0901c5;
        public static int scanbtn = 0x7f0901c8;
        public static int showb = 0x7f0901e2;
        public static int timecount = 0x7f090226;
        public static int totalnumber = 0x7f09022f;
        public static int uploadbtn = 0x7f090240;
        public static int viewColorPreview = 0x7f090243;
        public static int whattopair = 0x7f09024f;

        private id() {}
    }

    public static final class layout {
        public static int activity_bluetoothsearch = 0x7f0c001c;
        public static int activity_frequency = 0x7f0c001d;
        public static int activity_main = 0x7f0c001e;
        public static int activity_preset = 0x7f0c001f;
        public static int activity_presetcreate = 0x7f0c0020;
        public static int activity_presetplay = 0x7f0c0021;
        public static int activity_resultpresetplay = 0x7f0c0022;
        public static int activity_scanning = 0x7f0c0023;
        public static int activity_splashscreen = 0x7f0c0024;
        public static int activity_uploadview = 0x7f0c0025;
        public static int dialog_color_picker = 0x7f0c0036;
        public static int grid_item = 0x7f0c0037;
        public static int item_dialogfreqdescription = 0x7f0c003a;
        public static int item_dialogloading = 0x7f0c003b;
        public static int item_scannotice = 0x7f0c003c;
        public static int itemlist_bluetoothsearch = 0x7f0c003d;
        public static int itemlist_iconfrequency = 0x7f0c003e;
        public static int itemlist_iconpreset = 0x7f0c003f;
        public static int itemlist_menu = 0x7f0c0040;
        public static int itemlistpopup_checkbox = 0x7f0c0041;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_foreground = 0x7f0e0001;

        private mipmap() {}
    }

    public static final class raw {
        public static int succs = 0x7f100000;

        private raw() {}
    }

    public static final class string {
        public static int addselected = 0x7f11001b;
        public static int app_name = 0x7f11001f;
        public static int app_name2 = 0x7f110020;
        public static int arbics = 0x7f110022;
        public static int audio = 0x7f110023;
        public static int basicpro = 0x7f110024;
        public static int biofeed = 0x7f110025;
        public static int blue = 0x7f110026;
        public static int bluetoothenable = 0x7f110027;
        public static int bright = 0x7f11002d;
        public static int canc = 0x7f110035;
        public static int cannotopenapkdownload = 0x7f110036;
        public static int changecolor = 0x7f110037;
        public static int changename = 0x7f110038;
        public static int checkapkdownload = 0x7f11003c;
        public static int cnsim = 0x7f110040;
        public static int cntrd = 0x7f110041;
        public static int conf = 0x7f110054;
        public static int createpre = 0x7f110055;
        public static int customfreq = 0x7f110056;
        public static int delete = 0x7f110059;
        public static int deletepreset = 0x7f11005a;
        public static int des = 0x7f11005b;
        public static int donotinterupt = 0x7f11005c;
        public static int downloadapk = 0x7f11005d;
        public static int dutch = 0x7f11005f;
        public static int editpreset = 0x7f110060;
        public static int english = 0x7f110061;
        public static int failtoconnectdevice = 0x7f110067;
        public static int french = 0x7f110068;
        public static int freq = 0x7f110069;
        public static int freqlibrary = 0x7f11006a;
        public static int freqmode = 0x7f11006b;
        public static int freqmodedes = 0x7f11006c;
        public static int frequency = 0x7f11006d;
        public static int german = 0x7f11006e;
        public static int green = 0x7f11006f;
        public static int hungarian = 0x7f110071;
        public static int ignore = 0x7f110073;
        public static int init = 0x7f110076;
        public static int inputinrange = 0x7f110077;
        public static int insertprename = 0x7f110078;
        public static int invalidinput = 0x7f110079;
        public static int isupload = 0x7f11007a;
        public static int japanese = 0x7f11007c;
        public static int keep = 0x7f11007d;
        public static int lang = 0x7f11007e;
        public static int leave = 0x7f11007f;
        public static int nortatra = 0x7f110080;
        public static int lightscan = 0x7f110081;
        public static int locationrequest = 0x7f110082;
        public static int mic = 0x7f1100ec;
        public static int mode_select = 0x7f1100ed;
        public static int newblue = 0x7f110133;
        public static int newblues = 0x7f110134;
        public static int newupdateavailable = 0x7f110135;
        public static int next = 0x7f110136;
        public static int nopermission = 0x7f110137;
        public static int ok = 0x7f110139;
        public static int operationfail = 0x7f11013a;
        public static int preset = 0x7f110140;
        public static int presetdes = 0x7f110141;
        public static int presetempty = 0x7f110142;
        public static int red = 0x7f110145;
        public static int removeop = 0x7f110146;
        public static int russian = 0x7f110147;
        public static int saveresultscan = 0x7f110148;
        public static int scan = 0x7f110149;
        public static int scanning = 0x7f11014a;
        public static int scanresult = 0x7f11014b;
        public static int scanresultp = 0x7f11014c;
        public static int scnoption = 0x7f11014d;
        public static int settime = 0x7f110153;
        public static int setting = 0x7f110154;
        public static int smartscn = 0x7f110157;
        public static int thai = 0x7f110160;
        public static int totalscan = 0x7f110163;
        public static int turnon = 0x7f110164;
        public static int turnonmscan = 0x7f110165;
        public static int update = 0x7f110166;
        public static int uploadbtn = 0x7f110167;
        public static int uploaddone = 0x7f110168;
        public static int version = 0x7f110169;
        public static int wait = 0x7f11016a;

        private string() {}
    }

    public static final class style {
        public static int AlertDialogCustom = 0x7f120002;
        public static int AppTheme = 0x7f12000c;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f140000;
        public static int data_extraction_rules = 0x7f140001;

        private xml() {}
    }
}
