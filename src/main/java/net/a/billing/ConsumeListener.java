/*
 * Receives the result of consuming a purchase and always ends the owning PurchaseActivity with it.
 * On success it copies the SKU, original JSON, signature and the activity's extras bundle into the
 * result intent and reports 10000. On failure it shows an error toast and reports 10003. Either
 * way it then closes the progress dialog and finishes the activity, so the purchase screen never
 * stays open after a consumption attempt.
 */
package net.a.billing;

import android.util.Log;

import net.app.billing.util.ConsumeCallback;
import net.app.billing.util.IabResult;
import net.app.billing.util.Purchase;

class ConsumeListener implements ConsumeCallback {
	
	final PurchaseActivity activity;

	ConsumeListener(PurchaseActivity activity) {
		this.activity = activity;
	}

    public void onConsumeFinished(Purchase purchase, IabResult result) {
 
    	if(activity.debugEnabled) Log.d("WSK:PurchaseActivity", "Consumption finished. Purchase: " + purchase + ", result: " + result);
    	activity.log("Consumption finished. Purchase: " + purchase + ", result: " + result);
    	
        if (result.isSuccess()) {
            
        	// successfully consumed, so return the purchase data to the caller
            if(activity.debugEnabled) Log.d("WSK:PurchaseActivity", "Consumption successful. Provisioning.");
            activity.log("Success!");            
		
			activity.resultIntent.putExtra("item", purchase.getSku());
			activity.resultIntent.putExtra("purchase", purchase.getOriginalJson());
			activity.resultIntent.putExtra("signature", purchase.getSignature());
			activity.resultIntent.putExtra("extra", activity.resultExtras);
		
			// finishWithResult only records the code, attaches the log and sets the result intent;
			// the finish() after both branches is what actually closes the screen.
			activity.finishWithResult(10000);
        }
        else {
        	if(activity.debugEnabled) Log.e("WSK:PurchaseActivity", "**** Error while consuming: " + result);
        	activity.log("Error: " + result);
        	activity.log("Purchase not consumed!");
        	activity.showToastResource(R.string.pa_notify_error);
			activity.finishWithResult(10003);
        }

        if(activity.debugEnabled) Log.d("WSK:PurchaseActivity", "End consumption flow.");

    	activity.dismissProgress();
    	
        activity.finish();
     
    }
}
