/*
 * Checks that IabHelper rejects every purchase whose signature cannot be verified with its key,
 * both for owned items found by an inventory query and for a fresh purchase flow. helper runs
 * startSetup and waits for success. inventory queries gold_100 with details. buy launches a flow
 * with request code 7 and feeds the store's answer straight to handleActivityResult.
 */
package net.app.billing.util;

import static net.a.billing.BillingHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.android.vending.billing.BillingServiceStandIn;

import java.util.Arrays;

import net.a.billing.BillingHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The helper's rule: a purchase counts only when its signature verifies with the key it was handed. */
@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {

	private static final String SIGNATURE = "c2lnbmF0dXJl";

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit creates a new instance per test, so each test gets a freshly installed store before
	 * any helper binds.
	 */
	private final BillingServiceStandIn store = BillingHost.install();

	private static String purchaseJson(String sku, String token) {
		return "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\"}";
	}

	private IabHelper helper(String key) {
		IabHelper helper = new IabHelper(app, key);
		// One-element arrays let the lambdas keep the callback result for the waiting code.
		IabResult[] setup = new IabResult[1];
		helper.startSetup(result -> setup[0] = result);
		await(() -> setup[0] != null);
		assertTrue(setup[0].isSuccess());
		return helper;
	}

	private Inventory inventory(String key) {
		Inventory[] found = new Inventory[1];
		helper(key).queryInventoryAsync(true, Arrays.asList("gold_100"), (result, inventory) -> found[0] = inventory);
		await(() -> found[0] != null);
		return found[0];
	}

	private Object[] buy(IabHelper helper, Activity activity, String sku) {
		Object[] outcome = new Object[2];
		helper.launchPurchaseFlow(activity, sku, 7, (result, purchase) -> {
			outcome[0] = result;
			outcome[1] = purchase;
		}, "payload");
		assertTrue(helper.isAsyncInProgress());
		// The request code matches the one passed to launchPurchaseFlow, and the call is expected
		// to return true.
		assertTrue(helper.handleActivityResult(7, Activity.RESULT_OK, store.finishPurchase()));
		return outcome;
	}

	@Test
	public void noPurchaseVerifiesWithTheEmptyOrABrokenKey() {
		store.addOwned(purchaseJson("gold_100", "t1"), SIGNATURE);
		Activity activity = Robolectric.setupActivity(Activity.class);

		// the app's own (empty) key, a key that is not Base64, and Base64 that is no RSA key
		for (String key : new String[] { "", "not-base64", "bm90IGEga2V5" }) {
			Inventory inventory = inventory(key);
			assertNull(key, inventory.getPurchase("gold_100"));
			// SKU details still load, so only the purchase is dropped, not the whole query.
			assertEquals("$0.99", inventory.getSkuDetails("gold_100").getPrice());

			store.payNextPurchase(purchaseJson("gold_500", "t2"), SIGNATURE);
			Object[] outcome = buy(helper(key), activity, "gold_500");
			// For every key the purchase result is expected to carry response -1003 and no
			// Purchase.
			assertEquals(key, -1003, ((IabResult) outcome[0]).getResponse());
			assertNull(key, outcome[1]);
			// the store holds the paid item; it is freed so that the next key can buy it
			assertEquals(0, store.consumePurchase(3, app.getPackageName(), "t2"));
		}
	}
}
