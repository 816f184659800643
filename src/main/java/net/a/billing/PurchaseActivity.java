/*
 * Hosts an in-app purchase screen driven entirely by its starting intent, which supplies the SKU
 * list, public key, titles, promotional action text and logging switches. onCreate builds the
 * IabHelper and starts setup; the chain then runs through SetupListener, InventoryListener,
 * ItemClickListener, PurchaseListener and the consume step. Each step shares this activity's
 * fields: helper, skuIds, inventory, items, resultIntent and retriesLeft. Every exit goes through
 * finishWithResult, which records resultCode, appends the joined log and sets the result intent,
 * followed by finish(). onStop cancels the screen if no code was recorded yet.
 */
package net.a.billing;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.debug.log.DebugLog;

import java.util.ArrayList;
import java.util.List;

import net.app.billing.util.ConsumeCallback;
import net.app.billing.util.IabHelper;
import net.app.billing.util.InventoryCallback;
import net.app.billing.util.Inventory;
import net.app.billing.util.Purchase;
import net.app.billing.util.PurchaseCallback;

public class PurchaseActivity extends Activity {

	/**
	 * Set twice in onCreate, first from DebugLog and then from the intent's debug extra, which
	 * decides the final value.
	 */
	public boolean debugEnabled = false;	
	/**
	 * Displayed InventoryItem objects, rebuilt by InventoryListener in skuIds order;
	 * ItemClickListener indexes it by list position.
	 */
	public ArrayList items;
	/**
	 * Stays -1 until finishWithResult runs; onStop uses a negative value to detect that no outcome
	 * was reported.
	 */
	public int resultCode = -1;
	protected boolean notifying = false;
	protected boolean finished = false;
	protected String itemTitle = "";
	protected Purchase consumingPurchase;
	protected Bundle resultExtras;
	protected Intent resultIntent;
	protected Bundle notifyBundle;
	protected String extraData="";
	protected String actionText="";
	protected String actionNotify="";
	protected String actionUrl="";
	protected String actionLastDay="";
	/**
	 * Messages collected by log() and joined into the result intent by attachLog.
	 */
	protected ArrayList logEntries;

	IabHelper helper;
    List skuIds;
    Inventory inventory;
    String selectedSku = "";
    String itemColor = ""; 
    public boolean logEnabled = true;
	/**
	 * Total inventory queries allowed; InventoryListener decrements it on each failure.
	 */
	protected int retriesLeft = 3;
	public boolean otherMethodsDisabled = false;
	
	/**
	 * Created once per activity and reused for the first query and every retry.
	 */
	InventoryCallback inventoryListener = new InventoryListener(this);
	PurchaseCallback purchaseListener = new PurchaseListener(this);
	ConsumeCallback consumeListener = new ConsumeListener(this);
	
    ProgressDialog progressDialog;
    
    private ListView listView;
      
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		Context context = getApplicationContext();
		DebugLog.init(context);
		
		debugEnabled = DebugLog.isEnabled();
		if(debugEnabled) Log.i("WSK:PurchaseActivity", "{onCreate}");
				
		setContentView(R.layout.activity_purchase);

		itemColor = getString(R.string.pa_color_item_subtitle);
		
		Intent callIntent = getIntent();

		// The intent extra replaces the DebugLog setting, so debug output follows the caller even
		// when DebugLog was enabled.
		debugEnabled = callIntent.getBooleanExtra("debug", false);
		if(debugEnabled) { 
			Log.d("WSK:PurchaseActivity", "Creating PurchaseActivity"); 
		}

		logEnabled = callIntent.getBooleanExtra("log_enabled", false);

		resultExtras = new Bundle();
		
		notifyBundle = callIntent.getBundleExtra("notify");
		if(notifyBundle == null) log("notifyBundle is empty!");
		
		TextView titleText = (TextView) findViewById(R.id.paTextTitle);
		String title = callIntent.getStringExtra("title");		
		if(titleText != null && !title.equals("")) {
			titleText.setText(title);			
		}
		
		TextView appText = (TextView) findViewById(R.id.paTextAppName);
		String appName = callIntent.getStringExtra("app_name");		
		if(appText != null && !appName.equals("")) {
			appText.setText(appName);			
		}
		
		ImageView iconView = (ImageView) findViewById(R.id.paImageIcon);
		int iconId = callIntent.getIntExtra("icon", 0);
		if(iconId != 0) {
			iconView.setImageResource(iconId);			
		}		
		
		skuIds = new ArrayList();
		String items = callIntent.getStringExtra("items");
		if(debugEnabled) Log.d("WSK:PurchaseActivity", "Items: " + items);
		log("items=" + items);
		
		// Items arrive as one ';'-separated string; for example "gold;silver" becomes the SKUs
		// gold and silver in that order, which is also the display order.
		String[] arrayItems = items.split(";");
		for(String item : arrayItems) {
			if(debugEnabled) Log.d("WSK:PurchaseActivity", "Adding item: " + item);
			skuIds.add(item);
		}
					
		extraData = callIntent.getStringExtra("extra");
		if(extraData == null) extraData = "";
		
		log("extra=" + extraData);
		
		actionText = callIntent.getStringExtra("action_text");
		if(actionText == null) actionText = "";		
		actionNotify = callIntent.getStringExtra("action_notify");
		if(actionNotify == null) actionNotify = "";
		actionUrl = callIntent.getStringExtra("action_url");
		if(actionUrl == null) actionUrl = "";
		actionLastDay = callIntent.getStringExtra("action_last");
		if(actionLastDay == null) actionLastDay = "";

		if(!actionText.equals("")) log("action=1");
		
		String sDisabled = callIntent.getStringExtra("other_disabled");		
		if(sDisabled == null) sDisabled = "";
		
		// Only the exact string "1" disables other methods; anything else, including a missing
		// extra, leaves them enabled.
		otherMethodsDisabled = sDisabled.equals("1");
		
		if(debugEnabled) {
			Log.d("WSK:PurchaseActivity", "Other methods disabled: " + otherMethodsDisabled);
		}
									
		Button otherMethodsButton = (Button) findViewById(R.id.paButtonOtherMethods);
		if(otherMethodsButton != null)
	        otherMethodsButton.setText(otherMethodsDisabled 
	        		? R.string.pa_button_other_methods_disabled : R.string.pa_button_other_methods);
        
		// Result intent
		resultIntent = new Intent();

        this.items = new ArrayList();
        
        inventory = new Inventory();
        
        if(debugEnabled) Log.d("WSK:PurchaseActivity", "Creating IAB helper.");

        // Decode the public key passed by the caller
        String key = stripKey(callIntent.getStringExtra("key"));

        // Create the helper, passing it our context and the public key to verify signatures with
        helper = new IabHelper(this, key);

        // Enable debug logging
        helper.enableDebugLogging(debugEnabled);
        
        if(debugEnabled) log("debug=1");
                       
        listView = (ListView) findViewById(R.id.menuPurchaseListView);
        listView.setAdapter(new ItemsAdapter(this));               
        listView.setOnItemClickListener(new ItemClickListener(this));
        
        setLoading(true);
                
        // Start setup; the listener is called once setup completes.
        Log.d("WSK:PurchaseActivity", "Starting setup.");
        // Setup is asynchronous; the list stays in its loading state until InventoryListener calls
        // setLoading(false).
        helper.startSetup(new SetupListener(this));
        
    }

	@Override
	protected void onStart() {
		
		super.onStart();

		// These steps run on every onStart, so the notify toast repeats each time the activity
		// comes back from the background.
		if(!actionNotify.equals("")) {			
			showToast(actionNotify, Toast.LENGTH_LONG);
			log("Action notify");
		}
		
		if(!actionText.equals("")) {			
			TableRow actionRow = (TableRow) findViewById(R.id.paTableRowAction);
			if(actionRow != null) {
				TextView actionView = (TextView) findViewById(R.id.paTextActionText);
				if(actionView != null) {
					String textAction = getString(R.string.pa_action_text_action);
					String textLastDay = getString(R.string.pa_action_text_last_day);
					String actionColor1 = getString(R.string.pa_color_action1);
					String actionColor2 = getString(R.string.pa_color_action2);
					// Builds HTML from the two colour strings; with actionLastDay equal to "1",
					// the last-day text is appended in the second colour.
					String action = "<font color=\"" + actionColor1 + "\"><b>" +
							textAction + "</b></font> " + actionText;
					if(actionLastDay.equals("1")) {
						action += " <font color=\"" + actionColor2 + "\">" + textLastDay + "</font>";
					}
					actionView.setText(Html.fromHtml(action));
				}
				actionRow.setVisibility(View.VISIBLE);
				ImageButton actionButton = (ImageButton) findViewById(R.id.paButtonAction);
				if(actionButton != null) {
					// The action button shows only when there is a URL, matching
					// ClickActionButton, which ignores clicks without one.
					actionButton.setVisibility(actionUrl.equals("") ? View.GONE : View.VISIBLE);
				}
			}
			TableRow actionDivRow = (TableRow) findViewById(R.id.paTableRowActionDiv);
			if(actionDivRow != null) {
				actionDivRow.setVisibility(View.VISIBLE);
			}			
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if(debugEnabled) Log.d("WSK:PurchaseActivity", "onActivityResult(" + requestCode + "," + resultCode + "," + data + ")");
		log("onActivityResult(" + requestCode + "," + resultCode + "," + data + ")");
		
        // Pass on the activity result to the helper for handling
        if (!helper.handleActivityResult(requestCode, resultCode, data)) {
        	// not handled by the helper, so pass it on to the default handling
        	log("Result not handled");
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
        	log("Result handled");
            if(debugEnabled) Log.d("WSK:PurchaseActivity", "onActivityResult handled by IABUtil.");
        }
	
	}
	
	public void consumePurchase(Purchase purchase) {
		
		// While notifying is set, the consumption is dropped, not queued.
		if(notifying) {
			if(debugEnabled) Log.w("WSK:PurchaseActivity", "**** Warning: Notify still in progress! Consumption ignored!");
			log("Warning: Notify still in progress! Consumption ignored!");
			return;
		}

		if(purchase == null) {
			if(debugEnabled) Log.w("WSK:PurchaseActivity", "**** Consuming purchase is NULL!");
			log("Problem: Consuming purchase is NULL!");
			return;
		}
						
		if(debugEnabled) Log.d("WSK:PurchaseActivity", "Consuming purchase for item: " + purchase.getSku());
								
		// The static refunded test SKU is never consumed, and no dialog is shown for it.
		if(purchase.getSku().equals("android.test.refunded")) {
			if(debugEnabled) Log.w("WSK:PurchaseActivity", "**** Ignoring consumption for test item!");
			return;
		}
		
		// Get item title
		String itemTitle = "";
		String sku = purchase.getSku();
		// Linear search of the displayed items; an SKU not in the list, such as a hidden '#' item,
		// leaves the title empty.
		for(int i=0; i<items.size(); i++) {
			InventoryItem item = (InventoryItem) items.get(i);
			if(item.productId.equals(sku)) {
				itemTitle = item.title;
				break;
			}			
		}
		if(debugEnabled) Log.i("WSK:PurchaseActivity", "Item title: " + itemTitle);
		log("Item title: " + itemTitle);		
		this.itemTitle = itemTitle;
	
		consumingPurchase = purchase;
		
		// The dialog is built lazily, and dismissProgress sets the field back to null, so each
		// consumption after a dismissal gets a new dialog. The user cannot cancel it.
		if (progressDialog == null) {
		    progressDialog = new ProgressDialog(PurchaseActivity.this);
		    progressDialog.setMessage(getString(R.string.pa_notify_dialog_title));
		    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		    progressDialog.setCancelable(false);
		}
		
		if(progressDialog != null)
			progressDialog.show();
				
		// Start the background task
    	ConsumeTask task = new ConsumeTask(PurchaseActivity.this);		    			    	
		// consumingPurchase and itemTitle are set before the task starts, since its constructor
		// receives only this activity.
		task.execute();
		
	}


	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		super.onConfigurationChanged(newConfig);
		
		log("onConfigurationChanged - Purchase activity");
		
	}
	
	@Override
	protected void onStop() {
		
		super.onStop();
		
		log("onStop");
		
		dismissProgress();

		// resultCode is still -1 when the user leaves without any outcome, so the caller gets
		// RESULT_CANCELED; any recorded code is left untouched.
		if(resultCode < 0) {
			finishWithResult(RESULT_CANCELED);
			finish();
		}

	}
	
    @Override
    public void onDestroy() {
    	
        super.onDestroy();
        
        log("onDestroy");
        
    	if(debugEnabled) Log.d("WSK:PurchaseActivity", "Destroying helper.");
        if (helper != null) { 
        	try {
        		// Exceptions from dispose are caught and only logged, so they never escape
        		// onDestroy.
        		helper.dispose();
        	}
        	catch(Exception ex) {
        		if(debugEnabled) Log.d("WSK:PurchaseActivity", "***** EXCEPTION: " + ex.getMessage());
        		log("Exception: " + ex.getMessage());
        	}
        }
        
    }	
	
	@Override
	protected void onPause() {
		super.onPause();
		log("onPause");
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		log("onRestart");		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		log("onResume");		
	}
					
	public void onOtherPaymentsButtonClick(View view) {
		
		log("OtherPaymentsButtonClick");
		
		// This is the same code onBackPressed reports.
		finishWithResult(10001);	// Other payment methods requested		
		finish();		

	}
	
	protected void showToastResource(int textId) {
		showToast(getString(textId), Toast.LENGTH_SHORT);   	        	
	}
	
	/**
	 * runOnUiThread lets callers on any thread use this; on the UI thread it runs at once.
	 */
	protected void showToast(final String text, final int length) {
		if(text == null) return;
		// markFinished runs off the UI thread, so the toast is shown on it
		runOnUiThread(new Runnable() {
			public void run() {
				Toast toast = Toast.makeText(PurchaseActivity.this, text, length);
			    toast.show();
			}
		});
	}
	  
    void setLoading(boolean value) {
        // The two rows are always in opposite states: loading shows the wait row and hides the
        // list.
        findViewById(R.id.paItemsListRow).setVisibility(value ? View.GONE : View.VISIBLE);
        findViewById(R.id.paWaitRow).setVisibility(value ? View.VISIBLE : View.GONE);
    }
    
    // Removes the filler characters from the obfuscated key
    String stripKey(String input) {
    	
		String result = input;
		
		int m = 0;
		
		while(m < result.length()) {			
			int ch = result.charAt(m);			
			// At position m, the character code decides how much to drop and how far to move.
			// Indices m through m+start (start+1 characters, the current one included) are cut,
			// then m advances by end in the shortened string. For 'A' (65): start = 65%4+1 = 2, so
			// three characters go; end = 65%3+1 = 3, so the scan moves three places on.
			int start = ch % 4 + 1;			
			int end = ch % 3 + 1;
			
			String s1 = result.substring(0, m);
			String s2 = result.substring(m + start + 1);
			
			result = s1 + s2;
			m += end;	
		}
		
		return result;
		
	}
    
	protected static boolean isNetworkAvailable(Context context) {
		
	    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    
	    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	    
	    // Only checks that some active network exists, not that it is connected.
	    return activeNetwork != null;
	}
	
	/**
	 * Only sets the flag; it neither finishes the activity nor sets a result.
	 */
	protected void markFinished() {
		
		finished = true;
	
	}

	public void ClickActionButton(View v) {
		
		log("Action button click");
		if(debugEnabled) Log.i("WSK:PurchaseActivity", "Action button click");

		// Without a URL, the click is only logged and the screen stays open.
		if(!actionUrl.equals("")) {			
			finishWithResult(10002);			
			finish();
		}
		
	}
	
	public void log(String s) {
		
		if(!logEnabled) return;
		
		// The list exists after the first call even for null or empty messages, which are never
		// stored.
		if(logEntries == null) logEntries = new ArrayList();

		if(s == null || s.equals("")) return;
		
		if(debugEnabled) Log.i("WSK:PurchaseActivity", "*** LOG: " + s);
		
		logEntries.add(s);

	}
	  
	public void attachLog() {
			
		if(!logEnabled) return;
		
		if(debugEnabled) Log.i("WSK:PurchaseActivity", "Preparing purchase log...");

		if(logEntries != null) {
			// Entries are joined with '|'; for example, ["Setup finished", "onPause"] gives "Setup
			// finished|onPause".
			String data = TextUtils.join("|", logEntries);
			if(debugEnabled) Log.i("WSK:PurchaseActivity", "Log data: " + data);
			resultIntent.putExtra("log", data);
		}

	}

	@Override
	public void onBackPressed() {
		
		if(debugEnabled) Log.i("WSK:PurchaseActivity", "Back key pressed");
		
		log("Back key pressed");

		// Simulate other payments button
    	finishWithResult(10001);
    	finish();
    	
	}

	
	public void finishWithResult(int value) {
		
		if(debugEnabled) Log.i("WSK:PurchaseActivity", "Final result: " + value);
		// Called before finish() on every exit. The log is attached at this moment, so entries
		// added afterwards reach the caller only if this runs again, which replaces the earlier
		// result.
		resultCode = value;		
		log("Final result: " + value);
		
		attachLog();
		setResult(value, resultIntent);		
		
	}
	
	protected void dismissProgress() {
		
		if (progressDialog != null) {
			try {
				// Any exception from hiding or dismissing is only logged; the field is cleared
				// either way, so consumePurchase builds a new dialog next time.
				if(progressDialog.isShowing())
					progressDialog.hide();
				progressDialog.dismiss();				
			}
			catch(Exception ex) {
        		if(debugEnabled) Log.d("WSK:PurchaseActivity", "***** EXCEPTION: " + ex.getMessage());
        		log("Exception: " + ex.getMessage());
			}
			progressDialog = null;		
	    }
	}
	
}
