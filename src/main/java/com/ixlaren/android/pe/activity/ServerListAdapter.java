package com.ixlaren.android.pe.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixlaren.android.pe.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds ServerInfo rows from the raw world maps once, at construction. Later changes to the list
 * are not seen.
 */
class ServerListAdapter extends BaseAdapter {
	private ArrayList items = new ArrayList();
	private LayoutInflater inflater;
	/**
	 * Indexed by the enabled flag: 0 for a disabled world, 1 for an enabled one.
	 */
	private int[] iconIds = new int[] { R.drawable.stat_offline,
			R.drawable.stat_online };

	/**
	 * A null list gives an empty adapter, and null entries are skipped.
	 */
	public ServerListAdapter(Context context, List worlds, boolean includeTest) {
		inflater = LayoutInflater.from(context);

		if (worlds != null) {
			int i;
			int n = worlds.size();

			for (i = 0; i < n; i++) {
				ServerInfo world = new ServerInfo();
				Map item = (Map) worlds.get(i);

				if (item == null)
					continue;
				world.name = (String) item.get("N");
				world.worldKey = (String) item.get("D");
				world.serverUrl = null;
				world.webUrl = (String) item.get("S");
				world.progress = 0;
				// Unboxing means "E" must be present.
				world.enabled = (Boolean) item.get("E");
				// "D" must be present here. Worlds whose key contains "test" are dropped
				// unless includeTest is set.
				if (world.worldKey.contains("test") && !includeTest)
					continue;
				List groups = (List) item.get("G");

				// serverUrl takes the "S" of the lowest-level group,
				// progress becomes the average level
				if (groups != null) {
					// The tie rule is <=, so the later of equal-level groups wins. For levels 20,
					// 10, 10, serverUrl comes from the third group and progress is 40/3 = 13.
					int minLevel = 100;
					int m = groups.size();

					for (int j = 0; j < groups.size(); j++) {
						Map group = (Map) groups.get(j);

						// A null entry is skipped and not counted in the average.
						if (group == null) {
							m--;
							continue;
						}
						if ((Integer) group.get("L") <= minLevel) {
							minLevel = (Integer) group.get("L");
							world.serverUrl = (String) group.get("S");
						}
						world.progress += ((Integer) group.get("L"));
					}
					// Integer division truncates. An empty group list leaves progress at 0.
					if (m > 0)
						world.progress /= m;
				}
				items.add(world);
			}
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int index) {
		return index < items.size() ? items.get(index) : null;
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup group) {
		ServerItemHolder holder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_text_progress,
					null);

			holder = new ServerItemHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.text);
			holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
			holder.progressBar = (ProgressBar) convertView
					.findViewById(R.id.progress);

			convertView.setTag(holder);
		} else {
			holder = (ServerItemHolder) convertView.getTag();
		}
		ServerInfo item = (ServerInfo) items.get(index);

		holder.nameView.setText(item.name);

		// A disabled world shows the offline icon, an empty bar and a disabled row.
		int progress = item.enabled ? item.progress : 0;

		holder.iconView.setImageResource(iconIds[item.enabled ? 1 : 0]);
		holder.progressBar.setProgress(progress);
		convertView.setEnabled(item.enabled);
		return convertView;
	}
}
