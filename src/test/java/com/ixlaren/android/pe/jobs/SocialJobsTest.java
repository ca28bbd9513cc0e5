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
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.ixlaren.android.pe.Phone;
import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.activity.MailActivity;
import com.ixlaren.android.pe.activity.ReportDetailTabActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.Callable;

/** E1 message channels and E2 personal conversations, from the city screen's message button. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SocialToastShadow.class)
public class SocialJobsTest
{
  Phone phone;
  Activity city;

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

  /** Starts to the city screen and taps a main-menu button; returns the screen it opens. */
  Activity menu(int button) throws Exception
  {
    if (city == null)
      city = phone.startToCity();
    city.findViewById(button).performClick();
    return phone.follow();
  }

  /** The player's record in the stand-in's world (changed before the login to set up a case). */
  Map<String, Object> me()
  {
    return phone.server.world.get("players", 1001);
  }

  /** The texts the list's rows show, once they show the given text. */
  String waitRows(final ListActivity screen, final String text) throws Exception
  {
    try
    {
      phone.waitFor("a row showing " + text, new Callable<Boolean>()
      {
        public Boolean call()
        {
          return rows(screen).contains(text);
        }
      });
    }
    catch (AssertionError e)
    {
      throw new AssertionError(e.getMessage() + " in\n" + rows(screen));
    }
    return rows(screen);
  }

  static String rows(ListActivity screen)
  {
    ListView list = screen.getListView();
    shadowOf(list).populateItems();
    return Phone.texts(list);
  }

  /** The entry of the list row's context menu, as the screen builds it, or null when not offered. */
  static MenuItem contextItem(ListActivity screen, int position, int id)
  {
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    ListView list = screen.getListView();
    screen.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list.getChildAt(position), position, position));
    return menu.findItem(id);
  }

  void send(Activity screen, String text)
  {
    ((EditText) screen.findViewById(R.id.text_editor)).setText(text);
    screen.findViewById(R.id.btn_send).performClick();
  }

  @Test
  public void channelReadsPageByPageUntilTheEnd() throws Exception
  {
    TabActivity tabs = (TabActivity) menu(R.id.btn_msg);
    int mark = phone.mark();
    ListActivity world = (ListActivity) phone.openTab(tabs, "world");
    String rows = waitRows(world, "Brenna: Anyone trading iron?");
    assertTrue(rows, rows.startsWith("Corvin: See how this siege went."));
    assertTrue(rows, rows.contains("Aldric: Ironhold is recruiting."));
    assertFalse(rows, rows.contains(world.getString(R.string.group_loading)));
    assertEquals("3", phone.waitForOp("QML", mark).get("C"));   // the second page's cursor
    assertEquals(6, world.getListView().getCount());   // 5 posts, no loading row after C ""
  }

  @Test
  public void postShowsAfterRefreshOncePerTenSeconds() throws Exception
  {
    TabActivity tabs = (TabActivity) menu(R.id.btn_msg);
    ListActivity world = (ListActivity) phone.openTab(tabs, "world");
    waitRows(world, "Corvin: See how this siege went.");
    int mark = phone.mark();
    send(world, "Who sells horses?");
    Map<String, Object> ms = phone.waitForOp("MS", mark);
    assertEquals(2, ms.get("CH"));
    assertEquals("Who sells horses?", ms.get("CO"));
    assertEquals("", ((EditText) world.findViewById(R.id.text_editor)).getText().toString());
    shadowOf(world).clickMenuItem(R.id.refresh);
    assertTrue(waitRows(world, "Aldric: Who sells horses?").startsWith("Aldric: Who sells horses?"));
    int count = phone.mark();
    shadowOf(world).clickMenuItem(R.id.refresh);    // again within 10 s: only its message
    assertEquals(world.getString(R.string.err_refresh_time), ShadowToast.getTextOfLatestToast());
    phone.idle();
    assertEquals(count, phone.mark());
  }

  @Test
  public void likeAndReportOthersPostsOnly() throws Exception
  {
    phone.server.world.config().put("RULE", 1);
    TabActivity tabs = (TabActivity) menu(R.id.btn_msg);
    ListActivity world = (ListActivity) phone.openTab(tabs, "world");
    waitRows(world, "Fenn: Buy cheap gold");
    assertNull(contextItem(world, 1, 4));   // row 1 is the player's own post: no like, no abuse
    assertNull(contextItem(world, 1, 6));
    int mark = phone.mark();
    world.onContextItemSelected(contextItem(world, 0, 4));     // like Corvin's post
    assertEquals(true, phone.waitForOp("MV", mark).get("LIKE"));
    assertTrue(rows(world).contains("+1"));
    assertNull(contextItem(world, 0, 5));   // voted: no second vote
    world.onContextItemSelected(contextItem(world, 2, 6));     // report Corvin's other post
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);
    Map<String, Object> mr = phone.waitForOp("MR", mark);
    assertEquals(1003000001L, ((Number) mr.get("ID")).longValue());
    assertNull(mr.get("DENY"));
  }

  @Test
  public void moderatorDeniesAbuseAndDeletesPost() throws Exception
  {
    me().put("R", 100);
    TabActivity admin = (TabActivity) menu(R.id.btn_admin);
    ListActivity abuse = (ListActivity) phone.openTab(admin, "abuse");
    waitRows(abuse, "Fenn: Buy cheap gold at example dot com");
    int mark = phone.mark();
    abuse.onContextItemSelected(contextItem(abuse, 0, 7));
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);
    assertEquals(true, phone.waitForOp("MR", mark).get("DENY"));
    assertFalse(rows(abuse).contains("Fenn"));
    TabActivity tabs = (TabActivity) menu(R.id.btn_msg);
    ListActivity world = (ListActivity) phone.openTab(tabs, "world1");   // rank 100: one tab per side
    waitRows(world, "Corvin: The northern pass is clear.");
    mark = phone.mark();
    world.onContextItemSelected(contextItem(world, 0, 1));
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);
    Map<String, Object> md = phone.waitForOp("MD", mark);
    assertEquals("Corvin", md.get("NA"));
    assertEquals(1003000002L, ((Number) md.get("ID")).longValue());
    assertFalse(rows(world).contains("siege"));
    shadowOf(world).clickMenuItem(R.id.refresh);
    assertFalse(waitRows(world, "Corvin: The northern pass is clear.").contains("siege"));
  }

  @Test
  public void sharedReportOpensItsDetail() throws Exception
  {
    TabActivity tabs = (TabActivity) menu(R.id.btn_msg);
    ListActivity world = (ListActivity) phone.openTab(tabs, "world");
    waitRows(world, "Corvin: See how this siege went.");
    int mark = phone.mark();
    shadowOf(world.getListView()).performItemClick(0);
    assertEquals(5001L, ((Number) phone.waitForOp("QF", mark).get("EID")).longValue());
    Intent detail = shadowOf(tabs).getNextStartedActivityForResult().intent;
    assertEquals(ReportDetailTabActivity.class.getName(), detail.getComponent().getClassName());
    assertEquals(5001L, detail.getLongExtra("ID", 0));
    assertTrue(detail.getBooleanExtra("SHARE", false));
  }

  @Test
  public void draftsStayPerChannel() throws Exception
  {
    TabActivity tabs = (TabActivity) menu(R.id.btn_msg);
    Activity world = phone.openTab(tabs, "world");
    ((EditText) world.findViewById(R.id.text_editor)).setText("half a thought");
    Activity group = phone.openTab(tabs, "group");
    assertEquals(world.getString(R.string.message_draft), ShadowToast.getTextOfLatestToast());
    assertEquals("", ((EditText) group.findViewById(R.id.text_editor)).getText().toString());
    assertEquals(world, phone.openTab(tabs, "world"));
    assertEquals("half a thought", ((EditText) world.findViewById(R.id.text_editor)).getText().toString());
  }

  @Test
  public void channelRulesRefuseWithTheirMessage() throws Exception
  {
    me().remove("GN");     // not in an alliance
    me().remove("GR");
    TabActivity tabs = (TabActivity) menu(R.id.btn_msg);
    Activity system = phone.openTab(tabs, "system");    // only admins write here
    assertEquals(View.GONE, system.findViewById(R.id.text_editor).getVisibility());
    assertEquals(View.GONE, system.findViewById(R.id.btn_send).getVisibility());
    Activity group = phone.openTab(tabs, "group");
    int mark = phone.mark();
    send(group, "hello alliance");
    phone.waitForOp("MS", mark);
    phone.waitFor("the refusal", new Callable<Boolean>()
    {
      public Boolean call()
      {
        return "You are not in an alliance.".equals(ShadowToast.getTextOfLatestToast());
      }
    });
  }

  @Test
  public void allianceChatShowsOnlyTheAlliancesPosts() throws Exception
  {
    TabActivity tabs = (TabActivity) menu(R.id.btn_msg);
    ListActivity group = (ListActivity) phone.openTab(tabs, "group");
    String rows = waitRows(group, "Brenna: Officers meet tonight.");
    assertFalse(rows, rows.contains("Corvin"));
  }

  /** E2: the personal tab lists one row per partner (newest first), and a row opens the conversation. */
  @Test
  public void conversationsListAndOpen() throws Exception
  {
    TabActivity tabs = (TabActivity) menu(R.id.btn_msg);
    ListActivity personal = (ListActivity) phone.openTab(tabs, "personal");
    String rows = waitRows(personal, "Brenna (3)");
    assertTrue(rows, rows.startsWith(personal.getString(R.string.message_new) + "\n"
        + personal.getString(R.string.message_compose) + "\nCorvin\nTruce?"));
    assertTrue(rows, rows.contains("Brenna (3)\nThanks!"));
    shadowOf(personal.getListView()).performItemClick(2);
    Activity talk = phone.follow();
    assertEquals(MailActivity.class, talk.getClass());
    assertEquals(1002L, talk.getIntent().getLongExtra("USERID", 0));
    String talkRows = waitRows((ListActivity) talk, "Brenna: Can you send gold?");
    assertTrue(talkRows, talkRows.startsWith("Brenna: Thanks!\n"));
    assertTrue(talkRows, talkRows.contains("Aldric: Gold is on its way."));
    assertFalse(talkRows, talkRows.contains("Truce"));
  }

  @Test
  public void composeToANameAndDeleteAll() throws Exception
  {
    TabActivity tabs = (TabActivity) menu(R.id.btn_msg);
    ListActivity personal = (ListActivity) phone.openTab(tabs, "personal");
    waitRows(personal, "Brenna (3)");
    shadowOf(personal.getListView()).performItemClick(0);   // the compose row
    Activity compose = phone.follow();
    EditText name = (EditText) compose.findViewById(R.id.name_editor);
    assertEquals(View.VISIBLE, name.getVisibility());
    name.setText("Eira");
    int mark = phone.mark();
    send(compose, "Grain for iron?");
    Map<String, Object> ms = phone.waitForOp("MS", mark);
    assertEquals(4, ms.get("CH"));
    assertEquals("Eira", ms.get("NA"));

    shadowOf(personal).clickMenuItem(R.id.delete);
    assertEquals(0, phone.waitForOp("MD", mark).get("CH"));
    assertEquals(personal.getString(R.string.message_new) + "\n" + personal.getString(R.string.message_compose) + "\n",
        rows(personal));
  }

  /** E2: block (UR RE 1) and delete the conversation (MD with NA); its row leaves the list. */
  @Test
  public void blockAndDeleteConversationLeaveTheList() throws Exception
  {
    TabActivity tabs = (TabActivity) menu(R.id.btn_msg);
    ListActivity personal = (ListActivity) phone.openTab(tabs, "personal");
    waitRows(personal, "Corvin");
    shadowOf(personal.getListView()).performItemClick(1);
    Activity talk = phone.follow();
    int mark = phone.mark();
    shadowOf(talk).clickMenuItem(R.id.invite);
    Map<String, Object> ur = phone.waitForOp("UR", mark);
    assertEquals("Corvin", ur.get("NA"));
    assertEquals(0, ur.get("RE"));
    shadowOf(talk).clickMenuItem(R.id.block);
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);
    Map<String, Object> md = phone.waitForOp("MD", mark);
    assertEquals("Corvin", md.get("NA"));
    assertEquals(4, md.get("CH"));
    assertEquals(1, phone.waitForOp("UR", mark).get("RE"));    // the block, the last UR
    assertTrue(talk.isFinishing());
    shadowOf(tabs).receiveResult(talk.getIntent(), shadowOf(talk).getResultCode(), shadowOf(talk).getResultIntent());
    assertFalse(rows(personal).contains("Corvin"));
    assertTrue(rows(personal).contains("Brenna (3)"));
  }
}
