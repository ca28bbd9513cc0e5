package com.ixlaren.android.pe.data;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.ixlaren.android.pe.net.LocalBinder;

class ServiceConnectionListener implements ServiceConnection
{
    final ServerConnection owner;

    ServiceConnectionListener(ServerConnection parent)
    {
        owner = parent;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
        // Order matters: the pending server pick goes first, then the handler is attached, then
        // send(null) drains the queued requests without adding new params.
        owner.service = ((LocalBinder)service).getService();
        owner.selectServer(owner.pendingServerUrl);
        owner.pendingServerUrl = null;

        owner.attach();
        owner.send(null);
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
        // With service null again, later sends and server picks are buffered until the next connection.
        owner.service = null;
    }
}
