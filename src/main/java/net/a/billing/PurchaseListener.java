/*
 * Reacts to the end of a purchase flow. A failure only shows a toast chosen from the response code
 * and leaves the screen open, so the user can pick again. A success hands the purchase to
 * PurchaseActivity.consumePurchase, which ignores a null purchase.
 */
package net.a.billing;

import android.util.Log;

import net.app.billing.util.IabHelper;
import net.app.billing.util.IabResult;
import net.app.billing.util.Purchase;
import net.app.billing.util.PurchaseCallback;

class PurchaseListener implements PurchaseCallback {
	
	final PurchaseActivity activity;

	PurchaseListener(PurchaseActivity activity) {
		this.activity = activity;
	}
	
    public void onPurchaseFinished(IabResult result, Purchase purchase) {
    	
        if(activity.debugEnabled) Log.d("WSK:PurchaseActivity", "Purchase finished: " + result + ", purchase: " + purchase);
        activity.log("Purchase finished: " + result + ", purchase: " + purchase);

        if (result.isFailure()) {
            
        	// Default message if no error code found...
            int msgId = R.string.pa_common_purchase_error;
                       
            int errorCode = result.getResponse();
            if(activity.debugEnabled) Log.w("WSK:PurchaseActivity", "Response code: " + errorCode);
                        
            // Each check can override the generic message and the last match wins: a user cancel
            // selects the cancelled text, 7 the owned text and 4 the unavailable text. Any other
            // code keeps the common error.
            if(errorCode == IabHelper.IABHELPER_USER_CANCELLED) msgId = R.string.pa_purchase_cancelled_error;
            if(errorCode == 7) {
            	msgId = R.string.pa_purchase_owned_error;
            }
            if(errorCode == 4) msgId = R.string.pa_purchase_unavailable_error;
            
            activity.log("Failure: " + errorCode);    
            activity.log("Message: " + activity.getString(msgId));
            
            if(activity.debugEnabled) Log.e("WSK:PurchaseActivity", "**** Purchase Error!");
            if(activity.debugEnabled) Log.d("WSK:PurchaseActivity", "**** Message: " + msgId);
                
        	activity.showToastResource(msgId);
        	
        }         
        else {
        	
            if(activity.debugEnabled) Log.d("WSK:PurchaseActivity", "Purchase successful. Starting consume...");
            
            // The null check guards only the log line; consumePurchase itself returns early on
            // null.
            if(purchase != null) {           
                activity.log("Starting consume for: " + purchase.getSku());
            }
            
            activity.consumePurchase(purchase);            
        }

    }
}
