/*
 * Turns a service menu pick into a result code and closes the ServiceActivity. Index 0 asks for
 * debug to be enabled, and index 1 asks for a push-subscribe test. Any other index does nothing.
 */
package net.valsarex.onlinegame;

import android.content.DialogInterface;
import android.util.Log;

class ServiceMenuClickListener implements DialogInterface.OnClickListener {

    final ServiceActivity activity;

    ServiceMenuClickListener(ServiceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int item) {

        if (activity.debugEnabled) Log.i("WSK:ServiceActivity", "Service menu index selected: "+item);
        if (item == 0) {
            // enable debug

            Log.i("WSK:ServiceActivity", "Enabling debug...");
            // debugEnabled is set only on this activity, and the caller learns of the change
            // through result 301.
            activity.debugEnabled = true;
            activity.setResult(301);
            activity.finish();

        } else if (item == 1) {

            Log.i("WSK:ServiceActivity", "Test push-subscribe");
            activity.setResult(302);
            activity.finish();

        }
    }
}
