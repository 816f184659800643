/*
 * Opens the store listing for activity.packageName when the rate dialog's button is clicked.
 */
package net.valsarex.onlinegame;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * OK in the rate dialog opens this app's page in the store, or the store's website when no store
 * app handles market: links.
 */
class RateDialogListener implements DialogInterface.OnClickListener {

    final ValsarexOnlineGameActivity activity;

    RateDialogListener(ValsarexOnlineGameActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int item) {
        // The market: scheme is tried first; startActivity throws ActivityNotFoundException when
        // no app handles it.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.packageName)));
        }
        catch (ActivityNotFoundException anf) {
            // The web listing for the same package is opened instead, which a browser can show; if
            // that too finds no handler, the exception is not caught.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + activity.packageName)));
        }
    }
}
