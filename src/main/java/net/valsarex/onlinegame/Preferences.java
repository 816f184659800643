/*
 * Builds the settings screen from an XML resource, drops entries switched off by string resources,
 * and reports which action entry was clicked to its caller as the activity result.
 */
package net.valsarex.onlinegame;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;

/**
 * The settings screen. "Clear cache now" ends it with result 100 and "Language versions" with
 * result 200; an entry is left out when its disable_*_pref string is "1".
 */
public class Preferences extends PreferenceActivity implements Preference.OnPreferenceClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(XmlIds.preferences);

        // Each removable entry must sit directly in the category_interface group, since removal is
        // done on that group.
        removeIfDisabled(StringIds.disable_font_pref, "font_size");
        removeIfDisabled(StringIds.disable_sounds_pref, "sounds");
        removeIfDisabled(StringIds.disable_lang_versions_pref, "lang_versions");

        // cache_clean_now is never removed here and is expected to exist; lang_versions may have
        // been removed just above, hence the null check below.
        Preference pref = findPreference("cache_clean_now");
        pref.setOnPreferenceClickListener(this);
        pref = findPreference("lang_versions");
        if (pref != null) {
            pref.setOnPreferenceClickListener(this);
        }
    }

    private void removeIfDisabled(int disableKey, String key) {
        if (getString(disableKey).equals("1")) {
            Preference pref = findPreference(key);
            ((PreferenceGroup)findPreference("category_interface")).removePreference(pref);
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Only these two entries get this listener, so any key other than cache_clean_now means
        // lang_versions.
        setResult(preference.getKey().equals("cache_clean_now") ? 100 : 200);
        // The screen closes on either click, so the caller acts on the result code after it
        // returns.
        finish();
        return true;
    }
}
