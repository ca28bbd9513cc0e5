/*
 * Fills the amount field with the largest allowed amount, the activity's count, when clicked.
 */
package com.ixlaren.android.pe.activity;

import android.view.View;

class RecruitMaxClickListener implements View.OnClickListener {
    final RecruitActivity activity;

    RecruitMaxClickListener(RecruitActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        this.activity.countInput.setText(String.valueOf(this.activity.count));
    }
}
