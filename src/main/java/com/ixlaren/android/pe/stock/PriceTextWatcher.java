/*
 * Keeps three labels in step with a price field and a quantity field of a StockInfoActivity: the
 * price, the quantity and their product as the total. It registers itself on the price field. The
 * quantity field and its two buttons are handed to RepeatNumberEditor. Every call to onTextChanged
 * reads both fields again, so the labels never depend on earlier input.
 */
package com.ixlaren.android.pe.stock;

import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixlaren.android.pe.data.PlayerState;
import com.ixlaren.android.pe.activity.RepeatNumberEditor;

/**
 * 监听股票价格框的文本变化，并结合对应的数量框更新价格、数量和总额标签。
 */
class PriceTextWatcher extends RepeatNumberEditor
{
	final StockInfoActivity activity;

	private EditText priceInput= null;
	private EditText quantityInput= null;
	private TextView priceLabel;
	private TextView quantityLabel;
	private TextView totalLabel;

	PriceTextWatcher(StockInfoActivity stockInfoActivity, EditText priceEdit, EditText quantityEdit, ImageButton increaseButton, ImageButton decreaseButton, TextView priceText, TextView quantityText, TextView totalText)
	{
		// The quantity field and its increase and decrease buttons go to the superclass; the price
		// field is only watched through the listener added below.
		super(quantityEdit, increaseButton, decreaseButton, null);
		activity= stockInfoActivity;
		priceEdit.addTextChangedListener(this);
		priceInput= priceEdit;
		quantityInput= quantityEdit;
		priceLabel= priceText;
		quantityLabel= quantityText;
		totalLabel= totalText;
	}

	/**
	 * 读取两个EditText的数值，然后填充到标签中
	 */
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		// The quantity is parsed fresh on each change and widened to long before it is multiplied.
		long quantity= PlayerState.parseNumber(quantityInput.getText().toString()).longValue();
		double price= 0.0D;
		// An empty or unparsable price leaves 0.0, so the labels show a zero price and a zero
		// total instead of failing.
		try
		{
			price= Double.parseDouble(priceInput.getText().toString());
		}
		catch (Exception exception)
		{
		}
		priceLabel.setText(activity.priceFormat.format(price));
		quantityLabel.setText(String.valueOf(quantity));
		// For example, price text 12.5 with quantity 4 gives a total of 50, formatted with
		// totalFormat.
		totalLabel.setText(activity.totalFormat.format(price * quantity));
	}
}
