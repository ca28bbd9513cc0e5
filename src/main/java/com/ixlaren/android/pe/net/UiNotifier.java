/*
 * Turns UI requests from worker threads into Messages sent to an Android Handler, which delivers
 * them on the handler's thread. Each message carries a Bundle whose "type" entry is a UiEventType
 * ordinal, plus event-specific keys such as "title", "text", "url" or "view". With a null handler
 * every method does nothing, which is how EventThread's default notifier stays silent.
 */
package com.ixlaren.android.pe.net;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class UiNotifier {
	/**
	 * May be null; each method checks it before building a message.
	 */
	private final Handler handler;
		
	public UiNotifier(Handler handler)
	{
		this.handler = handler;
	}
	
	public void showProgress()
	{
		if (handler != null)
		{
			Message message = handler.obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putInt("type", UiEventType.PROGRESS_SHOW.ordinal());
			message.setData(bundle);
			handler.sendMessage(message);
		}
	}
	
	/**
	 * Asks the receiver to show the layout with the given id, with the "finish" flag passed along
	 * as a boolean.
	 */
	public void showView(int layoutId, boolean finish)
	{
		if (handler != null)
		{
			Message message = handler.obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putInt("type", UiEventType.VIEW.ordinal());
			bundle.putInt("view", layoutId);
			bundle.putBoolean("finish", finish);
			message.setData(bundle);
			handler.sendMessage(message);
		}
	}

	public void showToast(String message)
	{
		if (handler != null)
		{
			Message msg = handler.obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putInt("type", UiEventType.TOAST.ordinal());
			bundle.putString("text", message);
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}

	public void showAlert(String title, String message)
	{
		if (handler != null)
		{
			Message msg = handler.obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putInt("type", UiEventType.ALERT.ordinal());
			bundle.putString("title", title);
			bundle.putString("text", message);
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * Besides the title and text, the target url and the request JSON are included, so the
	 * receiver has what it needs to resend the request.
	 */
	public void showRetry(String title, String msg, String url, String req)
	{
		if (handler != null)
		{
			Message message = handler.obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putInt("type", UiEventType.RETRY.ordinal());
			bundle.putString("title", title);
			bundle.putString("text", msg);
			bundle.putString("url", url);
			bundle.putString("req", req);
			message.setData(bundle);
			handler.sendMessage(message);
		}
	}

	public void hideProgress()
	{
		if (handler != null)
		{
			Message message = handler.obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putInt("type", UiEventType.PROGRESS_HIDE.ordinal());
			message.setData(bundle);
			handler.sendMessage(message);
		}
	}
	
	/**
	 * Uses the same keys as an alert, "title" and "text", but is tagged INPUT.
	 */
	public void showInput(String title, String msg)
	{
		if (handler != null)
		{
			Message message = handler.obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putInt("type", UiEventType.INPUT.ordinal());
			bundle.putString("title", title);
			bundle.putString("text", msg);
			message.setData(bundle);
			handler.sendMessage(message);
		}
	}
	
	/**
	 * Sends a REFRESH event with no data beyond its type.
	 */
	public void refresh()
	{
		if (handler != null)
		{
			Message message = handler.obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putInt("type", UiEventType.REFRESH.ordinal());
			message.setData(bundle);
			handler.sendMessage(message);
		}
	}
}
