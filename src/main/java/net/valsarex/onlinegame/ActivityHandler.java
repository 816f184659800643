/*
 * Routes each message this handler receives to the activity's onMessageReceived.
 */
package net.valsarex.onlinegame;

import android.os.Handler;
import android.os.Message;

class ActivityHandler extends Handler {

    final ValsarexOnlineGameActivity activity;

    ActivityHandler(ValsarexOnlineGameActivity activity) {
        // The no-argument Handler constructor binds to the constructing thread's Looper, so
        // messages are handled on that thread.
        super();
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        activity.onMessageReceived(msg);
    }
}
