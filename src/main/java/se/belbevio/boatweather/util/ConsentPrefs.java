/*
 * Keeps a private preference flag recording that the consent view was dismissed, read by
 * shouldShowConsent and set by dismissConsent.
 */
package se.belbevio.boatweather.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class ConsentPrefs {

	public static boolean shouldShowConsent(Context context) {
		boolean consentMayBeShown = true;
		try {
			SharedPreferences prefs = context.getSharedPreferences("se.belbevio.boatweather", Context.MODE_PRIVATE);
			// Shows consent when the flag was never written or reading it throws.
			consentMayBeShown = !prefs.getBoolean("CONSENT_VIEW_DISMISSED", false);
		} catch (Exception e) {
			// fall back to showing the consent view
		}
		return consentMayBeShown;
	}

	public static void dismissConsent(Context context) {
		try {
			SharedPreferences prefs = context.getSharedPreferences("se.belbevio.boatweather", Context.MODE_PRIVATE);
			// apply updates the in-memory value at once and writes to disk in the background.
			prefs.edit().putBoolean("CONSENT_VIEW_DISMISSED", true).apply();
		} catch (Exception e) {
			Log.e(ConsentPrefs.class.getName(), "Unable to save setting", e);
		}
	}
}
