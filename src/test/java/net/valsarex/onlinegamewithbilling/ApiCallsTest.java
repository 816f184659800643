/*
 * Tests MainActivity's calls to a local ValsaRex API server on port 18480: the install or update
 * report, opening the purchase screen from the payment URL, handing a store purchase to the
 * server, and the purchase log with its retry. Each test starts a fresh server, runs AsyncTask
 * background work inline and stores a referrer, so launch() goes straight on. launch() then runs
 * 11 virtual seconds so the registration timer fires. Payment starts through the WebView client's
 * shouldOverrideUrlLoading, using the PHPSESSID cookie set on internalUrl as the session, and
 * server.failing switches failures on and off between steps.
 */
package net.valsarex.onlinegamewithbilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.CookieManager;

import java.time.Duration;

import com.android.vending.billing.BillingServiceStandIn;

import net.a.billing.BillingHost;
import net.a.billing.PurchaseActivity;
import net.app.billing.util.Purchase;
import net.valsarex.apiserver.ValsarexApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** App registration, payment, delivery and the purchase log against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ApiCallsTest {

	private ValsarexApiServer server;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		server = ValsarexApiServer.start(18480);
		// tasks run their background part at once; their results still wait for the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// a stored referrer skips the first-run wait
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences(
				"net.valsarex.onlinegamewithbilling_preferences", Context.MODE_PRIVATE);
		// Channel 7 and extra x come back in the purchase intent's extra, as in 42##7##x.
		prefs.edit().putString("referrer_channel", "7").putString("referrer_extra", "x").commit();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static void idleFor(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** Starts the app as a launcher would and lets the 10 s registration timer run. */
	private MainActivity launch() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		idleFor(11);
		return a;
	}

	private static void pay(MainActivity a) {
		// the game page's link to the payment URL
		shadowOf(a.webView).getWebViewClient().shouldOverrideUrlLoading(a.webView, a.getString(R.string.payment_url));
		// Runs what the override posted, such as the result of its API task.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void job15RegistersOncePerVersionAndRetries() {
		MainActivity a = launch();
		// regapp is expected to hold versionName-versionCode; for example versionName 1.0 with
		// versionCode 1 gives 1.0-1.
		String version = a.versionName + "-" + a.versionCode;
		assertEquals(1, server.registrations.size());
		assertEquals("install", server.registrations.get(0).get("action"));
		assertEquals(a.getPackageName(), server.registrations.get(0).get("package_name"));
		assertEquals(version, prefs.getString("regapp", ""));

		launch();
		// When regapp already equals the current version, a second launch sends nothing and the
		// count stays at one.
		assertEquals(1, server.requests);

		// An older stored version turns the next report into update instead of install.
		prefs.edit().putString("regapp", "0.9-1").commit();
		server.failing = true;
		launch();
		// The failed request still counts, and regapp keeps the old value, so the report is
		// retried.
		assertEquals(2, server.requests);
		assertEquals("0.9-1", prefs.getString("regapp", ""));
		server.failing = false;
		// The retry only has to happen within two virtual minutes; its exact delay is not checked.
		idleFor(120);
		assertEquals("update", server.registrations.get(1).get("action"));
		assertEquals(version, prefs.getString("regapp", ""));
	}

	private IntentForResult openPurchaseScreen(MainActivity a) {
		// abc123 is the session that addUser registers, so the server answers with uid 42.
		CookieManager.getInstance().setCookie(a.internalUrl, "PHPSESSID=abc123");
		pay(a);
		return shadowOf(a).getNextStartedActivityForResult();
	}

	@Test
	public void job18PaymentOpensPurchaseScreenForSessionUser() {
		server.addUser("abc123", "42");
		MainActivity a = launch();
		IntentForResult started = openPurchaseScreen(a);
		assertEquals(101, started.requestCode);
		assertEquals(ValsarexOnlineGamePurchaseActivity.class.getName(), started.intent.getComponent().getClassName());
		// The extra joins uid, referrer channel and referrer extra with ##: 42, 7 and x give
		// 42##7##x.
		assertEquals("42##7##x", started.intent.getStringExtra("extra"));
	}

	@Test
	public void paymentWithoutSessionOrServerFallsBack() {
		MainActivity a = launch();
		String noSession = a.getString(R.string.toast_purchase_no_session);
		// Clears the PHPSESSID cookie, so no session can be read.
		CookieManager.getInstance().removeAllCookies(null);
		pay(a);
		assertTrue(ShadowToast.showedToast(noSession));
		// Without a session the WebView goes back to mainUrl.
		assertEquals(a.mainUrl, shadowOf(a.webView).getLastLoadedUrl());

		// server failing, a user not known as old: only the toast
		ShadowToast.reset();
		server.failing = true;
		// null means no activity was started for a result.
		assertNull(openPurchaseScreen(a));
		assertTrue(ShadowToast.showedToast(noSession));

		// once the server has said the user is old, a failure opens the other payments
		server.failing = false;
		// addUser returns the user's map, so putting old=1 marks the user as old. The successful
		// call that follows is how the app learns this before the next failure.
		server.addUser("abc123", "42").put("old", "1");
		openPurchaseScreen(a);
		server.failing = true;
		assertNull(openPurchaseScreen(a));
		assertEquals(a.getString(R.string.purchase_other_payments_url), shadowOf(a.webView).getLastLoadedUrl());
	}

	@Test
	public void job20PurchaseIsReportedConsumedAndItsOrderLoadedOrLeftForNextVisit() throws Exception {
		server.addUser("abc123", "42");
		MainActivity a = launch();
		IntentForResult started = openPurchaseScreen(a);
		BillingServiceStandIn store = BillingHost.install();
		// consumePurchase matches on the token t7; gold_100 is one of the store's catalog items.
		String json = "{\"orderId\":\"GPA.7\",\"productId\":\"gold_100\",\"purchaseToken\":\"t7\"}";
		store.addOwned(json, "c2ln");
		// the store's purchase is handed to the screen (the hidden key verifies none)
		PurchaseActivity screen = Robolectric.buildActivity(ValsarexOnlineGamePurchaseActivity.class, started.intent).setup().get();
		// Waits until the screen has loaded its items from the store before consuming.
		BillingHost.await(() -> screen.items.size() > 0);
		screen.consumePurchase(new Purchase(json, "c2ln"));
		BillingHost.await(screen::isFinishing);
		assertEquals(json, server.purchases.get(0).get("purchase"));
		assertEquals(10000, shadowOf(screen).getResultCode());
		// The screen was built on its own rather than started by MainActivity, so its result is
		// handed to MainActivity by hand.
		shadowOf(a).receiveResult(started.intent, 10000, shadowOf(screen).getResultIntent());
		assertEquals("http://game.example/order/1", shadowOf(a.webView).getLastLoadedUrl());

		// With the server failing, the screen ends with 10003, and the activity shows the
		// not-consumed dialog instead of an order page.
		server.failing = true;
		PurchaseActivity again = Robolectric.buildActivity(ValsarexOnlineGamePurchaseActivity.class, started.intent).setup().get();
		BillingHost.await(() -> again.items.size() > 0);
		again.consumePurchase(new Purchase(json, "c2ln"));
		BillingHost.await(again::isFinishing);
		assertEquals(10003, shadowOf(again).getResultCode());
		shadowOf(a).receiveResult(started.intent, 10003, shadowOf(again).getResultIntent());
		assertEquals(a.getString(R.string.dialog_not_consumed_purchase_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void job21PurchaseLogIsSentAndRetriedAfterAMinute() {
		server.addUser("abc123", "42");
		MainActivity a = launch();
		IntentForResult started = openPurchaseScreen(a);
		int before = server.requests;
		server.failing = true;
		// Even a canceled result carries the log extra, and it is sent all the same.
		shadowOf(a).receiveResult(started.intent, Activity.RESULT_CANCELED, new Intent().putExtra("log", "item bought"));
		shadowOf(Looper.getMainLooper()).idle();
		// Exactly one more request: the failed log send.
		assertEquals(before + 1, server.requests);
		server.failing = false;
		// Nothing is logged at 59 s, and the 60th second brings the retry, so the delay is one
		// minute of virtual time.
		idleFor(59);
		assertTrue(server.logs.isEmpty());
		idleFor(1);
		assertEquals("item bought", server.logs.get(0).get("log"));
	}
}
