/*
 * Renders the battle report held in PlayerState.pendingRecord as HTML in a WebView and offers
 * retreat, revive and share actions for it. loadReport runs on resume and when focus returns, but
 * it builds only once, and only if the Intent's ID matches the pending record; it calls buildBody,
 * which wraps buildReportHtml. buildReportHtml writes the title line and turns each side's troop
 * JSON into a section with buildSection. It then adds either both troop tables plus reward rows
 * or, in detail mode, the per-round actions from buildRounds and buildFights. Every formatted
 * fragment passes through one shared Formatter and buffer. Share, query, revive and retreat
 * requests are maps sent over the connection, which is bound in onResume and unbound in onPause.
 */
package com.ixlaren.android.pe.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.JsonMapperHolder;
import com.ixlaren.android.pe.data.PendingRecord;
import com.ixlaren.android.pe.data.PlayerState;
import com.ixlaren.android.pe.data.ServerConnection;
import com.ixlaren.android.pe.data.Troop;

import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 战报页面.
 *
 * <p>
 * 显示战斗统计和描述
 * </p>
 *
 */
public class ReportActivity extends MyActivity implements View.OnClickListener {
  private final String mimeType = "text/html";
  private final String encoding = "UTF-8";
  final PlayerState gameState = PlayerState.getInstance();
  /**
   * The buffer is shared by formatter. Every format call is followed by toString and setLength(0),
   * so each fragment is read on its own; any new format call must clear the buffer the same way,
   * or later fragments will carry its text.
   */
  final StringBuilder buffer = new StringBuilder();
  final Formatter formatter = new Formatter(buffer);
  /** 从字符表取得战斗类别的文本表示. */
  private final String[] actionNames = new String[8];
  /**
   * Indexed by data.result, filled in onCreate as 0 empty, 1 win, 2 lose, 3 draw. actionNames is
   * indexed by data.actionType from 0 to 7. A value outside either range throws
   * ArrayIndexOutOfBoundsException in buildReportHtml.
   */
  private final String[] resultNames = new String[4];
  /** 当前战报事件ID. */
  Long reportId = 0L;
  /** 己方损失(待复活)的士兵数. */
  private long pendingRevives = 0;
  /**
   * reviveRatio and reviveCost are overwritten in onCreate from the PlayerState values REVRATIO
   * and REVCOST, with these numbers as fallbacks.
   */
  double reviveRatio = 1.0;
  int reviveCost = 1000;
  /** 固定的表头HTML. */
  private String headerText;
  /**
   * Set from the ISDETAIL extra in onCreate. False builds the troop tables and rewards; true
   * builds only the round-by-round actions.
   */
  private boolean detailMode = false;
  /** 最近打开的战报页是否完成读取. */
  boolean loaded = false;
  /** 服务器链接. */
  private ServerConnection connection;
  /** Webkit视图. */
  private WebView webView;
  /**
   * Built with this activity when it is constructed, and attached in loadReport to the share,
   * revive and retreat buttons.
   */
  View.OnClickListener shareListener = new ShareMenuClickListener(this);
  View.OnClickListener reviveListener = new ReviveClickListener(this);
  View.OnClickListener retreatListener = new RetreatClickListener(this);

  /**
   * Returns a TitledItemList whose name is the side's HTML (a header from template, then one row
   * per known troop). Its items is the parsed troop list, with NA added to known troops, or null
   * when parsing fails. As a side effect, it adds this side's losses to pendingRevives when
   * playerId is the current player.
   */
  private TitledItemList buildSection(final String template,
      final long playerId, final String playerName, final long cityId,
      final String cityName, final int x, final int y,
      final String rowTemplate, final String troopStats,
      final long carryAmount, final long carryLimit) {
    final TitledItemList state = new TitledItemList();
    String playerText = "";
    String carryText = "";
    final long myId = gameState.getId();

    /** 处理地点、玩家和携带信息. */
    String placeText = cityName == null ? "" : escapeHtml(cityName);
    // Coordinates are added only when both are non-negative; otherwise placeText stays the escaped
    // city name, or is empty for a null name.
    if (x >= 0 && y >= 0) {
      formatter.format(getString(R.string.report_place), placeText, x, y);
      placeText = buffer.toString();
      buffer.setLength(0);
    }
    // A playerId of zero or less leaves the player text empty.
    if (playerId > 0) {
      formatter.format(getString(R.string.report_player), escapeHtml(playerName));
      playerText = buffer.toString();
      buffer.setLength(0);
    }
    // Carry text appears when either number is nonzero; the defender call passes 0 and 0, so the
    // defender section gets none.
    if (carryAmount != 0 || carryLimit != 0) {
      formatter.format(getString(R.string.report_carry), carryAmount,
          carryLimit);
      carryText = buffer.toString();
      buffer.setLength(0);
    }

    /** 处理部队字段. */
    formatter.format(template, playerText, placeText, carryText);
    String rows = buffer.toString();
    buffer.setLength(0);
    List<Object> list;

    /** 无部队数据时视为空数组. */
    try {
      // Null or non-array input parses as an empty list. An empty string fails at charAt(0), and
      // the catch then leaves list null, so the section is only its header and items is null.
      final String json = troopStats == null || troopStats.charAt(0) != '['
          ? "[]" : troopStats;
      list = (List<Object>) JsonMapperHolder.getMapper().readValue(json, List.class);
    } catch (final Exception e) {
      Log.e("P", e.toString());
      e.printStackTrace();
      list = null;
    }
    if (list != null) {
      final int totalRow = list.size();
      for (int i = 0; i < totalRow; i++) {
        final Map<String, Object> colMap = (Map<String, Object>) list.get(i);
        if (colMap == null) {
          continue;
        }
        final String troopKey = (String) colMap.get("T");
        // Troops unknown to findTroop get no row and no NA. They still stay in items, which
        // keeps positions aligned with the round data.
        final Troop troop = gameState.findTroop(troopKey);
        if (troop != null) {
          /** 分别取得出发士兵和剩余士兵. */
          final long count = ((Number) colMap.get("M")).longValue();
          final long remain = ((Number) colMap.get("N")).longValue();
          colMap.put("NA", troop.name);

          // 容错
          final long loss = Math.max(0, count - remain);
          // 累计玩家自己的士兵损失
          if (playerId == myId && !troopKey.equals("wall")) {
            // Only the current player's side counts toward revivable losses, and wall losses are
            // left out.
            pendingRevives += loss;
          }
          // The row template receives the name, start count, loss and remaining count, with the
          // numbers formatted by PlayerState.
          formatter.format(rowTemplate, troop.name, gameState.formatNumber(count),
              gameState.formatNumber(loss), gameState.formatNumber(remain));
          rows = rows + buffer.toString();
          buffer.setLength(0);
        }
      }
    }
    state.name = rows;
    // buildFights later indexes this list by unit position.
    state.items = list;
    return state;
  }

  /**
   * 处理战斗回合统计.
   * @param round 战场序号, 大于0时输出. */
  private String buildRounds(final int round, String rawData,
      final List<?> attackers, final List<?> defenders) {
    String html = "";
    ArrayList<List<Object>> list = null;

    // Anything that does not start with '[' is replaced by an empty array; the only caller passes
    // roundData after a null check.
    if (rawData.length() == 0 || rawData.charAt(0) != '[') {
      rawData = "[]";
    }
    list = parseRounds(rawData);

    if (list != null) {
      // The field header is added only for a positive round number, so a field of 0 shows the
      // rounds without it.
      if (round > 0) {
        html = html + getString(R.string.report_field) + " " + round + "<br>";
      }
      final int totalRound = list.size();
      /** 计算战斗过程. */
      for (int i = 0; i < totalRound; i++) {
        // Each round is a pair: attacker unit actions, then defender unit actions. A round with
        // either side null or missing (as "[]" parses) is skipped, but numbering still uses i + 1,
        // so the shown numbers can have gaps.
        final List<?> orderData = list.get(i);
        // A round entry needs both sides; shorter entries are skipped.
        if (orderData.size() < 2) {
          continue;
        }
        final List<?> attackerData = (List<?>) orderData.get(0);
        final List<?> defenderData = (List<?>) orderData.get(1);
        if (attackerData == null || defenderData == null) {
          continue;
        }
        html = html + getString(R.string.report_round) + " " + (i + 1) + "<br>";

        /** 根据参战方队列来处理. */
        html = html
            + buildFights(getString(R.string.report_att_detail), attackerData,
                attackers);
        html = html
            + buildFights(getString(R.string.report_def_detail), defenderData,
                defenders);
      }
    } else {
      html = "";
    }
    /** 根据回合统计的模板生成列. */
    if (html.length() > 0) {
      formatter.format(getString(R.string.report_round_row), html);
      html = buffer.toString();
      buffer.setLength(0);
    }
    return html;
  }

  /** 生成战报HTML文本. */
  private String buildBody(final PendingRecord data) {
    // Pieces are joined in the order style, body start, report table, body end.
    String html = getString(R.string.report_style);
    html = html + getString(R.string.report_body_start);
    html = html + buildReportHtml(data);
    html = html + getString(R.string.report_body_end);
    return html;
  }

  /** 处理该回合某一方各部队的行动. */
  private String buildFights(final String template,
      final List<?> rawData, final List<?> definition) {
    // Each element of rawData is one unit's action list: killed, damage, moved, and optionally a
    // count at index 3; null units are skipped. A line is written only when moved, damage or
    // killed is nonzero, with the parts in that order. Example: moved 0, damage 120 and killed 5
    // give the attack label with 120, then the loss label with 5; with NA set and count 3, the
    // troop name and " * " come first.
    String list = "";

    final int totalUnit = rawData.size();
    for (int i = 0; i < totalUnit; i++) {
      final List<?> actions = (List<?>) rawData.get(i);
      if (actions == null) {
        continue;
      }
      final long killed = ((Number) actions.get(0)).longValue();
      final long damage = ((Number) actions.get(1)).longValue();
      final long moved = ((Integer) actions.get(2)).intValue();
      long count = 0;
      if (actions.size() >= 4) {
        count = ((Integer) actions.get(3)).intValue();
      }
      String summary = "";
      if (moved != 0) {
        summary += getString(R.string.report_move) + moved + " ";
      }
      if (damage != 0) {
        summary += getString(R.string.report_attack) + damage + " ";
      }
      if (killed != 0) {
        summary += getString(R.string.report_loss) + killed + " ";
      }
      if (summary.length() > 0) {
        // Prefixes the troop name, followed by " * " when count is positive. If definition is
        // null, too short or lacks maps, the error is logged and the line shows without a name,
        // as it does for a troop without a name.
        try {
          final Map<String, Object> colMap = (Map<String, Object>) definition
              .get(i);
          if (colMap.get("NA") != null)
            summary = colMap.get("NA") + (count > 0 ? " * " : " ")
                + summary;
        } catch (final Exception e) {
          Log.e("P", e.toString());
          e.printStackTrace();
        }
        // The side's detail template receives the finished line.
        formatter.format(template, summary);
        list = list + buffer.toString();
        buffer.setLength(0);
      }
    }
    return list;
  }

  /** 将纯文本转为HTML文本. */
  private static String escapeHtml(final String text) {
    // Null passes through as null rather than as an empty string.
    return text == null ? null : TextUtils.htmlEncode(text);
  }

  /**
   * Splits the round data on "]]]", re-appends "]]]" to each piece and parses each piece as its
   * own JSON list, so input "A]]]B]]]" is parsed as "A]]]" and "B]]]". Pieces that fail to parse
   * are logged and dropped, and split removes trailing empty pieces. The result is never null, but
   * it can hold fewer entries than there are pieces.
   */
  private ArrayList<List<Object>> parseRounds(String troopStats) {
    final ArrayList<List<Object>> list = new ArrayList<List<Object>>();
    final String[] roundStats = troopStats.split("]]]");
    for (int i = 0; i < roundStats.length; i++) {
      try {
        roundStats[i] += "]]]";
        list.add((List<Object>) JsonMapperHolder.getMapper().readValue(roundStats[i],
            List.class));
      } catch (final Exception e) {
        Log.e("P", e.toString());
        e.printStackTrace();
      }
    }
    return list;
  }

  /** 读取并显示当前战报, 设置相关按钮. */
  private void loadReport() {
    // The title and colour are set from the TITLE and COLOR extras on every call, before the
    // checks below, so they apply even when the report is not built.
    final Intent intent = getIntent();
    Button button;
    final String html;
    setTitle(intent.getStringExtra("TITLE"));
    setTitleColor(intent.getIntExtra("COLOR", 0));

    /**
     * 只读取一次, 且只在当前战报与Intent中的ID一致时读取.
     */
    final long id = intent.getLongExtra("ID", -1);
    // Returns early once the report is built, or while the pending record is missing or has
    // another ID. In those cases loaded stays false, so the next resume or focus gain tries again.
    if (loaded || gameState.pendingRecord == null
        || gameState.pendingRecord.id != id) {
      return;
    }
    reportId = gameState.pendingRecord.id;
    // Reset before building, because buildSection adds to it for each section.
    pendingRevives = 0;
    // Loaded before building, because troop rows are resolved through findTroop.
    gameState.loadTroops(this);

    html = buildBody(gameState.pendingRecord);
    if (webView != null) {
      // The asset base URL lets the generated HTML refer to files under the app's assets, and the
      // transparent background shows the layout behind the page.
      webView.loadDataWithBaseURL("file:///android_asset/", html, mimeType,
          encoding, null);
      webView.setBackgroundColor(Color.TRANSPARENT);
    }
    // Retreat is offered only for status 1 on the current player's own attack, and is offered in
    // shared views too.
    if (gameState.pendingRecord.status == 1
        && gameState.pendingRecord.attackerId == gameState.getId()) {
      button = (Button) this.findViewById(R.id.btn_retreat);
      button.setOnClickListener(retreatListener);
      button.setVisibility(View.VISIBLE);
    }
    /**
     * 非分享查看时显示复活和分享按钮.
     */
    if (!intent.getBooleanExtra("SHARE", false)) {
      // Revive needs losses counted by buildSection, status 0, and action type 4 or 5.
      if (pendingRevives > 0
          && gameState.pendingRecord.status == 0
          && (gameState.pendingRecord.actionType == 4 || gameState.pendingRecord.actionType == 5)) {
        button = (Button) this.findViewById(R.id.btn_revive);
        button.setOnClickListener(reviveListener);
        button.setVisibility(View.VISIBLE);
        // The button stays visible but is disabled when reviveFlags shares a bit with side.
        // Example: side 2 with flags 3 gives 3 & 2 = 2, so it is disabled; flags 1 gives 0, so it
        // is enabled.
        if ((gameState.pendingRecord.reviveFlags & gameState.pendingRecord.side) != 0) {
          button.setEnabled(false);
        }
      }
      // Share is offered for status 0 and action types 3 to 5. buildReportHtml may already have
      // disabled the button when the report has no details, so it can become visible but stay
      // disabled.
      if (gameState.pendingRecord.status == 0
          && (gameState.pendingRecord.actionType == 3
              || gameState.pendingRecord.actionType == 4 || gameState.pendingRecord.actionType == 5)) {
        button = (Button) this.findViewById(R.id.btn_share);
        button.setOnClickListener(shareListener);
        button.setVisibility(View.VISIBLE);
      }
    }
    // Set only after a full build.
    loaded = true;
  }

  /** 分享报告. */
  private void sendShareReport(final int channel, final Long eventId,
      final String comment, final String name) {
    // The map carries OP, the channel as CH, the event as EID, the comment as CO and the name as
    // NA.
    final Map<String, Object> shareAction = new HashMap<String, Object>();
    shareAction.put("OP", "MS");
    shareAction.put("CH", channel);
    shareAction.put("EID", eventId);
    shareAction.put("CO", comment);
    shareAction.put("NA", name);
    connection.send(shareAction);
  }

  /** 显示分享时输入附言的对话框. */
  final void showShareInput(final int code, final String target) {
    // A non-null target is appended to the dialog title after a space. The input is capped at 500
    // characters, and the confirm listener receives the input view, code and target.
    final EditText view = new EditText(this);
    String message = getString(R.string.report_share_message);
    if (target != null) {
      message += " " + target;
    }
    view.setHint(R.string.hint_send);
    view.setFilters(new InputFilter[] { new InputFilter.LengthFilter(500) });
    new AlertDialog.Builder(this).setTitle(message).setMessage(
        R.string.report_share_input).setView(view).setPositiveButton(
        R.string.alert_button_share,
        new ReportInputConfirmListener(this,view,code,target)).setNegativeButton(
        R.string.alert_button_cancel, new EmptyClickListener(this)).show();
  }

  /** 通过ID取得战报内容.*/
  private void queryReport(final long id) {
    final Map<String, Object> queryAction = new HashMap<String, Object>();
    queryAction.put("OP", "QF");
    queryAction.put("EID", id);
    connection.send(queryAction);
  }

  /**
   * These static wrappers give other classes in this package access to the private sendShareReport
   * and queryReport for a given activity.
   */
  static void sendShare(ReportActivity activity, int channel, Long eventId,
      String comment, String name) {
    activity.sendShareReport(channel, eventId, comment, name);
  }

  static void openReport(ReportActivity activity, long id) {
    activity.queryReport(id);
  }

  /**
   * 生成战报HTML.
   */
  private String buildReportHtml(final PendingRecord data) {
    String html = "";

    // A title is derived only when none is set. Missing city names show as "...", so an empty
    // attacker city and a defender city X give "... > X".
    if (getTitle() == null) {
      final String sourceCity = (data.attackerCityName == null
          || data.attackerCityName.length() <= 0) ? "..." : data.attackerCityName;
      final String attackCity = (data.defenderCityName == null
          || data.defenderCityName.length() <= 0) ? "..." : data.defenderCityName;
      setTitle(sourceCity + " > " + attackCity);
    }
    html = getString(R.string.report_table_start);
    formatter.format(getString(R.string.report_banner), "Report ID : "
        + data.id);
    html = html + buffer.toString();
    buffer.setLength(0);

    // Times are in seconds; time2 (end) is used when positive, otherwise time1 (start). The 1000L factor
    // keeps the product long, so 86400 becomes 86,400,000 ms.
    final String date = (String) DateFormat.format("MM-dd kk:mm:ss",
        data.time2 > 0 ? new Date(data.time2 * 1000L) : new Date(data.time1 * 1000L));
    String message = "";

    // Example: result 1 and 3 rounds give "[" + win text + "3 " + round text + "s]". One round
    // drops the "s", and 0 rounds leave only the action name and a space.
    if (data.rounds > 0) {
      message = "[" + resultNames[data.result] + data.rounds + " " + getString(R.string.report_round)
          + (data.rounds > 1 ? "s" : "") + "]";
    }
    message = actionNames[data.actionType] + " " + message;
    formatter.format(getString(R.string.report_title), message, date);
    html = html + buffer.toString();
    buffer.setLength(0);
    /** 满足条件时只显示"无详情"行, 并禁用分享. */
    boolean noDetail = false;
    // No detail is shown for a one-round report where side 1 got result 2 or side 2 got result 1.
    if (data.rounds == 1 && data.result != 0
        && ((data.side == 1 && data.result == 2) || (data.side == 2 && data.result == 1))) {
      formatter.format(getString(R.string.report_round_row),
          getString(R.string.report_no));
      html = html + buffer.toString();
      buffer.setLength(0);
      noDetail = true;
    }
    // Both sections are built even when noDetail is set, so their losses still count toward
    // pendingRevives.
    final TitledItemList attacker = buildSection(
        getString(R.string.report_att_title), data.attackerId, data.attackerName,
        data.attackerCityId, data.attackerCityName, data.attackerX, data.attackerY,
        getString(R.string.report_att_row), data.attackerTroops,
        data.carryAmount, data.carryLimit);
    final TitledItemList defender = buildSection(
        getString(R.string.report_def_title), data.defenderId, data.defenderName,
        data.defenderCityId, data.defenderCityName, data.defenderX, data.defenderY,
        getString(R.string.report_def_row), data.defenderTroops,
        0L, 0L);
    if (noDetail) {
      ((Button) findViewById(R.id.btn_share)).setEnabled(false);
    } else {
      // Summary mode shows the column header with both troop tables; detail mode shows rounds only
      // when roundData is present.
      if (!detailMode) {
        html = html + headerText + attacker.name + defender.name;
      } else if (data.roundData != null) {
        html = html
            + buildRounds(data.field, data.roundData, attacker.items, defender.items);
      }
    }
    // Detail mode stops here, so reward rows appear only in summary mode.
    if (detailMode) {
      return html + getString(R.string.report_table_end);
    }
    // Reputation, honor and attacker experience are shown only to the attacking player, defender
    // experience only to the defending player, and speed experience to any viewer.
    if (data.reputation > 0 && data.attackerId == gameState.getId()) {
      formatter.format(
          getString(R.string.report_reward_title),
          getString(R.string.report_reputation) + data.reputation);
      html = html + buffer.toString();
      buffer.setLength(0);
    }
    if (data.honor > 0 && data.attackerId == gameState.getId()) {
      formatter.format(
          getString(R.string.report_reward_title),
          getString(R.string.report_honor) + data.honor);
      html = html + buffer.toString();
      buffer.setLength(0);
    }
    if (data.attackerExp > 0&& data.attackerId == gameState.getId()) {
      formatter.format(getString(R.string.report_reward_title),
          getString(R.string.report_att_exp) + data.attackerExp);
      html = html + buffer.toString();
      buffer.setLength(0);
    }
    if (data.defenderExp > 0&& data.defenderId == gameState.getId()) {
      formatter.format(getString(R.string.report_reward_title),
          getString(R.string.report_def_exp) + data.defenderExp);
      html = html + buffer.toString();
      buffer.setLength(0);
    }
    if (data.speedExp > 0) {
      formatter.format(getString(R.string.report_reward_title),
          getString(R.string.report_spd_exp) + data.speedExp);
      html = html + buffer.toString();
      buffer.setLength(0);
    }
    // A reward description is escaped before insertion. Without one, action type 7 with a nonzero
    // status shows the collect text instead.
    if (data.rewardDetail != null && data.rewardDetail.length() > 0) {
      formatter.format(getString(R.string.report_reward_detail),
          escapeHtml(data.rewardDetail));
      html = html + buffer.toString();
      buffer.setLength(0);
    } else if (data.actionType == 7 && data.status != 0) {
      /** 没有奖励描述的搜索行动显示采集说明. */
      formatter.format(getString(R.string.report_reward_detail),
          getString(R.string.report_collect));
      html = html + buffer.toString();
      buffer.setLength(0);
    }
    return html + getString(R.string.report_table_end);
  }

  /**
   * 显示分享对象选择.
   */
  final void showFriendChoice() {
    // Offers the names PlayerState returns for relation 0, and the choice listener receives the
    // same array.
    final String[] targets = gameState.namesWithRelation(0);
    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.report_share);
    builder.setItems(targets, new ShareChoiceListener(this,targets));
    builder.create().show();
  }

  /** 发送带当前城市ID的FR请求. */
  public void revive(final Long eventId) {
    final Map<String, Object> reviveAction = new HashMap<String, Object>();
    reviveAction.put("OP", "FR");
    // The city ID is read from PlayerState at the moment the request is sent.
    reviveAction.put("CID", gameState.currentCityId);
    reviveAction.put("EID", eventId);
    connection.send(reviveAction);
  }

  /** 发送FC请求. */
  public void retreat(final Long eventId) {
    final Map<String, Object> retreatAction = new HashMap<String, Object>();
    retreatAction.put("OP", "FC");
    retreatAction.put("EID", eventId);
    connection.send(retreatAction);
  }

  /**
   * 按钮事件处理: 关闭窗口.
   */
  @Override
  public void onClick(final View v) {
    // Any view using this activity as its click listener closes the activity.
    finish();
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    /** 在Tab中时以父Activity建立服务器链接. */
    connection = new ServerConnection(getParent() != null ? getParent() : this);
    setContentView(R.layout.webview);

    reviveRatio = gameState.getDouble("REVRATIO", 1.0);
    // The int cast truncates, so 1500.9 becomes 1500.
    reviveCost = (int) gameState.getDouble("REVCOST", 1000.0);

    /** 初始化行动列表. */
    actionNames[0] = "";
    actionNames[1] = getString(R.string.btn_transport);
    actionNames[2] = getString(R.string.btn_reinforce);
    actionNames[3] = getString(R.string.btn_scout);
    actionNames[4] = getString(R.string.btn_rob);
    actionNames[5] = getString(R.string.btn_siege);
    actionNames[6] = getString(R.string.btn_build_city);
    actionNames[7] = getString(R.string.btn_search);
    // Index 0 of both tables is empty, so result 0 adds no text and action type 0 shows no name.
    resultNames[0] = "";
    resultNames[1] = getString(R.string.report_win);
    resultNames[2] = getString(R.string.report_lose);
    resultNames[3] = getString(R.string.report_draw);

    /** 生成一次表头即可. */
    formatter.format(getString(R.string.report_column), getString(R.string.report_column_troop),
        getString(R.string.report_column_number), getString(R.string.report_column_loss), getString(R.string.report_column_remain));

    headerText = buffer.toString();
    buffer.setLength(0);

    // A missing extra means summary mode.
    detailMode = getIntent().getBooleanExtra("ISDETAIL", false);
    webView=(WebView)findViewById(R.id.browser);
    // findViewById returns the browser view only because the webview layout was set above; the
    // client receives this activity.
    webView.setWebViewClient(new ReportWebViewClient(this));
  }

  /** 权限足够时显示菜单(不含删除项). */
  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    // The menu appears only when profile has an R of at least 100. A missing R keeps it hidden.
    Integer rank = 0;
    if (gameState.profile != null) {
      rank = (Integer) gameState.profile.get("R");
    }
    boolean shown;
    if (rank != null && rank.intValue() >= 100) {
      getMenuInflater().inflate(R.menu.report, menu);
      // The delete item is removed right after inflation, so it never appears here.
      menu.removeItem(R.id.delete);
      shown = true;
    } else {
      shown = false;
    }
    return shown;
  }

  /** 按ID查看战报的菜单处理. */
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    switch (item.getItemId()) {
      case R.id.view: {
        // On OK, the entered text goes to ReportIdInputListener. The method returns false for
        // every item.
        final EditText text = (EditText) LayoutInflater.from(this).inflate(
            R.layout.text_entry, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alert_view_report);
        builder.setView(text);
        builder.setNegativeButton(R.string.alert_button_cancel, null);
        builder.setPositiveButton(R.string.alert_button_ok,
            new ReportIdInputListener(this, text));
        builder.show();
        break;
      }
      default:
        break;
    }
    return false;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Pairs with the bind in onResume.
    connection.unbind();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Each resume rebinds and reattaches the connection, then tries loadReport, which does nothing
    // once loaded is set.
    connection.bind();
    connection.attach();
    loadReport();
  }

  @Override
  public void onWindowFocusChanged(final boolean focus) {
    if (focus) {
      // Retries the build on focus gain, for the case where the pending record did not match at
      // resume.
      loadReport();
    }
  }
}
