/*
 * Turns connectivity broadcasts into connect and disconnect callbacks on a ConnectionListener.
 * Each broadcast is checked against every network the ConnectivityManager reports, and the device
 * counts as online if any one of them is in the CONNECTED state. That result is compared with the
 * listener's own isConnected, and a callback fires only when the two differ, so repeated
 * broadcasts of an unchanged state cause no calls. The listener must keep isConnected in step with
 * the callbacks it receives.
 */
package se.belbevio.boatweather.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NetworkStatusListener extends BroadcastReceiver {
	private static final String TAG = NetworkStatusListener.class.getName();
	private ConnectionListener listener;
	

	public NetworkStatusListener(ConnectionListener listener) {
		this.listener = listener;
	}


	// if connectivity_change then check connectivity
	@Override
    public void onReceive(Context context, Intent intent) {
    	String intentAction = intent.getAction();
    	// Broadcasts with any other action are ignored, and the listener is left untouched.
    	if (!intentAction.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
  		  return;
    	}
    	
    	boolean noConnection = false;
    	ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); 
    	 // Without a connectivity service the device is treated as offline.
    	 if (cm == null) {
    		 noConnection = true;
    		 Log.v(TAG, "You are not connected to Internet!");
    	 } else {	 
		    NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		    boolean connection = false;
		    if (netInfo != null) {
			    for  (int i = 0; i < netInfo.length; i++) {
			    	// The first CONNECTED network settles the answer; later entries are not
			    	// examined.
			    	if (netInfo[i].getState() == NetworkInfo.State.CONNECTED) {
			    		// Details are logged only on an offline-to-online transition, not on every
			    		// broadcast while online.
			    		if (!listener.isConnected()) {
			    			Log.v(TAG, "Now you are connected to Internet!");
	
			        	    NetworkInfo info = netInfo[i];
			        	    boolean isConnected = info.isConnected();
			        	    NetworkInfo.DetailedState detailedState = info.getDetailedState();
			        	    String type = info.getTypeName();
			        	    NetworkInfo.State state = info.getState();
			        	    Log.i(TAG, "Network Type: " + type + ", state: " + state + ", detailed state: " + detailedState + ", connected: " + isConnected);
			        	    
			    		}
			        	 connection = true;
			        	 break; // stop looking for further connection
			        }
			    }
		    }
		    // A null or empty network list also ends here as offline.
		    if (!connection) {
		    	noConnection = true;
		    	Log.v(TAG, "You are not connected to Internet!");
		    }
    	 }
    	 
    	 // For example, an offline result while isConnected is true calls onDisconnected, while an
    	 // offline result with isConnected false does nothing.
    	 if (noConnection && listener.isConnected() ) {
    		listener.onDisconnected();
    	 }
    	 if (!noConnection && !listener.isConnected()) {
    		 listener.onConnected();
    	 }
	 }
}
