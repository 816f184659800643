/*
 * Receives whether billing could be bound and is supported.
 */
package net.app.billing.util;

/** Told on the UI thread when IabHelper.startSetup is done. */
public interface SetupCallback {
	void onSetupFinished(IabResult result);
}
