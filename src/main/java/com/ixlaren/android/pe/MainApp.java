/*
 * Creates the PlayerState instance with this Application as context on start, then starts
 * LocalService; onTerminate stops the service. Static fields hold a running flag and one UI
 * listener shared across the process, and callers set and clear both.
 */
package com.ixlaren.android.pe;

import android.app.Application;
import android.content.Intent;

import com.ixlaren.android.pe.data.PlayerState;
import com.ixlaren.android.pe.net.LocalService;
import com.ixlaren.android.pe.net.UiNotifier;

public class MainApp extends Application
{
    private static boolean running;
    private static UiNotifier listener;

    public static void setListener(UiNotifier l)
    {
        listener = l;
    }

    public static boolean isRunning()
    {
        return running;
    }

    public static void setRunning() 
    {
        running = true;
    }

    public static void clearRunning() 
    {
        running = false;
    }
    
    /**
     * Does nothing until a listener has been set. Only one listener is kept, so a later
     * setListener replaces the earlier one.
     */
    public static void refreshListener()
    {
        if( listener != null ) listener.refresh();
    }

    @Override
    public void onCreate() 
    {
        super.onCreate();
        PlayerState.getInstance(this);
        startService(new Intent(this, LocalService.class));
    }
    
    @Override
    public void onTerminate()
    {                       
        stopService(new Intent(this, LocalService.class));
        super.onTerminate();
    }
}
