/*
 * Single-method callback; each update arrives as one string.
 */
package client;

/** Receives the app data that the core hands on from forceGetAppData. */
public interface AppDataCallback {
    void onAppDataUpdated(String data);
}
