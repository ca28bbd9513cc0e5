/*
 * Holds a FIFO of request maps in a LinkedBlockingQueue. Producers add entries with the keys act
 * (the RequestType ordinal), url, req, res and retry, and a consumer blocks in takeRequest until
 * one arrives. enqueue drops an entry equal to one already waiting, while enqueueMap adds a map
 * without that check.
 */
package com.ixlaren.android.pe.net;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public class RequestQueue
{
  private LinkedBlockingQueue queue;

  public RequestQueue()
  {
    queue = new LinkedBlockingQueue();
  }

  /**
   * Blocks until an entry is available; if interrupted, it logs and returns null.
   */
  public Map takeRequest()
  {
	Map request = null;
	try
	{
      request = (Map) queue.take();
    }
    catch (Exception e)
    {
      Log.e("P", e.toString());
      e.printStackTrace();
    }
    return request;
  }
  
  public void enqueue(RequestType action, String url, Map args, Map ret, boolean resend)
  {
    try
    {
      HashMap todo = new HashMap();
      todo.put("act", action.ordinal());
      todo.put("url", url);
      todo.put("req", args);
      todo.put("res", ret);
      todo.put("retry", resend);
      
      // skip requests that are already queued
      boolean matches = false;
      synchronized (queue)
      {
        Iterator it = queue.iterator();
        while (it.hasNext())
        {
          Map compare = (Map)it.next();
          // HashMap equality compares all five entries, so the same url with different args or a
          // different retry flag is still queued.
          if (todo.equals(compare))
            matches = true;
        }
      }
        
      if (!matches)
        queue.put(todo);
    }
    catch (Exception e)
    {
      Log.e("P", e.toString());
      e.printStackTrace();
    }
  }

  public void enqueue(RequestType action, String url, Map args, boolean resend)
  {
    enqueue(action, url, args, null, resend);
  }

  public void enqueueMap(Map todo)
  {
    try
    {
	  queue.put(todo);
    }
    catch (Exception e)
    {
      Log.e("P", e.toString());
      e.printStackTrace();
    }
  }
  
  public void clearQueue()
  {
	queue.clear();
  }
  
  public int getSize()
  {
	return queue.size();
  }
  
  public void sendExit()
  {
    enqueue(RequestType.EXIT, "", null, false);
  }
}
