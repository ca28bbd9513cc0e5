/*
 * Handles the email button of the rebind dialog. With a non-empty trimmed name it asks the
 * activity to request a password email for that name; otherwise it shows the empty-name toast.
 */
package com.ixlaren.android.pe.activity;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.MessageUtil;

class RebindEmailClickListener implements DialogInterface.OnClickListener {
    final RebindDialogClickListener owner;
    private final EditText nameField;

    RebindEmailClickListener(RebindDialogClickListener rebindDialogClickListener, EditText editText) {
        this.owner = rebindDialogClickListener;
        this.nameField = editText;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        // The name is kept on the activity even when empty, so the dialog reopens with it.
        this.owner.activity.rebindName = this.nameField.getText().toString().trim();
        if (this.owner.activity.rebindName.length() == 0) {
            MessageUtil.makeToast(this.owner.activity, R.string.reg_name_empty, Toast.LENGTH_SHORT).show();
        } else {
            this.owner.activity.requestPasswordEmail(this.owner.activity.rebindName);
        }
    }
}
