/*
 * Entry activity with no screen of its own. When there is no active session, or the intent names a
 * server key other than the session's worldKey, it resets PlayerState and restarts SplashActivity,
 * passing on the intent's extras. Either way it then finishes.
 */
package com.ixlaren.android.pe.activity;

import android.content.Intent;
import android.os.Bundle;

import com.ixlaren.android.pe.data.PlayerState;

/**
 * For initializing <br>
 * 初始化
 * 
 */
public class DummyActivity extends MyActivity
{
    private final PlayerState gameSession = PlayerState.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        String serverKey = getIntent().getStringExtra("com.ixlaren.android.pe.server");
        // A missing server key never forces a reset on its own.
        if (!gameSession.active || ((serverKey != null) && !serverKey.equals(gameSession.worldKey)))
        {
        	PlayerState.reset();

            Intent splash = new Intent(this, SplashActivity.class);
            splash.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            splash.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (getIntent().getExtras() != null)
            {
                splash.putExtras(getIntent().getExtras());
            }
            startActivity(splash);
        }
        finish();
    }
}
