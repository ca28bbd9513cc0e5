/*
 * Shows one mail channel as a list with a compose box and turns user actions into server messages.
 * onCreate reads the channel, world, user id and sender name from the intent, builds a
 * MailListAdapter that shares the ServerConnection, and decides from the channel and the player's
 * rank which controls and moderation options appear. Sending, voting, deleting, reporting,
 * relation changes and opening a shared report each build a map keyed by "OP" and send it through
 * the connection, which is bound and attached in onResume and unbound in onPause. A draft per
 * channel is saved on pause and restored on resume.
 */
package com.ixlaren.android.pe.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.MailItem;
import com.ixlaren.android.pe.data.MessageUtil;
import com.ixlaren.android.pe.data.PlayerState;
import com.ixlaren.android.pe.data.ServerConnection;

import java.util.HashMap;
import java.util.Map;

public class MailActivity extends ListActivity 
		implements TextWatcher, OnClickListener, OnKeyListener {
  
	MailListAdapter adapter;
    private ServerConnection connection;
    private EditText textEditor;
    private EditText nameEditor;
    private CheckBox moderateBox;
    private Button sendButton;
	final PlayerState gameData = PlayerState.getInstance();
    /**
     * Channel number from the intent, -1 if absent. Channel 4 is a conversation with one named
     * player: it can show the name editor, keeps the invite and block items, and closing after
     * deleteMailsOf happens only there.
     */
    int channel;
    private int world;
    private long userId;
	/**
	 * Time in ms of the last manual refresh; starting at 0 lets the first refresh pass the
	 * 10-second check.
	 */
	private long lastRefresh = 0;

	/**
	 * Empty text is ignored; the editor is cleared only after the mail is sent, so the next
	 * onPause stores an empty draft.
	 */
	private void sendMessage() {
		String from = nameEditor.getText().toString();
		String content = textEditor.getText().toString();
		boolean moderate = moderateBox.isChecked();

		if(content.length() > 0) {
			sendMail(channel, from, content, world, moderate);
			textEditor.setText("");
		}
	}

	@Override
	public void onClick(View v) {
		sendMessage();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.delete_mail, menu);
		
		// Invite and block act on the name in nameEditor, so only channel 4 keeps them.
		if(channel != 4) {
			menu.removeItem(R.id.invite);
			menu.removeItem(R.id.block);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final String from = nameEditor.getText().toString();
		
		// In channel 4 no option item runs until a name is typed; returning false leaves the
		// selection unhandled.
		if(from.length() <= 0 && channel == 4)
			return false;
		
		switch (item.getItemId()) {
		case R.id.refresh: {
			
			long now = System.currentTimeMillis();
			// Refresh is throttled: with lastRefresh at 5000 and now at 12000, only 7000 ms have
			// passed, so a toast is shown and the list is kept.
			if(now - lastRefresh > 10000) {
				adapter.resetList();
				lastRefresh = now;
			} else {
				MessageUtil.makeToast(this, R.string.err_refresh_time, Toast.LENGTH_SHORT).show();
			}
			return true;
		}
		case R.id.delete: {
			
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle(R.string.alert_confirm);
			alert.setMessage(R.string.alert_delete_mails);
			
			alert.setNegativeButton(R.string.alert_button_cancel, null);
			alert.setPositiveButton(R.string.alert_button_ok, new MailDeleteAllListener(this, from));

			alert.show();
			return true;
		}
		case R.id.invite: {
			// Invite sends relation 0 at once; block sends only after the confirmation dialog.
			setRelation(from, 0);
			return true;
		}
		case R.id.block: {
			
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle(R.string.alert_confirm);
			alert.setMessage(R.string.alert_block_player);
			
			alert.setNegativeButton(R.string.alert_button_cancel, null);
			alert.setPositiveButton(R.string.alert_button_ok, new MailBlockListener(this, from));

			alert.show();
			return true;
		}
		}
		return false;
	}
	
	/**
	 * WO and MO are added only when set, so world 0 or an unchecked box leaves those keys out.
	 */
	private void sendMail(int channel, String from, String content, int world, boolean moderate) {
		Map<String, Object> message = new HashMap<String, Object>();
		message.put("OP", "MS");
		message.put("CH", channel);
		message.put("NA", from);
		message.put("CO", content);
		if(world > 0)
			message.put("WO", world);
		if(moderate)
			message.put("MO", moderate);
		connection.send(message);
	}
	
	void openReport(long reportId) {
		Map<String, Object> message = new HashMap<String, Object>();
		message.put("OP", "QF");
		message.put("EID", reportId);
		connection.send(message);
	}
	
	void reportAbuse(long mailId, boolean deny) {
		Map<String, Object> message = new HashMap<String, Object>();
		message.put("OP", "MR");
		message.put("ID", mailId);
		// DENY is sent only when true; a plain abuse report is the same MR message without it.
		if(deny)
			message.put("DENY", deny);
		connection.send(message);
	}
	
	final void deleteMail(Integer channel, String from, long mailId) {
		Map<String, Object> message = new HashMap<String, Object>();
		message.put("OP", "MD");
		message.put("CH", channel);
		message.put("NA", from);
		// "ID" is sent only for a positive mailId. deleteMailsOf passes 0, so no "ID" goes out.
		if(mailId > 0)
			message.put("ID", mailId);
		connection.send(message);
	}
	
	void setRelation(String from, Integer relation) {
		Map<String, Object> message = new HashMap<String, Object>();
		message.put("OP", "UR");
		message.put("NA", from);
		message.put("RE", relation);
		connection.send(message);
	}
	
	private void voteMail(long id, boolean like) {
		Map<String, Object> message = new HashMap<String, Object>();
		message.put("OP", "MV");
		message.put("ID", id);
		// A dislike is the same MV message without the LIKE key.
		if(like)
			message.put("LIKE", like);
		connection.send(message);
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 // Result code 3 comes back from the shared report screen opened by context item 8; its
		 // extras are passed on as the result of the parent if there is one, otherwise of this
		 // activity, and the screen closes.
		 if(resultCode == 3) {
			Intent intent = new Intent();
			intent.putExtras(data.getExtras());
			(getParent() != null ? getParent() : this).setResult(3, intent);
			finish();
		}
    }

	@Override
	public void afterTextChanged(Editable s) {
		// Only the message text decides the button; the name editor also fires this watcher, but
		// its content does not change the result.
		sendButton.setEnabled(textEditor.length() > 0);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}
	
    /**
     * Created as a field before onCreate runs, and set on the list at the end of onCreate.
     */
    OnItemClickListener itemClickListener = new MailItemClickListener(this);
    
    /**
     * Sends a delete for all of name's mail in this channel (mailId 0 leaves out ID) and clears
     * the list; in channel 4 it also returns result 2 with the name and closes.
     */
    public void deleteMailsOf(String name) {
    	Intent intent = new Intent();
    	deleteMail(channel, name, 0);
    	adapter.resetList();
		if(channel == 4) {
			intent.putExtra("NAME",  name);
			setResult(2, intent);
			finish();
		}
    }

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.message);
		// Inside a tab the connection uses the parent activity, otherwise this one.
		connection = new ServerConnection(this.getParent() != null ? this.getParent() : this);
		
		Intent intent = this.getIntent();
		String from = intent.getStringExtra("NAME");
		if(from == null)
			from = "";
		// Missing extras give channel -1, world 0 and user id 0; world 0 later keeps WO out of
		// sent mail.
		channel = intent.getIntExtra("CHANNEL", -1);
		world = intent.getIntExtra("WORLD", 0);
		userId = intent.getLongExtra("USERID", 0);

		textEditor = (EditText) this.findViewById(R.id.text_editor);
		textEditor.setOnKeyListener(this);
		textEditor.addTextChangedListener(this);
		textEditor.requestFocus();
		
		nameEditor = (EditText) this.findViewById(R.id.name_editor);
		adapter = new MailListAdapter(this, channel, world, userId, from, connection);

		// from cannot be null here after the earlier check; an empty name in channel 4 shows the
		// name editor, and the adapter is marked as having reached its end.
		if(channel == 4 && (from == null || from.length() == 0)) {
	        nameEditor.setVisibility(View.VISIBLE);
	        nameEditor.addTextChangedListener(this);
			nameEditor.requestFocus();
			
			adapter.setEndReached(true);
		} else {
			nameEditor.setText(from);
			setTitle(from);
		}

		sendButton = (Button) findViewById(R.id.btn_send);
		sendButton.setOnClickListener(this);
		
		// Channel 3 is read-only unless ADMIN is true, in which case the text is capped at 2000
		// characters.
		if(channel == 3) {
			if(intent.getBooleanExtra("ADMIN", false) == true) {
                InputFilter[] filterArray = new InputFilter[1];
                filterArray[0] = new InputFilter.LengthFilter(2000);

                textEditor.setFilters(filterArray);
			} else {
				textEditor.setVisibility(View.GONE);
				sendButton.setVisibility(View.GONE);
			}
		}
		
		this.getListView().setBackgroundColor(getResources().getColor(R.color.black));

		gameData.hasUnreadMail = false;
		setListAdapter(adapter);
		
		moderateBox = (CheckBox) findViewById(R.id.moderate);
		
        // Channels 1, 2, 5 and 6 get a list context menu for everyone; the moderator branch below
        // may register the same list again.
        if(channel == 2 || channel == 5 || channel == 6 || channel == 1) {
        	registerForContextMenu(getListView());
        }

        // Rank 100 moderates every channel, rank 101 only 2, 4, 5 and 7; the moderate checkbox
        // appears only in 2, 5, 6 and 7, so for rank 101 it shows in 2, 5 and 7.
        if(gameData.getRank() == 100 || 
        		(gameData.getRank() == 101 && (channel == 2 || channel == 5 || channel == 4 || channel == 7))) {
        	registerForContextMenu(getListView());
        	if(channel == 2 || channel == 5 || channel == 6 || channel == 7) {
        		moderateBox.setVisibility(View.VISIBLE);
        	}
        }
        
        
        this.getListView().setOnItemClickListener(itemClickListener);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
	    // Each item is added with the row position as its group id, which onContextItemSelected
	    // uses to find the same mail again.
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	    
		MailItem mail = (MailItem) adapter.getItem(info.position);
		
		if(mail == null)
			return;
		
		menu.setHeaderTitle(mail.name);
		
		if(mail.reportId != 0) {
			menu.add(info.position, 8, 0, R.string.menu_view_shared_report);
		}

		if(channel == 2 || channel == 5 || channel == 1 || channel == 6)
			menu.add(info.position, 3, 0, R.string.group_menu_mail);
			
		// the sender's user id is the message id divided by 1000000
		if((int) Math.round(gameData.getDouble("RULE", 0)) > 0 && !mail.voted && mail.name != null && mail.name.length() > 0 && 
			(channel == 2 || channel == 5 || channel == 6) && mail.id / 1000000L != gameData.getId()) {
			// Shown only when RULE rounds above 0, the mail is named and not yet voted, the
			// channel is 2, 5 or 6, and the sender is not this player; for example, id 42000123
			// gives sender 42.
			menu.add(info.position, 4, 0, R.string.menu_like);
			menu.add(info.position, 5, 0, R.string.menu_dislike);
		}
		
        // In this menu rank 101 moderates channels 2, 5, 6 and 7; a group rank of 35 or more may
        // delete posts in channel 1 only.
        if(gameData.getRank() == 100 || 
        		(gameData.getRank() == 101 && (channel == 2 || channel == 5 || channel == 6 || channel == 7))) {
			menu.add(info.position, 1, 0, R.string.menu_delete_post);
			menu.add(info.position, 7, 0, R.string.menu_deny_abuse);
			menu.add(info.position, 2, 0, R.string.menu_moderate);
        } else if(gameData.getGroupRank() >= 35 && channel == 1)
        	menu.add(info.position, 1, 0, R.string.menu_delete_post);

        if((channel == 2 || channel == 5 || channel == 6) && mail.id / 1000000L != gameData.getId()) {
			menu.add(info.position, 6, 0, R.string.menu_report_abuse);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int menuItemId = item.getItemId();
	    
	    // The group id holds the list position set in onCreateContextMenu.
	    MailItem mail = (MailItem) adapter.getItem(item.getGroupId());
	    
		switch (menuItemId) {
			case 1: {
		        new AlertDialog.Builder(this)  
	            .setTitle(mail.name)
	            .setMessage(mail.content)
	            .setPositiveButton(R.string.menu_delete_post, new MailDeletePostListener(this, mail, item))
	            .setNegativeButton(R.string.alert_button_cancel, null)
	            .show();
				break;
			}
			case 2: {
	    		Intent intent = new Intent(this, AdminUserActivity.class);
	    		intent.putExtra("NAME", mail.name);
	    		this.startActivity(intent);
		        break;
			}
			case 3: {
	    		Intent intent = new Intent(this, MailActivity.class);
	    		intent.putExtra("CHANNEL", 4);
	    		intent.putExtra("NAME", mail.name);
	    		this.startActivity(intent);
	    		break;
			}
			case 4: {
				// The count and voted flag change locally before the vote is sent, so the row
				// updates at once and the vote items are gone on the next long press.
				mail.plusPoints++;
				mail.voted = true;
				this.voteMail(mail.id, true);
				adapter.notifyDataSetChanged();
				break;
			}
			case 5: {
				mail.minusPoints++;
				mail.voted = true;
				this.voteMail(mail.id, false);
				adapter.notifyDataSetChanged();
				break;
			}
			case 6: {
				new AlertDialog.Builder(this)
				.setTitle(mail.name)
				.setMessage(mail.content)
				.setPositiveButton(R.string.menu_report_abuse, new MailReportAbuseListener(this, mail))
				.setNegativeButton(R.string.alert_button_cancel, null)
				.show();
				break;
			}
			case 7: {
				new AlertDialog.Builder(this)
				.setTitle(mail.name)
				.setMessage(mail.content)
				.setPositiveButton(R.string.menu_deny_abuse, new MailDenyAbuseListener(this, mail, item))
				.setNegativeButton(R.string.alert_button_cancel, null)
				.show();
				break;
			}
			case 8: {
				if(mail != null && mail.reportId != 0) {
					Intent intent = new Intent(this, ReportDetailTabActivity.class);
					intent.putExtra("ID", mail.reportId);
					intent.putExtra("SHARE", true);
					// Request code 3 matches the result code that onActivityResult forwards.
					this.startActivityForResult(intent, 3);
					gameData.pendingRecord = null;
					this.openReport(mail.reportId);
				}
				break;
			}
		}
		return true;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the key-down of Enter or D-pad center sends; key-ups and other keys fall through to
        // normal handling.
        if((event.getAction() == KeyEvent.ACTION_DOWN))
		switch(keyCode)
        {
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_DPAD_CENTER:
			this.sendMessage();
			return true;
        }
		return false;
	}
	
   @Override
	protected void onDestroy() {
		// Drops this channel's cached pages and cursors from the shared state so they do not
		// outlive this screen.
		gameData.mailPages.remove(Integer.valueOf(channel));
		gameData.mailCursors.remove(Integer.valueOf(channel));
		
		super.onDestroy();
	}
	
   @Override
	protected void onPause() { 
       super.onPause();
       
       connection.unbind();
   	
   	SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
	String draft = textEditor.getText().toString();
	if(draft.length() > 0) {
		MessageUtil.makeToast(this, R.string.message_draft, Toast.LENGTH_SHORT).show();
	}
	
	// Saved even when empty, so an older draft of the same channel is overwritten.
	editor.putString("DRAFT" + channel, draft);
	editor.commit();
   }

   @Override
   public void onResume() {
       super.onResume();
       
       connection.bind();
       connection.attach();
       
	   SharedPreferences p = getPreferences(MODE_PRIVATE);
	   String draft = p.getString("DRAFT" + channel, "");
	   textEditor.setText(draft);
   }
   
   @Override
   public void onWindowFocusChanged(boolean hasFocus) {
   	// The cached page is loaded again each time the window regains focus, such as after a dialog
   	// or child activity closes.
   	if(hasFocus) {
   		adapter.loadCachedPage();
   	}
   }
}
