package com.ixlaren.android.pe.activity;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import java.util.Date;

class AdminDateSetListener implements DatePickerDialog.OnDateSetListener {
    final AdminUserActivity activity;

    AdminDateSetListener(AdminUserActivity adminUserActivity) {
        this.activity = adminUserActivity;
    }

    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        // picked keeps the current time of day with the chosen date, so the offset is close
        // to whole days.
        Date now = new Date();
        Date picked = new Date();
        this.activity.year = year;
        this.activity.month = month;
        this.activity.day = day;
        // Date years count from 1900 and months from 0, matching the month DatePicker gives.
        // Day 1 first, so that setYear and setMonth never roll over into the next month.
        picked.setDate(1);
        picked.setYear(year - 1900);
        picked.setMonth(month);
        picked.setDate(day);
        long time = picked.getTime() - now.getTime();
        // Passed in seconds: picking tomorrow gives about 86400, and a past date gives a negative
        // value.
        this.activity.showConfirmDialog(this.activity.title, this.activity.ids[0], this.activity.ids[1], null, null, this.activity.whyInput.getText().toString(), time / 1000);
    }
}
