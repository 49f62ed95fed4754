/*
 * Command outcomes decoded from the top two bits of a reply's status byte.
 */
package sasc.android.smartcardio;

public enum CmdStatus {
	PROCESSED_WITHOUT_ERROR,
	FAILED,
	TIME_EXTENSION_REQUESTED,
	RFU;
}
