/*
 * Provider engine for javax.smartcardio that builds one CombinedCardTerminals over the Bluetooth,
 * USB and NFC controllers and returns that same instance from every terminals request; close()
 * hands off to its release().
 */
package sasc.android.smartcardio;

import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

import sasc.android.bluetooth.BluetoothController;
import sasc.android.nfc.NfcManager;
import sasc.android.usb.UsbController;

public final class CardTerminalFactory extends TerminalFactorySpi {

  CombinedCardTerminals cardTerminals;

  public CardTerminalFactory(BluetoothController bluetoothController, UsbController usbController,
      NfcManager nfcManager) {
    this.cardTerminals = new CombinedCardTerminals(this, bluetoothController, usbController, nfcManager);
  }

  @Override
  protected final CardTerminals engineTerminals() {
    return cardTerminals;
  }
  
  public final CardTerminals getCardTerminals() {
    return engineTerminals();
  }

  public final void close() {
    cardTerminals.release();
  }
}
