/*
 * Validates the typed amount, then either trains or dismisses that many units depending on the
 * screen's mode. After that it closes the screen with an OK result.
 */
package com.ixlaren.android.pe.activity;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.MessageUtil;
import com.ixlaren.android.pe.data.PlayerState;

class RecruitConfirmClickListener implements View.OnClickListener {
    final RecruitActivity activity;

    RecruitConfirmClickListener(RecruitActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        int number = PlayerState.parseNumber(this.activity.countInput.getText().toString()).intValue();
        // The accepted range is 1 to count. With count 50, both 0 and 51 show the error toast and
        // return without sending, while 20 goes through.
        if (number <= 0 || number > this.activity.count) {
            MessageUtil.makeToast(this.activity, R.string.err_recruit_number, Toast.LENGTH_SHORT).show();
            return;
        }
        if (this.activity.isRecruit) {
            // Only the train path records the amount on the activity.
            this.activity.savedCount = number;
            this.activity.sendTrainRequest(this.activity.buildingId, this.activity.unitType, this.activity.savedCount);
        } else {
            this.activity.sendDismissRequest(this.activity.unitType, number);
        }
        // RESULT_OK is set for both train and dismiss.
        this.activity.setResult(Activity.RESULT_OK);
        this.activity.finish();
    }
}
