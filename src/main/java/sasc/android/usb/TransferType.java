/*
 * USB endpoint transfer kinds, picked from the low two attribute bits.
 */
package sasc.android.usb;

public enum TransferType {
    Control,
    Isochronous,
    Bulk,
    Interrupt
}
