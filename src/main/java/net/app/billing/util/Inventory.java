/*
 * Two maps keyed by SKU, filled by IabHelper on its worker thread and handed to the UI once the
 * query is complete.
 */
package net.app.billing.util;

import java.util.HashMap;
import java.util.Map;

import net.billing.inventory.SkuDetails;

/**
 * What an inventory query found: the details of the SKUs asked for and the (verified) purchases
 * the user owns, both by SKU.
 */
public class Inventory {

	final Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
	public final Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

	/**
	 * Entries whose SKU both inventories hold take the other's value.
	 */
	public void merge(Inventory other) {
		skuMap.putAll(other.skuMap);
		purchaseMap.putAll(other.purchaseMap);
	}

	/**
	 * Both getters return null for a SKU that is not present.
	 */
	public SkuDetails getSkuDetails(String sku) {
		return skuMap.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchaseMap.get(sku);
	}
}
