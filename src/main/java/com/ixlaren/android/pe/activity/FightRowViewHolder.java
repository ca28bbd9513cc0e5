/*
 * Caches one fight row's child views and its AssignWatcher, created once per inflated row and
 * reused when the row is recycled.
 */
package com.ixlaren.android.pe.activity;

import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

class FightRowViewHolder {
  ImageView icon;
  TextView nameView;
  TextView maxView;
  EditText assignField;
  Button plusButton;
  Button minusButton;
  AssignWatcher watcher;
}
