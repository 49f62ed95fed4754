package sasc.android.smartcard;

import android.os.Binder;

/**
 * Hands out the service object itself, so it works only for clients in the same process.
 */
public final class LocalBinder extends Binder {
	final CardReaderService service;
	
    /** 
     * Constructor.
     * @param service Instance of invoking service. 
     */
	public LocalBinder(CardReaderService service){
		this.service = service;
	}

    CardReaderService getService() {
        return service;
    }
}
