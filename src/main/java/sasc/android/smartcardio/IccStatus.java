/*
 * Card presence states decoded from the low two bits of a reply's status byte.
 */
package sasc.android.smartcardio;

public enum IccStatus {
	ICC_PRESENT_AND_ACTIVE,
	ICC_PRESENT_AND_INACTIVE,
	NO_ICC_PRESENT,
	RFU;
}
