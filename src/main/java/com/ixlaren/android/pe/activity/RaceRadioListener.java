/*
 * Turns the registration race radio choice into the activity's race code: east becomes 0 and west
 * becomes 1. Submit sends this code plus one.
 */
package com.ixlaren.android.pe.activity;

import android.widget.RadioGroup;

import com.ixlaren.android.pe.R;

class RaceRadioListener implements RadioGroup.OnCheckedChangeListener {
    final RegisterActivity activity;

    RaceRadioListener(RegisterActivity registerActivity) {
        this.activity = registerActivity;
    }

    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        switch (i) {
            case R.id.reg_race_east:
                this.activity.race = 0;
                return;
            case R.id.reg_race_west:
                this.activity.race = 1;
                return;
            // Other ids leave race unchanged, so an unset negative value still blocks submit.
            default:
                return;
        }
    }
}
