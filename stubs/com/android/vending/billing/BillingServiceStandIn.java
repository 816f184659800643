/*
 * Stands for Google Play's in-app billing service (the store app's side of IInAppBillingService,
 * API 3, "inapp" items): a small catalog, the items the user owns and the store's purchase screen.
 * Billing is supported; nothing is owned and a started purchase ends unpaid (user canceled, no
 * purchase data). Only a test's own call gives it an owned purchase (addOwned) or pays the next
 * purchase (payNextPurchase), with data and a signature the test supplies.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingServiceStandIn extends IInAppBillingService.Stub {

	static final int OK = 0;
	static final int USER_CANCELED = 1;
	static final int SERVICE_UNAVAILABLE = 2;
	static final int BILLING_UNAVAILABLE = 3;
	static final int ITEM_UNAVAILABLE = 4;
	static final int DEVELOPER_ERROR = 5;
	static final int ITEM_ALREADY_OWNED = 7;
	static final int ITEM_NOT_OWNED = 8;

	private final Context context;
	// sku -> {title, price}
	private final Map<String, String[]> catalog = new LinkedHashMap<String, String[]>();
	// sku -> {purchase data, signature, purchase token}
	private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
	private boolean online = true;
	private String buyingSku;
	private String[] nextPaid;

	public BillingServiceStandIn(Context context) {
		this.context = context;
		catalog.put("gold_100", new String[] { "100 gold", "$0.99" });
		catalog.put("gold_500", new String[] { "500 gold", "$3.99" });
		catalog.put("gold_retired", new String[] { "#Retired pack", "$9.99" });
	}

	/** The store loses (false) or gets back (true) its connection: queries, buying and consuming fail meanwhile. */
	public synchronized void setOnline(boolean online) {
		this.online = online;
	}

	/** The user owns this purchase (data: the purchase JSON with productId and purchaseToken). */
	public synchronized void addOwned(String data, String signature) {
		own(data, signature);
	}

	/** The next purchase started is paid, and answered with this data and signature. */
	public synchronized void payNextPurchase(String data, String signature) {
		nextPaid = new String[] { data, signature };
	}

	/**
	 * The store's purchase screen closes: the data it returns to the app (RESPONSE_CODE and, when
	 * paid, the purchase), or null when no purchase was started.
	 */
	public synchronized Intent finishPurchase() {
		if (buyingSku == null) return null;
		buyingSku = null;
		Intent answer = new Intent();
		if (nextPaid == null) {
			answer.putExtra("RESPONSE_CODE", USER_CANCELED);
			return answer;
		}
		own(nextPaid[0], nextPaid[1]);
		answer.putExtra("RESPONSE_CODE", OK);
		answer.putExtra("INAPP_PURCHASE_DATA", nextPaid[0]);
		answer.putExtra("INAPP_DATA_SIGNATURE", nextPaid[1]);
		nextPaid = null;
		return answer;
	}

	private void own(String data, String signature) {
		try {
			JSONObject o = new JSONObject(data);
			owned.put(o.getString("productId"), new String[] { data, signature, o.optString("purchaseToken") });
		} catch (JSONException e) {
			throw new IllegalArgumentException("Not purchase data: " + data, e);
		}
	}

	private static Bundle response(int code) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", code);
		return b;
	}

	@Override
	public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
		// Only inapp is accepted here, while the real service also answers OK for subs where
		// subscriptions are supported.
		return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		if (!online) return response(SERVICE_UNAVAILABLE);
		ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
		if (skus == null) return response(DEVELOPER_ERROR);
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skus) {
			String[] item = catalog.get(sku);
			if (item == null) continue;
			try {
				JSONObject o = new JSONObject();
				o.put("productId", sku);
				o.put("type", "inapp");
				o.put("price", item[1]);
				o.put("title", item[0]);
				// The description repeats the title, and price_amount_micros and
				// price_currency_code are left out; the real service returns the product's own
				// description and both price fields.
				o.put("description", item[0]);
				details.add(o.toString());
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		Bundle b = response(OK);
		b.putStringArrayList("DETAILS_LIST", details);
		return b;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!online) return response(SERVICE_UNAVAILABLE);
		if (!catalog.containsKey(sku)) return response(ITEM_UNAVAILABLE);
		if (owned.containsKey(sku)) return response(ITEM_ALREADY_OWNED);
		// developerPayload is ignored, whereas the real service returns it in the purchase data;
		// here the data is exactly what the test passed to payNextPurchase.
		buyingSku = sku;
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("sku", sku);
		Bundle b = response(OK);
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return b;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		if (!online) return response(SERVICE_UNAVAILABLE);
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (Map.Entry<String, String[]> e : owned.entrySet()) {
			skus.add(e.getKey());
			data.add(e.getValue()[0]);
			signatures.add(e.getValue()[1]);
		}
		Bundle b = response(OK);
		b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return b;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		if (!online) return SERVICE_UNAVAILABLE;
		Iterator<String[]> it = owned.values().iterator();
		while (it.hasNext()) {
			String token = it.next()[2];
			if (!token.equals("") && token.equals(purchaseToken)) {
				it.remove();
				return OK;
			}
		}
		return ITEM_NOT_OWNED;
	}
}
