/*
 * Identifies the signed-in user before a purchase. onPreExecute pulls the session id out of the
 * web view's cookies and prepares the API client. doInBackground asks the server's "user" action
 * for the uid, the promotional action fields, the log flag and the old-user flag. onPostExecute
 * copies these onto the activity and opens the purchase screen. A missing session, a failed
 * request or an empty uid instead sends the user to the main page or the other-payments page.
 */
package net.valsarex.onlinegamewithbilling;

import android.os.AsyncTask;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.valsarex.onlinegame.util.ValsarexAPI;

class StartPurchaseTask extends AsyncTask<Void, Void, Boolean> {

	private ValsarexAPI api;
	boolean started = false;
	final BillingGameActivity activity;
	String session = "";
	String uid = "";
	String actionText = "";
	String actionNotify = "";
	String actionLast = "";
	String actionUrl = "";
	boolean logEnabled = false;

	// Abstract (AsyncTask) methods //////////////////////////////////////////////////////////////////////////////////////////////

	StartPurchaseTask(BillingGameActivity a) {
		activity = a;
	}

	@Override
	protected void onPreExecute() {
		if (activity.debugEnabled) {
			Log.d("WSK:OnlineGameActivity", "{AsyncStartPurchase.onPreExecute}");
		}

		// извлечь cookie
		String rawCookies = activity.cookieManager.getCookie(activity.internalUrl) + ";";
		String template = activity.sessionCookieRegex;
		Pattern ptrn = Pattern.compile(template);
		Matcher mtch = ptrn.matcher(rawCookies);
		while (mtch.find()) {
			session = mtch.group(1);
		}
		if (activity.debugEnabled) {
			Log.i("WSK:OnlineGameActivity", "template: " + template);
		}
		if (activity.debugEnabled) {
			Log.i("WSK:OnlineGameActivity", "cookie length: " + rawCookies.length());
		}
		if (activity.debugEnabled) {
			Log.i("WSK:OnlineGameActivity", "session found: " + !session.equals(""));
		}

		// With no session nothing is requested: started stays false, so the later steps skip their
		// work.
		if (session.equals("")) {
			activity.showLongToastRes(StringIds.toast_purchase_no_session);
			activity.webView.loadUrl(activity.mainUrl);
		} else {
			// Cleared before the lookup, so a failed lookup does not leave the values from an
			// earlier one.
			activity.extraData = "";
			activity.purchaseSession = "";
			api = new ValsarexAPI(activity.getApplicationContext());
			api.DEBUG = activity.debugEnabled;
			api.setup(activity.valsarexUrl, activity.valsarexProjectId, activity.valsarexSecret);
			started = true;
			activity.showLoadingProgress();
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		if (activity.debugEnabled) {
			Log.d("WSK:OnlineGameActivity", "{AsyncStartPurchase.doInBackground} startProcess=" + started);
		}
		if (!started) {
			return false;
		}
		boolean res = true;
		api.action("user");
		api.set("session", session);
		api.request();
		// Both a failed request and a positive error code yield false and leave the response
		// fields empty.
		if (!api.success) {
			res = false;
		} else if (api.error_code > 0) {
			res = false;
		} else {
			uid = api.get("uid");
			if (activity.debugEnabled) {
				Log.i("WSK:OnlineGameActivity", "=> UID: " + uid);
			}
			actionText = api.get("action_text");
			actionNotify = api.get("action_notify");
			actionUrl = api.get("action_url");
			actionLast = api.get("action_last");
			if (activity.debugEnabled) {
				Log.i("WSK:OnlineGameActivity", "=> Action text: " + actionText);
			}
			if (activity.debugEnabled) {
				Log.i("WSK:OnlineGameActivity", "=> Action notify: " + actionNotify);
			}
			if (activity.debugEnabled) {
				Log.i("WSK:OnlineGameActivity", "=> Action url: " + actionUrl);
			}
			if (activity.debugEnabled) {
				Log.i("WSK:OnlineGameActivity", "=> Action last: " + actionLast);
			}
			logEnabled = api.get("log").equals("1");
			if (activity.debugEnabled) {
				Log.i("WSK:OnlineGameActivity", "=> Log enabled: " + logEnabled);
			}
			// Written on the background thread; otherPaymentsAllowed() reads it later to decide
			// whether other payments are allowed.
			activity.oldUser = api.get("old").equals("1");
			if (activity.debugEnabled) {
				Log.i("WSK:OnlineGameActivity", "=> Old user: " + activity.oldUser);
			}
		}
		return res;
	}

	@Override
	protected void onPostExecute(Boolean res) {
		if (activity.debugEnabled) {
			Log.d("WSK:OnlineGameActivity", "{AsyncStartPurchase.onPostExecute} res=" + res);
		}
		if (started && !activity.isFinishing()) {
			if (!res) {
				if (activity.debugEnabled) {
					Log.d("WSK:OnlineGameActivity", "**** Identification process failed!");
				}
				// On failure the task falls back to other payments, and the no-session toast
				// appears only when that page is not allowed.
				boolean otherPaymentsOpened = activity.openOtherPayments();
				if (!otherPaymentsOpened) {
					activity.showLongToastRes(StringIds.toast_purchase_no_session);
				}
			} else if (uid.equals("") || uid.equals("0")) {
				if (activity.debugEnabled) {
					Log.d("WSK:OnlineGameActivity", "User undefined! Purchase process cancelled!");
				}
				activity.showLongToastRes(StringIds.toast_purchase_no_session);
				activity.webView.loadUrl(activity.mainUrl);
			} else {
				// For uid 42, channel "ads" and extra "x", extraData becomes "42##ads##x".
				activity.extraData = uid + "##" + activity.referrerChannel + "##" + activity.referrerExtra;
				activity.purchaseSession = session;
				activity.actionText = actionText;
				activity.actionNotify = actionNotify;
				activity.actionUrl = actionUrl;
				activity.actionLast = actionLast;
				activity.logEnabled = logEnabled;

				// в режиме отладки подставить тестовую акцию
				if (actionText.equals("") && activity.debugEnabled) {
					activity.actionText = "(DEBUG) Текст акции. Длинный текст, возможно на нескольких строчек. Как это будет смотреться на разных экранах.";
					activity.actionNotify = "(DEBUG) Уведомление об акции";
					activity.actionUrl = "http://promo.example/";
					activity.actionLast = "1";
				}

				// показать окно оплаты
				activity.showPurchaseScreen();
			}
		}
	}

}
