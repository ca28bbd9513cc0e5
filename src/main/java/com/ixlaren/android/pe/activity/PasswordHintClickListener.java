/*
 * Shows an information dialog explaining the registration password rules when its view is clicked.
 * The OK button has no listener, so it just dismisses the dialog.
 */
package com.ixlaren.android.pe.activity;

import android.app.AlertDialog;
import android.view.View;

import com.ixlaren.android.pe.R;

class PasswordHintClickListener implements View.OnClickListener {
    final RegisterActivity activity;

    PasswordHintClickListener(RegisterActivity registerActivity) {
        this.activity = registerActivity;
    }

    public void onClick(View view) {
        new AlertDialog.Builder(this.activity).setTitle(R.string.reg_password_title).setMessage(R.string.reg_password_desc).setPositiveButton(R.string.alert_button_ok, null).show();
    }
}
