/*
 * Writes a CardTerminal's details into one reader row. Transport and connection texts are fixed,
 * and only the name and card presence come from the terminal.
 */
package sasc.android.smartcard.adapter;

import android.view.View;
import android.widget.TextView;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

import sasc.android.smartcard.R;

final class ReaderRowHolder {

	private TextView nameText = null;
	private TextView presentText = null;
	private TextView connectedText = null;
	private TextView transportText = null;

	ReaderRowHolder(final View row) {
		nameText = (TextView) row.findViewById(R.id.terminalNameTextView);
		presentText = (TextView) row.findViewById(R.id.cardPresentTextView);
		transportText = (TextView) row.findViewById(R.id.terminalTransportTypeTextView);
		connectedText = (TextView) row.findViewById(R.id.terminalConnectedTextView);
	}
	final void bind(final CardTerminal terminal){
		nameText.setText(terminal.getName());
		// Always "NFC"; the terminal is not asked for its transport.
		transportText.setText("NFC");
		try {
			// A CardException while checking presence is shown as "Card not present" rather than
			// left to reach the list.
			presentText.setText(terminal.isCardPresent()?"Card present":"Card not present");
		} catch (final CardException ex) {
			presentText.setText("Card not present");
		}

		// Set unconditionally, whatever the terminal's state.
		connectedText.setText("Connected");
	}

}
