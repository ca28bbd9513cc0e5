/*
 * Shows the troops stationed at one city as an HTML report in a WebView. onCreate reads the city
 * ID, shows a recall button unless it is the current city, clears PlayerState.cityArmies and sends
 * a troop query. Each window focus gain calls showReport, which builds HTML from cityArmies once
 * the reply has arrived. Each section uses NA as the title, an optional ON heading row and AR
 * troop rows, all formatted from string resource templates. One Formatter writes into a shared
 * buffer that every caller empties after reading. The connection is attached and bound in onResume
 * and unbound in onPause.
 */
package com.ixlaren.android.pe.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.PlayerState;
import com.ixlaren.android.pe.data.ServerConnection;
import com.ixlaren.android.pe.data.Troop;

import java.util.Formatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *   城邦属下驻军
 */
public class UserTroopActivity extends MyActivity implements View.OnClickListener {

	private WebView browser;
	private final PlayerState gameData = PlayerState.getInstance();
	private final String mimeType = "text/html";
	private final String encoding = "UTF-8";

	/**
	 * The formatter appends here, so every format call is followed by reading and then clearing
	 * the buffer; otherwise rows would repeat.
	 */
	private final StringBuilder buffer = new StringBuilder();
	private final Formatter formatter = new Formatter(buffer);

	Long cityId = 0L;

	private ServerConnection client; 

	/**
	 * rowFormat takes two string arguments: the HTML-escaped troop name and the formatted count.
	 * Null entries and unknown troop keys are skipped. For example, an entry with N 1200 adds one
	 * row using formatNumber(1200).
	 */
	private String formatTroops(String rowFormat, List list) {
		String output = "";
		for (int j = 0; j < list.size(); j++) {
			Map troopEntry = (Map)list.get(j);
			if(troopEntry != null) {
				Troop tempTroop = gameData.findTroop((String)troopEntry.get("T"));
				if(tempTroop != null) {
					long total = ((Number)troopEntry.get("N")).longValue();
					// Names are escaped before they enter the HTML.
					formatter.format(rowFormat, TextUtils.htmlEncode(String.valueOf(tempTroop.name)), gameData.formatNumber(total));
					output += buffer.toString();
					buffer.setLength(0);
				} 
			}
		}
		return output;
	}
	
	/**
	 * The style resource comes once, then each section is wrapped in the body start and end
	 * resources.
	 */
	private String buildReport(List sections) {
		String output = getString(R.string.report_style);
		Iterator iterator = sections.iterator();
		while (iterator.hasNext()) {
			Map data = (Map) iterator.next();
			output += getString(R.string.report_body_start);
			output += buildTroopSection(data);
			output += getString(R.string.report_body_end);
		}
		return output;
	}

	private String buildTroopSection(Map reportData) {
		// Called for every section, so the last section's NA becomes the title.
		setTitle((String)reportData.get("NA"));

		String html = getString(R.string.report_table_start);
		// The heading row is added only when ON is present.
		if(reportData.containsKey("ON")) {
			formatter.format(getString(R.string.report_troop_title), TextUtils.htmlEncode(String.valueOf(reportData.get("ON"))));
			html += buffer.toString();
			buffer.setLength(0);
		}
		// AR must be a list, because its size is read directly.
		html += formatTroops(getString(R.string.report_troop_row), (List)reportData.get("AR"));
		html += getString(R.string.report_table_end);
		return html;
	}
	
	private void showReport() {
		// cityArmies is cleared in onCreate and stays null until the server replies. Until then
		// nothing is drawn.
		if(gameData.cityArmies == null) {
			return;
		}
		
		// 将驻军详细信息转换成HTML文档
		String html = buildReport(gameData.cityArmies);

		if (browser != null) {
			// The asset base URL lets relative references in the HTML resolve to the app's assets.
			browser.loadDataWithBaseURL("file:///android_asset/", html,
					mimeType, encoding, null);
			// Transparent so the layout background shows behind the report.
			browser.setBackgroundColor(Color.TRANSPARENT); 
		}
	}

	public void requestTroop(Long referenceCityId) {
		Map data = new HashMap();
		data.put("OP", "QT");
		data.put("CID", referenceCityId); 
		client.send(data);	
	} 
	
	/**
	 * Sends the shown city id under FC and the current city under TC. RecallClickListener is given
	 * this activity.
	 */
	public void sendRecall(Long cityId) {
 		Map outputData = new HashMap();
		outputData.put("OP", "FN"); 
		outputData.put("FC", cityId); 
		outputData.put("TC", gameData.currentCityId); 
		outputData.put("MO", 2); 
		client.send(outputData); 
	}
	
	/**
	 * Only the close button is registered with this listener.
	 */
	@Override
	public void onClick(View view) {
		finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.client = new ServerConnection(this); 
		
		Window window = this.getWindow(); 
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		this.setContentView(R.layout.webview);
		window.setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);		
		
		Intent receivedIntent = getIntent();
		// -1 when the intent carries no ID.
		cityId = receivedIntent.getLongExtra("ID", -1);
		// The recall button appears only for cities other than the current one.
		if(gameData.currentCityId != cityId) {
			Button recallButton = (Button)findViewById(R.id.btn_recall);
			recallButton.setOnClickListener(recallClick);
			recallButton.setVisibility(View.VISIBLE); 
		}
		
		Button closeButton = (Button)findViewById(R.id.btn_close);
		closeButton.setVisibility(View.VISIBLE);
		closeButton.setOnClickListener(this);
		
		browser = (WebView) findViewById(R.id.browser);
		browser.setWebViewClient(new WebViewClient());
		// Cleared before the request so showReport draws nothing until this city's reply arrives.
		gameData.cityArmies = null;
		requestTroop(cityId);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		client.unbind();
	}

	@Override
	public void onResume() {
		super.onResume(); 
		
		client.attach();
		client.bind();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) { 
			showReport();
		}
	}
	
	View.OnClickListener recallClick = new RecallClickListener(this); 
}
