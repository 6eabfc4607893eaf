package com.dorrevia.keyboard;

public final class R {
    private R() {}

    public static final class color {
        public static int amber             = 0x7f010000;
        public static int amber_dark        = 0x7f010001;
        public static int copper            = 0x7f010002;
        public static int copper_bright     = 0x7f010003;
        public static int coral             = 0x7f010004;
        public static int cream             = 0x7f010005;
        public static int green             = 0x7f010006;
        public static int green_dark        = 0x7f010007;
        public static int ink               = 0x7f010008;
        public static int key               = 0x7f010009;
        public static int key_special       = 0x7f01000a;
        public static int line              = 0x7f01000b;
        public static int muted             = 0x7f01000c;
        public static int surface           = 0x7f01000d;
        public static int surface_2         = 0x7f01000e;
        public static int transparent       = 0x7f01000f;
        private color() {}
    }

    public static final class drawable {
        public static int bg_button_primary       = 0x7f020000;
        public static int bg_button_secondary     = 0x7f020001;
        public static int bg_card                 = 0x7f020002;
        public static int bg_field                = 0x7f020003;
        public static int bg_key                  = 0x7f020004;
        public static int bg_key_special          = 0x7f020005;
        public static int bg_mic                  = 0x7f020006;
        public static int bg_mic_recording        = 0x7f020007;
        public static int bg_mode_active          = 0x7f020008;
        public static int bg_mode_inactive        = 0x7f020009;
        public static int bg_pill_off             = 0x7f02000a;
        public static int bg_pill_ok              = 0x7f02000b;
        public static int bg_pill_warn            = 0x7f02000c;
        public static int ic_close                = 0x7f02000d;
        public static int ic_globe                = 0x7f02000e;
        public static int ic_launcher_foreground  = 0x7f02000f;
        public static int ic_mic                  = 0x7f020010;
        public static int ic_settings             = 0x7f020011;
        public static int ic_stop                 = 0x7f020012;
        private drawable() {}
    }

    public static final class id {
        public static int allowMic          = 0x7f030000;
        public static int allowOverlay      = 0x7f030001;
        public static int apiKeyInput       = 0x7f030002;
        public static int autoSpaceSwitch   = 0x7f030003;
        public static int back              = 0x7f030004;
        public static int bubbleNote        = 0x7f030005;
        public static int bubbleStatus      = 0x7f030006;
        public static int bubbleToggle      = 0x7f030007;
        public static int chooseKeyboard    = 0x7f030008;
        public static int clearHistory      = 0x7f030009;
        public static int clearKey          = 0x7f03000a;
        public static int emptyHistory      = 0x7f03000b;
        public static int enableAccessibility = 0x7f03000c;
        public static int getKeyLink        = 0x7f03000d;
        public static int historyList       = 0x7f03000e;
        public static int historySummary    = 0x7f03000f;
        public static int keyStatus         = 0x7f030010;
        public static int keyboardStatus    = 0x7f030011;
        public static int micStatus         = 0x7f030012;
        public static int modeRow           = 0x7f030013;
        public static int modeValue         = 0x7f030014;
        public static int openHistory       = 0x7f030015;
        public static int openKeyboardSettings = 0x7f030016;
        public static int providerRow       = 0x7f030017;
        public static int providerTagline   = 0x7f030018;
        public static int providerValue     = 0x7f030019;
        public static int root              = 0x7f03001a;
        public static int saveKey           = 0x7f03001b;
        public static int targetRow         = 0x7f03001c;
        public static int targetValue       = 0x7f03001d;
        public static int testField         = 0x7f03001e;
        public static int testKey           = 0x7f03001f;
        public static int totalEntries      = 0x7f030020;
        public static int totalWords        = 0x7f030021;
        public static int tryKeyboard       = 0x7f030022;
        public static int weekChart         = 0x7f030023;
        public static int weekRange         = 0x7f030024;
        public static int weekWords         = 0x7f030025;
        private id() {}
    }

    public static final class layout {
        public static int activity_history   = 0x7f040000;
        public static int activity_main      = 0x7f040001;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher        = 0x7f050000;
        public static int ic_launcher_round  = 0x7f050001;
        private mipmap() {}
    }

    public static final class string {
        public static int accessibility_desc = 0x7f060000;
        public static int accessibility_name = 0x7f060001;
        public static int app_name           = 0x7f060002;
        public static int app_subtitle       = 0x7f060003;
        public static int app_tagline        = 0x7f060004;
        public static int ime_desc           = 0x7f060005;
        public static int ime_name           = 0x7f060006;
        private string() {}
    }

    public static final class style {
        public static int Theme_VoxBubble      = 0x7f070000;
        public static int VoxBody              = 0x7f070001;
        public static int VoxButtonPrimary     = 0x7f070002;
        public static int VoxButtonSecondary   = 0x7f070003;
        public static int VoxCard              = 0x7f070004;
        public static int VoxDisplay           = 0x7f070005;
        public static int VoxField             = 0x7f070006;
        public static int VoxLabel             = 0x7f070007;
        public static int VoxPill              = 0x7f070008;
        public static int VoxRowTitle          = 0x7f070009;
        public static int VoxRowValue          = 0x7f07000a;
        public static int VoxSmall             = 0x7f07000b;
        public static int VoxTitle             = 0x7f07000c;
        private style() {}
    }

    public static final class xml {
        public static int accessibility_service_config = 0x7f080000;
        public static int data_extraction_rules        = 0x7f080001;
        public static int method                       = 0x7f080002;
        private xml() {}
    }
}
