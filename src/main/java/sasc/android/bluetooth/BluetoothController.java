/*
 * Keeps one shared controller that tracks Bluetooth card reader terminals, keyed by string, and
 * lets callers wait for changes in their state. startScanner hands this controller to a
 * DeviceScanThread. disable stops that thread first and then disconnects every terminal that is
 * not already disconnected. Waiters register a CountDownLatch with addListener. notifyStateChanged
 * releases every registered latch, or, if none is waiting, stores one pending notification for the
 * next latch. getTerminals turns the CONNECTED terminals into a list of CcidTerminal objects,
 * filtered by card state.
 */
package sasc.android.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.smartcardio.CardTerminals;

import sasc.android.smartcard.DebugLog;
import sasc.android.smartcardio.CcidTerminal;

/**
 *
 * Discovers, connects and manages Bluetooth card reader devices.
 *
 */
public final class BluetoothController {

    /**
     * The well-known Serial Port Profile UUID, which ConnectThread uses to open the RFCOMM socket
     * to a reader.
     */
    static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Created eagerly when the class loads. The private constructor makes this the only instance.
     */
    private final static BluetoothController INSTANCE = new BluetoothController();
    private final int timeoutMs = 5 * 1000;
    /**
     * True from just before the scanner thread starts until disable clears it. startScanner
     * returns early while it is set.
     */
    final AtomicBoolean scanning;
    private volatile DeviceScanThread scannerThread;
    //terminals discovered/connected to
    final Map<String, BluetoothTerminal> devices;
    /**
     * Raw set backed by a ConcurrentHashMap, so threads can add and remove entries without
     * locking.
     */
    final Set pendingDevices;
    final Set<String> unsupportedDevices;
    BluetoothAdapter adapter;
    private final List listeners;
    /**
     * Remembers at most one notification raised while no latch was waiting. Several such
     * notifications collapse into one.
     */
    private final AtomicBoolean pendingNotify;

    public static BluetoothController getInstance() {
        return INSTANCE;
    }

    private BluetoothController() {
        scannerThread = null;
        scanning = new AtomicBoolean(false);
        devices = new ConcurrentHashMap();
        pendingDevices = Collections.newSetFromMap(new ConcurrentHashMap());
        unsupportedDevices = Collections.newSetFromMap(new ConcurrentHashMap());
        // CopyOnWriteArrayList lets notifyStateChanged remove latches while it iterates. The loop
        // walks a snapshot and never throws ConcurrentModificationException.
        listeners = new CopyOnWriteArrayList();
        pendingNotify = new AtomicBoolean(false);
        // Null on devices without Bluetooth, which is what isSupported tests.
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Releases all waiting listeners. If no listener is waiting, the
     * notification is kept and the next listener that registers via
     * addListener is released at once.
     */
    final synchronized void notifyStateChanged() {
        DebugLog.logDebug("Bt notifyStateChanged() notifying " + listeners.size() + " listeners");
        if (!listeners.isEmpty()) {
            for (Object listener : listeners) {
                ((CountDownLatch) listener).countDown();
                listeners.remove(listener);
            }
            // Every waiter has been released, so no pending notification is kept. A latch added
            // later waits for the next change.
            pendingNotify.set(false);
        } else {
            pendingNotify.set(true);
        }
    }

    /**
     * Returns the card terminals of the connected devices that match the given state.
     */
    public final List getTerminals(CardTerminals.State state) {
        // Only terminals in the CONNECTED state are considered, whatever state filter is given.
        // The null check covers an entry removed between reading the key and calling get.
        List list = new ArrayList();
        Iterator keys = devices.keySet().iterator();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            BluetoothTerminal terminal = devices.get(key);
            if (terminal != null && terminal.getState() == ConnectionState.CONNECTED) {
                CcidTerminal cardTerminal = terminal.getCardTerminal();
                //Choose cards according to state
                switch (state) {
                    case ALL:
                        list.add(cardTerminal);
                        break;
                    case CARD_PRESENT:
                        if (cardTerminal.isCardPresent()) {
                            list.add(cardTerminal);
                        }
                        break;
                    case CARD_ABSENT:
                        if (!cardTerminal.isCardPresent()) {
                            list.add(cardTerminal);
                        }
                        break;
                    case CARD_INSERTION:
                        // Insertion needs both flags. A changed card that is absent counts as a
                        // removal instead, in the next case.
                        if (cardTerminal.isCardChanged() && cardTerminal.isCardPresent()) {
                            list.add(cardTerminal);
                        }
                        break;
                    case CARD_REMOVAL:
                        if (cardTerminal.isCardChanged() && !cardTerminal.isCardPresent()) {
                            list.add(cardTerminal);
                        }
                        break;
                }
            }
        }
        return list;
    }

    public final synchronized void addListener(CountDownLatch latch) {
        // getAndSet consumes the stored notification atomically, so only one latch is released by
        // it. Both this method and notifyStateChanged are synchronized, so a latch cannot miss a
        // notification that arrives between the check and the add.
        if (pendingNotify.getAndSet(false)) {
            latch.countDown();
        } else {
            listeners.add(latch);
        }
    }

    public final synchronized void removeListener(CountDownLatch latch) {
        listeners.remove(latch);
    }

    public final boolean isSupported() {
        return (adapter != null);
    }

    public final void startScanner() {
        if (scanning.get()) {
            DebugLog.logBt("BluetoothController.startScanner(): ScannerThread already running");
            return;
        }
        if (!isSupported()) {
            DebugLog.logBt("Bluetooth not supported");
            return;
        }
        // Neither a disabled adapter nor an empty paired list stops the scan. Both are only
        // logged, and the scanner thread is still started below.
        if (!adapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            DebugLog.logBt("Bluetooth not enabled");
        } else {
            Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
            if (pairedDevices == null || pairedDevices.isEmpty()) {
                DebugLog.logBt("Bluetooth: no paired devices found");
            }
        }
        // Set before the thread starts, so a second call that sees it returns early.
        scanning.set(true);
        scannerThread = new DeviceScanThread(this);
        scannerThread.start();
    }

    /**
     * Gracefully disconnect all devices and stop running device scanning threads
     */
    public final void disable() {
        DebugLog.logBt("BluetoothController.disable()");
        // Cleared first, so startScanner can start a new scanner after disable returns.
        scanning.set(false);
        if (scannerThread != null) {
            scannerThread.interrupt(); //stop scanning
            try {
                DebugLog.logVerbose("bt wait join scannerThread");
                // Waits for the scanner to end. If this thread is interrupted, the interrupt flag
                // is restored, and the reference is still cleared below.
                scannerThread.join();
                DebugLog.logVerbose("bt finished join scannerThread");
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            scannerThread = null;
        }
        //Disable all devices
        Iterator keys = devices.keySet().iterator();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            BluetoothTerminal terminal = devices.get(key);
            DebugLog.logVerbose("btscd " + terminal);
            // Terminals already DISCONNECTED are skipped, and so are entries removed while the
            // loop runs.
            if (terminal != null && terminal.getState() != ConnectionState.DISCONNECTED) {
                terminal.disconnect();
            }
        }
    }
}
