/*
 * Hosts the shop as a full-screen tab bar. Four ShopListActivity tabs carry TYPE 1 to 4, followed
 * by an item tab and a close tab with an empty tag. A header shows either the gem points row or
 * the token row, chosen in onTabChanged, and the last chosen tab is saved in preferences and
 * restored on create. A QS request is sent at the end of onCreate. The point and token counts, and
 * whether the offer button shows, are read from PlayerState on each focus gain.
 */
package com.ixlaren.android.pe.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.PlayerState;
import com.ixlaren.android.pe.data.ServerConnection;

import java.util.HashMap;
import java.util.Map;

public class ShopTabActivity extends TabActivity implements TabHost.OnTabChangeListener, TabHost.TabContentFactory {
	PlayerState gameState = PlayerState.getInstance();
	private ServerConnection apiClient;

	private TextView pointsView, tokenView;
	private View gemRow, tokenRow;
	private Button tapjoyButton;

	/**
	 * These listeners are built once at construction and attached to the header buttons in
	 * onCreate.
	 */
	OnClickListener shopHintListener = new ShopGemInfoListener(this);
	OnClickListener tokenHintListener = new ShopTokenInfoListener(this);

	OnClickListener tapjoyListener = new ShopTapjoyListener(this);

	public void requestShopState() {
		Map<Object, Object> params = new HashMap<Object, Object>();
		// QS is sent with no other parameters.
		params.put("OP", "QS");
		apiClient.send(params);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		apiClient = new ServerConnection(this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);		
		setContentView(R.layout.tabhost_shop);
		getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

		TabHost tabHost = getTabHost();
		TabHost.TabSpec spec;
		Intent intent;

		// power-up
		spec = tabHost.newTabSpec("powerup");
		spec.setIndicator(getString(R.string.shop_powerup), getResources().getDrawable(R.drawable.tab_shop_up));
		intent = new Intent(this, ShopListActivity.class);
		intent.putExtra("TYPE", 1);
		spec.setContent(intent);
		tabHost.addTab(spec);
		
		// potion
		spec = tabHost.newTabSpec("potion");
		spec.setIndicator(getString(R.string.shop_potion), getResources().getDrawable(R.drawable.tab_shop_potion));
		intent = new Intent(this, ShopListActivity.class);
		intent.putExtra("TYPE", 2);
		spec.setContent(intent);
		tabHost.addTab(spec);
		
		// treasure box
		spec = tabHost.newTabSpec("chest");
		spec.setIndicator(getString(R.string.shop_chest), getResources().getDrawable(R.drawable.tab_shop_chest));
		intent = new Intent(this, ShopListActivity.class);
		intent.putExtra("TYPE", 3);
		spec.setContent(intent);
		tabHost.addTab(spec);
		
		// donation
		spec = tabHost.newTabSpec("donation");
		spec.setIndicator(getString(R.string.shop_donation), getResources().getDrawable(R.drawable.tab_donate));
		intent = new Intent(this, ShopListActivity.class);
		intent.putExtra("TYPE", 4);
		spec.setContent(intent);
		// TYPE 4 is the donation tab, which ShopListActivity prices in tokens and onTabChanged
		// pairs with the token row.
		tabHost.addTab(spec);
		
		// Item
		spec = tabHost.newTabSpec("item");
		spec.setIndicator(getString(R.string.char_item), getResources().getDrawable(R.drawable.tab_char_item));
		intent = new Intent(this, CharItemActivity.class);
		spec.setContent(intent);
		tabHost.addTab(spec);
		
		// "Close" tab
		tabHost.addTab(tabHost.newTabSpec("")
				.setIndicator(getString(R.string.btn_close), getResources().getDrawable(R.drawable.tab_close))
				.setContent(this)
		);

		// These views must be found before the restored onTabChanged call below, which sets their
		// visibility.
		gemRow = findViewById(R.id.gem_row);
		tokenRow = findViewById(R.id.token_row);
		pointsView = (TextView)findViewById(R.id.point);
		Button tipsBtn = (Button)findViewById(R.id.shop_hint);
		tipsBtn.setOnClickListener(shopHintListener);
		tokenView = (TextView)findViewById(R.id.token);
		Button hintBtn = (Button)findViewById(R.id.token_hint);
		hintBtn.setOnClickListener(tokenHintListener);
		tapjoyButton = (Button)findViewById(R.id.tapjoy);
		tapjoyButton.setOnClickListener(tapjoyListener);

		tabHost.setOnTabChangedListener(this);

		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		String lastSelected = settings.getString("LastSelect", "");
		if (lastSelected.length() > 0) {
			tabHost.setCurrentTabByTag(lastSelected);
			// Called directly because TabHost fires no change when the saved tab is already
			// current, as with "powerup" at index 0. Without the call, the header rows would keep
			// their layout defaults.
			onTabChanged(lastSelected);
		}

		// Sent only on create, after the header views are ready.
		requestShopState();
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		// signoff
		apiClient.unbind();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		apiClient.bind();
		apiClient.attach();
	}

	@Override
	public void onTabChanged(String tabId) {
		if (tabId.length() > 0) {
			// The donation tab shows the token row and every other tab shows the gem row. The
			// choice is then saved as the tab to restore.
			if (tabId.equals("donation")) {
				gemRow.setVisibility(View.GONE);
				tokenRow.setVisibility(View.VISIBLE);
			} else {
				gemRow.setVisibility(View.VISIBLE);
				tokenRow.setVisibility(View.GONE);
			}

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("LastSelect", tabId);
			editor.commit();
		} else {
			// The empty tag belongs to the close tab, which ends the shop.
			finish();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			// Refreshed on each focus gain, so the counts change after a purchase dialog or a
			// child screen closes.
			pointsView.setText(String.valueOf(PlayerState.getInstance().points));
			tokenView.setText(String.format(getString(R.string.shop_token), PlayerState.getInstance().tokenCount));

			// The button is shown only when tapjoyId is non-empty.
			if (gameState.tapjoyId != null && gameState.tapjoyId.length() > 0) {
				tapjoyButton.setVisibility(View.VISIBLE);
			} else {
				tapjoyButton.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public View createTabContent(String tag) {
		// Blank content for the close tab, which is never shown for long because selecting it
		// finishes the activity.
		return new TextView(this);
	}
}
