/*
 * Polls the adapter's bonded devices every five seconds while manager.scanning is set and scores
 * each newly seen address to decide whether to accept it as an OmniKey2061Terminal. It keeps the
 * manager's address sets in step with the bonded list. On every pass, each accepted address whose
 * terminal is DISCONNECTED is told to connect, so this loop also drives reconnects. Rejected
 * addresses go to unsupportedDevices and are not scored again until they leave the bonded list.
 */
package sasc.android.bluetooth;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import sasc.android.smartcard.DebugLog;
import sasc.android.util.AndroidUtils;
import sasc.util.ByteUtil;

final class DeviceScanThread extends Thread {

    final BluetoothController manager;
    /**
     * Makes the enabled message appear once per thread rather than on every pass.
     */
    private final AtomicBoolean enabledLogged = new AtomicBoolean(false);

    DeviceScanThread(BluetoothController manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        while (manager.scanning.get()) {
            // While the adapter is disabled, a pass does nothing but sleep.
            if (manager.adapter.isEnabled()) {
                if (!enabledLogged.getAndSet(true)) {
                    DebugLog.log("Bluetooth enabled");
                }
                Set devices = manager.adapter.getBondedDevices();
                // Addresses bonded on this pass; used after the loop to purge entries for devices
                // that were unpaired.
                Set<String> pairedaddrs = new HashSet<String>();
                if (devices != null && devices.size() > 0) {
                    Set<BluetoothDevice> btDevices = devices;
                    for (BluetoothDevice btDev : btDevices) {
                        final String addr = btDev.getAddress();
                        pairedaddrs.add(addr);
                        // Each address is scored only once. unsupportedDevices holds rejected
                        // addresses and devices holds accepted ones.
                        if (!manager.unsupportedDevices.contains(addr)
                                && !manager.devices.containsKey(addr)
                                && !manager.pendingDevices.contains(addr)) {
                            DebugLog.log("Found BluetoothDevice:\nName : " + btDev.getName()
                                    + "\nAddr : " + addr);

                            BluetoothClass btclass = btDev.getBluetoothClass();
                            // The score starts at 0 and must reach 2. Each of eight listed
                            // services subtracts 1 and OBJECT_TRANSFER adds 1. The device class
                            // adds 1 if it equals PERIPHERAL_NON_KEYBOARD_NON_POINTING and
                            // subtracts 1 otherwise. A single UUID equal to SPP_UUID adds 1. A
                            // device with no listed services, that class and only the SPP UUID
                            // scores 2 and is accepted; without the SPP UUID it scores 1 and is
                            // rejected.
                            int confidenceLevel2061 = 0;
                            // With no BluetoothClass, only the UUID check can add a point, so the
                            // score peaks at 1 and the device is rejected.
                            if (btclass != null) {
                                // classdata is only logged; a toString result that does not parse
                                // as hex is logged and leaves it null.
                                byte[] classdata = null;
                                try {
                                    String classdatas = btclass.toString();
                                    classdata = ByteUtil.hexToBytes(classdatas);
                                } catch (RuntimeException ex) {
                                    DebugLog.log(ex.toString());
                                }
                                DebugLog.log("  Class.toString(): 0x" + ((classdata != null) ? ByteUtil.bytesToHex(classdata) : ""));
                                DebugLog.log("    Class  : 0x" + ByteUtil.intToHex(btclass.getDeviceClass()));
                                DebugLog.log("    Major: 0x" + ByteUtil.intToHex(btclass.getMajorDeviceClass()));

                                if (btclass.hasService(BluetoothClass.Service.AUDIO)) {
                                    DebugLog.log("    Service: AUDIO");
                                    confidenceLevel2061--;
                                }
                                if (btclass.hasService(BluetoothClass.Service.CAPTURE)) {
                                    DebugLog.log("    Service: CAPTURE");
                                    confidenceLevel2061--;
                                }
                                if (btclass.hasService(BluetoothClass.Service.INFORMATION)) {
                                    DebugLog.log("    Service: INFORMATION");
                                    confidenceLevel2061--;
                                }
                                if (btclass.hasService(BluetoothClass.Service.LIMITED_DISCOVERABILITY)) {
                                    DebugLog.log("    Service: LIMITED_DISCOVERABILITY");
                                    confidenceLevel2061--;
                                }
                                if (btclass.hasService(BluetoothClass.Service.NETWORKING)) {
                                    DebugLog.log("    Service: NETWORKING");
                                    confidenceLevel2061--;
                                }
                                if (btclass.hasService(BluetoothClass.Service.OBJECT_TRANSFER)) {
                                    DebugLog.log("    Service: OBJECT_TRANSFER");
                                    confidenceLevel2061++;
                                }
                                if (btclass.hasService(BluetoothClass.Service.POSITIONING)) {
                                    DebugLog.log("    Service: POSITIONING");
                                    confidenceLevel2061--;
                                }
                                if (btclass.hasService(BluetoothClass.Service.RENDER)) {
                                    DebugLog.log("    Service: RENDER");
                                    confidenceLevel2061--;
                                }
                                if (btclass.hasService(BluetoothClass.Service.TELEPHONY)) {
                                    DebugLog.log("    Service: TELEPHONY");
                                    confidenceLevel2061--;
                                }

                                // These lines log the device's class and the expected class byte
                                // by byte for comparison; they do not change the score.
                                byte[] b = ByteUtil.intToBytes(btclass.getDeviceClass());
                                DebugLog.log("" + ByteUtil.byteToString(b[0]) + " " + ByteUtil.byteToString(b[1]) + " " + ByteUtil.byteToString(b[2]) + " " + ByteUtil.byteToString(b[3]));
                                b = ByteUtil.intToBytes(BluetoothClass.Device.PERIPHERAL_NON_KEYBOARD_NON_POINTING);
                                DebugLog.log("" + ByteUtil.byteToString(b[0]) + " " + ByteUtil.byteToString(b[1]) + " " + ByteUtil.byteToString(b[2]) + " " + ByteUtil.byteToString(b[3]));
                                if (btclass.getDeviceClass() == BluetoothClass.Device.PERIPHERAL_NON_KEYBOARD_NON_POINTING) {
                                    DebugLog.log("    Class: PERIPHERAL MinorClass: Uncategorized");
                                    confidenceLevel2061++;
                                } else {
                                    confidenceLevel2061--;
                                }
                            }

                            ParcelUuid[] uuids = null;
                            // getUuids is called by name through AndroidUtils. A null result adds
                            // nothing, and a device reporting more than one UUID gets no point
                            // even if SPP_UUID is among them.
                            uuids = (ParcelUuid[]) AndroidUtils.invokeNoArgMethod(btDev, "getUuids");
                            if (uuids != null) {
                                if (uuids.length == 1 && BluetoothController.SPP_UUID.equals(uuids[0].getUuid())) {
                                    DebugLog.log("    FOUND SPP " + uuids[0]);
                                    confidenceLevel2061++;
                                }
                            }

                            DebugLog.log("confidenceLevel2061=" + confidenceLevel2061);
                            if (confidenceLevel2061 >= 2) {
                                DebugLog.log("Adding Omnikey 2061 BT to supported device list.");
                                final BluetoothTerminal terminal = new OmniKey2061Terminal(manager, btDev);
                                // Accepting also clears the address from the other two sets, so it
                                // ends up in only one of them.
                                manager.devices.put(addr, terminal);
                                manager.unsupportedDevices.remove(addr);
                                manager.pendingDevices.remove(addr);
                            } else {
                                DebugLog.log("Unsupported Device: " + addr);
                                // Stays here, and is skipped on later passes, until the device is
                                // unpaired.
                                manager.unsupportedDevices.add(addr);
                            }
                        }

                        // Reconnect supported devices that are disconnected
                        if (manager.devices.containsKey(addr)) {
                            // This also runs for a device accepted just above, so a new reader
                            // starts connecting on the same pass.
                            BluetoothTerminal terminal = manager.devices.get(addr);
                            if (terminal == null) {
                                // An entry mapped to null is given a fresh terminal before the
                                // state check.
                                terminal = new OmniKey2061Terminal(manager, btDev);
                                manager.devices.put(addr, terminal);
                            }
                            ConnectionState state = terminal.getState();
                            // Only DISCONNECTED triggers connect; terminals in any other state are
                            // left alone, so a connect already under way is not restarted.
                            if (state == ConnectionState.DISCONNECTED) {
                                terminal.connect();
                            }
                        }
                    } //End all bonded dev
                    //Delete all unpaired devices from the list
                    for (String unsupported : manager.unsupportedDevices) {
                        // Removing entries while iterating relies on unsupportedDevices allowing
                        // modification during iteration.
                        if (!pairedaddrs.contains(unsupported)) {
                            // Once the address is gone from the bonded list it is forgotten, so
                            // pairing it again later gets it scored afresh.
                            manager.unsupportedDevices.remove(unsupported);
                            DebugLog.log("Unsupported Bluetooth device " + unsupported + " has been unpaired");
                        }
                    }
                    for (String addr : manager.devices.keySet()) {
                        if (!pairedaddrs.contains(addr)) {
                            // Dropping the entry ends reconnect attempts for that address; the
                            // terminal itself is not disconnected here.
                            manager.devices.remove(addr);
                            DebugLog.log("Supported Bluetooth device " + addr + " has been unpaired");
                        }
                    }
                } //End get bonded devices
            } //End if bt enabled

            try {
                // This sleep sets the rate for both discovery and reconnect attempts.
                Thread.sleep(5000L);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                // An interrupt ends the loop only once scanning has been cleared; otherwise the
                // next pass runs.
                if (!manager.scanning.get()) {
                    break;
                }
            }

        }
    }
}
