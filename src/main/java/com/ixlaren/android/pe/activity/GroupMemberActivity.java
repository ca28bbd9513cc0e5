/*
 * Lists the player's group members from the shared gameData.groupMembers list and sends
 * member-management requests. onCreate nulls that list and sends GM. refreshMembers rebuilds the
 * adapter on each resume and focus gain once the list has been filled. A long-press menu is built
 * for each row from that row's GR and the player's own GR. The menu item id decides the action in
 * onContextItemSelected, and the row position travels as the menu group id. The options menu,
 * shown from GR 30, offers clearing pending applicants through MemberPendingClearListener.
 */
package com.ixlaren.android.pe.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.PlayerState;
import com.ixlaren.android.pe.data.ServerConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Members of the player's group, read from gameData.groupMembers. Each context action is gated by
 * the player's own GR rank.
 */
public class GroupMemberActivity extends ListActivity {
	private final PlayerState gameData = PlayerState.getInstance();
	private ServerConnection connection;
	private MemberListAdapter adapter;

	/**
	 * The adapter is built only once groupMembers is non-null, and stays null until then. The rows
	 * are copied into a new list for it.
	 */
	private void refreshMembers() {
		List<Map<String, Object>> members = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> groupMembers = gameData.groupMembers;
		if (groupMembers != null) {
			members.addAll(groupMembers);
			adapter = new MemberListAdapter(this, members);
			setListAdapter(adapter);
		}
	}

	public void requestMemberList() {
		Map<String, Object> request = new HashMap<String, Object>();
		request.put("OP", "GM");
		connection.send(request);
	}

	public void kickMember(long playerId) {
		Map<String, Object> request = new HashMap<String, Object>();
		request.put("OP", "GK");
		request.put("ID", playerId);
		connection.send(request);
	}

	public void setMemberRank(long playerId, int rank) {
		Map<String, Object> request = new HashMap<String, Object>();
		request.put("OP", "GR");
		request.put("ID", playerId);
		request.put("RA", rank);
		connection.send(request);
	}

	public void requestPendingList() {
		Map<String, Object> request = new HashMap<String, Object>();
		request.put("OP", "GP");
		connection.send(request);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int rank;
		long playerId;
		Map<String, Object> memberData = null;
		int itemId = item.getItemId();
		// The menu group id is the row position that onCreateContextMenu stored, so it indexes the
		// adapter directly.
		memberData = (Map<String, Object>) adapter.getItem(item.getGroupId());
		String name = String.valueOf(memberData.get("NA"));
		switch (itemId) {
			case 0:
				String[] rankName = getResources().getStringArray(R.array.grouprank);
				int[] rankValue = getResources().getIntArray(R.array.grouprankValue);
				Integer myRank = (Integer) gameData.profile.get("GR");
				List<Integer> valueList = new ArrayList<Integer>();
				List<String> rankList = new ArrayList<String>();
				// A null or zero own rank opens no dialog. For example, if grouprankValue held 10,
				// 20 and 30 and myRank were 20, the dialog would list the first two names.
				if (myRank != null && myRank.intValue() > 0) {
					// toArray fills this one-slot array when the list has exactly one entry and
					// returns a new array when it has more.
					CharSequence[] items = new CharSequence[1];
					// only ranks up to the player's own can be granted
					for (int i = 0; i < rankValue.length; i++) {
						if (rankValue[i] <= myRank.intValue()) {
							valueList.add(rankValue[i]);
							rankList.add(rankName[i]);
						}
					}
					items = rankList.toArray(items);
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.group_menu_rank);
					// valueList stays parallel to rankList, so the chosen item's position picks
					// the rank value to send.
					builder.setItems(items,
							new GroupRankChoiceListener(this, valueList,
									myRank, name, memberData));
					builder.setNegativeButton(R.string.btn_cancel, null);
					builder.show();
				}
				break;
			case 1:
				if (name != null) {
					Intent intent = new Intent(this, MailActivity.class);
					// Opens MailActivity with CHANNEL 4 and the member's name as the addressee.
					intent.putExtra("CHANNEL", 4);
					intent.putExtra("NAME", name);
					startActivity(intent);
				}
				break;
			case 2:
			// Kick (2) on members and deny (4) on applicants both go through the same removal
			// confirmation for this member.
			case 4:
				String message = String.format(getString(R.string.group_kick), name);
				new AlertDialog.Builder(this)
					.setTitle(R.string.alert_confirm)
					.setMessage(message)
					.setPositiveButton(R.string.alert_button_ok,
							new MemberRemoveClickListener(this, memberData))
					.setNegativeButton(R.string.alert_button_cancel, null)
					.show();
				break;
			case 3:
				// Approve sets rank 0, which moves a member from the -1 pending state to an
				// ordinary rank.
				playerId = ((Number) memberData.get("ID")).longValue();
				rank = 0;
				setMemberRank(playerId, rank);
				break;
			default:
				break;
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		connection = new ServerConnection(getParent() != null ? getParent()
				: this);
		// Cleared before GM is sent, so refreshMembers builds no adapter until a new list arrives.
		gameData.groupMembers = null;
		requestMemberList();
		registerForContextMenu(getListView());
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		Map<String, Object> memberData = null;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		memberData = (Map<String, Object>) adapter.getItem(info.position);
		if (memberData != null) {
			long playerId = ((Number) memberData
					.get("ID")).longValue();
			Integer myRank = (Integer) gameData.profile.get("GR");
			Integer memRank = (Integer) memberData.get("GR");
			menu.setHeaderTitle(String.valueOf(memberData.get("NA")));
			// Mail is offered on every row, including the player's own. The player's own row gets
			// nothing else.
			menu.add(info.position, 1, 0, R.string.group_menu_mail);
			if (playerId != gameData.getId()) {
				// a rank of -1 marks a pending applicant
				if (memRank.intValue() == -1) {
					// The thresholds rise by action: approve from rank 10, deny from 20, and rank
					// change or kick from 30.
					if (myRank != null && myRank.intValue() >= 10) {
						menu.add(info.position, 3, 0,
								R.string.group_menu_approve);
					}
					if (myRank != null && myRank.intValue() >= 20) {
						menu.add(info.position, 4, 0,
								R.string.group_menu_deny);
					}
				} else {
					if (myRank != null && myRank.intValue() >= 30) {
						menu.add(info.position, 0, 0, R.string.group_menu_rank);
						menu.add(info.position, 2, 0, R.string.group_menu_kick);
					}
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Integer myRank = (Integer) gameData.profile.get("GR");
		// Below rank 30, or with no GR, the menu stays empty, so the pending-clear action cannot
		// be reached.
		if (myRank != null && myRank.intValue() >= 30) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.delete_pending, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.delete:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.menu_delete_pending);
			builder.setMessage(R.string.alert_delete_pending);
			builder.setNegativeButton(R.string.alert_button_cancel, null);
			builder.setPositiveButton(R.string.alert_button_ok,
					new MemberPendingClearListener(this));
			builder.show();
			break;
		default:
			break;
		}
		// Returns false even after showing the dialog.
		return false;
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
		// Runs after attach, so a list that arrived while paused is shown on return.
		refreshMembers();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Regaining focus rebuilds the list from groupMembers.
		if (hasFocus) {
			refreshMembers();
		}
	}
}
