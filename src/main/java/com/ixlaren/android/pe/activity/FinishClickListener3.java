package com.ixlaren.android.pe.activity;

import android.view.View;

class FinishClickListener3 implements View.OnClickListener {
    final RecruitActivity activity;

    FinishClickListener3(RecruitActivity activity2) {
        this.activity = activity2;
    }

    /**
     * Closes without calling setResult, so the caller gets RESULT_CANCELED unless a result was set
     * earlier.
     */
    public void onClick(View view) {
        this.activity.finish();
    }
}
