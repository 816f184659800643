/*
 * Receives the consumed purchase together with the service's result for it.
 */
package net.app.billing.util;

/** Told on the UI thread when IabHelper.consumeAsync is done. */
public interface ConsumeCallback {
	void onConsumeFinished(Purchase purchase, IabResult result);
}
