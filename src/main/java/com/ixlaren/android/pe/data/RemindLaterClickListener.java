/*
 * Only dismisses the rate dialog. The stored counters stay as they are, so the dialog reappears on
 * the next qualifying launch.
 */
package com.ixlaren.android.pe.data;

import android.app.Dialog;
import android.view.View;

class RemindLaterClickListener implements View.OnClickListener
{
    private final Dialog dialog;

    RemindLaterClickListener(Dialog d)
    {
        dialog = d;
    }

    @Override
    public void onClick(View view)
    {
        dialog.dismiss();
    }
}
