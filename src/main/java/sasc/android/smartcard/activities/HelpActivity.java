/*
 * Shows the help layout and rewrites the second cell of each supported-readers table row from
 * plain "<url> <label>" text into a tappable HTML link. Analytics tracking runs between onStart
 * and onStop.
 */
package sasc.android.smartcard.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import sasc.android.smartcard.R;

public class HelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.help);

		TableLayout supportedReadersTable = (TableLayout) this.findViewById(R.id.supported_readers_table);

		// Each row's second cell holds "<url> <label>"; turn it into a clickable link
		for (int i = 0; i < supportedReadersTable.getChildCount(); i++) {
			TableRow child = (TableRow) supportedReadersTable.getChildAt(i);
			// Every row must be a TableRow whose child at index 1 is a TextView, or these casts
			// throw ClassCastException.
			TextView t = (TextView) child.getChildAt(1);
			t.setMovementMethod(LinkMovementMethod.getInstance());
			String text = t.getText().toString();
			// Splits on the first space only: "A B C" gives href "A" and label "B C". A cell with
			// no space gives -1 here, and substring then throws.
			int dividerIndex = text.indexOf(" ");
			t.setText(Html.fromHtml("<a href=\"" + text.substring(0, dividerIndex) + "\">" + text.substring(dividerIndex + 1) + "</a> "));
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
