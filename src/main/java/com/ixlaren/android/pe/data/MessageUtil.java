/*
 * Builds a toast from either a string resource or text. On API 16 and later it enlarges the
 * message to text size 25 by casting the toast's view to LinearLayout and that view's first child
 * to TextView. The toast is returned unshown, so callers must call show().
 */
package com.ixlaren.android.pe.data;

import android.content.Context;
import android.os.Build;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class MessageUtil
{
    public static Toast makeToast(Context context, int resId, int duration)
    {
        Toast toast = Toast.makeText(context, resId, duration);
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
            ((TextView) ((LinearLayout)toast.getView()).getChildAt(0)).setTextSize(25);
        }
        return toast;
    }

    public static Toast makeToast(Context context, CharSequence text, int duration)
    {
        Toast toast = Toast.makeText(context, text, duration);
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
            ((TextView) ((LinearLayout) toast.getView()).getChildAt(0)).setTextSize(25);
        }
        return toast;
    }
}
