/*
 * Caches the question text view of a reused poll group row.
 */
package com.ixlaren.android.pe.activity;

import android.widget.TextView;

class PollGroupHolder {
    TextView label;

    PollGroupHolder() {
    }
}
