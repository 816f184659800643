/*
 * Handles the answer to an inventory query. On success it merges the answer into the activity's
 * inventory and rebuilds the displayed item list in the order of skuIds. It then either consumes
 * one purchase the answer reports as owned or, if nothing is listable, ends the activity with
 * 10004. On failure it re-queries through the same helper and listener until retriesLeft runs out,
 * then ends with 10005.
 */
package net.a.billing;

import android.util.Log;

import java.util.Iterator;

import net.app.billing.util.InventoryCallback;
import net.app.billing.util.IabResult;
import net.app.billing.util.Inventory;
import net.app.billing.util.Purchase;
import net.billing.inventory.SkuDetails;

class InventoryListener implements InventoryCallback {

	final PurchaseActivity activity;

	InventoryListener(PurchaseActivity activity) {
		this.activity = activity;
	}
	
    public void onInventoryFinished(IabResult result, Inventory productsInventory) {
    	
        if(activity.debugEnabled) Log.d("WSK:PurchaseActivity", "Query inventory finished.");
        activity.log("Query inventory finished");

        // A null result takes the failure branch.
        if (result != null && !result.isFailure()) {
            
            // update the main inventory with the new one we just got
            if(activity.debugEnabled) Log.d("WSK:PurchaseActivity", "Query inventory was successful. Limit=" + activity.retriesLeft);
            
            activity.inventory.merge(productsInventory);

        	// The list is rebuilt from scratch so repeated queries never leave duplicates; c
        	// counts only the items actually added.
        	activity.items.clear();
        	
        	int c = 0;
        	
        	for(int i=0; i<activity.skuIds.size(); i++) {
        		String key = (String) activity.skuIds.get(i);        		
        		SkuDetails details = activity.inventory.getSkuDetails(key);
				if(details == null) continue;
				String title = details.getTitle();
				// A title beginning with '#' hides the item: it stays in the merged inventory but
				// never reaches the list or the count c.
				if(title.startsWith("#")) {
					// Disabled item; exclude from display
					continue;
				}
				
				activity.log("Item: " + key + "=" + details.getPrice());
								
				InventoryItem item = new InventoryItem(key, title, details.getPrice());
				activity.items.add(item);
        		c++;
        	}
        	
        	activity.setLoading(false);
        	                                    
        	if(activity.debugEnabled) {
        		Log.d("WSK:PurchaseActivity", "Initial inventory query finished; enabling main UI.");
        	}
        	 
        	Purchase purchase = null;
        	
        	// Only the first key the map's iterator yields is consumed per query, so with several
        	// owned purchases the map's iteration order decides which one goes first.
        	Iterator iterator = productsInventory.purchaseMap.keySet().iterator();
        	
        	while(iterator.hasNext()) {
        		// Consume first purchase in list
        		Object key = iterator.next();
        		purchase = productsInventory.getPurchase((String) key);
        		break;        		
        	}
        	
        	if(purchase != null) {
        		// We got an old purchase that is to be consumed
        		activity.log("Old purchase consumption: " + purchase.getSku());
        		activity.consumePurchase(purchase);
        		// Returning here skips the empty-list check, so an owned purchase is consumed even
        		// when no item is listable.
        		return;
        	}
        	
        	if(c == 0) {
            	if(activity.debugEnabled)
            		Log.w("WSK:PurchaseActivity", "**** No items to select!");
    			activity.log("No items to select");
            	activity.showToastResource(R.string.pa_empty_items_list);
        		activity.finishWithResult(10004);
                activity.finish();  
            	return;
        	}

         } 
        else {
        	
        	if(activity.debugEnabled) Log.e("WSK:PurchaseActivity", "**** Failed to query inventory: " + result);
        	activity.log("Failure: " + result);
        	
        	// retriesLeft starts at 3: the first failure leaves 2 and retries, the second leaves 1
        	// and retries, the third leaves 0 and gives up, so at most three queries run in all.
        	activity.retriesLeft--;        	
            if(activity.retriesLeft > 0 && activity.helper != null && 
            		activity.skuIds != null && activity.inventoryListener != null) {
				if(activity.debugEnabled) Log.d("WSK:PurchaseActivity", "Retrying query inventory...");
				activity.log("Inventory retry: " + activity.retriesLeft);				
				activity.helper.queryInventoryAsync(true, activity.skuIds, activity.inventoryListener);
				return;            	
            }
            else {
                activity.showToastResource(R.string.pa_query_inventory_error);
        		activity.finishWithResult(10005);
                activity.finish();            	
            }

        }

    }
}
