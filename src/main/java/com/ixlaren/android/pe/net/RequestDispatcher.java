/*
 * Takes request maps from the request queue one at a time and starts a daemon RequestThread for
 * each POST, so posts run in parallel while this loop keeps reading. A GET starts nothing, and an
 * exit message or a null map ends the loop. Each thread captures the notifier current when it is
 * created and shares activeCount with the other threads.
 */
package com.ixlaren.android.pe.net;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

class RequestDispatcher extends Thread {
	
    HttpGet getRequest = null;	    
    HttpPost postRequest = null;	    
	UiNotifier notifier = null;
	/**
	 * Each RequestThread increments this and decrements it again; zero means no post is in flight.
	 */
	final AtomicInteger activeCount = new AtomicInteger();
	private final HttpTransport transport;
	private final RequestQueue requestQueue;
	private final RequestQueue resultQueue;
	
	public RequestDispatcher(RequestQueue requestQueue, RequestQueue resultQueue, String userAgent)
	{
		transport = new HttpTransport(userAgent);
		this.requestQueue = requestQueue;
		this.resultQueue = resultQueue;
	}
	
    private boolean dispatch(@SuppressWarnings("rawtypes") Map m)
    {
    	if (m == null)
    	{
    		return false;
    	}
    	else
    	{  	
    		Thread thread = null;
    		Integer  action = 0;
    		String   url = "";
    		Map      req = null;
    		Boolean retry = false;

    		// Comparing action with an ordinal unboxes it, and a POST unboxes "retry" into the
    		// thread's boolean parameter, so a missing entry throws and ends this run loop.
    		action = (Integer)(m.get("act"));
    		url   = (String)(m.get("url"));
    		req   = (Map)(m.get("req"));
    		retry = (Boolean)(m.get("retry"));
    		if (action == RequestType.POST.ordinal())
    		{               			    
    			thread = new RequestThread(transport, resultQueue, notifier, this, url, req, retry);
    		}
    		else if (action == RequestType.GET.ordinal())
    		{
    			// GET requests start no thread
    		}
    		else if (action == RequestType.EXIT.ordinal())
    		{
    			return false;
    		}
    		else {
    			Log.e("P", "undefined http method");
    		}
    		if (thread != null)
    		{
    			// As daemon threads, posts still running do not keep the process alive.
    			thread.setDaemon(true);
    			thread.start();
    		}
    	}
    	return true;
    }

    @Override
	public void run() {
		boolean go = true;
		while (go)
		{
			@SuppressWarnings("rawtypes")
			Map req = requestQueue.takeRequest();
			go = dispatch(req);
		}
	}

}
