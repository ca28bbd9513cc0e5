/*
 * Drives the app's social screens end to end under Robolectric: each test makes a fresh Phone,
 * reaches the city screen, taps a main-menu button and works the tabs it opens, then checks what
 * the screens show and which requests phone.server received. Helpers lay out and read list rows
 * (rows, waitRows), build a row's context menu the way the screen does (contextItem), type and
 * send a message (send) and count requests after a mark (count). A test sets up its case by
 * changing the player's record through me() before menu() first reaches the city screen. Marks
 * taken before an action let waitForOp and count look only at requests sent after it.
 */
package com.ixlaren.android.pe.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import com.ixlaren.android.pe.activity.GroupManageActivity;
import com.ixlaren.android.pe.activity.MailActivity;
import com.ixlaren.android.pe.activity.MailListActivity;
import com.ixlaren.android.pe.activity.ReportDetailTabActivity;
import com.ixlaren.android.pe.data.PendingRecord;
import com.ixlaren.android.pe.data.PlayerState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * E1 message channels, E2 personal conversations, E3 friends, E4 alliance and E5 polls, each from
 * the city screen's main-menu button, through the app's service and the stand-in game server.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest
{
  /**
   * A new Phone for each test, created in setUp and stopped in tearDown; its server's received
   * list holds the requests the tests inspect.
   */
  Phone phone;
  /**
   * Null until the first menu() call; later calls reuse it, so one test can visit several
   * main-menu screens without starting the app again.
   */
  Activity city;

  /**
   * Runs before each test; nothing here reaches the city screen yet, so changes made through me()
   * at a test's start come before it.
   */
  @Before
  public void setUp() throws Exception
  {
    // No login happens here, which is what lets tests edit the player's record first.
    phone = new Phone();
  }

  /**
   * Runs after each test, whether it passed or failed.
   */
  @After
  public void tearDown() throws Exception
  {
    phone.stop();
  }

  /** Starts to the city screen (once) and taps a main-menu button; returns the tabs it opens. */
  TabActivity menu(int button) throws Exception
  {
    // Only the first call starts the app to the city screen; a second call, as in
    // moderatorDeniesAbuseAndDeletesPost or editDescriptionAndSortOrder, taps on the same city
    // screen again.
    if (city == null)
      city = phone.startToCity();
    city.findViewById(button).performClick();
    // The button starts a tab host; followTabs picks up the activity that the click started.
    return phone.followTabs();
  }

  /** The player's record in the stand-in's world (changed before the login to set up a case). */
  Map<String, Object> me()
  {
    // Player 1001's posts show under the name Aldric in these tests, as the refreshed post in
    // postShowsAfterRefreshOncePerTenSeconds shows.
    return phone.server.world.get("players", 1001);
  }

  /** The texts the list's rows show, once they show the given text. */
  String waitRows(final ListActivity screen, final String text) throws Exception
  {
    // A timeout in waitFor comes as an AssertionError; it is rethrown with the rows as they stand,
    // so a failure shows what the list held instead of only the awaited text.
    try
    {
      phone.waitFor("a row showing " + text, new Callable<Boolean>()
      {
        public Boolean call()
        {
          // Each poll lays the list out again through rows, so rows that arrived since the last
          // check are counted.
          return rows(screen).contains(text);
        }
      });
    }
    catch (AssertionError e)
    {
      throw new AssertionError(e.getMessage() + " in\n" + rows(screen));
    }
    // Read once more after the wait, so the caller gets the layout the condition saw or a later
    // one.
    return rows(screen);
  }

  /**
   * The texts the list's rows show, laid out anew unless the adapter's count moved without its
   * notice yet (a reply is stored before the screen hears of it), where a layout would throw.
   */
  static String rows(ListActivity screen)
  {
    // ListActivity hands back its list even before a page has been loaded, so only the adapter can
    // be missing here.
    ListView list = screen.getListView();
    // With no adapter yet, or with the list's count behind the adapter's, the list is read as last
    // laid out rather than laid out again.
    if (list.getAdapter() != null && list.getCount() == list.getAdapter().getCount())
      shadowOf(list).populateItems();
    // One line per shown text, as the expected strings show, for example "Brenna\n" for a single
    // friend.
    return Phone.texts(list);
  }

  /** The entry of the list row's context menu, as the screen builds it, or null when not offered. */
  static MenuItem contextItem(ListActivity screen, int position, int id)
  {
    // A fresh builder on each call, so entries from an earlier call never appear in this one.
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    ListView list = screen.getListView();
    // The menu info's view is the laid-out child at position and both its position and id are that
    // position, so this works only for rows already laid out by rows() or waitRows;
    // contextItem(world, 2, 6) asks for entry 6 on the third row.
    screen.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list.getChildAt(position), position, position));
    // findItem gives null when onCreateContextMenu did not add that id, which is how tests check
    // an entry is not offered.
    return menu.findItem(id);
  }

  /**
   * Types into the screen's text editor and taps send; the tests then wait for the MS request it
   * causes.
   */
  void send(Activity screen, String text)
  {
    ((EditText) screen.findViewById(R.id.text_editor)).setText(text);
    screen.findViewById(R.id.btn_send).performClick();
  }

  @Test
  public void channelReadsPageByPageUntilTheEnd() throws Exception
  {
    TabActivity tabs = menu(R.id.btn_msg);
    // Taken before the tab opens, so the first page's QML request falls after the mark.
    int mark = phone.mark();
    ListActivity world = (ListActivity) phone.openTab(tabs, "world");
    String rows = waitRows(world, "Brenna: Anyone trading iron?");
    assertTrue(rows, rows.startsWith("Corvin: See how this siege went."));
    assertTrue(rows, rows.contains("Aldric: Ironhold is recruiting."));
    // The loading row's text must be gone: once a reply ends the paging nothing more is asked for.
    assertFalse(rows, rows.contains(world.getString(R.string.group_loading)));
    // The cursor "3" came from the first page's reply and is what the next page asked with.
    assertEquals("3", phone.waitForOp("QML", mark).get("C"));   // the second page's cursor
    assertEquals(5, world.getListView().getCount());   // 5 posts, no loading row after C ""
  }

  @Test
  public void postShowsAfterRefreshOncePerTenSeconds() throws Exception
  {
    TabActivity tabs = menu(R.id.btn_msg);
    ListActivity world = (ListActivity) phone.openTab(tabs, "world");
    waitRows(world, "Corvin: See how this siege went.");
    int mark = phone.mark();
    send(world, "Who sells horses?");
    // The post goes out with CH 2, the world channel's value, and the typed text as CO.
    Map<String, Object> ms = phone.waitForOp("MS", mark);
    assertEquals(2, ms.get("CH"));
    assertEquals("Who sells horses?", ms.get("CO"));
    // The sent text is cleared from the editor after sending.
    assertEquals("", ((EditText) world.findViewById(R.id.text_editor)).getText().toString());
    // The new post shows only after a refresh, and then at the top, newest first.
    shadowOf(world).clickMenuItem(R.id.refresh);
    assertTrue(waitRows(world, "Aldric: Who sells horses?").startsWith("Aldric: Who sells horses?"));
    // The request mark before the second refresh; an unchanged mark after idle shows that refresh
    // sent nothing.
    int count = phone.mark();
    shadowOf(world).clickMenuItem(R.id.refresh);    // again within 10 s: only its message
    assertEquals(world.getString(R.string.err_refresh_time), ShadowToast.getTextOfLatestToast());
    // Lets queued work run, so a request the refresh had posted would already be in received
    // before the mark is compared.
    phone.idle();
    assertEquals(count, phone.mark());
  }

  @Test
  public void likeAndReportOthersPostsOnly() throws Exception
  {
    // The world's RULE is set to 1 before menu() reaches the city screen; the like entries checked
    // below are expected under this rule.
    phone.server.world.config().put("RULE", 1);
    TabActivity tabs = menu(R.id.btn_msg);
    ListActivity world = (ListActivity) phone.openTab(tabs, "world");
    waitRows(world, "Fenn: Buy cheap gold");
    // Context entry ids are the raw numbers the screen uses: 4 and 5 for the votes, 6 for the
    // abuse report.
    assertNull(contextItem(world, 1, 4));   // row 1 is the player's own post: no like, no abuse
    assertNull(contextItem(world, 1, 6));
    int mark = phone.mark();
    // The selected item is handed straight to onContextItemSelected, as a long press followed by a
    // tap would do.
    world.onContextItemSelected(contextItem(world, 0, 4));     // like Corvin's post
    assertEquals(true, phone.waitForOp("MV", mark).get("LIKE"));
    // The row's text gains "+1" once the MV reply is handled.
    phone.waitFor("the like", () -> rows(world).contains("+1"));
    assertNull(contextItem(world, 0, 5));   // voted: no second vote
    world.onContextItemSelected(contextItem(world, 2, 6));     // report Corvin's other post
    // The report asks for confirmation first; MR goes out only after the positive button.
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);
    Map<String, Object> mr = phone.waitForOp("MR", mark);
    // The request names the post 1003000001; DENY stays absent for a player's report, while
    // moderatorDeniesAbuseAndDeletesPost expects DENY true.
    assertEquals(1003000001L, ((Number) mr.get("ID")).longValue());
    assertNull(mr.get("DENY"));
  }

  @Test
  public void moderatorDeniesAbuseAndDeletesPost() throws Exception
  {
    // Set before the login, so the admin button's screen offers the abuse tab.
    me().put("R", 100);
    TabActivity admin = menu(R.id.btn_admin);
    ListActivity abuse = (ListActivity) phone.openTab(admin, "abuse");
    waitRows(abuse, "Fenn: Buy cheap gold at example dot com");
    int mark = phone.mark();
    // Entry 7 on the first abuse row denies the report, confirmed by the dialog's positive button.
    abuse.onContextItemSelected(contextItem(abuse, 0, 7));
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);
    assertEquals(true, phone.waitForOp("MR", mark).get("DENY"));
    // The reported post leaves the abuse list once the reply is handled.
    phone.waitFor("the post gone", () -> !rows(abuse).contains("Fenn"));
    // menu() reuses the city screen from the first call, so this second button opens the message
    // tabs without a new start.
    TabActivity tabs = menu(R.id.btn_msg);
    ListActivity world = (ListActivity) phone.openTab(tabs, "world1");   // rank 100: one tab per side
    waitRows(world, "Corvin: The northern pass is clear.");
    mark = phone.mark();
    // Entry 1 on the first row deletes the post after confirming; MD names the poster and the
    // post's id.
    world.onContextItemSelected(contextItem(world, 0, 1));
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);
    Map<String, Object> md = phone.waitForOp("MD", mark);
    assertEquals("Corvin", md.get("NA"));
    assertEquals(1003000002L, ((Number) md.get("ID")).longValue());
    // Corvin's other post, about the siege, leaves the list at once, before any refresh.
    phone.waitFor("the post gone", () -> !rows(world).contains("siege"));
    shadowOf(world).clickMenuItem(R.id.refresh);
    // A refresh reads the channel again and the deleted post stays gone, so the delete reached the
    // server and not only the list.
    assertFalse(waitRows(world, "Corvin: The northern pass is clear.").contains("siege"));
  }

  @Test
  public void sharedReportOpensItsDetail() throws Exception
  {
    TabActivity tabs = menu(R.id.btn_msg);
    ListActivity world = (ListActivity) phone.openTab(tabs, "world");
    waitRows(world, "Corvin: See how this siege went.");
    int mark = phone.mark();
    // Row 0 is Corvin's post that carries report 5001.
    shadowOf(world.getListView()).performItemClick(0);
    assertEquals(5001L, ((Number) phone.waitForOp("QF", mark).get("EID")).longValue());
    // The detail is started for a result from the tab host, not from the list, with the report's
    // ID and SHARE set.
    Intent detail = shadowOf(tabs).getNextStartedActivityForResult().intent;
    assertEquals(5001L, detail.getLongExtra("ID", 0));
    assertTrue(detail.getBooleanExtra("SHARE", false));
    assertEquals(ReportDetailTabActivity.class, phone.followTabs().getClass());
    // Checking the id and the defender city ties pendingRecord to this report and not to another
    // one stored there.
    phone.waitFor("the report read (FI)", new Callable<Boolean>()
    {
      public Boolean call()
      {
        PendingRecord report = PlayerState.getInstance().pendingRecord;
        return report != null && report.id == 5001 && "Brennhall".equals(report.defenderCityName);
      }
    });
  }

  @Test
  public void draftsStayPerChannel() throws Exception
  {
    TabActivity tabs = menu(R.id.btn_msg);
    // Each channel is its own tab activity with its own editor.
    Activity world = phone.openTab(tabs, "world");
    ((EditText) world.findViewById(R.id.text_editor)).setText("half a thought");
    Activity group = phone.openTab(tabs, "group");
    // Leaving a tab with text in its editor shows the draft notice, and the other channel's editor
    // starts empty.
    assertEquals(world.getString(R.string.message_draft), ShadowToast.getTextOfLatestToast());
    assertEquals("", ((EditText) group.findViewById(R.id.text_editor)).getText().toString());
    // openTab hands back the same world activity, which still holds the draft; switching tabs does
    // not rebuild it.
    assertEquals(world, phone.openTab(tabs, "world"));
    assertEquals("half a thought", ((EditText) world.findViewById(R.id.text_editor)).getText().toString());
  }

  @Test
  public void channelRulesRefuseWithTheirMessage() throws Exception
  {
    me().remove("GN");     // not in an alliance
    me().remove("GR");
    TabActivity tabs = menu(R.id.btn_msg);
    Activity system = phone.openTab(tabs, "system");    // only admins write here
    assertEquals(View.GONE, system.findViewById(R.id.text_editor).getVisibility());
    assertEquals(View.GONE, system.findViewById(R.id.btn_send).getVisibility());
    Activity group = phone.openTab(tabs, "group");
    // The refusal comes from the server: MS is still sent, and its answer shows as a toast.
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
    TabActivity tabs = menu(R.id.btn_msg);
    ListActivity group = (ListActivity) phone.openTab(tabs, "group");
    String rows = waitRows(group, "Brenna: Officers meet tonight.");
    // Corvin, who posts in the world channel, must not show here.
    assertFalse(rows, rows.contains("Corvin"));
  }

  /**
   * E1, E2: a list's loading row, bound again on a row recycled from a mail while its page is
   * awaited, shows only that it loads (the screens are built, not shown, so their requests wait).
   */
  @Test
  public void loadingRowOnARecycledRowShowsOnlyThatItLoads()
  {
    // Both list screens are checked the same way, one after the other.
    for (Class<? extends ListActivity> cls : java.util.Arrays.asList(MailActivity.class, MailListActivity.class))
    {
      // Built and created but never started or resumed; MailActivity gets CHANNEL 2, the world
      // channel's value, and MailListActivity CHANNEL 0 as conversationsListAndOpen opens it.
      ListActivity screen = org.robolectric.Robolectric.buildActivity(cls,
          new Intent(phone.app, cls).putExtra("CHANNEL", cls == MailActivity.class ? 2 : 0)).create().get();
      android.widget.ListAdapter rows = screen.getListAdapter();
      // The last position holds the loading row while no page has come.
      View row = rows.getView(rows.getCount() - 1, null, screen.getListView());   // asks for the first page
      ((android.widget.TextView) row.findViewById(R.id.text)).setText("Brenna: Anyone trading iron?");   // as a recycled row shows
      // Passing row as convertView binds the loading row onto a view that already shows a post's
      // text; the check below needs that text cleared.
      rows.getView(rows.getCount() - 1, row, screen.getListView());
      assertEquals(screen.getString(R.string.group_loading) + "\n", Phone.texts(row));
    }
  }

  /** E2: the personal tab lists one row per partner (newest first), and a row opens the conversation. */
  @Test
  public void conversationsListAndOpen() throws Exception
  {
    TabActivity tabs = menu(R.id.btn_msg);
    ListActivity personal = (ListActivity) phone.openTab(tabs, "personal");
    for (int i = 0; i < 2; i++)   // its loading row bound twice more (redraws) while the page is awaited
      personal.getListAdapter().getView(personal.getListAdapter().getCount() - 1, null, personal.getListView());
    String rows = waitRows(personal, "Brenna (3)");
    int asked = 0;   // the one page asked for once
    // Iterated while holding the list's monitor, as count() also does, so the loop does not race
    // with requests recorded meanwhile.
    synchronized (phone.server.received)
    {
      // CH is compared as an Integer, so a request whose CH were a Long 0 would not count.
      for (Map<String, Object> request : phone.server.received)
        if ("QML".equals(request.get("OP")) && Integer.valueOf(0).equals(request.get("CH")))
          asked++;
    }
    // Exactly one QML for channel 0 despite the two extra bindings of the loading row: binding it
    // again while the page is awaited must not ask again.
    assertEquals(1, asked);
    // The first two lines are the fixed new-message and compose entries; partners follow newest
    // first, Corvin before Brenna.
    assertTrue(rows, rows.startsWith(personal.getString(R.string.message_new) + "\n"
        + personal.getString(R.string.message_compose) + "\nCorvin\nTruce?"));
    assertTrue(rows, rows.contains("Brenna (3)\nThanks!"));
    // Position 2 opens Brenna, user 1002 as USERID checks; position 0 is the compose row and 1
    // Corvin's.
    shadowOf(personal.getListView()).performItemClick(2);
    Activity talk = phone.follow();
    assertEquals(MailActivity.class, talk.getClass());
    assertEquals(1002L, talk.getIntent().getLongExtra("USERID", 0));
    String talkRows = waitRows((ListActivity) talk, "Brenna: Can you send gold?");
    // Inside the conversation the newest post comes first and only this partner's posts show.
    assertTrue(talkRows, talkRows.startsWith("Brenna: Thanks!\n"));
    assertTrue(talkRows, talkRows.contains("Aldric: Gold is on its way."));
    assertFalse(talkRows, talkRows.contains("Truce"));

    // the list on its own, without the tab host: a row opens the conversation as well
    phone.closeTabs(tabs);
    // Opened without a tab host, the list starts the conversation itself, so the intent is taken
    // from the list's own queue of activities started for a result.
    ListActivity alone = phone.open(MailListActivity.class, new Intent(phone.app, MailListActivity.class).putExtra("CHANNEL", 0));
    waitRows(alone, "Brenna (3)");
    shadowOf(alone.getListView()).performItemClick(2);
    assertEquals(1002L, shadowOf(alone).getNextStartedActivityForResult().intent.getLongExtra("USERID", 0));
  }

  @Test
  public void composeToANameAndDeleteAll() throws Exception
  {
    TabActivity tabs = menu(R.id.btn_msg);
    ListActivity personal = (ListActivity) phone.openTab(tabs, "personal");
    waitRows(personal, "Brenna (3)");
    shadowOf(personal.getListView()).performItemClick(0);   // the compose row
    Activity compose = phone.follow();
    // The name field must be visible here, where no partner is set yet.
    EditText name = (EditText) compose.findViewById(R.id.name_editor);
    assertEquals(View.VISIBLE, name.getVisibility());
    name.setText("Eira");
    int mark = phone.mark();
    send(compose, "Grain for iron?");
    Map<String, Object> ms = phone.waitForOp("MS", mark);
    // CH 4 is the personal-mail channel, the same value the friends screen gives the conversation
    // it opens.
    assertEquals(4, ms.get("CH"));
    assertEquals("Eira", ms.get("NA"));

    // Delete in the list's menu sends MD with CH 0 and, once answered, leaves only the two fixed
    // rows.
    shadowOf(personal).clickMenuItem(R.id.delete);
    // The mark from before send still serves: the MD comes after it.
    assertEquals(0, phone.waitForOp("MD", mark).get("CH"));
    phone.waitForEquals(personal.getString(R.string.message_new) + "\n" + personal.getString(R.string.message_compose) + "\n",
        () -> rows(personal));
  }

  /** E2: block (UR RE 1) and delete the conversation (MD with NA); its row leaves the list. */
  @Test
  public void blockAndDeleteConversationLeaveTheList() throws Exception
  {
    TabActivity tabs = menu(R.id.btn_msg);
    ListActivity personal = (ListActivity) phone.openTab(tabs, "personal");
    waitRows(personal, "Corvin");
    // Position 1 is Corvin's conversation.
    shadowOf(personal.getListView()).performItemClick(1);
    Activity talk = phone.follow();
    int mark = phone.mark();
    // The invite entry asks for a relation with RE 0; the block below sends RE 1.
    shadowOf(talk).clickMenuItem(R.id.invite);
    Map<String, Object> ur = phone.waitForOp("UR", mark);
    assertEquals("Corvin", ur.get("NA"));
    assertEquals(0, ur.get("RE"));
    mark = phone.mark();
    shadowOf(talk).clickMenuItem(R.id.block);
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);
    Map<String, Object> md = phone.waitForOp("MD", mark);
    assertEquals("Corvin", md.get("NA"));
    assertEquals(4, md.get("CH"));
    // Waits from the mark taken after the invite, so the UR found is the block's with RE 1 and not
    // the earlier invite.
    assertEquals(1, phone.waitForOp("UR", mark).get("RE"));    // the block's UR
    assertTrue(talk.isFinishing());
    // Robolectric does not pass the finished screen's result back by itself; receiveResult hands
    // it to the tab host, after which Corvin's row is expected to leave.
    shadowOf(tabs).receiveResult(talk.getIntent(), shadowOf(talk).getResultCode(), shadowOf(talk).getResultIntent());
    phone.waitFor("Corvin gone", () -> !rows(personal).contains("Corvin") && rows(personal).contains("Brenna (3)"));
  }
  /** E3: friends and blocked lists (URQ), a relation set by name and from the list (UR), mail a friend. */
  @Test
  public void friendsListsRelationsAndMail() throws Exception
  {
    // Taken before the button, so the friend screen's URQ on opening falls after it.
    int mark = phone.mark();
    TabActivity tabs = menu(R.id.btn_friend);
    phone.waitForOp("URQ", mark);
    ListActivity friends = (ListActivity) phone.openTab(tabs, "friend");
    // Only Brenna at first: Corvin is on the blocked list in the other tab.
    assertEquals("Brenna\n", waitRows(friends, "Brenna"));
    ((EditText) friends.findViewById(R.id.text_editor)).setText("Eira");
    friends.findViewById(R.id.friend_add).performClick();
    // Item 0 of the relation dialog makes a friend; RE 0 below confirms it.
    shadowOf((AlertDialog) phone.dialog()).clickOnItem(0);      // friend
    Map<String, Object> ur = phone.waitForOp("UR", mark);
    assertEquals("Eira", ur.get("NA"));
    assertEquals(0, ur.get("RE"));
    waitRows(friends, "Eira");
    ListView list = friends.getListView();
    // The long-press listener is called directly; item 2 of its dialog removes the relation, sent
    // as a UR without RE.
    list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
    mark = phone.mark();
    shadowOf((AlertDialog) phone.dialog()).clickOnItem(2);      // remove Brenna
    assertNull(phone.waitForOp("UR", mark).get("RE"));
    phone.waitFor("Brenna gone", new Callable<Boolean>()
    {
      public Boolean call()
      {
        return rows(friends).equals("Eira\n");
      }
    });
    // Row 0 is now Eira, the only friend; its click opens personal mail, CHANNEL 4, addressed by
    // NAME.
    shadowOf(list).performItemClick(0);
    Activity talk = phone.follow();
    assertEquals(4, talk.getIntent().getIntExtra("CHANNEL", 0));
    assertEquals("Eira", talk.getIntent().getStringExtra("NAME"));

    // The blocked list is the tab tagged "group".
    ListActivity blocked = (ListActivity) phone.openTab(tabs, "group");
    assertEquals("Corvin\n", waitRows(blocked, "Corvin"));
  }

  @Test
  public void relationToAnUnknownNameGivesItsMessage() throws Exception
  {
    TabActivity tabs = menu(R.id.btn_friend);
    ListActivity friends = (ListActivity) phone.openTab(tabs, "friend");
    waitRows(friends, "Brenna");
    EditText name = (EditText) friends.findViewById(R.id.text_editor);
    // A change to an empty text, not just the field's first empty state, must leave the add button
    // disabled.
    name.setText("x");
    name.setText("");
    assertFalse(friends.findViewById(R.id.friend_add).isEnabled());    // no empty name
    name.setText("Zed");
    friends.findViewById(R.id.friend_add).performClick();
    // Item 1 of the relation dialog; the unknown name is refused by the server with its message.
    shadowOf((AlertDialog) phone.dialog()).clickOnItem(1);
    phone.waitFor("the refusal", new Callable<Boolean>()
    {
      public Boolean call()
      {
        return "No player is named Zed.".equals(ShadowToast.getTextOfLatestToast());
      }
    });
    // The refused name adds no row.
    assertEquals("Brenna\n", rows(friends));
  }

  /** E4: my alliance (GV) in its tab, its members (GM) and the recruit chat. */
  @Test
  public void myAllianceMembersAndRecruitChat() throws Exception
  {
    int mark = phone.mark();
    TabActivity tabs = menu(R.id.btn_ally);
    // The alliance screen asks for the player's alliance, Ironhold, with GV on opening.
    assertEquals("Ironhold", phone.waitForOp("GV", mark).get("NA"));
    final Activity info = phone.openTab(tabs, "myalliance");
    // Each text is awaited on the whole window, since the info screen fills in only after GV
    // answers.
    for (final String shown : new String[] {"Ironhold", "Aldric", "2/30", "75", "Leader", "We hold the pass.", "Muster at dawn."})
      phone.waitFor(shown, () -> Phone.texts(info.getWindow().getDecorView()).contains(shown));
    // No join button for the alliance the player is already in.
    assertEquals(View.GONE, info.findViewById(R.id.btn_join).getVisibility());

    ListActivity members = (ListActivity) phone.openTab(tabs, "member");
    String rows = waitRows(members, "Dagny");
    // The leader comes first, each member's rank on the line under the name.
    assertTrue(rows, rows.startsWith("Aldric\nLeader\n"));
    assertTrue(rows, rows.contains("Brenna\nVeteran\n40"));
    assertTrue(rows, rows.contains("Dagny\nApplicant\n5"));

    ListActivity recruit = (ListActivity) phone.openTab(tabs, "world");
    waitRows(recruit, "Eira: Silver Oak takes new members.");
  }

  /** E4: search the alliances page by page (GL), open one (GV) and join it (GJ). */
  @Test
  public void searchPagesOpenAndJoin() throws Exception
  {
    // With GN, GR and GRN removed the player has no alliance, so a join button can be offered
    // below.
    me().remove("GN");
    me().remove("GR");
    me().remove("GRN");
    TabActivity tabs = menu(R.id.btn_ally);
    int mark = phone.mark();
    ListActivity list = (ListActivity) phone.openTab(tabs, "alliance");
    for (int i = 0; i < 2; i++)   // its loading row bound twice more (redraws) while the page is awaited
      list.getListAdapter().getView(list.getListAdapter().getCount() - 1, null, list.getListView());
    String rows = waitRows(list, "Red Fen");
    // Two alliances came on the first page and Red Fen on the second.
    assertTrue(rows, rows.startsWith("1\nIronhold\nAldric\n1/30\n75\n2\nSilver Oak\nEira\n1/20\n60\n3\nRed Fen"));
    // The cursor "2" from the first reply is what the next page asked with.
    assertEquals("2", phone.waitForOp("GL", mark).get("C"));
    assertEquals(2, count("GL", mark));   // one a page
    assertEquals(3, list.getListView().getCount());   // C "" ended the paging

    ((EditText) list.findViewById(R.id.text_editor)).setText("oak");
    mark = phone.mark();
    // A search starts afresh: NA holds the typed text and no cursor is sent.
    list.findViewById(R.id.group_search).performClick();
    Map<String, Object> gl = phone.waitForOp("GL", mark);
    assertEquals("oak", gl.get("NA"));
    assertNull(gl.get("C"));
    phone.waitFor("one alliance found", new Callable<Boolean>()
    {
      public Boolean call()    // no layout while waiting: its loading row would be the first
      {
        Object first = list.getListAdapter().getItem(0);
        return first != null && "Silver Oak".equals(((Map<?, ?>) first).get("NA"));
      }
    });
    // Silver Oak, second in the full list, is numbered 1 in the search result.
    assertEquals("1\nSilver Oak\nEira\n1/20\n60\n", rows(list));
    shadowOf(list.getListView()).performItemClick(0);
    final Activity info = phone.follow();
    // The GV after the search mark names Silver Oak, the tapped row.
    assertEquals("Silver Oak", phone.waitForOp("GV", mark).get("NA"));
    phone.waitFor("the join button", new Callable<Boolean>()
    {
      public Boolean call()
      {
        return Phone.texts(info.getWindow().getDecorView()).contains("Traders of the north.");
      }
    });
    // Waited for rather than read once, since the button follows the GV reply.
    phone.waitForEquals(View.VISIBLE, () -> info.findViewById(R.id.btn_join).getVisibility());
    info.findViewById(R.id.btn_join).performClick();
    assertEquals("Silver Oak", phone.waitForOp("GJ", mark).get("NA"));
    // Joining closes the info screen.
    assertTrue(info.isFinishing());
    phone.waitFor("the application", new Callable<Boolean>()
    {
      public Boolean call()
      {
        // The profile's GR turns -1 once the application is accepted by the server.
        return Integer.valueOf(-1).equals(PlayerState.getInstance().profile.get("GR"));
      }
    });
  }

  /** E4: approve (GR RA 0), change a rank and hand over the lead (GR), kick (GK). */
  @Test
  public void approveRankHandOverAndKick() throws Exception
  {
    TabActivity tabs = menu(R.id.btn_ally);
    final ListActivity members = (ListActivity) phone.openTab(tabs, "member");
    waitRows(members, "Dagny");
    // Entry 2 is kick; it is not offered on row 0, the player's own.
    assertNull(contextItem(members, 0, 2));      // no kick on one's own row
    int mark = phone.mark();
    // Entry 3 on row 2, Dagny the applicant, approves her; GR goes out with her id 1004 and RA 0.
    members.onContextItemSelected(contextItem(members, 2, 3));    // approve Dagny
    Map<String, Object> gr = phone.waitForOp("GR", mark);
    assertEquals(1004L, ((Number) gr.get("ID")).longValue());
    assertEquals(0, gr.get("RA"));
    waitRows(members, "Dagny\nMember");

    mark = phone.mark();
    // Entry 0 opens the rank choice; item 2 is Officer, sent as RA 20.
    members.onContextItemSelected(contextItem(members, 1, 0));    // Brenna's rank: Officer
    shadowOf((AlertDialog) phone.dialog()).clickOnItem(2);
    assertEquals(20, phone.waitForOp("GR", mark).get("RA"));
    waitRows(members, "Brenna\nOfficer");
    members.onContextItemSelected(contextItem(members, 1, 0));    // Leader, one's own rank: hand over
    // Item 4 is the player's own rank of Leader, which turns the change into a hand-over that
    // needs confirming and goes out as RA 35.
    shadowOf((AlertDialog) phone.dialog()).clickOnItem(4);
    assertEquals(String.format(members.getString(R.string.group_transfer), "Brenna"),
        shadowOf((AlertDialog) phone.dialog()).getMessage().toString());
    mark = phone.mark();
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);
    assertEquals(35, phone.waitForOp("GR", mark).get("RA"));
    String rows = waitRows(members, "Brenna\nLeader");
    // After the hand-over Brenna leads and the player is Deputy.
    assertTrue(rows, rows.contains("Aldric\nDeputy"));

    members.onContextItemSelected(contextItem(members, 2, 2));     // kick Dagny, now a Deputy's right
    assertEquals(String.format(members.getString(R.string.group_kick), "Dagny"),
        shadowOf((AlertDialog) phone.dialog()).getMessage().toString());
    mark = phone.mark();
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);
    assertEquals(1004L, ((Number) phone.waitForOp("GK", mark).get("ID")).longValue());
    phone.waitFor("Dagny gone", new Callable<Boolean>()
    {
      public Boolean call()
      {
        return !rows(members).contains("Dagny");
      }
    });
  }

  @Test
  public void deletePendingApplications() throws Exception
  {
    TabActivity tabs = menu(R.id.btn_ally);
    final ListActivity members = (ListActivity) phone.openTab(tabs, "member");
    waitRows(members, "Dagny");
    int mark = phone.mark();
    // The delete menu removes the pending applications with one GP and leaves the members.
    shadowOf(members).clickMenuItem(R.id.delete);
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);
    phone.waitForOp("GP", mark);
    phone.waitFor("no applicant", new Callable<Boolean>()
    {
      public Boolean call()
      {
        return !rows(members).contains("Dagny") && rows(members).contains("Brenna");
      }
    });
  }

  /** E4: found an alliance (GN), then quit it with the code (GQ): a wrong code gives its message. */
  @Test
  public void createThenQuitWithTheCode() throws Exception
  {
    me().remove("GN");
    me().remove("GR");
    me().remove("GRN");
    TabActivity tabs = menu(R.id.btn_ally);
    Activity manage = phone.openTab(tabs, "manage");
    // With no alliance the create preference is enabled.
    assertTrue(((android.preference.PreferenceActivity) manage).findPreference("GROUP_CREATE").isEnabled());
    android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(manage);
    int mark = phone.mark();
    // Committing the preference is what sends GN; Ironhold already exists, so the server refuses
    // with its message.
    prefs.edit().putString("GROUP_CREATE", "Ironhold").commit();
    phone.waitFor("the taken name refused", new Callable<Boolean>()
    {
      public Boolean call()
      {
        return "The alliance name Ironhold is empty or taken.".equals(ShadowToast.getTextOfLatestToast());
      }
    });
    mark = phone.mark();
    prefs.edit().putString("GROUP_CREATE", "Stormwall").commit();
    Map<String, Object> gn = phone.waitForOp("GN", mark);
    assertEquals("Stormwall", gn.get("NA"));
    // The request carries CID 2001, the same city id the revive request in ReportJobsTest sends.
    assertEquals(2001L, ((Number) gn.get("CID")).longValue());
    phone.waitFor("the new alliance", new Callable<Boolean>()
    {
      public Boolean call()
      {
        return "Stormwall".equals(PlayerState.getInstance().profile.get("GN"));
      }
    });

    mark = phone.mark();
    // A wrong code is refused in the app: the toast is there at once and no GQ is sent, as the
    // count of one below confirms.
    prefs.edit().putString("GROUP_QUIT", "wrong").commit();
    assertEquals(manage.getString(R.string.pref_refcode_err), ShadowToast.getTextOfLatestToast());
    // The accepted code is the player's id 1001 in base 36, "rt", since 27 * 36 + 29 = 1001.
    prefs.edit().putString("GROUP_QUIT", Long.toString(1001, 36)).commit();
    phone.waitForOp("GQ", mark);
    assertEquals(1, count("GQ", mark));
    phone.waitFor("out of the alliance", new Callable<Boolean>()
    {
      public Boolean call()
      {
        // Quitting removes GN from the profile.
        return !PlayerState.getInstance().profile.containsKey("GN");
      }
    });
  }

  /**
   * E4: edit the description and the sort order (GI); the alliance screen opened again on its
   * last tab (settings) shows the new text when the my-alliance tab is chosen.
   */
  @Test
  public void editDescriptionAndSortOrder() throws Exception
  {
    TabActivity tabs = menu(R.id.btn_ally);
    Activity manage = phone.openTab(tabs, "manage");
    android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(manage);
    int mark = phone.mark();
    prefs.edit().putString("GROUP_DESC", "Hold fast.").commit();
    Map<String, Object> gi = phone.waitForOp("GI", mark);
    assertEquals("Hold fast.", gi.get("DE"));
    // Only the changed field is sent: BC and SO stay absent when just DE changes.
    assertNull(gi.get("BC"));
    assertNull(gi.get("SO"));
    mark = phone.mark();
    prefs.edit().putString("GROUP_SORTORDER", "war").commit();
    // The sort order "war" goes out as SO 1.
    assertEquals(1, phone.waitForOp("GI", mark).get("SO"));
    phone.closeTabs(tabs);
    // Finished as well as closed, so the next menu() builds a new alliance tab host.
    tabs.finish();

    tabs = menu(R.id.btn_ally);
    assertEquals(GroupManageActivity.class, tabs.getCurrentActivity().getClass());
    // The mark from before the sort change; the GV here is the reopened screen's read.
    phone.waitForOp("GV", mark);
    final Activity info = phone.openTab(tabs, "myalliance");
    phone.waitFor("the new description", new Callable<Boolean>()
    {
      public Boolean call()
      {
        return Phone.texts(info.getWindow().getDecorView()).contains("Hold fast.");
      }
    });
    // The preference keeps the chosen text while the request carried its number.
    assertEquals("war", prefs.getString("GROUP_SORTORDER", ""));
  }

  /** E5: the poll list (QP) with an open poll; a vote (PN) shows its results. */
  @Test
  public void pollListAndVote() throws Exception
  {
    TabActivity tabs = menu(R.id.btn_help);
    int mark = phone.mark();
    // The poll tab is an ExpandableListActivity, so rows() does not apply and the list is laid out
    // by hand.
    final android.app.ExpandableListActivity polls = (android.app.ExpandableListActivity) phone.openTab(tabs, "poll");
    phone.waitForOp("QP", mark);
    phone.waitFor("the poll", new Callable<Boolean>()
    {
      public Boolean call()
      {
        // The adapter being set marks that the QP reply has been shown.
        return polls.getExpandableListAdapter() != null;
      }
    });
    android.widget.ExpandableListView list = polls.getExpandableListView();
    // Expanding group 0 shows its options as children at positions 1 and 2.
    list.expandGroup(0);
    shadowOf(list).populateItems();
    assertEquals("Next world event?\nTournament\nHarvest fair\n", Phone.texts(list));
    // The first option can be chosen before voting.
    assertTrue(list.getChildAt(1).isEnabled());
    // Position 1 is Tournament; PN sends SEL 0, its index within the poll.
    shadowOf(list).performItemClick(1);
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);
    Map<String, Object> pn = phone.waitForOp("PN", mark);
    assertEquals(6001L, ((Number) pn.get("QID")).longValue());
    assertEquals(0, pn.get("SEL"));
    phone.waitFor("the results", new Callable<Boolean>()
    {
      public Boolean call()
      {
        // Laid out again on each check, since the results replace the option texts.
        shadowOf(polls.getExpandableListView()).populateItems();
        return Phone.texts(polls.getExpandableListView()).contains("80%(4)");
      }
    });
    assertTrue(Phone.texts(list).contains("20%(1)"));
    // After voting the option can no longer be chosen.
    assertFalse(list.getChildAt(1).isEnabled());
  }

  /** E5: an admin's poll list (QPA): create a poll (AP ID 0), a bad percentage gives its message, edit one. */
  @Test
  public void adminCreatesAndEditsPolls() throws Exception
  {
    me().put("R", 100);
    TabActivity tabs = menu(R.id.btn_admin);
    int mark = phone.mark();
    final android.app.ExpandableListActivity polls = (android.app.ExpandableListActivity) phone.openTab(tabs, "poll");
    phone.waitForOp("QPA", mark);
    shadowOf(polls).clickMenuItem(R.id.add);
    android.app.Dialog entry = phone.dialog();
    ((EditText) entry.findViewById(R.id.title)).setText("Open a second world?");
    ((EditText) entry.findViewById(R.id.option)).setText("Yes\nNo");
    ((EditText) entry.findViewById(R.id.point)).setText("ten");
    // A non-numeric percentage fails in the app: the toast carries the NumberFormatException and
    // no AP is sent.
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);
    assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("NumberFormatException"));
    assertEquals(0, count("AP", mark));

    shadowOf(polls).clickMenuItem(R.id.add);
    entry = phone.dialog();
    ((EditText) entry.findViewById(R.id.title)).setText("Open a second world?");
    ((EditText) entry.findViewById(R.id.option)).setText("Yes\nNo");
    ((EditText) entry.findViewById(R.id.point)).setText("50");
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);
    Map<String, Object> ap = phone.waitForOp("AP", mark);
    // ID 0 asks for a new poll.
    assertEquals(0, ((Number) ap.get("ID")).intValue());
    assertEquals("Yes\nNo", ap.get("O"));
    // P is sent as the number 50, parsed from the typed text.
    assertEquals(50, ap.get("P"));
    phone.waitFor("the new poll", new Callable<Boolean>()
    {
      public Boolean call()
      {
        shadowOf(polls.getExpandableListView()).populateItems();
        return Phone.texts(polls.getExpandableListView()).contains("Open a second world?");
      }
    });

    polls.getExpandableListView().expandGroup(0);     // an admin's expand opens the editor
    entry = phone.dialog();
    assertEquals("Next world event?", ((EditText) entry.findViewById(R.id.title)).getText().toString());
    // The editor is filled from poll 6001, options one per line.
    assertEquals("Tournament\nHarvest fair\n", ((EditText) entry.findViewById(R.id.option)).getText().toString());
    ((EditText) entry.findViewById(R.id.point)).setText("100");
    mark = phone.mark();
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);
    // Saving an edited poll sends AP with that poll's id instead of 0.
    assertEquals(6001L, ((Number) phone.waitForOp("AP", mark).get("ID")).longValue());
  }

  /** How many requests with this OP the stand-in received after the mark. */
  int count(String op, int after)
  {
    int n = 0;
    // Read while holding received's monitor: a subList is a view, and appending to the list while
    // it is read would make it throw ConcurrentModificationException.
    synchronized (phone.server.received)
    {
      // Starts at the mark, so requests sent before it are not counted.
      for (Map<String, Object> request : phone.server.received.subList(after, phone.server.received.size()))
        if (op.equals(request.get("OP")))
          n++;
    }
    return n;
  }
}
