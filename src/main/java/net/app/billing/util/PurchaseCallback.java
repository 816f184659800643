package net.app.billing.util;

/** Told on the UI thread when a purchase flow ends; purchase is set when it was bought (verified or not). */
public interface PurchaseCallback {
	void onPurchaseFinished(IabResult result, Purchase purchase);
}
