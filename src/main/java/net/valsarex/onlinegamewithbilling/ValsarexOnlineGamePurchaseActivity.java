/*
 * Overrides markFinished to post a consumed purchase through ValsarexAPI to the endpoint named in
 * notifyBundle, then copies the returned order_url and success into resultExtras. finished is set
 * to true only when there is no bundle, no URL, or a successful reply. A missing network or a
 * failed request leaves finished unchanged.
 */
package net.valsarex.onlinegamewithbilling;

import android.util.Log;

import net.a.billing.PurchaseActivity;
import net.valsarex.onlinegame.util.ValsarexAPI;

public class ValsarexOnlineGamePurchaseActivity extends PurchaseActivity {
	private final static String LOG_TAG = "WSK:WOGPurchaseActivity";

	/**
	 * Mark activity to finish
	 * 
	 * If no network connection is available then show Toast,
	 * else try to notify URL to get order URL
	 */
	@Override
	protected void markFinished() {
		// Check network
		if (!isNetworkAvailable(getApplicationContext())) {
			// Nothing is sent and finished is left as it was, so this path changes no state apart
			// from the toast and the log.
			if (debugEnabled) Log.w(LOG_TAG,"**** No network connection!");
			log("Error: No network connection!");
			showToastResource(StringIds.pa_toast_nonetwork);
			return;
		}
		if (notifyBundle == null) {
			if (debugEnabled) Log.d(LOG_TAG,"No notify bundle defined!");
			log("Warning: No notify bundle defined!");
			finished = true;
			return;
		}

		// Cleared before the request, so a failed notify leaves no extras from an earlier call.
		resultExtras.clear();
		String notify_url = notifyBundle.getString("valsarex_url");
		if (notify_url == null) notify_url = "";
		String notify_project = notifyBundle.getString("valsarex_project");
		if (notify_project == null) notify_project = "";
		String notify_secret = notifyBundle.getString("valsarex_secret");
		// Nulls become "" so setup never receives null, and an empty secret makes ValsarexAPI send
		// the request without sig.
		if (notify_secret == null) notify_secret = "";
		if (!notify_url.equals("")) {
			ValsarexAPI valsarexAPI = new ValsarexAPI(getApplicationContext());
			// Set after the constructor, so only the constructor's own log follows DebugLog, and
			// all later logging follows debugEnabled.
			valsarexAPI.DEBUG = debugEnabled;
			valsarexAPI.setup(notify_url, notify_project, notify_secret);
			log("ValsarexAPI request...");
			// action must come first because it clears the list that the set calls below fill.
			valsarexAPI.action("purchase");
			valsarexAPI.set("purchase", consumingPurchase.getOriginalJson());
			valsarexAPI.set("signature", consumingPurchase.getSignature());
			valsarexAPI.set("item_title", itemTitle);
			// Missing bundle entries come back as null, and set sends them as empty values.
			valsarexAPI.set("app_name", notifyBundle.getString("app_name"));
			valsarexAPI.set("app_version", notifyBundle.getString("app_version"));
			valsarexAPI.set("app_info", notifyBundle.getString("app_info"));
			
			valsarexAPI.request();
			if (!valsarexAPI.success) {
				if (debugEnabled) Log.e(LOG_TAG,"**** Notify unsuccessful!");
				log("Failure: Notify unsuccessful!");
			} else {
				if (valsarexAPI.error_code != 0) {
					if (debugEnabled) Log.e(LOG_TAG,"**** API error occured!");
					log("API error: "+valsarexAPI.error_code);
				} else {
					String order_url = valsarexAPI.get("order_url");
					String success = valsarexAPI.get("success");
					if (debugEnabled) Log.i(LOG_TAG,"=> success: "+success);
					if (debugEnabled) Log.i(LOG_TAG,"=> order_url: "+order_url);

					// Both keys are always put on this path, even when the reply lacks them, since
					// get returns "" for a missing key.
					resultExtras.putString("order_url", order_url);
					resultExtras.putString("success", success);

					log("Success: "+success);
					log("Order url: "+order_url);
					finished = true;
				}
			}
		} else {
			if (debugEnabled) Log.d(LOG_TAG,"No notify URL defined.");
			finished = true;
		}
	}

}
