/*
 * Counts launches in the private apprater preferences and shows a three-button rating dialog. The
 * dialog appears once the app has been launched at least seven times and three days have passed
 * since the first recorded launch. All three buttons share one editor: rating or declining sets
 * dontshowagain, which stops all later counting, while remind later only dismisses the dialog.
 */
package com.ixlaren.android.pe.data;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AppRater
{
    public AppRater()
    {

    }

    public static void showRateDialogIfNeeded(final Context context)
    {
        final SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);

        // Checked before counting, so after either button sets it, launches are no longer
        // recorded.
        if(prefs.getBoolean("dontshowagain", false))
        {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        if(date_firstLaunch == 0)
        {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        // Wait for at least 7 launches and 3 days before opening
        if( launch_count >= 7)
        {
            // The window is 3*24*60*60*1000 = 259,200,000 ms, which still fits in an int. Until a
            // button sets dontshowagain, the dialog opens on every call once both limits are met.
            if(System.currentTimeMillis() >= date_firstLaunch +
                    (3*24*60*60*1000))// in milliseconds
            {
                showRateDialog(context, editor);
            }
        }

        // Commits the count and the first-launch date. The dialog may already be showing, and its
        // buttons commit their flag through the same editor later.
        editor.commit();
    }

    public static void showRateDialog(Context context, final SharedPreferences.Editor editor)
    {
        final Dialog dialog = new Dialog(context);
        dialog.setTitle("Rate Pocket Empires");

        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);

        TextView tv = new TextView(context);
        tv.setText("If you enjoy playing Pocket Empires, please take a moment to rate it. Thanks for your support!");
        tv.setWidth(240);
        tv.setPadding(4, 0, 4, 10);
        ll.addView(tv);

        Button b1 = new Button(context);
        b1.setText("Rate Pocket Empires");
        b1.setOnClickListener(new RateClickListener(context, editor, dialog));
        ll.addView(b1);

        Button b2 = new Button(context);
        b2.setText("Remind me later");
        b2.setOnClickListener(new RemindLaterClickListener(dialog));
        ll.addView(b2);

        Button b3 = new Button(context);
        b3.setText("No, thanks");
        b3.setOnClickListener(new NoThanksClickListener(editor, dialog));
        ll.addView(b3);

        dialog.setContentView(ll);
        dialog.show();
    }
}
