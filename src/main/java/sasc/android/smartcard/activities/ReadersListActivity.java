/*
 * Lists the card terminals reported by the shared terminal manager held in CardReaderService,
 * adding each CardTerminal to a ReaderAdapter that backs the list view. The list is filled once in
 * onCreate. Analytics tracking runs between onStart and onStop.
 */
package sasc.android.smartcard.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;

import sasc.android.smartcard.CardReaderService;
import sasc.android.smartcard.DebugLog;
import sasc.android.smartcard.R;
import sasc.android.smartcard.adapter.ReaderAdapter;
import sasc.android.util.AndroidUtils;

public class ReadersListActivity extends Activity {

	private ListView listView;
	private ReaderAdapter adapter;

	/**
	 * Public with a single View parameter, the signature Android needs for a layout
	 * android:onClick handler. It paints the tapped view opaque blue.
	 */
	public void clicked(View view){
		view.setBackgroundColor(0xff0000ff);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.readers);

		listView = (ListView) findViewById(R.id.readersListView);

		adapter = new ReaderAdapter(this);
		listView.setAdapter(adapter);
		CardTerminals terminals = CardReaderService.terminalManager.getCardTerminals();
		try {
			List<CardTerminal> list = terminals.list();
			for (CardTerminal term : list) {
				adapter.add(term);
			}
		} catch (CardException e) {
			// list() throws before any add, so on failure the list stays empty and only the error
			// log records why.
			DebugLog.logError(AndroidUtils.stackTraceToString(e));
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
}
