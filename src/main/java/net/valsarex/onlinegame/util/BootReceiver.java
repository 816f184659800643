/*
 * Receives broadcasts and acts only on boot completion; any other action delivered here is
 * ignored.
 */
package net.valsarex.onlinegame.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.valsarex.onlinegame.ValsarexOnlineGameActivity;

/**
 * Sets the hourly reminder alarm again after a reboot, which clears all alarms.
 */
public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The constant is compared first, so a null action just fails the test.
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			ValsarexOnlineGameActivity.setupRepeatedAlarm(context);
		}
	}

}
