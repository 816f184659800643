/*
 * Adds an in-app purchase flow to the online game activity. loadPaymentUrl either opens the
 * other-payments web page or runs StartPurchaseTask, which finds the user from the session cookie,
 * stores the returned action fields, extraData and oldUser on this activity, and then calls
 * showPurchaseScreen to start the purchase activity with request code 101. onActivityResult turns
 * that activity's result codes into pages loaded in the web view. It also hands any returned "log"
 * extra to purchaseLogTask, which uploads it through SendPurchaseLogTask. onCreate must run first,
 * since it reads the item list, URLs and flags from string resources.
 */
package net.valsarex.onlinegamewithbilling;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.net.URLEncoder;

import net.valsarex.onlinegame.ValsarexOnlineGameActivity;
import net.valsarex.onlinegame.util.Util;

public class BillingGameActivity extends ValsarexOnlineGameActivity {

	// flag that the current config supports in-app purchase
	protected boolean billingSupported = false;

	// конфигурация
	protected String valsarexUrl;
	protected String valsarexProjectId;
	protected String valsarexSecret = "";

	// данные для в/п
	String billingKey = "mIIBIjAqBgkqhkiG9w0BAQErAAOeAQ8AMIwBCgKCAQEArA1bEKwUrSTDAbzDot+Wr3l+lTo1JHywosOroCWTptyr2zoe+KpVvFIUwPRX7c7e9oQ1Tt7eEuwNYyrZJDFSLXVUMewy6R/M5CNwr9p5QyGOBYIPTUei6Aogp9FrcQjqaPHRDvDdeM0dM2/02Or+bhSgrxHlKe26XCCYWd+wrWmn6cIbqwyeOku/ptCgrXtqEZRgDu2gq/jc69O7phMJYsxj2EtEUdFs35ldQhD/g7yMsX2mKh0VRw69wJdqi5wtHGS8CCa8h+ssFU83p8KWbzf7zPLWlFzJtg4xeSHt2+/f0LMrtYE3dhJlyzV3pBCswVMEeSIuDhaXUnfgtjo7lQIDAQAB";
	/**
	 * Cleared at the start of each user lookup and set to "uid##channel##extra" by
	 * StartPurchaseTask after a successful one; sent to the purchase screen as the "extra" extra.
	 */
	protected String extraData = "";
	protected String purchaseSession = "";
	protected String actionText = "";
	protected String actionNotify = "";
	protected String actionUrl = "";
	protected String actionLast = "";
	protected boolean logEnabled = false;
	/**
	 * Filled from the "log" extra of activity results and cleared by SendPurchaseLogTask once the
	 * server answers with success or an error code.
	 */
	protected String purchaseLog = "";

	/**
	 * True while a SendPurchaseLogTask is set up or running, so a second task started meanwhile
	 * skips its setup and sends nothing.
	 */
	protected boolean sendingLog = false;
	protected boolean otherPaymentsDisabled = false;
	/**
	 * Stays false until a user lookup answers old=1; it is the last condition checked by
	 * otherPaymentsAllowed.
	 */
	protected boolean oldUser = false;
	private String purchaseItems;
	private String otherPaymentsUrl;

	/**
	 * One shared Runnable, so the immediate post and the delayed retries all schedule the same
	 * object; each run makes a new AsyncTask because an AsyncTask can execute only once.
	 */
	Runnable purchaseLogTask = new PurchaseLogRunnable(this);

	// Interface methods //////////////////////////////////////////////////////////////////////////////////////////////

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (debugEnabled) {
			Log.i("WSK:OnlineGameActivity", "onCreate");
		}

		// инициализация первичных данных
		billingSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
		// A server-made APK never uses in-app billing; otherPaymentsAllowed then always returns
		// true, so payments go to the other-payments page.
		if (serverMadeApk) {
			billingSupported = false;
		}
		billingType = "google";
		purchaseItems = getString(StringIds.purchase_items, "");
		otherPaymentsUrl = getString(StringIds.purchase_other_payments_url, "");
		String otherDisabledStr = getString(StringIds.purchase_other_payments_disabled, "");
		if (otherDisabledStr.equals("1")) {
			otherPaymentsDisabled = true;
		}
		// The pattern needs a capture group, since StartPurchaseTask reads group 1 of each match
		// as the session id.
		sessionCookieRegex = getString(StringIds.cookie_session_template, "PHPSESSID=([0-9a-zA-Z]+)");
		valsarexUrl = getString(StringIds.valsarex_url);
		valsarexProjectId = getString(StringIds.valsarex_project_id);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (debugEnabled) {
			Log.i("WSK:OnlineGameActivity", "Activity result for: " + requestCode + " result=" + resultCode);
		}

		hideLoadingProgress();

		if (data != null) {
			// Overwritten on every result that carries data, even when the extra is absent, so an
			// earlier unsent log is replaced.
			purchaseLog = data.getStringExtra("log");
			if (!isNullOrEmpty(purchaseLog)) {
				if (debugEnabled) {
					Log.i("WSK:OnlineGameActivity", "Log receivied: " + purchaseLog);
				}
				uiHandler.post(purchaseLogTask);
			}
		}
		// 101 is the request code of the purchase screen
		if (requestCode == 101) {
			// Like the error codes, a cancel falls back to the other-payments page when that page
			// is allowed.
			if (resultCode == RESULT_CANCELED) {
				openOtherPayments();
			} else if (resultCode == 10001) {
				openOtherPayments();
			} else if (resultCode == 10005) {
				if (debugEnabled) {
					Log.i("WSK:OnlineGameActivity", "Billing disabled after error!");
				}
				openOtherPayments();
			} else if (resultCode == 10004) {
				if (debugEnabled) {
					Log.i("WSK:OnlineGameActivity", "No items to purchase!");
				}
				openOtherPayments();
			} else if (resultCode == 10002) {
				if (!actionUrl.equals("")) {
					webView.loadUrl(actionUrl);
				}
			} else if (resultCode == 10003) {
				openOtherPayments();
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle(StringIds.dialog_not_consumed_purchase_title);
				alert.setMessage(StringIds.dialog_not_consumed_purchase_message);
				alert.setIcon(android.R.drawable.ic_dialog_alert);
				alert.setPositiveButton(StringIds.btn_ok, null);
				alert.show();
			} else if (resultCode == 10000) {
				// Defaults to the main page, and a non-empty order_url replaces it. For example,
				// extra {order_url: "", success: "0"} loads the main page and also shows the
				// delayed-purchase toast.
				String referUrl = getString(StringIds.main_url);
				if (data != null) {
					Bundle extra = data.getBundleExtra("extra");
					if (extra != null) {
						String orderUrl = extra.getString("order_url");
						if (!orderUrl.equals(""))
							referUrl = orderUrl;

						String isSuccess = extra.getString("success");
						if (!isSuccess.equals("1")) {
							showLongToast(getString(StringIds.toast_purchase_delayed));
							if (debugEnabled) {
								Log.i("WSK:OnlineGameActivity", "WARN: Purchase delayed!");
							}
						}
					}
				}
				webView.loadUrl(referUrl);
			}
		}
	}

	// Generic methods //////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void loadPaymentUrl() {
		// Without billing, the other-payments page is the only option; it opens only when
		// otherPaymentsAllowed() allows it.
		if (!billingSupported) {
			openOtherPayments();
		} else {
			if (sanitizeUrl(billingKey).equals("")) {
				showToast("WARNING: Billing key invalid!");
			}
			if (!Util.checkNetwork(this)) {
				showLongToastRes(StringIds.toast_connection_required);
			} else {
				new StartPurchaseTask(this).execute();
			}
		}
	}

	/**
	 * Returns whether the page was loaded, so callers such as StartPurchaseTask can show their own
	 * message when it was not.
	 */
	public boolean openOtherPayments() {
		boolean otherPaymentsOpened = false;
		if (!otherPaymentsAllowed()) {
			if (debugEnabled) {
				Log.i("WSK:OnlineGameActivity", "Other payment methods are disabled!");
			}
		} else {
			otherPaymentsOpened = true;
			webView.loadUrl(otherPaymentsUrl);
		}
		return otherPaymentsOpened;
	}

	/**
	 * Checks in order: a server-made APK always allows, the disabled flag then forbids, and
	 * otherwise only a user marked old by the lookup is allowed. With serverMadeApk,
	 * otherPaymentsDisabled and oldUser all false the result is false.
	 */
	protected boolean otherPaymentsAllowed() {
		if (serverMadeApk) {
			return true;
		}
		if (otherPaymentsDisabled) {
			return false;
		}
		if (oldUser) {
			return true;
		}
		return false;
	}

	protected String sanitizeUrl(String url) {
		return "";
	}

	protected void showPurchaseScreen() {
		openPurchaseScreen();
	}

	/**
	 * Packs the configuration and the lookup results into extras and starts the purchase activity
	 * with request code 101, which onActivityResult matches. For versionName "1.2" and versionCode
	 * 12, app_version becomes "1.2 (12)".
	 */
	protected void openPurchaseScreen() {
		// показать окно оплаты
		Intent i = new Intent(this, ValsarexOnlineGamePurchaseActivity.class);
		i.putExtra("title", getString(StringIds.purchase_title, "Purchase"));
		i.putExtra("app_name", getString(StringIds.app_name, "Dawap"));
		i.putExtra("icon", DrawableIds.ic_launcher);
		i.putExtra("items", purchaseItems);
		i.putExtra("key", sanitizeUrl(billingKey));
		i.putExtra("extra", extraData);
		i.putExtra("action_text", actionText);
		i.putExtra("action_notify", actionNotify);
		i.putExtra("action_url", actionUrl);
		i.putExtra("action_last", actionLast);
		i.putExtra("log_enabled", logEnabled);
		// Sent as a string that inverts the boolean: "0" when other payments are allowed, "1" when
		// not.
		i.putExtra("other_disabled", (otherPaymentsAllowed() ? "0" : "1"));
		Bundle notify = new Bundle();
		notify.putString("valsarex_url", valsarexUrl);
		notify.putString("valsarex_project", valsarexProjectId);
		notify.putString("valsarex_secret", valsarexSecret);
		notify.putString("app_name", packageName);
		notify.putString("app_version", versionName + " (" + String.valueOf(versionCode) + ")");
		notify.putString("app_info", "channel=" + referrerChannel + ";extra=" + referrerExtra + ";params=;url=" + URLEncoder.encode(referrerUrl));
		i.putExtra("notify", notify);
		i.putExtra("debug", debugEnabled);
		startActivityForResult(i, 101);
	}

}
