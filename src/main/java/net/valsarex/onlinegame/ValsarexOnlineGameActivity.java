/*
 * Runs a browser game inside a WebView and surrounds it with three screens: a main menu, an About
 * box and a browser view with a toolbar, switched by viewState. onCreate reads user preferences
 * and resource strings, builds and configures the WebView and its link-routing client, and derives
 * mainUrl and moreGamesUrl from a stored or built-in referrer channel. It then posts cache
 * cleaning, app registration and the start page as delayed tasks on uiHandler. After each finished
 * page, syncGameParams reads the session, login and uid cookies and saves changes to appPrefs;
 * isLoggedIn reads them back to gate the toolbar buttons. The lifecycle methods keep font size,
 * cache mode, toolbar visibility, cookie syncing and push subscription in step with the preference
 * screen.
 */
package net.valsarex.onlinegame;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

import com.debug.log.DebugLog;

import net.valsarex.onlinegame.util.AlarmReceiver;
import net.valsarex.onlinegame.util.BootReceiver;
import net.valsarex.onlinegame.util.LangVersion;
import net.valsarex.onlinegame.util.PushManager;
import net.valsarex.onlinegame.util.Util;

/**
 * The helper tasks and listeners below receive this instance in their constructors, and several
 * fields are public or package-visible.
 */
public class ValsarexOnlineGameActivity extends FragmentActivity {

    // UI Views
    public WebView webView;
    /**
     * Taken from webView.getSettings() in onCreate and reused by onResume and clearCacheNow to
     * switch the cache mode.
     */
    protected WebSettings webSettings;
    /**
     * User settings edited on the Preferences screen: font_size, cache_enabled, cache_clean,
     * about_on_exit, browser_menu, notify and sounds. onCreate reads each key, and onResume reads
     * them again to pick up changes.
     */
    protected SharedPreferences defaultPrefs;
    /**
     * Private app state: the referrer channel, extra and url, the game session, login and uid
     * taken from cookies, rate_value and lang_checked.
     */
    protected SharedPreferences appPrefs;

    /**
     * Created in onCreate after initUI. It carries the delayed cache cleaning, registration and
     * start-page tasks, and onDestroy dereferences it to remove the cache task.
     */
    public Handler uiHandler;
    /**
     * Default WebView font size, parsed from the font_size preference by readFontSize, with 16
     * when the value is not a number.
     */
    protected int fontSize;
    protected boolean cacheEnabled;
    /**
     * When true together with cacheEnabled, onDestroy clears the view, history, form data and
     * cache before the activity goes away.
     */
    protected boolean cacheClean;
    /**
     * When false, handleBackExit returns false, so Back in the menu goes on to the default key
     * handling instead of opening the About box.
     */
    protected boolean aboutOnExit;
    protected boolean browserMenu;
    /**
     * onResume compares this with the stored preference and, on a change, asks the push manager
     * for status 1 when true or 2 when false.
     */
    protected boolean notify;
    protected boolean soundsEnabled;

    public int versionCode;
    public String versionName;
    public String packageName;

    public String referrerChannel;
    public String referrerUrl;
    public String referrerExtra;
    /**
     * Built as main_url + "?channelId=" + channel, then "&extra=" and "&partnerUrl=" only when
     * those values are not empty; onCreate builds it and prepareLinks rebuilds it.
     */
    public String mainUrl;
    protected String moreGamesUrl;
    /**
     * Prefix that mainMenuMoreClick checks against currentUrl to decide whether the more-games
     * page is already loaded.
     */
    protected String moreGamesBase;
    /**
     * Links that do not start with this prefix are handed to other apps, and cookies are read for
     * this URL when parsing game parameters.
     */
    public String internalUrl;
    protected String userUrl;
    protected String paymentUrl;
    protected String logoutUrl;
    /**
     * Result of requesting the indeterminate progress feature; when false, showLoadingProgress and
     * hideLoadingProgress do nothing.
     */
    private boolean loadingProgressEnabled;
    /**
     * Tracks whether the spinner is currently shown, so repeated page-start or page-finish events
     * do not toggle it twice.
     */
    private boolean loadingProgress;

    /**
     * Names of the cookies that hold the session, login and uid. An empty name makes
     * syncGameParams leave that value as "".
     */
    String cookieSessionName;
    String cookieLoginName;
    String cookieUidName;

    /**
     * Persisted copies of the cookie values in appPrefs, loaded in onCreate and updated by
     * syncGameParams when a page finishes.
     */
    String gameSession;
    String gameLogin;
    String gameUid;

    /**
     * Built on the first showExitDialog call and reused afterwards; the three exit button handlers
     * dismiss it when it exists.
     */
    private Dialog exitDialog;

    /**
     * Fragments split on "|"; any non-empty fragment found anywhere in a clicked link marks that
     * link as external.
     */
    protected String[] externalUrlContent;
    protected String[] externalSites;

    protected CookieSyncManager cookieSyncManager;
    public CookieManager cookieManager;
    public String sessionCookieRegex;

    protected boolean clearCookiesOnExit;
    /**
     * Set by initUI from the browser layout tag; setButtonMargin uses it to choose top and bottom
     * margins instead of left and right.
     */
    private boolean landscapeFlag = false;
    /**
     * Screen selector for updateView: 1 is the main menu, 2 the About box and 3 the browser.
     * Starting at 1 means the menu is shown first.
     */
    protected int viewState = 1;

    protected RelativeLayout browserLayout;
    protected LinearLayout browserWaitLayout;
    protected LinearLayout browserErrorLayout;
    protected LinearLayout webViewHolder;

    protected LinearLayout mainMenuLayout;
    protected LinearLayout mainMenuListLayout;
    protected LinearLayout aboutInfoLayout;
    protected LinearLayout browserButtonsLayout;

    protected ImageButton menuButton;
    protected ImageButton homeButton;
    protected ImageButton userButton;
    protected ImageButton paymentButton;
    protected ImageButton refreshButton;

    /**
     * Set when the About box is opened on the way out by handleBackExit. In this mode Back and
     * Menu do not return to the main menu, and the Exit button is visible.
     */
    private boolean aboutExitMode = false;
    boolean resumed = false;

    /**
     * Cleared after the first finished page, whose history is wiped so that Back from it goes to
     * the main menu.
     */
    boolean firstPageFlag = true;
    /**
     * Star rating chosen in the About box; 0 means not rated yet and keeps the rate buttons
     * visible.
     */
    protected int rateValue = 0;
    /**
     * Passed to every clearCache call, so the on-disk cache files are removed as well as the
     * in-memory cache.
     */
    boolean includeDiskCache = true;

    /**
     * The wait screen is shown only while this is true and browserError is false; onPageFinished
     * clears it.
     */
    boolean browserWaiting = false;
    private boolean browserError = false;
    /**
     * Chooses which error text updateView shows: true for a load error reported by the WebView,
     * false for a missing network.
     */
    private boolean browserInternalError = false;
    /**
     * Last URL requested through loadUrlInBrowser or reported finished (data: URLs excluded).
     * Retry and Refresh reload it, and the menu click handlers test it to avoid reloading.
     */
    protected String currentUrl = "";
    /**
     * Exact logout link caught by the WebView client, kept so the Logout button in the exit dialog
     * loads it rather than the configured logoutUrl.
     */
    protected String logoutRequestUrl = "";

    /**
     * Fragment from resources; a link containing it is not redirected to the more-games page even
     * when it matches an external pattern. Empty means no link is exempt.
     */
    protected String ignoreMoreGamesRedirect = "";

    public boolean keepAlive = true;
    /**
     * Latest values read from cookies by syncGameParams, before they are compared with the stored
     * game values.
     */
    String parsedSession = "";
    String parsedLogin = "";
    private String parsedUid = "";

    public boolean debugEnabled = false;

    public String apiSecret = "";

    public String billingType = "no";
    public String extraValue = "";

    /**
     * When true, the user, payment and refresh toolbar buttons require isLoggedIn; set from the
     * check_user_menu resource being "1".
     */
    public boolean checkUserMenu = false;
    protected boolean prepared = false;
    protected boolean customUserAgent = false;
    /**
     * Makes prepareLinks rebuild the URLs only once per activity instance.
     */
    protected boolean linksPrepared = false;
    protected boolean mainMenuOpened = false;
    protected boolean startedFlag = false;
    protected boolean serverMadeApk = false;
    public String currentLanguage = "";
    /**
     * Raw list of LangVersion entries, created empty in onCreate; checkLanguages and dialog 200
     * cast each element to LangVersion.
     */
    public ArrayList langVersions = null;
    public boolean languageChecked = false;
    /**
     * Language version offered by dialog 201, chosen by checkLanguages.
     */
    public LangVersion langVersion = null;
    protected PushManager pushManager = null;

    // Tasks
    Runnable cacheCleanRunnable = new CacheCleanTask(this);
    /**
     * Posted once by scheduleStartPage, 500 ms after the call.
     */
    private Runnable startPageRunnable = new StartPageTask(this);
    /**
     * Posted 10 seconds after onCreate, only when a referrer channel is known at that point.
     */
    Runnable registerAppRunnable = new RegAppTaskLauncher(this);

    /**
     * The order of steps matters: the progress feature is requested before initUI calls
     * setContentView, which the platform requires, and the URLs and referrer values are set before
     * initUI fills the About texts from them.
     */
    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        DebugLog.init(getApplicationContext());

        debugEnabled = DebugLog.isEnabled();

        if (debugEnabled)  Log.i("WSK:OnlineGameActivity", "onCreate");

        // Created empty here, so the language checks and the language dialog can iterate it before
        // any entry is added.
        langVersions = new ArrayList();

        // Setup progress bar
        loadingProgressEnabled = requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // Cookies regexps
        sessionCookieRegex = getString(StringIds.cookie_session_template, "PHPSESSID=([0-9a-zA-Z]+)");

        // A server_apk resource of "1" lets onCreate take the referrer channel from the channel_id
        // resource when none is stored, instead of waiting for one.
        if (getString(StringIds.server_apk, "0").equals("1")) {
            Log.i("WSK:OnlineGameActivity", "Server-side made apk");
            serverMadeApk = true;
        }

        // Get current version
        versionCode = 0;
        // These defaults, version "1.0" and code 0, stay in place if the package lookup below
        // throws.
        versionName = "1.0";
        try {
            // The ComponentName is built only to get the application's package name, which is then
            // used for the version lookup and the user agent.
            ComponentName comp = new ComponentName(getApplicationContext(), ValsarexOnlineGameActivity.class);
            packageName = comp.getPackageName();
            PackageInfo pinfo = getPackageManager().getPackageInfo(packageName, 0);
            versionName = pinfo.versionName;
            versionCode = pinfo.versionCode;
        }
        catch (Exception e) {
            DebugLog.error("WSK:OnlineGameActivity", "Problem getting version codes!", e);
        }

        if (debugEnabled) Log.i("WSK:OnlineGameActivity", "Version: " + versionName + " (" + versionCode + ")");

        // Preferences
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        fontSize = readFontSize();
        cacheEnabled = defaultPrefs.getBoolean("cache_enabled", true);
        cacheClean = defaultPrefs.getBoolean("cache_clean", false);
        aboutOnExit = defaultPrefs.getBoolean("about_on_exit", true);
        browserMenu = defaultPrefs.getBoolean("browser_menu", true);
        notify = defaultPrefs.getBoolean("notify", true);
        soundsEnabled = defaultPrefs.getBoolean("sounds", true);

        if (debugEnabled) Log.i("WSK:OnlineGameActivity", "Preference: prefFontSize=" + fontSize);
        if (debugEnabled) Log.i("WSK:OnlineGameActivity", "Preference: prefCacheEnabled=" + cacheEnabled);
        if (debugEnabled) Log.i("WSK:OnlineGameActivity", "Preference: prefCacheClean=" + cacheClean);
        if (debugEnabled) Log.i("WSK:OnlineGameActivity", "Preference: prefAboutOnExit=" + aboutOnExit);
        if (debugEnabled) Log.i("WSK:OnlineGameActivity", "Preference: prefBrowserMenu=" + browserMenu);
        if (debugEnabled) Log.i("WSK:OnlineGameActivity", "Preference: prefNotify=" + notify);
        if (debugEnabled) Log.i("WSK:OnlineGameActivity", "Preference: prefSounds=" + soundsEnabled);

        // Created in code, not from the layout, so the same instance and its loaded page can be
        // moved into a new holder each time initUI runs.
        webView = new WebView(this);

        webView.clearView();
        webView.clearHistory();
        webView.clearFormData();

        webView.setBackgroundColor(getResources().getColor(ColorIds.background_color));

        webView.setWebViewClient(new WebViewClient() {

            // Routes every clicked link and returns true, so the WebView never loads a link by
            // itself. The checks run in order and the first match wins: external pattern, sms
            // link, foreign host, exact payment URL, logout fragment, and otherwise a plain load
            // in this WebView. For example, a link starting with internalUrl that is neither the
            // payment nor the logout link is loaded in place.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if (debugEnabled)  Log.i("WSK:OnlineGameActivity", "URL: " + url);
                if (debugEnabled)  Log.i("WSK:OnlineGameActivity", "Cookies: " + (cookieManager.getCookie(internalUrl) != null ? "present" : "none"));

                boolean ignore_extra_moregames = false;
                // An empty ignore fragment would be contained in every link, so the empty check
                // keeps it from exempting all links.
                if (!ignoreMoreGamesRedirect.equals("") && url.contains(ignoreMoreGamesRedirect)) {
                    ignore_extra_moregames = true;
                }
                Log.i("WSK:OnlineGameActivity", "ignoreMoreGamesRedirect: " + ignoreMoreGamesRedirect);
                Log.i("WSK:OnlineGameActivity", "ignore_extra_moregames: " + ignore_extra_moregames);

                boolean url_is_external = false;

                // Empty entries are skipped because splitting an empty resource string on "|"
                // yields one empty string, which every link contains.
                if (externalUrlContent != null && externalUrlContent.length > 0) {
                    for (String extUrl : externalUrlContent) {
                        if (extUrl.length() > 0) {
                            if (url.contains(extUrl)) {
                                Log.i("WSK:OnlineGameActivity", "External url content: " + extUrl);
                                url_is_external = true;
                            }
                        }
                    }
                }
                if (externalSites != null && externalSites.length > 0) {
                    for (String extUrl : externalSites) {
                        String siteUrl = "http://" + extUrl;
                        if (extUrl.length() > 0) {
                            if (url.startsWith(siteUrl)) {
                                Log.i("WSK:OnlineGameActivity", "External site: " + siteUrl);
                                url_is_external = true;
                            }
                        }
                    }
                }

                // A matched external link is not opened; the more-games page built from the
                // referrer is loaded instead.
                if (url_is_external && !ignore_extra_moregames) {
                    view.loadUrl(moreGamesUrl);
                } else if (url.startsWith("sms")) {
                    try {
                        // The whole link is decoded before splitting, so an encoded "?" also
                        // splits it. Example: "sms:123?body=Hi" opens "sms:123" with body "Hi". A
                        // link with no "?" opens with no body.
                        url = URLDecoder.decode(url, "UTF-8");
                        String[] smsparts = url.split("\\?");

                        Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(smsparts[0]));
                        if (smsparts.length > 1) smsIntent.putExtra("sms_body", smsparts[1].replaceAll("body=", ""));
                        startActivity(smsIntent);
                    }
                    catch (Exception e) {
                        // ignore...
                    }
                } else if (!url.startsWith(internalUrl)) {
                    // Any other host leaves the app through a VIEW intent. If no app can handle
                    // the link, its text is shown in a toast and nothing is loaded.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    }
                    catch (Exception e) {
                        showToast(url);
                    }
                } else if (url.equals(paymentUrl)) {
                    // Only an exact match counts; a payment URL with extra query text falls
                    // through to the later checks.
                    loadPaymentUrl();
                } else if (!isNullOrEmpty(logoutUrl) && url.contains(logoutUrl)) {
                    // The exact link is kept so the Logout button in the exit dialog can load it;
                    // nothing is loaded until a button is chosen.
                    logoutRequestUrl = url;
                    showExitDialog();
                } else {
                    view.loadUrl(url);
                }
                return true;
            }

            // Replaces the failed page with empty data and switches the browser view to the
            // internal error text. The data: page that follows is not stored in currentUrl by
            // onPageFinished, so Retry reloads the last real URL.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (debugEnabled) Log.i("WSK:OnlineGameActivity", "WebView error received!");
                if (view != null) {
                    view.clearView();
                    view.loadData("", "", "");
                }
                setBrowserError(true, true);
                showToast(description);
            }

            // Each page start shows the title-bar spinner; onPageFinished hides it again.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (debugEnabled) Log.i("WSK:OnlineGameActivity", "WebView page started: " + url);
                showLoadingProgress();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (debugEnabled) Log.i("WSK:OnlineGameActivity", "WebView page finished: " + url);
                // Cookies are read after every finished page, so a login, logout or session change
                // made by the site is saved to appPrefs straight away.
                syncGameParams(true);

                if (!url.startsWith("data:")) {
                    currentUrl = url;
                }

                // Wiping history after the first page means canGoBack is false there, so Back
                // returns to the main menu instead of to an earlier page.
                if (firstPageFlag) {
                    view.clearHistory();
                    firstPageFlag = false;
                }

                hideLoadingProgress();

                // The wait screen set by the menu, Retry or start-page paths is removed once any
                // page finishes loading.
                if (browserWaiting) {
                    setBrowserWaiting(false);
                }
            }
        });

        // Move focus to the WebView
        webView.requestFocus(View.FOCUS_DOWN);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        webView.setOnTouchListener(new FocusOnTouchListener(this));

        webSettings = webView.getSettings();
        // Form data is saved only while caching is enabled; passwords are never saved.
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(cacheEnabled);
        webSettings.setDefaultFontSize(fontSize);
        webSettings.setJavaScriptEnabled(true);

        // Zoom disabled
        webSettings.setBuiltInZoomControls(false);

        // When set, the stock user agent is extended with the package, version code and version
        // name. For example, "UA" with package p, code 12 and name "1.3" becomes "UA p/12/1.3 ",
        // trailing space included.
        if (customUserAgent) {
            // Get current user agent
            String ua = webSettings.getUserAgentString();

            StringBuilder sb = new StringBuilder();
            sb.append(ua).append(" ");
            sb.append(packageName).append("/");
            sb.append(versionCode).append("/");
            sb.append(versionName).append(" ");
            ua = sb.toString();

            if (debugEnabled) Log.i("WSK:OnlineGameActivity", "User agent: " + ua);
            // Add custom user agent setting
            webSettings.setUserAgentString(ua);
        }

        // Clean browser cache?
        webSettings.setCacheMode(cacheEnabled  ? WebSettings.LOAD_NORMAL : WebSettings.LOAD_NO_CACHE);
        // With caching turned off, any history and cache left from earlier runs are cleared at
        // startup.
        if (!cacheEnabled) {
            try {
                webView.clearHistory();
                webView.clearCache(includeDiskCache);
            }
            catch (Exception e) {
                DebugLog.error("WSK:OnlineGameActivity", "Problem cleaning browser history and cache!", e);
            }
        }

        // Create new Cookie Sync Manager
        cookieSyncManager = CookieSyncManager.createInstance(webView.getContext());

        // Get Cookie Manager
        cookieManager = CookieManager.getInstance();
        // Accept cookies
        cookieManager.setAcceptCookie(true);
        // Sync now
        cookieSyncManager.sync();

        // Internal URL
        internalUrl = getString(StringIds.internal_url);

        // Only the presence of cookies is logged, never their text.
        if (debugEnabled) Log.i("WSK:OnlineGameActivity", "Cookies on start: " + (cookieManager.getCookie(internalUrl) != null ? "present" : "none"));

        // These names feed syncGameParams; an empty name turns off parsing of that value.
        cookieSessionName = getString(StringIds.cookie_session);
        cookieLoginName = getString(StringIds.cookie_login);
        cookieUidName = getString(StringIds.cookie_uid);

        userUrl = getString(StringIds.user_url);
        paymentUrl = getString(StringIds.payment_url);
        logoutUrl = getString(StringIds.logout_url);

        // Read before the WebView loads anything, so the first routed link already sees the
        // exemption.
        ignoreMoreGamesRedirect = getString(StringIds.ignore_more_games_redirect);

        // External URLs
        externalUrlContent = getString(StringIds.external_url_content).split("\\|");
        // For example, a resource of "a.org|b.org" gives two entries, and an empty resource gives
        // one empty entry that the matching loops skip.
        externalSites = getString(StringIds.external_sites).split("\\|");

        // App Prefs
        String appPref = getPackageName() + "_preferences";
        // The name matches the one the platform uses for default shared preferences, so appPrefs
        // and defaultPrefs use the same key space and keys must not collide.
        if (debugEnabled) Log.i("WSK:OnlineGameActivity", "Settings ID: " + appPref);
        appPrefs = getSharedPreferences(appPref, MODE_PRIVATE);

        // Set only when a referrer channel is known, either stored earlier or taken from resources
        // for a server-made package. Without it the app registration and the start page are
        // not scheduled here.
        boolean readyFlag = false;

        // The stored referrer url is sanitized on reading. When sanitizing gives an empty string,
        // the default resource is used instead.
        referrerChannel = appPrefs.getString("referrer_channel", "");
        referrerExtra = appPrefs.getString("referrer_extra", getString(StringIds.default_referrer_extra));
        referrerUrl = sanitizeUrl(appPrefs.getString("referrer_url", getString(StringIds.default_referrer_url)));
        if (referrerUrl.equals("")) {
            referrerUrl = getString(StringIds.default_referrer_url);
        }

        if (debugEnabled) Log.i("WSK:OnlineGameActivity", "Referrer channel=" + referrerChannel);
        if (debugEnabled) Log.i("WSK:OnlineGameActivity", "Referrer extra=" + referrerExtra);
        if (debugEnabled) Log.i("WSK:OnlineGameActivity", "Referrer url=" + referrerUrl);

        // There are three cases. A stored channel means the app is ready. No stored channel in a
        // server-made package takes channel_id from resources and saves all three referrer values.
        // Otherwise a ReferrerWaitTask is started, and prepareLinks later rebuilds the links from
        // whatever appPrefs then holds.
        if (referrerChannel.equals("")) {
            if (serverMadeApk) {
                referrerChannel = getString(StringIds.channel_id);
                if (debugEnabled) Log.i("WSK:OnlineGameActivity", "Saving default referrer channel=" + referrerChannel);
                readyFlag = true;

                try {
                    SharedPreferences.Editor e = appPrefs.edit();
                    e.putString("referrer_channel", referrerChannel);
                    e.putString("referrer_extra", referrerExtra);
                    e.putString("referrer_url", sanitizeUrl(referrerUrl));
                    e.commit();
                }
                catch (Exception e) {
                    Log.d("WSK:OnlineGameActivity", "***** [2] Exception occured: " + e.getMessage());
                }
            }
            else {
                if (debugEnabled)  Log.i("WSK:OnlineGameActivity", "Starting preparing process...");
                ReferrerWaitTask ftask = new ReferrerWaitTask(ValsarexOnlineGameActivity.this);
                ftask.execute();
            }
        }
        else {
            readyFlag = true;
        }

        // Restores the game values saved from cookies in earlier sessions, so isLoggedIn works
        // before any page has loaded.
        gameSession = appPrefs.getString("game_session", "");
        gameLogin = appPrefs.getString("game_login", "");
        gameUid = appPrefs.getString("game_uid", "");

        if (debugEnabled) Log.i("WSK:OnlineGameActivity", "Game parameter: session=" + (isNullOrEmpty(gameSession) ? "none" : "set"));
        if (debugEnabled) Log.i("WSK:OnlineGameActivity", "Game parameter: login=" + gameLogin);
        if (debugEnabled) Log.i("WSK:OnlineGameActivity", "Game parameter: uid=" + gameUid);

        // A saved rating hides the rate buttons in the About box from the start.
        rateValue = appPrefs.getInt("rate_value", 0);

        // If encoding fails, partner stays empty and the partnerUrl parameter is left out of
        // mainUrl.
        String partner = "";
        try {
            partner = URLEncoder.encode(sanitizeUrl(referrerUrl), "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            // ignore...
        }

        // For example, main_url "M", channel "c7", empty extra and referrer "site.org" give
        // "M?channelId=c7&partnerUrl=site.org". The channel and extra are appended without
        // encoding.
        StringBuilder sbMainUrl = new StringBuilder();
        sbMainUrl.append(getString(StringIds.main_url)).append("?");
        sbMainUrl.append("channelId=").append(referrerChannel);
        if (!referrerExtra.equals("")) {
            sbMainUrl.append("&extra=").append(referrerExtra);
        }
        if (!partner.equals("")) {
            sbMainUrl.append("&partnerUrl=").append(partner);
        }
        mainUrl = sbMainUrl.toString();
        if (debugEnabled) Log.i("WSK:OnlineGameActivity", "mainUrl=" + mainUrl);

        // more_games_url is a format string filled with the channel, extra, encoded partner and an
        // empty fourth argument, in that order.
        moreGamesUrl = String.format(getString(StringIds.more_games_url), referrerChannel, referrerExtra, partner, "");
        moreGamesBase = getString(StringIds.more_games_base);

        if (debugEnabled) Log.i("WSK:OnlineGameActivity", "moreGamesUrl="+moreGamesUrl);

        // Only the exact value "1" turns the login check on.
        checkUserMenu = getString(StringIds.check_user_menu).equals("1");

        // initUI needs the referrer values above for the About texts, and it runs before uiHandler
        // exists, so the views are set up before any delayed task can touch them.
        initUI();

        // Create UI handler
        uiHandler = new ActivityHandler(this);

        // Run cache cleaning after 30 minutes
        uiHandler.postDelayed(cacheCleanRunnable, AlarmManager.INTERVAL_HALF_HOUR);

        // Run app registration after 10 seconds
        if (readyFlag) {
            // Registration is delayed 10 seconds and happens only when a referrer channel is
            // already known.
            uiHandler.postDelayed(registerAppRunnable, 10000L);
        }

        if (readyFlag) {
            // Without a known channel, no start page is scheduled here and the user opens pages
            // from the menu.
            scheduleStartPage();
        }

        // Set up repeated alarm
        setupRepeatedAlarm(this);

        // Enable boot receiver
        enableBootReceiver();
    }

    /**
     * Creates the push manager on first use, sets its debug flag, sender id, endpoint and hub name
     * before start(), and returns the same instance on later calls. onResume and onActivityResult
     * reach it only through this method; onDestroy stops it only if it was created.
     */
    protected PushManager getPushManager() {
        if (pushManager == null) {
            pushManager = new PushManager(this);
            pushManager.DEBUG = debugEnabled;
            pushManager.SENDER_ID = getString(StringIds.pm_sender_id, "");
            pushManager.ENDPOINT = getString(StringIds.pm_endpoint, "");
            pushManager.HUB_NAME = getString(StringIds.pm_hub, "");
            pushManager.start();
        }
        return pushManager;
    }

    /**
     * Rebuilds mainUrl and moreGamesUrl from the referrer values now stored in appPrefs, falling
     * back to channel_id and the default referrer url, then refreshes the About texts. It runs
     * once per instance and is called before each menu action that loads or shares a link.
     */
    protected void prepareLinks() {
        if (!linksPrepared) {
            // Prepare links
            if (debugEnabled)  Log.i("WSK:OnlineGameActivity", "Preparing links...");

            referrerChannel = appPrefs.getString("referrer_channel", "");
            referrerExtra = appPrefs.getString("referrer_extra", getString(StringIds.default_referrer_extra));
            referrerUrl = sanitizeUrl(appPrefs.getString("referrer_url", getString(StringIds.default_referrer_url)));

            if (referrerChannel.equals("")) {
                referrerChannel = getString(StringIds.channel_id);
            }
            if (referrerUrl.equals("")) {
                referrerUrl = sanitizeUrl(getString(StringIds.default_referrer_url));
            }

            if (debugEnabled) Log.i("WSK:OnlineGameActivity", "# Referrer channel=" + referrerChannel);
            if (debugEnabled) Log.i("WSK:OnlineGameActivity", "# Referrer extra=" + referrerExtra);
            if (debugEnabled) Log.i("WSK:OnlineGameActivity", "# Referrer url=" + referrerUrl);

            String partner = "";
            try {
                // Unlike onCreate, the referrer url is encoded as read, because it was already
                // sanitized when it was loaded.
                partner = URLEncoder.encode(referrerUrl, "UTF-8");
            }
            catch (UnsupportedEncodingException e) {
                // ignore...
            }

            StringBuilder sbMainUrl = new StringBuilder();
            sbMainUrl.append(getString(StringIds.main_url)).append("?");
            sbMainUrl.append("channelId=").append(referrerChannel);
            if (!referrerExtra.equals("")) {
                sbMainUrl.append("&extra=").append(referrerExtra);
            }
            if (!partner.equals("")) {
                sbMainUrl.append("&partnerUrl=").append(partner);
            }
            mainUrl = sbMainUrl.toString();
            if (debugEnabled) Log.i("WSK:OnlineGameActivity", "# mainUrl=" + mainUrl);

            moreGamesUrl = String.format(getString(StringIds.more_games_url), referrerChannel, referrerExtra, partner, "");
            moreGamesBase = getString(StringIds.more_games_base);

            if (debugEnabled) Log.i("WSK:OnlineGameActivity", "# moreGamesUrl="+moreGamesUrl);

            updateAboutInfo();

            linksPrepared = true;
        }
    }

    String sanitizeUrl(String value) {
        if (value == null) {
            return null;
        }

        String result = value;

        try {
            // Remove heading "http://"
            if (result.toLowerCase().startsWith("http://")) {
                result = result.substring(7, result.length());
            }

            // Remove ending slash
            if (result.length() > 1 && result.indexOf('/') == (result.length() - 1)) {
                result = result.substring(0, result.length() - 1);
            }
        }
        catch (Exception e) {
            Log.d("WSK:OnlineGameActivity", "***** [3] Exception occured: " + e.getMessage());
        }

        // Check for allowed symbols
        if (result.contains(".")) {
            if (result.matches("[^\\.]+?\\.[^\\.]+.*")) {
                if (result.matches("[\\w\\d\\.]+")) {
                    return result;
                }
            }
        }

        return getString(StringIds.default_referrer_url);
    }

    /**
     * Left empty; subclasses can override this protected method.
     */
    protected void onMessageReceived(Message msg) {

    }

    /**
     * Builds the content view and wires the views. It runs from onCreate and again after each
     * configuration change, so every view field is looked up again. In a layout tagged
     * "landscape", the button strip moves to the right edge for some rotations.
     */
    @SuppressLint("NewApi")
    private void initUI() {
        if (debugEnabled) Log.d("WSK:OnlineGameActivity", "[initUI]");

        setContentView(new SoftKeyboardLayout(this, ValsarexOnlineGameActivity.this, null));

        //Parse webview layout
        webViewHolder = (LinearLayout)findViewById(ViewIds.layoutWebViewHolder);
        // addView requires the WebView to have no parent, which is why onConfigurationChanged
        // empties the old holder before calling initUI again.
        webViewHolder.addView(webView);
        webView.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(layoutParams);

        // Needs the content view set just above, because it looks up the About text views by id.
        updateAboutInfo();

        // Parse rest layouts
        browserLayout = (RelativeLayout)findViewById(ViewIds.layoutBrowser);

        browserWaitLayout = (LinearLayout)findViewById(ViewIds.layoutBrowserWait);
        browserErrorLayout = (LinearLayout)findViewById(ViewIds.layoutBrowserError);

        mainMenuLayout = (LinearLayout)findViewById(ViewIds.layoutMainMenu);
        mainMenuListLayout = (LinearLayout)findViewById(ViewIds.layoutMainMenuList);
        aboutInfoLayout = (LinearLayout)findViewById(ViewIds.layoutAboutInfo);
        browserButtonsLayout = (LinearLayout)findViewById(ViewIds.layoutBrowserButtons);

        // Set visibility for browser buttons
        browserButtonsLayout.setVisibility(browserMenu ? View.VISIBLE : View.GONE);
        if (debugEnabled) Log.d("WSK:OnlineGameActivity", "[initUI] layoutBrowserButtons.setVisibility > " + browserMenu);

        // All five toolbar buttons are kept as fields; updateView sets their margins by the same
        // ids.
        menuButton = (ImageButton)findViewById(ViewIds.imageButton1);
        homeButton = (ImageButton)findViewById(ViewIds.ImageButton01);
        userButton = (ImageButton)findViewById(ViewIds.ImageButton02);
        paymentButton = (ImageButton)findViewById(ViewIds.ImageButton03);
        refreshButton = (ImageButton)findViewById(ViewIds.ImageButton04);

        // Set proper landscape layout
        String tag = (String)browserLayout.getTag();
        // A layout tagged "landscape" turns on landscape handling. A rotation of 90 or 180 degrees
        // moves the buttons to the right edge with the content to their left. getRotation needs
        // API 8, so older devices use 0.
        if (tag != null && tag.equals("landscape")) {
            landscapeFlag = true;
            int rotation;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                rotation = getWindowManager().getDefaultDisplay().getRotation();
            }
            else {
                rotation = 0;
            }
            if (debugEnabled)  Log.i("WSK:OnlineGameActivity", "Landscape rotation: " + rotation);

            boolean landscapeInverse = false;
            if (rotation == Surface.ROTATION_180) landscapeInverse = true;
            else if (rotation == Surface.ROTATION_90) landscapeInverse = true;

            if (landscapeInverse) {
                // The button strip fills the height at the right edge, and the holder, error and
                // wait layouts are placed to its left with one shared set of layout parameters.
                RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                browserButtonsLayout.setLayoutParams(layoutParams1);
                RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams2.addRule(RelativeLayout.LEFT_OF, ViewIds.layoutBrowserButtons);
                webViewHolder.setLayoutParams(layoutParams2);
                browserErrorLayout.setLayoutParams(layoutParams2);
                browserWaitLayout.setLayoutParams(layoutParams2);
            }
        }
        else {
            landscapeFlag = false;
        }
        // Applies the current viewState to the fresh views, so a rebuild keeps the screen the user
        // was on.
        updateView();
    }

    @Override
    protected void onResume()
    {
        // Applies preference changes made while the activity was in the background, for example on
        // the Preferences screen: font size, cache mode, toolbar visibility, notifications and
        // sounds. It then restarts cookie syncing, records the resume time for the alarm receiver,
        // and checks the push subscription.
        if (debugEnabled)  Log.d("WSK:OnlineGameActivity", "[onResume]");

        super.onResume();

        resumed = true;

        // Font size
        int newFontSize = readFontSize();
        // The WebView font is changed only when the stored size differs, so a resume without
        // changes does nothing here.
        if (newFontSize != fontSize) {
            fontSize = newFontSize;
            webView.getSettings().setDefaultFontSize(fontSize);
        }

        // Browser cache management
        boolean newCacheEnabled = defaultPrefs.getBoolean("cache_enabled", true);
        boolean newCacheClean = defaultPrefs.getBoolean("cache_clean", false);

        // Turning caching off clears history, form data and cache and stops cache use; turning it
        // on only restores normal cache use.
        if (cacheEnabled && !newCacheEnabled) {
            try {
                webView.clearHistory();
                webView.clearFormData();
                webView.clearCache(includeDiskCache);
                webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            }
            catch (Exception e) {
                Log.d("WSK:OnlineGameActivity", "***** [4] Exception occured: " + e.getMessage());
            }
        }
        if (!cacheEnabled && newCacheEnabled) {
            webSettings.setCacheMode(WebSettings.LOAD_NORMAL);
        }

        cacheEnabled = newCacheEnabled;
        cacheClean = newCacheClean;

        aboutOnExit = defaultPrefs.getBoolean("about_on_exit", true);
        boolean newBrowserMenu = defaultPrefs.getBoolean("browser_menu", true);

        if (debugEnabled)  Log.d("WSK:OnlineGameActivity", "[onResume] newBrowserMenu = " + newBrowserMenu + " / prefBrowserMenu = " + browserMenu);

        // Toolbar visibility changes only when the preference changed.
        if (browserMenu != newBrowserMenu) {
            if (debugEnabled) Log.d("WSK:OnlineGameActivity", "[onResume] Browser menu preference different!");
            browserMenu = newBrowserMenu;
            if (browserButtonsLayout != null) {
                if (debugEnabled) Log.d("WSK:OnlineGameActivity", "[onResume] Changing browser menu visibility to new");
                browserButtonsLayout.setVisibility(browserMenu ? View.VISIBLE : View.GONE);
            }
            else {
                if (debugEnabled) Log.w("WSK:OnlineGameActivity", "[onResume] <layoutBrowserButtons> not found!");
            }
        }
        // The toolbar is also made visible when the preference is on but the layout is gone,
        // whatever hid it.
        if (browserButtonsLayout != null && browserMenu && browserButtonsLayout.getVisibility() == View.GONE) {
            if (debugEnabled) Log.w("WSK:OnlineGameActivity", "[onResume] Fixing browser buttons visibility!");
            browserButtonsLayout.setVisibility(View.VISIBLE);
        }

        // Notifications
        boolean newNotify = defaultPrefs.getBoolean("notify", true);
        if (notify != newNotify) {
            notify = newNotify;
            if (debugEnabled) Log.w("WSK:OnlineGameActivity", "[onResume] Requesting new push notification status...");
            // Status 1 is asked for when notifications are turned on, and status 2 when they are
            // turned off.
            getPushManager().requestStatus(notify ? 1 : 2, "");
        }

        // Sounds
        boolean newSounds = defaultPrefs.getBoolean("sounds", true);
        if (soundsEnabled != newSounds) {
            soundsEnabled = newSounds;
        }

        // Cookie manager
        cookieSyncManager.startSync();
        // With false, the language offer is made at most once per install, because lang_checked is
        // saved after the first check.
        checkLanguages(false);

        // Alarms
        try {
            // Writes the current time and resets the index in the "AlarmReceiver" preference file
            // on each resume.
            long currentTime = Calendar.getInstance().getTimeInMillis();
            SharedPreferences rPrefs = getSharedPreferences("AlarmReceiver", MODE_PRIVATE);
            SharedPreferences.Editor e = rPrefs.edit();
            e.putLong("ar_alarmed", currentTime);
            e.putInt("ar_index", 0);
            e.commit();
        }
        catch (Exception e) {
            if (debugEnabled)  Log.e("WSK:OnlineGameActivity", "EXCEPTION: " + e.getMessage());
            if (debugEnabled)  Log.w("WSK:OnlineGameActivity", "WARNING: Problem saving parameters!");
        }

        // A push status of 0 with notifications enabled asks for status 1 once; the subscription
        // is then checked on every resume.
        if (getPushManager().status == 0 && notify) {
            if (debugEnabled)  Log.i("WSK:OnlineGameActivity", "Subscribe for first time...");
            getPushManager().requestStatus(1, "");
        }
        getPushManager().checkSubscription();
    }

    /**
     * Activity on pause
     */
    @Override
    protected void onPause()
    {
        // Cookies are removed only when clearCookiesOnExit is set and the activity is finishing.
        // An activity that is not finishing syncs its cookies, and syncing stops in both cases
        // until onResume starts it again.
        if (debugEnabled)  Log.d("WSK:OnlineGameActivity", "[onPause]");

        super.onPause();

        resumed = false;

        if (clearCookiesOnExit && isFinishing()) {
            if (debugEnabled)  Log.d("WSK:OnlineGameActivity", "> Removing all cookies...");
            cookieManager.removeAllCookie();
            cookieSyncManager.sync();
        }

        if (!isFinishing()) {
            cookieSyncManager.sync();
        }

        // End Cookie Sync manager
        cookieSyncManager.stopSync();
    }

    /**
     * Activity on destroy
     */
    @Override
    protected void onDestroy()
    {
        // Stops loading, wipes the WebView when caching and cache cleaning are both on, removes
        // the pending 30-minute cache task and stops the push manager if it was created.
        if (debugEnabled)  Log.d("WSK:OnlineGameActivity", "[onDestroy]");

        try {
            if (webView != null) {
                webView.stopLoading();
                if (cacheEnabled && cacheClean) {
                    webView.clearView();
                    webView.clearHistory();
                    webView.clearFormData();
                    webView.clearCache(includeDiskCache);
                }
            }
        }
        catch (Exception e) {
            Log.d("WSK:OnlineGameActivity", "***** [5] Exception occured: " + e.getMessage());
        }

        // Only the 30-minute cache cleaning is removed; the other posted tasks stay queued.
        uiHandler.removeCallbacks(cacheCleanRunnable);

        if (pushManager != null) {
            pushManager.stop();
        }

        super.onDestroy();
    }

    /**
     * Request 100 comes from Preferences: result 100 clears the cache now and result 200 opens the
     * language list. Request 300 comes from the service screen: result 301 turns on debug logging
     * for this instance and result 302 turns on notifications and subscribes with the tag "TEST".
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        /*
         * Handle results from the launched actions.
         */
        super.onActivityResult(requestCode, resultCode, resultData);

        if (debugEnabled)  Log.i("WSK:OnlineGameActivity", "Activity result for: " + requestCode + " result=" + resultCode);
        if (requestCode == 100 && resultCode == 100) {
            // Cache clearing required
            clearCacheNow();
        }
        else if (requestCode == 100 && resultCode == 200) {
            // Languages selection required
            showLangDialog();
        }
        else if (requestCode == 300) {
            if (debugEnabled)  Log.i("WSK:OnlineGameActivity", "Return from Service mode...");
            if (resultCode == 301) {
                if (debugEnabled)  Log.i("WSK:OnlineGameActivity", "Enabling debug...");
                showLongToast("Debug is enabled!");
                debugEnabled = true;
            }
            else if (resultCode == 302) {
                Log.i("WSK:OnlineGameActivity", "Changing preferences...");

                // The preference is written and committed before subscribing, so the next onResume
                // reads notify as true and does not send status 2.
                defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = defaultPrefs.edit();
                editor.putBoolean("notify", true);
                editor.commit();

                notify = true;

                Log.i("WSK:OnlineGameActivity", "Subscribing for testing...");
                getPushManager().requestStatus(1, "TEST");

                showLongToast("Subscribing to test notifications! [tag=TEST]");
            }
        }
    }

    /**
     * Shows the spinner only when the window feature was granted and it is not already showing.
     */
    public void showLoadingProgress() {
        if (debugEnabled) Log.i("WSK:OnlineGameActivity", "{showLoadingProgress} loadingProgressEnabled=" + loadingProgressEnabled + " loadingProgress=" + loadingProgress);
        if (loadingProgressEnabled && !loadingProgress) {
            if (debugEnabled) Log.i("WSK:OnlineGameActivity", "{showLoadingProgress} Showing...");
            setProgressBarIndeterminateVisibility(true);
            loadingProgress = true;
        }
    }

    /**
     * Hides the spinner only when it is showing, mirroring showLoadingProgress.
     */
    protected void hideLoadingProgress() {
        if (debugEnabled) Log.i("WSK:OnlineGameActivity", "{hideLoadingProgress} loadingProgressEnabled=" + loadingProgressEnabled + " loadingProgress=" + loadingProgress);
        if (loadingProgressEnabled && loadingProgress) {
            if (debugEnabled) Log.i("WSK:OnlineGameActivity", "{hideLoadingProgress} Hiding...");
            setProgressBarIndeterminateVisibility(false);
            loadingProgress = false;
        }
    }

    private void updateAboutInfo() {
        TextView textAbout = (TextView)findViewById(ViewIds.textAboutVersion);
        if (textAbout != null) {
            String versionLabel = getString(StringIds.text_about_version, "?");
            textAbout.setText(Html.fromHtml(versionLabel + ": <b>" + versionName + "</b>"));
        }
        textAbout = (TextView)findViewById(ViewIds.textAboutDeveloper);
        if (textAbout != null) {
            String developerName = getString(StringIds.developer_name, "?");
            String developerLabel = getString(StringIds.text_about_developer, "?");
            textAbout.setText(Html.fromHtml(developerLabel + ": <b>" + developerName + "</b>"));
        }
        textAbout = (TextView)findViewById(ViewIds.textAboutAuthor);
        if (textAbout != null) {
            String authorName = getString(StringIds.author_name, "?");
            String authorLabel = getString(StringIds.text_about_author, "?");
            textAbout.setText(Html.fromHtml(authorLabel + ": <b>" + authorName + "</b>"));
        }
        textAbout = (TextView)findViewById(ViewIds.textAboutSite);
        if (textAbout != null) {
            String aboutSite = sanitizeUrl(referrerUrl);
            if (aboutSite.equals("")) {
                aboutSite = getString(StringIds.default_about_url);
            }
            if (!aboutSite.startsWith("http://") && !aboutSite.startsWith("https://")) {
                aboutSite = "http://" + aboutSite;
            }
            textAbout.setText(aboutSite);
        }
    }

    /**
     * Schedules the start page
     */
    void scheduleStartPage() {
        // startPageRunnable runs once, 500 ms later.
        uiHandler.postDelayed(startPageRunnable, 500L);
    }

    /**
     * Occurs at orientation change
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Rebuilds the UI for the new configuration while keeping the same WebView and its page.
        // The WebView is removed from the old holder first so initUI can add it to the new one.
        if (debugEnabled)  Log.i("WSK:OnlineGameActivity", "Configuration changed (Main activity)");

        // Empty default webViewHolder
        LinearLayout lay = (LinearLayout)findViewById(ViewIds.layoutWebViewHolder);
        lay.removeAllViews();

        super.onConfigurationChanged(newConfig);

        initUI();
    }

    /**
     * Shows the browser screen with its wait, error or page content chosen from the current flags.
     */
    private void showBrowserView() {
        viewState = 3;
        updateView();
    }

    /**
     * Also leaves exit mode, so a later About box opened from the menu shows the Back button
     * instead of Exit.
     */
    protected void showMainMenu() {
        viewState = 1;
        aboutExitMode = false;
        updateView();
    }

    private void showAbout(boolean exitFlag) {
        viewState = 2;
        updateView();
    }

    /**
     * Does nothing when the flag is unchanged. Turning waiting on clears a pending error, because
     * updateView shows the error layout in preference to the wait layout. The screen is redrawn
     * only while the browser view is shown.
     */
    void setBrowserWaiting(boolean waitingFlag) {
        if (browserWaiting != waitingFlag) {
            browserWaiting = waitingFlag;
            if (waitingFlag) {
                browserError = false;
            }
            if (viewState == 3) {
                updateView();
            }
        }
    }

    /**
     * Does nothing when the flag is unchanged, so internalFlag is recorded only on a change. For
     * example, a network error (true, false) followed by a load error (true, true) keeps the
     * network error text. Setting an error clears waiting.
     */
    void setBrowserError(boolean errorFlag, boolean internalFlag) {
        if (browserError != errorFlag) {
            browserError = errorFlag;
            browserInternalError = internalFlag;
            if (errorFlag) {
                browserWaiting = false;
            }
            if (viewState == 3) {
                updateView();
            }
        }
    }

    /**
     * Browser URL
     * @param browserUrl
     */
    void loadUrlInBrowser(String browserUrl) {
        // Sets currentUrl before the network check, so Retry after a missing-network error tries
        // the same URL again.
        if (debugEnabled)  Log.d("WSK:OnlineGameActivity", "[BrowserOpenUrl] Url: " + browserUrl);

        currentUrl = browserUrl;

        if (!Util.checkNetwork(ValsarexOnlineGameActivity.this)) {
            if (debugEnabled)  Log.d("WSK:OnlineGameActivity", "[BrowserOpenUrl] No network connectoin!");
            setBrowserError(true, false);
        }
        else if (webView != null) {
            if (debugEnabled)  Log.i("WSK:OnlineGameActivity", "[BrowserOpenUrl] Url: " + browserUrl);
            // An earlier error no longer holds; a failing load sets it again in onReceivedError.
            setBrowserError(false, false);
            webView.loadUrl(currentUrl);
        }
    }

    /**
     * Sets proper screen view
     */
    protected void updateView() {
        // For the browser view, error beats waiting and waiting beats the page. For example, with
        // both flags true the error layout is shown.
        if (debugEnabled)  Log.i("WSK:OnlineGameActivity", "[UpdateView] Current view: " + viewState);

        switch (viewState) {
            case 1:
                // Show main menu
                browserLayout.setVisibility(View.GONE);
                aboutInfoLayout.setVisibility(View.GONE);
                mainMenuListLayout.setVisibility(View.VISIBLE);
                mainMenuLayout.setVisibility(View.VISIBLE);
                break;
            case 2:
                // Show "About" box
                browserLayout.setVisibility(View.GONE);
                mainMenuListLayout.setVisibility(View.GONE);

                // A rating of 0 shows the rate prompt and buttons; any other value shows only the
                // thank-you text.
                LinearLayout rateLay = (LinearLayout)findViewById(ViewIds.layoutAboutRateButtons);
                if (rateValue == 0) {
                    findViewById(ViewIds.textAboutRateAccepted).setVisibility(View.GONE);
                    findViewById(ViewIds.textAboutRate).setVisibility(View.VISIBLE);
                    findViewById(ViewIds.textAboutOpinion).setVisibility(View.VISIBLE);
                    rateLay.setVisibility(View.VISIBLE);
                }
                else {
                    findViewById(ViewIds.textAboutRate).setVisibility(View.GONE);
                    findViewById(ViewIds.textAboutOpinion).setVisibility(View.GONE);
                    findViewById(ViewIds.textAboutRateAccepted).setVisibility(View.VISIBLE);
                    rateLay.setVisibility(View.GONE);
                }

                if (aboutExitMode) {
                    // In landscape the Back button gets the short label, next to the visible Exit
                    // button.
                    boolean smallHeight = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                    ((Button)findViewById(ViewIds.buttonAboutBackMenu)).setText(smallHeight ? StringIds.button_about_back_short : StringIds.button_about_back);
                    findViewById(ViewIds.buttonAboutExit).setVisibility(View.VISIBLE);
                }
                else {
                    ((Button)findViewById(ViewIds.buttonAboutBackMenu)).setText(StringIds.button_about_back);
                    findViewById(ViewIds.buttonAboutExit).setVisibility(View.GONE);
                }

                aboutInfoLayout.setVisibility(View.VISIBLE);
                mainMenuLayout.setVisibility(View.VISIBLE);

                break;
            case 3:
                // Show browser view
                if (debugEnabled)  Log.i("WSK:OnlineGameActivity", "[UpdateView] Browser view >>>");

                // Hide menu layout
                mainMenuLayout.setVisibility(View.GONE);

                if (browserError) {
                    if (debugEnabled)  Log.i("WSK:OnlineGameActivity", "[UpdateView] Error browser view");
                    webViewHolder.setVisibility(View.GONE);
                    findViewById(ViewIds.textBrowserError).setVisibility(browserInternalError ? View.GONE : View.VISIBLE);
                    findViewById(ViewIds.textBrowserInternalError).setVisibility(browserInternalError ? View.VISIBLE : View.GONE);
                    browserWaitLayout.setVisibility(View.GONE);
                    browserErrorLayout.setVisibility(View.VISIBLE);
                }
                else if (browserWaiting) {
                    if (debugEnabled)  Log.i("WSK:OnlineGameActivity", "[UpdateView] Browser wait view");
                    browserErrorLayout.setVisibility(View.GONE);
                    webViewHolder.setVisibility(View.GONE);
                    browserWaitLayout.setVisibility(View.VISIBLE);
                }
                else {
                    if (debugEnabled)  Log.i("WSK:OnlineGameActivity", "[UpdateView] Browser normal view");
                    browserErrorLayout.setVisibility(View.GONE);
                    browserWaitLayout.setVisibility(View.GONE);
                    webViewHolder.setVisibility(View.VISIBLE);
                }

                browserLayout.setVisibility(View.VISIBLE);

                // Margins depend on the smaller display side. For example, 480×800 gives 480 and a
                // margin of 10, 360×640 gives 8, and 320 or less leaves the layout margins
                // unchanged.
                int minSize = getResources().getDisplayMetrics().widthPixels;
                int maxSize = getResources().getDisplayMetrics().heightPixels;
                if (maxSize < minSize) {
                    // Use the smaller dimension
                    minSize = maxSize;
                }
                if (debugEnabled)  Log.d("WSK:OnlineGameActivity", "Minimum display size: " + minSize);
                if (minSize > 320) {
                    if (debugEnabled)  Log.d("WSK:OnlineGameActivity", "Changing buttons margins...");
                    int margin = 8;
                    if (minSize > 400) {
                        margin = 10;
                    }
                    setButtonMargin(ViewIds.ImageButton01, margin);
                    setButtonMargin(ViewIds.ImageButton02, margin);
                    setButtonMargin(ViewIds.ImageButton03, margin);
                    setButtonMargin(ViewIds.ImageButton04, margin);
                    setButtonMargin(ViewIds.imageButton1, margin);
                }

                break;
        }
    }

    /**
     * Universal routine for setting margins on buttons
     * @param id
     * @param size
     */
    protected void setButtonMargin(int id, int size) {
        // Missing buttons are skipped. The cast assumes the button sits in a parent whose layout
        // parameters support margins.
        ImageButton view = (ImageButton)findViewById(id);
        if (view != null) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
            if (landscapeFlag) {
                layoutParams.setMargins(0, size, 0, size);
            }
            else {
                layoutParams.setMargins(size, 0, size, 0);
            }
            view.setLayoutParams(layoutParams);
        }
    }

    /**
     * Control "Back" button
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back in the About box (outside exit mode) returns to the menu. In the browser it goes
        // back in history, or to the menu when there is none. In the menu, outside exit mode, it
        // opens the About box in exit mode if aboutOnExit allows. In every other case the default
        // handling runs, which finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (viewState == 2 && !aboutExitMode) {
                showMainMenu();
                return true;
            }
            else if (viewState == 3) {
                if (webView.canGoBack()) {
                    webView.goBack();
                    return true;
                }
                else {
                    showMainMenu();
                    return true;
                }
            }
            else if (!aboutExitMode) {
                // Switching to about box
                if (handleBackExit()) {
                    return true;
                }
            }
        }
        else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Menu opens the About box from the main menu and returns to the menu from the browser
            // or a non-exit About box; in exit mode it falls through to the default handling.
            if (viewState == 1) {
                showAbout(false);
                return true;
            }
            else if (viewState == 3 || (viewState == 2 && !aboutExitMode)) {
                showMainMenu();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows toast notification
     * @param text
     */
    public void showToast(String text) {
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows toast notification
     * @param stringKey
     */
    public void showToastRes(int stringKey) {
        Toast.makeText(getApplicationContext(), stringKey, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows toast notification
     * @param text
     */
    public void showLongToast(String text) {
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }

    /**
     * Shows toast notification
     * @param stringKey
     */
    public void showLongToastRes(int stringKey) {
        Toast.makeText(getApplicationContext(), stringKey, Toast.LENGTH_LONG).show();
    }

    /**
     * Parses and returns proper font size
     * @return font size, 16 when the preference cannot be parsed
     */
    public int readFontSize() {
        // The preference is stored as a string. For example, "18" gives 18, while "large" or an
        // empty string gives 16.
        String sFontSize = defaultPrefs.getString("font_size", Integer.toString(16));
        int newFontSize = 16;
        try {
            newFontSize = Integer.parseInt(sFontSize);
        }
        catch (Exception e) {
            // ignore...
        }
        return newFontSize;
    }

    /**
     * Shares text into other programs
     * @param text
     * @param subject
     */
    public void shareText(String text, String subject) {
        // Sends the text and subject to a chooser; any failure, for example no app accepting text,
        // is only logged.
        if (debugEnabled)  Log.i("WSK:OnlineGameActivity", "Share: " + subject + " url=" + text);

        Intent shareIntent = null;

        try {
            shareIntent = new Intent(Intent.ACTION_SEND);

            shareIntent.setType("text/plain");
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);

            startActivity(Intent.createChooser(shareIntent, getString(StringIds.share_prompt)));
        }
        catch(Exception e) {
            if (debugEnabled) {
                Log.d("WSK:OnlineGameActivity", "***** [8] Exception occured: " + e.getMessage());
            }
        }
    }

    /**
     * Loads straight into the WebView, so unlike loadUrlInBrowser it neither checks the network
     * nor updates currentUrl.
     */
    public void loadPaymentUrl() {
        webView.loadUrl(paymentUrl);
    }

    // Buttons listeners
    /**
     * "Main menu" Play button click listener
     * @param view
     */
    public void mainMenuPlayClick(View view) {
        // If the current page is already under internalUrl, the browser view is shown without
        // reloading. Otherwise the wait screen is set before loading mainUrl.
        if (debugEnabled)  Log.i("WSK:OnlineGameActivity", "Menu button: Main");
        mainMenuOpened = true;
        prepareLinks();

        if (webView != null && currentUrl.startsWith(internalUrl)) {
            showBrowserView();
        }
        else {
            // Open main page
            setBrowserWaiting(true);
            loadUrlInBrowser(mainUrl);
            showBrowserView();
        }
    }

    /**
     * More games button click listener
     * @param view
     */
    public void mainMenuMoreClick(View view) {
        // Shows the loaded more-games page as it is, or loads moreGamesUrl and then offers a
        // language version regardless of lang_checked.
        if (debugEnabled)  Log.i("WSK:OnlineGameActivity", "Menu button: More games");
        mainMenuOpened = true;
        prepareLinks();
        if (webView != null && currentUrl.startsWith(moreGamesBase)) {
            showBrowserView();
        }
        else {
            // Open More games page
            setBrowserWaiting(true);
            loadUrlInBrowser(moreGamesUrl);
            showBrowserView();
            checkLanguages(true);
        }
    }

    /**
     * Menu share click listener
     * @param view
     */
    public void mainMenuShareClick(View view) {
        if (debugEnabled)  Log.i("WSK:OnlineGameActivity", "Menu button: Share");
        prepareLinks();
        // When share_url_params is "1", the channel, extra and url-encoded referrer are appended
        // as a query, each only when not empty. A referrer containing a fixed host fragment is
        // left out. For example, channel "c7", empty extra and referrer "site.org" give share_url
        // + "?channel=c7&url=site.org".
        String shareUrl = getString(StringIds.share_url, "");
        if (getString(StringIds.share_url_params, "0").equals("1")) {
            StringBuilder params = new StringBuilder();
            if (!referrerChannel.equals("")) {
                params.append("channel=").append(referrerChannel);
            }
            if (!referrerExtra.equals("")) {
                if (params.length() > 0) params.append("&");
                params.append("extra=").append(referrerExtra);
            }
            if (!referrerUrl.equals("") && !referrerUrl.contains("partner-portal.example")) {
                if (params.length() > 0) params.append("&");
                params.append("url=").append(URLEncoder.encode(referrerUrl));
            }
            String suffix = params.toString();
            if (!suffix.equals("")) {
                shareUrl += "?" + suffix;
            }
        }
        shareText(shareUrl, getString(StringIds.share_text));
    }

    /**
     * Preferences click listener
     * @param view
     */
    public void mainMenuPreferencesClick(View view) {
        if (debugEnabled)  Log.i("WSK:OnlineGameActivity", "Menu button: Preferences");
        // Request code 100 ties the result to the cache and language branches in onActivityResult.
        startActivityForResult(new Intent(this, Preferences.class), 100);
    }

    /**
     * "Main menu"-> "About" button click listener
     */
    public void mainMenuAboutClick(View view) {
        if (debugEnabled)  Log.i("WSK:OnlineGameActivity", "Menu button: About");
        showAbout(false);
    }

    /**
     * About rate buttons click listeners
     * @param view
     */
    public void rateButtonClick(View view) {
        // The button label is the rating, so labels must be whole numbers. The value is saved and
        // the About box redrawn, and ratings of 4 or more open a dialog whose OK button is handled
        // by RateDialogListener.
        String sRate = ((Button)view).getText().toString();
        int rateVal = Integer.parseInt(sRate);

        if (debugEnabled) Log.i("WSK:OnlineGameActivity", "Rate button: " + rateVal);

        rateValue = rateVal;
        updateView();

        // Save rate value
        try {
            SharedPreferences.Editor e = appPrefs.edit();
            e.putInt("rate_value", rateVal);
            e.commit();
        }
        catch (Exception e) {
            if (debugEnabled) Log.d("WSK:OnlineGameActivity", "***** [9] Exception occured: " + e.getMessage());
        }

        if (rateVal >= 4) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(StringIds.dialog_rate_title);
            builder.setMessage(StringIds.dialog_rate_message);
            builder.setIcon(android.R.drawable.ic_dialog_info);
            builder.setNegativeButton(StringIds.btn_cancel, null);

            builder.setPositiveButton(StringIds.btn_ok, new RateDialogListener(ValsarexOnlineGameActivity.this));

            builder.show();
        }
    }

    /**
     * Browser menu click listener
     * @param view
     */
    public void BrowserButtonMenuClick(View view) {
        if (debugEnabled)  Log.i("WSK:OnlineGameActivity", "Browser button: Menu");
        showMainMenu();
    }

    /**
     * Browser retry button click listener
     * @param view
     */
    public void BrowserButtonRetryClick(View view) {
        if (debugEnabled)  Log.i("WSK:OnlineGameActivity", "Browser button: Retry");
        setBrowserWaiting(true);
        loadUrlInBrowser(currentUrl);
    }

    /**
     * Browser buttons click listener
     * @param view
     */
    public void BrowserButtonClick(View view) {
        // The view tag selects the action: "1" home, "2" user page, "3" payment, "4" refresh. Tags
        // 2 to 4 show a toast instead when checkUserMenu is on and isLoggedIn is false.
        String tag = (String)view.getTag();

        if (debugEnabled) Log.i("WSK:OnlineGameActivity", "Browser button: #" + tag);

        if (tag.equals("1")) {
            // Home button
            loadUrlInBrowser(mainUrl);
        }
        else if (tag.equals("2")) {
            // User button
            if (checkUserMenu && !isLoggedIn()) {
                // Not logged in
                showToastRes(StringIds.toast_start_required);
            }
            else {
                // Load user page
                String user_url = userUrl.contains("$") ? String.format(userUrl, gameUid) : userUrl;
                // A user URL containing "$" is treated as a format string with the uid. For
                // example, "/user/%1$s" with uid "42" gives "/user/42".
                loadUrlInBrowser(user_url);
            }
        }
        else if (tag.equals("3")) {
            // Payment button
            if (checkUserMenu && !isLoggedIn()) {
                // Not logged in
                showToastRes(StringIds.toast_start_required);
            }
            else {
                // Load payment url
                loadPaymentUrl();
            }
        }
        else if (tag.equals("4")) {
            // Refresh button
            if (checkUserMenu && !isLoggedIn()) {
                // Not logged in
                showToastRes(StringIds.toast_start_required);
            }
            else if (!Util.checkNetwork(ValsarexOnlineGameActivity.this)) {
                // Refresh checks the network itself and shows the network error view when the
                // device is offline.
                if (debugEnabled)  Log.d("WSK:OnlineGameActivity", "[BrowserOpenUrl] No network connectoin!");
                setBrowserError(true, false);
            }
            else {
                // Refresh current url
                if (debugEnabled)  Log.d("WSK:OnlineGameActivity", "Refresh current page...");
                loadUrlInBrowser(currentUrl);
            }
        }
    }

    /**
     * Either value counts when it is set and not "0". For example, uid "0" with login "bob" counts
     * as logged in, while uid "" with login "0" does not.
     */
    public boolean isLoggedIn() {
        boolean result = false;
        boolean gotId = gameUid != null && !gameUid.equals("") && !gameUid.equals("0");
        boolean gotLogin = gameLogin != null && !gameLogin.equals("") && !gameLogin.equals("0");
        if (gotId) {
            result = true;
        }
        else if (gotLogin) {
            result = true;
        }
        return result;
    }

    /**
     * "About" -> "Back" button click listener
     * @param view
     */
    public void ButtonAboutBackMenuClick(View view) {
        showMainMenu();
    }

    /**
     * "About" -> "Exit" button click listener
     * @param view
     */
    public void ButtonAboutExitClick(View view) {
        // Closes the activity directly; onPause and onDestroy then run their finishing steps.
        finish();
    }

    /**
     * Returns true after opening the About box in exit mode when aboutOnExit is on. It returns
     * false when that preference is off, and callers then finish or fall back to the default Back
     * handling.
     */
    public boolean handleBackExit() {
        boolean result = true;
        if (debugEnabled)  Log.i("WSK:OnlineGameActivity", "Exit process...");
        if (!aboutOnExit) {
            result = false;
        }
        else {
            aboutExitMode = true;
            showAbout(true);
        }
        return result;
    }

    /**
     * Clears application cache manually
     */
    private void clearCacheNow() {
        // Clears history, form data and cache, then switches the cache mode to no-cache and back
        // to normal only if caching is enabled.
        if (debugEnabled)  Log.i("WSK:OnlineGameActivity", "[ClearCacheNow]");

        try {
            showToastRes(StringIds.toast_cache_clean);
            webView.clearHistory();
            webView.clearFormData();
            webView.clearCache(includeDiskCache);
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            if (cacheEnabled) {
                webSettings.setCacheMode(WebSettings.LOAD_NORMAL);
            }
        }
        catch (Exception e) {
            Log.d("WSK:OnlineGameActivity", "***** [11] Exception occured: " + e.getMessage());
        }
    }

    /**
     * Parses the three game values from the cookies for internalUrl. With storeNewValues set, it
     * saves each value that changed in a single commit. A new or changed session marks all three
     * values as changed; login and uid are also compared on their own. When there are no cookies,
     * nothing changes.
     */
    private void syncGameParams(boolean storeNewValues) {
        String cookies = cookieManager.getCookie(internalUrl);
        if (debugEnabled)  Log.i("WSK:OnlineGameActivity", "Parsing cookies: " + (cookies != null ? "present" : "none"));

        if (cookies != null) {
            // extractCookie needs a closing ";" after the last cookie, which the cookie string
            // does not have.
            cookies = cookies + ";"; // Terminate the last cookie

            parsedSession = cookieSessionName.equals("") ? "" : extractCookie(cookies, cookieSessionName);
            parsedLogin = cookieLoginName.equals("") ? "" : extractCookie(cookies, cookieLoginName);
            parsedUid = cookieUidName.equals("") ? "" : extractCookie(cookies, cookieUidName);

            if (storeNewValues) {
                boolean updatedSession = false;
                boolean updatedLogin = false;
                boolean updatedUid = false;

                // For example, no stored session and a parsed "abc" is treated as a login:
                // session, login and uid are all rewritten from the cookies.
                if (isNullOrEmpty(gameSession) && !isNullOrEmpty(parsedSession)) {
                    // Login detected
                    updatedSession = true;
                    updatedLogin = true;
                    updatedUid = true;
                }
                // A stored session that differs from the parsed one, including a session cookie
                // that disappeared, rewrites all three values; a vanished session is stored as "".
                if (!isNullOrEmpty(gameSession) && !parsedSession.equals(gameSession)) {
                    // Session changed
                    updatedSession = true;
                    updatedLogin = true;
                    updatedUid = true;
                }

                // Login and uid are compared separately, so a uid cookie that changes while the
                // session stays the same is still saved.
                if (gameLogin == null || !gameLogin.equals(parsedLogin)) {
                    updatedLogin = true;
                }
                if (gameUid == null || !gameUid.equals(parsedUid)) {
                    updatedUid = true;
                }

                if (updatedSession || updatedLogin || updatedUid) {
                    try {
                        SharedPreferences.Editor e = appPrefs.edit();
                        if (updatedSession) {
                            gameSession = (isNullOrEmpty(parsedSession) ? "" : parsedSession);
                            e.putString("game_session", gameSession);
                            if (debugEnabled)  Log.i("WSK:OnlineGameActivity", "Updating game parameter: session=" + (isNullOrEmpty(gameSession) ? "none" : "set"));
                        }
                        if (updatedLogin) {
                            gameLogin = (isNullOrEmpty(parsedLogin) ? "" : parsedLogin);
                            e.putString("game_login", gameLogin);
                            if (debugEnabled)  Log.i("WSK:OnlineGameActivity", "Updating game parameter: login=" + gameLogin);
                        }
                        if (updatedUid) {
                            gameUid = (isNullOrEmpty(parsedUid) ? "" : parsedUid);
                            e.putString("game_uid", gameUid);
                            if (debugEnabled)  Log.i("WSK:OnlineGameActivity", "Updating game parameter: uid=" + gameUid);
                        }
                        e.commit();
                    }
                    catch (Exception e) {
                        if (debugEnabled)  Log.d("WSK:OnlineGameActivity", "***** [12] Exception occured: " + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Returns the URL-decoded value from the first cookie called name up to the next semicolon, or
     * "" when the name is missing; a value that does not decode is returned as it stands. The
     * caller must end the string with ";", or the last cookie is never closed and yields "".
     * Example: "a=1; sid=x%41;" with name "sid" gives "xA".
     */
    private String extractCookie(String cookies, String name) {
        name += "=";

        String result = "";

        int i = cookies.indexOf(name);
        // A match must be at the start or follow a space or ";". This skips names that only end
        // with the wanted name; for example, looking for "sid=" in "xsid=1; sid=2;" moves past
        // "xsid=" to "sid=2".
        while (i > 0 && cookies.charAt(i - 1) != ' ' && cookies.charAt(i - 1) != ';') {
            i = cookies.indexOf(name, i + 1);
        }
        if (i >= 0) {
            int j = name.length() + i;
            int k = cookies.indexOf(";", j);
            // The value runs from after "=" up to the next ";". An empty value such as "sid=;"
            // gives "".
            if (k >= j) {
                result = cookies.substring(j, k);
            }
        }

        try {
            result = URLDecoder.decode(result, "UTF-8");
        }
        catch (UnsupportedEncodingException | IllegalArgumentException e) {
            if (debugEnabled)  Log.d("WSK:OnlineGameActivity", "***** [13] Exception occured: " + e.getMessage());
            if (debugEnabled)  e.printStackTrace();
        }

        return result;
    }

    /**
     * Treats only null and "" as empty; a string of spaces is not empty.
     */
    public boolean isNullOrEmpty(String s) {
        if (s == null) return true;
        if (s.equals("")) return true;
        return false;
    }

    /**
     * Shows the logout choice. The dialog is built on the first call, with an inverse background
     * when the exit_dialog_inverse_background resource is "1", and later calls show the same
     * dialog again.
     */
    protected void showExitDialog() {
        LinearLayout dialogLayout = (LinearLayout)getLayoutInflater().inflate(LayoutIds.exit_dialog, null);
        if (exitDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(StringIds.dialog_exit_title);
            builder.setIcon(android.R.drawable.ic_dialog_info);
            builder.setView(dialogLayout);

            // Force inverse background
            String inverseBackground = getString(StringIds.exit_dialog_inverse_background);
            if (inverseBackground != null && inverseBackground.equals("1")) {
                builder.setInverseBackgroundForced(true);
            }

            exitDialog = builder.create();
        }
        exitDialog.show();
    }

    /**
     * Button1 click (Exit dialog)
     * @param view
     */
    public void ButtonExit1Click(View view) {
        // Stay closes the dialog and leaves the current page as it is.
        if (debugEnabled)  Log.i("WSK:OnlineGameActivity", "Exit button: Stay");
        if (exitDialog != null) {
            exitDialog.dismiss();
        }
    }

    /**
     * Button2 click (Exit dialog)
     * @param view
     */
    public void ButtonExit2Click(View view) {
        if (debugEnabled)  Log.i("WSK:OnlineGameActivity", "Exit button: Logout");
        if (exitDialog != null) {
            exitDialog.dismiss();
        }
        // Loads the exact logout link that opened the dialog when one was caught, or the
        // configured logoutUrl otherwise.
        webView.loadUrl((!isNullOrEmpty(logoutRequestUrl)) ? logoutRequestUrl : logoutUrl);
    }

    /**
     * Button3 click (Exit dialog)
     * @param view
     */
    public void ButtonExit3Click(View view) {
        if (debugEnabled)  Log.i("WSK:OnlineGameActivity", "Exit button: Close");
        if (exitDialog != null) {
            exitDialog.dismiss();
        }
        // Close leads to the About box in exit mode when aboutOnExit is on, and finishes the
        // activity when it is off.
        if (!handleBackExit()) {
            finish();
        }
    }

    /**
     * With again false, the check runs once per install, using the lang_checked flag held in
     * memory and in appPrefs. With again true, it always runs and saves nothing. A language
     * version is offered only when the system language differs from currentLanguage and some entry
     * in langVersions has that language.
     */
    public void checkLanguages(boolean again) {
        if (debugEnabled)  Log.i("WSK:OnlineGameActivity", "Checking languages... again:" + again);

        if (!languageChecked && !again) {
            languageChecked = appPrefs.getBoolean("lang_checked", false);
            if (debugEnabled)  Log.i("WSK:OnlineGameActivity", "languageChecked=" + languageChecked);
        }

        if (languageChecked && !again) {
            if (debugEnabled)  Log.i("WSK:OnlineGameActivity", "Already checked!");
        }
        else {
            String curLang = Locale.getDefault().getLanguage().toLowerCase();
            if (debugEnabled)  Log.i("WSK:OnlineGameActivity", "System language: " + curLang);

            // Every entry is checked and the last one with a matching language wins.
            if (!curLang.equals(currentLanguage)) {
                LangVersion ver = null;
                Iterator iter = langVersions.iterator();
                while (iter.hasNext()) {
                    LangVersion cur = (LangVersion)iter.next();
                    if (curLang.equals(cur.lang)) {
                        ver = cur;
                    }
                }
                if (ver != null) {
                    if (debugEnabled)  Log.i("WSK:OnlineGameActivity", "Suitable version: " + ver.title);
                    langVersion = ver;
                    // Dialog 201 is built from langVersion, so langVersion must be set before the
                    // call.
                    showDialog(201);
                }
            }

            if (!again) {
                languageChecked = true;
                try {
                    SharedPreferences.Editor e = appPrefs.edit();
                    e.putBoolean("lang_checked", true);
                    e.commit();
                }
                catch (Exception e) {
                    Log.d("WSK:OnlineGameActivity", "***** [15] Exception occured: " + e.getMessage());
                }
            }
        }
    }

    private void showLangDialog() {
        showDialog(200);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Ids 200 and 201 are built here. Dialog 201 stays null when the offered version has no
        // message title.
        Dialog result = super.onCreateDialog(id);

        if (result == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            switch (id) {
                case 200:
                    // Language versions dialog
                    ArrayList list = new ArrayList();
                    Iterator iter = langVersions.iterator();
                    while (iter.hasNext()) {
                        LangVersion cur = (LangVersion)iter.next();
                        list.add(cur.title);
                    }
                    builder.setTitle(StringIds.dialog_lang_versions_title);
                    builder.setNegativeButton(StringIds.btn_cancel, null);
                    // Items follow the order of langVersions, so LanguageSelectListener receives
                    // the index of the chosen entry.
                    builder.setItems((String[])list.toArray(new String[0]), new LanguageSelectListener(ValsarexOnlineGameActivity.this));
                    result = builder.create();
                    break;
                case 201:
                    // Language offer dialog
                    if (langVersion != null && langVersion.msgTitle != null && !langVersion.msgTitle.equals("")) {
                        builder.setIcon(android.R.drawable.ic_dialog_info);
                        builder.setTitle(StringIds.dialog_lang_offer_version_title);
                        //	Message
                        builder.setMessage(String.format(getString(StringIds.dialog_lang_offer_version_message), langVersion.msgTitle));
                        //	Positive
                        builder.setPositiveButton(langVersion.title, new LanguageOfferListener(ValsarexOnlineGameActivity.this));
                        builder.setNegativeButton(StringIds.btn_cancel, null);
                        result = builder.create();
                    }
                    break;
            }
        }

        return result;
    }

    /**
     * Gives "" when encoding throws, so a failed value adds an empty parameter to the referrer
     * string.
     */
    private String encodeUrl(String value) {
        String result = "";
        try {
            result =  URLEncoder.encode(value, "UTF-8");
        }
        catch (Exception e) {

        }
        return result;
    }

    /**
     * Opens the store page of another language version with the referrer values as utm parameters.
     * Each value is encoded, and then the whole parameter string is encoded again. For example,
     * extra "x y" gives "utm_source=x+y&…", which is sent as "utm_source%3Dx%2By%26…". When no app
     * handles the market: link, the same query opens on the store website.
     */
    public void openAppLink(LangVersion version) {
        String packageId = version.packageId;
        if (debugEnabled)  Log.i("WSK:OnlineGameActivity", "Open app link for: " + packageId);

        StringBuilder sb = new StringBuilder();
        sb.append("utm_source=").append(encodeUrl(referrerExtra));
        sb.append("&utm_medium=app");
        sb.append("&utm_term=").append(encodeUrl(referrerUrl));
        sb.append("&utm_campaign=").append(encodeUrl(referrerChannel));

        String referrer = encodeUrl(sb.toString());

        try {
            String uri = "market://details?id=" + packageId + "&referrer=" + referrer;
            if (debugEnabled)  Log.i("WSK:OnlineGameActivity", "Open URI: " + uri);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        }
        catch (ActivityNotFoundException anf) {
            // no Market app on this device so open via store's website
            String uri = "http://play.google.com/store/apps/details?id=" + packageId + "&referrer=" + referrer;
            if (debugEnabled)  Log.i("WSK:OnlineGameActivity", "Open URI: " + uri);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        }
    }

    /**
     * Counts clicks on the main image made while the About box is shown.
     */
    private int imageClickCount = 0;

    public void MainImageClick(View view) {
        if (viewState == 2) {
            imageClickCount++;
        }
        if (debugEnabled)  Log.i("WSK:OnlineGameActivity", "Main image clicked: " + imageClickCount);
        // From the tenth About-box click on, each further click there opens the service screen.
        if (imageClickCount >= 10 && viewState == 2) {
            openServiceActivity();
        }
    }

    /**
     * Static, so it can be called with any Context. It sets an inexact hourly alarm on elapsed
     * time that wakes the device and broadcasts to AlarmReceiver, first after one hour. Setting it
     * again with an equal PendingIntent replaces the earlier alarm rather than adding another.
     */
    public static void setupRepeatedAlarm(Context c) {
        Log.i("WSK:OnlineGameActivity", "{SetupRepeatedAlarm}");
        try {
            AlarmManager alarmManager = (AlarmManager)c.getSystemService(Context.ALARM_SERVICE);
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, AlarmManager.INTERVAL_HOUR, AlarmManager.INTERVAL_HOUR, PendingIntent.getBroadcast(c, 0, new Intent(c, AlarmReceiver.class), 0));
        }
        catch (Exception e) {
            Log.e("WSK:OnlineGameActivity", "EXCEPTION: " + e.getMessage());
            Log.w("WSK:OnlineGameActivity", "WARNING: Problem setting up repeated alarm!");
            e.printStackTrace();
        }
    }

    /**
     * Enables BootReceiver at run time without killing the app; failures are only logged.
     */
    private void enableBootReceiver() {
        if (debugEnabled)  Log.i("WSK:OnlineGameActivity", "{EnableBootReceiver}");
        try {
            ComponentName receiver = new ComponentName(this, BootReceiver.class);
            PackageManager pm = getPackageManager();
            pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        }
        catch (Exception e) {
            Log.e("WSK:OnlineGameActivity", "EXCEPTION: " + e.getMessage());
            Log.w("WSK:OnlineGameActivity", "WARNING: Problem activating boot receiver!");
            e.printStackTrace();
        }
    }

    /**
     * Request code 300 routes the result to the debug and test-subscription branches of
     * onActivityResult.
     */
    private void openServiceActivity() {
        startActivityForResult(new Intent(this, ServiceActivity.class), 300);
    }
}
