/*
 * Dialog button handler that opens the system location source settings screen. It starts that
 * screen from the context held in the given SystemServices and ignores which button was pressed.
 */
package se.belbevio.boatweather.common;

import android.content.DialogInterface;
import android.content.Intent;

public final class OpenLocationSettingsListener implements DialogInterface.OnClickListener {

	public OpenLocationSettingsListener(SystemServices services) {
		systemServices = services;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
		systemServices.context.startActivity(intent); 
	}

	final SystemServices systemServices;

}
