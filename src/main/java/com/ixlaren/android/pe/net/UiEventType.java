/*
 * Kinds of UI event, sent by ordinal under the bundle key "type", so reordering the constants
 * changes those codes.
 */
package com.ixlaren.android.pe.net;

public enum UiEventType {
	ALERT,
	RETRY,
	TOAST,
	NOTIFY,
	VIEW,
	PROGRESS_DIALOG,
	PROGRESS_SHOW,
	PROGRESS_HIDE,
	REFRESH, 
	INPUT
}
