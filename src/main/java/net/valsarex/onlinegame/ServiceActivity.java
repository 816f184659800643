/*
 * A hidden screen whose layout calls ServiceMenuClick and ServiceCloseClick by name; the menu
 * dialog passes the chosen index to ServiceMenuClickListener.
 */
package net.valsarex.onlinegame;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;

import com.debug.log.DebugLog;

/**
 * The service screen, opened by ten taps on the image in About. Its menu is handled by
 * ServiceMenuClickListener: 0 enables debug (result 301), 1 tests the push subscription (302).
 */
public class ServiceActivity extends Activity {

    public boolean debugEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init comes before isEnabled, so the flag is read only after DebugLog has its context.
        DebugLog.init(getApplicationContext());
        debugEnabled = DebugLog.isEnabled();
        setContentView(LayoutIds.service_activity);
    }

    /**
     * Public, with one View parameter and this exact name, as a layout's android:onClick requires.
     */
    public void ServiceMenuClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(StringIds.service_activity);
        // The order of these labels fixes the indices 0 and 1 that ServiceMenuClickListener acts
        // on.
        builder.setItems(new String[] { "Enable debug", "Test push subscription" },
                new ServiceMenuClickListener(this));
        builder.setNegativeButton(StringIds.btn_cancel, null);
        builder.show();
    }

    public void ServiceCloseClick(View view) {
        finish();
    }
}
