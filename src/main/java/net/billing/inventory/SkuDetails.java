/*
 * Parses one details JSON object into three strings at construction.
 */
package net.billing.inventory;

import org.json.JSONException;
import org.json.JSONObject;

/** An item's details as the billing service gives them (one JSON object of its DETAILS_LIST). */
public class SkuDetails {

	private final String sku;
	private final String title;
	private final String price;

	public SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		// getString makes productId required: a missing one throws JSONException, which fails the
		// whole inventory query; title and price default to empty strings.
		sku = o.getString("productId");
		title = o.optString("title");
		price = o.optString("price");
	}

	public String getSku() {
		return sku;
	}

	public String getTitle() {
		return title;
	}

	public String getPrice() {
		return price;
	}
}
