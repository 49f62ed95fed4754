/*
 * Fills a list with one row per ReaderInfo using the historyrow layout. A row is inflated only
 * when the list has no recycled view to offer. Its HistoryRowHolder is kept in the view's tag, so
 * recycled rows skip the findViewById lookups and are just rebound.
 */
package sasc.android.smartcard.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

import sasc.android.smartcard.R;
import sasc.android.smartcard.ReaderInfo;

public final class HistoryAdapter extends ArrayAdapter<ReaderInfo> implements View.OnClickListener {

	public HistoryAdapter(final Context context, final List<ReaderInfo> readerList) {
		super(context, R.layout.historyrow, readerList);
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		HistoryRowHolder rowHolder;
		// A recycled view always carries a holder in its tag, set on its first inflation here.
		if(convertView == null) {
			final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );			
			convertView = inflater.inflate( R.layout.historyrow, parent, false);
			rowHolder = new HistoryRowHolder(convertView);
			convertView.setTag(rowHolder);
		}else {
			rowHolder = (HistoryRowHolder) convertView.getTag();
		}

		rowHolder.bind(getItem(position));
		return convertView;
	}


	@Override
	public final void onClick(View v) {
	}


}
