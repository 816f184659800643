/*
 * Registers an install or update of the app with a remote API, at most once per app version.
 * onPreExecute runs on the UI thread and builds the whole request. It does so only when
 * activity.prepared is clear and the stored "regapp" value differs from the current version key,
 * and it sets prepared while it works. doInBackground sends the request only if onPreExecute
 * marked it ready. onPostExecute either stores the version key or schedules registerAppRunnable to
 * run again, and then clears prepared.
 */
package net.valsarex.onlinegame;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import net.valsarex.onlinegame.util.Util;
import net.valsarex.onlinegame.util.ValsarexAPI;

class RegisterAppTask extends AsyncTask<Void, Void, Boolean> {
	
	  final ValsarexOnlineGameActivity activity;
	  /**
	   * Set true only at the end of a fully built request; doInBackground and onPostExecute test
	   * it before touching api, which stays null otherwise.
	   */
	  boolean ready = false;
	  /**
	   * Version key compared with the "regapp" preference, e.g. versionName "1.2" and versionCode
	   * 12 give "1.2-12".
	   */
	  String registeredVersion;
	  // API
	  private ValsarexAPI api;

	  // Constructor
	  RegisterAppTask(ValsarexOnlineGameActivity activity) {
		  super();
		  this.activity = activity;
	  }

	  // This runs in UI when the asynchronous task is called.
	  protected void onPreExecute() {
		  ready = false;
		  // prepared marks a registration in progress on the shared activity, so a task started
		  // while it is set builds nothing and sends no request.
		  if ( !activity.prepared ) {
			activity.prepared = true;
			String siteUrl = activity.getString( StringIds.valsarex_url );
			String gameProjectId = activity.getString( StringIds.valsarex_regapp_project_id );
			if ( !activity.isNullOrEmpty(siteUrl) && !activity.isNullOrEmpty(gameProjectId) ) {
				// App data preparing
				if ( activity.appPrefs != null ) {
					registeredVersion = activity.versionName + "-" + activity.versionCode;
					String oldRegisteredVersion = activity.appPrefs.getString("regapp", "");
					// An equal key means this exact version was already registered, so ready stays
					// false and nothing is sent.
					if ( registeredVersion.equals(oldRegisteredVersion) ) {
						if ( activity.debugEnabled ) Log.d("WSK:OnlineGameActivity", "No need to register app!");
					} else {
						// Checking internet network
						if(Util.checkNetwork(activity)) {
							// Prepare API
							api = new ValsarexAPI(activity.getApplicationContext());
							api.DEBUG = activity.debugEnabled;
							api.setup(siteUrl, gameProjectId, activity.apiSecret);
							// An empty stored key means no version was ever registered
							// ("install"); any earlier key means "update".
							String actionName = oldRegisteredVersion.equals("")?"install":"update";
							String country = activity.getResources().getConfiguration().locale.getCountry();
							String lang = activity.getResources().getConfiguration().locale.getLanguage();
							// Screen properties
							int width = activity.getResources().getDisplayMetrics().widthPixels;
							int height = activity.getResources().getDisplayMetrics().heightPixels;
							String screen = ""+width+"x"+height;
							// Density
							String density;
				            int dpi = activity.getResources().getDisplayMetrics().densityDpi;
				            // Only the low, medium and high densities get names; any other value
				            // is sent as a number, e.g. 480 gives "DPI-480".
				            switch ( dpi ) {
				            case DisplayMetrics.DENSITY_LOW:
				                density = "LDPI";
				                break;
				            case DisplayMetrics.DENSITY_MEDIUM:
				            	density = "MDPI";
				                break;
				            case DisplayMetrics.DENSITY_HIGH:
				            	density = "HDPI";
				                break;
				            default:
				                density = "DPI-"+dpi;
				            }
							api.action(actionName);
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
							api.set("screen", screen);
							api.set("density", density);
							api.set("billing", activity.billingType);
							api.set("debug", activity.debugEnabled?"1":"0");
							ready = true;
						} else {
							// Without a network nothing is sent; registerAppRunnable is scheduled
							// after 120 s (120 * 1000 ms).
							if ( activity.debugEnabled ) Log.d("WSK:OnlineGameActivity", "[AsyncRegApp] No network connectoin!");
							// Retry later
							activity.uiHandler.postDelayed(activity.registerAppRunnable, 120L * 1000L);
						}
					}
				}
			}
		}
	  }

	  // This runs in a background thread, concurrent with the UI thread.
	  protected Boolean doInBackground(Void... dummys) {
		Boolean returnResult = false;
		// Sending request
		if ( ready == true ) {
			// Runs off the UI thread; onPostExecute reads the outcome from api.success and
			// api.error_code afterwards.
			api.request();
			returnResult = true;
		}
		return returnResult;
	  }

	  // This runs in the UI thread after the asynchronous task finishes.
	  protected void onPostExecute(Boolean result) {
		// Checking result
		if( ready == true && !activity.isFinishing() ) {
			// A nonzero error code counts as a final answer, so the version is stored and not
			// retried; only a failure with error code 0 is retried.
			if(api.success == true || api.error_code != 0) {
				// Updating registered version settings
				if ( activity.debugEnabled ) Log.i("WSK:OnlineGameActivity", "Saving current registerd version: "+registeredVersion);
				try {
					SharedPreferences.Editor pe = activity.appPrefs.edit();
					pe.putString( "regapp", registeredVersion );
					pe.commit();
				} catch (Exception ex) {
					Log.d("WSK:OnlineGameActivity","***** [7] Exception occured: "+ex.getMessage());
				}
			} else {
				// Retry in 120 s; the key is not stored, so the next run builds the same request
				// again.
				activity.uiHandler.postDelayed(activity.registerAppRunnable, 120L * 1000L);
			}
		}
		// Cleared on every path, including runs that built nothing, so a later registerAppRunnable
		// can start a new registration.
		activity.prepared = false;
	  }

	  // This runs after the asynchronous task canceled.
	  @Override
	  protected void onCancelled(Boolean result) {
		// onPostExecute is skipped after a cancel, so the in-progress flag must be cleared here or
		// later registrations would never build a request.
		activity.prepared = false;
		super.onCancelled();
	  }
	  
	}
