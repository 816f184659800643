package net.valsarex.onlinegame;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

/**
 * Shows a non-cancelable spinner while polling preferences for "referrer_channel". It polls at
 * most maxSteps * stepDelayMillis = 10 * 500 ms = 5 s, then continues startup with the stored or
 * default channel.
 */
class ReferrerWaitTask extends AsyncTask<Void, Void, Boolean> {
	
	final ValsarexOnlineGameActivity activity;
	ProgressDialog progressDialog;
	boolean started = false;
	int maxSteps = 10; 
	int stepDelayMillis = 500;

	// Constructor
	ReferrerWaitTask(ValsarexOnlineGameActivity activity) {
	  super();
	  this.activity = activity;
	}

	// This runs in UI when the asynchronous task is called.
	protected void onPreExecute() {
		// If a wait is already running, started stays false and doInBackground returns at once.
		// onPostExecute then leaves the running wait alone.
		if ( !activity.startedFlag ) {
			activity.startedFlag = true;
			if ( progressDialog == null ) {
				progressDialog = new ProgressDialog(activity);
				progressDialog.setMessage(activity.getString(StringIds.dialog_preparing_message));
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMax(maxSteps);
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
			}
			if ( progressDialog != null ) {
				progressDialog.show();
			}
			started = true;
		}
	}

	// This runs in a background thread, concurrent with the UI thread.
	protected Boolean doInBackground(Void... dummys) {
		Boolean returnResult = false;
		if ( activity.debugEnabled ) Log.i("WSK:OnlineGameActivity", "Async waiting for referrer params...");
		if ( started ) {
			int step = 0; 
			while (step < maxSteps) {
		        try {
					// An interrupt is only logged; the step still counts, so the loop always ends
					// after maxSteps.
					Thread.sleep(stepDelayMillis);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
		        step++;
				if ( progressDialog != null ) {
					progressDialog.setProgress(step);
				}
				// Debug
				if ( activity.debugEnabled ) Log.i("WSK:OnlineGameActivity", "Wait step: "+step);
				// Check referrer_channel is present
				String value = activity.appPrefs.getString("referrer_channel", "");
				// Stops early as soon as a non-empty channel has been stored.
				if ( !value.equals("") ) {
					if ( activity.debugEnabled ) Log.i("WSK:OnlineGameActivity", "Channel found: "+value);
					break;
				}
			}
			if ( progressDialog != null ) {
				progressDialog.setProgress(maxSteps);
			}
			// True even when no channel arrived; finishReferrerWait reads the preferences itself
			// to decide.
			returnResult = true;
		}
		return returnResult;
	}

	// This runs in the UI thread after the asynchronous task finishes.
	protected void onPostExecute(Boolean result) {
		if ( started ) finishReferrerWait(result);
	}

	protected void finishReferrerWait(Boolean result) {
		// Cleared first so a new wait can start once this one has finished.
		activity.startedFlag = false;
		// Wait finished
		// Checking referrer values
		String value = activity.appPrefs.getString("referrer_channel", "");
		// No channel after the wait: the channel_id resource becomes the channel and is saved
		// together with the current extra and sanitized URL.
		if ( value.equals("") ) {
			activity.referrerChannel = activity.getString(StringIds.channel_id);
			if ( activity.debugEnabled ) Log.i("WSK:OnlineGameActivity", "Referrer params undefined!");
			if ( activity.debugEnabled ) Log.i("WSK:OnlineGameActivity", "Saving default referrer channel="+activity.referrerChannel);
			try {
				SharedPreferences.Editor pe = activity.appPrefs.edit();
				pe.putString("referrer_channel", activity.referrerChannel);
				pe.putString("referrer_extra", activity.referrerExtra);
				pe.putString("referrer_url", activity.sanitizeUrl(activity.referrerUrl));
				pe.commit();
			} catch (Exception ex) {
				Log.d("WSK:OnlineGameActivity","***** [14] Exception occured: "+ex.getMessage());
			}
		}
		// Preparing links
		activity.prepareLinks();
		// App registration
		activity.uiHandler.postDelayed(activity.registerAppRunnable, 1000L);
		// Start page behind the menu
		activity.scheduleStartPage();
		// Hide preparing indicator
		if ( progressDialog != null ) {
			// Nulled so a second finishReferrerWait call does not dismiss again.
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		// After cancel onPostExecute is skipped, so cleanup runs here, but only for the task that
		// started the wait and while the flag still marks it in progress.
		if ( started && activity.startedFlag ) {
			// Finishing the old task
			finishReferrerWait(false);
		}
	}
  
}
