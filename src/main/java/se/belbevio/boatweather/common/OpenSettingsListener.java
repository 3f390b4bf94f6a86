/*
 * Dialog button handler that opens the main system settings screen through the context in the
 * given SystemServices, whatever button was pressed.
 */
package se.belbevio.boatweather.common;

import android.content.DialogInterface;
import android.content.Intent;

public final class OpenSettingsListener implements DialogInterface.OnClickListener {

	public OpenSettingsListener(SystemServices services) {
		systemServices = services;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		Intent intent = new Intent("android.settings.SETTINGS");
		systemServices.context.startActivity(intent); 
	}

	final SystemServices systemServices;

}
