/*
 * Turns the registration gender radio choice into the activity's gender code: female becomes 0 and
 * male becomes 1.
 */
package com.ixlaren.android.pe.activity;

import android.widget.RadioGroup;

import com.ixlaren.android.pe.R;

class GenderRadioListener implements RadioGroup.OnCheckedChangeListener {
    final RegisterActivity activity;

    GenderRadioListener(RegisterActivity registerActivity) {
        this.activity = registerActivity;
    }

    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        switch (i) {
            case R.id.reg_gender_female:
                this.activity.gender = 0;
                return;
            case R.id.reg_gender_male:
                this.activity.gender = 1;
                return;
            // Any other checked id leaves gender as it was, so a still-negative gender blocks
            // submit.
            default:
                return;
        }
    }
}
