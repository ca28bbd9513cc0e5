/*
 * Shows a searchable, paged list of groups backed by GroupRankAdapter, which receives the
 * connection so it can fetch pages itself. Both onCreate and each search reset gameData.pageCursor
 * and groupPage; a search also empties the adapter and sets its name filter. A page is appended
 * whenever the window gains focus. Tapping a row opens GroupInfoActivity for that row's NA name,
 * and Enter or D-pad center in the search field acts like the search button.
 */
package com.ixlaren.android.pe.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.PlayerState;
import com.ixlaren.android.pe.data.ServerConnection;

import java.util.Map;

public class GroupListActivity extends ListActivity
	implements View.OnClickListener, TextWatcher, View.OnKeyListener {
	private final PlayerState gameData = PlayerState.getInstance();
    private GroupRankAdapter adapter = null;
	private EditText searchText;
	private Button searchButton;
	private ServerConnection connection;
	
	public void afterTextChanged (Editable s) {
		// An empty field disables the search button, so onClick is not reached by the button with
		// an empty name.
		searchButton.setEnabled(searchText.length() > 0);
	}
	
	public void beforeTextChanged (CharSequence s, int start, int count, int after) {
	}
	
	/**
	 * A new search clears the last error, the cached groupPage and the adapter's items and end
	 * flag, then sets the name filter, so paging restarts from nothing.
	 */
	public void onClick (View v) {
		gameData.pageCursor = null;
		gameData.groupPage = null;
		adapter.clearItems();
		adapter.setEndReached(false);
		adapter.setGroupName(searchText.getText().toString());
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.grouplist);
		// Built on the parent, so this screen is expected to run as a tab inside GroupTabActivity.
		connection = new ServerConnection(getParent());
		// These are reset before the adapter is built, so it starts from the first page instead of
		// state left by an earlier visit.
		gameData.pageCursor = null;
		gameData.groupPage = null;
		adapter = new GroupRankAdapter(this, connection);
		setListAdapter(adapter);
		searchText = (EditText)findViewById(R.id.text_editor);
		searchText.setOnKeyListener(this);
		searchText.addTextChangedListener(this);
		searchText.requestFocus();
		searchButton = (Button)findViewById(R.id.group_search);
		searchButton.setOnClickListener(this);
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only key-down is handled, so one press of Enter runs a single search and not a second on
		// key-up.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch(keyCode) {
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_DPAD_CENTER:
				onClick(searchButton);
				// Returning true consumes the key, so the EditText does not also handle Enter
				// itself.
				return true;
			default:
				break;
			}
		}
		return false;
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		@SuppressWarnings("unchecked")
		Map<String,Object> item = (Map<String,Object>)l.getAdapter().getItem(position);
		// A null item opens nothing.
		if(item != null) {
			Intent intent = new Intent(this, GroupInfoActivity.class);
			intent.putExtra("NAME", (String)item.get("NA"));
			startActivity(intent);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		connection.unbind();
	}

	@Override
	public void onResume() {
		super.onResume();
		connection.bind();
		connection.attach();
	}
	
	public void onTextChanged (CharSequence s, int start, int before, int count) {
	}
	
	@Override
	public void onWindowFocusChanged (boolean hasFocus) {
		if(hasFocus) {
			// Each focus gain asks the adapter for the next page, including the first gain after
			// onCreate.
			adapter.appendPage();
		}
	}
	
	
}
