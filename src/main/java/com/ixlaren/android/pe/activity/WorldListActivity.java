/*
 * Shows the worlds in settings.worldList and connects to one. Until terms are accepted, a WebView
 * dialog shows the terms instead. Once they are accepted, onCreate connects to the first enabled
 * world whose worldKey matches the server named in the intent extra or the default preference.
 * Connecting copies the world's name, key and web URL into the shared PlayerState, selects its
 * server URL on the ServerConnection and shows a cancelable progress dialog. The chosen position
 * and acceptance flag persist in the activity's private preferences.
 */
package com.ixlaren.android.pe.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.Toast;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.MessageUtil;
import com.ixlaren.android.pe.data.PlayerState;
import com.ixlaren.android.pe.data.ServerConnection;

/**
 * List of possible worlds to join.
 */
public class WorldListActivity extends ListActivity {

    /** Server connection. */
    private ServerConnection connection;

    /** Player's settings. */
    private final PlayerState settings = PlayerState.getInstance();

    /**
     * Index of the last world connected to, or -1 for none. It is stored as "mLastSelect".
     */
    private int lastSelect = -1;
    /**
     * Whether the terms were accepted, read from "mAccept". When false, onCreate shows the terms
     * dialog instead of connecting.
     */
    boolean accepted = false;

    ProgressDialog progressDialog = null;

    private int createMenuCount = 0;

    /**
     * commit writes both values before returning.
     */
    private void savePreferences() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        final SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putInt("mLastSelect", lastSelect);
        prefsEditor.putBoolean("mAccept", accepted);
        prefsEditor.commit();
    }

    /**
     * An out-of-range position returns false without a toast. Only a valid but unusable world
     * shows the server-down toast.
     */
    private boolean connectToServer(final int pos) {
        if (pos >= 0 && pos < getListAdapter().getCount()) {
            final ServerInfo si = (ServerInfo) getListAdapter().getItem(pos);
            // Only an enabled world with a serverUrl is connected to. Any other gives a toast and
            // returns false.
            if (si.enabled && si.serverUrl != null) {
                settings.worldName = si.name;
                settings.worldKey = si.worldKey;
                settings.webBaseUrl = si.webUrl;
                connection.selectServer(si.serverUrl);
                final String message = String.format(getString(R.string.alert_connect), si.name);
                // Show processing.
                progressDialog = new ProgressDialog(WorldListActivity.this);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(true);
                progressDialog.show();
                // The position is saved only after a world has been selected.
                lastSelect = pos;
                savePreferences();
                return true;
            } else {
                MessageUtil.makeToast(this, R.string.err_server_down, Toast.LENGTH_LONG).show();
            }
        }
        return false;
    }

    private void loadPreferences() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        lastSelect = prefs.getInt("mLastSelect", -1);
        // A missing key keeps the field's current value, false on a fresh activity.
        accepted = prefs.getBoolean("mAccept", accepted);
    }

    /**
     * Loads termsUrl into a WebView. The dialog cannot be cancelled, so the user must press accept
     * or reject.
     */
    private void showTermsDialog() {
        // Show the terms of service dialog.
        final LayoutInflater factory = LayoutInflater.from(WorldListActivity.this);
        final WebView view = (WebView) factory.inflate(R.layout.browser, null);
        view.setWebViewClient(new WebViewClient());
        view.loadUrl(settings.termsUrl);
        // Present the alert.
        new AlertDialog.Builder(WorldListActivity.this)
                .setTitle(R.string.title_tos)
                .setView(view)
                .setPositiveButton(R.string.btn_accept, new TermsAcceptListener(this))
                .setNegativeButton(R.string.btn_reject, new ExitConfirmListener(this))
                .setCancelable(false).show();
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the layout so onCreate can prefer it over the saved preference.
        final String serverExtra = getIntent().getStringExtra("com.ixlaren.android.pe.server");
        setContentView(R.layout.worldlist);
        // Restore mLastSelect, etc.
        loadPreferences();
        connection = new ServerConnection(this);
        connection.bind();
        // Without a world list, the adapter is never set, and neither the terms dialog nor a
        // connection happens.
        if (settings.worldList != null) {
            setListAdapter(new ServerListAdapter(this, settings.worldList, false));
            if (accepted) {
                if (lastSelect >= 0) {
                    setSelection(lastSelect);
                }
                // Use the server from the intent, else the saved one.
                final SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                String serverName;
                if (serverExtra == null) {
                	serverName = defaultPrefs.getString("PREF_ACCOUNT_SERVER", "");
                } else {
                	serverName = serverExtra;
                }
                if (getListAdapter() != null) {
                    for (int i = 0; i < getListAdapter().getCount(); i++) {
                        if (((ServerInfo) getListAdapter().getItem(i)).enabled) {
                        	// Matches on the world's key. Connects to the first enabled
                        	// match; with no match, the list is left for the user to pick.
                        	if (serverName.equals(((ServerInfo) getListAdapter().getItem(i)).worldKey)) {
                        		connectToServer(i);
                        		return;
                        	}
                        }
                    }
                }
            } else {
                showTermsDialog();
            }
        }
    }

    /**
     * From the tenth menu press on, rebuilds the list with the adapter's extra flag set.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        createMenuCount++;
        if (createMenuCount >= 10) {
            setListAdapter(new ServerListAdapter(this, settings.worldList, true));
        }
        // Returning false means no options menu is ever displayed.
        return false;
    }

    @Override
    public void onDestroy() {
        connection.unbind();
        // The progress dialog is dismissed before the activity goes away, so its window does not
        // outlive the activity.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
        // The result is ignored. An unusable world only shows its toast.
        connectToServer(position);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The server connection is reattached on every resume.
        connection.attach();
    }
}
