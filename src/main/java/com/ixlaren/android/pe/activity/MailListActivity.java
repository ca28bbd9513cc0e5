/*
 * Shows one mail channel as a list. The channel comes from the CHANNEL extra, or -1 if absent, and
 * is handed with a ServerConnection to a MessageListAdapter, which loads its items on every resume
 * and every focus gain. Tapping a row opens MailActivity for request 1, saves the mail's id in
 * preferences and marks the row read. A result of 2 from that view removes the row by name. The
 * connection is bound and attached in onResume and unbound in onPause, and onDestroy drops this
 * channel's cached pages and cursors from the shared PlayerState.
 */
package com.ixlaren.android.pe.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.MailItem;
import com.ixlaren.android.pe.data.PlayerState;
import com.ixlaren.android.pe.data.ServerConnection;

import java.util.HashMap;
import java.util.Map;

public class MailListActivity extends ListActivity {
	private final PlayerState gameData=PlayerState.getInstance();
	private ServerConnection connector;
	private int channel=0;
	private MessageListAdapter adapter;
	/**
	 * Only sends an MD request for channel ch and changes no local data, so the caller updates the
	 * list itself, as onOptionsItemSelected does with addComposeItem.
	 */
	public void deleteChannelMail(Integer ch){	//删除频道邮件
		Map msg=new HashMap();
		msg.put("OP","MD");
		msg.put("CH",ch);
		connector.send(msg);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		switch(requestCode){
		case 1:
			if (resultCode==2){	//remove the mail returned by the mail view
				adapter.removeByName(data.getStringExtra("NAME"));
			}
			break;
		default:
			break;
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inside a tab host the parent activity, not this one, is given to the connection.
		connector=new ServerConnection((getParent()!=null?getParent():this));
		Intent intent=getIntent();
		channel=intent.getIntExtra("CHANNEL",-1);
		adapter=new MessageListAdapter(this,channel,connector);
		setListAdapter(adapter);

		// Opening any channel's list clears the shared unread flag.
		gameData.hasUnreadMail=false;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only the personal channel (0) gets a menu. Its block and invite entries are removed from
		// the shared delete_mail menu, which leaves delete.
		if (channel==0){
			MenuInflater inflater=getMenuInflater();
			inflater.inflate(R.menu.delete_mail, menu);
			menu.removeItem(R.id.block);
			menu.removeItem(R.id.invite);
		}
		return true;
	}
	@Override
	protected void onDestroy(){
		gameData.mailPages.remove(Integer.valueOf(channel));
		gameData.mailCursors.remove(Integer.valueOf(channel));
		super.onDestroy();
	}
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
			MailItem mail=(MailItem) getListAdapter().getItem(position);
			if (mail!=null){
				Intent intent=new Intent(this,MailActivity.class);
				intent.putExtra("CHANNEL",4);
				// Row 0 is opened without NAME and USERID, so MailActivity receives only CHANNEL
				// 4.
				if(position>0){
					intent.putExtra("NAME",mail.name);
					intent.putExtra("USERID", mail.userId);
				}
				// Inside a tab this is started through the parent, which passes result 2 back to this
				// activity's onActivityResult. Without a parent it is started by this activity.
				(getParent()!=null?getParent():this).startActivityForResult(intent,1);
				
				// The key is per sender, so a later mail from the same user overwrites it. For
				// example, key "ID42" keeps only the id of the mail opened last from user 42.
				SharedPreferences.Editor editor=getPreferences(MODE_PRIVATE).edit();
				editor.putLong("ID"+mail.userId,mail.id);
				editor.commit();

				adapter.markRead(mail.name);
			}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
	    switch (item.getItemId()) {
	        case R.id.delete:
	        	deleteChannelMail(channel);
	        	adapter.addComposeItem();
	        	return true;
	        default:
	            return false;
	    }
	}
	@Override
	protected void onPause() {
		super.onPause();
		connector.unbind();
	}
	@Override
	public void onResume() {
		super.onResume();
		connector.bind();
		connector.attach();
		// loadItems also runs on every focus gain, so returning from the mail view or a dialog
		// reloads the list as well.
		adapter.loadItems();
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		if (hasFocus){
			adapter.loadItems();
		}
	}
}
