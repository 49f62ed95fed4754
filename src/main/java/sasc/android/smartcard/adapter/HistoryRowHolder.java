/*
 * Caches the three text views of one history row and copies a ReaderInfo's fields into them on
 * each bind.
 */
package sasc.android.smartcard.adapter;

import android.view.View;
import android.widget.TextView;

import sasc.android.smartcard.R;
import sasc.android.smartcard.ReaderInfo;

final class HistoryRowHolder {
	private TextView dateText = null;
	private TextView errorText = null;
	private TextView atrText = null;
	private View rootView = null;
	HistoryRowHolder(final View row) {
		rootView = row;
		dateText = (TextView) row.findViewById(R.id.dumpDateTextView);
		errorText = (TextView) row.findViewById(R.id.dumpErrorTextView);
		atrText = (TextView) row.findViewById(R.id.dumpATRTextView);
	}
	final void bind(final ReaderInfo readerInfo){

		// The view named for a date actually shows the reader's name.
		dateText.setText(readerInfo.name);

		atrText.setText(readerInfo.description);
		// A disabled reader shows "Error"; enabled ones get "" so a recycled row drops an old
		// message.
		if(!readerInfo.enabled){
			errorText.setText("Error");
		}else{
			errorText.setText("");
		}
	}
}
