/*
 * Runs the whole app once with native graphics and reports its first screen. After launch it polls
 * in two bounded loops, first for a referrer channel and then for a registration at the server.
 * Both loops mix real sleeps, which give other threads time, with main-looper idling, and neither
 * fails when its wait runs out. The server is stopped in finally even if a step throws.
 */
package net.valsarex.onlinegamewithbilling;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import net.a.billing.BillingHost;
import net.valsarex.apiserver.ValsarexApiServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): Robolectric is the host. With the ValsaRex API stand-in up and the
 * store's billing service installed, it launches MainActivity as a launcher would, lets it settle
 * past the referrer wait and the start-page task, prints what the screen shows and saves a
 * screenshot to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        ValsarexApiServer server = ValsarexApiServer.start(18480);
        try {
            BillingHost.install();
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            // Up to 70 rounds of 100 ms real time, about 7 s, ending as soon as referrerChannel is
            // non-empty.
            for (int i = 0; i < 70 && activity.referrerChannel.equals(""); i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Up to 50 rounds of 500 ms looper time each, so up to 25 virtual seconds, well past
            // the registration timer; the loop stops at the first registration.
            for (int i = 0; i < 50 && server.registrations.isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                Thread.sleep(100);
            }
            // Runs whatever the last round's results posted.
            shadowOf(Looper.getMainLooper()).idle();

            View root = activity.getWindow().getDecorView();
            System.out.println("== " + activity.getTitle() + " ==");
            print(root);
            System.out.println("Behind the menu: " + shadowOf(activity.webView).getLastLoadedUrl());
            System.out.println("Reports at the ValsaRex API: " + server.registrations.size());

            // Uses the decor view's laid-out size; the NATIVE graphics mode is what makes draw
            // produce real pixels.
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            // The path is relative to the working directory, and the target folder must already
            // exist or FileOutputStream throws.
            File file = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value 100 has no effect.
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file.getPath());
        }
        finally {
            server.stop();
        }
    }

    private static void print(View view) {
        // isShown is false when the view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        // Buttons and edit fields are TextView subclasses, so their labels print too, tagged with
        // their class name.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
