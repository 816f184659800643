/*
 * Starts a purchase when the user taps a row of the item list. It refuses, with a toast, when no
 * network is reported or when the billing helper is missing or busy with another asynchronous
 * call. It then looks up the tapped InventoryItem, stores its SKU as the activity's selectedSku,
 * and hands the purchase flow to the helper with the activity's purchaseListener and extra data.
 */
package net.a.billing;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

class ItemClickListener implements AdapterView.OnItemClickListener {

	final PurchaseActivity activity;

	ItemClickListener(PurchaseActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
	
		activity.log("item_click_position=" + position);
		
		Context context = activity.getApplicationContext();
		
		if(!PurchaseActivity.isNetworkAvailable(context)) {                   	
        	if(activity.debugEnabled) Log.w("WSK:PurchaseActivity", "**** No network connection!");
        	activity.showToastResource(R.string.pa_toast_nonetwork);
			activity.log("No network connection!");
			return;
		}

		if(activity.helper == null || activity.helper.isAsyncInProgress()) {
			if(activity.debugEnabled) Log.w("WSK:PurchaseActivity", "IabHelper is busy..." + activity.helper);	        
			activity.showToastResource(R.string.pa_billing_busy);
			activity.log("IabHelper is busy! " + activity.helper);
			return;	        			
		}
						
        if(activity.debugEnabled) Log.d("WSK:PurchaseActivity", "Selected list position: " + position);
        
        if(activity.items == null) return;
         
        InventoryItem item = (InventoryItem) activity.items.get(position);
        if(item == null) return;

   		if(activity.debugEnabled) Log.d("WSK:PurchaseActivity", "Selected item id: " + item.productId);
    
        // An item with an empty product id never starts a purchase.
        if(item.productId.equals("")) return;
                         
        activity.selectedSku = item.productId;
        
        // Launch the purchase UI flow
        if(activity.debugEnabled) Log.d("WSK:PurchaseActivity", "Launching purchase flow...");
        
        activity.log("Launching purchase=" + activity.selectedSku);

        // 10001 is the request code given to the helper; PurchaseActivity.onActivityResult passes
        // every result, with its request code, to helper.handleActivityResult.
        activity.helper.launchPurchaseFlow(activity, item.productId, 
        		10001, activity.purchaseListener, activity.extraData);

	}
	
}
