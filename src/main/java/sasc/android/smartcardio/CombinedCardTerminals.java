/*
 * Presents Bluetooth, NFC and USB readers as one CardTerminals view. list concatenates each
 * controller's terminals for the requested state, and waitForChange registers one latch with all
 * three controllers and waits on it.
 */
package sasc.android.smartcardio;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;

import sasc.android.bluetooth.BluetoothController;
import sasc.android.nfc.NfcManager;
import sasc.android.usb.UsbController;

final class CombinedCardTerminals extends CardTerminals {

  final BluetoothController bluetoothController;
  final UsbController usbController;
  final NfcManager nfcManager;
  final CardTerminalFactory factory;

  public CombinedCardTerminals(CardTerminalFactory factory, BluetoothController bluetoothController, UsbController usbController,
      NfcManager nfcManager) {
    this.factory = factory;
    this.bluetoothController = bluetoothController;
    this.usbController = usbController;
    this.nfcManager = nfcManager;
  }

  /**
   * Disables the USB and Bluetooth controllers and calls preload on the NFC manager;
   * CardTerminalFactory.close reaches this.
   */
  public final void release() {
    usbController.disable();
    bluetoothController.disable();
    nfcManager.preload();
  }

  /**
   * Each call builds a fresh list ordered Bluetooth, then NFC, then USB, so positions in the
   * result follow that order.
   */
  @Override
  public final List list(State state) {
    List<CardTerminal> result = new ArrayList<CardTerminal>();

    result.addAll(bluetoothController.getTerminals(state));

    result.addAll(nfcManager.getTerminals(state));

    result.addAll(usbController.getTerminals(state));

    return result;
  }

  @Override
  public final boolean waitForChange(long timeout) throws CardException {
    if (timeout < 0) {
      throw new IllegalArgumentException("Timeout must not be negative: " + timeout);
    }
    // The latch has a count of one and is shared by all three sources, and the wait ends once it
    // reaches zero. The finally block unregisters it from each source, including on timeout or
    // interrupt.
    CountDownLatch latch = new CountDownLatch(1);
    bluetoothController.addListener(latch);

    nfcManager.addStateListener(latch);

    usbController.addStateListener(latch);
    try {
      // A timeout of 0 waits until a change; otherwise false when the timeout passes with none.
      if (timeout == 0) {
        latch.await();
        return true;
      }
      return latch.await(timeout, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      // Restores the interrupt flag before wrapping the InterruptedException, so callers further
      // up still see the interruption.
      Thread.currentThread().interrupt();
      throw new CardException(e);
    } finally {
      bluetoothController.removeListener(latch);

      nfcManager.removeStateListener(latch);
      usbController.removeStateListener(latch);
    }
  }
}
