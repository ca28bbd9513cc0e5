/*
 * Dialog button handler that trims the entered name. An empty or whitespace-only entry shows the
 * reg_name_empty toast; otherwise the trimmed name goes to the handler's requestPasswordEmail.
 */
package com.ixlaren.android.pe.data;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.ixlaren.android.pe.R;

class NameConfirmListener implements DialogInterface.OnClickListener
{
    final DialogMessageHandler handler;
    private final EditText input;

    NameConfirmListener(DialogMessageHandler parent, EditText e)
    {
        handler = parent; input = e;
    }

    @Override
    public void onClick(DialogInterface dialog,int whichButton)
    {
        String value = input.getText().toString().trim();
        if (value.length() == 0) MessageUtil.makeToast(handler.context, R.string.reg_name_empty, Toast.LENGTH_SHORT).show();
        else handler.requestPasswordEmail(value);
    }
}
