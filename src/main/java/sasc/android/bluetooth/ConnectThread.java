package sasc.android.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import sasc.android.smartcard.DebugLog;
import sasc.android.util.AndroidUtils;

/**
 * This thread runs while attempting to make an outgoing connection
 * with a device. It runs straight through; the connection either
 * succeeds or fails.
 * creates the socket that ConnectedThread will read/write
 */
final class ConnectThread extends Thread {

    private final BluetoothSocket socket;
    private final BluetoothDevice device;
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    final OmniKey2061Terminal terminal;

    /**
     * A socket creation failure is only logged. socket stays null, and run then reports
     * DISCONNECTED without trying to connect.
     */
    public ConnectThread(OmniKey2061Terminal reader, BluetoothDevice bluetoothDevice) {
        terminal = reader;
        // Use a temporary object that is later assigned to socket,
        // because socket is final
        BluetoothSocket tmp = null;
        this.device = bluetoothDevice;
        // Get a BluetoothSocket to connect with the given BluetoothDevice
        try {
            // SERIAL port uuid
            UUID uuid = BluetoothController.SPP_UUID;
            tmp = bluetoothDevice.createRfcommSocketToServiceRecord(uuid);
        } catch (IOException e) {
            DebugLog.logBt(e.toString());
        }
        socket = tmp;
    }

    public final void cancel() {
        cancelled.set(true);
        try {
            if (socket != null) {
                // Closing the socket makes a pending connect in run fail with IOException, which
                // ends the thread.
                socket.close();
            }
        } catch (IOException e) {
        }
        terminal.setState(ConnectionState.DISCONNECTED);
    }

    @Override
    public final void run() {
        if (socket == null) {
            terminal.setState(ConnectionState.DISCONNECTED);
            return;
        }
        // Cancel discovery before connecting
        if (terminal.controller.adapter.isDiscovering()) {
            terminal.controller.adapter.cancelDiscovery();

            while (terminal.controller.adapter.isDiscovering()) {
                if (cancelled.get()) {
                    return;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
        try {
            // Connect the device through the socket. This will block
            // until it succeeds or throws an exception
            AndroidUtils.invokeNoArgMethod(socket, "isConnected");
            socket.connect();
            terminal.setState(ConnectionState.CONNECTED);
            Boolean isConnected = (Boolean) AndroidUtils.invokeNoArgMethod(socket, "isConnected");
            DebugLog.logBt("after  connect() isConnected: " + isConnected);
        } catch (IOException connectException) {
            // Unable to connect; close the socket and get out
            terminal.setState(ConnectionState.DISCONNECTED);
            cancel();
            return;
        }
        DebugLog.logBt(terminal.cardTerminal.getCcidDescriptor().toString());
        // Do work to manage the connection (in a separate thread)
        ConnectedThread connectedThread = new ConnectedThread(terminal, socket);
        // The thread is stored on the terminal before it starts, so receive and send can
        // reach it.
        terminal.connectedThread = connectedThread;
        connectedThread.start();

        connectedThread.ping();
        // The keep-alive thread starts only after the connected thread is running and one ping has
        // been sent.
        terminal.keepAliveThread = new KeepAliveThread(terminal, connectedThread);
        terminal.keepAliveThread.start();
    }
}
