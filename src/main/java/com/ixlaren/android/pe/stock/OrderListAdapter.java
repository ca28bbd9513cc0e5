package com.ixlaren.android.pe.stock;

import android.content.Context;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.ServerConnection;
import com.ixlaren.android.pe.data.PlayerState;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pages trade orders into PlayerState.orderLog, a list shared with PlayerState. While more
 * pages remain, one extra trailing row loads the next page using the cursor kept in pageCursor.
 */
class OrderListAdapter extends BaseAdapter
{
	private final PlayerState playerState= PlayerState.getInstance();
	private LayoutInflater inflater;
	private List orderList= playerState.orderLog;
	private boolean endReached= false;
	// Set while a requested page is awaited, so redraws of the placeholder row do not ask again.
	private boolean loading= false;
	private ServerConnection apiClient;
	private int textColor;

	public OrderListAdapter(Context context, ServerConnection connection)
	{
		inflater= LayoutInflater.from(context);
		apiClient= connection;
		textColor= context.getResources().getColor(R.color.white);
	}

	/**
	 * Resets paging: a null cursor means nothing fetched yet, and an empty cursor means all pages
	 * loaded.
	 */
	public void clearOrders()
	{
		playerState.pageCursor= null;
		playerState.orderLogPage= null;
		playerState.orderLog.clear();
		playerState.ordersFetched= false;
		endReached= false;
		notifyDataSetChanged();
	}

	/**
	 * 向服务器查询交易单<br>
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
	 * <td>操作码,固定为"SLQ"</td>
	 * </tr>
	 * <tr>
	 * <td>C</td>
	 * <td>{@link java.lang.String String}</td>
	 * <td>{@link com.ixlaren.android.pe.data.PlayerState#pageCursor pageCursor} 中保存的继续查询标记</td>
	 * </tr>
	 * </table>
	 */
	public void requestOrders(String cursor)
	{
		Map map= new HashMap();
		map.put("OP", "SLQ");
		map.put("C", cursor);
		apiClient.send(map);
	}

	/**
	 * 把<code>PlayerState</code>中新收到的交易单追加到列表，标记为空字符串时表示已全部加载
	 */
	public void appendOrders()
	{
		// orderLogPage is consumed once and set to null so a batch is never appended twice. An
		// empty batch still updates the end flag.
		List list= playerState.orderLogPage;
		if (list != null)
		{
			if (list.size() > 0)
				orderList.addAll(list);
			if (playerState.pageCursor != null && playerState.pageCursor.length() == 0)
				endReached= true;
			playerState.orderLogPage= null;
			loading= false;
			notifyDataSetChanged();
		}
	}

	public int getCount()
	{
		// The extra row is the loading placeholder, shown until the end is reached.
		return endReached ? orderList.size() : orderList.size() + 1;
	}

	public Object getItem(int position)
	{
		// The placeholder position returns null.
		return position >= orderList.size() ? null : orderList.get(position);
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView(int position, View view, ViewGroup parent)
	{
		OrderViewHolder holder;
		if (view == null)
		{
			view= inflater.inflate(R.layout.list_item_text_icon2, null);
			holder= new OrderViewHolder();
			holder.titleView= (TextView) view.findViewById(R.id.text);
			holder.timeView= (TextView) view.findViewById(R.id.time1);
			holder.dateView= (TextView) view.findViewById(R.id.time2);
			view.setTag(holder);
		}
		else
		{
			holder= (OrderViewHolder) view.getTag();
		}
		holder.titleView.setTextColor(textColor);
		if (position < orderList.size())
		{
			Map map= (Map) orderList.get(position);
			holder.titleView.setText((String) map.get("DE"));
			Date date= new Date(((Number) map.get("TT")).longValue());
			holder.dateView.setText(DateFormat.format("MM-dd kk:mm:ss", date));
		}
		else if (endReached || playerState.pageCursor != null && playerState.pageCursor.length() <= 0)
		{
			endReached= true;
			notifyDataSetChanged();
		}
		else
		{
			// 最后一行显示“加载中”，并请求下一批交易单
			holder.titleView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
			holder.titleView.setText(R.string.group_loading);
			holder.timeView.setText("");
			holder.dateView.setText("");
			// A request is sent when the placeholder row is bound and no page is awaited.
			if (!loading)
				requestOrders(playerState.pageCursor);
			loading= true;
		}
		return view;
	}
}
