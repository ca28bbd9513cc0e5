/*
 * Feeds an expandable list with polls. Each group is a poll map: "Q" is the question, "O" its list
 * of option maps and "C" its total vote count. Each child is an option map with label "T" and
 * votes "V". Rows are inflated once and then reused, with holder objects kept as view tags so
 * later binds skip the view lookups. Once a poll has a nonzero total, its options show their share
 * of the votes and are disabled; before that they are plain enabled rows.
 */
package com.ixlaren.android.pe.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixlaren.android.pe.R;

import java.util.List;
import java.util.Map;

public class PollExpandableAdapter extends BaseExpandableListAdapter {
    private LayoutInflater inflater;
    /**
     * List of poll maps. It may be null, which getGroupCount reports as no groups, though the
     * other accessors index it directly.
     */
    private List items = null;

    public PollExpandableAdapter(Context context, List list) {
        this.inflater = LayoutInflater.from(context);
        this.items = list;
    }

    /**
     * Swapping the list must notify the view so it asks for counts and rows again.
     */
    public void setItems(List list) {
        this.items = list;
        notifyDataSetChanged();
    }

    public Object getChild(int groupPosition, int childPosition) {
        Map map = (Map) this.items.get(groupPosition);
        return ((List) map.get("O")).get(childPosition);
    }

    /**
     * Ids are just positions, matching hasStableIds returning false.
     */
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {
        PollChildHolder pollChildHolder;
        // A null view means there is no row to recycle, so a new row is inflated and its views are
        // looked up once.
        if (view == null) {
            view = this.inflater.inflate(R.layout.pollchild, null);
            pollChildHolder = new PollChildHolder();
            pollChildHolder.label = (TextView) view.findViewById(R.id.text);
            pollChildHolder.percent = (TextView) view.findViewById(R.id.vote_percent);
            pollChildHolder.bar = (ProgressBar) view.findViewById(R.id.vote_bar);
            pollChildHolder.row = view.findViewById(R.id.vote_row);
            view.setTag(pollChildHolder);
        } else {
            pollChildHolder = (PollChildHolder) view.getTag();
        }
        Map poll = (Map) getGroup(groupPosition);
        Map option = (Map) getChild(groupPosition, childPosition);
        // A null option leaves the recycled row showing whatever it last held.
        if (option != null) {
            pollChildHolder.label.setText((String) option.get("T"));
            // A null or zero "C" hides the result row and leaves the row enabled.
            // It also keeps the division below from hitting zero.
            if (poll.get("C") == null || ((Integer) poll.get("C")).intValue() == 0) {
                pollChildHolder.percent.setText("");
                pollChildHolder.bar.setProgress(0);
                pollChildHolder.row.setVisibility(View.GONE);
                view.setEnabled(true);
            } else {
                int votes = ((Integer) option.get("V")).intValue();
                // Integer division truncates: 3 votes out of a total of 8 gives 300 / 8 = 37,
                // shown as "37%(3)" with the bar at 37.
                int percent = (votes * 100) / ((Integer) poll.get("C")).intValue();
                pollChildHolder.percent.setText(percent + "%(" + votes + ")");
                pollChildHolder.bar.setProgress(percent);
                // Once results show, the row is disabled.
                pollChildHolder.row.setVisibility(View.VISIBLE);
                view.setEnabled(false);
            }
        }
        return view;
    }

    public int getChildrenCount(int groupPosition) {
        return ((List) ((Map) this.items.get(groupPosition)).get("O")).size();
    }

    public Object getGroup(int groupPosition) {
        return this.items.get(groupPosition);
    }

    public int getGroupCount() {
        return this.items != null ? this.items.size() : 0;
    }

    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
        PollGroupHolder pollGroupHolder;
        if (view == null) {
            view = this.inflater.inflate(R.layout.pollgroup, null);
            pollGroupHolder = new PollGroupHolder();
            pollGroupHolder.label = (TextView) view.findViewById(R.id.text);
            view.setTag(pollGroupHolder);
        } else {
            pollGroupHolder = (PollGroupHolder) view.getTag();
        }
        pollGroupHolder.label.setText((String) ((Map) this.items.get(groupPosition)).get("Q"));
        return view;
    }

    public boolean hasStableIds() {
        return false;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
