/*
 * Shows the names whose stored relation equals the type passed in the intent extra "RE", and lets
 * the user type a name or long-press a listed one to choose a relation from a dialog.
 * sendAddRequest sends a "UR" request pairing a name with a relation index. Tapping a name opens
 * MailActivity on channel 4 for that name. The server connection is bound in onResume and unbound
 * in onPause, and the list is rebuilt on create, resume and each focus gain.
 */
package com.ixlaren.android.pe.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.PlayerState;
import com.ixlaren.android.pe.data.ServerConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Friend management flow.
 */
public class FriendActivity extends ListActivity implements TextWatcher,
		View.OnClickListener, View.OnKeyListener,
		AdapterView.OnItemLongClickListener {
	/**
	 * Names with the current relation.
	 */
	private ArrayAdapter friendAdapter;
	/**
	 * Button to add the current text editor input.
	 */
	private Button addButton;
	private final PlayerState gameData = PlayerState.getInstance();
	/**
	 * Set by showRelationDialog just before the dialog opens, so it names the player the dialog
	 * choice refers to.
	 */
	String selectedName;
	/**
	 * Relation index from the intent; it defaults to -1, which matches no name.
	 */
	private int relationType;

	private ServerConnection session;
	/**
	 * Text editor that holds the name input.
	 */
	private EditText nameInput;

	/**
	 * relations maps name to relation index. A name is listed only when its relation equals
	 * relationType and is a valid index into R.array.relation. With the default relationType of -1
	 * the list stays empty.
	 */
	private void refreshFriends() {
		List namelist = new ArrayList();
		if (gameData.relations != null) {
			Integer relation;
			String[] values = getResources().getStringArray(R.array.relation);
			for (String name : (Set<String>) gameData.relations.keySet()) {
				relation = (Integer) gameData.relations.get(name);
				if (this.relationType == relation.intValue() && relation >= 0
						&& relation < values.length) {
					namelist.add(name);
				}
			}
		}
		if (namelist != null) {
			friendAdapter = new ArrayAdapter(this,
					android.R.layout.simple_list_item_1, namelist);
			setListAdapter(friendAdapter);
		}
	}

	private void showRelationDialog(String name) {
		// Empty names are ignored, so the add button or Enter on an empty field does nothing.
		if (name.length() > 0) {
			selectedName = name;
			new AlertDialog.Builder(this)
					.setTitle(R.string.friend_title)
					.setItems(R.array.relation,
							new FriendChoiceClickListener(this))
					.setNegativeButton(R.string.btn_cancel, null).show();
		}
	}

	/**
	 * The selection is an index into the R.array.relation items shown in the dialog.
	 */
	final void sendAddRequest(String name, Integer selection) {
		Map newRequest = new HashMap();
		newRequest.put("OP", "UR");
		newRequest.put("NA", name);
		newRequest.put("RE", selection);
		session.send(newRequest);
	}

	public void afterTextChanged(Editable s) {
		// The add button is enabled only while the input has text.
		addButton.setEnabled(nameInput.length() > 0);
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	public void onClick(View v) {
		showRelationDialog(nameInput.getText().toString());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend);
		// Uses the hosting parent activity as the connection's context; it is bound in onResume,
		// not here.
		session = new ServerConnection(getParent());
		Intent intent = getIntent();
		this.relationType = intent.getIntExtra("RE", -1);
		addButton = (Button) findViewById(R.id.friend_add);
		addButton.setOnClickListener(this);
		nameInput = (EditText) findViewById(R.id.text_editor);
		nameInput.setOnKeyListener(this);
		nameInput.addTextChangedListener(this);
		nameInput.requestFocus();
		refreshFriends();
		getListView().setOnItemLongClickListener(this);
	}

	public boolean onItemLongClick(AdapterView parent, View view, int position,
			long id) {
		showRelationDialog((String) parent.getAdapter()
				.getItem(position));
		return true;
	}

	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Enter or D-pad center on key-down acts like pressing add and consumes the event; other
		// keys pass through.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				onClick(v);
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position,
			long id) {
		ListAdapter adapter = list.getAdapter();
		String name = (String) adapter.getItem(position);
		// Opens the mail screen on channel 4, addressed to the tapped name.
		if (name != null) {
			Intent intent = new Intent(this, MailActivity.class);
			intent.putExtra("CHANNEL", 4);
			intent.putExtra("NAME", name);
			startActivity(intent);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unbinding here pairs with the bind in onResume, so the connection is held only while
		// visible.
		session.unbind();
	}

	@Override
	public void onResume() {
		super.onResume();
		session.bind();
		// Attaches after binding, then rebuilds the list from current relations.
		session.attach();
		refreshFriends();
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			// Rebuilds the list on focus so relation changes made through the dialog show up.
			refreshFriends();
		}
	}
}
