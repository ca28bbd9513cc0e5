/*
 * Caches the views of one inflated poll option row, kept as the row's tag.
 */
package com.ixlaren.android.pe.activity;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

class PollChildHolder {
    ProgressBar bar;
    TextView label;
    TextView percent;
    View row;

    PollChildHolder() {
    }
}
