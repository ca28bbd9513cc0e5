/*
 * Drives the app through its account flows in the Robolectric runtime: the start-up data update,
 * the world list and its terms dialog, registering, rebinding, the password and retry prompts,
 * arena accounts and push messages. Each test builds a fresh Phone, whose server fields (down,
 * silent, dataVersion, world config) and stored preferences are set before launch() so the splash
 * and world list read them. The test then drives the screens by clicks, key events and typed text.
 * Sent requests are checked by taking phone.mark() before an action and passing it to waitForOp,
 * so only requests made after that point are searched.
 */
package com.ixlaren.android.pe.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.ixlaren.android.pe.MainApp;
import com.ixlaren.android.pe.Phone;
import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.activity.ArenaRegisterActivity;
import com.ixlaren.android.pe.activity.CityActivity;
import com.ixlaren.android.pe.activity.DummyActivity;
import com.ixlaren.android.pe.activity.RegisterActivity;
import com.ixlaren.android.pe.activity.WorldListActivity;
import com.ixlaren.android.pe.data.FileUtils;
import com.ixlaren.android.pe.data.PlayerState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.util.Map;

/** A1-A8: start-up, terms, world list, register, rebind and prompts, arena, push, offers connect. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest
{
  /**
   * Set anew in setUp for each test; carries the application, the server every test configures and
   * the screen and dialog helpers.
   */
  private Phone phone;
  /**
   * Player state read from the phone's application; tests store a password in it before launch and
   * read the profile and password back after a login.
   */
  private PlayerState state;

  /**
   * A new Phone per test, so server fields and preferences set by one test are not inherited
   * through this field by the next.
   */
  @Before
  public void setUp() throws Exception
  {
    phone = new Phone();
    state = PlayerState.getInstance(phone.app);
  }

  /**
   * Runs after failed tests too, so the phone is stopped even when an assertion throws mid-flow.
   */
  @After
  public void tearDown() throws Exception
  {
    phone.stop();
  }

  /** The terms were accepted on an earlier run (what the world list stores when it connects). */
  private void accepted()
  {
    // commit() writes synchronously, so the flag is stored before the splash starts; tests that
    // call this skip the terms dialog and can tap the list right away.
    phone.app.getSharedPreferences("activity.WorldListActivity", Context.MODE_PRIVATE).edit().putBoolean("mAccept", true).commit();
  }

  /** The launcher, then the splash up to the screen it opens; intent extras go to the launcher. */
  private Activity launch(Intent intent) throws Exception
  {
    // With no intent a plain MAIN intent aimed at the launcher is used; the push test passes the
    // intent saved in a notification instead.
    phone.open(DummyActivity.class, intent != null ? intent : new Intent(Intent.ACTION_MAIN).setClass(phone.app, DummyActivity.class));
    // The first wait's screen is dropped; only the screen reached by the second wait is returned,
    // which is the world list in these tests.
    phone.waitForScreen();
    return phone.waitForScreen();
  }

  private void tap(ListActivity worlds, int row)
  {
    // Rows are laid out first so the row at the given position exists to be clicked; idle() then
    // runs the work the click queued.
    shadowOf(worlds.getListView()).populateItems();
    shadowOf(worlds.getListView()).performItemClick(row);
    phone.idle();
  }

  private void waitToast(final String text) throws Exception
  {
    // Only the latest toast is compared, so a matching toast that a later one replaced does not
    // satisfy the wait.
    phone.waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
  }

  private static void type(View root, int id, String text)
  {
    ((EditText) root.findViewById(id)).setText(text);
  }

  /** A1: the config names a newer data version: the changed files are fetched before the list. */
  @Test
  public void dataUpdateFetchesTheChangedFiles() throws Exception
  {
    // The temporary file starts with other content, so reading "new data" back afterwards proves
    // the update overwrote it.
    java.io.File file = java.io.File.createTempFile("update", ".dat");
    java.nio.file.Files.write(file.toPath(), "old".getBytes());
    phone.server.dataVersion = 1;
    // The update is keyed by the file's absolute path without its leading slash; the final check
    // reads the file at that absolute path.
    phone.server.updates.put(file.getAbsolutePath().substring(1), "new data".getBytes());
    assertEquals(WorldListActivity.class, launch(null).getClass());
    assertEquals("new data", new String(java.nio.file.Files.readAllBytes(file.toPath())));
  }

  /** A1: the size check made before each update file is fetched leaves no file open. */
  @Test
  public void dataUpdateSizeCheckLeavesNoFileOpen() throws Exception
  {
    java.io.File file = java.io.File.createTempFile("update", ".dat");
    // Counts this process's open descriptors through the Linux proc file system before and after
    // the loop.
    java.io.File descriptors = new java.io.File("/proc/self/fd");
    int open = descriptors.list().length;
    // The file is empty, so each call must return 0; 200 calls that each leaked a descriptor would
    // raise the count by 200, and the margin of 100 allows for descriptors opened elsewhere
    // meanwhile.
    for (int i = 0; i < 200; i++)
      assertEquals(0, FileUtils.getFileSize(file.getAbsolutePath().substring(1)));
    assertTrue(descriptors.list().length < open + 100);
  }

  /**
   * A1 (the saved config when the GET fails), A2 (accepting the terms is remembered) and A3: the
   * list, its hidden and closed worlds, a tap.
   */
  @Test
  public void worldListFromTheSavedConfigConnectsTheTappedWorld() throws Exception
  {
    String game = phone.server.base + "/game";
    // A saved config with three worlds: one with "E" true whose list also holds a null game entry,
    // one with "D" ending in "-test" and one with "E" false; the assertions below show the second
    // one hidden and the third one listed but disabled.
    phone.app.getSharedPreferences("activity.SplashActivity", Context.MODE_PRIVATE).edit().putString("Server",
        "{\"V\":0,\"A\":\"" + phone.server.base + "/terms\",\"W\":["
        + "{\"N\":\"Local world\",\"D\":\"local\",\"S\":\"http://web/\",\"E\":true,\"G\":[{\"L\":30,\"S\":\"x\"},null,{\"L\":10,\"S\":\"" + game + "\"}]},"
        + "{\"N\":\"Test world\",\"D\":\"local-test\",\"S\":\"http://t/\",\"E\":true,\"G\":[{\"L\":10,\"S\":\"" + game + "\"}]},"
        + "{\"N\":\"Closed world\",\"D\":\"closed\",\"S\":\"http://c/\",\"E\":false,\"G\":[]}]}").commit();
    phone.server.down = true;      // the config GET fails: the copy saved by an earlier run serves
    // A stored password makes the tap log in directly; without one the server asks to register, as
    // in the register test.
    state.savePassword("secret1");
    ListActivity worlds = (ListActivity) launch(null);
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);    // accepts the terms
    // Row 1 is the closed world, since the test world is not listed; its notice is the server-down
    // toast checked below.
    tap(worlds, 1);                // the closed world: a notice, no login
    ListView list = worlds.getListView();
    assertEquals("Local world\nClosed world\n", Phone.texts(list));
    assertEquals(20, ((ProgressBar) list.getChildAt(0).findViewById(R.id.progress)).getProgress());
    assertFalse(list.getChildAt(1).isEnabled());
    assertEquals(worlds.getString(R.string.err_server_down), ShadowToast.getTextOfLatestToast());

    tap(worlds, 0);
    // Read right after the tap, while the connect dialog is still showing and before the city
    // screen opens.
    ProgressDialog connecting = (ProgressDialog) phone.dialog();
    assertEquals(worlds.getString(R.string.alert_connect, "Local world"), shadowOf(connecting).getMessage().toString());
    assertEquals(CityActivity.class, phone.waitForScreen().getClass());
    assertEquals("http://web/", state.webBaseUrl);
    // Reopening the world list must show no new dialog, which proves that accepting the terms was
    // stored.
    int shown = ShadowDialog.getShownDialogs().size();
    phone.open(WorldListActivity.class, null);
    assertEquals(shown, ShadowDialog.getShownDialogs().size());   // no terms this time
  }

  /** A3: pressing the menu key ten times shows the hidden test worlds. */
  @Test
  public void tenMenuPressesShowTheTestWorlds() throws Exception
  {
    // The only world is a hidden test world, so the list starts empty.
    phone.app.getSharedPreferences("activity.SplashActivity", Context.MODE_PRIVATE).edit().putString("Server",
        "{\"V\":0,\"A\":\"a\",\"W\":[{\"N\":\"Test world\",\"D\":\"test\",\"S\":\"s\",\"E\":true,\"G\":[]}]}").commit();
    phone.server.down = true;
    accepted();
    ListActivity worlds = (ListActivity) launch(null);
    assertEquals(0, worlds.getListAdapter().getCount());
    // Each press is a down and an up event sent through the window's decor view; after ten of them
    // the hidden world is listed.
    for (int i = 0; i < 10; i++)
    {
      View decor = worlds.getWindow().getDecorView();
      decor.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_MENU));
      decor.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_MENU));
    }
    assertEquals(1, worlds.getListAdapter().getCount());
  }

  /** A2 and A8: the first start connects the offers service and asks for the terms; reject quits. */
  @Test
  public void firstStartShowsTheTermsAndRejectQuits() throws Exception
  {
    // No accepted() here, so this start counts as the first one and the terms dialog opens.
    Activity worlds = launch(null);
    // The offers service's connect call is seen only in its log output, with the app id
    // placeholder the code passes.
    assertTrue(ShadowLog.getLogsForTag("Tapjoy").toString().contains("connect YOUR_TAPJOY_APP_ID"));
    AlertDialog terms = (AlertDialog) phone.dialog();
    assertEquals(worlds.getString(R.string.title_tos), shadowOf(terms).getTitle().toString());
    assertEquals(phone.server.base + "/terms", shadowOf((WebView) shadowOf(terms).getView()).getLastLoadedUrl());
    // System.exit would end the test JVM, so a security manager turns it into a SecurityException
    // that carries the exit status; checkPermission allows every other check, including restoring
    // the old manager in finally.
    SecurityManager before = System.getSecurityManager();
    System.setSecurityManager(new SecurityManager()
    {
      @Override
      public void checkPermission(Permission perm)
      {
      }

      @Override
      public void checkExit(int status)
      {
        throw new SecurityException("exit " + status);
      }
    });
    try
    {
      // fail() is reached only if rejecting the terms does not call System.exit.
      phone.clickDialog(AlertDialog.BUTTON_NEGATIVE);
      fail("reject did not quit");
    }
    catch (SecurityException e)
    {
      assertEquals("exit 0", e.getMessage());
    }
    finally
    {
      System.setSecurityManager(before);
    }
  }

  /** A4: no password stored: the server asks to register; the form's checks, the rules, then REG. */
  @Test
  public void registerChecksTheFormThenOpensTheCity() throws Exception
  {
    // Terms accepted but no password stored, so the tap ends on the register screen.
    accepted();
    tap((ListActivity) launch(null), 0);
    Activity reg = phone.waitForScreen();
    assertEquals(RegisterActivity.class, reg.getClass());
    View ok = reg.findViewById(R.id.reg_ok);
    // The form is checked in a fixed order, and each test click fixes only the field named by the
    // previous toast: name, race, gender, then password.
    ok.performClick();
    assertEquals(reg.getString(R.string.reg_name_empty), ShadowToast.getTextOfLatestToast());
    // The name has spaces around it, but the REG request below sends NA=Tamsin.
    type(reg.getWindow().getDecorView(), R.id.reg_charname, " Tamsin ");
    ok.performClick();
    assertEquals(reg.getString(R.string.reg_race_empty), ShadowToast.getTextOfLatestToast());
    ((RadioGroup) reg.findViewById(R.id.reg_race)).check(R.id.reg_race_west);
    ok.performClick();
    assertEquals(reg.getString(R.string.reg_gender_empty), ShadowToast.getTextOfLatestToast());
    ((RadioGroup) reg.findViewById(R.id.reg_gender)).check(R.id.reg_gender_male);
    // "tams " is refused while "tamsin1" is accepted later; the rule is shown by the hint button's
    // dialog.
    type(reg.getWindow().getDecorView(), R.id.reg_password, "tams ");
    ok.performClick();
    assertEquals(reg.getString(R.string.reg_password_empty), ShadowToast.getTextOfLatestToast());
    reg.findViewById(R.id.pass_hint).performClick();
    assertEquals(reg.getString(R.string.reg_password_desc), shadowOf((AlertDialog) phone.dialog()).getMessage().toString());
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);

    int m = phone.mark();
    type(reg.getWindow().getDecorView(), R.id.reg_password, "tamsin1");
    ok.performClick();
    Map<String, Object> sent = phone.waitForOp("REG", m);
    // Copying into a TreeMap sorts the keys, so the string comparison does not depend on the order
    // of the sent map.
    assertEquals("{GE=1, NA=Tamsin, OP=REG, PASS=tamsin1, WO=2}", new java.util.TreeMap<String, Object>(sent).toString());
    assertEquals(CityActivity.class, phone.waitForScreen().getClass());
    assertEquals("Tamsin", state.profile.get("NA"));
    assertEquals("tamsin1", state.getPassword());
  }

  /** A5: the register screen's rebind dialog: its checks, the password e-mail (UE), then BIND. */
  @Test
  public void rebindAsksTheMailThenBindsTheAccount() throws Exception
  {
    accepted();
    tap((ListActivity) launch(null), 0);
    Activity reg = phone.waitForScreen();
    View rebind = reg.findViewById(R.id.reg_rebind);
    rebind.performClick();
    // Confirming the empty dialog shows the name check's toast and sends nothing.
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);
    assertEquals(reg.getString(R.string.reg_name_empty), ShadowToast.getTextOfLatestToast());
    rebind.performClick();
    type(phone.dialog().getWindow().getDecorView(), R.id.name, "aldric");
    // "12345" fails the password check, though the name is now filled.
    type(phone.dialog().getWindow().getDecorView(), R.id.password, "12345");
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);
    assertEquals(reg.getString(R.string.reg_password_empty), ShadowToast.getTextOfLatestToast());

    int m = phone.mark();
    rebind.performClick();          // the dialog keeps what was typed
    // The neutral button asks the server to mail the password (UE), using the kept name "aldric";
    // the toast below shows it as "Aldric".
    phone.clickDialog(AlertDialog.BUTTON_NEUTRAL);
    assertEquals("aldric", phone.waitForOp("UE", m).get("NA"));
    waitToast("The password was sent to Aldric's e-mail address.");

    rebind.performClick();
    // Only the password is retyped; the dialog still holds the name "aldric" from before.
    type(phone.dialog().getWindow().getDecorView(), R.id.password, "secret1");
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);
    assertEquals("secret1", phone.waitForOp("BIND", m).get("PASS"));
    assertEquals(CityActivity.class, phone.waitForScreen().getClass());
    assertEquals("secret1", state.getPassword());
  }

  /** A5: a wrong stored password: the server's prompt (ERR 20); its answer resends the login. */
  @Test
  public void passwordPromptResendsTheLogin() throws Exception
  {
    accepted();
    // The stored password is wrong, so the login is answered with the server's password prompt
    // instead of the city.
    state.savePassword("wrong1");
    tap((ListActivity) launch(null), 0);
    // The prompt is found by its text input, R.id.text, since other dialogs may show first while
    // connecting.
    phone.waitFor("the password prompt", () -> phone.dialog() != null && phone.dialog().findViewById(R.id.text) != null);
    assertEquals("Password", Phone.texts(phone.dialog().findViewById(R.id.message)).trim());
    int m = phone.mark();
    type(phone.dialog().getWindow().getDecorView(), R.id.text, "secret1");
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);
    // The prompt's answer is sent as a new IN request carrying the typed password.
    assertEquals("secret1", phone.waitForOp("IN", m).get("PASS"));
    assertEquals(CityActivity.class, phone.waitForScreen().getClass());
  }

  /** A5: the prompt's "forgot" opens the rebind dialog, whose BIND logs in. */
  @Test
  public void passwordPromptForgotRebinds() throws Exception
  {
    accepted();
    state.savePassword("wrong1");
    tap((ListActivity) launch(null), 0);
    phone.waitFor("the password prompt", () -> phone.dialog() != null && phone.dialog().findViewById(R.id.text) != null);
    phone.clickDialog(AlertDialog.BUTTON_NEUTRAL);
    type(phone.dialog().getWindow().getDecorView(), R.id.name, "Aldric");
    type(phone.dialog().getWindow().getDecorView(), R.id.password, "secret1");
    int m = phone.mark();
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);
    assertEquals("Aldric", phone.waitForOp("BIND", m).get("NA"));
    assertEquals(CityActivity.class, phone.waitForScreen().getClass());
    assertEquals("secret1", state.getPassword());
  }

  /** A5: the login gets no answer: the retry dialog sends it again. */
  @Test
  public void retryDialogResendsTheFailedRequest() throws Exception
  {
    accepted();
    state.savePassword("secret1");
    ListActivity worlds = (ListActivity) launch(null);
    // Set after launch and before the tap, so the world list loads but the login gets no answer.
    phone.server.silent = true;
    tap(worlds, 0);
    // The retry dialog is told apart from other alert dialogs by its connection-error title.
    phone.waitFor("the retry dialog", () -> phone.dialog() instanceof AlertDialog
        && worlds.getString(R.string.err_conn_title).equals(String.valueOf(shadowOf((AlertDialog) phone.dialog()).getTitle())));
    // Cleared before the retry button is pressed, so the resent login is answered.
    phone.server.silent = false;
    int m = phone.mark();
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);
    assertEquals("secret1", phone.waitForOp("IN", m).get("PASS"));
    assertEquals(CityActivity.class, phone.waitForScreen().getClass());
  }

  /** A6: an arena world asks for an arena account (ERR 11): AQU lists them, AREG enters. */
  @Test
  public void arenaListsTheAccountsAndEntersWithOne() throws Exception
  {
    // Marks the test server's world as an arena world, so the login is answered with a request for
    // an arena account.
    phone.server.world.config().put("ARENA", 1);
    accepted();
    state.savePassword("secret1");
    tap((ListActivity) launch(null), 0);
    phone.waitForSession();
    final Activity arena = phone.waitForScreen();
    assertEquals(ArenaRegisterActivity.class, arena.getClass());
    final Spinner accounts = (Spinner) arena.findViewById(R.id.reg_char);
    phone.waitFor("the accounts", () -> accounts.getCount() > 0);
    // Each account item reads as the name and world in parentheses, a line break, then the gem
    // count.
    assertEquals("Aldric (Local world) \n120 " + arena.getString(R.string.stock_gem), accounts.getSelectedItem());
    int m = phone.mark();
    arena.findViewById(R.id.reg_ok).performClick();
    // The AREG request carries the selected account in "S".
    assertEquals("5001", phone.waitForOp("AREG", m).get("S"));
    assertEquals(CityActivity.class, phone.waitForScreen().getClass());
  }

  /** A7: the login's profile has no push id: the device registers and hands its id to the server. */
  @Test
  public void pushRegistrationReachesTheServer() throws Exception
  {
    phone.startToCity();
    // The server's record of player 1001, the account the login uses; its "GCM" field stays null
    // until the device's id arrives.
    final Map<String, Object> player = phone.server.world.get("players", 1001);
    phone.waitFor("the push id on the server", () -> player.get("GCM") != null);
    // The id on the server is the one stored under "registration_id" in the "a" preferences file.
    assertEquals(phone.app.getSharedPreferences("a", Context.MODE_PRIVATE).getString("registration_id", null), player.get("GCM"));
    // Mark 0 searches every request since the start, since no mark was taken before the login.
    assertEquals(player.get("GCM"), phone.waitForOp("UE", 0).get("GCM"));
  }

  private void push(String type, String msg)
  {
    // A broadcast with the push receive action and the app's package as category; the extras carry
    // the message type, text and its world's id and name.
    phone.app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.ixlaren.android.pe")
        .putExtra("type", type).putExtra("msg", msg).putExtra("serverId", "local").putExtra("server", "Local world"));
    // Runs the receiver, so the flags, notifications and toasts it causes can be checked right
    // after.
    phone.idle();
  }

  /** A7 and A3: a push while the app is off is a notification opening its world; while on, a toast. */
  @Test
  public void pushNotificationOpensItsWorld() throws Exception
  {
    // With the app not marked as running, a push becomes a notification instead of a toast.
    MainApp.clearRunning();
    // Vibration is turned on, so the notification's defaults must include the DEFAULT_VIBRATE bit;
    // the mask ignores any other default bits.
    PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putBoolean("PREF_NOTIFY_VIBRATE", true).commit();
    // Type "2" is the mail push, shown by the unread-mail flag it raises.
    push("2", "A letter came.");
    assertTrue(state.hasUnreadMail);
    NotificationManager nm = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification note = shadowOf(nm).getAllNotifications().get(0);
    assertEquals("PE Local world", note.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(Notification.DEFAULT_VIBRATE, note.defaults & Notification.DEFAULT_VIBRATE);

    accepted();
    state.savePassword("secret1");
    // The notification's tap intent is fed to launch(), so the launcher and world list start from
    // it and connect to the push's world.
    Intent open = shadowOf(note.contentIntent).getSavedIntent();
    launch(open);                  // the world list connects to the push's world by itself
    assertEquals(CityActivity.class, phone.waitForScreen().getClass());
    // The app is now running, so this push shows a toast of world name and message and adds no
    // notification; the count stays at 1.
    push("0", "Farms full.");
    assertEquals("Local world\nFarms full.", ShadowToast.getTextOfLatestToast());
    assertEquals(1, shadowOf(nm).getAllNotifications().size());
  }

  /** A7: report pushes raise the flag even when their notification is turned off. */
  @Test
  public void reportPushFollowsItsPreference() throws Exception
  {
    // The app is off and report notifications are turned off; the report flag must still be
    // raised.
    MainApp.clearRunning();
    PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putBoolean("PREF_NOTIFY_REPORT", false).commit();
    push("1", "Battle report.");
    assertTrue(state.hasUnreadReport);
    NotificationManager nm = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
    assertEquals(0, shadowOf(nm).getAllNotifications().size());
    // No toast either, since a toast is shown only while the app is running.
    assertNull(ShadowToast.getTextOfLatestToast());
  }
}
