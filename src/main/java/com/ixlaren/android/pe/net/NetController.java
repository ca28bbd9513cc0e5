/*
 * Starts a RequestDispatcher on construction and stops it in order: stop empties the request
 * queue, queues an exit message that ends the dispatcher's loop, aborts any request it holds, then
 * joins the thread.
 */
package com.ixlaren.android.pe.net;

import android.os.Handler;
import android.util.Log;

public class NetController {
	
	private final RequestQueue queue;
	private RequestDispatcher worker;

	public NetController(RequestQueue rq, RequestQueue msgQueue, String userAgent) {
	
		queue = rq;
		worker = new RequestDispatcher(rq, msgQueue, userAgent);
		worker.start();
	}
	
	public void stop()
	{
		queue.clearQueue();
		queue.sendExit();
		if (worker.getRequest != null)  worker.getRequest.abort();
		if (worker.postRequest != null) worker.postRequest.abort();
		try {
			worker.join();
		} catch (InterruptedException e) {
			Log.e("P", e.toString());
			e.printStackTrace();
		}
	}
	
	public void setHandler(Handler handler)
	{
		// Only threads the dispatcher starts after this call get the new notifier.
		worker.notifier = new UiNotifier(handler);
	}
}
