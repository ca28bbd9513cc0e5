package com.ixlaren.android.pe.activity;

import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import com.ixlaren.android.pe.data.MessageUtil;

import java.util.Calendar;

class PollCreateClickListener implements DialogInterface.OnClickListener {
	final PollListActivity activity;
	private final DatePicker d0;
	private final DatePicker d1;
	private final EditText maxVotesInput;
	private final EditText topicInput;
	private final EditText contentInput;
	PollCreateClickListener(
			PollListActivity activity,
			DatePicker d0, DatePicker d1,
			EditText maxVotesInput,
			EditText topicInput, EditText contentInput) {
		this.activity = activity;
		this.d0 = d0;
		this.d1 = d1;
		this.maxVotesInput = maxVotesInput;
		this.topicInput = topicInput;
		this.contentInput = contentInput;
	}
	public void onClick(DialogInterface dialog, int which) {
		final Calendar cal0 = Calendar.getInstance();
		final Calendar cal1 = Calendar.getInstance();
		
		// Both dates start at local midnight, milliseconds included.
		cal0.set(
				d0.getYear(), d0.getMonth(), d0.getDayOfMonth(),
				0, 0, 0);
		cal0.set(Calendar.MILLISECOND, 0);
		cal1.set(
				d1.getYear(), d1.getMonth(), d1.getDayOfMonth(),
				0, 0, 0);
		cal1.set(Calendar.MILLISECOND, 0);
		
		try {
			int v = Integer.valueOf(maxVotesInput.getText().toString());
			// Votes are clamped to 0..1000, e.g. 5000 becomes 1000 and -3 becomes 0. Empty or
			// non-numeric input shows the exception text and nothing is sent.
			v = Math.max(0, Math.min(1000, v));
			activity.sendAddPoll(
					activity.editId, topicInput.getText().toString(), contentInput.getText().toString(),
					v,
					cal0.getTimeInMillis(), cal1.getTimeInMillis());
		} catch (NumberFormatException e) {
			MessageUtil.makeToast(activity, e.toString(), Toast.LENGTH_SHORT)
				.show();
		}
	}
	
}
