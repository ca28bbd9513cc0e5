package com.ixlaren.android.pe.stock;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.activity.MyActivity;
import com.ixlaren.android.pe.data.PlayerState;
import com.ixlaren.android.pe.data.ServerConnection;
import com.ixlaren.android.pe.widget.StockView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Locale;

/**
 * One stock, given by the "ID" extra: its price and volume chart (reply "SM"), a buy panel and a
 * sell panel to place an order, and a settle button for this stock's open order.
 */
public class StockInfoActivity extends MyActivity implements View.OnClickListener
{
	/** Stock types ("TY") that the market tabs list: troops, and three kinds of items. */
	public static final int TYPE_TROOP= 0;
	public static final int TYPE_ITEM_1= 1;
	public static final int TYPE_ITEM_2= 2;
	public static final int TYPE_ITEM_3= 3;

	final PlayerState playerState= PlayerState.getInstance();
	private ServerConnection apiClient;
	String stockId;
	boolean buyMode= true;
	EditText buyPriceInput;
	EditText sellPriceInput;
	EditText buyNumberInput;
	EditText sellNumberInput;
	/** The allowed price band from "SM"; 0 while unknown. */
	double minPrice;
	double maxPrice;
	/** Prices are written back into the price fields, so they carry no grouping. */
	DecimalFormat priceFormat= new DecimalFormat("0.########", new DecimalFormatSymbols(Locale.US));
	DecimalFormat totalFormat= new DecimalFormat("#,###.########");
	private StockView stockView;
	private View buyPanel;
	private View sellPanel;

	View.OnClickListener placeListener= new PlaceOrderListener(this);
	View.OnClickListener settleListener= new SettleClickListener(this);
	View.OnClickListener finishListener= new FinishClickListener(this);

	/**
	 * Asks for the chart and price band of this stock, answered by "SM".
	 */
	public void requestStock(String id)
	{
		Map map= new HashMap();
		map.put("OP", "SMQ");
		map.put("ID", id);
		apiClient.send(map);
	}

	/**
	 * Places an order: a positive price buys, a negative one sells (see PlaceOrderListener).
	 */
	public void placeOrder(String id, double price, int number)
	{
		Map map= new HashMap();
		map.put("OP", "SN");
		map.put("ID", id);
		map.put("P", price);
		map.put("N", number);
		map.put("CID", playerState.currentCityId);
		apiClient.send(map);
	}

	/**
	 * Settles an order with the request that cancels it on the order screen.
	 */
	public void settleOrder(long bid)
	{
		Map map= new HashMap();
		map.put("OP", "SC");
		map.put("BID", bid);
		map.put("CID", playerState.currentCityId);
		apiClient.send(map);
	}

	/**
	 * Shows the panel of the chosen mode; PlaceOrderListener reads the fields of that mode.
	 */
	private void setBuyMode(boolean buy)
	{
		buyMode= buy;
		buyPanel.setVisibility(buy ? View.VISIBLE : View.GONE);
		sellPanel.setVisibility(buy ? View.GONE : View.VISIBLE);
	}

	/**
	 * Draws the reply "SM" when it is about this stock: NA, P (price totals) and N (numbers) per
	 * period, I (index of the newest period), MIN and MAX (price band).
	 */
	private void refreshStock()
	{
		Map stock= playerState.stockInfo;
		if (stock != null && stockId != null && stockId.equals(String.valueOf(stock.get("ID"))))
		{
			setTitle(String.valueOf(stock.get("NA")));
			if (stock.get("P") != null && stock.get("N") != null)
				stockView.setData((List) stock.get("P"), (List) stock.get("N"), ((Number) stock.get("I")).intValue());
			minPrice= stock.get("MIN") != null ? ((Number) stock.get("MIN")).doubleValue() : 0.0D;
			maxPrice= stock.get("MAX") != null ? ((Number) stock.get("MAX")).doubleValue() : 0.0D;
		}
	}

	public void onClick(View view)
	{
		setBuyMode(view.getId() == R.id.btn_buy);
	}

	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		setContentView(R.layout.stockinfo);
		apiClient= new ServerConnection(this);
		stockId= getIntent().getStringExtra("ID");
		stockView= (StockView) findViewById(R.id.stock_view);
		buyPanel= findViewById(R.id.buy_panel);
		sellPanel= findViewById(R.id.sell_panel);
		buyPriceInput= (EditText) findViewById(R.id.buy_price);
		buyNumberInput= (EditText) findViewById(R.id.buy_number);
		sellPriceInput= (EditText) findViewById(R.id.sell_price);
		sellNumberInput= (EditText) findViewById(R.id.sell_number);
		PriceTextWatcher buyWatcher= new PriceTextWatcher(this, buyPriceInput, buyNumberInput, (ImageButton) findViewById(R.id.buy_plus),
				(ImageButton) findViewById(R.id.buy_minus), (TextView) findViewById(R.id.buy_price_text), (TextView) findViewById(R.id.buy_number_text),
				(TextView) findViewById(R.id.buy_total_text));
		PriceTextWatcher sellWatcher= new PriceTextWatcher(this, sellPriceInput, sellNumberInput, (ImageButton) findViewById(R.id.sell_plus),
				(ImageButton) findViewById(R.id.sell_minus), (TextView) findViewById(R.id.sell_price_text), (TextView) findViewById(R.id.sell_number_text),
				(TextView) findViewById(R.id.sell_total_text));
		// Without a range every entry would be clamped to 0. The watchers also clamp the price
		// fields, so the range leaves any price and amount as typed.
		buyWatcher.setRange(0, Integer.MAX_VALUE);
		sellWatcher.setRange(0, Integer.MAX_VALUE);
		((Button) findViewById(R.id.btn_buy)).setOnClickListener(this);
		((Button) findViewById(R.id.btn_sell)).setOnClickListener(this);
		((Button) findViewById(R.id.btn_place)).setOnClickListener(placeListener);
		((Button) findViewById(R.id.btn_settle)).setOnClickListener(settleListener);
		((Button) findViewById(R.id.btn_close)).setOnClickListener(finishListener);
		setBuyMode(true);
		refreshStock();
		requestStock(stockId);
	}

	protected void onPause()
	{
		super.onPause();
		apiClient.unbind();
	}

	protected void onResume()
	{
		super.onResume();
		apiClient.bind();
		apiClient.attach();
	}

	public void onWindowFocusChanged(boolean hasFocus)
	{
		if (hasFocus)
			refreshStock();
	}
}
