/*
 * Performs one encrypted POST on its own thread and reports the outcome to the result queue. A
 * reply becomes a RECV message; a failure becomes an ERROR message only when retry is set and is
 * otherwise dropped. Progress is shown when the post starts and hidden only when the dispatcher's
 * shared count of running posts drops to zero.
 */
package com.ixlaren.android.pe.net;

import java.util.Map;

class RequestThread extends Thread {
	
	private HttpTransport		transport;
	private RequestQueue 	queue;
	private UiNotifier 		ui;
	private RequestDispatcher dispatcher;
	private String			url;
	@SuppressWarnings("rawtypes")
	private Map  			request;
	private final boolean retry;

	@SuppressWarnings("rawtypes")
	public RequestThread(HttpTransport transport, RequestQueue queue, UiNotifier ui, RequestDispatcher dispatcher,   
			String url, Map request, boolean retry) {
		this.transport = transport;
		this.queue  = queue;
		this.ui 	  = ui;
		this.dispatcher = dispatcher;
		this.url   = url;
		this.request = request;
		this.retry = retry;
	}
	
    @SuppressWarnings("rawtypes")
	@Override
	public void run() {
		dispatcher.activeCount.incrementAndGet();
		if (ui != null)
		{
			ui.showProgress();
		}
		Map response = transport.postJson(url, request);
		if(response != null)
		{
			queue.enqueue(RequestType.RECV, url, request, response, retry);
		}
		else
		{
			if (retry)
				queue.enqueue(RequestType.ERROR, url, request, null, retry);
		}
		// With two posts running, the count goes from 2 to 1 when the first ends, leaving progress
		// up, and from 1 to 0 when the second ends, which hides it.
		int activeCount = dispatcher.activeCount.decrementAndGet();
		if (ui != null)
		{
			if (activeCount == 0)
			{
				ui.hideProgress();
			}
		}
		// The fields are cleared so the finished thread object holds no references to the
		// transport, queue or request data.
		transport = null;
		queue = null;
		ui = null;
		dispatcher = null;
		url = null;
		request = null;
	}
}
