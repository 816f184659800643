/*
 * Exercises the game screen itself: the first-start referrer wait, the browser's wait and error
 * states, the menu entries (more games, share, preferences, about and rating), key handling,
 * rotation and the soft keyboard. Tests start the activity through GameTestBase, click views by
 * ViewIds and feed page events straight to the WebView client. setNetwork toggles connectivity by
 * removing and restoring the active network info it saved the first time. The locale is reset
 * after each test.
 */
package net.valsarex.onlinegame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The menu, About, the browser view and the screen's own behaviour. */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest extends GameTestBase {

    @After
    public void resetLocale() {
        Locale.setDefault(Locale.US);
    }

    /**
     * The first active network seen, kept so setNetwork(true) can put it back after it has been
     * removed.
     */
    private android.net.NetworkInfo network;

    private void setNetwork(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved only once, because after setNetwork(false) the active network would read as null.
        if (network == null) {
            network = cm.getActiveNetworkInfo();
        }
        shadowOf(cm).setActiveNetworkInfo(on ? network : null);
    }

    @Test
    public void firstStartWaitsForReferrerThenLoadsStartPageBehindMenu() throws Exception {
        // The launcher activity is built directly to observe the first start, whose spinner shows
        // while the referrer is awaited.
        controller = Robolectric.buildActivity(net.valsarex.onlinegamewithbilling.MainActivity.class).setup();
        activity = controller.get();
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner instanceof ProgressDialog && spinner.isShowing());
        // a second wait while the first one polls leaves it and the referrer alone
        ReferrerWaitTask second = new ReferrerWaitTask(activity);
        second.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
        idleFor(0);
        // The second wait returns without touching the referrer, while startedFlag is already set.
        assertTrue(activity.startedFlag);
        assertEquals("", appPrefs().getString("referrer_channel", ""));
        // Polls for up to eight seconds (80 × 100 ms) while the first wait's background thread
        // stores the referrer channel.
        for (int i = 0; i < 80 && appPrefs().getString("referrer_channel", "").equals(""); i++) {
            Thread.sleep(100);
        }
        // Extra time and a looper idle let the wait finish on the UI thread, closing the spinner
        // and loading the start page behind the menu.
        Thread.sleep(300);
        idleFor(1000);
        assertEquals("1", appPrefs().getString("referrer_channel", ""));
        assertFalse(spinner.isShowing());
        assertEquals(MAIN_URL, loaded());
        assertTrue(shown(ViewIds.layoutMainMenuList));
        assertFalse(shown(ViewIds.layoutBrowser));
    }

    @Test
    public void playShowsWaitScreenUntilPageFinishesAndErrorScreenWithoutNetwork() {
        start();
        click(ViewIds.buttonMenuPlay);
        assertTrue(shown(ViewIds.layoutBrowserWait));
        // The wait screen gives way to the WebView holder once the page finishes.
        client().onPageFinished(activity.webView, MAIN_URL);
        assertTrue(shown(ViewIds.layoutWebViewHolder));
        assertFalse(shown(ViewIds.layoutBrowserWait));

        setNetwork(false);
        // Without a network, button2 goes to the error screen instead of loading.
        click(ViewIds.button2);
        assertTrue(shown(ViewIds.layoutBrowserError));
        assertTrue(shown(ViewIds.textBrowserError));
        setNetwork(true);
        // Loading a blank page first lets the next check prove that the button loaded the main URL
        // again.
        activity.webView.loadUrl("about:blank");
        click(ViewIds.button2);
        assertEquals(MAIN_URL, loaded());
        assertTrue(shown(ViewIds.layoutBrowserWait));

        // A load error also switches to the error screen; ImageButton01 then reloads, and a
        // finished page clears the error.
        client().onReceivedError(activity.webView, -2, "Host not found", MAIN_URL);
        assertTrue(shown(ViewIds.layoutBrowserError));
        click(ViewIds.ImageButton01);
        client().onPageFinished(activity.webView, MAIN_URL);
        assertTrue(shown(ViewIds.layoutWebViewHolder));
        assertFalse(shown(ViewIds.layoutBrowserError));
    }

    @Test
    public void moreGamesLoadsItsUrlAndChecksLanguageAgain() {
        start();
        // Switching locale after start shows that More checks the language again and offers the
        // German version.
        Locale.setDefault(Locale.GERMAN);
        click(ViewIds.buttonMenuMore);
        assertEquals("http://games.example/more?channel=1&extra=&partner=game.example", loaded());
        assertTrue(shown(ViewIds.layoutWebViewHolder) || shown(ViewIds.layoutBrowserWait));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offer.isShowing());
        assertTrue(shadowOf(offer).getMessage().toString().contains("Deutsch"));
    }

    @Test
    public void shareOpensChooserWithReferrerParameters() {
        start();
        click(ViewIds.buttonMenuShare);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Without a stored referrer the share text uses channel 1 and the default host, with no
        // extra parameter.
        assertEquals("http://game.example/share?channel=1&url=game.example", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void preferencesScreenAndItsResultsAreApplied() {
        start();
        click(ViewIds.buttonMenuSetup);
        IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(100, opened.requestCode);
        Preferences prefs = Robolectric.buildActivity(Preferences.class, opened.intent).setup().get();
        android.preference.Preference clearNow = prefs.findPreference("cache_clean_now");
        // Clearing the cache now finishes the preferences screen with result 100, the same code it
        // was opened with.
        clearNow.getOnPreferenceClickListener().onPreferenceClick(clearNow);
        assertEquals(100, shadowOf(prefs).getResultCode());
        assertTrue(prefs.isFinishing());

        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("font_size", "22").putBoolean("browser_menu", false).commit();
        // The result is delivered between pause and resume, as on a real return; resume then
        // applies the font size and browser-menu settings saved above.
        controller.pause();
        shadowOf(activity).receiveResult(opened.intent, 100, null);
        controller.resume();
        idleFor(0);
        assertEquals("Cache cleared", toast());
        assertEquals(22, activity.webView.getSettings().getDefaultFontSize());
        assertEquals(View.GONE, activity.findViewById(ViewIds.layoutBrowserButtons).getVisibility());
    }

    @Test
    public void aboutShowsInfoAndHighRatingAsksForStoreRating() {
        start();
        click(ViewIds.buttonMenuAbout);
        assertTrue(shown(ViewIds.layoutAboutInfo));
        assertEquals("Version: 1.0", ((TextView) activity.findViewById(ViewIds.textAboutVersion)).getText().toString());
        assertEquals("Developer: Valsarex", ((TextView) activity.findViewById(ViewIds.textAboutDeveloper)).getText().toString());
        assertEquals("http://game.example", ((TextView) activity.findViewById(ViewIds.textAboutSite)).getText().toString());

        // A rating of 3 is stored and acknowledged without asking for a store rating.
        click(ViewIds.buttonRate3);
        assertEquals(3, appPrefs().getInt("rate_value", 0));
        assertTrue(shown(ViewIds.textAboutRateAccepted));
        assertFalse(shown(ViewIds.layoutAboutRateButtons));
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        // A rating of 5 is stored and opens a dialog whose positive button leads to the app's
        // store page.
        activity.rateButtonClick(activity.findViewById(ViewIds.buttonRate5));
        assertEquals(5, appPrefs().getInt("rate_value", 0));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(0);
        assertEquals("market://details?id=net.valsarex.onlinegamewithbilling",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void backAndMenuKeysMoveBetweenMenuAboutAndBrowser() {
        start();
        // From the menu, MENU opens About and BACK returns to the menu.
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        assertTrue(shown(ViewIds.layoutAboutInfo));
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(shown(ViewIds.layoutMainMenuList));

        click(ViewIds.buttonMenuPlay);
        // In the browser, both MENU and BACK return to the menu.
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        assertTrue(shown(ViewIds.layoutMainMenuList));
        click(ViewIds.buttonMenuPlay);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(shown(ViewIds.layoutMainMenuList));

        // BACK on the menu opens About with its exit button, which finishes the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(shown(ViewIds.layoutAboutInfo));
        assertTrue(shown(ViewIds.buttonAboutExit));
        click(ViewIds.buttonAboutExit);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void browserButtonsLoadPagesAndAskForLogin() {
        start();
        click(ViewIds.buttonMenuPlay);
        activity.webView.loadUrl("about:blank");
        click(ViewIds.ImageButton01);
        assertEquals(MAIN_URL, loaded());
        // With no uid stored, ImageButton02 and ImageButton03 show the login toast.
        click(ViewIds.ImageButton02);
        assertEquals("Start the game and log in first", toast());
        // Resetting toasts makes sure the next toast checked is a new one.
        ShadowToast.reset();
        click(ViewIds.ImageButton03);
        assertEquals("Start the game and log in first", toast());

        android.webkit.CookieManager.getInstance().setCookie("http://game.example/", "uid=42");
        client().onPageFinished(activity.webView, "http://game.example/farm");
        // Once a finished page has stored uid 42, ImageButton02 opens that user's page.
        click(ViewIds.ImageButton02);
        assertEquals("http://game.example/user/42", loaded());
        client().onPageFinished(activity.webView, "http://game.example/user/42");
        activity.webView.loadUrl("about:blank");
        // After the blank load, ImageButton04 is expected to bring back the user page that
        // finished last.
        click(ViewIds.ImageButton04);
        assertEquals("http://game.example/user/42", loaded());
        // imageButton1 leaves the browser for the main menu.
        click(ViewIds.imageButton1);
        assertTrue(shown(ViewIds.layoutMainMenuList));
    }

    @Test
    public void rotationKeepsWebViewAndPutsButtonsAtTheSideInLandscape() {
        start();
        click(ViewIds.buttonMenuPlay);
        android.webkit.WebView webView = activity.webView;
        // Switching to landscape qualifiers and sending a configuration change must keep the same
        // WebView, now inside the new holder.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(new Configuration(activity.getResources().getConfiguration()));
        assertSame(webView, activity.webView);
        assertSame(activity.findViewById(ViewIds.layoutWebViewHolder), webView.getParent());
        // The landscape layout is marked by its tag and stacks the browser buttons vertically at
        // the side.
        assertEquals("landscape", activity.findViewById(ViewIds.layoutBrowser).getTag());
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) activity.findViewById(ViewIds.layoutBrowserButtons)).getOrientation());
        assertTrue(shown(ViewIds.layoutBrowserButtons));
    }

    @Test
    public void softKeyboardHidesBrowserButtons() {
        start();
        click(ViewIds.buttonMenuPlay);
        // The root is the parent of layoutMain, whose measured height is halved to mimic an open
        // soft keyboard.
        View root = (View) activity.findViewById(ViewIds.layoutMain).getParent();
        int width = root.getWidth();
        int height = root.getHeight();
        assertTrue(height > 0);
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height / 2, View.MeasureSpec.EXACTLY));
        // At half height the browser buttons hide, and measuring at full height brings them back.
        assertEquals(View.GONE, activity.findViewById(ViewIds.layoutBrowserButtons).getVisibility());
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        assertEquals(View.VISIBLE, activity.findViewById(ViewIds.layoutBrowserButtons).getVisibility());
    }
}
