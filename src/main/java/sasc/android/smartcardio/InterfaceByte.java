/*
 * One ATR interface byte; present tells whether value came from the ATR.
 */
package sasc.android.smartcardio;

public final class InterfaceByte {
		public byte value = 0;
		public boolean present = false;
}
