/*
 * Caches every view of one building row so BuildingListAdapter can rebind recycled rows without
 * repeated lookups.
 */
package com.ixlaren.android.pe.activity;

import android.widget.ImageView;
import android.widget.TextView;

class GroupViewHolder {
    ImageView icon;
    ImageView goldIcon;
    ImageView foodIcon;
    ImageView timeIcon;
    ImageView tokenIcon;
    ImageView pointIcon;
    TextView numText;
    TextView nameText;
    TextView goldCostText;
    TextView foodCostText;
    TextView timeCostText;
    TextView pointCostText;
    TextView descText;
    TextView reqLabel;
    /**
     * Two requirement slots; the adapter writes any requirement past the second into the last
     * slot.
     */
    TextView[] reqTexts;
    TextView proLabel;
    TextView proText;
    TextView capLabel;
    TextView capText;
}
