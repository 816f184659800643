/*
 * Drives MainActivity through resumes and activity results and checks how PushManager's status and
 * the device's registration on the hub follow each step. The single test is one ordered sequence:
 * it changes something (a dropped registration, the notify preference, a result), resumes or
 * delivers it, then calls idle() so the main looper and the PushManager thread have both finished
 * before asserting. Status is read from a fresh PushManager each time, so the assertions expect it
 * to come from stored state, not from the instance the activity holds.
 */
package net.valsarex.onlinegame.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.microsoft.windowsazure.messaging.NotificationHub;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.valsarex.onlinegamewithbilling.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Push subscription through the app's resumes, its preference and the service screen. */
@RunWith(RobolectricTestRunner.class)
public class PushManagerTest {
    /**
     * Every registeredTags lookup is keyed by this hub name together with the device handle.
     */
    private static final String HUB = "game-hub";

    @Test
    public void subscriptionFollowsResumePreferenceAndServiceScreen() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        idle();
        // First resume: status 0 -> 1, the hub holds the device's registration without tags.
        assertEquals(1, new PushManager(a).status);
        // Registering with the same sender id is expected to return the handle the app got, which
        // is how the test finds the app's registration.
        String handle = GoogleCloudMessaging.getInstance(a).register("100200300400");
        // An empty list means registered without tags; null, as checked further down, means no
        // registration at all.
        assertEquals(Collections.emptyList(), NotificationHub.registeredTags(HUB, handle));

        // Gone on the hub side: the check on resume registers again.
        assertTrue(NotificationHub.dropRegistration(HUB, handle));
        // pause() then resume() runs onResume again without recreating the activity.
        c.pause().resume();
        idle();
        assertEquals(Collections.emptyList(), NotificationHub.registeredTags(HUB, handle));

        // Notifications off: unregistered, status 2; on again: registered, status 1.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
        prefs.edit().putBoolean("notify", false).commit();
        c.pause().resume();
        idle();
        assertEquals(2, new PushManager(a).status);
        assertNull(NotificationHub.registeredTags(HUB, handle));
        prefs.edit().putBoolean("notify", true).commit();
        c.pause().resume();
        idle();
        assertEquals(1, new PushManager(a).status);
        // Fetched again so the lookup uses whatever handle the device holds after registering
        // anew.
        handle = GoogleCloudMessaging.getInstance(a).register("100200300400");
        assertEquals(Collections.emptyList(), NotificationHub.registeredTags(HUB, handle));

        // Service screen's "test push subscription": subscribed with the tag TEST.
        shadowOf(a).callOnActivityResult(300, 302, null);
        idle();
        assertEquals(Arrays.asList("TEST"), NotificationHub.registeredTags(HUB, handle));
        assertEquals(1, new PushManager(a).status);
        // Takes the activity through to destroy, so nothing of it stays running after the test.
        c.pause().stop().destroy();
    }

    /** Runs the main looper's due tasks, then waits (bounded) until PushManager's thread has run what is queued. */
    private static void idle() throws InterruptedException {
        // idle() runs only tasks already due; delayed ones stay queued.
        shadowOf(Looper.getMainLooper()).idle();
        for (Looper l : ShadowLooper.getAllLoopers()) {
            CountDownLatch done = new CountDownLatch(1);
            // The posted countDown runs only after everything queued before it on that looper, so
            // awaiting it acts as a barrier. Loopers of other threads are skipped, and if post
            // returns false because the looper has quit, nothing is awaited.
            if ("PushManager".equals(l.getThread().getName()) && new Handler(l).post(done::countDown)) {
                // Fails instead of hanging if the thread does not get there within ten seconds.
                assertTrue(done.await(10, TimeUnit.SECONDS));
            }
        }
    }
}
