/*
 * Keeps the purchase JSON and signature exactly as received, since the signature covers that text,
 * and pulls the SKU and token out once at construction.
 */
package net.app.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase as the billing service reports it: the purchase JSON (productId,
 * purchaseToken, ...) and the store's signature over it.
 */
public class Purchase {

	private final String originalJson;
	private final String signature;
	private final String sku;
	private final String token;

	public Purchase(String originalJson, String signature) throws JSONException {
		this.originalJson = originalJson;
		this.signature = signature;
		JSONObject o = new JSONObject(originalJson);
		// optString yields an empty string for an absent key, so a purchase without productId or
		// purchaseToken still builds; only malformed JSON throws.
		sku = o.optString("productId");
		token = o.optString("purchaseToken");
	}

	public String getSku() {
		return sku;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}

	String getToken() {
		return token;
	}
}
