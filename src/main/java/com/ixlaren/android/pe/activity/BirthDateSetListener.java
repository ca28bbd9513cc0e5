package com.ixlaren.android.pe.activity;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import java.util.Date;

class BirthDateSetListener implements DatePickerDialog.OnDateSetListener {
    final AdminUserActivity activity;

    BirthDateSetListener(AdminUserActivity adminUserActivity) {
        this.activity = adminUserActivity;
    }

    public void onDateSet(DatePicker datePicker, int i, int i2, int i3) {
        // date is now. date2 keeps now's time of day with the picked date, so the offset is close
        // to whole days.
        Date date = new Date();
        Date date2 = new Date();
        this.activity.year = i;
        this.activity.month = i2;
        this.activity.day = i3;
        // Date years count from 1900 and months from 0, matching the month DatePicker gives.
        // Day 1 first, so that setYear and setMonth never roll over into the next month.
        date2.setDate(1);
        date2.setYear(i - 1900);
        date2.setMonth(i2);
        date2.setDate(i3);
        long time = date2.getTime() - date.getTime();
        // Passed in seconds: picking tomorrow gives about 86400, and a past date gives a negative
        // value.
        this.activity.showConfirmDialog(this.activity.title, this.activity.ids[0], this.activity.ids[1], null, null, this.activity.whyInput.getText().toString(), time / 1000);
    }
}
