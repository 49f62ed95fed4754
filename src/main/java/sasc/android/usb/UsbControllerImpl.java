/*
 * Tracks attached USB devices in two concurrent maps keyed by UsbDevice: devicesByDevice holds a
 * UsbDeviceInfo for every device seen, and readersByDevice holds a DeviceState with a CcidTerminal
 * for devices that have a CCID-class interface. Devices enter through onDeviceFound, which is
 * called from enumerate and from attach broadcasts, and they leave through closeDevice. initialize
 * must run before enable, disable or isAvailable. notifyStateChanged releases waiting latches once
 * each; when no latch is waiting, the notification is kept for the next addStateListener.
 */
package sasc.android.usb;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.smartcardio.CardTerminals;

import sasc.android.smartcard.DebugLog;
import sasc.android.smartcard.MainActivity;
import sasc.android.smartcardio.CardProtocolException;
import sasc.android.smartcardio.CcidTerminal;
import sasc.android.smartcardio.CcidSlot;
import sasc.android.smartcardio.CcidProtocol;
import sasc.android.smartcardio.TransportType;
import sasc.android.util.AndroidUtils;
import sasc.util.ByteUtil;

@SuppressLint("NewApi")
public class UsbControllerImpl implements UsbController {

  /**
   * Both are set by initialize, and the methods that use them rely on it having run first.
   */
  Context context = null;
  UsbManager usbManager = null;
  final AtomicBoolean disabled = new AtomicBoolean(false);

  private final AtomicBoolean initialized = new AtomicBoolean(false);
  private final AtomicBoolean enabled = new AtomicBoolean(false);

  /**
   * Holds entries only for devices with a supported CCID-class interface, and each one is added
   * after the device's entry in devicesByDevice.
   */
  final Map readersByDevice = new ConcurrentHashMap();
    
  /**
   * A device's presence here makes onDeviceFound skip it on later scans and broadcasts.
   */
  final Map devicesByDevice = new ConcurrentHashMap();

  /**
   * Copy-on-write, so notifyStateChanged can remove latches while it iterates a snapshot.
   */
  private final List stateListeners = new CopyOnWriteArrayList();
  /**
   * Set when a notification arrives with no listener, so the next addStateListener is released at
   * once.
   */
  private final AtomicBoolean notifyPending = new AtomicBoolean(false);

  /**
   * enable creates and starts these, and disable joins and clears them; a non-null runnable stops
   * a second enable from starting another scanner.
   */
  private CcidScannerRunnable scannerRunnable;
  private Thread scannerThread;
  
  /**
   * Static monitor that disable notifies, which wakes one waiting thread if there is one.
   */
  private static final Object[] lock = new Object[0];
  
  /**
   * Starts true so the first scan logs; afterwards it records whether the last scan found devices,
   * so "No USB devices found!" is logged once per change and not on every empty scan.
   */
  AtomicBoolean devicesFound = new AtomicBoolean(true);


  private final BroadcastReceiver attachReceiver;

  /**
   * Registered on each permission request in onDeviceFound and unregistered in disable.
   */
  private BroadcastReceiver permissionReceiver;

  public UsbControllerImpl() {
    this.attachReceiver = new UsbEventReceiver(this);
    this.permissionReceiver = new UsbPermissionReceiver(this, new PermissionDenialHandler(this));

    DebugLog.logVerbose("new UsbControllerImpl()");
  }

  /**
   * All teardown hangs on the info entry removed here; if the device has no info entry, nothing
   * else is done.
   */
  void closeDevice(UsbDevice device) {
    UsbDeviceInfo deviceInfo = (UsbDeviceInfo) devicesByDevice.remove(device);
    if (deviceInfo != null) {
      UsbDeviceConnection conn = deviceInfo.connection;
      if (conn != null) {
        for (int i=0; i<device.getInterfaceCount(); i++) {
          conn.releaseInterface(device.getInterface(i));
        }
        DebugLog.logUsb("Closing conn for " + describeDevice(device));
        conn.close();
        deviceInfo.connection = null;
      }
      
      DeviceState reader = (DeviceState) readersByDevice.remove(device);
      if (reader != null) {
        Thread pollThread = reader.getThread();
        if (pollThread != null) {
          try {
            DebugLog.logUsb("interrupting interrupt poll thread for " + describeDevice(device));
            // Interrupting and then joining means the poll thread has ended when this returns. If
            // the caller is interrupted during the join, its interrupt flag is restored and it
            // stops waiting.
            pollThread.interrupt();
            pollThread.join();
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
          }
        }
      }
    }
  }

  /**
   * Applies reader specific workarounds to the CCID descriptor and the protocol setup.
   */
  static void applyReaderPatches(DeviceState reader) throws CardProtocolException {
    // The switch keys on vendorId << 16 | productId as built in onDeviceFound. One id is forced to
    // the TPDU exchange level, one has its maximum IFSD reset, and one waits a second and gets a
    // 60000 timeout. Afterwards, plain CCID readers with three endpoints pause 100 ms, and ICCD
    // readers are powered off, on and off again, which leaves the slot off.
    int usbId = reader.getCcidReader().getUsbId();
    CcidSlot transport = reader.getCcidReader().getHandle();
    CcidDescriptor descriptor = reader.getCcidReader().getCcidDescriptor();
    switch (usbId) {
    case 0x076B3022: {
      // set the exchange level in dwFeatures to TPDU
      byte[] features = descriptor.getFeatureBytes();
      // Clears the low three bits of features[2] and sets them to 1; for example, 0x06 becomes
      // 0x00 and then 0x01.
      features[2] &= ~7;
      features[2] |= 1;
      DebugLog.logUsb("Applied Cardman TPDU patch:\n" + reader.getCcidReader().getCcidDescriptor().toString());
      break;
    }
    case 0x09BE0002:
      descriptor.resetMaxIfsd();
      break;
    case 0x0B810200:
      try {
        Thread.sleep(1000L);
      } catch (InterruptedException e) {
        // An interrupt restores the flag and returns at once, which skips the timeout change and
        // every protocol step below.
        Thread.currentThread().interrupt();
        return;
      }
      reader.getCcidReader().setTimeout(60000);
      break;
    default:
      break;
    }
    if (reader.getCcidReader().getProtocol() == CcidProtocol.PROTOCOL_CCID && reader.getEndpointCount() == 3) {
      try {
        Thread.sleep(100L);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return;
      }
    }
    if (reader.getCcidReader().getProtocol() == CcidProtocol.PROTOCOL_ICCD_A) {
      DebugLog.logUsb("ICCD type A");
      transport.powerOff();
      transport.powerOn();
      transport.powerOff();
    }
    if (reader.getCcidReader().getProtocol() == CcidProtocol.PROTOCOL_ICCD_B) {
      DebugLog.logUsb("ICCD type B");
      // Patches only when the three masked bits equal 2: 0x00020000 & 0x70000 gives 0x20000 and is
      // patched to the value 4, while 0x00040000 is left alone.
      if ((descriptor.getFeaturesValue() & 0x70000) == 0x20000) {
        // set the exchange level in dwFeatures to short and extended APDU
        byte[] features = descriptor.getFeatureBytes();
        features[2] &= ~7;
        features[2] |= 4;
        DebugLog.logUsb("Applied extended APDU patch:\n" + descriptor.toString());
      }
      transport.powerOff();
      transport.powerOn();
      transport.powerOff();
    }
  }
  
  /**
   * Uses the first non-empty name from the static id lookup, then the product name from the stored
   * DeviceDescriptor, then hex: vendorId 0x12 with productId 0xAB gives "0012:00AB". The stored
   * name is only reachable while the device is still in devicesByDevice.
   */
  String describeDevice(UsbDevice device) {
    int vendorId = device.getVendorId();
    int productId = device.getProductId();
    String productName = UsbIdLookup.lookupProductNameById(vendorId, productId);
    if (productName == null || productName.isEmpty()) {
      UsbDeviceInfo state = (UsbDeviceInfo) devicesByDevice.get(device);
      if (state != null) {
        DeviceDescriptor descriptor = state.descriptor;
        if (descriptor != null && descriptor.getProductName() != null && !descriptor.getProductName().isEmpty()) {
          productName = descriptor.getProductName();
        }
      }
    }
    if (productName == null || productName.isEmpty()) {
      String vendor = String.format("%04X", vendorId);
      String product = String.format("%04X", productId);
      productName = vendor+":"+product;
    }
    return productName;
  }
  
  /**
   * Reads the USB string descriptor with the given index and decodes it as UTF-16LE.
   */
  static String getStringDescriptor(UsbDeviceConnection connection, int index, int languageId) {
    // Request 6, with descriptor type 3 in wValue, is the standard USB GET_DESCRIPTOR request for
    // a string descriptor sent device-to-host; wIndex carries the language id.
    byte req = 6;
    int reqType = UsbConstants.USB_DIR_IN + UsbConstants.USB_TYPE_STANDARD;
    int wValue = ByteUtil.combineBytes((byte) 3, (byte) index);
    int wIndex = languageId;
    byte[] buffer = new byte[256];
    // Because the buffer starts zeroed, a transfer that fails or returns nothing leaves buffer[0]
    // at 0, and the method returns null.
    Arrays.fill(buffer, (byte) 0);
    connection.controlTransfer(reqType, req, wValue, wIndex, buffer, buffer.length, 500);
    // buffer[0] is the descriptor length, including its length and type bytes, so it must exceed 2
    // and fit the buffer; a length of 10 copies bytes 2 to 9, which is eight bytes or four
    // UTF-16LE characters.
    if (buffer[0]>2 && buffer[0]<=buffer.length-2) {
      byte[] nameBytes = new byte[buffer[0]-2];
      System.arraycopy(buffer, 2, nameBytes, 0, nameBytes.length);
      DebugLog.logDebug("getStringDescriptor(" + index + ") " + ByteUtil.toHexString(nameBytes));
      try {
        return new String(nameBytes, "UTF-16LE");
      } catch (UnsupportedEncodingException e) {}
    }
    return null;
  }

  static void applyProprietarySettings(DeviceState reader) throws CardProtocolException {
    // Only the two listed ids get escape commands, and their replies are only logged: {2} as the
    // firmware version and {31, 0} as the present level. A CardProtocolException from escape
    // propagates to the caller.
    int usbId = reader.getCcidReader().getUsbId();
    CcidSlot transport = reader.getCcidReader().getHandle();
    CcidDescriptor descriptor = reader.getCcidReader().getCcidDescriptor();
    switch (usbId) {
    case 0x08E63437:
    case 0x08E63438: {
      byte[] firmwareVersion = transport.escape(new byte[]{2}, descriptor.getMaxMessageLength());
      DebugLog.logUsb("Gem PC firmware version: " + ByteUtil.bytesToHex(firmwareVersion) + " ("
          + ByteUtil.toAsciiString(firmwareVersion) + ")");
      byte[] presentLevelCommand = new byte[2];
      presentLevelCommand[0] = 31;
      DebugLog.logUsb("Gem PC present level: "
          + ByteUtil.toHexString(transport.escape(presentLevelCommand, descriptor.getMaxMessageLength())));
      break;
    }
    default:
      DebugLog.logUsb("applyProprietarySettings: Nothing to patch");
      break;
    }
  }


  /**
   * Returns true at the first CCID-class interface with protocol 0, 1 or 2; other protocols,
   * vendor-specific classes and unknown classes are logged and skipped. A non-UsbDevice, or a
   * device with no matching interface, gives false.
   */
  private static boolean hasCcidInterface(Parcelable parcelable) {
    if (parcelable instanceof UsbDevice) {
      UsbDevice usbDevice = (UsbDevice) parcelable;

      // Look for an interface that supports the CCID protocol
      int interfaceCount = usbDevice.getInterfaceCount();
      for (int i = 0; i < interfaceCount; i++) {
        UsbInterface usbInterface = usbDevice.getInterface(i);
        DebugLog.logUsb(" Interface("+i+"):\n  Class: 0x"
            + ByteUtil.toHex(usbInterface.getInterfaceClass()) + " ("
            + InterfaceClassLookup.describeClass(usbInterface.getInterfaceClass()) + ")\n  SubClass: "
            + "0x" + ByteUtil.toHex(usbInterface.getInterfaceSubclass()) + "\n  Protocol: "
            + "0x" + ByteUtil.toHex(usbInterface.getInterfaceProtocol()) + "\n  Endpoints: "
            + usbInterface.getEndpointCount());

        if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CSCID) {
          // Special case for Plain-CCID protocol
          if (usbInterface.getInterfaceProtocol() == 0) {
            String msg = "Interface("+i+") is CCID class and"
                + " Plain CCID protocol";
            DebugLog.logUsb("  " + msg);
            return true;
          }
          // Special case for iccd Type A protocol
          if (usbInterface.getInterfaceProtocol() == 1) {
            String msg = "Interface("+i+") is CCID class and"
                + " ICCD Type A protocol";
            DebugLog.logUsb("  " + msg);
            return true;
          }
          // Special case for iccd Type B protocol
          else if (usbInterface.getInterfaceProtocol() == 2) {
            String msg = "Interface("+i+") is CCID class and"
                + " ICCD Type B protocol";
            DebugLog.logUsb("  " + msg);
            return true;
          }
          else {
            String msg = "Interface("+i+") is CCID class but the protocol is not supported: 0x"
                + ByteUtil.toHex(usbInterface.getInterfaceProtocol());
            DebugLog.logUsb("  " + msg);
            continue;
          }
        }
        if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC) {
          DebugLog.logUsb("Found proprietary interface class");
          continue;
        }
        DebugLog.logUsb("Found unknown interface class: "
            + ByteUtil.toHex(usbInterface.getInterfaceClass()));
      }
    }
    return false;
  }

  /**
   * Registers all attached USB devices and forgets the ones that are gone.
   */
  void enumerate() {
    // Logged only while the previous scan found devices, so repeated scans with nothing attached
    // stay quiet.
    if (devicesFound.get()) {
      DebugLog.logVerbose("UsbControllerImpl.enumerate()");
    }
    HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
    if (deviceList.size() != 0) {
      devicesFound.set(true);
      Iterator<UsbDevice> it = deviceList.values().iterator();
      Set attachedDevices = new HashSet();
      while (it.hasNext()) {
        UsbDevice device = it.next();
        onDeviceFound(device);
        attachedDevices.add(device);
      }
      // Any known device missing from this scan is closed; the check relies on UsbDevice equality,
      // and the concurrent map's iterator tolerates closeDevice removing entries inside the loop.
      for (Iterator iter = devicesByDevice.keySet().iterator(); iter.hasNext();) {
        UsbDevice device = (UsbDevice) iter.next();
        if (!attachedDevices.contains(device)) {
          closeDevice(device);
          readersByDevice.remove(device);
        }
      }
      return;
    }
    if (devicesFound.getAndSet(false)) {
      DebugLog.logUsb("No USB devices found!");
    }
    // An empty device list closes and forgets every device and reader.
    for (Object device : devicesByDevice.keySet()) {
      closeDevice((UsbDevice) device);
    }
    // Clearing both maps also drops any reader entry that closeDevice did not remove because its
    // info entry was already gone.
    readersByDevice.clear();
    devicesByDevice.clear();
  }
  
  
  /**
   * Shares its lock with addStateListener and removeStateListener, so no latch can be added
   * between the emptiness check and the update of notifyPending. Each latch is counted down once
   * and removed, so it must be added again to hear the next change.
   */
  final synchronized void notifyStateChanged() {
    DebugLog.logVerbose("Usb notifyStateChanged() notifying " + stateListeners.size() + " listeners");

    if (!stateListeners.isEmpty()) {
      // The iterator walks a snapshot, so removing each latch inside the loop does not disturb it.
      Iterator it = stateListeners.iterator();
      while (it.hasNext()) {
        CountDownLatch latch = (CountDownLatch) it.next();
        latch.countDown();
        stateListeners.remove(latch);
      }
      notifyPending.set(false);
    } else {
      notifyPending.set(true);
    }
  }
  
  private void checkInitialized() {
    if (!initialized.get()) {
      throw new IllegalStateException("not initialized");
    }
  }

  /**
   * Lazily maps State ordinals to the cases used in getTerminals: ALL 1, CARD_PRESENT 2,
   * CARD_ABSENT 3, CARD_INSERTION 4, CARD_REMOVAL 5. The NoSuchFieldError guards let a State enum
   * that lacks a constant still load, and an unmapped ordinal stays 0, matches no case and yields
   * no terminals.
   */
  static private int[] stateIndexMap;
  static private int[] getStateIndexMap() {
    if (stateIndexMap==null) {
      stateIndexMap = new int[CardTerminals.State.values().length];
      try { stateIndexMap[CardTerminals.State.ALL.ordinal()] = 1;} catch (NoSuchFieldError e) {}
      try { stateIndexMap[CardTerminals.State.CARD_PRESENT.ordinal()] = 2;} catch (NoSuchFieldError e) {}
      try { stateIndexMap[CardTerminals.State.CARD_ABSENT.ordinal()] = 3;} catch (NoSuchFieldError e) {}
      try { stateIndexMap[CardTerminals.State.CARD_INSERTION.ordinal()] = 4;} catch (NoSuchFieldError e) {}
      try { stateIndexMap[CardTerminals.State.CARD_REMOVAL.ordinal()] = 5;} catch (NoSuchFieldError e) {}
    }
    return stateIndexMap;
  }
  
  /**
   * Insertion and removal are read as a card change combined with presence or absence. An empty
   * reader map gives an empty list, and a null state throws NullPointerException at ordinal().
   */
  @Override
  public final List getTerminals(CardTerminals.State state) {
    List result = new ArrayList();
    for (Iterator it = readersByDevice.values().iterator(); it.hasNext();) {
      DeviceState readerState = (DeviceState) it.next();
      if (readerState != null) {
        CcidTerminal ccidReader = readerState.getCcidReader();
        switch (getStateIndexMap()[state.ordinal()]) {
        case 1:
          result.add(ccidReader);
          break;
        case 2: 
          if (ccidReader.isCardPresent()) {
            result.add(ccidReader);
          }
          break;
        case 3 : 
          if (!ccidReader.isCardPresent()) {
            result.add(ccidReader);
          }
          break;
        case 4: 
          if (ccidReader.isCardChanged() && ccidReader.isCardPresent()) {
            result.add(ccidReader);
          }
          break;
        case 5: 
          if (ccidReader.isCardChanged() && !ccidReader.isCardPresent()) {
            result.add(ccidReader);
          }
          break;
        }
      }
    }
    return result;
  }
  
  /**
   * Stores the context used for receivers and permission requests and fetches the UsbManager; a
   * second call replaces both.
   */
  public final void initialize(Context context) {
    this.context = context;
    usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
    initialized.set(true);
  }

  @Override
  public final void onDeviceFound(Parcelable parcelable) {
    if (parcelable instanceof UsbDevice) {
      UsbDevice device = (UsbDevice) parcelable;
      String vendor = String.format("%04X", device.getVendorId());
      String product = String.format("%04X", device.getProductId());
      
      // A device already in devicesByDevice is ignored entirely, so repeated scans and attach
      // broadcasts never register it twice.
      if (!devicesByDevice.containsKey(device)) { 
        UsbDeviceInfo deviceInfo = new UsbDeviceInfo(device);
        devicesByDevice.put(device, deviceInfo);

        DebugLog.logUsb("Found device: \n"
            + "   " + vendor + ": " + UsbIdLookup.lookupVendorName(vendor) + "\n"
            + "   " + product + ": " + UsbIdLookup.lookupProductName(vendor, product) + "\n"
            + "   Class: 0x" + ByteUtil.toHex(device.getDeviceClass()) + " ("
            + InterfaceClassLookup.describeClass(device.getDeviceClass()) + ")");

        if (hasCcidInterface(device)) {
          if (!readersByDevice.containsKey(device)) {
            DebugLog.logUsb("Found new CCID reader: " + describeDevice(device));
            AndroidUtils.showToast(MainActivity.getInstance(), "Reader found: " + describeDevice(device));
            int vendorId = device.getVendorId();
            int productId = device.getProductId();
            // Packs both ids into one int; for example, vendorId 0x1234 with productId 0x5678
            // gives 0x12345678, the value the patch switches key on.
            int id = vendorId << 16 | productId;
            int[] supportedReaders = {
                0x076B3021, 0x076B5321, 0x08E63437, 0x10500111, 0x10500112
            };
            boolean supported = false;
            for (int i=0; i<supportedReaders.length; i++) {
              if (id==supportedReaders[i]) {
                supported = true;
                break;
              }
            }
            // An id outside the list only triggers the warning dialog, and the reader is still
            // created and registered below.
            if (!supported) {
              MainActivity activity = MainActivity.getInstance();
              if (activity != null) {
                deviceInfo.setUnsupportedPending(true);
                activity.runOnUiThread(new UnsupportedDeviceDialog(this, activity, deviceInfo));
              }
            }
            CcidTerminal ccidReader = new CcidTerminal(id, null, TransportType.USB);
            DeviceState readerState = new DeviceState(deviceInfo, ccidReader);
            readersByDevice.put(device, readerState);
            
            // Permission is requested only when it is not held and no request is pending for this
            // info.
            if (!usbManager.hasPermission(device) && !deviceInfo.permissionPending.get()) {
              DebugLog.logUsb("Requesting permission on device: " + describeDevice(device));
              UsbManager usbService = (UsbManager)context.getSystemService(android.content.Context.USB_SERVICE);
              PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent("sasc.android.smartcard.USB"), 0);
              // The receiver is registered for the PendingIntent's action before the request, so
              // the result broadcast reaches it.
              context.registerReceiver(permissionReceiver, new IntentFilter("sasc.android.smartcard.USB"));
              deviceInfo.setPermissionPending(true);
              usbService.requestPermission(device, pendingIntent);
            } else {
              deviceInfo.markReady();
              deviceInfo.setPermissionPending(false);
            }
          } else {
            DebugLog.logUsb("Warning: CCID reader already known: " + device);
          }
        
        }
      }
    }
  }


  /**
   * A notification that came while no listener was waiting is consumed here, and the latch is
   * counted down at once.
   */
  public final synchronized void addStateListener(CountDownLatch countdownLatch) {
    if (notifyPending.getAndSet(false)) {
      countdownLatch.countDown();
    } else {
      stateListeners.add(countdownLatch);
    }
  }

  /**
   * Throws before initialize; after that, returns true only when getSystemService returned a
   * UsbManager.
   */
  @Override
  public final boolean isAvailable() {
    checkInitialized();
    boolean available;
    if (usbManager == null) {
      available = false;
    } else {
      available = true;
    }
    return available;
  }

  /**
   * Requires initialize, clears disabled, registers for attach and detach broadcasts, starts a
   * scanner if none exists, then sets enabled. A repeat call registers the receiver again and only
   * logs a warning about the scanner.
   */
  @Override
  public final void enable() {
    DebugLog.logVerbose("UsbControllerImpl.enable() start");
    checkInitialized();
    
    disabled.set(false);
    
    IntentFilter usbDeviceStateFilter = new IntentFilter();
    usbDeviceStateFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
    usbDeviceStateFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
    context.registerReceiver(attachReceiver, usbDeviceStateFilter);
    
    if (scannerRunnable != null) {
      DebugLog.logUsb("Warning: ccidScannerRunnable!=null");
    } else {
      scannerRunnable = new CcidScannerRunnable(this);
      scannerThread = new Thread(scannerRunnable);
      scannerThread.start();
    }

    enabled.set(true);
  }

  
  public final synchronized void removeStateListener(CountDownLatch countDownLatch) {
    stateListeners.remove(countDownLatch);
  }

  /**
   * Clears the flags, closes every device that has a reader, notifies the lock, joins the scanner
   * and unregisters both receivers. Devices without a reader entry are not closed here and stay in
   * devicesByDevice.
   */
  @Override
  public final void disable() {
    DebugLog.logVerbose("UsbControllerImpl.disable()");
    checkInitialized();
    
    enabled.set(false);
    disabled.set(true);
    
    for (Iterator iter = readersByDevice.keySet().iterator(); iter.hasNext();) {
      UsbDevice device = (UsbDevice) iter.next();
      closeDevice(device);
    }
    
    synchronized(lock) {
      lock.notify();
    }

    // If this thread is interrupted during the join, its flag is restored; the fields are cleared
    // either way, so a later enable starts a new scanner.
    try {
      if (scannerThread != null) {
        scannerThread.interrupt();
        scannerThread.join();
      }
    } catch (InterruptedException e) {
      DebugLog.logError("UsbControllerImpl.stopCcidScanner: " + e);
      Thread.currentThread().interrupt();
    }
    scannerRunnable = null;
    scannerThread = null;

    // Unregistering a receiver that is not registered throws IllegalArgumentException, as happens
    // when no permission was ever requested, so the exception is ignored.
    try {
      context.unregisterReceiver(permissionReceiver);
    } catch (IllegalArgumentException e) {
      // ignore 
    }
    try {
      context.unregisterReceiver(attachReceiver);
    } catch (IllegalArgumentException e) {
      // ignore 
    }
  }

}
