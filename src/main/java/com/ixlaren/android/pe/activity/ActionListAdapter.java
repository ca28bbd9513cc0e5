/*
 * Shows a scrollable list of pending game actions, held as PendingRecord rows built from the
 * shared PlayerState. loadItems turns the records in PlayerState (compactRecords, or
 * incomingRecords in paged mode) into rows through buildRecords, and getView labels and colors
 * each row. In paged mode, binding the footer row sends a QRL query through ServerConnection with
 * the page cursor. The reply is shown only after incomingRecords is set and loadItems runs again.
 * Checkboxes flip each record's selected flag through CheckToggleListener, and removeCompleted
 * drops the selected rows.
 */
package com.ixlaren.android.pe.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.PendingRecord;
import com.ixlaren.android.pe.data.PlayerState;
import com.ixlaren.android.pe.data.ServerConnection;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Adapter over PendingRecord rows. Outside compact mode it adds one extra footer row; binding that
 * row requests the next page unless one is awaited, and loadItems appends the reply.
 */
class ActionListAdapter extends BaseAdapter {
   /**
    * Holds PendingRecord objects; it is package-visible so CheckToggleListener can flip selected
    * on the record at a row position.
    */
   List items = new ArrayList();
   
   private final Context context;
   private LayoutInflater inflater;
   private int colorWhite;
   private int colorGreen;
   private int colorRed;
   private int colorYellow;
   private int colorBlue;
   private int colorPurple;
   private ServerConnection connection;
   private boolean compact = false;
   private boolean filtered = false;
   /**
    * Captions indexed by a record's actionType, 0 to 7, with index 0 blank; getView reads
    * labels[actionType] without a range check, so actionType must stay within that range.
    */
   private final String[] labels = new String[8];
   private final PlayerState gameState = PlayerState.getInstance();
   /**
    * Set once an empty cursor arrives or the footer finds nothing left to load; while it is true,
    * getCount leaves out the footer row.
    */
   private boolean endReached = false;
   // Set while a requested page is awaited, so redraws of the footer row do not ask again.
   private boolean loading = false;
   /**
    * Sent as MODE with every page request the footer makes.
    */
   private int mode = 0;
   
   public ActionListAdapter(Context context, boolean compact, boolean filtered, int mode,
                            ServerConnection connection) {
      labels[0] = "";
      labels[1] = context.getString(R.string.btn_transport);
      labels[2] = context.getString(R.string.btn_reinforce);
      labels[3] = context.getString(R.string.btn_scout);
      labels[4] = context.getString(R.string.btn_rob);
      labels[5] = context.getString(R.string.btn_siege);
      labels[6] = context.getString(R.string.btn_build_city);
      labels[7] = context.getString(R.string.btn_search);
      
      this.mode = mode;
      this.context = context;
      inflater = LayoutInflater.from(context);
      Resources res = context.getResources();
      
      colorYellow = res.getColor(R.color.yellow);
      colorRed = res.getColor(R.color.red);
      colorPurple = res.getColor(R.color.purple);
      colorGreen = res.getColor(R.color.green);
      colorBlue = res.getColor(R.color.blue);
      colorWhite = res.getColor(R.color.white);
      
      this.compact = compact;
      this.filtered = filtered;
      this.connection = connection;
      
      // Fills the list at once from whatever PlayerState already holds.
      this.loadItems();
   }
   
   public void loadItems() {
      if (compact) {
         items.clear();
         // Compact mode replaces the whole list each time instead of appending to it.
         items.addAll(gameState.buildRecords(gameState.compactRecords, compact, filtered));
         this.notifyDataSetChanged();
      } else { 
         // In paged mode nothing happens until a reply has set incomingRecords; the list is not
         // even redrawn.
         if (gameState.incomingRecords != null) {
            // The awaited page has come, so the next footer bind may ask for another one.
            loading = false;
            if (gameState.incomingRecords.size() > 0) {
               List newList = 
                     gameState.buildRecords(gameState.incomingRecords, compact, filtered);
               
               // The cast requires the context to be an Activity; read flags live in its private
               // preferences under the key "ID_" plus the record id.
               SharedPreferences settings = ((Activity)context).getPreferences(Context.MODE_PRIVATE);

               // mark records already flagged as read in the preferences
               for (PendingRecord rec : (List<PendingRecord>) newList) { 
                  int state = settings.getInt("ID_" + rec.id, 0);
                  // Only bit 1 of the stored int means read: a stored 3 marks the record read, a
                  // stored 2 does not.
                  if ((state & 1) != 0) {
                     rec.readState = 1;
                  }
               }
               // Clearing the reply lets a later loadItems call skip it, instead of appending the
               // same page twice.
               gameState.incomingRecords = null;
               items.addAll(newList);
            }

            // An empty pageCursor means there is nothing more to fetch, while null or non-empty
            // means more may follow. Compact lists never page.
            if ((gameState.pageCursor != null && gameState.pageCursor.length() == 0) ||
                  compact) {
               endReached = true;
            }
            this.notifyDataSetChanged();
         }
      }
   }
   
   /**
    * Sends a list query through the connection. ownership goes out as MODE and active as ACTIVE; the
    * reply arrives later.
    */
   public void submitQuery(String command, int ownership, boolean active) {
      Map params = new HashMap();
      params.put("OP", "QRL");
      params.put("ACTIVE", active);
      params.put("MODE", ownership);
      params.put("SO", gameState.showOwner);
      params.put("C", command);
      
      connection.send(params);
   }
   
   public void redraw() {
      this.notifyDataSetChanged();      
   }

   /**
    * Drops every record whose checkbox set selected and keeps null entries; for rows A (selected),
    * B and C (selected), only B is left.
    */
   public void removeCompleted() {
      Iterator iter = items.iterator();
      while (iter.hasNext()) {
         PendingRecord rec = (PendingRecord)iter.next();
         if (rec != null && rec.selected) {
            iter.remove();
         }
      }
      this.notifyDataSetChanged();      
   }
   
   @Override
   public int getCount() {
      // Adds one row for the footer while more pages may follow; 20 records with endReached false
      // give a count of 21.
      return (!endReached && !compact) ? items.size() + 1 : items.size();
   }

   @Override
   public Object getItem(int position) {
      // The footer position has no record, so it returns null.
      if (position < items.size()) {
         return items.get(position);
      } else {
         return null;
      }
   }

   @Override
   public long getItemId(int position) {
      return position;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder = null;
      if (convertView == null) {
         convertView = inflater.inflate(R.layout.list_item_text_choice, null);
         holder = new ViewHolder();
         holder.checkBox = (CheckBox) convertView.findViewById(R.id.check);
         holder.titleView = (TextView) convertView.findViewById(R.id.text);
         holder.timeView = (TextView) convertView.findViewById(R.id.time1);
         holder.endTimeView = (TextView) convertView.findViewById(R.id.time2);

         convertView.setTag(holder);
      } else {
         holder = (ViewHolder)convertView.getTag();
      }
      
      // Makes a new listener on every bind, because a recycled row view must toggle the record at
      // its current position and not the one it showed before.
      holder.checkBox.setOnClickListener(new CheckToggleListener(this, position));
      
      if (position < items.size()) {
         PendingRecord item = (PendingRecord) items.get(position);
         // Missing city names show as "...", and a count above 1 is appended: three identical
         // actions from A to B read "A > B (3)".
         String from = (item.attackerCityName != null && item.attackerCityName.length() > 0) ?
               item.attackerCityName : "...";
         String to = (item.defenderCityName != null && item.defenderCityName.length() > 0) ?
               item.defenderCityName : "...";
         String count = (item.count > 1) ? " (" + item.count + ")" : "";
         
         // The label and, below, the color are stored on the record as well as shown.
         item.label = from + " > " + to + count;
         
         holder.titleView.setText(item.label);
         int color;
         
         // Side 1 is yellow. Side 2 with type 3, 4 or 5 is purple when both worlds match and are
         // non-zero, and red otherwise. Side 2 with any other type is blue, and any other side is
         // green. For example, side 2, type 4, worlds 7 and 7 gives purple; worlds 7 and 0 give
         // red.
         if (item.side == 1) {
            color = colorYellow;
         } else if (item.side == 2) {
            if (item.actionType == 5 ||
                  item.actionType == 4 ||
                  item.actionType == 3) {
               if (item.fromWorld == item.toWorld && 
                     item.fromWorld != 0 && item.toWorld != 0) {
                  color = colorPurple;
               } else {
                  color = colorRed;
               }
            } else {
               color = colorBlue;
            }
         } else {
            color = colorGreen;
         }
         
         item.color = color;
         // Unread records, those with readState 0, are drawn in bold.
         if (item.readState == 0) {
            holder.titleView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
         } else {
            holder.titleView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
         }
         holder.titleView.setTextColor(color);
         
         holder.endTimeView.setText("");
         // time1 and time2 are epoch seconds. A positive time1 is shown as a date. Otherwise a
         // future time2 shows as a countdown (90 seconds ahead passes 90 to formatTime), and a
         // past time2 shows as a date. When neither is positive, the field stays blank.
         if (item.time1 > 0) {
            Date d = new Date(item.time1 * 1000L);
            holder.endTimeView.setText(DateFormat.format("MM-dd kk:mm:ss", d));

         } else if (item.time2 > 0) {
            long seconds = item.time2 - System.currentTimeMillis()/1000L;
            if (seconds > 0) {
               holder.endTimeView.setText(gameState.formatTime(seconds));
            } else {
               Date d = new Date(item.time2 * 1000L);
               holder.endTimeView.setText(DateFormat.format("MM-dd kk:mm:ss", d));
            }
         }
         
         holder.timeView.setText(labels[item.actionType]);
         
         holder.checkBox.setVisibility(View.VISIBLE);
         holder.checkBox.setChecked(item.selected);
      } else {
         // This is the footer row, and it shows a loading text. Unless a page is still awaited,
         // binding it requests the next page with pageCursor sent as C.
         if (!endReached && !compact && 
               (gameState.pageCursor == null || gameState.pageCursor.length() > 0)) {
            holder.checkBox.setVisibility(View.INVISIBLE);
            holder.titleView.setText(R.string.group_loading);
            holder.titleView.setTextColor(colorWhite);
            holder.timeView.setText("");
            holder.endTimeView.setText("");
            
            if (!loading) {
               // compact is always false in this branch, so ACTIVE goes out as false.
               this.submitQuery(gameState.pageCursor, mode, compact);
            }
            loading = true;
         } else {
            // There is nothing left to load, so getCount drops the footer, and the list is told.
            endReached = true;
            this.notifyDataSetChanged();
         }
      }
      
      // In compact mode the checkbox is taken out of the layout entirely, overriding the
      // visibility set above.
      if (compact) {
         holder.checkBox.setVisibility(View.GONE);         
      }
      return convertView;
   }
}
