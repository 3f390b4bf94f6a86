/*
 * Callbacks for connectivity gains and losses; isConnected lets a caller compare a new result
 * against the listener's current state.
 */
package se.belbevio.boatweather.common;

public interface ConnectionListener {
	public void onConnected();
	public void onDisconnected();
	public boolean isConnected();
}
