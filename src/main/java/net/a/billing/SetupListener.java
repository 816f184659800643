/*
 * Receives the end of billing setup. It clears the helper's setupInProgress flag and does nothing
 * further if the activity is already finishing. Otherwise it either starts the inventory query
 * with the activity's SKU list and InventoryListener, or ends the activity with 10005 after an
 * error toast.
 */
package net.a.billing;

import android.util.Log;

import net.app.billing.util.IabResult;
import net.app.billing.util.SetupCallback;

class SetupListener implements SetupCallback {
	
	final PurchaseActivity activity;

	SetupListener(PurchaseActivity activity) {
		this.activity = activity;
	} 
	
    public void onSetupFinished(IabResult result) {
    	
        if(activity.debugEnabled) Log.d("WSK:PurchaseActivity", "Setup finished.");
        activity.log("Setup finished");

        if (activity.helper != null)
        	activity.helper.setupInProgress = false;
        
        // This check comes after the flag is cleared, so a screen closed during setup never starts
        // a query.
        if(activity.isFinishing()) return;
        
        if (result != null && result.isSuccess() && activity.helper != null) {            
            if(activity.debugEnabled) Log.d("WSK:PurchaseActivity", "Setup successful. Querying inventory.");
            activity.log("Querying inventory...");
        	if(activity.helper != null)
			activity.helper.queryInventoryAsync(true, activity.skuIds, activity.inventoryListener);          	
        }
        else {
            // There was a problem.
        	if(activity.debugEnabled) Log.e("WSK:PurchaseActivity", "**** Problem setting up in-app billing: " + result);
        	activity.log("Problem: " + result);
        	activity.showToastResource(R.string.pa_setup_error);
			activity.finishWithResult(10005);
            activity.finish();
        }
        
    }
}
