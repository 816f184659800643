/*
 * Runnable that starts a new SendPurchaseLogTask each time it runs, so the activity can post the
 * same object for immediate sends and for delayed retries.
 */
package net.valsarex.onlinegamewithbilling;

import android.util.Log;

class PurchaseLogRunnable implements Runnable {

	final BillingGameActivity activity;

	// Interface methods //////////////////////////////////////////////////////////////////////////////////////////////
	
	PurchaseLogRunnable(BillingGameActivity a) {
		activity = a;
	}

	@Override
	public void run() {
		if (activity.debugEnabled) {
			Log.d("WSK:OnlineGameActivity", "Task: SendPurchaseLog");
		}
		new SendPurchaseLogTask(activity).execute();
	}

}
