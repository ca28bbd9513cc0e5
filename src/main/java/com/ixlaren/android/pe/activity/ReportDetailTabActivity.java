/*
 * Full-screen tab host for one battle report. Its first two tabs each start a ReportActivity with
 * a copy of this activity's Intent extras: the first with ISDETAIL false for the troop tables, the
 * second with ISDETAIL true for the round-by-round view. The third tab has an empty tag and a
 * blank TextView from createTabContent, and selecting it finishes the activity through
 * onTabChanged. The connection is bound and attached on resume and unbound on pause.
 */
package com.ixlaren.android.pe.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabContentFactory;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.ServerConnection;

/**
 * 战报标签页(公用).
 *
 * <p>
 * <h2>页面说明</h2>
 *
 * <ul>
 * <li>容纳两个战报页面Tab.</li>
 * <li>返回按钮在第三个Tab.</li>
 * </ul>
 * </p>
 *
 */
public class ReportDetailTabActivity extends TabActivity implements
    OnTabChangeListener, TabContentFactory {
  /** 服务器链接. */
  private ServerConnection connection;

  /** 关闭Tab的占位内容. */
  @Override
  public View createTabContent(String tag) {
    return new TextView(ReportDetailTabActivity.this);
  }

  /** 生成时的处理. */
  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    /** 建立服务器链接. */
    connection = new ServerConnection(this);
    // Window features must be requested before setContentView, which is why this call comes ahead
    // of the layout.
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.tabhost);
    this.getWindow().setLayout(
        WindowManager.LayoutParams.FILL_PARENT,
        WindowManager.LayoutParams.FILL_PARENT);
    final TabHost tabHost = getTabHost();
    /** 添加战报Tab. */
    TabSpec spec = tabHost.newTabSpec("report");
    spec.setIndicator(getString(R.string.title_report_summary), getResources()
        .getDrawable(R.drawable.tab_army));
    Intent intent = new Intent(this, ReportActivity.class);
    // ISDETAIL is put after the copied extras, so it overrides any ISDETAIL the caller passed.
    intent.putExtras(getIntent().getExtras());
    intent.putExtra("ISDETAIL", false);
    spec.setContent(intent);
    tabHost.addTab(spec);

    spec = tabHost.newTabSpec("fight");
    spec.setIndicator(getString(R.string.title_report_detail),
        getResources().getDrawable(R.drawable.tab_fight));
    intent = new Intent(this, ReportActivity.class);
    intent.putExtras(getIntent().getExtras());
    intent.putExtra("ISDETAIL", true);
    spec.setContent(intent);
    tabHost.addTab(spec);

    // onTabChanged tests for this empty tag, so the close tab must keep a zero-length tag.
    spec = tabHost.newTabSpec("");
    spec.setIndicator(getString(R.string.btn_close), getResources()
            .getDrawable(R.drawable.tab_close));
    spec.setContent(this);
    tabHost.addTab(spec);

    tabHost.setOnTabChangedListener(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    connection.unbind();
  }

  @Override
  protected void onResume() {
    super.onResume();
    connection.bind();
    connection.attach();
  }

  /** 选中关闭Tab时结束. */
  @Override
  public void onTabChanged(final String tabId) {
    // Any other tag, report or fight, just switches tabs.
    if (tabId.length() <= 0) {
      finish();
    }
  }
}
