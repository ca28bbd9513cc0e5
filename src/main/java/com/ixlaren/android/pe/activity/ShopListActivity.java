/*
 * Builds one shop tab's rows from the shared shopItems list, turning each matching entry into a
 * Troop for BuildingListAdapter. The items list is refilled in place on create, on resume and on
 * each focus gain, so the adapter always sees the same list object. Collapsing a group re-expands
 * it and opens a dialog chosen by the item key: a text input, a choice list, or a plain buy
 * confirmation. Purchases send an IB request for one unit, with an optional extra value. The
 * connection is bound and attached on resume and unbound on pause.
 */
package com.ixlaren.android.pe.activity;

import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.EditText;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.BitmapCache;
import com.ixlaren.android.pe.data.PlayerState;
import com.ixlaren.android.pe.data.ServerConnection;
import com.ixlaren.android.pe.data.Troop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One shop tab. The TYPE extra picks which shopItems entries become rows.
 */
public class ShopListActivity extends ExpandableListActivity {
	PlayerState gameData = PlayerState.getInstance();
	private ServerConnection apiClient;
	private BuildingListAdapter adapter = null;
	private List<Troop> items = new ArrayList<Troop>();
	private Integer shopType;

	// pop-up custom selection list
	private void showChoiceDialog(final String key, String title, final int arrayRef) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setItems(arrayRef, new ShopArrayChoiceListener(this, arrayRef, key, title));
		// The neutral button lets the user type a value instead of picking one from the array.
		builder.setNeutralButton(R.string.admin_input, new ShopInputButtonListener(this, key, title));
		builder.setNegativeButton(R.string.btn_cancel, null);
		builder.show();
	}

	public void loadItems() {
		// The list is cleared even when shopItems is null, so the tab then shows no rows.
		items.clear();

		// build list
		if (gameData.shopItems != null) {
			// pick the items of this shop type
			for (Object object : gameData.shopItems) {
				Map<?, ?> hero = (Map<?, ?>)object;
				// shopType is boxed from an int, so equals is true only for an Integer TY with the
				// same value. TYPE 2 matches TY 2 but not the Long 2.
				if (shopType.equals(hero.get("TY"))) {
					Troop troop = new Troop();
					// Type 4 stores the price P as tokenCost and every other type stores it as
					// pointCost. For example, TYPE 4 with P 50 gives tokenCost 50.
					if (shopType.intValue() == 4) {
						troop.tokenCost = (Integer)hero.get("P");
					} else {
						troop.pointCost = (Integer)hero.get("P");
					}
					troop.key = (String)hero.get("T");
					troop.timePrice = ((Integer)hero.get("TI")).intValue();
					troop.desc = (String)hero.get("DE");
					troop.name = (String)hero.get("NA");
					troop.icon = (String)hero.get("IC");
					troop.bitmap = BitmapCache.getInstance(this).getBitmap(troop.icon, false);
					// Shop rows carry -1 for both levels, which sets them apart from research
					// rows.
					troop.currentLevel = -1;
					troop.level = -1;
					items.add(troop);
				}
			}
		}

		// onCreate calls this before the adapter exists, so the null check skips the first notify.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	public void buyItem(String tag, String extra) {
		Map<Object, Object> params = new HashMap<Object, Object>();
		params.put("OP", "IB");
		params.put("T", tag);
		// The request always buys a quantity of one. EX is sent only when an extra value was
		// chosen or typed.
		params.put("N", 1);
		if (extra != null) {
			params.put("EX", extra);
		}
		apiClient.send(params);
	}

	final void showBuyDialog(final String tag, String title, String message, final String extra) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setNegativeButton(R.string.shop_cancel, null);
		builder.setPositiveButton(R.string.shop_buy, new ShopBuyListener(this, tag, extra));
		builder.show();
	}

	// popup text box
	final void showInputDialog(final String key, String title) {
		EditText input = (EditText)LayoutInflater.from(this).inflate(R.layout.text_entry, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setView(input);
		builder.setPositiveButton(R.string.btn_ok, new ShopInputListener(this, key, title, input));
		builder.setNegativeButton(R.string.btn_cancel, null);
		builder.show();
	}

	// pop-up custom selection world
	private void showWorldChoiceDialog(final String key, String title, final int arrayRef) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		// Unlike showChoiceDialog, this dialog offers no free input button.
		builder.setItems(arrayRef, new ShopIndexedChoiceListener(this, arrayRef, key, title));
		builder.setNegativeButton(R.string.btn_cancel, null);
		builder.show();
	}

	private void expandAllGroups() {
		for (int i = 0; i < getExpandableListAdapter().getGroupCount(); i++) {
			getExpandableListView().expandGroup(i);
		}
		getExpandableListView().setGroupIndicator(null);
	}

	/**
	 * Activity
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		super.onCreate(savedInstanceState);
		apiClient = new ServerConnection(getParent());

		// detect intent
		shopType = intent.getIntExtra("TYPE", -1);
		loadItems();
		// Shop rows pass no host tag and level 0 to the shared adapter.
		adapter = new BuildingListAdapter(this, items, null, 0);
		setListAdapter(adapter);
		expandAllGroups();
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
		
		// Reloads after binding, so the rows reflect shopItems as it stands on each resume.
		loadItems();
	}

	@Override
	public void onGroupCollapse(int groupPosition) {
		// Re-expanded first, so a collapse only opens a dialog and the list stays expanded.
		getExpandableListView().expandGroup(groupPosition);

		// open dialog box
		Troop item = (Troop)getExpandableListAdapter().getGroup(groupPosition);
		// Disabled items do nothing. Otherwise the key picks the dialog: rename asks for text,
		// title offers the title array, world and faction offer the world array, and every other
		// key gets a buy confirmation with no extra.
		if (item != null && item.enabled) {
			if (item.key.equals("rename")) {
				showInputDialog(item.key, item.name);
			} else if (item.key.equals("title")) {
				showChoiceDialog(item.key, item.name, R.array.title);
			} else if (item.key.equals("world") || item.key.equals("faction")) {
				showWorldChoiceDialog(item.key, item.name, R.array.world);
			} else {
				showBuyDialog(item.key, item.name, item.desc, null);
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			loadItems();
		}
	}
}
