/*
 * Protocol choice and T=0/T=1 support that Atr.getProtocolParams derives from an ATR.
 */
package sasc.android.smartcardio;

public final class TransmissionParams {
	public boolean supportsT0 = false;
	public boolean supportsT1 = false;
	public int protocol = 0;
}
