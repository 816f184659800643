/*
 * Periodically clears the activity's WebView form data and cache, with a toast first, but only
 * while the activity's cacheClean flag is set. The activity must already own uiHandler and
 * cacheCleanRunnable, because this task reposts that runnable each time it runs.
 */
package net.valsarex.onlinegame;

import android.app.AlarmManager;
import android.util.Log;

/**
 * Reschedules cacheCleanRunnable every 30 minutes, whether cleaning is disabled, skipped or fails.
 */
class CacheCleanTask implements Runnable {

    final ValsarexOnlineGameActivity activity;

    CacheCleanTask(ValsarexOnlineGameActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run(){

        if (!activity.cacheClean){
            // next clean
            activity.uiHandler.postDelayed(activity.cacheCleanRunnable, AlarmManager.INTERVAL_HALF_HOUR);
            return;
        }

        try {
            // A missing WebView skips the cleaning but still falls through to the repost below.
            if (activity.webView != null) {

                activity.showToastRes(StringIds.toast_cache_clean);

                activity.webView.clearFormData();
                // includeDiskCache decides whether files on disk are cleared as well as the
                // in-memory cache.
                activity.webView.clearCache(activity.includeDiskCache);
            }
        } catch (Exception ex) {
            Log.d("WSK:OnlineGameActivity", "***** [6] Exception occured: " + ex.getMessage());
        }

        // next clean
        activity.uiHandler.postDelayed(activity.cacheCleanRunnable, AlarmManager.INTERVAL_HALF_HOUR);

    }
}
