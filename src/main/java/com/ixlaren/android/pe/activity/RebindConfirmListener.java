/*
 * Handles OK in the rebind dialog. It reads the trimmed name and password and rejects an empty
 * name or a password under six characters with a toast. Otherwise it sends a BIND request with
 * both values and saves the password locally.
 */
package com.ixlaren.android.pe.activity;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.MessageUtil;

import java.util.HashMap;
import java.util.Map;

class RebindConfirmListener implements DialogInterface.OnClickListener {
    final RebindDialogClickListener owner;
    private final EditText nameField;
    private final EditText passwordField;

    RebindConfirmListener(RebindDialogClickListener outer, EditText name, EditText password) {
        this.owner = outer;
        this.nameField = name;
        this.passwordField = password;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        Map request = new HashMap();
        // Both values are stored on the activity before they are checked, so reopening the dialog
        // after a rejected try fills in what was typed.
        this.owner.activity.rebindName = this.nameField.getText().toString().trim();
        this.owner.activity.rebindPassword = this.passwordField.getText().toString().trim();
        if (this.owner.activity.rebindName.length() == 0) {
            MessageUtil.makeToast(this.owner.activity, R.string.reg_name_empty, Toast.LENGTH_SHORT).show();
        } else if (this.owner.activity.rebindPassword.length() < 6) {
            MessageUtil.makeToast(this.owner.activity, R.string.reg_password_empty, Toast.LENGTH_SHORT).show();
        } else {
            request.put("OP", "BIND");
            request.put("NA", this.owner.activity.rebindName);
            request.put("PASS", this.owner.activity.rebindPassword);
            this.owner.activity.connection.send(request);
            // The password is saved right after the request is handed to the connection, without
            // waiting for any reply.
            this.owner.activity.gameData.savePassword(this.owner.activity.rebindPassword);
        }
    }
}
