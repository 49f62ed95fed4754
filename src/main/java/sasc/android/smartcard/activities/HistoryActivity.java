/*
 * Lists saved card dumps and lets the user open or delete them. onCreate turns each entry of the
 * private "dumps" directory into a ReaderInfo, reading name, description and enabled flag from the
 * first three lines of its info.txt, then sorts the adapter by name in descending order. Tapping a
 * row opens ShowDumpActivity. The context menu deletes one dump and the options menu deletes all;
 * both delete from disk first, then drop the entries from the entries list and the adapter.
 */
package sasc.android.smartcard.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import sasc.android.smartcard.DebugLog;
import sasc.android.smartcard.ReaderInfo;
import sasc.android.smartcard.R;
import sasc.android.smartcard.adapter.HistoryAdapter;
import sasc.android.util.AndroidUtils;

public class HistoryActivity extends Activity implements AdapterView.OnItemClickListener {

	private ListView listView;
	private HistoryAdapter adapter;

	private List entries = new ArrayList();

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// The menu item id is the list position (see onCreateContextMenu)
		int id = item.getItemId();
		// Looks the entry up through the adapter, whose order is the sorted one set in onCreate.
		ReaderInfo ri = adapter.getItem(id);

		// Only files directly inside the dump directory are removed. File.delete fails on a
		// non-empty directory, so these go first and the directory itself is deleted after.
		File[] listFiles = ri.file.listFiles();
		for (File f : listFiles) {
			DebugLog.logDebug("file deleted: " + f.delete());
		}
		DebugLog.logDebug("dumpDir deleted: " + ri.file.delete());
		// id is an int, so List.remove(int) drops the entry at that position, not a matching
		// object.
		entries.remove(id);
		adapter.remove(ri);
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.history);

		listView = (ListView) findViewById(R.id.historyListView);
		listView.setOnItemClickListener(this);
		registerForContextMenu(listView);


		// getDir creates the directory if it does not exist yet, so a first run finds it empty.
		File parentFile = getDir("dumps", Context.MODE_PRIVATE);
		if (parentFile.isDirectory()) {
			File[] files = parentFile.listFiles();

			for(File f : files){
				ReaderInfo ri = new ReaderInfo();
				ri.file = f;
				String dirName = f.getName();
				// Fallback name when info.txt is missing or empty: directory "a_b_c" shows as
				// "a-b-c".
				ri.name = dirName.replace("_", "-");

				BufferedReader bis = null;
				try {
					bis = new BufferedReader(new InputStreamReader(new FileInputStream(new File(f, "info.txt"))));
					// An empty info.txt keeps the fallback name.
					String firstLine = bis.readLine();
					if (firstLine != null) ri.name = firstLine;
					ri.description = bis.readLine();
					// A missing third line yields null, which equalsIgnoreCase treats as false.
					ri.enabled = "true".equalsIgnoreCase(bis.readLine()); //else false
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

				entries.add(ri);
			}
		}
		adapter = new HistoryAdapter(this, entries);
		adapter.sort(new HistoryComparator(this));
		listView.setAdapter(adapter);

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (v.getId() == R.id.historyListView) {
			int listPosition = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
			// The item id is set to the row position so onContextItemSelected can find the entry
			// again.
			menu.add(0, listPosition, 0, "Delete");
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// 112 is the id that onOptionsItemSelected matches to run the delete-all.
		menu.add(0, 112, Menu.NONE, "Delete All");
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public void onItemClick(AdapterView arg0, View arg1, int index, long arg3) {
		DebugLog.logDebug("onitemclick " + index);

		Intent intent = new Intent(this, ShowDumpActivity.class);
		final ReaderInfo item = (ReaderInfo)entries.get(index);
		// Only the directory name is passed; ShowDumpActivity rebuilds the path under the same
		// "dumps" directory.
		intent.putExtra("dumpid", item.file.getName());
		startActivity(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		DebugLog.logDebug("dumps deleteAll");
		switch (item.getItemId()) {
		case 112:
			File parentFile = getDir("dumps", Context.MODE_PRIVATE);
			File[] files = parentFile.listFiles();
			for(File f : files){
				File[] listFiles = f.listFiles();
				for (File f1 : listFiles) {
					DebugLog.logDebug("file deleted: " + f1.delete());
				}
				DebugLog.logDebug("dumpDir deleted: " + f.delete());
			}
			// Both the list and the adapter are cleared so the view empties at once.
			entries.clear();
			adapter.clear();
			return true;

		default:
			return super.onOptionsItemSelected(item);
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
