/*
 * Gives Robolectric tests an installed Google Play billing service. install makes the bind intent
 * resolve and bind to the returned store. answerPurchase sends the store's finished purchase back
 * to the activity that launched it, and await pumps the main looper while billing threads work.
 * Call install before any helper binds.
 */
package net.a.billing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * The Robolectric host's side of Google Play's billing service: what an installed store app
 * gives the app. Used by the tests and by the start launcher.
 */
public final class BillingHost {

	private BillingHost() {
	}

	/** Installs the store: its billing service resolves, and binding it gives the stand-in's binder. */
	public static BillingServiceStandIn install() {
		Application app = RuntimeEnvironment.getApplication();
		BillingServiceStandIn store = new BillingServiceStandIn(app);
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ComponentName name = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = name.getPackageName();
		info.serviceInfo.name = name.getClassName();
		// Makes the bind intent resolve to the service; the next call then hands store to whoever
		// binds that intent.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, store);
		return store;
	}

	/** The store's purchase screen, opened by activity, closes: its answer goes back to activity. */
	public static void answerPurchase(BillingServiceStandIn store, Activity activity) {
		Intent answer = store.finishPurchase();
		if (answer == null) return;
		// A missing RESPONSE_CODE defaults to 6, so only an explicit 0 becomes RESULT_OK and
		// anything else arrives as a cancel.
		int resultCode = answer.getIntExtra("RESPONSE_CODE", 6) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
		// Delivered with the request code of the last intent sender the activity started, so the
		// answer reaches that purchase flow.
		shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, resultCode, answer);
	}

	/** Runs the UI thread until done holds (billing work runs on threads of its own); 5 s at most. */
	public static void await(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			// Fails the test once five seconds pass; the short sleep gives background threads time
			// between checks.
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
