package sasc.android.smartcardio;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

/**
 * Base for terminals whose card state is pushed in through setCardPresent/setCardChanged; waits in
 * waitForCardState sleep on the private lock, so outside code cannot notify it.
 */
public abstract class BaseCardTerminal extends CardTerminal {
	private final TransportType transport;
	private final Object lock = new Object();
	
	/**
	 * Initial value of the timeout returned by getTimeout; setTimeout accepts any int without
	 * checks.
	 */
	protected int timeout = 3000;
	protected AtomicBoolean cardPresent = new AtomicBoolean(false);
	protected AtomicBoolean cardChanged = new AtomicBoolean(false);
	protected AtomicBoolean exclusive = new AtomicBoolean(false);

	
	public BaseCardTerminal(TransportType transport){
		if(transport == null) throw new NullPointerException("Argument Transport.Type cannot be null");
		this.transport = transport;
	}
	

	public abstract void release();
	
	@Override
	public abstract String getName();
	
	@Override
	public abstract boolean isCardPresent();
	
	
    @Override
	public String toString() {
        return getName();
    }

	@Override
	public final boolean waitForCardAbsent(long timeout) throws CardException {
		return waitForCardState(false, timeout);
	}
	
	@Override
	public final boolean waitForCardPresent(long timeout) throws CardException {
		return waitForCardState(true, timeout);
	}

    /**
     * A negative timeout throws IllegalArgumentException directly because the check sits outside
     * the try. Every later failure reaches the caller wrapped as a CardException; a timeout that
     * passes without the expected state returns false.
     */
    private boolean waitForCardState(boolean expectedState, long timeout) throws CardException {
    	if(timeout < 0){
    		throw new IllegalArgumentException("timeout must not be negative");
    	}
		try {
			// with a timeout of 0 the state is only checked, not waited for
			if(timeout == 0){
				timeout = -1;
			}
			if(expectedState == isCardPresent()){
				return true;
			}
			
			// Waits on the same lock that setCardChanged notifies, so a change can end the wait
			// early.
			synchronized (lock) {
				try {
					final long start = System.currentTimeMillis();
					while (expectedState != isCardPresent() && System.currentTimeMillis() - start < timeout) {
						final long elapsed = System.currentTimeMillis() - start;
						if (elapsed > 0){
							lock.wait(timeout - elapsed);
						}
					}
				} catch (InterruptedException ie) {
					// restore the interrupt flag
					Thread.currentThread().interrupt();
				}				
			}

			// The state is checked again after waiting; a wrong state returns false.
			if(expectedState == isCardPresent()){				
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			throw new CardException("waitForCard() failed",  ex);
		}
	}

	public final int getTimeout(){
		return timeout;
	}
	
	public final void setTimeout(int t){
		timeout = t;
	}
	
	public final void setCardPresent(boolean present){
		cardPresent.set(present);
	}
	
	/**
	 * getAndSet returns the previous value, so waiters are woken whenever the flag changes.
	 */
	public final void setCardChanged(boolean changed) {
		if(cardChanged.getAndSet(changed) != changed){
			synchronized (lock) {
					lock.notifyAll();
			}
		}		
	}
	
	/**
	 * Wakes the threads waiting for a card state on this terminal.
	 */
	public final void onCardPresent() {
		synchronized (lock) {
			lock.notifyAll();
		}
	}
	
	public final boolean isCardChanged() {
		return cardChanged.get();
	}
	
	public final void releaseExclusive(){
		exclusive.set(false);
	}

}
