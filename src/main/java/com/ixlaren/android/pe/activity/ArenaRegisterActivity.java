/*
 * Shows the player's arena accounts in a spinner and wires the register and rebind buttons.
 * onCreate binds the connection and, through bindViews, sends an "AQU" request. The reply is read
 * from PlayerState.arenaAccounts. Each time the window gains focus, the activity attaches and
 * turns that map into parallel label and id lists backing the spinner, then clears it.
 * requestRebind sends a "UE" request with a name.
 */
package com.ixlaren.android.pe.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.PlayerState;
import com.ixlaren.android.pe.data.ServerConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ArenaRegisterActivity extends MyActivity
{
	final PlayerState gameData = PlayerState.getInstance();
	ServerConnection session;
	Spinner charSpinner;
	String registerName = "";
	String rebindName = "";
	/**
	 * accountIds and accountLabels are parallel: spinner position i shows accountLabels entry i
	 * for the account id at index i here.
	 */
	List accountIds = new ArrayList();
	private List accountLabels = new ArrayList();

	View.OnClickListener registerListener = new ArenaRegisterClickListener(this);
	View.OnClickListener rebindListener = new ArenaRebindDialogListener(this);

	private void populateAccounts()
	{
		// A null arenaAccounts means no new list has arrived since the last one was taken.
		if (gameData.arenaAccounts != null)
		{
			String gemLabel = getString(R.string.stock_gem);

			for (String accountId : (Set<String>)gameData.arenaAccounts.keySet())
			{
				Map account = (Map)gameData.arenaAccounts.get(accountId);

				// String.valueOf turns a missing name into the text "null" rather than throwing.
				String label = String.valueOf((String)account.get("NA"));
				label += " (" + (String)account.get("RA") + ") \n";
				// For name "Kai", RA "A" and PT 120 the label is "Kai (A) \n120 " followed by the
				// gem label. PT must be an Integer or the cast throws.
				label += (Integer)account.get("PT") + " " + gemLabel;

				accountLabels.add(label);
				// The lists are appended to and never cleared, so a second delivered map adds its
				// entries after the first ones.
				accountIds.add(accountId);
			}

			gameData.arenaAccounts = null;

			ArrayAdapter<String> accountsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, accountLabels);
			accountsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			charSpinner.setAdapter(accountsAdapter);
		}
	}

	private void bindViews()
	{
		Button button;
		button = (Button)findViewById(R.id.reg_ok);
		button.setOnClickListener(registerListener);
		button = (Button)findViewById(R.id.reg_rebind);
		button.setOnClickListener(rebindListener);

		charSpinner = (Spinner)findViewById(R.id.reg_char);

		// Sends the account request as soon as the views are wired. onCreate must assign session
		// before calling bindViews, or this call fails.
		requestCharacterList();
	}

	public void requestCharacterList()
	{
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("OP", "AQU");
		session.send(data);
	}

	public void requestRebind(String name)
	{
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("OP", "UE");
		data.put("NA", name);
		session.send(data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.arena_register);

		session = new ServerConnection(this);
		session.bind();
		bindViews();
	}

	@Override
	public void onDestroy()
	{
		session.unbind();
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		if (hasFocus)
		{
			// The list is only picked up when focus returns, so a reply that arrives while focused
			// shows after the next focus change.
			session.attach();
			populateAccounts();
		}
	}
}
