/*
 * Holds named integer identifiers as public static finals. Fields with a literal initializer are
 * compile-time constants that Java inlines into each class using them. The rest are blank finals
 * set in the static block, which callers read from this class at run time. No two fields share a
 * value.
 */
package net.valsarex.onlinegame;

/**
 * Declared final so it cannot be subclassed, and every member is static, so callers go through the
 * class name.
 */
public final class ViewIds {
    /**
     * Button01 through Button04 hold four consecutive values, just above the ImageButton group's
     * 0x7f070052 to 0x7f070056.
     */
    public static final int Button01=0x7f070057;
    public static final int Button02=0x7f070058;
    public static final int Button03=0x7f070059;
    public static final int Button04=0x7f07005a;
    /**
     * ImageButton01 to ImageButton04 are blank finals and so not constant variables. They cannot
     * be switch case labels, and a change here reaches callers without recompiling them.
     */
    public static final int ImageButton01;
    public static final int ImageButton02;
    public static final int ImageButton03;
    public static final int ImageButton04;
    public static final int book_now=0x7f070010;
    public static final int button2=0x7f070050;
    public static final int buttonAboutBackMenu;
    public static final int buttonAboutExit;
    public static final int buttonMenuAbout=0x7f070037;
    public static final int buttonMenuMore=0x7f070034;
    public static final int buttonMenuPlay=0x7f070033;
    public static final int buttonMenuSetup=0x7f070036;
    public static final int buttonMenuShare=0x7f070035;
    public static final int buttonRate1=0x7f07003f;
    public static final int buttonRate2=0x7f070040;
    public static final int buttonRate3=0x7f070041;
    public static final int buttonRate4=0x7f070042;
    public static final int buttonRate5=0x7f070043;
    public static final int buyButton=0x7f07000a;
    public static final int buy_now=0x7f07000f;
    public static final int buy_with_google=0x7f07000e;
    public static final int classic=0x7f070011;
    public static final int dialog_exit_btn1=0x7f07002c;
    public static final int dialog_exit_btn2=0x7f07002d;
    public static final int dialog_exit_btn3=0x7f07002e;
    public static final int grayscale=0x7f070012;
    public static final int holo_dark=0x7f070005;
    public static final int holo_light=0x7f070006;
    public static final int hybrid=0x7f070004;
    /**
     * imageButton1 is a separate field from ImageButton01. Its value 0x7f070055 lies between
     * ImageButton01's 0x7f070054 and ImageButton04's 0x7f070056.
     */
    public static final int imageButton1;
    public static final int imageSplash=0x7f070031;
    public static final int layoutAboutInfo;
    public static final int layoutAboutRateButtons;
    public static final int layoutBrowser;
    public static final int layoutBrowserButtons;
    public static final int layoutBrowserError;
    public static final int layoutBrowserWait;
    public static final int layoutMain=0x7f07002f;
    public static final int layoutMainMenu;
    public static final int layoutMainMenuList;
    public static final int layoutWebViewHolder;
    public static final int match_parent=0x7f07000c;
    public static final int monochrome=0x7f070013;
    /**
     * The fields from none through monochrome cover 0x7f070000 to 0x7f070013 with no gaps.
     */
    public static final int none=0x7f070000;
    public static final int normal=0x7f070001;
    public static final int production=0x7f070007;
    public static final int progressBrowserWait=0x7f07004c;
    public static final int sandbox=0x7f070008;
    public static final int satellite=0x7f070002;
    public static final int scrollView1=0x7f07006d;
    public static final int selectionDetails=0x7f07000b;
    public static final int strict_sandbox=0x7f070009;
    /**
     * svc_button0 is 0x7f07006a, after svc_button9 at 0x7f070068, so the digit does not give the
     * order. svc_button1 to svc_button9 run consecutively from 0x7f070060.
     */
    public static final int svc_button0=0x7f07006a;
    public static final int svc_button1=0x7f070060;
    public static final int svc_button2=0x7f070061;
    public static final int svc_button3=0x7f070062;
    public static final int svc_button4=0x7f070063;
    public static final int svc_button5=0x7f070064;
    public static final int svc_button6=0x7f070065;
    public static final int svc_button7=0x7f070066;
    public static final int svc_button8=0x7f070067;
    public static final int svc_button9=0x7f070068;
    public static final int svc_button_cancel=0x7f070069;
    public static final int svc_button_close=0x7f070070;
    public static final int svc_button_menu=0x7f07006f;
    public static final int svc_button_ok=0x7f07006b;
    public static final int svc_main;
    public static final int svc_pin_code;
    public static final int terrain=0x7f070003;
    public static final int textAboutAuthor;
    public static final int textAboutDeveloper;
    public static final int textAboutEmail=0x7f07005b;
    public static final int textAboutOpinion;
    public static final int textAboutRate;
    public static final int textAboutRateAccepted;
    public static final int textAboutSite;
    public static final int textAboutVersion;
    public static final int textBrowserError;
    public static final int textBrowserInternalError;
    public static final int textBrowserWait=0x7f07004b;
    public static final int textView1=0x7f07006e;
    public static final int text_dialog_exit_message=0x7f07002b;
    public static final int wrap_content=0x7f07000d;

    static {
        // Assigns each blank final once, at class initialization, and Java rejects a blank final
        // left unassigned or assigned twice.
        ImageButton01 = 0x7f070054;
        ImageButton02 = 0x7f070053;
        ImageButton03 = 0x7f070052;
        // ImageButton01 to ImageButton03 count down from 0x7f070054 to 0x7f070052, but
        // ImageButton04 is 0x7f070056, so suffix order and value order differ.
        ImageButton04 = 0x7f070056;
        buttonAboutBackMenu = 0x7f070046;
        buttonAboutExit = 0x7f070047;
        imageButton1 = 0x7f070055;
        layoutAboutInfo = 0x7f070038;
        layoutAboutRateButtons = 0x7f07003e;
        // layoutBrowser, layoutBrowserWait and layoutBrowserButtons run consecutively from
        // 0x7f070048, then textBrowserWait and progressBrowserWait fill the values before
        // layoutBrowserError.
        layoutBrowser = 0x7f070048;
        layoutBrowserButtons = 0x7f07004a;
        layoutBrowserError = 0x7f07004d;
        layoutBrowserWait = 0x7f070049;
        layoutMainMenu = 0x7f070030;
        layoutMainMenuList = 0x7f070032;
        layoutWebViewHolder = 0x7f070051;
        svc_main = 0x7f07006c;
        svc_pin_code = 0x7f07005f;
        textAboutAuthor = 0x7f07003b;
        textAboutDeveloper = 0x7f07003a;
        textAboutOpinion = 0x7f070044;
        textAboutRate = 0x7f07003d;
        textAboutRateAccepted = 0x7f070045;
        textAboutSite = 0x7f07003c;
        textAboutVersion = 0x7f070039;
        textBrowserError = 0x7f07004e;
        textBrowserInternalError = 0x7f07004f;
    }
}
