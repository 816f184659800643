/*
 * Handles a pick in a language dialog by opening the app link for the LangVersion at that index in
 * the activity's langVersions.
 */
package net.valsarex.onlinegame;

import android.content.DialogInterface;
import android.util.Log;

import net.valsarex.onlinegame.util.LangVersion;

class LanguageSelectListener implements DialogInterface.OnClickListener {

    final ValsarexOnlineGameActivity activity;

    LanguageSelectListener(ValsarexOnlineGameActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int item) {
        if (activity.debugEnabled) Log.i("WSK:OnlineGameActivity", "Language index selected: "+item);
        // The cast requires langVersions to hold LangVersion entries in the same order the dialog
        // shows them.
        activity.openAppLink((LangVersion) activity.langVersions.get(item));
    }
}
