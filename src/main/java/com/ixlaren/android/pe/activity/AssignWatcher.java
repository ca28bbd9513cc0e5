/*
 * Ties one fight row's number editor to the troop at that row, writing each parsed text change
 * into that troop's count.
 */
package com.ixlaren.android.pe.activity;

import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.ixlaren.android.pe.data.PlayerState;
import com.ixlaren.android.pe.data.Troop;

class AssignWatcher extends RepeatNumberEditor {
  /**
   * Set by FightRowAdapter.getView before the row is bound, because recycled rows move between
   * troops; a stale value would write into the wrong troop.
   */
  int position;
  final FightRowAdapter adapter;

  AssignWatcher(FightRowAdapter fightRowAdapter, EditText dialogInputView,
      Button plusButton, Button minusButton, ImageView icon) {
    super(dialogInputView, plusButton, minusButton, icon);
    this.adapter = fightRowAdapter;
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    Troop troop = (Troop) adapter.troops.get(position);
    long value = PlayerState.parseNumber(s.toString()).longValue();
    if (troop != null) {
      troop.count = value;
    }
  }
}
