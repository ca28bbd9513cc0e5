/*
 * Builds the full-screen trading screen as a set of tabs. There are tabs for orders, troop stocks
 * and item stocks, one or three market channels depending on rank, and history. A final tab closes
 * the screen. Each content tab runs its own activity from an Intent, while the close tab uses this
 * class as its content factory. The last selected tag is kept in private preferences and restored
 * on the next create. The server connection is bound on resume and unbound on pause.
 */
package com.ixlaren.android.pe.stock;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabContentFactory;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.PlayerState;
import com.ixlaren.android.pe.data.ServerConnection;
import com.ixlaren.android.pe.activity.MailActivity;

import java.util.HashMap;
import java.util.Map;

public class StockTabActivity extends TabActivity implements OnTabChangeListener, TabContentFactory {

	private ServerConnection connection;
	private final PlayerState playerState = PlayerState.getInstance();
	private TextView pointView;

	/**
	 * 向服务器发送操作码为"SML"的请求。<br>
	 * 发送的数据：<br>
	 * 使用{@link com.ixlaren.android.pe.data.ServerConnection#send(java.util.Map) send(java.util.Map)}
	 * <table border="1">
	 * <tr>
	 * <td>字段</td>
	 * <td>类型</td>
	 * <td>描述</td>
	 * </tr>
	 * <tr>
	 * <td>OP</td>
	 * <td>{@link java.lang.String String}</td>
	 * <td>操作码,固定为"SML"</td>
	 * </tr>
	 * </table>
	 */
	public void requestOrderList() {
		// The request carries only the opcode; nothing in this class reads a reply.
		Map map = new HashMap();
		map.put("OP", "SML");
		connection.send(map);
	}

	//“关闭”标签使用的空内容视图，选中该标签时活动会直接结束
	public View createTabContent(String tag) {
		// The tag is ignored, and a new empty view is returned on each call.
		return new TextView(this);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created first, so onResume, which always follows onCreate, has a connection to bind.
		connection = new ServerConnection(this);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.tabhost_stock);
		// Applied after the content is set, this stretches the window to fill the screen both
		// ways.
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		TabHost tabhost = getTabHost();
		// Rank 100 or more replaces the single market tab with three per-side channel tabs.
		boolean showSides = playerState.getRank()>=100;
		TabSpec spec = tabhost.newTabSpec("orders");
		spec.setIndicator(getString(R.string.stock_orders), getResources().getDrawable(R.drawable.tab_order));
		Intent intent = new Intent(this, TradeListActivity.class);
		spec.setContent(intent);
		tabhost.addTab(spec);
		spec = tabhost.newTabSpec("troops");
		spec.setIndicator(getString(R.string.stock_troops), getResources().getDrawable(R.drawable.tab_troop));
		intent = new Intent(this, StockListActivity.class);
		// TYPE is an int array, so one StockListActivity class serves troops with one type and
		// items with three.
		int troopTypes[] = new int[1];
		troopTypes[0] = StockInfoActivity.TYPE_TROOP;
		intent.putExtra("TYPE", troopTypes);
		spec.setContent(intent);
		tabhost.addTab(spec);
		spec = tabhost.newTabSpec("items");
		spec.setIndicator(getString(R.string.stock_items), getResources().getDrawable(R.drawable.tab_char_item));
		intent = new Intent(this, StockListActivity.class);
		int itemTypes[] = new int[3];
		itemTypes[0] = StockInfoActivity.TYPE_ITEM_1;
		itemTypes[1] = StockInfoActivity.TYPE_ITEM_2;
		itemTypes[2] = StockInfoActivity.TYPE_ITEM_3;
		intent.putExtra("TYPE", itemTypes);
		spec.setContent(intent);
		tabhost.addTab(spec);
		if (showSides) {
			TabSpec sideSpec = tabhost.newTabSpec("market1");
			sideSpec.setIndicator(getString(R.string.reg_side1), getResources().getDrawable(R.drawable.tab_side1));
			Intent sideIntent = new Intent(this, MailActivity.class);
			// Every market tab opens MailActivity on channel 5. The side tabs add WORLD 1, 2 and
			// 3, while the single market tab sends no WORLD.
			sideIntent.putExtra("CHANNEL", 5);
			sideIntent.putExtra("WORLD", 1);
			sideSpec.setContent(sideIntent);
			tabhost.addTab(sideSpec);
			sideSpec = tabhost.newTabSpec("market2");
			sideSpec.setIndicator(getString(R.string.reg_side2), getResources().getDrawable(R.drawable.tab_side2));
			sideIntent = new Intent(this, MailActivity.class);
			sideIntent.putExtra("CHANNEL", 5);
			sideIntent.putExtra("WORLD", 2);
			sideSpec.setContent(sideIntent);
			tabhost.addTab(sideSpec);
			sideSpec = tabhost.newTabSpec("market0");
			sideSpec.setIndicator(getString(R.string.reg_side0), getResources().getDrawable(R.drawable.tab_side0));
			sideIntent = new Intent(this, MailActivity.class);
			sideIntent.putExtra("CHANNEL", 5);
			sideIntent.putExtra("WORLD", 3);
			sideSpec.setContent(sideIntent);
			tabhost.addTab(sideSpec);
		} else {
			TabSpec marketSpec = tabhost.newTabSpec("market");
			marketSpec.setIndicator(getString(R.string.title_market), getResources().getDrawable(R.drawable.tab_msg_market));
			Intent marketIntent = new Intent(this, MailActivity.class);
			marketIntent.putExtra("CHANNEL", 5);
			marketSpec.setContent(marketIntent);
			tabhost.addTab(marketSpec);
		}
		TabSpec historySpec = tabhost.newTabSpec("history");
		historySpec.setIndicator(getString(R.string.stock_history), getResources().getDrawable(R.drawable.tab_log));
		Intent historyIntent = new Intent(this, StockLogActivity.class);
		historySpec.setContent(historyIntent);
		tabhost.addTab(historySpec);
		// The close tab's empty tag is what onTabChanged treats as a request to finish.
		tabhost.addTab(tabhost.newTabSpec("").setIndicator(getString(R.string.btn_close), getResources().getDrawable(R.drawable.tab_close)).setContent(this));
		pointView = (TextView) findViewById(R.id.point);
		Button button = (Button) findViewById(R.id.shop_hint);
		button.setOnClickListener(gemHintListener);
		tabhost.setOnTabChangedListener(this);
		// An empty saved value, which is also the default, keeps the first tab. The empty close
		// tag is never saved, so a restore cannot land on it.
		String lastTag = getPreferences(MODE_PRIVATE).getString("LastSelect", "");
		if (lastTag.length() > 0)
			tabhost.setCurrentTabByTag(lastTag);
		// The order list is requested once per creation, not on every resume.
		requestOrderList();
	}

	protected void onPause() {
		super.onPause();
		// Unbinding here and rebinding in onResume keeps the binding only between resume and
		// pause.
		connection.unbind();
	}

	protected void onResume() {
		super.onResume();
		connection.bind();
		connection.attach();
	}

	public void onTabChanged(String tag) {
		// Any non-empty tag is remembered. The empty tag belongs only to the close tab, so
		// choosing it finishes the screen instead.
		if (tag.length() > 0) {
			SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
			editor.putString("LastSelect", tag);
			editor.commit();
		} else {
			finish();
		}
	}

	/**
	 * The point count is redrawn whenever the window regains focus, for example after a dialog
	 * closes. points is widened to long for formatNumber.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus)
			pointView.setText(playerState.formatNumber(playerState.points));
	}

	/**
	 * Field initialisers run during construction, so the listener exists before onCreate attaches
	 * it to the shop_hint button.
	 */
	View.OnClickListener gemHintListener= new GemInfoClickListener(this);
}
