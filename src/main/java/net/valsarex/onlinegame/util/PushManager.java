/*
 * Requests from the caller are queued as Runnables on one HandlerThread, so subscribing,
 * unsubscribing and checks never overlap and never block the caller. The status field is the state
 * shared with the caller: the constructor loads it from preferences, and within this class only
 * saveStatus on the worker changes it afterwards. SENDER_ID, ENDPOINT and HUB_NAME are public
 * fields that must be set, and start() called, before any request is posted, or the request is
 * dropped.
 */
package net.valsarex.onlinegame.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.microsoft.windowsazure.messaging.NotificationHub;
import com.microsoft.windowsazure.messaging.RegistrationGoneException;

/**
 * Subscribes the device to push notifications: a registration id from GCM for SENDER_ID is
 * registered at the notification hub (ENDPOINT, HUB_NAME) with an optional tag.
 * The status (0 never asked, 1 subscribed, 2 unsubscribed) and the tag are kept in the
 * "PushManager" preferences across starts. All requests run in order on one background thread
 * between start() and stop(); nothing is sent while SENDER_ID or ENDPOINT is empty.
 */
public class PushManager {
	/**
	 * Read each time a log line runs; as it is false until after construction, the constructor's
	 * error logs never print.
	 */
	public boolean DEBUG = false;
	protected static final String TAG = "WSK:PushManager";

	private static final int STATUS_NONE = 0;
	private static final int STATUS_SUBSCRIBED = 1;
	private static final int STATUS_UNSUBSCRIBED = 2;

	private static final String PREFERENCES_NAME = "PushManager";
	private static final String PROPERTY_STATUS = "pm_status";
	private static final String PROPERTY_TAG = "pm_tag";

	public String SENDER_ID = "";
	public String ENDPOINT = "";
	public String HUB_NAME = "";

	/** Written by the background thread once a request is done, read by the activity. */
	public volatile int status = STATUS_NONE;

	private final Context context;
	private HandlerThread thread;
	private Handler handler;

	public PushManager(Context context) {
		this.context = context.getApplicationContext();
		// A failure reading preferences leaves status at 0, so checkSubscription does nothing
		// until a subscribe succeeds.
		try {
			status = prefs().getInt(PROPERTY_STATUS, STATUS_NONE);
		} catch (Exception ex) {
			if (DEBUG) Log.e(TAG, "EXCEPTION: " + ex.getMessage());
			if (DEBUG) Log.w(TAG, "WARNING: Problem reading parameters!");
		}
	}

	/**
	 * Starts the background thread the requests run on.
	 */
	public synchronized void start() {
		if (DEBUG) Log.i(TAG, "{start} status=" + status);
		// A second start keeps the first thread; the Handler is tied to its looper, so posted
		// tasks run there one by one in order.
		if (thread == null) {
			thread = new HandlerThread("PushManager");
			thread.start();
			handler = new Handler(thread.getLooper());
		}
	}

	/**
	 * Ends the background thread; requests not yet run are dropped.
	 */
	public synchronized void stop() {
		if (DEBUG) Log.i(TAG, "{stop}");
		if (thread != null) {
			// quit() drops queued tasks; a task already running still finishes on the old thread.
			thread.quit();
			thread = null;
			handler = null;
		}
	}

	/**
	 * Status 1 subscribes with the tag ("" for none), status 2 unsubscribes.
	 */
	public void requestStatus(final int newStatus, final String tag) {
		if (DEBUG) Log.i(TAG, "{requestStatus} status=" + newStatus + " tag=" + tag);
		post(new Runnable() {
			@Override
			public void run() {
				// Any other value, including 0, is ignored.
				if (newStatus == STATUS_SUBSCRIBED) {
					subscribe(tag);
				}
				else if (newStatus == STATUS_UNSUBSCRIBED) {
					unsubscribe();
				}
			}
		});
	}

	/**
	 * When subscribed, asks the hub for the registration and registers again when it is gone.
	 */
	public void checkSubscription() {
		if (DEBUG) Log.i(TAG, "{checkSubscription}");
		post(new Runnable() {
			@Override
			public void run() {
				// status is read when the task runs on the worker, so a subscribe queued before
				// this check is already reflected.
				if (status != STATUS_SUBSCRIBED) {
					return;
				}
				try {
					String registrationId = hub().checkRegistration();
					if (DEBUG) Log.i(TAG, "Registration is valid: " + registrationId);
				} catch (RegistrationGoneException ex) {
					if (DEBUG) Log.w(TAG, "Registration is gone! Registering again...");
					// The saved tag is reused, so the new registration carries the same tag as
					// before.
					subscribe(prefs().getString(PROPERTY_TAG, ""));
				} catch (Exception ex) {
					if (DEBUG) Log.e(TAG, "EXCEPTION: " + ex.getMessage());
					if (DEBUG) Log.w(TAG, "WARNING: Problem checking subscription!");
				}
			}
		});
	}

	private synchronized void post(Runnable task) {
		// The fields are checked when posting, not when running, so setting them later does not
		// bring back a dropped request.
		if (SENDER_ID == null || SENDER_ID.length() == 0 || ENDPOINT == null || ENDPOINT.length() == 0) {
			if (DEBUG) Log.w(TAG, "WARNING: Sender id or endpoint not set! Nothing is sent");
			return;
		}
		// Without start() there is no handler and the request is dropped, not kept for later.
		if (handler == null) {
			if (DEBUG) Log.w(TAG, "WARNING: Not started!");
			return;
		}
		handler.post(task);
	}

	private void subscribe(String tag) {
		// A null tag means none; the tag's length then chooses between a tagged and an untagged
		// registration.
		if (tag == null) tag = "";
		try {
			String regId = GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
			if (DEBUG) Log.i(TAG, "GCM registration id: " + regId);
			String registrationId = tag.length() > 0 ? hub().register(regId, tag) : hub().register(regId);
			if (DEBUG) Log.i(TAG, "Subscribed: registration=" + registrationId + " tag=" + tag);
			// Saved only after both registrations succeed; on an exception the previous status and
			// tag stay as they were.
			saveStatus(STATUS_SUBSCRIBED, tag);
		} catch (Exception ex) {
			if (DEBUG) Log.e(TAG, "EXCEPTION: " + ex.getMessage());
			if (DEBUG) Log.w(TAG, "WARNING: Problem subscribing!");
		}
	}

	/**
	 * Status 2 is kept even when unregistering fails, so no later check subscribes again.
	 */
	private void unsubscribe() {
		try {
			// If the hub call throws, the GCM unregister is skipped, but status 2 is still saved
			// below.
			hub().unregister();
			GoogleCloudMessaging.getInstance(context).unregister();
			if (DEBUG) Log.i(TAG, "Unsubscribed");
		} catch (Exception ex) {
			if (DEBUG) Log.e(TAG, "EXCEPTION: " + ex.getMessage());
			if (DEBUG) Log.w(TAG, "WARNING: Problem unsubscribing!");
		}
		saveStatus(STATUS_UNSUBSCRIBED, "");
	}

	private NotificationHub hub() {
		// A new hub object is built on every call, so changes to HUB_NAME or ENDPOINT apply from
		// the next request on.
		return new NotificationHub(HUB_NAME, ENDPOINT, context);
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	private void saveStatus(int newStatus, String tag) {
		// Set before writing, so even when saving fails the in-memory status matches the request
		// until a new PushManager reloads it.
		status = newStatus;
		try {
			SharedPreferences.Editor editor = prefs().edit();
			editor.putInt(PROPERTY_STATUS, newStatus);
			editor.putString(PROPERTY_TAG, tag);
			// commit() writes synchronously; this blocks only the worker thread.
			editor.commit();
		} catch (Exception ex) {
			if (DEBUG) Log.e(TAG, "EXCEPTION: " + ex.getMessage());
			if (DEBUG) Log.w(TAG, "WARNING: Problem saving parameters!");
		}
	}
}
