/*
 * connect() looks only at the registered address and succeeds at once, with no service lookup and
 * no paging delay.
 */
package sasc.android.stubs;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Stand-in for a device: an RFCOMM link, not the real thing. connect() reaches the stand-in
 * registered for the socket's device address (none: the connect fails as with a device out of
 * range) and hands it the other ends of the two pipes; close() closes both pipes, which ends a
 * blocked read on either side.
 */
@Implements(BluetoothSocket.class)
public class ShadowSppSocket extends ShadowBluetoothSocket {

    /** Stand-ins by device address. Static: pairAndEnable replaces the entry of its address. */
    private static final Map<String, OmniKey2061StandIn> DEVICES = new ConcurrentHashMap<String, OmniKey2061StandIn>();

    @RealObject
    private BluetoothSocket realSocket;

    private final BytePipe appToDevice = new BytePipe();
    private final BytePipe deviceToApp = new BytePipe();

    static void register(String address, OmniKey2061StandIn device) {
        DEVICES.put(address, device);
    }

    @Override
    @Implementation
    protected InputStream getInputStream() {
        return deviceToApp.in;
    }

    @Override
    @Implementation
    protected OutputStream getOutputStream() {
        return appToDevice.out;
    }

    @Override
    @Implementation
    protected void connect() throws IOException {
        OmniKey2061StandIn device = DEVICES.get(realSocket.getRemoteDevice().getAddress());
        if (device == null) {
            throw new IOException("read failed, socket might closed or timeout, read ret: -1");
        }
        super.connect();
        device.attach(appToDevice, deviceToApp);
    }

    @Override
    @Implementation
    protected void close() throws IOException {
        super.close();
        appToDevice.close();
        deviceToApp.close();
    }
}
