/*
 * Reads the price and quantity fields for the current side of a StockInfoActivity and places an
 * order through that activity. Either field failing to parse shows its own toast and stops. A
 * parsed but nonpositive value shows a range toast instead of ordering. After either outcome, when
 * both price limits are positive, the price field is rewritten to the value clamped into those
 * limits.
 */
package com.ixlaren.android.pe.stock;

import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.MessageUtil;

class PlaceOrderListener implements View.OnClickListener
{
	final StockInfoActivity activity;

	PlaceOrderListener(StockInfoActivity stockInfoActivity)
	{
		activity= stockInfoActivity;
	}

	public void onClick(View view)
	{
		EditText priceInput;
		// buyMode picks both fields, so price and quantity always come from the same side.
		if (activity.buyMode)
			priceInput= activity.buyPriceInput;
		else
			priceInput= activity.sellPriceInput;
		EditText numberInput;
		if (activity.buyMode)
			numberInput= activity.buyNumberInput;
		else
			numberInput= activity.sellNumberInput;
		double price= 0.0D;
		int number= 0;
		try
		{
			// Any parse failure, including empty text, ends the click here before the quantity is
			// read.
			price= Double.parseDouble(priceInput.getText().toString());
		}
		catch (Exception exception)
		{
			MessageUtil.makeToast(activity, R.string.stock_invalid_price, Toast.LENGTH_SHORT).show();
			return;
		}
		try
		{
			number= Integer.parseInt(numberInput.getText().toString());
		}
		catch (Exception exception)
		{
			MessageUtil.makeToast(activity, R.string.stock_invalid_number, Toast.LENGTH_SHORT).show();
			return;
		}
		// The side travels in the sign of the price: buying at 12.5 sends 12.5, selling at 12.5
		// sends -12.5.
		if (number > 0 && price > 0.0D)
			activity.placeOrder(activity.stockId, activity.buyMode ? price : -price, number);
		else
			MessageUtil.makeToast(activity, R.string.stock_number_range, Toast.LENGTH_SHORT).show();
		// The order above has already been sent with the entered price. With limits 10 and 20,
		// entering 25 rewrites the field to 20 in priceFormat, while 15 is left as typed.
		if (activity.minPrice > 0.0D && activity.maxPrice > 0.0D)
		{
			double clamped= Math.min(Math.max(price, activity.minPrice), activity.maxPrice);
			if (clamped != price)
				priceInput.setText(activity.priceFormat.format(clamped));
		}
	}
}
