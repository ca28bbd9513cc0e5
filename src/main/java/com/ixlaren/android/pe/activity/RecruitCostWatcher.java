package com.ixlaren.android.pe.activity;

import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.ixlaren.android.pe.data.PlayerState;

class RecruitCostWatcher extends RepeatNumberEditor {
    final RecruitActivity activity;

    RecruitCostWatcher(RecruitActivity activity2, EditText editText, ImageButton imageButton, ImageButton imageButton2, ImageView imageView) {
        super(editText, imageButton, imageButton2, imageView);
        this.activity = activity2;
    }

    /**
     * Recomputes all three cost labels on every edit of the count.
     */
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        long longValue = PlayerState.parseNumber(charSequence.toString()).longValue();
        // Results are truncated to whole numbers: gold cost 10, count 5 and discount 0.2 give 10 *
        // 5 * 0.8 = 40.
        long j = (long) (this.activity.unit.goldCost * longValue * (1.0 - this.activity.goldDiscount));
        long j2 = (long) (this.activity.unit.foodCost * longValue * (1.0 - this.activity.goldDiscount));
        // Time drops 3% per level: count 5, train time 60 and level 2 give 5 * 60 * 0.94 = 282.
        long j3 = (long) (longValue * this.activity.unit.timePrice * (1.0f - 0.03f * this.activity.level));
        this.activity.goldCostView.setText(this.activity.gameData.formatNumber(j));
        this.activity.foodCostView.setText(this.activity.gameData.formatNumber(j2));
        this.activity.timeCostView.setText(this.activity.gameData.formatTime(j3));
    }
}
