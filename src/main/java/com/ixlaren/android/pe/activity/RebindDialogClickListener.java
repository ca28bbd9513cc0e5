/*
 * Opens the rebind dialog on click, prefilled with the name and password last entered. Its OK and
 * email buttons get listeners that read the same input fields.
 */
package com.ixlaren.android.pe.activity;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixlaren.android.pe.R;

class RebindDialogClickListener implements View.OnClickListener {
    final RegisterActivity activity;

    RebindDialogClickListener(RegisterActivity registerActivity) {
        this.activity = registerActivity;
    }

    public void onClick(View view) {
        // The clicked view is not needed; the parameter is reused for the inflated dialog content.
        view = LayoutInflater.from(this.activity).inflate(R.layout.rebind_entry, null);
        TextView message = (TextView) view.findViewById(R.id.message);
        EditText nameInput = (EditText) view.findViewById(R.id.name);
        EditText passwordInput = (EditText) view.findViewById(R.id.password);
        message.setText(R.string.reg_rebind_desc);
        nameInput.setText(this.activity.rebindName);
        passwordInput.setText(this.activity.rebindPassword);
        // Cancel has no listener, so it only closes the dialog and keeps nothing.
        new AlertDialog.Builder(this.activity).setTitle(R.string.alert_confirm).setView(view).setPositiveButton(R.string.alert_button_ok, new RebindConfirmListener(this, nameInput, passwordInput)).setNeutralButton(R.string.alert_button_email, new RebindEmailClickListener(this, nameInput)).setNegativeButton(R.string.alert_button_cancel, null).show();
    }
}
