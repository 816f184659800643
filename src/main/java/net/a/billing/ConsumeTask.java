/*
 * Runs a purchase's delivery step in the background, then on the UI thread either consumes the
 * purchase through the activity's helper or ends the screen. All state is read from and written to
 * the activity's fields; the task holds nothing of its own.
 */
package net.a.billing;

import android.os.AsyncTask;
import android.util.Log;

/**
 * Delivers the purchase being consumed: markFinished() runs off the UI thread (the subclass
 * reports the purchase to the API there), then the purchase is consumed through the helper. When
 * markFinished did not finish, the purchase stays owned (InventoryListener consumes it on the next
 * visit) and the screen ends with 10003.
 */
class ConsumeTask extends AsyncTask<Void, Void, Void> {

	final PurchaseActivity activity;

	ConsumeTask(PurchaseActivity activity) {
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		// Set on the UI thread before the background work starts and cleared in onPostExecute, so
		// it is true for exactly the span of the delivery.
		activity.notifying = true;
	}

	@Override
	protected Void doInBackground(Void... params) {
		if(activity.debugEnabled) Log.d("WSK:PurchaseActivity", "Notifying purchase: " + activity.consumingPurchase.getSku());
		activity.log("Notify start");
		activity.markFinished();
		return null;
	}

	@Override
	protected void onPostExecute(Void unused) {
		activity.notifying = false;
		activity.log("Notify finished: " + activity.finished);

		// Both conditions are needed: a finished delivery with no helper also falls through to the
		// error path, leaving the purchase unconsumed.
		if(activity.finished && activity.helper != null) {
			if(activity.debugEnabled) Log.d("WSK:PurchaseActivity", "Notified. Consuming...");
			// The consume result goes to the activity's consumeListener, so the screen's next step
			// is decided there, not here.
			activity.helper.consumeAsync(activity.consumingPurchase, activity.consumeListener);
			return;
		}

		if(activity.debugEnabled) Log.e("WSK:PurchaseActivity", "**** Purchase not delivered; left unconsumed.");
		activity.log("Purchase not consumed!");
		// On this path nothing more is pending, so progress is dismissed before the error toast
		// and the activity closes.
		activity.dismissProgress();
		activity.showToastResource(R.string.pa_notify_error);
		activity.finishWithResult(10003);
		activity.finish();
	}
}
