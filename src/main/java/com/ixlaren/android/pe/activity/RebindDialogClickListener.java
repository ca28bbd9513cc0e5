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
        // The clicked view is replaced by the dialog's own layout.
        view = LayoutInflater.from(this.activity).inflate(R.layout.rebind_entry, null);
        TextView textView = (TextView) view.findViewById(R.id.message);
        EditText editText = (EditText) view.findViewById(R.id.name);
        EditText editText2 = (EditText) view.findViewById(R.id.password);
        textView.setText(R.string.reg_rebind_desc);
        // Prefilled with the last entered values, so reopening after a rejected entry keeps the
        // input.
        editText.setText(this.activity.rebindName);
        editText2.setText(this.activity.rebindPassword);
        // The email button only needs the name, so it gets no password field.
        new AlertDialog.Builder(this.activity).setTitle(R.string.alert_confirm).setView(view).setPositiveButton(R.string.alert_button_ok, new RebindConfirmListener(this, editText, editText2)).setNeutralButton(R.string.alert_button_email, new RebindEmailClickListener(this, editText)).setNegativeButton(R.string.alert_button_cancel, null).show();
    }
}
