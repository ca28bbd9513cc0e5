/*
 * Rate-dialog button that sets dontshowagain and commits it, so showRateDialogIfNeeded returns
 * early from then on, then dismisses the dialog. A null editor skips only the preference write.
 */
package com.ixlaren.android.pe.data;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;

class NoThanksClickListener implements View.OnClickListener
{
    private final SharedPreferences.Editor editor;
    private final Dialog dialog;

    NoThanksClickListener(SharedPreferences.Editor ed, Dialog d)
    {
        editor = ed; dialog = d;
    }

    @Override
    public void onClick(View view)
    {
        if (editor != null)
        {
            editor.putBoolean("dontshowagain", true);
            editor.commit();
        }

        dialog.dismiss();
    }
}
