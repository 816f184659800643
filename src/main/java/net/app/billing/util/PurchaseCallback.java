/*
 * Single callback through which early failures and the store's answer to a purchase flow both
 * arrive.
 */
package net.app.billing.util;

/** Told on the UI thread when a purchase flow ends; purchase is set only when it was bought and its signature verified. */
public interface PurchaseCallback {
	void onPurchaseFinished(IabResult result, Purchase purchase);
}
