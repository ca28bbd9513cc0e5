/*
 * Recomputes the gold, food and time costs shown on the recruit screen whenever the amount text
 * changes, using the unit's per-unit prices.
 */
package com.ixlaren.android.pe.activity;

import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.ixlaren.android.pe.data.PlayerState;

class RecruitCostWatcher extends RepeatNumberEditor {
    final RecruitActivity activity;

    RecruitCostWatcher(RecruitActivity activity, EditText countInput, ImageButton plusButton, ImageButton minusButton, ImageView iconView) {
        super(countInput, plusButton, minusButton, iconView);
        this.activity = activity;
    }

    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        long number = PlayerState.parseNumber(charSequence.toString()).longValue();
        // Gold cost scales with the amount, is reduced by the discount and is then truncated. For
        // example, goldCost 100, amount 10 and discount 0.2 give 800.
        long goldCost = (long) (this.activity.unit.goldCost * number * (1.0 - this.activity.goldDiscount));
        long foodCost = (long) (this.activity.unit.foodCost * number * (1.0 - this.activity.goldDiscount));
        // Each level cuts time by 3 percent. Level 5 gives a factor of 0.85, so 10 units at
        // timePrice 60 take 510.
        long time = (long) (number * this.activity.unit.timePrice * (1.0f - 0.03f * this.activity.level));
        this.activity.goldCostView.setText(this.activity.gameData.formatNumber(goldCost));
        this.activity.foodCostView.setText(this.activity.gameData.formatNumber(foodCost));
        this.activity.timeCostView.setText(this.activity.gameData.formatTime(time));
    }
}
