/*
 * Lists CardTerminal objects, one readerrow per terminal. The adapter starts empty, and items are
 * added through ArrayAdapter's own methods. Rows are recycled with the ReaderRowHolder kept in
 * each view's tag, so a reused row is only rebound to its new terminal.
 */
package sasc.android.smartcard.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import javax.smartcardio.CardTerminal;

import sasc.android.smartcard.R;

public final class ReaderAdapter extends ArrayAdapter<CardTerminal> {
	public ReaderAdapter(final Context context) {
		super(context, R.layout.readerrow);
	}

	@Override
	public final View getView(final int position, View convertView, final ViewGroup parent) {
		ReaderRowHolder rowHolder;
		if(convertView == null) {
			final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );			
			convertView = inflater.inflate( R.layout.readerrow, parent, false);
			rowHolder = new ReaderRowHolder(convertView);
			convertView.setTag(rowHolder);
		}else {
			rowHolder = (ReaderRowHolder) convertView.getTag();
		}
		// Every row is rebound, so the card-present text is refreshed each time the row is drawn.
		rowHolder.bind(getItem(position));
		return convertView;
	}
}
