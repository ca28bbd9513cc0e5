/*
 * Shows the polls held in the shared PlayerState as an expandable list, with each group a poll and
 * its children the options. onCreate binds a ServerConnection on the parent activity and sends a
 * poll query; the list is refreshed from gameData.polls on resume and whenever the window regains
 * focus. Tapping an option opens a vote dialog. For admins, expanding or collapsing a poll opens
 * an editor, and the options menu offers adding a new one. Every request goes out through sender
 * as a map keyed by an OP code.
 */
package com.ixlaren.android.pe.activity;

import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.PlayerState;
import com.ixlaren.android.pe.data.ServerConnection;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PollListActivity extends ExpandableListActivity
{
	private ServerConnection sender;

	private final PlayerState gameData = PlayerState.getInstance();
	private PollExpandableAdapter adapter = null;
	private boolean isAdmin = false;
	/**
	 * Id of the poll the editor works on: the group's ID when editing, 0 for a new poll, -1 before
	 * any editor opened.
	 */
	long editId = -1;

	private void showEditDialog(int groupPosition)
	{
		// Non-admins get no dialog, so for them group taps only expand or collapse.
		if (isAdmin)
		{
			LayoutInflater factory = LayoutInflater.from(this);
			final View createView = factory.inflate(R.layout.poll_entry, null);
			final EditText toEditTitle = (EditText) createView.findViewById(R.id.title);
			final EditText toEditOption = (EditText) createView.findViewById(R.id.option);
			final EditText toEditPoint = (EditText) createView.findViewById(R.id.point);
			final DatePicker toEditFrom = (DatePicker) createView.findViewById(R.id.start_time);
			final DatePicker toEditTo = (DatePicker) createView.findViewById(R.id.end_time);

			Calendar now = Calendar.getInstance();

			// A negative position, as passed by the add menu item, means a new poll with empty
			// fields.
			if (groupPosition >= 0)
			{
				Map group = (Map) adapter.getGroup(groupPosition);
				editId = ((Number) group.get("ID")).longValue();
				toEditTitle.setText((String) group.get("Q"));
				// Options are joined one per line, each followed by a newline, so options Yes and
				// No give the text Yes, newline, No, newline.
				String options = "";
				for (Map child : (List<Map>) group.get("O"))
					options += child.get("T") + "\n";
				toEditOption.setText(options);
				// The date pickers start at today and tomorrow, not at the poll's own dates; now
				// is moved forward one day between the two init calls.
				toEditFrom.init(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), null);
				now.add(Calendar.DAY_OF_MONTH, 1);
				toEditTo.init(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), null);
			}
			else
			{
				editId = 0;
			}

			// The OK listener receives the input views themselves rather than their current text
			// or dates.
			new AlertDialog.Builder(this)
					.setView(createView)
					.setPositiveButton(R.string.btn_ok,
							new PollCreateClickListener(this, toEditFrom, toEditTo, toEditPoint, toEditTitle,
									toEditOption)).setNegativeButton(R.string.btn_cancel, null).show();
		}
	}

	public void updateAdapter()
	{
		// Nothing is shown until polls are present in gameData; the adapter is created once and
		// afterwards only given the new list.
		if (gameData.polls != null)
		{
			if (adapter == null)
			{
				// Create the adapter that will return a view for each group.
				adapter = new PollExpandableAdapter(this, gameData.polls);
				setListAdapter(adapter);
			}
			else
			{
				adapter.setItems(gameData.polls);
			}
		}
	}

	public void sendVote(long qid, int selection)
	{
		Map<String, Object> vote = new HashMap<String, Object>();
		vote.put("OP", "PN");
		vote.put("QID", qid);
		vote.put("SEL", selection);
		sender.send(vote);
	}

	public void sendAddPoll(long id, String question, String options, int point, long start, long end)
	{
		Map<String, Object> poll = new HashMap<String, Object>();
		poll.put("OP", "AP");
		// id is editId as set by showEditDialog, 0 when the editor was opened from the add item.
		poll.put("ID", id);
		poll.put("Q", question);// put the question here.
		poll.put("O", options);// put the options here.
		poll.put("P", Integer.valueOf(point));
		poll.put("ST", Long.valueOf(start));
		poll.put("ET", Long.valueOf(end));
		sender.send(poll);
	}

	public void requestPolls()
	{
		Map<String, Object> poll = new HashMap<String, Object>();
		// Admins query with a different code than other players.
		if (isAdmin)
			poll.put("OP", "QPA");
		else
			poll.put("OP", "QP");
		sender.send(poll);
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
	{
		// Disabled option rows open nothing, but the click is still reported as handled.
		if (v.isEnabled())
		{
			Map group = (Map) adapter.getGroup(groupPosition);
			Map option = (Map) adapter.getChild(groupPosition, childPosition);
			String title = (String) group.get("Q");
			String message = (String) option.get("T");

			AlertDialog.Builder opinion = new AlertDialog.Builder(this);
			opinion.setTitle(title);
			opinion.setMessage(message);
			opinion.setNegativeButton(R.string.alert_button_close, null);
			opinion.setPositiveButton(R.string.alert_button_vote, new PollItemClickListener(this, group, childPosition));
			opinion.show();
		}

		return true;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		isAdmin = getIntent().getBooleanExtra("ADMIN", false);

		// The connection is built on the embedding parent activity and bound once here; onDestroy
		// unbinds it, while attach runs on each resume.
		sender = new ServerConnection(getParent());
		sender.bind();
		requestPolls();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		if (isAdmin)
		{
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.add_poll, menu);
		}

		return true;
	}

	@Override
	protected void onDestroy()
	{
		sender.unbind();

		super.onDestroy();
	}

	@Override
	public void onGroupCollapse(int groupPosition)
	{
		// Edit the poll.
		showEditDialog(groupPosition);
	}

	@Override
	public void onGroupExpand(int groupPosition)
	{
		// Edit the poll.
		showEditDialog(groupPosition);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.add:
				// -1 opens the editor empty for a new poll.
				showEditDialog(-1);
				return true;
			default:
				return false;
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		sender.attach();
		updateAdapter();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		// Refreshing on focus also picks up changes to gameData.polls made while a dialog covered
		// the list.
		if (hasFocus)
			updateAdapter();
	}
}
