package sasc.android.bluetooth;

import sasc.android.smartcardio.CcidTerminal;

/**
 * 
 * A Bluetooth card reader device.
 */
public interface BluetoothTerminal {

    /**
     * Starts connecting to the device.
     */
    public void connect();

    /**
     * Disconnects the device.
     */
    public void disconnect();

    /**
     * Return the card terminal for this device.
     */
    public CcidTerminal getCardTerminal();

    /**
     * BluetoothController lists this device's card terminal only while this returns CONNECTED.
     */
    public ConnectionState getState();
}
