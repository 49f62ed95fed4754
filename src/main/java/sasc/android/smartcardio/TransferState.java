package sasc.android.smartcardio;

/**
 * Phase of a T=1 exchange; transmit throws while the state is DEAD.
 */
enum TransferState { 
	/** The channel is ready to start a transmission. */
	SENDING, 
	/** The channel is ready to receive the response. */
	RECEIVING, 
	/** The channel has to be resynchronized. */
	RESYNCH, 
	/** The channel is dead and should reset. */
	DEAD
}
