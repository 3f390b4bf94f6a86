/*
 * Callback taking no arguments and returning nothing, run through call().
 */
package se.belbevio.boatweather;

public interface VoidCallback {
    void call();
}
