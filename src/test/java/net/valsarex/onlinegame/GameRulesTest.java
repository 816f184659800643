/*
 * Tests the rules under the game's jobs one at a time: the host check in sanitizeUrl, cookie
 * decoding in onPageFinished, the filters AnalyticsReceiver applies to referrers, and the reminder
 * schedule in AlarmReceiver. Receivers are called directly through onReceive, and results are read
 * back from the app and AlarmReceiver preferences.
 */
package net.valsarex.onlinegame;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import net.valsarex.onlinegame.util.AlarmReceiver;
import net.valsarex.onlinegame.util.AnalyticsReceiver;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on: URL sanitizing, cookie parsing, referrer filters, alarm periods. */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest extends GameTestBase {

    @Test
    public void sanitizeUrlKeepsPlainHostsAndFallsBackToDefault() {
        ValsarexOnlineGameActivity game = start();
        // The scheme and trailing slash are stripped, leaving the bare host.
        assertEquals("abc.de", game.sanitizeUrl("http://abc.de/"));
        assertEquals("www.abc.de", game.sanitizeUrl("www.abc.de"));
        // A host with no dot, with a path or with a hyphen falls back to the default host; null
        // stays null.
        assertEquals("game.example", game.sanitizeUrl("localhost"));
        assertEquals("game.example", game.sanitizeUrl("abc.de/path"));
        assertEquals("game.example", game.sanitizeUrl("a-b.de"));
        assertEquals(null, game.sanitizeUrl(null));
    }

    @Test
    public void cookiesAreDecodedAndALogoutClearsLoginAndUid() {
        start();
        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie("http://game.example/", "PHPSESSID=s1");
        cookies.setCookie("http://game.example/", "login=b%40b");
        client().onPageFinished(activity.webView, "http://game.example/a");
        assertEquals("b@b", appPrefs().getString("game_login", ""));
        // With no uid cookie, game_uid is stored as empty rather than left unset.
        assertEquals("", appPrefs().getString("game_uid", "x"));

        cookies.removeAllCookie();
        cookies.setCookie("http://game.example/", "other=1");
        client().onPageFinished(activity.webView, "http://game.example/b");
        // When the session and login cookies are gone but other cookies remain, both stored values
        // are cleared.
        assertEquals("", appPrefs().getString("game_session", "x"));
        assertEquals("", appPrefs().getString("game_login", "x"));

        cookies.setCookie("http://game.example/", "login=J%C3%BCrgen");
        client().onPageFinished(activity.webView, "http://game.example/d");
        // Multi-byte escapes decode as UTF-8 into one character, while a lone % that cannot decode
        // is kept as it stands.
        assertEquals("J\u00fcrgen", appPrefs().getString("game_login", ""));
        cookies.setCookie("http://game.example/", "login=100%");
        client().onPageFinished(activity.webView, "http://game.example/e");
        assertEquals("100%", appPrefs().getString("game_login", ""));

        appPrefs().edit().putString("game_login", "kept").commit();
        cookies.removeAllCookie();
        client().onPageFinished(activity.webView, "http://game.example/c");
        // With no cookies at all the stored login is left as it was, unlike the case above where
        // other cookies were present.
        assertEquals("kept", appPrefs().getString("game_login", ""));
    }

    private SharedPreferences receiveReferrer(String referrer) {
        appPrefs().edit().clear().commit();
        new AnalyticsReceiver().onReceive(context(), new Intent().putExtra("referrer", referrer));
        return appPrefs();
    }

    @Test
    public void referrerFiltersRejectNonDigitsAndReplaceAppbrainAndKeepOldValues() {
        // A campaign or a source that is not all digits leaves no channel stored.
        assertEquals("", receiveReferrer("utm_campaign=abc&utm_source=5").getString("referrer_channel", ""));
        assertEquals("", receiveReferrer("utm_campaign=7&utm_source=x1").getString("referrer_channel", ""));
        SharedPreferences prefs = receiveReferrer("utm_campaign=appbrain&utm_source=9&utm_term=other.example");
        // An appbrain campaign is replaced with channel 216, the extra is emptied and the partner
        // host falls back to the default.
        assertEquals("216", prefs.getString("referrer_channel", ""));
        assertEquals("", prefs.getString("referrer_extra", "x"));
        assertEquals("game.example", prefs.getString("referrer_url", ""));

        appPrefs().edit().putString("referrer_channel", "3").putString("referrer_extra", "4").commit();
        new AnalyticsReceiver().onReceive(context(), new Intent().putExtra("referrer", "utm_campaign=8&utm_source=8"));
        // Once a channel and an extra are stored, a later referrer does not overwrite them.
        assertEquals("3", appPrefs().getString("referrer_channel", ""));
    }

    @Test
    public void remindersFollowTheTwoTwoThreeFourDayPeriodsThenStop() {
        long[] periods = { AlarmReceiver.PERIOD1, AlarmReceiver.PERIOD2, AlarmReceiver.PERIOD3, AlarmReceiver.PERIOD4 };
        assertEquals(2 * 86400000L, periods[1]);
        assertEquals(4 * 86400000L, periods[3]);
        SharedPreferences alarm = context().getSharedPreferences("AlarmReceiver", Context.MODE_PRIVATE);
        // Each index gets two receiver calls: one an hour short of its period, which must keep the
        // index, and one exactly at it, which advances it.
        for (int index = 0; index < 5; index++) {
            // Index 4 has no period of its own, and even thirty days later it is expected to stay
            // at 4.
            long period = index < 4 ? periods[index] : 30 * 86400000L;
            long now = System.currentTimeMillis();
            alarm.edit().putInt("ar_index", index).putLong("ar_alarmed", now - period + 3600000L).commit();
            new AlarmReceiver().onReceive(context(), new Intent());
            assertEquals(index, alarm.getInt("ar_index", -1));
            alarm.edit().putLong("ar_alarmed", now - period).commit();
            new AlarmReceiver().onReceive(context(), new Intent());
            assertEquals(index < 4 ? index + 1 : index, alarm.getInt("ar_index", -1));
        }
        assertEquals(4, alarm.getInt("ar_msg", -1));
    }
}
