/*
 * Shared base for Robolectric tests of MainActivity. A subclass first calls start(), or launch()
 * to keep the stored referrer as it is. Either one builds the activity through setup(), keeps the
 * controller and activity in fields and runs one second of main-looper time. The other helpers
 * read the WebView, views and toasts through those fields, so they only work after a launch.
 */
package net.valsarex.onlinegame;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebViewClient;

import java.time.Duration;

import net.valsarex.onlinegamewithbilling.MainActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Starts the app as its launcher does and reads what it shows. */
public abstract class GameTestBase {
    protected static final String MAIN_URL = "http://game.example/start?channelId=1&partnerUrl=game.example";

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    protected Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app's own preferences file, where the referrer and the game's cookies are kept. */
    protected SharedPreferences appPrefs() {
        // The package name plus _preferences is the file name PreferenceManager's default
        // preferences use. It is reopened from the application on every call.
        return context().getSharedPreferences(context().getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /** Starts the app with a referrer channel already stored, so no referrer wait runs. */
    protected MainActivity start() {
        // A missing or empty value counts as unset. A channel the test stored beforehand is kept
        // as it is.
        if (appPrefs().getString("referrer_channel", "").equals("")) {
            appPrefs().edit().putString("referrer_channel", "1").commit();
        }
        return launch();
    }

    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Only tasks due within the first virtual second run here; later timers stay queued until
        // the test idles further.
        idleFor(1000);
        return activity;
    }

    protected void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected String loaded() {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    protected WebViewClient client() {
        return shadowOf(activity.webView).getWebViewClient();
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        // Zero-length idling runs only tasks already due, such as those the click posted.
        idleFor(0);
    }

    protected boolean shown(int id) {
        return activity.findViewById(id).isShown();
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
