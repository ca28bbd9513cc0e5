package com.ixlaren.android.pe.data;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import com.ixlaren.android.pe.net.LocalService;
import com.ixlaren.android.pe.net.RequestQueue;
import com.ixlaren.android.pe.net.UiNotifier;

import java.util.Map;

/**
 * Sends to LocalService once bound. Until then, server picks and parameter maps are held here and passed
 * on when the connection arrives.
 */
public class ServerConnection
{
    private UiNotifier notifier = null;
    private DialogMessageHandler messageHandler = null;

    LocalService service = null;

    private RequestQueue requests = new RequestQueue();
    private final Context context;
    String pendingServerUrl = null;

    private ServiceConnection connection = new ServiceConnectionListener(this);

    public ServerConnection(Context ctx)
    {
        context = ctx;
        messageHandler = new DialogMessageHandler(context);
        notifier = new UiNotifier(messageHandler);
    }

    public boolean attach()
    {
        boolean bound = false;
        if (service != null)
        {
            service.attachHandler(messageHandler);
            messageHandler.setService(service);
            bound = true;
        }
        return bound;
    }

    /**
     * Without a service, the server URL is kept for later and false is returned; a later call replaces
     * an earlier pending one. With a bound service, a null URL sends nothing.
     */
    public boolean selectServer(String serverUrl)
    {
        boolean sent = false;
        if (service != null)
        {
            if (serverUrl != null)
            {
                service.selectServer(serverUrl);
                service.flushRequests();
                sent = true;
            }
        }
        else
        {
            pendingServerUrl = serverUrl;
        }
        return sent;
    }

    public boolean send(Map params)
    {
        boolean sent = false;
        if (service != null)
        {
            // Queued requests go first, in queue order, so earlier sends reach the service before
            // these params.
            while (requests.getSize() > 0)
            {
                service.sendParams(requests.takeRequest());
            }

            if (params != null)
                service.sendParams(params);

            sent = true;
        }
        else
        {
            // The map is queued even when params is null.
            requests.enqueueMap(params);
        }

        return sent;
    }

    public boolean bind()
    {
        // Flags 0 do not start the service. onServiceConnected only fires once the service is
        // running, and MainApp.onCreate starts it.
        return context.bindService(new Intent(context, LocalService.class), connection, 0);
    }

    public void unbind()
    {
        context.unbindService(connection);
        // Cleared so that later sends queue up instead of reaching an unbound service.
        service = null;
    }
}
