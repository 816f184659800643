/*
 * Shows up to four reminder notifications, spaced out in time, from a broadcast that is received
 * repeatedly. Three values in the "AlarmReceiver" preferences persist between broadcasts: the time
 * of the last notification, an alarm index and a message index. On each broadcast, onReceive
 * checks whether the waiting period for the current alarm index has passed since that time. If it
 * has, onReceive takes the next text from a semicolon-separated message list, advances both
 * indexes, saves the state and calls sendNotification. From alarm index 4 on there is no period,
 * so no further notifications are shown.
 */
package net.valsarex.onlinegame.util;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.debug.log.DebugLog;

import java.util.Calendar;

import net.valsarex.onlinegamewithbilling.DrawableIds;
import net.valsarex.onlinegame.StringIds;

/**
 * Periodically shows a reminder notification with the next message
 * from the alarm message list, once the period for the current index has passed.
 */
public class AlarmReceiver extends BroadcastReceiver {
	public boolean DEBUG = false;
	protected static final String TAG = "WSK:AlarmReceiver";
	
	public static final long ALARM_START = AlarmManager.INTERVAL_HOUR;
    public static final long ALARM_INTERVAL = AlarmManager.INTERVAL_HOUR;

    /**
     * Waits for alarm indexes 0 to 3, in milliseconds: two, two, three and four days.
     */
    public static final long PERIOD1 = AlarmManager.INTERVAL_DAY * 2;
    public static final long PERIOD2 = AlarmManager.INTERVAL_DAY * 2;
    public static final long PERIOD3 = AlarmManager.INTERVAL_DAY * 3;
    public static final long PERIOD4 = AlarmManager.INTERVAL_DAY * 4;
    
    public static final String PREFERENCES_NAME = "AlarmReceiver";
    public static final String PROPERTY_INDEX = "ar_index";
    public static final String PROPERTY_MSG = "ar_msg";
    public static final String PROPERTY_ALARMED = "ar_alarmed";
    
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
        DebugLog.init(context);
        DEBUG=DebugLog.isEnabled();
		if (DEBUG) {
			Log.i(TAG,"{onReceive}");
		}

		// Reading current parameters
		SharedPreferences prefs;
		// If reading fails, these zeros remain and are handled like a first run below.
		int alarmIndex = 0;
		int messageIndex = 0;
		long alarmedAt = 0L;
		try {
			prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			alarmIndex = prefs.getInt(PROPERTY_INDEX, 0);
			messageIndex = prefs.getInt(PROPERTY_MSG, 0);
			alarmedAt = prefs.getLong(PROPERTY_ALARMED, 0L);
		} catch (Exception ex) {
			if (DEBUG) {
				Log.e(TAG,"EXCEPTION: "+ex.getMessage());
			}
			if (DEBUG) {
				Log.w(TAG,"WARNING: Problem reading parameters!");
			}
		}
		Log.i(TAG,"Current parameters: index="+alarmIndex+" msg="+messageIndex+" alarmed="+alarmedAt);

		boolean saving = false;
		boolean notification = false;
		// Checking period
		Calendar cal = Calendar.getInstance();
		long nowMillis = cal.getTimeInMillis();
		long needPeriodMillis = 0;

		// Checking alarmedAt time
		if (alarmedAt == 0L) {
			// First run: counting starts now and the index is reset, so the first notification
			// needs PERIOD1, two days from this broadcast.
			alarmedAt = nowMillis;
			alarmIndex = 0;
			saving = true;
		}

		// Period for the current index
		if (alarmIndex == 0) needPeriodMillis = PERIOD1; else
		if (alarmIndex == 1) needPeriodMillis = PERIOD2; else
		if (alarmIndex == 2) needPeriodMillis = PERIOD3; else
		if (alarmIndex == 3) needPeriodMillis = PERIOD4;

		// Index 4 or above leaves the period at 0, which the check below treats as "never"; state
		// is then saved only on a first run.
		if (needPeriodMillis == 0 && DEBUG) {
			Log.i(TAG,"Period undefined!");
		}
		String message = "";
		// Example: last time T, index 1, broadcast at T plus 49 hours; 49 h is at least the 48 h
		// of PERIOD2, so a notification is due.
		if (needPeriodMillis > 0 && (nowMillis-alarmedAt) >= needPeriodMillis) {
			notification = true; saving = true;
			if (DEBUG) {
				Log.i(TAG,"Notification needed! Index: "+alarmIndex);
			}
			// Fetching message text
			String alarmTextList = context.getString(StringIds.alarm_messages, "");
			// A message index past the end wraps to 0, e.g. with three messages index 3 picks
			// message 0. An empty list yields one empty text, which is saved as used but never
			// shown.
			String[] messages = alarmTextList.split(";");
			if (messageIndex < 0) messageIndex = 0;
			if (messageIndex >= messages.length) messageIndex = 0;
			message = messages[messageIndex];
			if (DEBUG) {
				Log.i(TAG,"Message: [" + messageIndex + "] " + message);
			}
			// Next parameters
			messageIndex++; alarmIndex++;
		} else {
			if (DEBUG) {
				Log.i(TAG,"Notification not needed");
			}
			// Keep the previous alarm time
			nowMillis = alarmedAt;
		}

		// Saving parameters
		if (saving) {
			if (DEBUG) {
				Log.i(TAG,"Saving alarm parameters...");
			}
			try {
				prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor pe = prefs.edit();
				// nowMillis holds either this notification's time or the unchanged earlier time.
				pe.putLong(PROPERTY_ALARMED, nowMillis);
				pe.putInt(PROPERTY_INDEX, alarmIndex);
				pe.putInt(PROPERTY_MSG, messageIndex);
				pe.commit();
			} catch (Exception ex) {
				if (DEBUG) {
					Log.e(TAG,"EXCEPTION: "+ex.getMessage());
				}
				if (DEBUG) {
					Log.w(TAG,"WARNING: Problem saving parameters!");
				}
			}
		}

		// Sending notification
		if (notification && message.length() > 0) {
			// State is committed before the notification is built, so a failure in
			// sendNotification still counts the message as shown.
			sendNotification(context, message);
		}
	}

	// Notification
	private void sendNotification(Context context, String msg) {
		if (DEBUG) {
			Log.i(TAG,"{sendNotification}");
		}
		if (context != null && msg != null && msg.length() != 0) {
			try {
				mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				// Main Menu Activity will be started
				String packageName = context.getPackageName();
				Intent intent = new Intent("ACTION_VIEW");
				// Tapping the notification starts the activity named packageName plus
				// ".MainActivity".
				intent.setClassName(packageName, packageName+".MainActivity");
	        	PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
	        	// Application Name
	        	String title = context.getString( StringIds.app_name, "" );
	        	// The ticker text has the app name in front of the message; the title and the
	        	// expanded text show them apart.
	        	String message = title+": "+msg;
	        	// Creating builder
	        	NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
           	    .setAutoCancel(true)
           		.setOnlyAlertOnce(true)
           		.setDefaults(Notification.DEFAULT_SOUND)
	        	.setSmallIcon(DrawableIds.ic_launcher)
	        	.setContentTitle(title)
	        	.setTicker(message)
  				.setStyle( new NotificationCompat.BigTextStyle().bigText(msg) )
	        	.setContentText(msg);
	        	// Action
	        	builder.setContentIntent(contentIntent);
	        	// Sending Notification
	        	mNotificationManager.notify(0, builder.build());
			} catch (Exception ex) {
				Log.e(TAG,"EXCEPTION: "+ex.getMessage());
				Log.w(TAG,"WARNING: Problem sending notification!");
			}
		} else {
			if (DEBUG) Log.w(TAG,"{sendNotification} WARNING: Wrong parameters!");
		}
	}
	
}
