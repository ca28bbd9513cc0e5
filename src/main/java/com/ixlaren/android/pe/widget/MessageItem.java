package com.ixlaren.android.pe.widget;

/**
 * One message for a MessageBar, holding its text, priority, type, time and duration.
 */
class MessageItem {
	public String text;
	public int priority;
	public int type;
	public long time;
	public long duration;
	final MessageBar bar;

	public MessageItem(MessageBar messagebar, String text, int priority, int type, long time,
			long duration) {
		super();
		this.bar = messagebar;
		this.text = text;
		this.priority = priority;
		this.type = type;
		this.time = time;
		this.duration = duration;
	}
}
