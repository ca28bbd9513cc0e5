/*
 * Plain record of one server list entry, filled by ServerListAdapter.
 */
package com.ixlaren.android.pe.activity;

class ServerInfo {
	String name;
	String worldKey;
	String serverUrl;
	String webUrl;
	int progress;
	boolean enabled;
}
