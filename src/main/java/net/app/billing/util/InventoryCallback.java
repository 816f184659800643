/*
 * Single callback through which queryInventoryAsync returns both its result and the inventory.
 */
package net.app.billing.util;

/** Told on the UI thread when IabHelper.queryInventoryAsync is done; inventory is null on failure. */
public interface InventoryCallback {
	void onInventoryFinished(IabResult result, Inventory inventory);
}
