/*
 * Runs the networking pipeline as a bound service. The constructor creates a request queue and a
 * result queue; onCreate hands them to a RequestManager, ServerMessageHandler, NetController and
 * NetworkManager so they all work through the same two queues. Clients bind through LocalBinder,
 * then attach a Handler, choose a server or send parameters through the stored objects. onDestroy
 * stops them, cancels the service notification and ends the process.
 */
package com.ixlaren.android.pe.net;

import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.ixlaren.android.pe.R;

import java.util.Map;

public class LocalService extends Service
{
  public RequestManager network; 
  
  private ServerMessageHandler monitor;
  private NetController connection;
  private NetworkManager dispatcher;
  
  /**
   * Created in the constructor so both queues exist before onCreate passes them to the workers.
   */
  private RequestQueue requestQueue;
  private RequestQueue resultQueue;

  private NotificationManager notifier;

  // Binder given to clients
  private final IBinder binder = new LocalBinder(this);

  public LocalService() 
  {
	requestQueue = new RequestQueue();
	resultQueue = new RequestQueue();
  }
  
  // the "encode" resource if set, otherwise the package's version name
  public static String getAppVersionName(Context context, Class c) 
  {
	String version = "";
	try
	{
	  version = context.getString(R.string.encode);
      // An empty encode string falls back to the versionName of the package holding class c; any
      // exception leaves the result empty.
      if (version.length() == 0)
      {
        String packageName = new ComponentName(context, c).getPackageName();
        version = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
      }
    }
    catch (Exception e)
    {
      Log.e("P", e.toString());
      e.printStackTrace();
    }
    return version;
  }
  
  public void flushRequests()
  {
	network.flush();
  }
  
  /**
   * Valid only after onCreate, since dispatcher and connection stay null until then.
   */
  public synchronized void attachHandler(Handler mHandler)
  {
	dispatcher.setHandler(mHandler);
	connection.setHandler(mHandler);
  }
  
  public void selectServer(String serverUrl)
  {
    network.selectServer(serverUrl);
  }
  
  public void sendParams(Map map)
  {
	network.send(map, true, null);
  }

  @Override
  public IBinder onBind(Intent intent)
  {
	return binder;
  }

  @Override
  public void onCreate()
  {
	notifier = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

	network = new RequestManager(requestQueue);
	monitor = new ServerMessageHandler(resultQueue, this, network);
    connection = new NetController(requestQueue, resultQueue, getAppVersionName(this, getClass()));
    dispatcher = new NetworkManager(this, requestQueue, resultQueue, network, monitor);
  }

  @Override
  public void onDestroy()
  {
	dispatcher.stop();
	connection.stop();
	network.shutdown();
	
	// Cancel the persistent notification.
	notifier.cancel(R.string.local_service_started);
	System.exit(0);
  }
}
