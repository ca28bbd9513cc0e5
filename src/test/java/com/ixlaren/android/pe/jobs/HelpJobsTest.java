/*
 * Robolectric tests for the help screen that the city screen's help button opens: its web tabs,
 * its settings tab and the two filter screens that settings starts. Each test gets a fresh Phone
 * that is walked to the city, taps help and follows into the tab host, and tearDown stops that
 * Phone. Server effects are read from phone.server.received, counting only from a mark taken
 * before the action so that earlier login or push requests do not match. Local effects are read
 * from the PlayerState singleton that the app's code writes.
 */
package com.ixlaren.android.pe.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.ixlaren.android.pe.Phone;
import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.activity.HelpLevelActivity;
import com.ixlaren.android.pe.activity.HelpTypeActivity;
import com.ixlaren.android.pe.data.PlayerState;
import com.ixlaren.android.pe.net.TableEncoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.Callable;

/** H1 help and settings, and I2 (the solution page's session key), from the city screen's help button. */
@RunWith(RobolectricTestRunner.class)
public class HelpJobsTest
{
  Phone phone;
  TabActivity help;
  /**
   * getInstance hands back the same PlayerState the app's screens update, so the assertions see
   * their writes directly.
   */
  final PlayerState state = PlayerState.getInstance();

  @Before
  public void setUp() throws Exception
  {
    phone = new Phone();
    phone.startToCity().findViewById(R.id.btn_help).performClick();
    // follow returns the activity the help click started, and the cast expects the tab host.
    help = (TabActivity) phone.follow();
  }

  @After
  public void tearDown() throws Exception
  {
    phone.stop();
  }

  PreferenceActivity settings()
  {
    return (PreferenceActivity) phone.openTab(help, "setting");
  }

  void waitToast(final String text) throws Exception
  {
    // Polls until the latest toast equals text; only the latest toast is compared, so a newer
    // toast hides an older one.
    phone.waitFor("the toast " + text, new Callable<Boolean>()
    {
      public Boolean call()
      {
        return text.equals(ShadowToast.getTextOfLatestToast());
      }
    });
  }

  int count(String op, int after)
  {
    int n = 0;
    // The list is locked while its sublist is walked, so a request appended meanwhile cannot
    // disturb the view.
    synchronized (phone.server.received)
    {
      // Only requests from index after onward count: with after 5 and size 8, indices 5, 6 and 7
      // are checked.
      for (Map<String, Object> request : phone.server.received.subList(after, phone.server.received.size()))
        n += op.equals(request.get("OP")) ? 1 : 0;
    }
    return n;
  }

  /** Taps the settings row at position (categories count) and builds the screen it starts. */
  <T extends Activity> ActivityController<T> openRow(PreferenceActivity settings, int position, Class<T> cls)
  {
    // The rows are populated first so that performItemClick finds a view at the position.
    shadowOf(settings.getListView()).populateItems();
    shadowOf(settings.getListView()).performItemClick(position);
    // Takes the intent the row click queued, so each openRow sees only its own start.
    Intent next = shadowOf(phone.app).getNextStartedActivity();
    assertEquals(cls.getName(), next.getComponent().getClassName());
    // Builds the screen from the same intent so it gets the extras the settings row put there.
    return Robolectric.buildActivity(cls, next).setup();
  }

  /** A push of the type as it reaches the app's receiver. */
  void push(String type, String msg)
  {
    // Sent as an ordered broadcast to the app's package category, as a push would arrive; idle
    // then lets the receiver run before the asserts.
    phone.app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.ixlaren.android.pe")
        .putExtra("type", type).putExtra("msg", msg), null);
    phone.idle();
  }

  @Test
  public void webTabsShowTheirPagesInTheApp() throws Exception
  {
    Activity solution = phone.openTab(help, "solution");
    WebView page = (WebView) solution.findViewById(R.id.browser);
    // UC is read from the first QC request since the start, which the solution URL must carry.
    String uc = (String) phone.waitForOp("QC", 0).get("UC");     // the session key the stand-in gave
    assertEquals(phone.server.base + "/web/report.jsp?UC=" + URLEncoder.encode(TableEncoder.encodeString(uc, 1), "UTF-8"),
        shadowOf(page).getLastLoadedUrl());
    // True means the client loads the link in this WebView itself, which the next assert confirms.
    assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, phone.server.base + "/web/next.jsp"));
    assertEquals(phone.server.base + "/web/next.jsp", shadowOf(page).getLastLoadedUrl());   // a link stays inside
    // Without back history the listener would have nothing to step back to.
    shadowOf(page).setCanGoBack(true);
    // the key listener the page sets (a WebView hands its keys to its engine, which Robolectric lacks)
    View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(page, "mListenerInfo"), "mOnKeyListener");
    assertTrue(keys.onKey(page, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    assertEquals(1, shadowOf(page).getGoBackInvocations());    // back steps back in the page
    // The forums and help tabs load fixed URLs from string resources.
    for (String[] tab : new String[][] { {"forums", solution.getString(R.string.forums_url)}, {"help", solution.getString(R.string.www_url)} })
      assertEquals(tab[1], shadowOf((WebView) phone.openTab(help, tab[0]).findViewById(R.id.browser)).getLastLoadedUrl());
  }

  @Test
  public void passwordAndEmailChangesReachTheAccount() throws Exception
  {
    PreferenceActivity settings = settings();
    // the push registration's UE (its id, after the login) comes before
    phone.waitFor("the push id on the server", () -> phone.server.world.get("players", 1001).get("GCM") != null);
    int mark = phone.mark();
    ((EditTextPreference) settings.findPreference("PREF_ACCOUNT_RESET")).setText(" newpass1 ");
    assertEquals("newpass1", phone.waitForOp("UD", mark).get("PASS"));
    waitToast("Your password is changed.");
    ((EditTextPreference) settings.findPreference("PREF_ACCOUNT_EMAIL")).setText("aldric@example.org ");
    assertEquals("aldric@example.org", phone.waitForOp("UE", mark).get("EM"));
    phone.waitFor("the e-mail in the profile", new Callable<Boolean>()
    {
      public Boolean call()
      {
        return "aldric@example.org".equals(state.profile.get("EM"));
      }
    });
  }

  @Test
  public void bindPasswordNeedsSixCharacters() throws Exception
  {
    EditTextPreference bind = (EditTextPreference) settings().findPreference("PREF_ACCOUNT_PASSWORD");
    int mark = phone.mark();
    // After trimming this is five characters, so a toast rejects it at once and no BINDPASS is
    // sent; the count of 1 below confirms this.
    bind.setText(" abc12 ");
    assertEquals(phone.app.getString(R.string.reg_password_empty), ShadowToast.getTextOfLatestToast());
    bind.setText("abc123");
    assertEquals("abc123", phone.waitForOp("BINDPASS", mark).get("PASS"));
    waitToast("Your password is bound: log in with it on another phone.");
    assertEquals(1, count("BINDPASS", mark));
  }

  @Test
  public void ownerAndNotificationOptionsAreRead() throws Exception
  {
    PreferenceActivity settings = settings();
    ((CheckBoxPreference) settings.findPreference("PREF_SHOW_OWNER")).setChecked(false);
    assertFalse(state.showOwner);
    ((CheckBoxPreference) settings.findPreference("PREF_NOTIFY_REPORT")).setChecked(false);
    ((CheckBoxPreference) settings.findPreference("PREF_NOTIFY_VIBRATE")).setChecked(true);
    // Reset so that the null check below is not fooled by an earlier toast.
    ShadowToast.reset();
    // Type 1 is a report push: it still vibrates but shows no toast.
    push("1", "Scouts are back");
    assertTrue(shadowOf((Vibrator) phone.app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    assertNull(ShadowToast.getLatestToast());      // report pushes are off
    push("2", "Brenna wrote");
    // The toast shows the message after a leading line break.
    assertEquals("\nBrenna wrote", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void highlightChoicesReloadTheMapFilters() throws Exception
  {
    PreferenceActivity settings = settings();
    // The position counts the category headers, so 6 is the level row.
    ActivityController<HelpLevelActivity> levels = openRow(settings, 6, HelpLevelActivity.class);
    assertNull(levels.get().findPreference("pref_level21"));     // RULE 0: no levels past 10
    ((CheckBoxPreference) levels.get().findPreference("pref_level3")).setChecked(false);
    // Unchecking alone does not change the filter yet; the change applies only once the screen is
    // torn down.
    assertTrue(state.enabledLevels.contains(3));
    levels.pause().stop().destroy();
    assertFalse(state.enabledLevels.contains(3));
    assertTrue(state.enabledLevels.contains(4));
    ActivityController<HelpTypeActivity> types = openRow(settings, 7, HelpTypeActivity.class);
    ((CheckBoxPreference) types.get().findPreference("pref_type_camp")).setChecked(false);
    types.pause().stop().destroy();
    assertFalse(state.enabledTypes.contains("camp"));
    // Unchecking camp leaves the "@user" type enabled.
    assertTrue(state.enabledTypes.contains("@user"));
  }
}
