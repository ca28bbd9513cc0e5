/*
 * Exercises the admin screens reached from the city screen's admin button, for rank 100 (system,
 * poll, user and abuse tabs) and rank 101 (user and abuse tabs, two operations). admin() sets the
 * rank on player 1001 on the test server before logging in and returns the tab screen the button
 * opens. users() opens the user tab and keeps it in the user field, which text(), input() and
 * apply() all read, so it must be set before they are called. Sent admin requests (AQ lookups, AN
 * operations) are checked by taking phone.mark() before an action and passing it to waitForOp.
 */
package com.ixlaren.android.pe.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ListActivity;
import android.app.TabActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.ixlaren.android.pe.Phone;
import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.activity.AdminUserActivity;
import com.ixlaren.android.pe.activity.PollListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.Callable;

/** H2 admin tools, from the city screen's admin button (shown from rank 100 on). */
@RunWith(RobolectricTestRunner.class)
public class AdminJobsTest
{
  Phone phone;
  /**
   * Null until users() or a test assigns it; the helpers below read it.
   */
  AdminUserActivity user;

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

  /** Logs in with the rank and taps the admin button of the city screen. */
  TabActivity admin(int rank) throws Exception
  {
    // Set before the login so the profile the city screen receives carries the rank.
    phone.server.world.get("players", 1001).put("R", rank);
    Activity city = phone.startToCity();
    assertEquals(View.VISIBLE, city.findViewById(R.id.row_admin).getVisibility());
    city.findViewById(R.id.btn_admin).performClick();
    // follow() returns the screen the button's click opened.
    return (TabActivity) phone.follow();
  }

  AdminUserActivity users(int rank) throws Exception
  {
    return user = (AdminUserActivity) phone.openTab(admin(rank), "user");
  }

  String text(int id)
  {
    return ((TextView) user.findViewById(id)).getText().toString();
  }

  EditText input(int id)
  {
    return (EditText) user.findViewById(id);
  }

  /**
   * Waits until the view's text contains the part, then returns the whole text for further checks.
   */
  String waitText(final Activity screen, final int id, final String part) throws Exception
  {
    phone.waitFor(part, new Callable<Boolean>()
    {
      public Boolean call()
      {
        return ((TextView) screen.findViewById(id)).getText().toString().contains(part);
      }
    });
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  void waitToast(final String text) throws Exception
  {
    phone.waitFor("the toast " + text, new Callable<Boolean>()
    {
      public Boolean call()
      {
        return text.equals(ShadowToast.getTextOfLatestToast());
      }
    });
  }

  /** Picks the operation in the spinner, fills the code and why, and taps apply. */
  void apply(String operation, String code, String why)
  {
    // The listener is called directly with the position of the item equal to the operation; if
    // none matches, the operation picked before stays.
    Spinner spinner = (Spinner) user.findViewById(R.id.operation);
    for (int i = 0; i < spinner.getCount(); i++)
      if (spinner.getItemAtPosition(i).equals(operation))
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, i, i);
    input(R.id.refcode1).setText(code);
    input(R.id.why).setText(why);
    user.findViewById(R.id.btn_apply).performClick();
    // Runs the work the apply click queued, so the operation's prompt or refusal toast can be read
    // right after.
    phone.idle();
  }

  @Test
  public void administratorHasSystemAndPollTabs() throws Exception
  {
    TabActivity tabs = admin(100);
    Activity system = phone.openTab(tabs, "system");
    assertEquals(View.VISIBLE, system.findViewById(R.id.btn_send).getVisibility());
    PollListActivity polls = (PollListActivity) phone.openTab(tabs, "poll");
    // The poll list builds its options menu into a RoboMenu, so the menu's items can be checked
    // without showing it.
    RoboMenu menu = new RoboMenu(polls);
    polls.onCreateOptionsMenu(menu);
    assertNotNull(menu.findItem(R.id.add));     // admin mode: polls can be added
  }

  @Test
  public void moderatorHasUserAndAbuseTabsAndTwoOperations() throws Exception
  {
    // Rank 101 gets the abuse tab but not the system and poll tabs; its user tab offers two
    // operations, SILENCE first.
    TabActivity tabs = admin(101);
    assertNotNull(shadowOf(tabs.getTabHost()).getSpecByTag("abuse"));
    assertNull(shadowOf(tabs.getTabHost()).getSpecByTag("system"));
    assertNull(shadowOf(tabs.getTabHost()).getSpecByTag("poll"));
    user = (AdminUserActivity) phone.openTab(tabs, "user");
    Spinner spinner = (Spinner) user.findViewById(R.id.operation);
    assertEquals(2, spinner.getCount());
    assertEquals("SILENCE", spinner.getItemAtPosition(0));
  }

  @Test
  public void lookUpByNameOrCodeInEitherSlot() throws Exception
  {
    users(100);
    int mark = phone.mark();
    input(R.id.name1).setText("brenna");
    user.findViewById(R.id.btn_by_name1).performClick();
    // The name is sent as typed in lower case, while the detail shows "Brenna".
    assertEquals("brenna", phone.waitForOp("AQ", mark).get("NA"));
    waitText(user, R.id.detail1, "NA : Brenna");
    // The detail text fills in two steps: first the user fields, then the city line before the
    // user block.
    phone.waitFor("Brenna's city", () -> text(R.id.detail1).startsWith("<City>Brennhall <Lv.2> (16,35)\n\n<User>"));
    assertTrue(text(R.id.detail1), text(R.id.detail1).contains("RE : 40"));
    // r is 27 and u is 30 in base 36, so 27 × 36 + 30 = 1002.
    assertEquals("ru", input(R.id.refcode1).getText().toString());     // 1002 in base 36
    mark = phone.mark();
    input(R.id.refcode2).setText("ry");
    user.findViewById(R.id.btn_by_ref2).performClick();
    // "ry" is 27 × 36 + 34 = 1006, sent as the UID of the lookup.
    assertEquals(1006, ((Number) phone.waitForOp("AQ", mark).get("UID")).intValue());
    waitText(user, R.id.detail2, "NA : Fenn");
    assertEquals("Fenn", input(R.id.name2).getText().toString());
  }

  @Test
  public void lookUpChecksItsInput() throws Exception
  {
    users(101);
    int mark = phone.mark();
    // "no code" is refused with a toast and no request; nothing reaches the server until a name is
    // typed.
    input(R.id.refcode1).setText("no code");
    user.findViewById(R.id.btn_by_ref1).performClick();
    assertEquals("Invalid ref code", ShadowToast.getTextOfLatestToast());
    user.findViewById(R.id.btn_by_name1).performClick();     // empty name: nothing is asked
    input(R.id.name1).setText("Nobody");
    user.findViewById(R.id.btn_by_name1).performClick();
    assertEquals("Nobody", phone.waitForOp("AQ", mark).get("NA"));
    waitToast("No such user.");
    // Exactly one AQ since the mark: the refused code and the empty name sent nothing.
    int asked = 0;
    for (Map<String, Object> request : phone.server.received.subList(mark, phone.mark()))
      asked += "AQ".equals(request.get("OP")) ? 1 : 0;
    assertEquals(1, asked);
  }

  @Test
  public void operationWithValuePromptApplies() throws Exception
  {
    users(100);
    int mark = phone.mark();
    // ADD_REP first asks for a value, then for a confirmation, hence the two positive clicks.
    apply("ADD_REP", "ru", "event prize");
    ((EditText) shadowOf((AlertDialog) phone.dialog()).getView()).setText("5");
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);     // confirm
    Map<String, Object> an = phone.waitForOp("AN", mark);
    assertEquals("ADD_REP", an.get("ACT"));
    assertEquals(1002, ((Number) an.get("UID1")).intValue());
    assertEquals("5", an.get("VAL"));
    assertEquals("event prize", an.get("WHY"));
    // TIME is 0 for an operation that asks for no date.
    assertEquals(0, ((Number) an.get("TIME")).intValue());
    // The reputation shown moves from 40 to 45 after adding 5.
    waitText(user, R.id.detail1, "RE : 45");
    waitToast("ADD_REP applied to Brenna.");
  }

  @Test
  public void dateAndTitlePromptsFillTheOperation() throws Exception
  {
    users(100);
    int mark = phone.mark();
    apply("BAN", "ru", "spam");
    Calendar in2days = Calendar.getInstance();
    in2days.add(Calendar.DAY_OF_MONTH, 2);
    ((DatePickerDialog) phone.dialog()).updateDate(in2days.get(Calendar.YEAR), in2days.get(Calendar.MONTH), in2days.get(Calendar.DAY_OF_MONTH));
    phone.clickDialog(DatePickerDialog.BUTTON_POSITIVE);
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);
    long time = ((Number) phone.waitForOp("AN", mark).get("TIME")).longValue();
    assertTrue("" + time, Math.abs(time - 2 * 86400) <= 3600);
    waitText(user, R.id.detail1, "BAN : ");
    mark = phone.mark();
    apply("SET_TITLE", "ru", "tournament");
    // SET_TITLE shows a list; item 1 is sent as "Baron" and the detail shows the new rank title.
    shadowOf((AlertDialog) phone.dialog()).clickOnItem(1);
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);
    assertEquals("Baron", phone.waitForOp("AN", mark).get("VAL"));
    waitText(user, R.id.detail1, "RA : Baron");
  }

  @Test
  public void applyChecksCodeAndWhyAndShowsTheRefusal() throws Exception
  {
    users(100);
    // Empty code is refused before why is checked; the next call has a code but an empty why.
    apply("SILENCE", "", "flood");
    assertEquals("Invalid ref code", ShadowToast.getTextOfLatestToast());
    apply("SILENCE", "ru", "");
    assertEquals("Input Why", ShadowToast.getTextOfLatestToast());
    int mark = phone.mark();
    // "zzzz" is valid base 36 (36^4 − 1 = 1679615), so the prompts run and the request is sent,
    // but the server knows no such user.
    apply("RENAME", "zzzz", "offensive name");
    ((EditText) shadowOf((AlertDialog) phone.dialog()).getView()).setText("Brenna2");
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);
    assertEquals("Brenna2", phone.waitForOp("AN", mark).get("VAL"));
    waitToast("No such user.");

    // a second code cleared after an operation that used it: no second user is sent
    input(R.id.refcode2).setText("ry");
    mark = phone.mark();
    apply("SWITCH_PHONE", "ru", "lost phone");
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);
    // The second slot's "ry" is sent as UID2, 1006.
    assertEquals(1006, ((Number) phone.waitForOp("AN", mark).get("UID2")).intValue());
    waitToast("SWITCH_PHONE applied to Brenna.");
    // With the second code now empty, UID2 is sent as 0 and the server refuses the operation.
    input(R.id.refcode2).setText("");
    mark = phone.mark();
    apply("SWITCH_PHONE", "ru", "lost phone");
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);
    assertEquals(0, ((Number) phone.waitForOp("AN", mark).get("UID2")).intValue());
    waitToast("No such user.");
  }

  /** A moderator's entry on a post of the abuse channel looks up its poster. */
  @Test
  public void abusePostLooksUpItsPoster() throws Exception
  {
    final ListActivity abuse = (ListActivity) phone.openTab(admin(100), "abuse");
    phone.waitFor("the reported post", new Callable<Boolean>()
    {
      public Boolean call()
      {
        // Rows are laid out on each check, since the list may fill after the tab opens.
        shadowOf(abuse.getListView()).populateItems();
        return Phone.texts(abuse.getListView()).contains("Fenn");
      }
    });
    ContextMenuBuilder menu = new ContextMenuBuilder(abuse);
    // The menu is built for row 0; no target view is needed for the entries.
    abuse.onCreateContextMenu(menu, abuse.getListView(),
        new android.widget.AdapterView.AdapterContextMenuInfo(null, 0, 0));
    int mark = phone.mark();
    // Entry id 2 looks up the post's poster and opens the user screen, which follow() returns.
    abuse.onContextItemSelected(menu.findItem(2));
    user = (AdminUserActivity) phone.follow();
    assertEquals("Fenn", phone.waitForOp("AQ", mark).get("NA"));
    waitText(user, R.id.detail1, "NA : Fenn");
    // The user screen opened from a post takes the poster's name as its title.
    assertEquals("Fenn", user.getTitle());
  }
}
