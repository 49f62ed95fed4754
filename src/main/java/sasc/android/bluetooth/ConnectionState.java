/*
 * The lifecycle a Bluetooth terminal moves through while connecting and disconnecting.
 */
package sasc.android.bluetooth;

public enum ConnectionState {

    CONNECTING, CONNECTED, DISCONNECTED;
}
