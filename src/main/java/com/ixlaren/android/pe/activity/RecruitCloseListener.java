/*
 * Closes the recruit screen without setting a result, so the caller gets the default canceled
 * result.
 */
package com.ixlaren.android.pe.activity;

import android.view.View;

class RecruitCloseListener implements View.OnClickListener {
    final RecruitActivity activity;

    RecruitCloseListener(RecruitActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        this.activity.finish();
    }
}
