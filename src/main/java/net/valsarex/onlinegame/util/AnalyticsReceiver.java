/*
 * Handles an install referrer broadcast and stores its campaign values in the package's default
 * preferences file. The "referrer" extra is URL-decoded and split into name=value pairs.
 * utm_campaign, utm_source, utm_content and utm_term become the referrer channel, extra, params
 * and url. Nothing is written when a channel and an extra are already stored. New values are saved
 * only if the channel is all digits and the extra is empty or all digits, unless either contains
 * "appbrain", in which case fixed values from string resources replace them all.
 */
package net.valsarex.onlinegame.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.debug.log.DebugLog;

import java.net.URLDecoder;

import net.valsarex.onlinegame.StringIds;

/**
 * Records the install referrer parameters (utm_campaign, utm_source,
 * utm_content, utm_term) to the application's default SharedPreferences.
 */
public class AnalyticsReceiver extends BroadcastReceiver {
    private static final String TAG = "WSK:AnalyticsReceiver";
    private boolean DEBUG = false;
	
	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
        DebugLog.init(context);
        DEBUG=DebugLog.isEnabled();
		if (DEBUG) Log.d(TAG, "[onReceive]");
		if (!intent.hasExtra("referrer")) {
			if (DEBUG) Log.d(TAG, "Extra (referrer) not exists!");
		} else {
			// Referrer URL
			String referrer = URLDecoder.decode( intent.getStringExtra("referrer") );
			if (DEBUG) Log.d(TAG, "Referrer="+referrer);
			// Splitting parameters
			String[] parts = referrer.split("&");
			// Preferences
			String preferencesName = context.getPackageName() + "_preferences";
	        SharedPreferences appPrefs = context.getSharedPreferences( preferencesName, Context.MODE_PRIVATE );
	        SharedPreferences.Editor pe = appPrefs.edit();
	        String value;
	        // Reading old values
	        String oldChannel = appPrefs.getString("referrer_channel", "");
	        String oldExtra = appPrefs.getString("referrer_extra", "");
	        String oldUrl = appPrefs.getString("referrer_url", "");
	        if (!oldChannel.equals("") && DEBUG) Log.d(TAG, "Old channel="+oldChannel);
	        if (!oldExtra.equals("") && DEBUG) Log.d(TAG, "Old extra="+oldExtra);
	        if (!oldUrl.equals("") && DEBUG) Log.d(TAG, "Old url="+oldUrl);
			// Check old referrer params exists
			if (!oldChannel.equals("") && !oldExtra.equals("")) {
		        // Canceling
				if (DEBUG) Log.d(TAG, "Values already set! return");
				return;
			}
			// Checking referrer values
			String referrerChannel = "";
			String referrerExtra = null;
			String referrerParams = null;
			String referrerUrl = null;
			boolean valueReceived = false;
			for ( String param : parts ) {
				// Getting name and value
				String[] paramParts = param.split("=");
				if ( paramParts != null && paramParts.length != 0 ) {
					String name = paramParts[0];
					if ( paramParts.length == 1 ) {
						value = "";
					} else {
						value = paramParts[1];
					}
					// Process name and value
					if ( name.equals( "utm_campaign" ) ) { 
						if (DEBUG) Log.d(TAG, ">>> referrer_channel="+value); 
						valueReceived = true;
						referrerChannel = value;
					}
					if ( name.equals( "utm_source" ) ) { 
						if (DEBUG) Log.d(TAG, ">>> referrer_extra="+value); 
						valueReceived = true;
						referrerExtra = value;
					}
					if ( name.equals( "utm_content" ) ) { 
						if (DEBUG) Log.d(TAG, ">>> referrer_params="+value); 
						valueReceived = true;
						referrerParams = value;
					}
					if ( name.equals( "utm_term" ) ) { 
						if (DEBUG) Log.d(TAG, ">>> referrer_url="+value); 
						valueReceived = true;
						referrerUrl = value;
					}
				}
			}
			// Check new referrer values are found
	        if (valueReceived) {
				if (DEBUG) Log.d(TAG, "Checking new referrer params...");
		        // Any non-digit channel or non-empty non-digit extra clears this, and then none of
		        // the new values are saved.
		        boolean correct = true;
		        boolean appbrain_found = false;
				// Checking referrer_channel filter
				if ( referrerChannel != null ) {
					// "12345" passes; "spring" or an empty channel rejects the whole set.
					if ( !referrerChannel.matches("[0-9]+") ) {
						if (DEBUG) Log.d(TAG, "(!) Incorrect channel value! Ignoring...");
						correct = false;
					}
					if ( referrerChannel.contains("appbrain") ) {
						if (DEBUG) Log.d(TAG, "(!) Appbrain channel!");
						appbrain_found = true;
					}
				}
				// Checking referrer_extra filter
				if ( referrerExtra != null && !referrerExtra.equals("") ) {
					if ( !referrerExtra.matches("[0-9]+") ) {
						if (DEBUG) Log.d(TAG, "(!) Incorrect extra value! Ignoring...");
						correct = false;
					}
					if ( referrerExtra.contains("appbrain") ) {
						if (DEBUG) Log.d(TAG, "(!) Appbrain extra!");
						appbrain_found = true;
					}
				}
				// Filling the appbrain params
		        if ( appbrain_found ) {
		        	if (DEBUG) Log.d(TAG, "Preparing referrer params for Appbrain installation...");
		        	referrerChannel = context.getString(StringIds.appbrain_channel,"216"); 
		        	if (DEBUG) Log.d(TAG, ">>> Appbrain channel="+referrerChannel);
		        	referrerExtra = ""; 
		        	referrerParams = ""; 
		        	referrerUrl = context.getString(StringIds.default_referrer_url,""); 
		        	correct = true;
		        }
		        // Storing values
		        if ( correct ) {
					if (DEBUG) Log.d(TAG, "Saving new referrer params...");
		        	// A null value means the parameter was absent, so the stored key keeps its old
		        	// value.
		        	if ( referrerUrl != null ) {
		        		pe.putString("referrer_url", referrerUrl);
		        	}
		        	if ( referrerParams != null ) {
		        		pe.putString("referrer_params", referrerParams);
		        	}
		        	if ( referrerExtra != null ) {
		        		pe.putString("referrer_extra", referrerExtra);
		        	}
		        	if ( referrerChannel != null ) {
		        		pe.putString("referrer_channel", referrerChannel);
		        	}
		        }
		    }
	        // Reached whenever the extra exists and no early return happened; if nothing was put,
	        // the commit writes no changes.
	        pe.commit();
		}
		
	}
    
}
