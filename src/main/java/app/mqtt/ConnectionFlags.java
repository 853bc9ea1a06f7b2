/*
 * Holds one volatile connected flag, false until code sets it.
 */
package app.mqtt;

public class ConnectionFlags {
    public volatile boolean connected = false;
}
