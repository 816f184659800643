/*
 * Loads the first page into the activity's WebView, optionally through a session quick-login URL
 * and matching cookies. Nothing happens when the WebView is null or the main menu is open.
 * Otherwise the task prepares links, shows the waiting state, clears any error, decides on quick
 * login from the session and login fields, builds the start URL, writes cookies for internalUrl,
 * and then calls loadUrlInBrowser.
 */
package net.valsarex.onlinegame;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

class StartPageTask implements Runnable {

    final ValsarexOnlineGameActivity activity;

    StartPageTask(ValsarexOnlineGameActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run(){

        if (activity.debugEnabled) Log.d("WSK:OnlineGameActivity", "Task: taskOpenStartPage");

        if (activity.webView == null) {

            if (activity.debugEnabled) Log.d("WSK:OnlineGameActivity", "WARN: Browser is null!");

        } else if (!activity.mainMenuOpened){

            activity.prepareLinks();

            // The waiting state is shown and errors are cleared before anything is loaded.
            activity.setBrowserWaiting(true);
            activity.setBrowserError(false, false);

            { // prepare QUICK LOGIN

                // the session start url and login cookies are used only while keepAlive is set
                boolean useNewStart = false;

                // Taken together, the three checks make useNewStart true when gameLogin is
                // non-empty, or when parsedSession is empty and gameSession is not. For example,
                // parsedSession "x", gameSession "s" and an empty gameLogin give false.
                if (activity.isNullOrEmpty(activity.parsedSession) && !activity.isNullOrEmpty(activity.gameSession))
                    useNewStart = true;

                if (!activity.isNullOrEmpty(activity.parsedSession) && activity.isNullOrEmpty(activity.parsedLogin) && !activity.isNullOrEmpty(activity.gameLogin))
                    useNewStart = true;

                if (!activity.isNullOrEmpty(activity.gameLogin))
                    useNewStart = true;

                if (!activity.keepAlive)
                    useNewStart = false;

                String startUrl = activity.mainUrl;

                // With quick login on but an empty gameSession, startUrl stays mainUrl, yet the
                // login and uid cookies are still written below.
                if (useNewStart && !activity.isNullOrEmpty(activity.gameSession)) {

                    if (activity.debugEnabled) Log.d("WSK:OnlineGameActivity", "Preparing new start url...");

                    String url = activity.getString(StringIds.session_url);
                    // An empty session_url string disables the rewrite, so startUrl stays mainUrl.
                    if (!url.equals("")) {

                        // session_url is a format pattern, and its first placeholder receives
                        // gameSession.
                        String linkUrl = String.format(url, activity.gameSession);

                        String partnerUrl = "";
                        // If encoding fails, partnerUrl stays empty and the partnerUrl parameter
                        // is dropped.
                        try { partnerUrl = URLEncoder.encode(activity.sanitizeUrl(activity.referrerUrl), "UTF-8"); } catch (UnsupportedEncodingException e) { }

                        // The separator depends on whether a query already exists: "p?a=1" gets
                        // "&" and "p" gets "?", so channelId always starts a valid parameter.
                        linkUrl += linkUrl.contains("?") ? "&" : "?";

                        // channelId is appended whatever referrerChannel holds, and extra is
                        // appended as it is, while only partnerUrl is URL-encoded.
                        linkUrl+= "channelId=" + activity.referrerChannel;

                        if (!activity.isNullOrEmpty(activity.referrerExtra)) linkUrl += "&extra=" + activity.referrerExtra;
                        if (!activity.isNullOrEmpty(partnerUrl)) linkUrl += "&partnerUrl=" + partnerUrl;

                        startUrl = linkUrl;

                    }

                }

                if (useNewStart) {

                    // Only the session cookie also needs a non-empty gameSession. The login and
                    // uid cookies are written whenever their names are set, even when their values
                    // are empty.
                    if (!activity.isNullOrEmpty(activity.cookieSessionName) && !activity.isNullOrEmpty(activity.gameSession)) {
                        if (activity.debugEnabled) Log.d("WSK:OnlineGameActivity", "Set cookie: "+activity.cookieSessionName+"="+activity.gameSession);
                        // Cookies are set on internalUrl, not startUrl. They must be in place
                        // before loadUrlInBrowser below.
                        activity.cookieManager.setCookie(activity.internalUrl, activity.cookieSessionName + "=" + activity.gameSession);
                    }

                    if (!activity.isNullOrEmpty(activity.cookieLoginName)) {
                        if (activity.debugEnabled) Log.d("WSK:OnlineGameActivity", "Set cookie: "+activity.cookieLoginName+"="+activity.gameLogin);
                        activity.cookieManager.setCookie(activity.internalUrl, activity.cookieLoginName + "=" + activity.gameLogin);
                    }

                    if (!activity.isNullOrEmpty(activity.cookieUidName)) {
                        if (activity.debugEnabled) Log.d("WSK:OnlineGameActivity", "Set cookie: "+activity.cookieUidName+"="+activity.gameUid);
                        activity.cookieManager.setCookie(activity.internalUrl, activity.cookieUidName + "=" + activity.gameUid);
                    }

                }

                if (activity.debugEnabled) Log.i("WSK:OnlineGameActivity", "Starting with url: "+startUrl);
                activity.loadUrlInBrowser(startUrl);

            }

        }

    }
}
