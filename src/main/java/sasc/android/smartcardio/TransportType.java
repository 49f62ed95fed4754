package sasc.android.smartcardio;

/**
 * How a card reader is reached.
 */
public enum TransportType {

  /**
   * Card reader connected by bluetooth.
   */
  Bluetooth,
  /**
   * Card reader connected by usb.
   */
  USB,
  /**
   * NFC.
   */
  NFC;
}
