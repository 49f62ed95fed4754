package sasc.android.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for a device: the remote Bluetooth device as Robolectric shows it, not the real thing.
 * Each RFCOMM socket asked for is a new one (Robolectric's own shadow hands every caller the same
 * static socket); ShadowSppSocket links it to the device's stand-in when it connects.
 */
@Implements(BluetoothDevice.class)
public class ShadowSppDevice extends ShadowBluetoothDevice {

    private BluetoothSocket newSocket() {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ReflectionHelpers.setField(socket, "mDevice", ReflectionHelpers.getField(this, "realBluetoothDevice"));
        return socket;
    }

    @Override
    @Implementation
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
        return newSocket();
    }

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
        return newSocket();
    }

    /** Hidden API that SPP apps often call by reflection. */
    @Implementation
    protected BluetoothSocket createRfcommSocket(int channel) {
        return newSocket();
    }
}
