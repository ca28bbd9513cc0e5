/*
 * Reads the poll form when its dialog button is pressed and sends it through the poll list
 * activity. Start and end come from two date pickers as epoch milliseconds at local midnight. The
 * vote limit is parsed from text and clamped. If the limit is not a number, the exception text is
 * shown as a toast and nothing is sent.
 */
package com.ixlaren.android.pe.activity;

import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import com.ixlaren.android.pe.data.MessageUtil;

import java.util.Calendar;

class PollCreateClickListener implements DialogInterface.OnClickListener {
	final PollListActivity activity;
	private final DatePicker startPicker;
	private final DatePicker endPicker;
	private final EditText maxVotesInput;
	private final EditText topicInput;
	private final EditText contentInput;
	PollCreateClickListener(
			PollListActivity activity,
			DatePicker startPicker, DatePicker endPicker,
			EditText maxVotesInput,
			EditText topicInput, EditText contentInput) {
		this.activity = activity;
		this.startPicker = startPicker;
		this.endPicker = endPicker;
		this.maxVotesInput = maxVotesInput;
		this.topicInput = topicInput;
		this.contentInput = contentInput;
	}
	public void onClick(DialogInterface dialog, int which) {
		// Calendar.getInstance starts at the current moment, so every field down to milliseconds
		// is overwritten below.
		final Calendar start = Calendar.getInstance();
		final Calendar end = Calendar.getInstance();
		
		// Both dates start at local midnight, milliseconds included.
		start.set(
				startPicker.getYear(), startPicker.getMonth(), startPicker.getDayOfMonth(),
				0, 0, 0);
		start.set(Calendar.MILLISECOND, 0);
		end.set(
				endPicker.getYear(), endPicker.getMonth(), endPicker.getDayOfMonth(),
				0, 0, 0);
		end.set(Calendar.MILLISECOND, 0);
		
		try {
			// Integer.valueOf throws on empty text or on anything that is not a decimal int,
			// including values outside the int range.
			int maxVotes = Integer.valueOf(maxVotesInput.getText().toString());
			// Clamps the limit to 0 through 1000; for example, 1500 becomes 1000 and -3 becomes 0.
			maxVotes = Math.max(0, Math.min(1000, maxVotes));
			// activity.editId is read at click time and passed as the first argument beside the
			// form values.
			activity.sendAddPoll(
					activity.editId, topicInput.getText().toString(), contentInput.getText().toString(),
					maxVotes,
					start.getTimeInMillis(), end.getTimeInMillis());
		} catch (NumberFormatException e) {
			MessageUtil.makeToast(activity, e.toString(), Toast.LENGTH_SHORT)
				.show();
		}
	}
	
}
