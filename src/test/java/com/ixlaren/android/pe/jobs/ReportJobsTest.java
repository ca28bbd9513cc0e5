package com.ixlaren.android.pe.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlaren.android.pe.Phone;
import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.activity.TopListActivity;
import com.ixlaren.android.pe.activity.WorldActivity;
import com.ixlaren.android.pe.data.PlayerState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

/** F1 report lists, F2 report detail and F3 rankings, from the city screen's main menu. */
@RunWith(RobolectricTestRunner.class)
public class ReportJobsTest
{
  Phone phone;
  Activity city;
  TabActivity tabs;

  @Before
  public void setUp() throws Exception
  {
    phone = new Phone();
  }

  @After
  public void tearDown() throws Exception
  {
    phone.stop();
  }

  /** Starts to the city screen, taps a main-menu button and shows the tab of the tabs it opens. */
  Activity menu(int button, String tab) throws Exception
  {
    city = phone.startToCity();
    city.findViewById(button).performClick();
    tabs = phone.followTabs();
    return phone.openTab(tabs, tab);
  }

  Map<String, Object> me()
  {
    return phone.server.world.get("players", 1001);
  }

  String waitRows(final ListActivity screen, String text) throws Exception
  {
    return waitRows(screen, text, null);
  }

  /**
   * The texts of the list's rows once it has loaded (its last row is no loading row), holding
   * text and, unless absent is null, not absent. The app lays the list out and asks for the next
   * page when its loading row shows; the user scrolls down to that row when it is out of sight.
   */
  String waitRows(final ListActivity screen, final String text, final String absent) throws Exception
  {
    final android.widget.ListAdapter rows = screen.getListAdapter();
    final ListView list = screen.getListView();
    try
    {
      phone.waitFor("the list", () ->
      {
        int n = rows.getCount();
        if (n > 0 && rows.getItem(n - 1) != null)
        {
          String shown = rows(screen);
          return shown.contains(text) && (absent == null || !shown.contains(absent));
        }
        if (list.getChildCount() > 0 && list.getLastVisiblePosition() < n - 1)
          list.setSelection(n - 1);
        return false;
      });
    }
    catch (AssertionError e)
    {
      throw new AssertionError(e.getMessage() + ": " + text + (absent != null ? ", no " + absent : "") + " in\n" + rows(screen));
    }
    return rows(screen);
  }

  /** Waits for the toast that the app shows with this text (a server's notice without a title). */
  void waitToast(final String text) throws Exception
  {
    phone.waitFor("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
  }

  /** The rows' texts, laid out anew unless the adapter's count moved without its notice yet. */
  static String rows(ListActivity screen)
  {
    ListView list = screen.getListView();
    if (list.getCount() == list.getAdapter().getCount())
      shadowOf(list).populateItems();
    return Phone.texts(list);
  }

  /** The row of the list that shows text. */
  static View row(ListActivity screen, String text)
  {
    ListView list = screen.getListView();
    for (int i = 0; i < list.getChildCount(); i++)
      if (Phone.texts(list.getChildAt(i)).contains(text))
        return list.getChildAt(i);
    throw new AssertionError("no row " + text + " in\n" + rows(screen));
  }

  /** Taps the row; the report opens in its own tabs, whose summary page shows once read. */
  Activity open(ListActivity screen, String text) throws Exception
  {
    ListView list = screen.getListView();
    shadowOf(list).performItemClick(list.indexOfChild(row(screen, text)));
    return page(followReport());
  }

  /** The report's own tabs, built once its reply has come: a screen built before may miss its redraw. */
  TabActivity followReport() throws Exception
  {
    phone.waitFor("the report's reply", () -> PlayerState.getInstance().pendingRecord != null);
    return phone.followTabs();
  }

  /** The report page (the detail's current tab) once it shows its report. */
  Activity page(TabActivity detail) throws Exception
  {
    final Activity page = detail.getCurrentActivity();
    phone.waitFor("the report", () -> html(page) != null);
    return page;
  }

  static String html(Activity page)
  {
    WebView web = (WebView) page.findViewById(R.id.browser);
    return shadowOf(web).getLastLoadDataWithBaseURL() == null ? null : shadowOf(web).getLastLoadDataWithBaseURL().data;
  }

  /** Types into the text entry of the dialog showing and confirms it. */
  void enter(String text)
  {
    ((EditText) shadowOf((AlertDialog) phone.dialog()).getView()).setText(text);
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);
  }

  /** The finished screen's result, as the system hands it to the screen that started it for this request code. */
  void returnResult(Activity finished, Activity caller, int requestCode)
  {
    assertTrue(finished.isFinishing());
    shadowOf(caller).callOnActivityResult(requestCode, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    phone.idle();
  }

  /** The screen on top closed: the one below comes to the front again. */
  void back(Activity below)
  {
    ((android.app.ActivityThread) org.robolectric.RuntimeEnvironment.getActivityThread()).getInstrumentation().callActivityOnResume(below);
    phone.idle();
  }

  static boolean bold(View row)
  {
    return ((TextView) row.findViewById(R.id.text)).getTypeface() == android.graphics.Typeface.defaultFromStyle(android.graphics.Typeface.BOLD);
  }

  @Test
  public void reportListPagesToTheEndAndMarksAnOpenedReportRead() throws Exception
  {
    ListActivity list = (ListActivity) menu(R.id.btn_report, "report");
    for (int i = 0; i < 2; i++)   // its loading row bound twice more (redraws) while the page is awaited
      list.getListAdapter().getView(list.getListAdapter().getCount() - 1, null, list.getListView());
    String shown = waitRows(list, "Highmoor > Brennhall");
    // two pages, newest first: the second asked with the first's cursor, and no loading row after the last
    assertEquals(Arrays.asList("Highmoor > Gold vein", "Search", "Highmoor > Wolves", "Siege", "Highmoor > Bandit camp", "Rob",
        "Highmoor > Brennhall", "Transport", "Fenmoor > Highmoor", "Scout", "Highmoor > Brennhall", "Siege"),
        Arrays.asList(shown.replaceAll("\n\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d", "").split("\n")));
    assertEquals("3", phone.waitForOp("QRL", 0).get("C"));
    assertEquals(2, phone.server.received.subList(0, phone.mark()).toString().split("OP=QRL").length - 1);   // one a page
    assertEquals(6, list.getListAdapter().getCount());
    assertTrue(bold(row(list, "Bandit camp")));

    int mark = phone.mark();
    Activity page = open(list, "Bandit camp");
    assertEquals(5004, ((Number) phone.waitForOp("QF", mark).get("EID")).intValue());
    assertTrue(html(page).contains("Report ID : 5004"));
    phone.waitForEquals("Highmoor > Bandit camp", () -> page.getTitle());
    TabActivity detail = (TabActivity) page.getParent();
    detail.getTabHost().setCurrentTabByTag("");   // its close tab
    assertTrue(detail.isFinishing());
    back(tabs);

    // the list read afresh (the menu's "all") shows the opened report as read, the others unread
    shadowOf(list).clickMenuItem(R.id.all);
    waitRows(list, "Highmoor > Brennhall");
    phone.waitFor("Bandit camp read", () -> rows(list).contains("Bandit camp") && !bold(row(list, "Bandit camp")));
    assertTrue(bold(row(list, "Wolves")));
  }

  @Test
  public void ongoingFightsAndMovementsCountDown() throws Exception
  {
    ListActivity fights = (ListActivity) menu(R.id.btn_report, "fight");
    String shown = waitRows(fights, "Highmoor > Fenmoor");
    assertTrue(shown, shown.matches("(?s)Fenmoor > Highmoor\nSiege\n0:(20:00|19:\\d\\d)\n.*"));
    assertFalse(shown.contains("Brennhall"));
    rows(fights);
    String before = ((TextView) row(fights, "Highmoor > Fenmoor").findViewById(R.id.time2)).getText().toString();
    assertTrue(before, before.matches("0:(10:00|09:\\d\\d)"));
    Thread.sleep(1100);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    rows(fights);
    String after = ((TextView) row(fights, "Highmoor > Fenmoor").findViewById(R.id.time2)).getText().toString();
    assertTrue(before + " then " + after, after.compareTo(before) < 0);

    ListActivity moves = (ListActivity) phone.openTab(tabs, "movement");
    shown = waitRows(moves, "Highmoor > Brennhall");
    assertTrue(shown, shown.contains("Highmoor > Brennhall\nReinforce\n0:14:"));
    assertFalse(shown.contains("Fenmoor"));
  }

  @Test
  public void filterAndDeleteTheTickedReports() throws Exception
  {
    ListActivity list = (ListActivity) menu(R.id.btn_report, "report");
    waitRows(list, "Highmoor > Brennhall");

    // no report ticked: nothing is sent, the screen says so
    int mark = phone.mark();
    shadowOf(list).clickMenuItem(R.id.delete);
    assertEquals("Select reports first.", ShadowToast.getTextOfLatestToast());

    row(list, "Wolves").findViewById(R.id.check).performClick();
    row(list, "Bandit camp").findViewById(R.id.check).performClick();
    shadowOf(list).clickMenuItem(R.id.delete);
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);
    assertEquals(Arrays.asList(5005, 5004), phone.waitForOp("FD", mark).get("IDS"));
    phone.waitFor("the deleted rows gone", () -> !rows(list).contains("Wolves") && !rows(list).contains("Bandit camp"));

    // the sieges only (menu filter, MODE 5): the deleted siege of the wolves is gone on this read
    mark = phone.mark();
    shadowOf(list).clickMenuItem(R.id.conquer);
    assertEquals(5, phone.waitForOp("QRL", mark).get("MODE"));
    String shown = waitRows(list, "Highmoor > Brennhall", "Fenmoor");
    assertEquals("Highmoor > Brennhall\nSiege", shown.replaceAll("\n\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d", "").trim());
  }

  @Test
  public void openReportByNumber() throws Exception
  {
    me().put("R", 100);   // the entry is offered to administrators only
    ListActivity list = (ListActivity) menu(R.id.btn_report, "report");
    RoboMenu menu = new RoboMenu(list);
    list.onCreateOptionsMenu(menu);
    assertNotNull(menu.findItem(R.id.detail));

    shadowOf(list).clickMenuItem(R.id.detail);
    int mark = phone.mark();
    enter("five");
    assertEquals("Invalid report number.", ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(phone.app).peekNextStartedActivity());

    shadowOf(list).clickMenuItem(R.id.detail);
    enter("5020");
    assertEquals(5020, ((Number) phone.waitForOp("QF", mark).get("EID")).intValue());
    Activity page = page(followReport());
    assertTrue(html(page).contains("Report ID : 5020"));
    phone.waitForEquals("Brennhall > Fenmoor", () -> page.getTitle());

    // a number that names no report: the server's answer shows
    mark = phone.mark();
    shadowOf(list).clickMenuItem(R.id.detail);
    enter("5999");
    phone.waitForOp("QF", mark);
    waitToast("No report has the number 5999.");
  }

  @Test
  public void reportSummaryRoundsAndMapLink() throws Exception
  {
    ListActivity list = (ListActivity) menu(R.id.btn_report, "report");
    waitRows(list, "Fenmoor > Highmoor");
    ListView view = list.getListView();
    shadowOf(view).performItemClick(5);   // the oldest: my siege of Brennhall
    TabActivity detail = followReport();
    Activity summary = page(detail);
    String html = html(summary);
    assertTrue(html, html.contains("Report ID : 5001"));
    assertTrue(html, html.contains("Siege [Victory 2 Rounds]"));
    assertTrue(html, html.contains("<b>Aldric</b> <a href=map::12::34>Highmoor (12, 34)</a> carried 400 / 1000"));
    assertTrue(html, html.contains("<td>60</td><td>12</td><td>48</td>"));
    assertTrue(html, html.contains("Reputation +15") && html.contains("Honor +4") && html.contains("Attack experience +30"));
    assertFalse(html, html.contains("Round 1"));
    assertEquals(View.VISIBLE, summary.findViewById(R.id.btn_share).getVisibility());
    assertEquals(View.GONE, summary.findViewById(R.id.btn_retreat).getVisibility());

    final Activity rounds = phone.openTab(detail, "fight");
    phone.waitFor("the rounds", () -> html(rounds) != null);
    html = html(rounds);
    assertTrue(html, html.contains("Round 1") && html.contains("Round 2"));
    assertTrue(html, html.contains("moved 1 damage 120"));
    assertFalse(html, html.contains("Reputation"));

    // a tap on the defender's place: the map opens there
    WebView web = (WebView) summary.findViewById(R.id.browser);
    assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///android_asset/map::16::35"));
    assertEquals(3, shadowOf(detail).getResultCode());
    assertTrue(summary.isFinishing());
    detail.finish();   // as the platform's finish() of a tab's screen finishes its host (Robolectric's stops at the screen)
    returnResult(detail, tabs, 3);
    returnResult(tabs, city, 2);
    Intent world = shadowOf(phone.app).getNextStartedActivity();
    assertEquals(WorldActivity.class.getName(), world.getComponent().getClassName());
    assertEquals(16, world.getIntExtra("X", -1));
    assertEquals(35, world.getIntExtra("Y", -1));

    // the report on its own, without its tabs: the tap is its own result
    Activity alone = phone.open(summary.getClass(), new Intent(summary.getIntent()));
    web = (WebView) alone.findViewById(R.id.browser);
    assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///android_asset/map::16::35"));
    assertEquals(3, shadowOf(alone).getResultCode());
    assertEquals(16, shadowOf(alone).getResultIntent().getIntExtra("X", -1));
  }

  /** A report whose round data came empty: its rounds page shows no rounds. */
  @Test
  public void emptyRoundDataShowsNoRounds() throws Exception
  {
    phone.server.world.get("reports", 5002).put("FD", "");
    ListActivity list = (ListActivity) menu(R.id.btn_report, "report");
    waitRows(list, "Fenmoor > Highmoor");
    Activity summary = open(list, "Fenmoor > Highmoor");
    final Activity rounds = phone.openTab((TabActivity) summary.getParent(), "fight");
    phone.waitFor("the rounds page", () -> html(rounds) != null);
    assertFalse(html(rounds), html(rounds).contains("Round 1"));
  }

  @Test
  public void retreatAnOngoingAttack() throws Exception
  {
    ListActivity fights = (ListActivity) menu(R.id.btn_report, "fight");
    waitRows(fights, "Highmoor > Fenmoor");
    // an attack on me offers no retreat
    Activity page = open(fights, "Fenmoor > Highmoor");
    assertEquals(View.GONE, page.findViewById(R.id.btn_retreat).getVisibility());

    page = open(fights, "Highmoor > Fenmoor");
    int mark = phone.mark();
    page.findViewById(R.id.btn_retreat).performClick();
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);
    assertEquals(5010, ((Number) phone.waitForOp("FC", mark).get("EID")).intValue());
    assertTrue(page.isFinishing());

    // on the next read the attack is over: among the finished reports, not the fights
    city.findViewById(R.id.btn_report).performClick();
    tabs = phone.followTabs();
    waitRows((ListActivity) tabs.getCurrentActivity(), "Fenmoor > Highmoor", "Highmoor > Fenmoor");
    ListActivity list = (ListActivity) phone.openTab(tabs, "report");
    assertTrue(waitRows(list, "Highmoor > Fenmoor\nRob").startsWith("Highmoor > Fenmoor\nRob"));
  }

  @Test
  public void reviveLostTroopsForTheirCost() throws Exception
  {
    ListActivity list = (ListActivity) menu(R.id.btn_report, "report");
    waitRows(list, "Fenmoor > Highmoor");
    shadowOf(list.getListView()).performItemClick(5);   // my siege of Brennhall, 12 spearmen lost
    Activity page = page(followReport());
    int mark = phone.mark();
    page.findViewById(R.id.btn_revive).performClick();
    assertEquals("Revive the lost troops for 120 gems? 50% of them come back.",
        shadowOf((AlertDialog) phone.dialog()).getMessage().toString());
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);
    Map<String, Object> sent = phone.waitForOp("FR", mark);
    assertEquals(5001, ((Number) sent.get("EID")).intValue());
    assertEquals(2001, ((Number) sent.get("CID")).intValue());
    assertTrue(page.isFinishing());

    // read again, the report offers the revive no more
    shadowOf(list.getListView()).performItemClick(5);
    page = page(followReport());
    assertEquals(View.VISIBLE, page.findViewById(R.id.btn_revive).getVisibility());
    assertFalse(page.findViewById(R.id.btn_revive).isEnabled());
  }

  @Test
  public void lostAtOnceShowsNoDetailAndReviveWantsGems() throws Exception
  {
    me().put("PT", 10);
    ListActivity list = (ListActivity) menu(R.id.btn_report, "report");
    waitRows(list, "Highmoor > Bandit camp");
    Activity page = open(list, "Bandit camp");   // one round lost by my attack
    assertTrue(html(page).contains("No details: the troops were wiped out at once."));
    assertFalse(html(page).contains("Cavalry"));
    assertFalse(page.findViewById(R.id.btn_share).isEnabled());

    page.findViewById(R.id.btn_revive).performClick();
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);
    waitToast("Not enough gems.");
  }

  @Test
  public void shareAReportToTheWorldAndToAFriend() throws Exception
  {
    city = phone.startToCity();
    city.findViewById(R.id.btn_friend).performClick();     // the friends screen loads my friends
    phone.closeTabs(phone.followTabs());
    phone.waitFor("the friend list", () -> PlayerState.getInstance().relations != null);
    city.findViewById(R.id.btn_report).performClick();
    tabs = phone.followTabs();
    ListActivity list = (ListActivity) tabs.getCurrentActivity();
    waitRows(list, "Fenmoor > Highmoor");
    shadowOf(list.getListView()).performItemClick(5);
    Activity page = page(followReport());

    int mark = phone.mark();
    page.findViewById(R.id.btn_share).performClick();
    shadowOf((AlertDialog) phone.dialog()).clickOnItem(0);   // world
    enter("Look at this");
    Map<String, Object> sent = phone.waitForOp("MS", mark);
    assertEquals(2, sent.get("CH"));
    assertEquals(5001, ((Number) sent.get("EID")).intValue());
    assertEquals("Look at this", sent.get("CO"));

    mark = phone.mark();
    page.findViewById(R.id.btn_share).performClick();
    shadowOf((AlertDialog) phone.dialog()).clickOnItem(2);   // a friend: the list of friends
    assertEquals("[Brenna]", Arrays.toString(shadowOf((AlertDialog) phone.dialog()).getItems()));
    shadowOf((AlertDialog) phone.dialog()).clickOnItem(0);
    enter("");
    sent = phone.waitForOp("MS", mark);
    assertEquals(4, sent.get("CH"));
    assertEquals("Brenna", sent.get("NA"));
    assertEquals(5001, ((Number) sent.get("EID")).intValue());
  }

  @Test
  public void rankingShowsPageByPage() throws Exception
  {
    ListActivity top = (ListActivity) menu(R.id.btn_top, "reputation");
    String shown = waitRows(top, "Dagny");
    assertTrue(shown, shown.startsWith("1\nEira\nSilver Oak\n60\n2\nBrenna\nIronhold\nKnight\n40\n3\nFenn\nRed Fen\nBaron\n30\n4\nCorvin\n25\n"));
    assertEquals(6, top.getListAdapter().getCount());
    assertNotNull(((android.widget.ImageView) top.getListView().getChildAt(0).findViewById(R.id.icon)).getDrawable());
    Map<String, Object> first = phone.waitForOp("QTU", 0);
    assertEquals("-reputation", first.get("KEY"));
    // the tabs this world's rules give (RULE 0): no like or warzone ranking
    assertNotNull(shadowOf(tabs.getTabHost()).getSpecByTag("contribution"));
    assertNull(shadowOf(tabs.getTabHost()).getSpecByTag("warzone"));
  }

  /**
   * F3: the ranking's loading row, bound again on a row recycled from a rank while its page is
   * awaited, shows only that it loads (the screen is built, not shown, so its request waits).
   */
  @Test
  public void rankingLoadingRowOnARecycledRowShowsOnlyThatItLoads()
  {
    ListActivity top = org.robolectric.Robolectric.buildActivity(TopListActivity.class,
        new Intent(phone.app, TopListActivity.class).putExtra("KEY", "-reputation")).create().get();
    View row = top.getListAdapter().getView(0, null, top.getListView());   // asks for the first page
    ((TextView) row.findViewById(R.id.text)).setText("Eira");   // as a recycled row shows
    top.getListAdapter().getView(0, row, top.getListView());
    assertEquals(top.getString(R.string.group_loading) + "\n", Phone.texts(row));
  }

  @Test
  public void rankingTabsFollowTheWorldRules() throws Exception
  {
    phone.server.world.config().put("RULE", 1);
    menu(R.id.btn_top, "warzone");
    assertNotNull(shadowOf(tabs.getTabHost()).getSpecByTag("like"));
    assertNull(shadowOf(tabs.getTabHost()).getSpecByTag("contribution"));
    waitRows((ListActivity) phone.openTab(tabs, "like"), "Aldric");
    boolean asked = false;
    for (Map<String, Object> sent : phone.server.received)
      asked |= "-like".equals(sent.get("KEY"));
    assertTrue(asked);
  }
}
