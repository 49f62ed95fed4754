/*
 * Drives one Bluetooth reader and serves as the CardLink behind its CcidTerminal. connect moves
 * DISCONNECTED to CONNECTING and starts a ConnectThread. That thread sets the state, installs
 * connectedThread and keepAliveThread on this object, and starts them. send and receive pass CCID
 * messages through connectedThread. disconnect stops the keep-alive, connected and connect threads
 * in that order, then marks the terminal DISCONNECTED. Static XOR checksum helpers fill in and
 * check the last byte of a frame.
 */
package sasc.android.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.io.ByteArrayInputStream;

import sasc.android.smartcard.DebugLog;
import sasc.android.smartcardio.CardLink;
import sasc.android.smartcardio.CardProtocolException;
import sasc.android.smartcardio.CcidBulkResponse;
import sasc.android.smartcardio.CcidMessage;
import sasc.android.smartcardio.CcidTerminal;
import sasc.android.smartcardio.TransportType;
import sasc.android.usb.CcidDescriptor;
import sasc.util.ByteUtil;

/**
 *
 * This class is responsible for managing the
 * communication state machine.
 *
 */
final class OmniKey2061Terminal implements BluetoothTerminal, CardLink {

    /**
     * ConnectThread reads the adapter through this field to cancel discovery before it connects.
     */
    final BluetoothController controller;
    private volatile ConnectThread connectThread;
    /**
     * Stays null until ConnectThread connects the socket, and is cleared again by
     * stopConnectedThread.
     */
    volatile ConnectedThread connectedThread;
    volatile KeepAliveThread keepAliveThread;
    /**
     * Volatile so readers on other threads see the latest value, and written only through the
     * synchronized setState.
     */
    private volatile ConnectionState state;
    private final long timeoutMs;
    private final int retries;
    private final int responseTimeoutMs;
    private final long keepAliveIntervalMs = 2000;
    private BluetoothDevice device;

    CcidTerminal cardTerminal;

    public OmniKey2061Terminal(BluetoothController controller,
            BluetoothDevice device) {
        this.controller = controller;
        connectThread = null;
        connectedThread = null;
        keepAliveThread = null;
        state = ConnectionState.DISCONNECTED;
        timeoutMs = 5000;
        retries = 6;
        responseTimeoutMs = 5000;
        this.device = device;
        // Passes this object as the link, so the card terminal's traffic comes back through send
        // and receive.
        this.cardTerminal = new CcidTerminal(124461153, this, TransportType.Bluetooth);
        // The CCID descriptor is built from a fixed byte string, not read from the device.
        cardTerminal.setCcidDescriptor(new CcidDescriptor(new ByteArrayInputStream(ByteUtil.fromHex("362100 01000703 00 00 00c0 12 00 0040 1f 00 000000 2a 00 00e7 4c 06 0000fe 00 00 0007 00 00 0000 00 00 00b2 07 02 000f 01 00 00ffff00 000001"))));
    }

    synchronized void setState(ConnectionState state) {
        this.state = state;
    }

    /**
     * Writes the checksum of all bytes from index 1 up to the last one into the last byte.
     */
    static void setChecksum(byte[] data) {
        // Covers indices 1 to length-2. Example: {0x02,0x01,0x03,0x00} gives 0x01^0x03=0x02,
        // stored at index 3. A one-byte array gets an empty range, so its only byte becomes 0.
        data[data.length - 1] = checksum(data, 1, data.length - 1);
    }

    /**
     * Checks that the byte following the given range holds the checksum of that range.
     */
    static boolean verifyChecksum(byte[] data, int offset, int len) {
        // Reads data[offset+len], so the array must reach one byte past the checked range.
        byte checksum = checksum(data, offset, len);
        return data[offset + len] == checksum;
    }

    static byte checksum(byte[] data, int offset, int len) {
        // Running XOR, so an empty range gives 0x00. Example: bytes 0x12 and 0x34 give 0x26.
        byte checksum = 0x00;
        for (int i = offset; i < (offset + len); i++) {
            checksum = (byte) ((checksum ^ data[i]));
        }
        return checksum;
    }

    final void stopConnectThread() {
        if (connectThread != null) {
            // cancel closes the socket, which ends a blocking connect, and marks the terminal
            // DISCONNECTED. The interrupt ends the sleep in the discovery wait, and join then
            // waits for the thread to finish.
            connectThread.cancel();
            connectThread.interrupt();
            try {
                DebugLog.logVerbose("bt wait join connectThread");
                connectThread.join();
                DebugLog.logVerbose("bt finished join connectThread");
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            connectThread = null;
        }
    }

    final void stopConnectedThread() {
        if (connectedThread != null) {
            // Same steps as stopConnectThread: tell the thread to disconnect, interrupt it, join
            // it, and clear the field even if the join is interrupted.
            connectedThread.disconnect();
            connectedThread.interrupt();
            try {
                DebugLog.logVerbose("bt wait join connectedThread");
                connectedThread.join();
                DebugLog.logVerbose("bt finished join connectThread");
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            connectedThread = null;
        }
    }

    @Override
    public final int transmit(int requestType, int request, int value, byte[] bytes, int length, int timeout) {
        return 0;
    }

    @Override
    public final CcidBulkResponse receive(int timeout, int maxLength, int earliestSeq) throws CardProtocolException {
        // A null result means nothing arrived within the timeout. It is turned into a
        // CardProtocolException that names the timeout.
        CcidBulkResponse response = connectedThread.receiveResponse(timeout);
        if (response == null) {
            String msg = "Timed out waiting for response. timeout: " + timeout + " ms";
            DebugLog.logBt(msg);
            throw new CardProtocolException(msg);
        }
        return response;
    }

    @Override
    public final synchronized void connect() {
        // Only a DISCONNECTED terminal starts a new ConnectThread, so repeated calls while
        // connecting or connected do nothing. Holding the lock keeps two callers from both
        // starting one.
        if (state == ConnectionState.DISCONNECTED) {
            setState(ConnectionState.CONNECTING);
            connectThread = new ConnectThread(this, device);
            connectThread.start();
        }
    }

    @Override
    public final void send(CcidMessage bulkMessage) {
        connectedThread.sendCommand(bulkMessage);
    }

    /**
     * Return the current connection state.
     */
    @Override
    public final synchronized ConnectionState getState() {
        return state;
    }

    /**
     * Stop all threads
     */
    @Override
    public final void disconnect() {
        DebugLog.logVerbose("btscd2061.disable()");
        // The keep-alive thread, which ConnectThread built around the connected thread, is stopped
        // and joined before that connected thread is torn down.
        if (keepAliveThread != null) {
            keepAliveThread.requestStop();
            keepAliveThread.interrupt();
            try {
                DebugLog.logVerbose("bt wait join keepAliveThread");
                keepAliveThread.join();
                DebugLog.logVerbose("bt finished join keepAliveThread");
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            keepAliveThread = null;
        }
        stopConnectedThread();
        stopConnectThread();

        // Set at the end whatever the threads did, so getState reads DISCONNECTED once this
        // returns.
        setState(ConnectionState.DISCONNECTED);
        DebugLog.logBt(device.getAddress() + " - DISCONNECTED");
    }

    @Override
    public final CcidTerminal getCardTerminal() {
        return cardTerminal;
    }

    @Override
    public final String getName() {
        return "OmniKey 2061";
    }

    @Override
    public final String toString() {
        return "Btscd2061 " + state;
    }
}
