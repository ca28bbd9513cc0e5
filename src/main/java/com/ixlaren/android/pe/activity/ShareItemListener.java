/*
 * Routes a share menu pick. Items 0 and 1 open the comment input, using that index as the mode
 * along with its label; any other item opens the friend choice instead.
 */
package com.ixlaren.android.pe.activity;

import android.content.DialogInterface;

class ShareItemListener implements DialogInterface.OnClickListener {
    final ShareMenuClickListener owner;
    private final String[] labels;

    ShareItemListener(ShareMenuClickListener owner, String[] labels) {
        this.owner = owner;
        this.labels = labels;
    }

    public void onClick(DialogInterface dialogInterface, int which) {
        if (which == 0 || which == 1) {
            this.owner.activity.showShareInput(which, this.labels[which]);
        } else {
            this.owner.activity.showFriendChoice();
        }
    }
}
