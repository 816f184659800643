package net.app.billing.util;

import static net.a.billing.BillingHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import com.android.vending.billing.BillingServiceStandIn;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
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

	private final Context app = RuntimeEnvironment.getApplication();
	private final BillingServiceStandIn store = BillingHost.install();

	private static KeyPair keyPair() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		return g.generateKeyPair();
	}

	private static String publicKey(KeyPair pair) {
		return Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP);
	}

	private static String sign(KeyPair pair, String data) throws Exception {
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initSign(pair.getPrivate());
		s.update(data.getBytes(StandardCharsets.UTF_8));
		return Base64.encodeToString(s.sign(), Base64.NO_WRAP);
	}

	private static String purchaseJson(String sku, String token) {
		return "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\"}";
	}

	private IabHelper helper(String key) {
		IabHelper helper = new IabHelper(app, key);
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
		assertTrue(helper.handleActivityResult(7, Activity.RESULT_OK, store.finishPurchase()));
		return outcome;
	}

	@Test
	public void onlyPurchasesSignedForTheKeyCount() throws Exception {
		KeyPair pair = keyPair();
		String key = publicKey(pair);
		String wrongKey = publicKey(keyPair());
		String owned = purchaseJson("gold_100", "t1");
		store.addOwned(owned, sign(pair, owned));

		assertNull(inventory("").getPurchase("gold_100"));
		assertNull(inventory(wrongKey).getPurchase("gold_100"));
		Inventory inventory = inventory(key);
		assertEquals(owned, inventory.getPurchase("gold_100").getOriginalJson());
		assertEquals("$0.99", inventory.getSkuDetails("gold_100").getPrice());

		Activity activity = Robolectric.setupActivity(Activity.class);
		String bought = purchaseJson("gold_500", "t2");
		store.payNextPurchase(bought, sign(pair, bought));
		Object[] outcome = buy(helper(key), activity, "gold_500");
		assertTrue(((IabResult) outcome[0]).isSuccess());
		assertEquals(bought, ((Purchase) outcome[1]).getOriginalJson());

		String second = purchaseJson("gold_retired", "t3");
		store.payNextPurchase(second, sign(pair, second));
		outcome = buy(helper(wrongKey), activity, "gold_retired");
		assertEquals(-1003, ((IabResult) outcome[0]).getResponse());
		assertNull(outcome[1]);
	}
}
