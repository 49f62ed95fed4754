/*
 * Endpoint data direction, chosen from the top bit of the endpoint address.
 */
package sasc.android.usb;

public enum Direction {
    IN,
    OUT
}
