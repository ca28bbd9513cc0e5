/*
 * Owns the EventThread that consumes result messages; it starts the thread on construction and
 * stops it through the same queue the thread reads.
 */
package com.ixlaren.android.pe.net;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

public class NetworkManager {
	
	private final EventThread worker;
	private final RequestQueue queue;
	private final RequestManager sink;
	public final ServerMessageHandler listener;
	
	public NetworkManager(Context context, RequestQueue getQueue, RequestQueue rq, 
						RequestManager sink, ServerMessageHandler listener) 
	{
		this.queue = rq;
		this.sink = sink;
		this.listener = listener;
		worker = new EventThread(context, getQueue, rq, this.sink, this.listener);
		worker.start();
	}
	
	public void stop()
	{
		// Pending messages are cleared before the exit is queued, so the exit is not stuck behind
		// a backlog; join then waits for the thread to end.
		queue.clearQueue();
		queue.sendExit();		
		try {
			worker.join();
		} catch (Exception e) {
			Log.e("P", e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * The event thread's notifier and the listener both receive the handler.
	 */
	public void setHandler(Handler handler)
	{
		this.worker.ui = new UiNotifier(handler);		
		this.listener.setHandler(handler);
	}
}
