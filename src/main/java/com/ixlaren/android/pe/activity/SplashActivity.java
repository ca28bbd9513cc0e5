/*
 * Shows the splash layout, starts LocalService, binds a ServerConnection and then runs a
 * SplashLoadTask in the background. resolveServerUrl and loadConfig together supply startup
 * configuration. The first fetches text from the address in the server_url resource, or falls back
 * to the last text loadConfig accepted. The second parses that text as JSON into the shared
 * PlayerState singleton and stores it in this activity's preferences. The connection is bound in
 * onCreate, attached whenever the window gains focus and unbound in onDestroy.
 */
package com.ixlaren.android.pe.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.JsonMapperHolder;
import com.ixlaren.android.pe.data.PlayerState;
import com.ixlaren.android.pe.data.ServerConnection;
import com.ixlaren.android.pe.net.HttpTransport;
import com.ixlaren.android.pe.net.LocalService;
import com.tapjoy.TapjoyConnect;

import java.util.List;
import java.util.Map;

public class SplashActivity extends MyActivity {

    /**
     * Shared singleton that loadConfig writes into, so other screens reading PlayerState see the
     * parsed values.
     */
    final PlayerState appConfig = PlayerState.getInstance();

    HttpTransport serverApi = new HttpTransport("");

    private ServerConnection connection = null;

    // UI Bits
    ProgressBar progressBar = null;
    TextView statusText = null;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	TapjoyConnect.requestTapjoyConnect(getApplicationContext(), "YOUR_TAPJOY_APP_ID", "YOUR_TAPJOY_SECRET_KEY");
    	
        setContentView(R.layout.splash);

        // The service is started before binding, so it keeps running independently of this
        // activity's binding.
        startService(new Intent(this, LocalService.class));
        
        connection = new ServerConnection(this);
        connection.bind();
        
        // Setup the views
        this.setupViews();

        // The views are looked up before the load task starts.
        this.progressBar = (ProgressBar)this.findViewById(R.id.progress);
        this.statusText = (TextView)this.findViewById(R.id.text);

        new SplashLoadTask(this).execute(new String[0]);

    }

    @Override
	public void onDestroy() {
		// Guarded because onDestroy can run even if onCreate failed before the connection was
		// created.
		if (connection!=null) connection.unbind();
		super.onDestroy();
	}
    
	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			connection.attach();
		}
    }
    
	private void setupViews() {
    }
    
    /**
     * Returns true only when the text parses and all three keys cast. Any exception is caught and
     * logged, and the method returns false. Null input also gives false. The keys are assigned one
     * after another, so a failed cast on A or V leaves worldList already replaced. Only text that
     * passes every step is saved.
     */
    final boolean loadConfig(String server) {
        boolean result = false;  
    	
        try
        {
        	if (server!=null) {
				Map parsed = (Map) JsonMapperHolder.getMapper().readValue(server, Map.class);

                appConfig.worldList = (List)parsed.get("W");
                appConfig.termsUrl = (String)parsed.get("A");
                appConfig.dataVersion = (Integer)parsed.get("V");

                result = true;

                saveServer(server);
        	}
        }
        catch (Exception e)
        {
    		Log.e("P",e.toString());
    		e.printStackTrace();
        }

        return result;
    }

    /**
     * Falls back to the preference saved by saveServer when the fetch yields null, so a previously
     * accepted response can be reused.
     */
    final String resolveServerUrl() {
    	String base = (String)getText(R.string.server_url);
    		
    	String server = serverApi.getText(base);
    	
    	if (server==null) server = this.getSavedServer();
    	
    	return server;	
    }

    public String getSavedServer()
    {
        // Uses this activity's private preference file. The result is null when nothing has been
        // saved.
        return this.getPreferences(Activity.MODE_PRIVATE).getString("Server", null);
    }

    public void saveServer(String newServer)
    {
        SharedPreferences settings = this.getPreferences(Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("Server", newServer);

        // commit writes synchronously on the calling thread.
        editor.commit();
    }

}
