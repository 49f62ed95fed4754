/*
 * Holds one process-wide bridge from the Android NFC adapter to javax.smartcardio-style terminal
 * queries. An activity calls initAdapter, then starts and stops foreground dispatch, and
 * attachCard puts a discovered IsoDep tag into the single shared NfcTerminal and releases waiting
 * threads. Waiters register a CountDownLatch with addStateListener, then call getTerminals, which
 * filters that one terminal by state. A change that arrives while nobody waits is remembered for
 * the next registration.
 */
package sasc.android.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;

import sasc.android.smartcard.DebugLog;
import sasc.android.smartcardio.NfcTerminal;

public final class NfcManager {
	
	private static final NfcManager INSTANCE = new NfcManager();

	/**
	 * Null until initAdapter runs, and stays null on devices with no NFC hardware; every use first
	 * checks isAdapterAvailable.
	 */
	NfcAdapter adapter;
	/**
	 * Latches of threads waiting after addStateListener. The flag below records a change that
	 * happened while none were waiting.
	 */
	private final List<CountDownLatch> pendingLatches = new CopyOnWriteArrayList<CountDownLatch>();
	private final AtomicBoolean hasPendingStateChange = new AtomicBoolean(false);

	IntentFilter[] techFilters = new IntentFilter[]{
			new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED)
	};
	String[][] techLists = new String[][]{
			new String[]{
					IsoDep.class.getName()
			}
	};

	public static NfcManager getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Calling any static method forces class initialization, which creates INSTANCE ahead of its
	 * first real use.
	 */
	public static void preload() {
		//the instance is created when the class is loaded
	}

	public void initAdapter(Context ctx) {
		adapter = NfcAdapter.getDefaultAdapter(ctx);
	}

	public boolean isAdapterAvailable() {
		return adapter != null;
	}
	
	private boolean isNfcEnabled() {
		if (!isAdapterAvailable()) {
			return false;
		}
		return adapter.isEnabled();
	}

	public void startForegroundDispatch(final Activity activity) {
		if (isAdapterAvailable() && isNfcEnabled()) {
			DebugLog.logDebug("NFC enableForegroundDispatch");
			// SINGLE_TOP makes the tag intent go to the running instance of this activity instead
			// of starting a new one.
			PendingIntent intent = PendingIntent.getActivity(activity, 0, new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
			adapter.enableForegroundDispatch(activity, intent, techFilters, techLists);
		}
	}

	public void stopForegroundDispatch(final Activity activity) {
		if (isAdapterAvailable()) {
			DebugLog.logDebug("NFC disableForegroundDispatch");
			adapter.disableForegroundDispatch(activity);
		}
	}	
	
	NfcTerminal cardReader = new NfcTerminal();
	
	/**
	 * Flags are set before notifying, so a released waiter already sees the card as present and
	 * changed; a null tag is ignored.
	 */
	public void attachCard(IsoDep isodep) {
		if (isodep != null) {
			cardReader.setIsoDep(isodep);
			cardReader.setCardChanged(true);
			cardReader.setCardPresent(true);
			notifyStateChanged();
		}
	}
	
	/**
	 * Returns an empty list when NFC is off or missing, else zero or one element; for example
	 * CARD_INSERTION yields the terminal only while it is both changed and present.
	 */
	public List<CardTerminal> getTerminals(CardTerminals.State state) {
		List<CardTerminal> terminalList = new ArrayList<CardTerminal>();
		if (!isNfcEnabled()) {
			return terminalList; //empty list
		}
		
		IsoDep isodep = cardReader.getIsoDep();
		DebugLog.logDebug("nfc enabled: " + isNfcEnabled()+" cp: "+cardReader.isCardPresent()+" c: "+(isodep != null ? isodep.isConnected() : ""));
		
		switch(state) {
			case ALL:
				terminalList.add(cardReader);
				break;
			case CARD_PRESENT:
				if (cardReader.isCardPresent()) {
					terminalList.add(cardReader);
				}
				break;
			case CARD_ABSENT:
				if (!cardReader.isCardPresent()) {
					terminalList.add(cardReader);
				}
				break;
			case CARD_INSERTION:
				if (cardReader.isCardChanged() && cardReader.isCardPresent()) {
					terminalList.add(cardReader);
				}
				break;
			case CARD_REMOVAL:
				if (cardReader.isCardChanged() && !cardReader.isCardPresent()) {
					terminalList.add(cardReader);
				}
				break;
		}

		return terminalList;
	}

	/**
	 * Synchronized with notifyStateChanged, so a change cannot land between the flag check and the
	 * add; a pending change is consumed here and releases this latch at once.
	 */
	public synchronized void addStateListener(CountDownLatch latch) {
		if (hasPendingStateChange.getAndSet(false)) {
			latch.countDown();
		} else {
			pendingLatches.add(latch);
		}
	}

	public synchronized void removeStateListener(CountDownLatch latch) {
		pendingLatches.remove(latch);
	}

	private synchronized void notifyStateChanged() {
		//releases all waiting latches, or remembers the change if nobody is waiting
		DebugLog.logDebug("Nfc notifyStateChanged() " + pendingLatches.size());
		if (!pendingLatches.isEmpty()) {
			// The list's iterator works on a snapshot, so removing each latch during the loop does
			// not disturb the iteration.
			for (CountDownLatch pendingLatch : pendingLatches) {
				pendingLatch.countDown();
				pendingLatches.remove(pendingLatch);
			}
			hasPendingStateChange.set(false);
		} else {
			hasPendingStateChange.set(true);
		}
	}
}
