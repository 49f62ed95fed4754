/*
 * Shows one saved dump as text. The "dumpid" extra names a directory under the private "dumps"
 * directory, and showDump appends that directory's brief.txt, detailed.txt and log.txt in that
 * order to one text view, with a dashed separator after each of the first two. A file that cannot
 * be read is logged and skipped, and its separator still follows. onNewIntent only appends
 * diagnostic lines and does not reload the dump.
 */
package sasc.android.smartcard.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import sasc.android.smartcard.DebugLog;
import sasc.android.smartcard.R;
import sasc.android.util.AndroidUtils;
import sasc.util.ByteUtil;

/**
 * Activity for presenting scanned cards
 */
public class ShowDumpActivity extends Activity {

	TextView textView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dump);

		textView = (TextView) findViewById(R.id.dump_text_view);

		// Without the extra, the view stays empty.
		if(this.getIntent().hasExtra("dumpid")){
			final String extra = this.getIntent().getExtras().getString("dumpid");
			showDump(extra);
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		textView.append("onNewIntent intent=" + intent + "\n");
		// getIntent() still returns the intent the activity was started with, because setIntent is
		// not called. This line therefore reports the original dumpid, not the one in the new
		// intent.
		final String extra = this.getIntent().getExtras().getString("dumpid");
		textView.append("extra(dumpid): " + extra + "\n");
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

	void showDump(String dumpId){
		// This is the same directory that HistoryActivity reads and deletes, so dumpId is a plain
		// directory name.
		File parentDir = this.getDir("dumps", Context.MODE_PRIVATE);
		File dumpDir = new File(parentDir, dumpId);


		InputStream bis=null;
		try {
			bis = new FileInputStream(new File(dumpDir, "brief.txt"));
			textView.append(ByteUtil.readText(bis, "UTF-8"));
		} catch (IOException e) {
			DebugLog.logVerbose(AndroidUtils.stackTraceToString(e));
		} finally{
			if(bis != null){
				try {
					bis.close();
				} catch (IOException e) {
				}
			}
		}
		textView.append("------------------------------------------------------\n\n");

		bis=null;
		try {
			bis = new FileInputStream(new File(dumpDir, "detailed.txt"));
			textView.append(ByteUtil.readText(bis, "UTF-8"));
		} catch (IOException e) {
			DebugLog.logVerbose(AndroidUtils.stackTraceToString(e));
		} finally{
			if(bis != null){
				try {
					bis.close();
				} catch (IOException e) {
				}
			}
		}
		textView.append("------------------------------------------------------\n\n");

		bis=null;
		try {
			bis = new FileInputStream(new File(dumpDir, "log.txt"));
			textView.append(ByteUtil.readText(bis, "UTF-8"));
		} catch (IOException e) {
			DebugLog.logVerbose(AndroidUtils.stackTraceToString(e));
		} finally{
			if(bis != null){
				try {
					bis.close();
				} catch (IOException e) {
				}
			}
		}
	}

}
