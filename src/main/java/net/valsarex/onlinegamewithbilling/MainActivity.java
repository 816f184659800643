/*
 * Adds language settings to the billing game screen, read from resources once the base activity's
 * onCreate has run.
 */
package net.valsarex.onlinegamewithbilling;

import android.os.Bundle;

import net.valsarex.onlinegame.util.LangVersion;

/**
 * The launcher activity: the game with in-app purchases, with its language settings.
 */
public class MainActivity extends BillingGameActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The language of this app's own strings, and the game's other language versions.
		currentLanguage = getString(R.string.lang_current);
		for (String entry : getResources().getStringArray(R.array.lang_versions)) {
			// The pipe is escaped because split takes a regex; each entry needs four fields.
			String[] parts = entry.split("\\|");
			langVersions.add(new LangVersion(parts[0], parts[1], parts[2], parts[3]));
		}
	}

}
