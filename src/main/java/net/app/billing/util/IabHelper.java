/*
 * Wraps the billing service's AIDL interface behind callbacks: startSetup binds and checks
 * support, after which queryInventoryAsync, launchPurchaseFlow with handleActivityResult, and
 * consumeAsync are used, and dispose unbinds. The bound service reference is shared by all of
 * them; the background operations copy it when called, so a disconnect does not change a query
 * already running. asyncInProgress and asyncOperation record one running operation, set by the
 * caller and cleared on the UI thread just before results are delivered. Posted callbacks check
 * the disposed flag before running.
 */
package net.app.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import net.billing.inventory.SkuDetails;

import org.json.JSONException;

/**
 * The app's link to Google Play's in-app billing service (API 3, "inapp" items): binds the
 * service, checks that billing is supported, queries item details and owned purchases, runs the
 * purchase flow and consumes.
 *
 * Every purchase's signature is checked with the public key the helper was given (Base64 X.509,
 * RSA "SHA1withRSA" over the purchase JSON): an owned purchase that does not verify is left out of
 * the inventory, and a bought one fails the purchase flow (-1003). An empty or wrong key verifies
 * nothing.
 *
 * Queries and consumption run on a thread of their own; every callback comes back on the UI
 * thread.
 */
public class IabHelper {

	private static final String TAG = "WSK:IabHelper";

	/**
	 * Passed to every service call and is the version isBillingSupported is asked about.
	 */
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";

	// Billing service response codes
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// The helper's own codes
	static final int IABHELPER_BAD_RESPONSE = -1002;
	static final int IABHELPER_VERIFICATION_FAILED = -1003;
	static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	static final int IABHELPER_REMOTE_EXCEPTION = -1008;

	/**
	 * Set when setup starts; within this class it is cleared only by dispose.
	 */
	public boolean setupInProgress = false;

	private final Context context;
	private final String publicKey;
	/**
	 * Bound to the main looper; this is how results from the worker threads reach callers on the
	 * UI thread.
	 */
	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	private boolean debug = false;
	private boolean disposed = false;

	private IInAppBillingService service;
	private ServiceConnection connection;

	/**
	 * Written by startAsync on the calling thread and by endAsync on the UI thread; volatile makes
	 * each write visible to readers of isAsyncInProgress.
	 */
	private volatile boolean asyncInProgress = false;
	private String asyncOperation = "";

	/**
	 * Kept between launchPurchaseFlow and handleActivityResult; purchaseCallback being non-null
	 * doubles as the mark that a flow is pending.
	 */
	private int purchaseRequestCode;
	private PurchaseCallback purchaseCallback;

	public IabHelper(Context context, String base64PublicKey) {
		// The application context is kept so the helper does not hold on to an activity while
		// bound.
		this.context = context.getApplicationContext();
		this.publicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		debug = enable;
	}

	/** Binds the billing service and asks whether in-app billing is supported. */
	public void startSetup(final SetupCallback callback) {
		setupInProgress = true;
		logDebug("Starting in-app billing setup.");

		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// The explicit package makes the intent resolve only to the store's billing service; newer
		// Android versions reject implicit intents for bindService.
		bind.setPackage("com.android.vending");

		List<ResolveInfo> services = context.getPackageManager().queryIntentServices(bind, 0);
		// Checking for a resolving service first lets a device without the store get result 3
		// without a bind attempt.
		if (services == null || services.isEmpty()) {
			// Posted rather than called directly, so the callback never runs inside startSetup
			// itself, just as on the asynchronous connected path.
			postSetupResult(callback, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device"));
			return;
		}

		connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// A connection that arrives after dispose is ignored and no setup callback is
				// told.
				if (disposed) return;
				logDebug("Billing service connected.");
				service = IInAppBillingService.Stub.asInterface(binder);
				IabResult result;
				if (service == null) {
					result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service not reachable");
				}
				else {
					try {
						int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
						// Any non-zero answer, e.g. 3, becomes the result's code with the "not
						// supported" message.
						result = response == BILLING_RESPONSE_RESULT_OK
								? new IabResult(response, "Setup successful")
								: new IabResult(response, "In-app billing v3 not supported");
					}
					catch (RemoteException e) {
						result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing");
					}
				}
				callback.onSetupFinished(result);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected.");
				// Later calls see a null service and report unavailable; nothing here binds again.
				service = null;
			}
		};

		// bindService returns false when the bind cannot start; the connection is then dropped so
		// dispose does not unbind it.
		if (!context.bindService(bind, connection, Context.BIND_AUTO_CREATE)) {
			connection = null;
			postSetupResult(callback, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service could not be bound"));
		}
	}

	private void postSetupResult(final SetupCallback callback, final IabResult result) {
		uiHandler.post(new Runnable() {
			public void run() {
				if (!disposed) callback.onSetupFinished(result);
			}
		});
	}

	public boolean isAsyncInProgress() {
		return asyncInProgress;
	}

	/**
	 * startAsync and endAsync only record state; neither refuses a second operation while one is
	 * running.
	 */
	private void startAsync(String operation) {
		asyncOperation = operation;
		asyncInProgress = true;
		logDebug("Starting async operation: " + operation);
	}

	private void endAsync() {
		logDebug("Ending async operation: " + asyncOperation);
		asyncOperation = "";
		asyncInProgress = false;
	}

	/**
	 * Queries the owned purchases (only those that verify) and, when querySkuDetails is set, the
	 * details of the owned SKUs and of moreSkus.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List moreSkus, final InventoryCallback callback) {
		// The service is read once here and the worker uses this copy; a binder that died
		// meanwhile shows up as a RemoteException.
		final IInAppBillingService s = service;
		startAsync("refresh inventory");
		new Thread(new Runnable() {
			public void run() {
				Inventory inventory = new Inventory();
				IabResult result;
				try {
					// Details are queried only after purchases succeed, because the owned SKUs are
					// part of the details request.
					int response = queryPurchases(s, inventory);
					if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
						response = querySkuDetails(s, inventory, moreSkus);
					}
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
							? "Inventory refresh successful" : "Error refreshing inventory");
				}
				catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while refreshing inventory");
				}
				catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad JSON while refreshing inventory: " + e.getMessage());
				}
				final IabResult finalResult = result;
				// A failed query hands the callback a null inventory, even when some purchases had
				// already been read.
				final Inventory finalInventory = result.isSuccess() ? inventory : null;
				uiHandler.post(new Runnable() {
					public void run() {
						// endAsync runs on the UI thread before the callback, so the callback can
						// start the next operation at once.
						endAsync();
						if (!disposed) callback.onInventoryFinished(finalResult, finalInventory);
					}
				});
			}
		}, "IabHelper-inventory").start();
	}

	private int queryPurchases(IInAppBillingService s, Inventory inventory) throws RemoteException, JSONException {
		// A null service yields 3; the worker still posts that result the normal way.
		if (s == null) return BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
		Bundle owned = s.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
		int response = responseCode(owned);
		if (response != BILLING_RESPONSE_RESULT_OK) return response;

		ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		// The two lists are paired by index, so differing lengths make the whole response
		// unusable.
		if (data == null || signatures == null || data.size() != signatures.size()) return IABHELPER_BAD_RESPONSE;

		for (int i = 0; i < data.size(); i++) {
			// Unverified purchases are skipped rather than failing the query, which still returns
			// OK with the rest.
			if (!verifyPurchase(publicKey, data.get(i), signatures.get(i))) {
				Log.w(TAG, "Purchase signature verification FAILED; purchase left out: " + data.get(i));
				continue;
			}
			Purchase purchase = new Purchase(data.get(i), signatures.get(i));
			// Keyed by SKU, so a later entry for the same SKU replaces an earlier one.
			inventory.purchaseMap.put(purchase.getSku(), purchase);
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	private int querySkuDetails(IInAppBillingService s, Inventory inventory, List moreSkus) throws RemoteException, JSONException {
		// Example: owned {a} and moreSkus [a, b] give the request [a, b]; the contains check keeps
		// the duplicate a out.
		ArrayList<String> skus = new ArrayList<String>(inventory.purchaseMap.keySet());
		if (moreSkus != null) {
			for (Object sku : moreSkus) {
				if (!skus.contains(sku)) skus.add((String) sku);
			}
		}
		// With nothing to ask for, no call is made and the empty details map counts as success.
		if (skus.isEmpty()) return BILLING_RESPONSE_RESULT_OK;

		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", skus);
		Bundle details = s.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);
		int response = responseCode(details);
		if (response != BILLING_RESPONSE_RESULT_OK) return response;

		ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
		if (list == null) return IABHELPER_BAD_RESPONSE;
		for (String json : list) {
			SkuDetails d = new SkuDetails(json);
			inventory.skuMap.put(d.getSku(), d);
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * Starts the store's purchase screen for sku; its answer arrives through
	 * handleActivityResult. Failures before the screen opens are told to the callback at once.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseCallback callback, String extraData) {
		// Marked as running first, so every early failure path below ends it with endAsync before
		// calling back.
		startAsync("launchPurchaseFlow");
		IabResult failure;
		try {
			if (service == null) {
				failure = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service not connected");
			}
			else {
				logDebug("Constructing buy intent for " + sku);
				Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
				int response = responseCode(buy);
				if (response != BILLING_RESPONSE_RESULT_OK) {
					failure = new IabResult(response, "Unable to buy item " + sku);
				}
				else {
					PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
					// Stored before the intent is sent, so a result arriving for requestCode finds
					// its callback.
					purchaseRequestCode = requestCode;
					purchaseCallback = callback;
					// On success the method returns with the operation still marked as running;
					// handleActivityResult ends it.
					activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
					return;
				}
			}
		}
		catch (IntentSender.SendIntentException e) {
			// Cleared so that a later activity result with the same code is not taken for this
			// failed flow.
			purchaseCallback = null;
			failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent");
		}
		catch (RemoteException e) {
			failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while launching purchase flow");
		}
		Log.e(TAG, "Purchase flow failed: " + failure);
		endAsync();
		// This failure callback runs synchronously on the caller's thread, unlike the posted
		// results of the other operations.
		callback.onPurchaseFinished(failure, null);
	}

	/** Reads the store's answer to the purchase flow; false when the result is not the flow's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes, or with no flow pending, are left for the activity to
		// handle itself.
		if (purchaseCallback == null || requestCode != purchaseRequestCode) return false;
		PurchaseCallback callback = purchaseCallback;
		// Cleared before the callback is called, so each flow is answered at most once.
		purchaseCallback = null;
		endAsync();

		IabResult result;
		Purchase purchase = null;
		// Example: the user backs out, resultCode is RESULT_CANCELED and the callback gets -1005
		// with a null purchase.
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled");
		}
		else if (resultCode != Activity.RESULT_OK) {
			result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response: " + resultCode);
		}
		else if (data == null) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in purchase result");
		}
		else {
			// getExtras may be null; responseCode then returns -1002.
			int response = responseCode(data.getExtras());
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				result = new IabResult(response, "Problem purchasing item");
			}
			else if (purchaseData == null || signature == null) {
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Purchase data or signature missing");
			}
			else if (!verifyPurchase(publicKey, purchaseData, signature)) {
				Log.w(TAG, "Purchase signature verification FAILED: " + purchaseData);
				result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed");
			}
			else {
				try {
					purchase = new Purchase(purchaseData, signature);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful");
				}
				catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data");
				}
			}
		}
		logDebug("Purchase result: " + result);
		callback.onPurchaseFinished(result, purchase);
		return true;
	}

	/** Consumes an owned purchase, so that it can be bought again. */
	public void consumeAsync(final Purchase purchase, final ConsumeCallback callback) {
		// Same pattern as the inventory query: the service is copied now and the call runs on a
		// new thread.
		final IInAppBillingService s = service;
		startAsync("consume");
		new Thread(new Runnable() {
			public void run() {
				IabResult result;
				try {
					if (s == null) {
						result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service not connected");
					}
					else {
						// The service's code is passed on unchanged, e.g. 8 when the item is not
						// owned.
						int response = s.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
						result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
								? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
					}
				}
				catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while consuming " + purchase.getSku());
				}
				final IabResult finalResult = result;
				uiHandler.post(new Runnable() {
					public void run() {
						endAsync();
						if (!disposed) callback.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}, "IabHelper-consume").start();
	}

	/** Unbinds the service; no callback is told after this. */
	public void dispose() {
		logDebug("Disposing.");
		// Set first, so any result already queued on the UI thread is dropped when it runs.
		disposed = true;
		setupInProgress = false;
		// Only a connection that was bound is unbound; a failed bind left it null.
		if (connection != null) context.unbindService(connection);
		connection = null;
		service = null;
		// Clearing it makes handleActivityResult return false for a flow still on screen.
		purchaseCallback = null;
	}

	// The service leaves RESPONSE_CODE out when all went well; it may be an Integer or a Long.
	private static int responseCode(Bundle b) {
		// Example: a Long 7 becomes 7, a missing code becomes 0, and a String or any other type
		// counts as -1002.
		if (b == null) return IABHELPER_BAD_RESPONSE;
		Object o = b.get("RESPONSE_CODE");
		if (o == null) return BILLING_RESPONSE_RESULT_OK;
		if (o instanceof Integer) return ((Integer) o).intValue();
		if (o instanceof Long) return (int) ((Long) o).longValue();
		return IABHELPER_BAD_RESPONSE;
	}

	// True only when signature is the key's RSA (SHA1withRSA) signature over data.
	static boolean verifyPurchase(String base64PublicKey, String data, String signature) {
		// A missing key or signature fails at once, before any decoding.
		if (base64PublicKey == null || base64PublicKey.equals("") || signature == null || signature.equals("")) {
			return false;
		}
		try {
			byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			// The UTF-8 bytes of the JSON text are what is checked, so the string exactly as
			// received must be passed.
			verifier.update(data.getBytes(StandardCharsets.UTF_8));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (GeneralSecurityException e) {
			Log.w(TAG, "Signature not verified: " + e);
			return false;
		}
		catch (IllegalArgumentException e) {
			Log.w(TAG, "Key or signature is not Base64: " + e);
			return false;
		}
	}

	private void logDebug(String msg) {
		if (debug) Log.d(TAG, msg);
	}
}
