/*
 * Tests the purchase screen against the installed billing store: item listing, busy and cancel
 * toasts, purchase errors, inventory retries and delivery. Each test installs the store first,
 * then opens the screen through open. open fills the same extras the game passes and waits until
 * items load or the screen finishes. Toasts and result codes are the outcomes checked, and the
 * network is switched off through the connectivity shadow to force the offline paths.
 */
package net.a.billing;

import static net.a.billing.BillingHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;

import net.app.billing.util.Purchase;
import net.valsarex.onlinegamewithbilling.ValsarexOnlineGamePurchaseActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The purchase screen on Google Play's billing service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseScreenTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private BillingServiceStandIn store;

	@Before
	public void installStore() {
		store = BillingHost.install();
	}

	// The screen as BillingGameActivity.openPurchaseScreen() opens it (the billing key stays hidden: "").
	private PurchaseActivity open() {
		Intent i = new Intent(app, ValsarexOnlineGamePurchaseActivity.class);
		i.putExtra("title", "Purchase");
		i.putExtra("app_name", "Game");
		i.putExtra("icon", R.drawable.ic_launcher);
		i.putExtra("items", app.getString(R.string.purchase_items));
		i.putExtra("key", "");
		i.putExtra("extra", "42##market##abc");
		i.putExtra("action_text", "");
		i.putExtra("action_notify", "");
		i.putExtra("action_url", "");
		i.putExtra("action_last", "");
		i.putExtra("log_enabled", true);
		i.putExtra("other_disabled", "1");
		Bundle notify = new Bundle();
		notify.putString("valsarex_url", "");	// no API to report to: markFinished finishes at once
		notify.putString("app_name", app.getPackageName());
		i.putExtra("notify", notify);
		i.putExtra("debug", false);
		PurchaseActivity a = Robolectric.buildActivity(ValsarexOnlineGamePurchaseActivity.class, i).setup().get();
		// The inventory query finishes on billing threads, so open waits until items arrive or the
		// screen closes after failing.
		await(() -> a.items.size() > 0 || a.isFinishing());
		return a;
	}

	private static String purchaseJson(String sku, String token) {
		// developerPayload equals the extra handed to the screen in open.
		return "{\"orderId\":\"GPA.1\",\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\",\"developerPayload\":\"42##market##abc\"}";
	}

	private static void click(PurchaseActivity a, int position) {
		((ListView) a.findViewById(R.id.menuPurchaseListView)).performItemClick(null, position, position);
	}

	private static void assertToast(PurchaseActivity a, int textId) {
		assertEquals(a.getString(textId), ShadowToast.getTextOfLatestToast());
	}

	private static int result(PurchaseActivity a) {
		return shadowOf(a).getResultCode();
	}

	private ConnectivityManager network() {
		return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	@Test
	public void listsTheItemsAndAnUnpaidPurchaseIsCanceled() {
		PurchaseActivity a = open();
		assertEquals(View.VISIBLE, a.findViewById(R.id.paItemsListRow).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.paWaitRow).getVisibility());
		ListView list = (ListView) a.findViewById(R.id.menuPurchaseListView);
		assertEquals(2, list.getAdapter().getCount());	// "#Retired pack" left out
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("500 gold", ((TextView) row.findViewById(R.id.paItemTitle)).getText().toString());
		TextView price = (TextView) row.findViewById(R.id.paItemPrice);
		assertEquals("$3.99", price.getText().toString());
		// The expected color is parsed from the same resource string, so the comparison is between
		// int colors.
		assertEquals(Color.parseColor(a.getString(R.string.pa_color_item_subtitle)), price.getCurrentTextColor());

		click(a, 1);	// the store's purchase screen opens for gold_500
		// A second click while the first purchase flow is still open is refused with the busy
		// toast.
		click(a, 0);
		assertToast(a, R.string.pa_billing_busy);
		BillingHost.answerPurchase(store, a);	// and is left unpaid
		// An unpaid answer arrives as a cancel, and the screen stays open for another try.
		assertToast(a, R.string.pa_purchase_cancelled_error);
		assertFalse(a.isFinishing());

		// With the active network removed, a click shows the no-network toast.
		shadowOf(network()).setActiveNetworkInfo(null);
		click(a, 0);
		assertToast(a, R.string.pa_toast_nonetwork);
	}

	@Test
	public void purchaseErrorsAreShownAndUnverifiedPurchasesAreNotDelivered() {
		store.addOwned(purchaseJson("gold_100", "t1"), "c2lnbmF0dXJl");	// does not verify: left out, not consumed
		PurchaseActivity a = open();
		assertEquals(2, a.items.size());
		assertNull(a.progressDialog);

		click(a, 0);	// gold_100
		// gold_100 is still owned, because the unverified purchase was never consumed, so buying
		// it again is refused.
		assertToast(a, R.string.pa_purchase_owned_error);
		// The helper is called directly for gold_999, bypassing the list, with the screen's own
		// listener and extra data; the test expects the unavailable toast.
		a.helper.launchPurchaseFlow(a, "gold_999", 10001, a.purchaseListener, a.extraData);
		assertToast(a, R.string.pa_purchase_unavailable_error);

		store.payNextPurchase(purchaseJson("gold_500", "t2"), "c2lnbmF0dXJl");
		click(a, 1);
		BillingHost.answerPurchase(store, a);	// paid, but the signature does not verify
		// A paid purchase that fails verification ends in the common error, with no dialog left
		// and the screen kept open.
		assertToast(a, R.string.pa_common_purchase_error);
		assertNull(a.progressDialog);
		assertFalse(a.isFinishing());
	}

	@Test
	public void inventoryQueriesAreRetriedThenTheScreenGivesUp() {
		store.setOnline(false);
		PurchaseActivity a = open();
		// With the store offline every retry is spent; the screen then finishes with result code
		// 10005 and the inventory error toast.
		assertEquals(0, a.retriesLeft);
		assertEquals(10005, result(a));
		assertToast(a, R.string.pa_query_inventory_error);
	}

	@Test
	public void deliveryConsumesThePurchaseOrLeavesItOwnedForTheNextVisit() throws Exception {
		String json = purchaseJson("gold_500", "t3");
		store.addOwned(json, "c2lnbmF0dXJl");
		Purchase purchase = new Purchase(json, "c2lnbmF0dXJl");

		PurchaseActivity a = open();
		NetworkInfo online = network().getActiveNetworkInfo();
		shadowOf(network()).setActiveNetworkInfo(null);	// markFinished cannot report it
		// consumePurchase is called directly with the owned purchase, as if it had just been
		// bought.
		a.consumePurchase(purchase);
		await(a::isFinishing);
		// Without a network the report fails: the screen finishes with 10003 and shows both the
		// notify-error and no-network toasts, and the item stays owned so the second screen can
		// deliver it.
		assertEquals(10003, result(a));
		assertToast(a, R.string.pa_notify_error);
		assertTrue(ShadowToast.showedToast(a.getString(R.string.pa_toast_nonetwork)));

		shadowOf(network()).setActiveNetworkInfo(online);
		PurchaseActivity b = open();
		b.consumePurchase(purchase);
		await(b::isFinishing);
		// Online, delivery finishes with 10000 and a result Intent carrying the SKU, the purchase
		// json and an extra Bundle, while itemTitle holds the listed title.
		assertEquals(10000, result(b));
		Intent data = shadowOf(b).getResultIntent();
		assertEquals("gold_500", data.getStringExtra("item"));
		assertEquals(json, data.getStringExtra("purchase"));
		assertEquals("500 gold", b.itemTitle);
		assertNotNull(data.getBundleExtra("extra"));
	}
}
