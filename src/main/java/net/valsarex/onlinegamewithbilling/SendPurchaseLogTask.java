/*
 * Uploads the activity's purchaseLog to the server as a "log" action, together with app, referrer,
 * device and locale details. onPreExecute builds the request on the UI thread and sets started
 * only when everything is in place. doInBackground sends it, and onPostExecute either clears the
 * log or schedules purchaseLogTask again a minute later.
 */
package net.valsarex.onlinegamewithbilling;

import android.os.AsyncTask;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.Log;

import net.valsarex.onlinegame.util.Util;
import net.valsarex.onlinegame.util.ValsarexAPI;

class SendPurchaseLogTask extends AsyncTask<Void, Void, Boolean> {

	private ValsarexAPI api;
	boolean started = false;
	final BillingGameActivity activity;

	// Abstract (AsyncTask) methods //////////////////////////////////////////////////////////////////////////////////////////////

	SendPurchaseLogTask(BillingGameActivity a) {
		activity = a;
	}

	@Override
	protected void onPreExecute() {
		// When an upload is already in progress this task does nothing, and started stays false.
		if (activity.sendingLog) {
			return;
		}
		activity.sendingLog = true;
		String valsarexUrl = activity.getString(StringIds.valsarex_url);
		String valsarexProjectId = activity.getString(StringIds.valsarex_project_id);
		// Missing server settings or an empty log end the task without any retry.
		if (activity.isNullOrEmpty(valsarexUrl) || activity.isNullOrEmpty(valsarexProjectId) || activity.isNullOrEmpty(activity.purchaseLog)) {
			return;
		}
		if (!Util.checkNetwork(activity)) {
			if (activity.debugEnabled) {
				Log.d("WSK:OnlineGameActivity", "[taskSendPurchaseLog] No network connectoin!");
			}
			// With no network, retries in 60 s.
			activity.uiHandler.postDelayed(activity.purchaseLogTask, DateUtils.MINUTE_IN_MILLIS);
			return;
		}
		api = new ValsarexAPI(activity.getApplicationContext());
		api.DEBUG = activity.debugEnabled;
		api.setup(valsarexUrl, valsarexProjectId, activity.valsarexSecret);
		String country = activity.getResources().getConfiguration().locale.getCountry();
		String lang = activity.getResources().getConfiguration().locale.getLanguage();
		api.action("log");
		api.set("package_name", activity.packageName);
		api.set("version_code", String.valueOf(activity.versionCode));
		api.set("version_name", activity.versionName);
		api.set("version_extra", activity.extraValue);
		api.set("referrer_channel", activity.referrerChannel);
		api.set("referrer_extra", activity.referrerExtra);
		api.set("referrer_url", activity.referrerUrl);
		api.set("os_type", "android");
		api.set("os_version", Build.VERSION.RELEASE);
		api.set("sdk", String.valueOf(Build.VERSION.SDK_INT));
		api.set("brand", Build.BRAND);
		api.set("model", Build.MODEL);
		api.set("country", country);
		api.set("lang", lang);
		api.set("log", activity.purchaseLog);
		api.set("debug", (activity.debugEnabled ? "1" : "0"));
		started = true;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		if (!started) {
			return false;
		}
		api.request();
		return true;
	}

	@Override
	protected void onPostExecute(Boolean res) {
		if (started && !activity.isFinishing()) {
			// Only a failed request with no error code is retried; a success or any server error
			// code clears the log so it is not sent again. For example, success=false with
			// error_code=0 retries, while error_code=3 drops the log.
			if (!api.success && api.error_code == 0) {
				activity.uiHandler.postDelayed(activity.purchaseLogTask, DateUtils.MINUTE_IN_MILLIS);
			} else {
				activity.purchaseLog = "";
			}
		}
		// Reset in every case, including tasks that never started.
		activity.sendingLog = false;
	}

}
