/*
 * Drives the game activity through GameTestBase helpers to check where in-game links go, how login
 * cookies carry over to the next start, and the language-version offers. It also covers the hidden
 * service screen, install referrer handling, reminder alarms and periodic cache cleaning. Links
 * are fed straight to the WebView client's shouldOverrideUrlLoading, and outcomes are read from
 * started intents, loaded URLs and toasts. The default locale is reset after each test because
 * some tests switch it to pick a language.
 */
package net.valsarex.onlinegame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;

import java.util.Locale;

import net.valsarex.onlinegame.util.AlarmReceiver;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Links, cookies, language versions, the service screen, referrer, alarms, cache. */
@RunWith(RobolectricTestRunner.class)
public class GameLinksTest extends GameTestBase {

    @After
    public void resetLocale() {
        Locale.setDefault(Locale.US);
    }

    @Test
    public void linksInsideTheGameGoWhereTheyBelong() {
        start();
        click(ViewIds.buttonMenuPlay);
        client().shouldOverrideUrlLoading(activity.webView, "http://partners.example/offer");
        // A partner link is not opened as given; the test expects the more-games URL with channel
        // 1 and the default partner host.
        assertEquals("http://games.example/more?channel=1&extra=&partner=game.example", loaded());

        client().shouldOverrideUrlLoading(activity.webView, "sms:123?body=Hi%20there");
        Intent sms = shadowOf(activity).getNextStartedActivity();
        // The body query parameter is moved, URL-decoded, into sms_body, leaving only the number
        // in the data URI.
        assertEquals("sms:123", sms.getDataString());
        assertEquals("Hi there", sms.getStringExtra("sms_body"));

        client().shouldOverrideUrlLoading(activity.webView, "http://other.example/page");
        // A link to another host leaves the game as a started activity carrying that URL.
        assertEquals("http://other.example/page", shadowOf(activity).getNextStartedActivity().getDataString());

        client().shouldOverrideUrlLoading(activity.webView, "http://game.example/payment");
        // With no login stored, the payment link is answered with a toast, read after the looper
        // idles.
        idleFor(0);
        assertEquals("Log in to the game first", toast());

        client().shouldOverrideUrlLoading(activity.webView, "http://game.example/logout?from=menu");
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        // The first button just dismisses the exit dialog, and the same logout link then asks
        // again.
        exit.findViewById(ViewIds.dialog_exit_btn1).performClick();
        assertFalse(exit.isShowing());
        client().shouldOverrideUrlLoading(activity.webView, "http://game.example/logout?from=menu");
        exit.findViewById(ViewIds.dialog_exit_btn2).performClick();
        // The second button goes through and loads the logout URL in the WebView.
        assertEquals("http://game.example/logout?from=menu", loaded());
        exit.show();
        exit.findViewById(ViewIds.dialog_exit_btn3).performClick();
        assertTrue(shown(ViewIds.buttonAboutExit));
    }

    @Test
    public void cookiesAreKeptAndUsedForQuickLoginOnNextStart() {
        start();
        CookieManager.getInstance().setCookie("http://game.example/", "PHPSESSID=abc123");
        CookieManager.getInstance().setCookie("http://game.example/", "login=bob");
        CookieManager.getInstance().setCookie("http://game.example/", "uid=42");
        client().onPageFinished(activity.webView, "http://game.example/farm");
        // onPageFinished copies the session, login and uid cookies into the app preferences.
        assertEquals("abc123", appPrefs().getString("game_session", ""));
        assertEquals("bob", appPrefs().getString("game_login", ""));
        assertEquals("42", appPrefs().getString("game_uid", ""));
        controller.pause().stop().destroy();

        // Cookies are wiped, so the relaunch must restore them from preferences.
        CookieManager.getInstance().removeAllCookie();
        launch();
        // The stored session turns the start into a quick-login URL, and the three cookies are set
        // again.
        assertEquals("http://game.example/session/abc123?channelId=1&partnerUrl=game.example", loaded());
        String cookies = CookieManager.getInstance().getCookie("http://game.example/");
        assertTrue(cookies.contains("PHPSESSID=abc123") && cookies.contains("login=bob") && cookies.contains("uid=42"));
    }

    @Test
    public void languageVersionsAreOfferedAndListedAndOpenTheirStoreLink() {
        // A German default locale makes the start offer the German version; accepting opens its
        // store link with a referrer.
        Locale.setDefault(Locale.GERMAN);
        start();
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        idleFor(0);
        String link = shadowOf(activity).getNextStartedActivity().getDataString();
        assertTrue(link, link.startsWith("market://details?id=net.valsarex.onlinegame.de&referrer=utm_source%3D%26utm_medium%3Dapp"));

        click(ViewIds.buttonMenuSetup);
        IntentForResult prefs = shadowOf(activity).getNextStartedActivityForResult();
        // After the preferences screen returns 200, a list dialog appears, and its second item
        // opens another version's store link.
        shadowOf(activity).receiveResult(prefs.intent, 200, null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idleFor(0);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString()
                .startsWith("market://details?id=net.valsarex.onlinegame.ru&referrer="));
    }

    @Test
    public void tenTapsOnAboutImageOpenServiceScreenWhoseDebugReturnsToGame() {
        start();
        click(ViewIds.buttonMenuAbout);
        for (int i = 0; i < 9; i++) {
            click(ViewIds.imageSplash);
        }
        // After nine taps no activity has been started for a result; the tenth opens the service
        // screen with request code 300.
        assertEquals(null, shadowOf(activity).peekNextStartedActivityForResult());
        click(ViewIds.imageSplash);
        IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(300, opened.requestCode);

        ServiceActivity service = Robolectric.buildActivity(ServiceActivity.class, opened.intent).setup().get();
        service.findViewById(ViewIds.svc_button_menu).performClick();
        // Choosing the first menu item finishes the service screen with result 301.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idleFor(0);
        assertEquals(301, shadowOf(service).getResultCode());
        assertTrue(service.isFinishing());

        // The result is not carried across on its own here, so the test hands 301 back to the
        // game, which enables debug and shows a toast.
        shadowOf(activity).receiveResult(opened.intent, 301, null);
        assertTrue(activity.debugEnabled);
        assertEquals("Debug is enabled!", toast());
    }

    @Test
    public void installReferrerIsStoredAndCarriedByLinks() {
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_campaign%3D77%26utm_source%3D5%26utm_term%3Dpartner.example");
        // The referrer arrives URL-encoded; the receiver is expected to store campaign 77 as
        // channel, source 5 as extra and the term as partner host, all reused in later links.
        context().sendBroadcast(referrer);
        idleFor(0);
        assertEquals("77", appPrefs().getString("referrer_channel", ""));
        start();
        assertEquals("http://game.example/start?channelId=77&extra=5&partnerUrl=partner.example", loaded());
        click(ViewIds.buttonMenuShare);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://game.example/share?channel=77&extra=5&url=partner.example", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void hourlyAlarmShowsReminderAndIsSetAgainAfterReboot() throws Exception {
        start();
        AlarmManager alarms = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.interval);
        // Backdating the last alarm past PERIOD1 makes the next firing due, so it shows the
        // reminder.
        context().getSharedPreferences("AlarmReceiver", Context.MODE_PRIVATE).edit()
                .putLong("ar_alarmed", System.currentTimeMillis() - AlarmReceiver.PERIOD1 - 1000L).commit();
        // Firing the alarm's PendingIntent runs the receiver as the system would.
        alarm.operation.send();
        idleFor(0);
        NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Your game misses you! Come back and play.",
                shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence("android.text").toString());

        alarms.cancel(alarm.operation);
        assertEquals(null, shadowOf(alarms).getNextScheduledAlarm());
        // After the alarm is cancelled, boot completion is expected to schedule it again.
        context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idleFor(0);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void cacheIsCleanedEveryThirtyMinutesWhenEnabled() {
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("cache_clean", true).commit();
        start();
        // Twenty-nine minutes pass without cleaning; one more minute reaches the thirty-minute
        // mark.
        idleFor(29 * 60 * 1000L);
        assertEquals(null, toast());
        idleFor(60 * 1000L);
        assertEquals("Cache cleared", toast());
        // The toast record is reset so the next check sees only the second cleaning.
        org.robolectric.shadows.ShadowToast.reset();
        idleFor(30 * 60 * 1000L);
        assertEquals("Cache cleared", toast());
    }
}
