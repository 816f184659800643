/*
 * Gives a touched view input focus when the touch starts or ends, if the view lacks it, without
 * consuming the touch.
 */
package net.valsarex.onlinegame;

import android.view.MotionEvent;
import android.view.View;

class FocusOnTouchListener implements View.OnTouchListener {

    final ValsarexOnlineGameActivity activity;

    FocusOnTouchListener(ValsarexOnlineGameActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        switch (event.getAction()) {

            // ACTION_DOWN falls through into the ACTION_UP branch, and any other action is
            // ignored.
            case MotionEvent.ACTION_DOWN:

            case MotionEvent.ACTION_UP:

                if (!v.hasFocus()) {
                    v.requestFocus();
                }

                break;

        }

        // Returning false lets the view's own touch handling still run.
        return false;

    }
}
