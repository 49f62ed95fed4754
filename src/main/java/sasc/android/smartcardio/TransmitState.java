/*
 * Carries the per-call retry counters, frame buffer and last result that T1Protocol.transmit
 * shares with resynch.
 */
package sasc.android.smartcardio;

final class TransmitState {
	final T1Protocol protocol;
	T1State channel;
	int result;
    int attempts;
    byte[] buffer;
	byte address;
    int retriesLeft;

    TransmitState(T1Protocol protocol) {
		this.protocol = protocol;
	}

}
