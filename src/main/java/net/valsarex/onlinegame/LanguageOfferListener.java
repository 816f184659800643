/*
 * Handles clicks in the language-offer dialog by passing the activity's langVersion field, as it
 * stands at click time, to openAppLink.
 */
package net.valsarex.onlinegame;

import android.content.DialogInterface;

class LanguageOfferListener implements DialogInterface.OnClickListener {

    final ValsarexOnlineGameActivity activity;

    LanguageOfferListener(ValsarexOnlineGameActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int item) {
        // Every button opens the current langVersion. The item index is ignored.
        activity.openAppLink(activity.langVersion);
    }

}
