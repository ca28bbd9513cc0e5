/*
 * Builds the mail screen as a full-screen tab host. Tabs are added in order: system, then either
 * one world tab or, at rank 100 and above, three side tabs with WORLD 1 to 3, then group and
 * personal. Each of these runs MailActivity with a CHANNEL extra, except personal, which runs
 * MailListActivity. A final tab with an empty tag shows a blank TextView from createTabContent and
 * works as a close button. onTabChanged finishes the activity when that tab is chosen, and
 * otherwise saves the tag as LastSelect, which onCreate restores. Results from children started
 * through this host arrive in onActivityResult: code 3 is passed on to the caller and code 2 to
 * the personal list.
 */
package com.ixlaren.android.pe.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TabHost;
import android.widget.TextView;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.PlayerState;
import com.ixlaren.android.pe.data.ServerConnection;

public class MailTabActivity extends TabActivity implements TabHost.OnTabChangeListener,TabHost.TabContentFactory {
	private final PlayerState gameData=PlayerState.getInstance();
	private ServerConnection connector;
	@Override
	public View createTabContent(String tag){
		return new TextView(this);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Result 3 is forwarded with all of the child's extras, and this screen closes so the
		// caller receives them directly.
		if (resultCode==3){
    		Intent intent=new Intent();
    		intent.putExtras(data.getExtras());
			setResult(3, intent);
			finish();
    	}
		// A conversation closed with result 2 (its mail deleted, or its partner blocked) was
		// started here for the personal list, which drops that name's row.
		if (resultCode==2 && getCurrentActivity() instanceof MailListActivity){
			((MailListActivity) getCurrentActivity()).onActivityResult(requestCode, resultCode, data);
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		connector=new ServerConnection(this);
		
		// requestWindowFeature has to come before setContentView, because the framework rejects
		// feature requests once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);	//调整窗口	
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.tabhost);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		final TabHost tabHost=getTabHost();
			//系统
			TabHost.TabSpec spec=tabHost.newTabSpec("system");
			spec.setIndicator(getString(R.string.title_system),getResources().getDrawable(R.drawable.tab_msg_system));
			Intent intent=new Intent(this,MailActivity.class);
			intent.putExtra("CHANNEL",3);
			spec.setContent(intent);
			tabHost.addTab(spec);
			
			// At rank 100 or more the single world tab is replaced by three tabs on channel 2 that
			// differ only in WORLD. Their tags (world1 to world3 instead of world) are the values
			// onTabChanged stores.
			if (gameData.getRank()>=100){
				//国战频道
				spec=tabHost.newTabSpec("world1");
				spec.setIndicator(getString(R.string.reg_side1),getResources().getDrawable(R.drawable.tab_side1));
				intent=new Intent(this,MailActivity.class);
				intent.putExtra("CHANNEL",2);
				intent.putExtra("WORLD",1);
				spec.setContent(intent);
				tabHost.addTab(spec);
				
				spec=tabHost.newTabSpec("world2");
				spec.setIndicator(getString(R.string.reg_side2),getResources().getDrawable(R.drawable.tab_side2));
				intent=new Intent(this,MailActivity.class);
				intent.putExtra("CHANNEL",2);
				intent.putExtra("WORLD",2);
				spec.setContent(intent);
				tabHost.addTab(spec);
				
				spec=tabHost.newTabSpec("world3");
				spec.setIndicator(getString(R.string.reg_side0),getResources().getDrawable(R.drawable.tab_side0));
				intent=new Intent(this,MailActivity.class);
				intent.putExtra("CHANNEL",2);
				intent.putExtra("WORLD",3);
				spec.setContent(intent);
				tabHost.addTab(spec);
			}else{
				//世界频道
				spec=tabHost.newTabSpec("world");
				spec.setIndicator(getString(R.string.title_world),getResources().getDrawable(R.drawable.tab_msg_world));
				intent=new Intent(this,MailActivity.class);
				intent.putExtra("CHANNEL",2);
				spec.setContent(intent);
				tabHost.addTab(spec);
			}
			
			//公会
			spec=tabHost.newTabSpec("group");
			spec.setIndicator(getString(R.string.title_group),getResources().getDrawable(R.drawable.tab_msg_group));
			intent=new Intent(this,MailActivity.class);
			intent.putExtra("CHANNEL",1);
			spec.setContent(intent);
			tabHost.addTab(spec);
			//私信
			spec=tabHost.newTabSpec("personal");
			spec.setIndicator(getString(R.string.title_personal),getResources().getDrawable(R.drawable.tab_msg_person));
				intent=new Intent(this,MailListActivity.class);
				intent.putExtra("CHANNEL",0);
			spec.setContent(intent);
			tabHost.addTab(spec);
			
			//完成关闭选项卡
	        tabHost.addTab(tabHost.newTabSpec("")
	        		.setIndicator(getString(R.string.btn_close),getResources().getDrawable(R.drawable.tab_close))
	        		.setContent(this));
	    
		//设置tab选项点击响应
		tabHost.setOnTabChangedListener(this);
		SharedPreferences sp=getPreferences(MODE_PRIVATE);
		String lastSelect=sp.getString("LastSelect","");
		// With no saved tag the first tab added, system, stays selected.
		if(lastSelect.length()>0){
			tabHost.setCurrentTabByTag(lastSelect);
		}
    }
	@Override
	protected void onPause() {
		super.onPause();
		connector.unbind();
	}
	@Override
	protected void onResume() {
		super.onResume();
		connector.bind();
		connector.attach();
	}
	@Override
	public void onTabChanged(String tabId) {
		// Tags are saved as they are. Renaming a tag in onCreate leaves a saved selection that
		// matches no tab.
		if(tabId.length()>0){
			SharedPreferences.Editor editor=getPreferences(MODE_PRIVATE).edit();
			editor.putString("LastSelect",tabId);
			// commit writes synchronously, so the choice is stored even when finish follows right
			// after.
			editor.commit();
		}
		else
			finish();
	}
}
