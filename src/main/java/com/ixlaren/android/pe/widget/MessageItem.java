package com.ixlaren.android.pe.widget;

/**
 * One message for a MessageBar, holding its text, the levels it goes from and to, its time and
 * duration.
 */
class MessageItem {
	public String text;
	public int fromLevel;
	public int toLevel;
	public long time;
	public long duration;
	final MessageBar bar;

	public MessageItem(MessageBar messagebar, String text, int fromLevel, int toLevel, long time,
			long duration) {
		super();
		this.bar = messagebar;
		this.text = text;
		this.fromLevel = fromLevel;
		this.toLevel = toLevel;
		this.time = time;
		this.duration = duration;
	}
}
