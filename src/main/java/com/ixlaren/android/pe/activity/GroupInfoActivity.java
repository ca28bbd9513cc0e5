/*
 * Displays one group's details read from the shared gameData.groupInfo map. It runs either as a
 * standalone screen opened with a NAME extra or as a tab inside a parent activity. Standalone, it
 * shows join and close buttons and hides the rank row; inside a tab, it hides both buttons.
 * Requests go through a ServerConnection built on the parent when there is one. The join button's
 * listener is expected to call joinGroup.
 */
package com.ixlaren.android.pe.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.PlayerState;
import com.ixlaren.android.pe.data.ServerConnection;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows one group from gameData.groupInfo. onCreate clears that map and asks for the group in the
 * "NAME" extra, and updateInfo runs again on resume and on focus to show whatever the map then
 * holds.
 */
public class GroupInfoActivity extends MyActivity {
	private final PlayerState gameData = PlayerState.getInstance();
	private ServerConnection connection;
	private TextView groupNameView;
	private TextView leaderView;
	private TextView memberView;
	private TextView reputationView;
	private TextView rankView;
	private TextView fortressView;
	private TextView warzoneView;
	private TextView descView;
	private TextView broadView;
	private Button joinButton;
	private Button closeButton;
	String groupName;
	
	/**
	 * Both listeners are created at field initialisation and hold this activity, so they can call
	 * back into it, for example to joinGroup.
	 */
	View.OnClickListener joinListener = new GroupJoinClickListener(GroupInfoActivity.this);
	View.OnClickListener closeListener = new GroupInfoCloseListener(GroupInfoActivity.this);

	private void findViews() {
		groupNameView = (TextView)findViewById(R.id.group_name);
		leaderView = (TextView)findViewById(R.id.group_leader);
		memberView = (TextView)findViewById(R.id.group_member);
		reputationView = (TextView)findViewById(R.id.group_reputation);
		rankView = (TextView)findViewById(R.id.group_rank);
    	fortressView = (TextView)findViewById(R.id.group_fortress);
    	warzoneView = (TextView)findViewById(R.id.group_warzone);
    	descView = (TextView)findViewById(R.id.group_desc);
    	broadView = (TextView)findViewById(R.id.group_broad);
    	joinButton = (Button)findViewById(R.id.btn_join);
    	joinButton.setOnClickListener(joinListener);
		closeButton = (Button)findViewById(R.id.btn_close);
		closeButton.setOnClickListener(closeListener);
	}
	
    /**
     * When groupInfo is null the text views keep their previous text and only the visibility rules
     * from getParent and RULE onward apply.
     */
    private void updateInfo() {
    	Map<String,Object> groupInfo = gameData.groupInfo;
    	if(groupInfo != null) {
    		// For example, MN 12 and MM 30 give "12/30". A missing key becomes the text "null"
    		// through string concatenation.
    		String memberNum = groupInfo.get("MN") + "/" + groupInfo.get("MM");
			setTitle(String.valueOf(groupInfo.get("NA")));
    		groupNameView.setText(String.valueOf(groupInfo.get("NA")));
    		leaderView.setText(String.valueOf(groupInfo.get("ON")));
    		memberView.setText(memberNum);
    		reputationView.setText(String.valueOf(groupInfo.get("RE")));
    		// The rank shown comes from the player's own profile (GRN), not from the viewed
    		// group's map.
    		rankView.setText(String.valueOf(gameData.profile.get("GRN")));
        	fortressView.setText(String.valueOf(groupInfo.get("CN")));
        	warzoneView.setText(String.valueOf(groupInfo.get("WZ")));
        	descView.setText(String.valueOf(groupInfo.get("DE")));
        	// Once hidden, the broadcast row is never made visible again by this activity, even if
        	// a later groupInfo has BC.
        	if (groupInfo.containsKey("BC")) {
            	broadView.setText(String.valueOf(groupInfo.get("BC")));
        	} else {
        		findViewById(R.id.broad_view).setVisibility(View.GONE);
        	}
    		// Join is hidden when the group's W value does not equal the player's WO value.
    		if(!groupInfo.get("W").equals(gameData.profile.get("WO"))) {
    			joinButton.setVisibility(View.GONE);
    		}
    		// A GR of 0 or more also hides join. A null or negative GR leaves the earlier decision
    		// in place.
    		if(gameData.profile.get("GR") != null &&
    				((Integer)gameData.profile.get("GR")).intValue() >= 0) {
				joinButton.setVisibility(View.GONE);
    		}
    	}
    	// A non-null parent means the screen is embedded as a tab. There, both buttons are hidden
    	// regardless of the checks above, and only standalone screens hide the rank row.
    	if(getParent() != null) {
    		joinButton.setVisibility(View.GONE);
    		closeButton.setVisibility(View.GONE);
    	} else {
    		findViewById(R.id.group_rank_row).setVisibility(View.GONE);
    	}
    	// RULE is rounded before the test, so 0.4 hides the warzone row and 0.5 rounds to 1 and
    	// keeps it.
    	if((int)Math.round(gameData.getDouble("RULE",0.0)) == 0) {
    		findViewById(R.id.group_warzone_row).setVisibility(View.GONE);
    	}
    }
    
	public void joinGroup(String groupName) {
		Map<String,Object> request = new HashMap<String,Object>();
		request.put("OP", "GJ");
		request.put("NA", groupName);
		connection.send(request);
	}
	
	/**
	 * Only sends GV with the name. The screen shows the result later, when updateInfo reads
	 * gameData.groupInfo.
	 */
	public void requestGroupView(String groupName) {
		Map<String,Object> request = new HashMap<String,Object>();
		request.put("OP", "GV");
		request.put("NA", groupName);
		connection.send(request);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.groupinfo);
		// When embedded, the connection is built on the tab host rather than on this child
		// activity.
		connection = new ServerConnection(getParent() != null ? getParent() : this);
		findViews();
		// The NAME extra is absent when GroupTabActivity opens this screen as its first tab.
		groupName = getIntent().getStringExtra("NAME");
		if(groupName != null) {
			// Cleared so that group data already in the shared state is not shown while this
			// request is pending. In the tab (no NAME) it is the tab host's own request's answer.
			gameData.groupInfo = null;
			requestGroupView(groupName);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		connection.unbind();
	}

	@Override
	protected void onResume() {
		super.onResume();
		connection.bind();
		connection.attach();
		// Runs after bind and attach, so every resume redraws from the current groupInfo.
		updateInfo();
	}

	/**
	 * Focus regain re-reads groupInfo, so data set while another window had focus is shown.
	 */
	@Override
	public void onWindowFocusChanged (boolean hasFocus) {
		if(hasFocus) {
			updateInfo();
		}
	}
	
}
