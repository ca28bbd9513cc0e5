/*
 * Shows the player's character sheet: id, title, name, standing, portrait, and bars for HP, MP,
 * attack, defence and speed, each with a hint button. onCreate inflates the layout, keeps a
 * reference to the shared PlayerState profile map and binds every view once. On each resume the
 * server connection is bound and attached, then every view is redrawn from that map, and onPause
 * unbinds the connection. Most values come from the profile map, while current HP and MP, the id
 * and the attack and defence setting bonuses come from PlayerState itself.
 */
package com.ixlaren.android.pe.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.PlayerState;
import com.ixlaren.android.pe.data.ServerConnection;

import java.util.Map;

public class CharInfoActivity extends MyActivity {
	
	/**
	 * Shared singleton that supplies the profile map, current HP and MP, counters and settings;
	 * none of these are copied into this activity.
	 */
	private final PlayerState playerData = PlayerState.getInstance();

	private ServerConnection connection;
	
	/**
	 * Points at playerData.profile from onCreate onward; refreshView draws nothing while it is
	 * still null.
	 */
	private Map info = null;
	
	private TextView idText;
	private TextView nameText;
	private TextView honorText;
	private TextView titleText;
	private TextView reputationText;
	private TextView allyText;
	
	private TextView warzoneTitleText;
	private TextView warzoneText;
	private TextView likedTitleText;
	private TextView likedText;
	ImageView photo = null;
	private ProgressBar hpBar;
	private ProgressBar mpBar;	
	private ProgressBar attBar;
	private ProgressBar defBar;
	private ProgressBar spdBar;
	
	private TextView hpText;
	private TextView hpAddText;
	private TextView mpText;
	private TextView mpAddText;	
	private TextView attText;
	private TextView defText;
	private TextView spdText;
	
	private TextView attExpText;
	private TextView defExpText;
	private TextView spdExpText;
	
    /**
     * Each stat hint listener is built with this activity, and bindViews attaches it to the
     * matching button.
     */
    View.OnClickListener hpHintListener =
        new HpHelpClickListener(this);

    View.OnClickListener mpHintListener =
        new MpHelpClickListener(this);
    
    View.OnClickListener attHintListener =
        new AttHelpClickListener(this);
    
    View.OnClickListener defHintListener =
        new DefHelpClickListener(this);
    
    View.OnClickListener spdHintListener =
        new SpdHelpClickListener(this);
    
	/**
	 * Must run after setContentView, since findViewById only searches the inflated charinfo
	 * content and would return null before it.
	 */
	private void bindViews() {

		photo = (ImageView) findViewById(R.id.photo);
		titleText	= (TextView) findViewById( R.id.char_title );
		idText	= (TextView) findViewById( R.id.char_id );
		nameText	= (TextView) findViewById( R.id.char_name );
		reputationText = (TextView) findViewById( R.id.char_reputation );
		allyText = (TextView) findViewById( R.id.char_ally );
		honorText = (TextView) findViewById( R.id.char_honor );
		warzoneTitleText	= (TextView) findViewById( R.id.char_warzone_title );
		warzoneText = (TextView) findViewById( R.id.char_warzone );
		likedTitleText	= (TextView) findViewById( R.id.char_liked_title );
		likedText = (TextView) findViewById( R.id.char_liked );
		
		hpBar	= (ProgressBar) findViewById( R.id.char_hp_bar );
		mpBar	= (ProgressBar) findViewById( R.id.char_mp_bar );	
		attBar	= (ProgressBar) findViewById( R.id.char_att_bar );
		defBar	= (ProgressBar) findViewById( R.id.char_def_bar );
		spdBar	= (ProgressBar) findViewById( R.id.char_spd_bar );
		
		hpText	= (TextView) findViewById( R.id.char_hp );
		hpAddText	= (TextView) findViewById( R.id.char_hp_add );
		mpText = (TextView) findViewById( R.id.char_mp );		
		mpAddText = (TextView) findViewById( R.id.char_mp_add );			
		attText	= (TextView) findViewById( R.id.char_att );
		defText	= (TextView) findViewById( R.id.char_def );
		spdText	= (TextView) findViewById( R.id.char_spd );

		attExpText	= (TextView) findViewById( R.id.char_att_exp );
		defExpText	= (TextView) findViewById( R.id.char_def_exp );
		spdExpText	= (TextView) findViewById( R.id.char_spd_exp );
		
		Button hpHintBtn =(Button)findViewById(R.id.char_hp_hint);
		hpHintBtn.setOnClickListener(hpHintListener);
		
		Button mpHintBtn =(Button)findViewById(R.id.char_mp_hint);
		mpHintBtn.setOnClickListener(mpHintListener);

		Button attHintBtn =(Button)findViewById(R.id.char_att_hint);
		attHintBtn.setOnClickListener(attHintListener);

		Button defHintBtn =(Button)findViewById(R.id.char_def_hint);
		defHintBtn.setOnClickListener(defHintListener);

		Button spdHintBtn =(Button)findViewById(R.id.char_spd_hint);
		spdHintBtn.setOnClickListener(spdHintListener);
		
	}
	


	/**
	 * Can be called on every resume to show fresh data. Fields passed through String.valueOf show
	 * the text null for a missing key rather than failing.
	 */
	private void refreshView() {
		if( null != info ) {		
			// The id is shown in base 36, with upper-case L to avoid confusion with 1
			idText.setText(Long.toString(
					PlayerState.getInstance().getCount("ID"), 36)
					.replaceAll("l","L"));
			
			
			titleText.setText((String) info.get("RA"));
			nameText.setText((String) info.get("NA"));
			reputationText.setText( String.valueOf( info.get("RE")) );
			allyText.setText( (String) info.get("GN") );
			honorText.setText( String.valueOf( info.get("HO")) );
			
			
			// A GE value of 1 picks face1; any other value, or no GE entry, falls back to face0.
			Integer gender = (Integer) info.get("GE");
			if( null != gender && gender == 1 ) {
				photo.setImageResource(R.drawable.face1);
			} else {
				photo.setImageResource(R.drawable.face0);
			}
			
			// A positive RULE setting shows the liked and warzone values. Otherwise the warzone
			// row is hidden, and the liked row is retitled to show the CO contribution value.
			if( playerData.getDouble( "RULE", 0.0 ) > 0.0 ) {
				likedText.setText( String.valueOf( info.get("LI") ) );
				warzoneText.setText( String.valueOf( info.get("WZ") ) );			
			} else {
				warzoneTitleText.setVisibility( View.GONE );
				warzoneText.setVisibility( View.GONE );
				likedTitleText.setText( R.string.title_contribution );
				likedText.setText( String.valueOf( info.get("CO") ) );	
			}
			
			// An Integer cast or unboxing throws if a key is missing or holds another type. The
			// catch logs the error, so views set before the failure keep their new text and the
			// rest keep their old text.
			try{
				hpBar.setMax((Integer) info.get("HP_MAX"));
				hpBar.setProgress(playerData.getCurrentHp());
				hpText.setText(playerData.getCurrentHp()+" / "+info.get("HP_MAX"));	
				hpAddText.setText("+"+info.get("HP_ADD")+"/h");		
				
				mpBar.setMax((Integer) info.get("MP_MAX"));
				mpBar.setProgress(playerData.getCurrentMp());
				mpText.setText(playerData.getCurrentMp()+" / "+info.get("MP_MAX"));		
				mpAddText.setText("+"+info.get("MP_ADD")+"/h");		
				
				// The shown bonus is ATT_ADD plus the ATT player setting. With ATT 12, ATT_ADD 2
				// and a setting of 1, the text reads 12+3; a total of 0 or less shows just 12.
				int attAdd = (Integer)info.get("ATT_ADD")
						+ ((Integer)playerData.settings.get("ATT"));
				
				attBar.setMax((Integer) info.get("ATT_NEXT"));
				attBar.setProgress((Integer)info.get("ATT_EXP"));
				attText.setText(
						info.get("ATT") + (attAdd > 0 ? "+"+attAdd : "") );
				attExpText.setText(info.get("ATT_EXP")
						+" / "+info.get("ATT_NEXT"));
				
				int defAdd = (Integer)info.get("DEF_ADD")
						+ ((Integer)playerData.settings.get("DEF"));
				defBar.setMax((Integer) info.get("DEF_NEXT"));
				defBar.setProgress((Integer)info.get("DEF_EXP"));
				defText.setText(
						info.get("DEF") + (defAdd > 0 ? "+"+defAdd : "") );
				defExpText.setText(info.get("DEF_EXP")
						+" / "+info.get("DEF_NEXT"));
				
				// Speed shows only the profile's SPD_ADD, with no settings bonus added.
				Integer spdAdd = (Integer)info.get("SPD_ADD");
				spdBar.setMax((Integer) info.get("SPD_NEXT"));
				spdBar.setProgress((Integer)info.get("SPD_EXP"));
				spdText.setText(
						info.get("SPD")+ (spdAdd > 0 ? "+"+spdAdd : ""));
				spdExpText.setText(info.get("SPD_EXP")
						+" / "+info.get("SPD_NEXT"));
			} catch (Exception e) {
				Log.e( "P", e.toString() );
				e.printStackTrace();
			}
			
		}
	}
	
	@Override
	public void onCreate( Bundle icicle ) {
		super.onCreate( icicle );
		
		// Must come before setContentView, because Android rejects window feature requests once
		// content is set.
		requestWindowFeature( Window.FEATURE_NO_TITLE );

		setContentView(R.layout.charinfo);				
		
		// Built on the parent activity, so it is tied to the activity that embeds this one.
		connection = new ServerConnection( getParent() );
		
		info = playerData.profile;
		bindViews();
	
	}
	

	
	@Override
	protected void onResume() {
		super.onResume();			
		// The connection is live only while the screen is visible, and the redraw picks up profile
		// changes made while paused.
		connection.bind();
		connection.attach();
		refreshView();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		connection.unbind();
	}
}
