/*
 * Shows one trade order, looked up in the player state by the ID extra, and offers cancel and
 * close buttons. bindViews finds the views once during onCreate. refreshOrder refills them on
 * every resume and whenever the window regains focus, so changes to the cached order show without
 * recreating the screen. Cancelling sends an SC request with the order and the current city, then
 * finishes. The cancel button is hidden unless the ACTIVE extra is true.
 */
package com.ixlaren.android.pe.stock;

import android.app.Activity;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.PlayerState;
import com.ixlaren.android.pe.data.ServerConnection;
import com.ixlaren.android.pe.activity.MyActivity;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TradeInfoActivity extends MyActivity
{
	private final PlayerState playerState= PlayerState.getInstance();
	private ServerConnection apiClient;
	/**
	 * Set from the ID extra in onCreate; CancelOrderClickListener reads it directly.
	 */
	long orderId;
	private TextView stockIdView;
	private TextView stockNameView;
	private TextView stockTypeView;
	private TextView priceView;
	private TextView numberView;
	private TextView totalView;
	private TextView dealView;
	private TextView amountView;
	private TextView taxView;
	private TextView cityView;
	private TextView timeView;
	private Button cancelButton;
	private Button closeButton;
	/**
	 * Groups thousands and keeps up to eight decimals without trailing zeros: 1234567.5 shows as
	 * 1,234,567.5 in an English locale.
	 */
	private DecimalFormat numberFormat= new DecimalFormat("#,###.########");

	/**
	 * Built during construction, before bindViews attaches them to the buttons.
	 */
	View.OnClickListener cancelListener= new CancelOrderClickListener(this);
	View.OnClickListener closeListener= new CloseClickListener(this);

	private void bindViews()
	{
		stockIdView= (TextView) findViewById(R.id.stock_id);
		stockNameView= (TextView) findViewById(R.id.stock_name);
		stockTypeView= (TextView) findViewById(R.id.stock_type);
		priceView= (TextView) findViewById(R.id.stock_price);
		numberView= (TextView) findViewById(R.id.stock_number);
		totalView= (TextView) findViewById(R.id.stock_total);
		dealView= (TextView) findViewById(R.id.stock_deal);
		amountView= (TextView) findViewById(R.id.stock_amount);
		taxView= (TextView) findViewById(R.id.stock_tax);
		cityView= (TextView) findViewById(R.id.stock_city);
		timeView= (TextView) findViewById(R.id.stock_time);
		cancelButton= (Button) findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(cancelListener);
		closeButton= (Button) findViewById(R.id.btn_close);
		closeButton.setOnClickListener(closeListener);
	}

	private void refreshOrder()
	{
		// If no order matches, every view keeps its previous text.
		Map target= playerState.findOrderByBid(orderId);
		if (target != null)
		{
			Number price= (Number) target.get("P");
			Number count= (Number) target.get("N");
			Number dealt= (Number) target.get("D");
			// The product is taken before abs, so a negative P still gives a positive total: N 4
			// with P -2.5 shows a price of 2.5 and a total of 10.
			double total= Math.abs(count.longValue() * price.doubleValue());
			setTitle(String.valueOf(target.get("NA")));
			stockIdView.setText(String.valueOf(target.get("BID")));
			stockNameView.setText(String.valueOf(target.get("NA")));
			stockTypeView.setText(String.valueOf(target.get("ACT")));
			priceView.setText(numberFormat.format(Math.abs(price.doubleValue())));
			numberView.setText(numberFormat.format(count.longValue()));
			totalView.setText(numberFormat.format(total));
			// The sign of P picks how the deal and amount rows are derived. For positive P, total
			// 10 and A 3 show an amount of 7.
			if (price.doubleValue() > 0.0D)
			{
				dealView.setText(numberFormat.format(dealt.longValue()));
				amountView.setText(numberFormat.format(total - ((Number) target.get("A")).doubleValue()));
				// Integer.valueOf(0) only equals an Integer zero, so this test depends on the
				// boxed type of D as well as its value.
				if (!dealt.equals(Integer.valueOf(0)))
					cancelButton.setText(R.string.stock_settle);
			}
			else
			{
				// For nonpositive P the deal row shows N minus D, so N 4 and D 1 give 3. The
				// amount row shows A as is.
				dealView.setText(numberFormat.format(count.longValue() - dealt.longValue()));
				amountView.setText(numberFormat.format(target.get("A")));
				// Boxed equals again: the button switches to settle unless D and N are equal
				// objects of the same type.
				if (!dealt.equals(count))
					cancelButton.setText(R.string.stock_settle);
			}
			taxView.setText(numberFormat.format(target.get("T")));
			// The city row is only ever made visible here, never hidden again.
			if (target.get("CN") != null)
			{
				cityView.setText(String.valueOf(target.get("CN")));
				findViewById(R.id.stock_city_row).setVisibility(View.VISIBLE);
			}
			// TT is read as milliseconds since the epoch, as Date expects.
			timeView.setText(DateFormat.format("MM-dd kk:mm:ss", new Date(((Number) target.get("TT")).longValue())));
		}
	}

	/**
	 * 发送到服务器上要求取消一条股票交易单。<br>
	 * 发送的数据：<br>
	 * 使用{@link com.ixlaren.android.pe.data.ServerConnection#send(java.util.Map) send(java.util.Map)}
	 * <table border="1">
	 * <tr>
	 * <td>字段</td>
	 * <td>类型</td>
	 * <td>描述</td>
	 * </tr>
	 * <tr>
	 * <td>OP</td>
	 * <td>{@link java.lang.String String}</td>
	 * <td>操作码,固定为"SC"</td>
	 * </tr>
	 * <tr>
	 * <td>CID</td>
	 * <td>{@link java.lang.Number Number}</td>
	 * <td>当前所在的城市编号</td>
	 * </tr>
	 * <tr>
	 * <td>BID</td>
	 * <td>{@link java.lang.Number Number}</td>
	 * <td>要取消的交易单号。</td>
	 * </tr>
	 * </table>
	 */
	public void sendCancel(long id)
	{
		Map map= new HashMap();
		map.put("OP", "SC");
		map.put("BID", id);
		// The city comes from the player state at send time, not from the order's CN entry.
		map.put("CID", playerState.currentCityId);
		apiClient.send(map);
	}

	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		setContentView(R.layout.stockorder);
		// Inside a tab host the connection is built on the parent activity, otherwise on this one.
		Activity activity= getParent();
		apiClient= new ServerConnection(activity != null ? activity : this);
		bindViews();
		// 0 is used when the caller passes no ID.
		orderId= getIntent().getLongExtra("ID", 0L);
		// Only callers passing ACTIVE true, as TradeListActivity does, get a cancel button.
		boolean active= getIntent().getBooleanExtra("ACTIVE", false);
		if (!active)
			cancelButton.setVisibility(View.GONE);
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
		// Runs after bind and attach, so each return to the screen redraws from the cached order.
		refreshOrder();
	}

	public void onWindowFocusChanged(boolean hasFocus)
	{
		// Also covers a dialog closing over this screen, which regains focus without a new
		// onResume.
		if (hasFocus)
			refreshOrder();
	}
}
