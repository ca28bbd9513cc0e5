/*
 * Rate-dialog button that opens the app's store page with an ACTION_VIEW intent. It uses a web
 * store link when Build.MANUFACTURER matches the checked string and a market: URI otherwise. It
 * then sets dontshowagain, dismisses the dialog and ends the whole process with System.exit(0).
 */
package com.ixlaren.android.pe.data;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.view.View;

class RateClickListener implements View.OnClickListener
{
    private final Context context;
    private final SharedPreferences.Editor editor;
    private final Dialog dialog;

    RateClickListener(Context ctx, SharedPreferences.Editor ed, Dialog d)
    {
        context = ctx; editor = ed; dialog = d;
    }

    @Override
    public void onClick(View view)
    {
        String appName = Build.MANUFACTURER.equals("Amazon") ?
                "http://www.amazon.com/gp/mas/dl/android?p=com.ixlaren.android.pe" :
                "market://details?id=com.ixlaren.android.pe";

        context.startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse(appName))
        );

        if (editor != null)
        {
            editor.putBoolean("dontshowagain", true);
            editor.commit();
        }

        dialog.dismiss();
        System.exit(0);
    }
}
