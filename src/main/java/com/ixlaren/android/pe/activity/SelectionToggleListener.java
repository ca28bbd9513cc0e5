/*
 * Toggles one user in the adapter's selected map. If removing the UID finds nothing, the user map
 * is put in, so two clicks leave the selection as it was.
 */
package com.ixlaren.android.pe.activity;

import android.view.View;

import java.util.Map;

class SelectionToggleListener implements View.OnClickListener {
	final SelectableUserAdapter adapter;
	private final int position;
	private final long uid;
	private final Map user;

	SelectionToggleListener(SelectableUserAdapter adapter, int i, long id,
			Map map) {
		this.adapter = adapter;
		position = i;
		uid = id;
		user = map;
	}

	@Override
	public void onClick(View view) {
		if (position < adapter.items.size()) {
			if (adapter.selected.remove(uid) == null) {
				adapter.selected.put(uid, user);
			}
		}
	}
}
