/*
 * Serves as the root layout. It inflates the main layout and guesses whether the soft keyboard is
 * open by comparing the tallest height it has had with the height offered in each measure pass.
 * While the keyboard seems open in the browser view, it hides browserButtonsLayout, and it shows
 * the buttons again once the offered height comes back. The constructor records the display
 * height, which caps the heights that count as full size.
 */
package net.valsarex.onlinegame;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

public class SoftKeyboardLayout extends LinearLayout {

	final ValsarexOnlineGameActivity activity;
    private int maxVisibleHeight;
    private int screenHeight;

    public SoftKeyboardLayout(ValsarexOnlineGameActivity activity, Context context, AttributeSet attrs) {
        super(context, attrs);
        this.activity = activity;
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(LayoutIds.main, this);
		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
        if ( activity.debugEnabled ) Log.d("WSK:OnlineGameActivity", "[CheckSoftKeyboardLayout] Display width: "+metrics.widthPixels);
        if ( activity.debugEnabled ) Log.d("WSK:OnlineGameActivity", "[CheckSoftKeyboardLayout] Display height: "+metrics.heightPixels);
        // Upper bound for heights recorded as the full visible height; taller layouts are not
        // counted.
        screenHeight = metrics.heightPixels;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec,
    int heightMeasureSpec) {
        final int proposedheight = MeasureSpec.getSize(heightMeasureSpec);
        // getHeight is the size from the previous layout pass, so the recorded maximum lags one
        // pass behind and is 0 before the first layout.
        final int actualHeight = getHeight();
        if ( actualHeight <= screenHeight ) {
        	// The maximum only grows, so it holds the tallest on-screen height seen so far.
        	maxVisibleHeight = Math.max(maxVisibleHeight, actualHeight);
        }
		if ( activity.resumed == false && activity.debugEnabled ) {
			Log.d("WSK:OnlineGameActivity", "[CheckSoftKeyboardLayout.onMeasure] Activity is invisible!");
		} else
        if ( activity.webView != null && activity.viewState == 3 
        	&& activity.browserMenu && activity.resumed ) {
        	if ( activity.debugEnabled ) Log.d("WSK:OnlineGameActivity", "[CheckSoftKeyboardLayout.onMeasure] Checking keyboard...");
        	// Example: with a maximum of 1700 and an offered height of 1100, the keyboard counts
        	// as shown and the buttons are hidden; an offered height of 1700 shows them.
        	if ( maxVisibleHeight > proposedheight ) {
                if ( activity.debugEnabled ) Log.d("WSK:OnlineGameActivity", "[CheckSoftKeyboardLayout.onMeasure] Keyboard shown: "+maxVisibleHeight+" > "+proposedheight);
				activity.browserButtonsLayout.setVisibility(View.GONE);
                if ( activity.debugEnabled ) Log.d("WSK:OnlineGameActivity", "layoutBrowserButtons.setVisibility(View.GONE)");
            } else {
                if ( activity.debugEnabled ) Log.d("WSK:OnlineGameActivity", "[CheckSoftKeyboardLayout.onMeasure] Keyboard hidden: "+maxVisibleHeight+" <= "+proposedheight);
				activity.browserButtonsLayout.setVisibility(View.VISIBLE);
				if ( activity.debugEnabled ) Log.d("WSK:OnlineGameActivity", "layoutBrowserButtons.setVisibility(View.VISIBLE)");
            }
        } 
        // Called on every path, so normal measuring goes on whatever the keyboard check decided.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
