/*
 * Shows one list of reports, or of fights or moves when the ISFIGHT and ISMOVE extras are set.
 * loadList builds a new ActionListAdapter for a type code, and the menu reloads the list through
 * it with a filter. Clicking a row opens ReportDetailTabActivity through the parent activity and
 * sends a QF request for that report. The delete item first only checks for selected rows, then
 * asks for confirmation. State is shared through the PlayerState singleton. The connection is
 * bound and attached in onResume and unbound in onPause, and the timer runs only for fight lists.
 */
package com.ixlaren.android.pe.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.MessageUtil;
import com.ixlaren.android.pe.data.PendingRecord;
import com.ixlaren.android.pe.data.PlayerState;
import com.ixlaren.android.pe.data.ServerConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportListActivity extends ListActivity {
	/**
	 * Shared singleton: this class clears its paging fields, pendingRecord and hasUnreadReport,
	 * and reads profile from it.
	 */
	final PlayerState gameData = PlayerState.getInstance();
	private ServerConnection apiClient;
	private ReportRefreshHandler timer = new ReportRefreshHandler(this);

	/**
	 * Both flags come from the intent in onCreate before the first loadList, and they never change
	 * after that.
	 */
	boolean isFight = false;
	boolean isMove = false;
	ActionListAdapter adapter;

	// load the list filtered by report type
	private void loadList(int type) {
		// Only the plain report list resets the shared cursor and records before a new filter
		// loads. Fight and move lists keep what PlayerState already holds.
		if (!isFight) {
			gameData.pageCursor = null;
			gameData.incomingRecords = null;
		}

		// Each call replaces the adapter, and deleteSelected, onResume and the focus handler all
		// use whichever adapter is current.
		adapter = new ActionListAdapter(this, isFight, isMove, type, apiClient);
		setListAdapter(adapter);
	}

	// request details of a report
	void requestReport(long id) {
		// The request is OP "QF" with EID set to the report id boxed as a Long.
		Map<Object, Object> params = new HashMap<Object, Object>();
		params.put("OP", "QF");
		params.put("EID", Long.valueOf(id));
		apiClient.send(params);
	}

	// delete the selected reports; with check set only tells whether any are selected
	boolean deleteSelected(boolean check) {
		boolean result = false;
		Map<Object, Object> params = new HashMap<Object, Object>();
		List<Long> ids = new ArrayList<Long>();
		params.put("OP", "FD");

		// Scans every adapter position and skips null items and unselected records. For example,
		// five rows with two selected give an IDS list of two ids and a return of true.
		for (int i = 0; i < adapter.getCount(); i++) {
			PendingRecord fight = (PendingRecord)adapter.getItem(i);
			if (fight != null && fight.selected) {
				ids.add(Long.valueOf(fight.id));
			}
		}

		// With nothing selected, nothing is sent and false is returned in both modes. In check
		// mode a selection returns true without sending.
		if (ids.size() > 0) {
			params.put("IDS", ids);
			if (!check)
				apiClient.send(params);
			result = true;
		}

		return result;
	}
	
	// initialize the activity
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// detect intent
		apiClient = new ServerConnection(getParent());
		// A missing extra defaults to false, so an intent with no extras opens the plain report
		// list.
		isFight = getIntent().getBooleanExtra("ISFIGHT", false);
		isMove = getIntent().getBooleanExtra("ISMOVE", false);

		// initialize list
		loadList(0);
		// Only fight and move lists start the timer and submit an initial query here. The plain
		// list loads through the adapter in onResume and on focus.
		if (isFight) {
			timer.schedule(1000);
			adapter.submitQuery(null, 0, true);
		}				
		// The flag is cleared each time a list of either kind is created.
		gameData.hasUnreadReport = false;
	}

	// initialize the option menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean showMenu = false;

		// Fight and move lists return false, so no options menu is shown for them.
		if (!isFight) {
			MenuInflater menuInflater = getMenuInflater();
			menuInflater.inflate(R.menu.report, menu);
			// R starts at 0, and the detail item is kept only when profile holds an R of at least
			// 100. For example, 99 or a missing key removes the item, and 100 keeps it.
			Integer r = 0;
			if (gameData.profile != null) {
				r = (Integer)gameData.profile.get("R");
			}
			if (r == null || r < 100) {
				menu.removeItem(R.id.detail);
			}
			showMenu = true;
		}
		return showMenu;
	}

	// clear the activity
	@Override
	protected void onDestroy() {
		// Cancelled for every list, even though only fight lists scheduled it.
		timer.cancel();
		super.onDestroy();
	}
	
	// process a list item click event
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		PendingRecord fight = (PendingRecord)getListAdapter().getItem(position);
		if (fight != null) {
			Intent intent = new Intent(this, ReportDetailTabActivity.class);
			intent.putExtra("ID", fight.id);
			intent.putExtra("TITLE", fight.label);
			intent.putExtra("COLOR", fight.color);
			// Started from the parent with request code 3. ReportTabActivity finishes with the
			// detail's result when that result code is 3.
			getParent().startActivityForResult(intent, 3);
			// Cleared before the QF request for this report goes out.
			gameData.pendingRecord = null;

			// request details
			requestReport(fight.id);

			if (!isFight) {
				// save status
				SharedPreferences prefs = getPreferences(MODE_PRIVATE);
				int status = prefs.getInt("ID_" + fight.id, 0);
				SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
				editor.putInt("ID_" + fight.id, status | 1);
				editor.commit();
			}
		}
	}

	// process an option menu click event
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.delete:
			// The check pass decides between the confirmation dialog and a toast asking the user
			// to select reports.
			if (deleteSelected(true)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.menu_delete_reports);
				builder.setMessage(R.string.alert_delete_reports);
				builder.setNegativeButton(R.string.alert_button_cancel, null);
				builder.setPositiveButton(R.string.alert_button_ok, new ReportDeleteConfirmListener(this));
				builder.show();
			} else {
				MessageUtil.makeToast(this, R.string.info_select_reports, Toast.LENGTH_SHORT).show();
			}
			break;
		// Each filter item reloads the list with its own type code through loadList.
		case R.id.all:
			loadList(0);
			break;
		case R.id.spy:
			loadList(3);
			break;
		case R.id.reinforce:
			loadList(2);
			break;
		case R.id.raid:
			loadList(4);
			break;
		case R.id.conquer:
			loadList(5);
			break;
		case R.id.conquer_mon:
			loadList(15);
			break;
		case R.id.search:
			loadList(7);
			break;
		case R.id.detail:
		{
			// enter the ID of the report you want to display
			EditText input = (EditText)LayoutInflater.from(this).inflate(R.layout.text_entry, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.alert_view_report);
			builder.setView(input);
			builder.setNegativeButton(R.string.alert_button_cancel, null);
			builder.setPositiveButton(R.string.alert_button_ok, new ReportDetailOpenListener(this, input));
			builder.show();
		}
			break;
		}
		// Returns false for every item, including the handled ones.
		return false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		// signoff
		apiClient.unbind();
	}
	
	@Override
	public void onResume() {
		super.onResume();

		apiClient.bind();
		// bind is called before attach, reversing the unbind done in onPause, and then the adapter
		// reloads its items.
		apiClient.attach();
		
		adapter.loadItems();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			// Reloads on each focus gain, for example after a dialog or the detail screen closes.
			adapter.loadItems();
		}
	}
}
