/*
 * Lists the player's items in an expandable list with one group per item type, optionally limited
 * to HP or MP items by the TYPE intent extra. onCreate sets up the connection and adapter and
 * sends a QI query. Every resume or window focus gain rebuilds the list from PlayerState.itemList,
 * ordered by ItemTypeComparator. Tapping a group re-expands it and opens a dialog whose use and
 * sell listeners receive this activity, and sendItemUse and sendItemSell build the IU and IS
 * requests. When run on its own instead of in a tab, it gets a close button and closes when no
 * items remain.
 */
package com.ixlaren.android.pe.activity;

import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.BitmapCache;
import com.ixlaren.android.pe.data.JsonMapperHolder;
import com.ixlaren.android.pe.data.MessageUtil;
import com.ixlaren.android.pe.data.PlayerState;
import com.ixlaren.android.pe.data.ServerConnection;
import com.ixlaren.android.pe.data.Troop;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class CharItemActivity extends ExpandableListActivity implements View.OnClickListener {

	private ServerConnection connection;

	PlayerState playerData = PlayerState.getInstance();
	
	/**
	 * The same list object was handed to the adapter, so reloadItems refills it in place rather
	 * than replacing it.
	 */
	private List items = new ArrayList(); 
	
	private BuildingListAdapter adapter = null;
	
	Troop selectedItem = null;
	
	/**
	 * Set from the TYPE extra. A value of 100 keeps types containing hp and 101 keeps types
	 * containing mp; 0, a negative value or any other value keeps all items.
	 */
	private int filterType = 0;
	
	// Orders item types by their "P" value in the item list, then by name
	class ItemTypeComparator implements Comparator{
		/**
		 * Scans the whole item list on every comparison. A type that is not found ranks as 0, and
		 * when several entries share a type the last one's P wins. For example, if a has P 5 and b
		 * has P 3, b sorts first; equal ranks fall back to name order.
		 */
		public int compare(Object o1, Object o2) {

			String s1 = (String)o1; 

			String s2 = (String)o2; 
			
			List itemList = playerData.itemList;
			
			int i1 = 0, i2 = 0;
			for( int i = 0 ; i < itemList.size(); i++) {
				Map item = (Map)itemList.get(i);
				if( s1.equals( item.get( "T" ) ) ) {
					i1 = ((Number) item.get("P")).intValue();
				}
				if( s2.equals( item.get( "T" ) ) ) {
					i2 = ((Number) item.get("P")).intValue();
				}				
			}
			int diff = i1 - i2;
			
			if( diff != 0 ) {
				return diff;
			} else {
				return s1.compareTo( s2 );							
			}
			
		}
		
	}
	

	private void showUseDialog( Troop item ) {
		// An item without a use function gets no dialog. Any failure while parsing FU as JSON or
		// building the dialog shows the item-use error toast instead.
		if( null != item.useFunction && item.useFunction.length() != 0 ) {
			try{

				@SuppressWarnings("unchecked")
				Map use = (Map) JsonMapperHolder.getMapper().readValue( item.useFunction, Map.class );
				AlertDialog.Builder builder = new AlertDialog.Builder(CharItemActivity.this);
				builder.setTitle( selectedItem.name );
				builder.setMessage( selectedItem.desc );
				builder.setNegativeButton( R.string.item_cancel, null );
				builder.setPositiveButton( R.string.item_use, 
						new ItemUseClickListener(CharItemActivity.this, use ));
				if( selectedItem.sellable ) {
				builder.setNeutralButton( R.string.item_sell, 
						new SellItemClickListener(CharItemActivity.this));				
				}
				builder.show();
			} catch (Exception e) {
				MessageUtil.makeToast(CharItemActivity.this,
						R.string.err_item_use
						, Toast.LENGTH_SHORT).show();
			}
		}	
	}

	private void expandAllGroups() {
		for( int i = 0; i < getExpandableListAdapter().getGroupCount(); ++ i) {
			getExpandableListView().expandGroup( i );
		}
		// Clearing the indicator hides the expand arrow, since groups are never left collapsed.
		getExpandableListView().setGroupIndicator( null );
	}

	/**
	 * Builds the list through a TreeMap keyed by type, so entries sharing a T keep only the later
	 * one. Example: with filterType 100, type mp_small fails the hp check, the inner test is true,
	 * and the item is skipped.
	 */
	public void reloadItems() {
		items.clear();
		if( null != playerData.itemList ) {
			SortedMap	types = new TreeMap( new ItemTypeComparator() );
	
			for (Map item : playerData.itemList ) {
				String t = (String)item.get( "T" );
				if( filterType <= 0 ||
						!(filterType == 100 && !t.contains("hp") ||
						filterType == 101 && !t.contains("mp"))
						) {
					Troop troop = new Troop();
					troop.key = t;
					troop.name = (String)item.get( "NA" );
					troop.desc = (String)item.get( "DE" );
					troop.icon = (String)item.get( "IC" );
					troop.bitmap = BitmapCache.getInstance(CharItemActivity.this)
							.getBitmap(troop.icon,false);
					troop.count = ((Number)item.get("N")).longValue();
					troop.useFunction = (String)item.get("FU");
					troop.sellPrice = ((Number)item.get("P")).intValue();
					troop.sellable = (Boolean)item.get("SELL");
					troop.level = -1;
	
					// usable is only cleared here; an item with a use function keeps the value
					// Troop starts with.
					if( troop.useFunction.length() == 0 ) {
						troop.usable = false;
					}
					types.put( troop.key, troop );
				}
			}
			items.addAll(types.values());
			// When run on its own with nothing to show, the screen closes as cancelled; inside a
			// tab it stays open and empty.
			if( getParent() == null && items.size() == 0 ) {
				setResult( RESULT_CANCELED, null );
				finish();
			}
		}
		
		if( adapter != null ) {
			expandAllGroups();
			adapter.notifyDataSetChanged();
		}	
	}
	
	public void sendItemSell(String type, int count) {
		Map t = new HashMap();
		t.put( "OP","IS" );
		t.put( "T", type );
		t.put( "N", count );
		
		connection.send(t);
	}
	
	public void sendItemUse(String type, int count, int x, int y, String value) {
		Map t = new HashMap();
		t.put( "OP","IU" );
		t.put( "T", type );
		t.put( "N", count );
		t.put( "X", x );
		t.put( "Y", y );
		t.put( "VAL", value );
		t.put( "CID", playerData.currentCityId );
		
		connection.send(t);
	}
	
	
	
	public void queryItems() {
		Map t = new HashMap();
		t.put( "OP","QI" );
		connection.send(t);
	}

	

    @Override
    public void onClick(View v) {
    	this.setResult( RESULT_CANCELED, null );
    	finish();    	
    } 
	
	@Override
	public void onCreate( Bundle icicle ) {
		super.onCreate( icicle );

		// Inside a tab the connection is tied to the hosting activity; otherwise it is tied to
		// this one.
		connection = new ServerConnection(
				getParent() != null ? getParent() : this );
		
		if( getParent() == null ) {
			setContentView( R.layout.expandable_list );
			Button closeBtn = (Button)findViewById( R.id.btn_close );
			if( null != closeBtn ) {
				closeBtn.setOnClickListener( this );
			}
		}		
		

		// Read before any reload, because reloadItems filters by it.
		filterType = getIntent().getIntExtra("TYPE", 0);

		
		adapter = new BuildingListAdapter(this,
				items, null, 0);
		
		setListAdapter( adapter  );
		
		// This only asks the server for items; the list is drawn from PlayerState.itemList in
		// reloadItems.
		queryItems();
		
	}

	// Groups are kept expanded; a collapse tap opens the use dialog instead
	@Override
	public void onGroupCollapse(int groupPosition) {
		// Re-expands the group first so it stays open, then stores it as the selected item that
		// the dialog reads.
		getExpandableListView().expandGroup( groupPosition );
		selectedItem = (Troop) getExpandableListAdapter().getGroup( groupPosition );
		if( selectedItem != null && selectedItem.usable ) {
			showUseDialog( selectedItem );
		}
	}	

	
	@Override
	protected void onResume() {
		super.onResume();
		connection.bind();
		connection.attach();
		
		reloadItems();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		connection.unbind();
	}

    @Override
    public void onWindowFocusChanged( boolean hasFocus ) {	        
        if( hasFocus ) {
        	reloadItems();
        }
    }	
	
}
