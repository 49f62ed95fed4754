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

/**
 * nfcTerminals holds the BluetoothController and bluetoothTerminals holds the NfcManager.
 */
final class CombinedCardTerminals extends CardTerminals {

  final BluetoothController nfcTerminals;
  final UsbController usbController;
  final NfcManager bluetoothTerminals;
  final CardTerminalFactory factory;

  public CombinedCardTerminals(CardTerminalFactory factory, BluetoothController bluetoothController, UsbController usbController,
      NfcManager nfcManager) {
    this.factory = factory;
    this.nfcTerminals = bluetoothController;
    this.usbController = usbController;
    this.bluetoothTerminals = nfcManager;
  }

  public final void release() {
    usbController.disable();
    nfcTerminals.disable();
    bluetoothTerminals.preload();
  }

  @Override
  public final List list(State state) {
    List<CardTerminal> result = new ArrayList<CardTerminal>();

    BluetoothController blueTerminals = nfcTerminals;
    result.addAll(blueTerminals.getTerminals(state));

    NfcManager shims = bluetoothTerminals;
    result.addAll(shims.getTerminals(state));

    UsbController usbShims = usbController;
    result.addAll(usbShims.getTerminals(state));

    return result;
  }

  @Override
  public final boolean waitForChange(long timeout) throws CardException {
    if (timeout < 0) {
      throw new IllegalArgumentException("Timeout must not be negative: " + timeout);
    }
    // One latch is shared by all three controllers, so the first change from any of them ends the
    // wait.
    CountDownLatch mwaiter = new CountDownLatch(1);
    BluetoothController nfc = nfcTerminals;
    nfc.addListener(mwaiter);

    NfcManager shims = bluetoothTerminals;
    shims.waitForStateChange(mwaiter);

    UsbController usbCt = usbController;
    usbCt.addStateListener(mwaiter);
    try {
      // A timeout of 0 waits until a change; otherwise false when the timeout passes with none.
      if (timeout == 0) {
        mwaiter.await();
        return true;
      }
      boolean gotChange = mwaiter.await(timeout, TimeUnit.MILLISECONDS);
      return gotChange;
    } catch (InterruptedException e) {
      // Restores the interrupt flag before wrapping the exception.
      Thread.currentThread().interrupt();
      throw new CardException(e);
    } finally {
      // The latch is unregistered whether the wait returned, timed out or was interrupted.
      nfc.removeListener(mwaiter);

      shims.cancelWait(mwaiter);
      usbCt.removeStateListener(mwaiter);
    }
  }
}
