/*
 * Runs a consumer loop that takes message maps from the result queue and acts on each by its "act"
 * code. Received responses go to the listener and then to the request manager, failures raise a
 * retry dialog through the UI notifier, and an exit message ends the loop. The ui field starts
 * with a null handler, so dialogs are dropped until a real handler is set from outside.
 */
package com.ixlaren.android.pe.net;

import android.content.Context;
import android.util.Log;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.JsonMapperHolder;

import java.util.Map;

class EventThread extends Thread {
	
	private final Context context;
	private final RequestQueue queue;
	private final ServerMessageHandler listener;
	private final RequestManager sink; 
	public  UiNotifier ui;
	
	/**
	 * run reads only from inqueue; sink and listener must be non-null because every RECV message
	 * calls both.
	 */
	public EventThread(Context context, RequestQueue getQueue, RequestQueue inqueue, 
					RequestManager sink, ServerMessageHandler listener) {
		this.context = context;
		this.queue = inqueue;
		this.sink = sink;
		this.listener = listener;
		ui = new UiNotifier(null);
	}
	
    @SuppressWarnings("rawtypes")
    private boolean dispatchMessage(Map m)
    {
    	if (m == null)
    	{
    		return false;
    	}
    	else
    	{  		    		
    		// These defaults let the catch block build a retry dialog even when reading the map
    		// fails early.
    		Integer action = 0;
    		String   url = "";
    		String   jreq = "";
    		Map  res = null;
    		Map  req = null;
    		try
    		{
	    		action = (Integer)(m.get("act"));
	    		url = (String)(m.get("url"));

	    		req = (Map)(m.get("req"));	

    			res = (Map)(m.get("res"));	    		
	    		
	    		// The request is serialized before the action is checked, so an ERROR or a later
	    		// exception can hand the JSON text to the retry dialog.
	    		jreq = JsonMapperHolder.getMapper().writeValueAsString(req);
	    		// action is unboxed here, so a message with no "act" entry throws and is handled
	    		// as a connection error below.
	    		if (action == RequestType.RECV.ordinal())
	    		{
	    			listener.handleResponse(req, res);
	    			sink.handleResponse(req, res);			
	    		}
	    		else if (action == RequestType.ERROR.ordinal())
	    		{
	    			CharSequence cmsg = context.getText(R.string.err_conn);
	    			String msg = cmsg.toString();
	    			cmsg = context.getText(R.string.err_conn_title);
	    			String title = cmsg.toString();
	    			ui.showRetry(title, msg, url, jreq);
	    		}
	    		else if (action == RequestType.EXIT.ordinal())
	    		{
	    			// Returning false is the only way the run loop ends normally.
	    			return false;
	    		}
	    		else {
	    			Log.e("P", "undefined update method");
	    		}
    		}
	    	catch(Exception e)
	    	{
				Log.e("P", e.toString());
				e.printStackTrace();
				CharSequence cmsg = context.getText(R.string.err_conn);
				String msg = cmsg.toString();
				cmsg = context.getText(R.string.err_conn_title);
				String title = cmsg.toString();
    			// On any failure progress is hidden first, then the retry dialog shows whatever
    			// url and JSON were read before the error.
    			ui.hideProgress();
				ui.showRetry(title, msg, url, jreq);
	    	}
    	}
    	return true;
    }
    
    @SuppressWarnings("rawtypes")
	@Override
	public void run() {
		boolean go = true;
		while (go)
		{
			try
			{
				Map msg = queue.takeRequest();
				go = dispatchMessage(msg);
			}
			catch(Exception e)
			{
				Log.e("P", e.toString());
				e.printStackTrace();
				break;
			}
		}
	}
}
