/*
 * A Runnable that builds and executes a new RegisterAppTask for the activity on each run, and logs
 * this when debug is on.
 */
package net.valsarex.onlinegame;

import android.util.Log;

class RegAppTaskLauncher implements Runnable {

    final ValsarexOnlineGameActivity activity;

    RegAppTaskLauncher(ValsarexOnlineGameActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run(){
        if (activity.debugEnabled) Log.d("WSK:OnlineGameActivity", "Task: RegApp");
        new RegisterAppTask(activity).execute();
    }
}
