/*
 * Flips the selected flag of the record at its row position; the footer position, beyond items, is
 * ignored, and the adapter is not asked to redraw.
 */
package com.ixlaren.android.pe.activity;

import android.view.View;

import com.ixlaren.android.pe.data.PendingRecord;

class CheckToggleListener implements View.OnClickListener {
   private final int position;
   final ActionListAdapter adapter;
   CheckToggleListener(ActionListAdapter adapter, int position) {
      this.adapter = adapter;
      this.position = position;
   }
   
   @Override
   public void onClick(View v) {
      if (position < adapter.items.size()) {
         ((PendingRecord) adapter.items.get(position)).selected =
               !((PendingRecord) adapter.items.get(position)).selected;
      }
   }
}
