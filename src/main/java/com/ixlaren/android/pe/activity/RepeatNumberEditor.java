/*
 * Binds a numeric EditText to optional increment, decrement and toggle views and keeps its text
 * within a set range. A tap steps by one. A long press sets holdDirection and starts a Handler
 * loop that steps with a growing size until the click on release sets holdDirection back to 0.
 * Every text change, typed or set by these steps, passes through afterTextChanged, which clamps
 * the value to the range and drops a leading zero.
 */
package com.ixlaren.android.pe.activity;

import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.ixlaren.android.pe.data.PlayerState;

/**
 * 可上调节或下调节的数字输入框控件
 */
public class RepeatNumberEditor extends Handler implements TextWatcher {
	
	private long minValue;
	/**
	 * Stays 0 until setRange is called, so until then any positive entry is clamped down to 0.
	 */
	long maxValue;

	EditText editText;
	/**
	 * 0 when idle; otherwise its sign is the direction and its size the step the next repeat
	 * applies.
	 */
	int holdDirection = 0;

	View.OnClickListener incrementClick = new NumberIncrementClickListener(this);
	View.OnClickListener decrementClick = new NumberDecrementClickListener(this);
	View.OnClickListener toggleClick = new NumberToggleClickListener(this);
	View.OnLongClickListener incrementLongClick = new NumberIncrementLongClickListener(this);
	View.OnLongClickListener decrementLongClick = new NumberDecrementLongClickListener(this);

	/**
	 * Registers itself as the text watcher; any of the three views may be null and is then
	 * skipped.
	 */
	public RepeatNumberEditor(EditText editText, Button increment, Button decrement, ImageView toggle) {
		this.editText = editText;
		this.editText.addTextChangedListener(this);
		
		if (increment != null) {
			increment.setOnClickListener(this.incrementClick);
			increment.setOnLongClickListener(this.incrementLongClick);
		}
		if (decrement != null) {
			decrement.setOnClickListener(this.decrementClick);
			decrement.setOnLongClickListener(this.decrementLongClick);
		}
		if (toggle != null) {
			toggle.setOnClickListener(this.toggleClick);
		}

	}
	/**
	 * Same wiring as the Button overload, for image buttons.
	 */
	public RepeatNumberEditor(EditText editText, ImageButton increment, ImageButton decrement, ImageView toggle) {
		this.editText = editText;
		this.editText.addTextChangedListener(this);
		
		if (increment != null) {
			increment.setOnClickListener(this.incrementClick);
			increment.setOnLongClickListener(this.incrementLongClick);
		}
		if (decrement != null) {
			decrement.setOnClickListener(this.decrementClick);
			decrement.setOnLongClickListener(this.decrementLongClick);
		}
		if (toggle != null) {
			toggle.setOnClickListener(this.toggleClick);
		}

	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before,
			int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		final Number myValue = PlayerState.parseNumber(s.toString());
		// Above the maximum the whole text becomes the maximum, e.g. max 50 turns "75" into "50".
		if (myValue.longValue() > this.maxValue) {
			String limitValue = String.valueOf(this.maxValue);
			s.replace(0, s.length(), limitValue);
		} else if (myValue.longValue() < this.minValue) {
			// With a minimum of 0, a value below it empties the field rather than showing "0".
			if (this.minValue == 0) {
				s.clear();
			} else {
				String limitValue = String.valueOf(this.minValue);
				s.replace(0, s.length(), limitValue);
			}
		} else if (s.length() > 0 && s.charAt(0) == '0') {
			s.delete(0, 1);
		}

	}
	/**
	 * 修改输入框数值
	 * 
	 * @param addNum 要增加的数值(负数为减去)
	 */
	void adjustBy(int addNum) {
		// A disabled field ignores steps, including those from the repeat loop.
		if (this.editText.isEnabled()) {
			// Parsed, stepped and written back; afterTextChanged then clamps the new text.
			int value = PlayerState.parseNumber(this.editText.getText().toString()).intValue();
			value += addNum;
			this.editText.setText(String.valueOf(value));
		}
	}
	/**
	 * The first repeat step comes 100 ms after the long press.
	 */
	final void startRepeat() {
		scheduleRepeat(100);
	}
	public long getValue() {
		return PlayerState.parseNumber(this.editText.getText().toString()).longValue();
	}
	public void setValue(long value) {
		this.editText.setText(String.valueOf(value));
	}
	/**
	 * Negative bounds become 0, e.g. (-5, 20) gives 0..20; the current text is checked again only
	 * on its next change.
	 */
	public void setRange(long min, long max) {
		this.minValue = Math.max(0, min);
		this.maxValue = Math.max(0, max);
	}
	public void scheduleRepeat(long delay) {
		// Drops any pending step first so only one is ever queued; nothing is queued when
		// holdDirection is 0.
		removeMessages(0);
		if (this.holdDirection != 0) {
			sendMessageDelayed(obtainMessage(0), delay);
		}
	}
	@Override
	public void handleMessage(Message msg) {
		if (this.editText.isEnabled() && this.holdDirection != 0) {
			// The next step is queued before this one is applied, keeping a 100 ms rhythm.
			startRepeat();
			adjustBy(this.holdDirection);
			// The step grows by 2 each tick: holding increment adds 1, 3, 5, 7, so after n ticks
			// the value has risen by n squared, e.g. 16 after 4 ticks.
			this.holdDirection += this.holdDirection > 0 ? 2 : -2;
		}
	}
}
