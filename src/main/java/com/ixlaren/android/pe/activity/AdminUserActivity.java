/*
 * Lets an administrator look up two users in separate slots and apply operations to them. Lookups
 * are sent as "AQ" requests through the server connection, either at start from the NAME extra or
 * from the search buttons. Replies are read from the shared PlayerState userCities and userInfo.
 * Each time the window regains focus, refreshDetails renders them into the slot chosen by
 * selectedButton. The listener objects are each given this activity and reach its package-visible
 * fields. The operation spinner lists the admin array at rank 100 and the moderator array
 * otherwise. Operations go through a confirmation dialog before anything is sent.
 */
package com.ixlaren.android.pe.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.PlayerState;
import com.ixlaren.android.pe.data.ServerConnection;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AdminUserActivity extends MyActivity
{
	private final PlayerState gameData = PlayerState.getInstance();

	EditText whyInput;

	EditText[] nameInputs = new EditText[2];
	EditText[] refcodeInputs = new EditText[2];
	private TextView[] detailViews = new TextView[2];

	int year;
	int month;
	int day;
	/**
	 * Holds the id of the last search button used; 0 until one is pressed, which makes
	 * refreshDetails target slot 0.
	 */
	int selectedButton;

	String title = "";
	/**
	 * One user id per slot, indexed like the input arrays.
	 */
	long[] ids = new long[2];

	ServerConnection session;

	/**
	 * <p>
	 * 操作選單的選擇監聽器
	 * </p>
	 */
	AdapterView.OnItemSelectedListener operationListener = new AdminItemSelectListener(this);

	View.OnClickListener byRefListener = new RefButtonClickListener(this);
	View.OnClickListener byNameListener = new AdminSearchClickListener(this);
	View.OnClickListener applyListener = new AdminOperationClickListener(this);

	/**
	 * 日期選擇對話框用的監聽器。
	 */
	DatePickerDialog.OnDateSetListener dateListener = new AdminDateSetListener(this);

	/**
	 * Rebuilds the detail text for one slot from the looked-up user's cities (A_C, kept in userCities)
	 * and userInfo (A_U), and copies the user's name and code into that slot's inputs. Any id other
	 * than the two "2" buttons, including 0, selects slot 0.
	 */
	private void refreshDetails()
	{
		// For example, a lookup started from btn_by_name2 writes its results into slot 1 (name2,
		// refcode2, detail2).
		int index = (selectedButton == R.id.btn_by_ref2 || selectedButton == R.id.btn_by_name2) ? 1 : 0;

		String text = "";

		if (gameData.userCities != null)
		{
			text = "<City>";

			for (Map info : gameData.userCities)
			{
				// Each city adds one line, for example "Home <Lv.3> (12,40)".
				text += info.get("NA");
				text += " <Lv." + info.get("L") + ">";
				text += " (" + info.get("X") + "," + info.get("Y") + ")";
				text += "\n";
			}
		}

		if (gameData.userInfo != null)
		{
			text += "\n<User>";

			// Lines follow the map's own key order, and every key is printed, not only NA and ID.
			for (String key : (Set<String>)gameData.userInfo.keySet())
			{
				text += key;
				text += " : ";
				text += gameData.userInfo.get(key);
				text += "\n";

				if (key.equals("NA"))
				{
					nameInputs[index].setText((String)gameData.userInfo.get(key));
				}

				if (key.equals("ID"))
				{
					// The numeric ID is shown in base 36, so an ID of 1295 appears as "zz" in the
					// code field.
					refcodeInputs[index].setText(Long.toString(((Number)gameData.userInfo.get(key)).longValue(), 36));
				}
			}
		}

		// If neither list is loaded the slot's details are cleared to an empty string.
		detailViews[index].setText(text);
	}

	/**
	 * Either argument may be null; onCreate passes only a name, and the null value is still put
	 * into the map under UID.
	 */
	final void sendUserQuery(Long refcode, String name)
	{
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("OP", "AQ");
		data.put("UID", refcode);
		data.put("NA", name);
		session.send(data);
	}

	/**
	 * Nothing is sent until OK is pressed. The listener keeps the values passed here, so later
	 * changes to the fields do not affect a pending confirmation. The reason argument is not used:
	 * the listener reads the reason field when OK is pressed.
	 */
	final void showConfirmDialog(String operation, long uid1, long uid2, Map target, String value, String reason, long time)
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(operation);
		dialog.setMessage(value);
		dialog.setPositiveButton(R.string.alert_button_ok,
			new AdminActionConfirmListener(this, operation, uid1, uid2, target, value, time));
		dialog.setNegativeButton(R.string.alert_button_cancel, null);
		dialog.show();
	}

	final void showOperationMenu()
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.admin_title);
		// The list items and the neutral input button go to separate listeners, each given this
		// activity.
		dialog.setItems(R.array.title, new AdminTitleListener(this));
		dialog.setNeutralButton(R.string.admin_input, new AdminInputClickListener(this));
		dialog.setNegativeButton(R.string.btn_cancel, null);
		dialog.show();
	}

	final void showInputDialog()
	{
		// 對話方塊
		AlertDialog.Builder adb = new AlertDialog.Builder(this);

		// 先產生出 R.layout.text_entry.xml 此輸入布景
		LayoutInflater li = LayoutInflater.from(this);
		// 針對這個輸入布景個體化成 View 物件
		View textEntry = li.inflate(R.layout.text_entry, null);
		// This cast requires the root of text_entry to be an EditText, otherwise it throws
		// ClassCastException.
		EditText entry = (EditText)textEntry;
		// 設定對話框名稱
		adb.setTitle(this.title);
		// 設定對話框要顯示的 View 物件
		adb.setView(textEntry);

		// 設定正面按鈕文字
		adb.setPositiveButton(R.string.btn_ok, new AdminActionListener(this, entry));

		// 反面按鈕文字
		adb.setNegativeButton(R.string.btn_cancel, null);
		// 顯示對話框
		adb.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// When the screen is shown inside a tab host, the connection is built on the parent
		// activity rather than on this embedded child.
		session = new ServerConnection(getParent() != null ? getParent() : this);
		// Bound once here and unbound in onDestroy. Unlike the tab screens, resume only
		// re-attaches.
		session.bind();

		// 設定對應的 xml 檔
		setContentView(R.layout.admin_user);

		ArrayAdapter<CharSequence> adapter;

		// Create an ArrayAdapter using the string array and a default spinner layout
		// 依系統權限，決定加入那些選單項目
		if (gameData.getRank() == 100)
		{
			adapter = ArrayAdapter.createFromResource(this, R.array.admin, android.R.layout.simple_spinner_item);
		}
		else
		{
			adapter = ArrayAdapter.createFromResource(this, R.array.moderator, android.R.layout.simple_spinner_item);
		}

		// 下拉清單的樣式
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		Spinner spinner = (Spinner)this.findViewById(R.id.operation);
		// 設定被選定項目用從資源得到的 adapter 初始
		spinner.setAdapter(adapter);
		// 加入回應選擇狀態的事件處理器
		spinner.setOnItemSelectedListener(operationListener);
		// 從 Layout 取得按鈕，並設定 Click 事件

		Button button = (Button)findViewById(R.id.btn_apply);
		button.setOnClickListener(applyListener);

		button = (Button)findViewById(R.id.btn_by_ref1);
		button.setOnClickListener(byRefListener);

		button = (Button)findViewById(R.id.btn_by_name1);
		button.setOnClickListener(byNameListener);

		button = (Button)findViewById(R.id.btn_by_ref2);
		// Both slots share one listener per kind. The slot is decided later from selectedButton in
		// refreshDetails.
		button.setOnClickListener(byRefListener);

		button = (Button)findViewById(R.id.btn_by_name2);
		button.setOnClickListener(byNameListener);

		refcodeInputs[0] = (EditText)findViewById(R.id.refcode1);
		refcodeInputs[1] = (EditText)findViewById(R.id.refcode2);
		nameInputs[0] = (EditText)findViewById(R.id.name1);
		nameInputs[1] = (EditText)findViewById(R.id.name2);
		detailViews[0] = (TextView)findViewById(R.id.detail1);
		detailViews[1] = (TextView)findViewById(R.id.detail2);
		whyInput = (EditText)findViewById(R.id.why);

		// 初始日期為今天
		Calendar d = Calendar.getInstance();
		year = d.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, the same convention DatePickerDialog uses, so January is
		// stored as 0.
		month = d.get(Calendar.MONTH);
		day = d.get(Calendar.DAY_OF_MONTH);

		String name = getIntent().getStringExtra("NAME");

		// Opened with a NAME extra, the screen queries by name alone and shows that name as its
		// title.
		if (name != null)
		{
			sendUserQuery(null, name);
			setTitle(name);
		}
	}

	@Override
	public void onDestroy()
	{
		session.unbind();
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		session.attach();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		if (hasFocus)
		{
			// Redraws on every focus gain, for example when a dialog closes, from whatever
			// PlayerState holds at that moment.
			refreshDetails();
		}
	}
}
