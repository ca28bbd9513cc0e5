package com.ixlaren.android.pe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlaren.android.pe.activity.DummyActivity;
import com.ixlaren.android.pe.data.PlayerState;
import com.ixlaren.android.pe.net.LocalService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.GameServer;

/**
 * Plays the phone under Robolectric for the start runner and the job tests: starts the stand-in
 * game server from its seed, creates the app's LocalService and hands its binder to bindService,
 * builds each activity the app starts, and waits for the app's real threads.
 */
public class Phone
{
  public final Application app = RuntimeEnvironment.getApplication();
  public final GameServer server;
  public final LocalService service;
  /** Each screen built so far, the newest last. */
  public final java.util.ArrayList<Activity> screens = new java.util.ArrayList<Activity>();
  /** Where the screens are printed as they open; null prints nothing. */
  public java.io.PrintStream log;

  public Phone() throws Exception
  {
    server = GameServer.start();
    server.reload();
    PlayerState.reset();
    // a new process: the map layers load afresh (a city's map changes them in place)
    org.robolectric.util.ReflectionHelpers.setStaticField(com.ixlaren.android.pe.data.MapLoader.class, "instance",
        org.robolectric.util.ReflectionHelpers.callConstructor(com.ixlaren.android.pe.data.MapLoader.class,
            org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.content.Context.class, app)));
    service = Robolectric.buildService(LocalService.class).create().get();
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocalService.class),
        service.onBind(new Intent(app, LocalService.class)));
  }

  /** Stops the service's threads (as LocalService.onDestroy does, without its process exit). */
  public void stop() throws Exception
  {
    stop(service);
  }

  /** Stops a LocalService's threads as its onDestroy does, without its process exit. */
  public static void stop(LocalService service) throws Exception
  {
    for (String name : new String[] {"dispatcher", "connection"})
    {
      java.lang.reflect.Field field = LocalService.class.getDeclaredField(name);
      field.setAccessible(true);
      Object part = field.get(service);
      part.getClass().getMethod("stop").invoke(part);
    }
    service.network.shutdown();
  }

  /** The controller of each screen built here (open, tab screens), to take it through its lifecycle. */
  private final Map<Activity, org.robolectric.android.controller.ActivityController<? extends Activity>> controllers =
      new java.util.HashMap<Activity, org.robolectric.android.controller.ActivityController<? extends Activity>>();

  /** Builds an activity as the system would, up to resumed and visible. */
  public <T extends Activity> T open(Class<T> cls, Intent intent)
  {
    org.robolectric.android.controller.ActivityController<T> controller =
        Robolectric.buildActivity(cls, intent == null ? new Intent(app, cls) : intent).setup();
    T activity = controller.get();
    controllers.put(activity, controller);
    screens.add(activity);
    idle();
    return activity;
  }

  /** A screen that open built goes away as the system takes it: paused, stopped and destroyed. */
  public void close(Activity screen)
  {
    controllers.remove(screen).pause().stop().destroy();
    idle();
  }

  private final Map<String, Activity> tabChildren = new java.util.HashMap<String, Activity>();

  /**
   * Shows a tab of a tab host as the real TabHost does (Robolectric's TabHost only records the
   * tabs): selects it, pauses the tab shown before, creates its activity the first time as the
   * host's child (or resumes it) and puts its window in the host's tab content, so that the host's
   * refreshes reach it. Returns the tab's activity.
   */
  public Activity openTab(android.app.TabActivity host, String tag)
  {
    Activity before = host.getCurrentActivity();
    host.getTabHost().setCurrentTabByTag(tag);
    if (host.findViewById(android.R.id.tabcontent) == null)   // no layout of its own: the platform's, as the real getTabHost() sets
      org.robolectric.util.ReflectionHelpers.callInstanceMethod(android.app.TabActivity.class, host, "ensureTabHost");
    ViewGroup content = (ViewGroup) host.findViewById(android.R.id.tabcontent);
    String key = System.identityHashCode(host) + "/" + tag;
    Activity child = tabChildren.get(key);
    if (child == before && child != null)
      return child;
    if (before != null)
    {
      controllers.get(before).pause();
      content.removeView(before.getWindow().getDecorView());
    }
    if (child == null)
    {
      Intent intent = shadowOf(shadowOf(host.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
      org.robolectric.android.controller.ActivityController<? extends Activity> c =
          Robolectric.buildActivity(intentClass(intent), intent);
      shadowOf(c.get()).setParent(host);
      c.create().start().postCreate(null);
      tabChildren.put(key, child = c.get());
      controllers.put(child, c);
    }
    controllers.get(child).resume();
    shadowOf(host).setCurrentActivity(child);
    content.addView(child.getWindow().getDecorView());
    // the layout's TabHost (Robolectric's getTabHost() is another) hands the window focus (the
    // app's refresh) to its current view only
    org.robolectric.util.ReflectionHelpers.setField(host.findViewById(android.R.id.tabhost), "mCurrentView",
        child.getWindow().getDecorView());
    idle();
    return child;
  }

  /**
   * Builds the tab host that the app asked to start last as the system does: its current tab's
   * screen is created with it, before the host resumes (and sends what it queued in onCreate).
   */
  public android.app.TabActivity followTabs()
  {
    Intent next = shadowOf(app).getNextStartedActivity();
    org.robolectric.android.controller.ActivityController<? extends Activity> c =
        Robolectric.buildActivity(intentClass(next), next).create();
    android.app.TabActivity host = (android.app.TabActivity) c.get();
    String tag = host.getTabHost().getCurrentTabTag();
    if (tag == null)   // none restored: the real TabHost shows the first tab added
      tag = ((List<android.widget.TabHost.TabSpec>) org.robolectric.util.ReflectionHelpers.getField(
          shadowOf(host.getTabHost()), "tabSpecs")).get(0).getTag();
    openTab(host, tag);
    c.start().postCreate(null).resume().visible();
    screens.add(host);
    idle();
    return host;
  }

  /** The tab host went away: its tab screens are paused (the one shown), stopped and destroyed. */
  public void closeTabs(android.app.TabActivity host)
  {
    for (Map.Entry<String, Activity> e : tabChildren.entrySet())
      if (e.getKey().startsWith(System.identityHashCode(host) + "/") && !e.getValue().isDestroyed())
      {
        if (host.getCurrentActivity() == e.getValue())
          controllers.get(e.getValue()).pause();
        controllers.get(e.getValue()).stop().destroy();
      }
    idle();
  }

  private static Class<? extends Activity> intentClass(Intent intent)
  {
    try
    {
      return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    }
    catch (ClassNotFoundException e)
    {
      throw new AssertionError(e);
    }
  }

  /**
   * Builds a screen that a tab host (parent) holds, with its parent set as the tab host sets it:
   * under Robolectric a TabActivity's tabs start no screens of their own.
   */
  public <T extends Activity> T openInTab(Activity parent, Class<T> cls, Intent intent)
  {
    org.robolectric.android.controller.ActivityController<T> controller =
        Robolectric.buildActivity(cls, intent == null ? new Intent(app, cls) : intent);
    org.robolectric.util.ReflectionHelpers.setField(controller.get(), "mParent", parent);
    shadowOf(controller.get()).setParent(parent);    // what getParent() answers under Robolectric
    T activity = controller.setup().get();
    screens.add(activity);
    idle();
    return activity;
  }

  /** Builds the activity that the app asked to start last, or returns null when it asked none. */
  public Activity follow()
  {
    Intent next = shadowOf(app).getNextStartedActivity();
    if (next == null)
      return null;
    try
    {
      return open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }
    catch (ClassNotFoundException e)
    {
      throw new AssertionError(e);
    }
  }

  /** Waits (20 s at most) for the app's threads and main looper until the condition holds. */
  public void waitFor(String what, Callable<Boolean> condition) throws Exception
  {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.call())
    {
      if (System.currentTimeMillis() > end)
        throw new AssertionError("timed out waiting for " + what);
      Thread.sleep(10);
      idle();
    }
  }

  /**
   * Waits (as waitFor) until the value equals the expected one: what the app shows or stores once
   * its threads have handled a reply. A timeout fails as assertEquals does.
   */
  public void waitForEquals(final Object expected, final Callable<?> value) throws Exception
  {
    final Object[] now = new Object[1];
    try
    {
      waitFor(String.valueOf(expected), () -> java.util.Objects.equals(expected, now[0] = value.call()));
    }
    catch (AssertionError timedOut)
    {
      org.junit.Assert.assertEquals(expected, now[0]);
    }
  }

  /**
   * Waits until the app has handled the login's reply to its end, where the network keeps the
   * session key that the requests after it carry: the phone shows the screen it opens after that.
   */
  public void waitForSession() throws Exception
  {
    waitFor("the session key", () -> org.robolectric.util.ReflectionHelpers.getField(service.network, "sessionKey") != null);
  }

  /** Waits for the next request with this OP that the stand-in receives after the given count. */
  public Map<String, Object> waitForOp(final String op, final int after) throws Exception
  {
    final Map<String, Object>[] found = new Map[1];
    waitFor("OP " + op, new Callable<Boolean>()
    {
      public Boolean call()
      {
        List<Map<String, Object>> received = server.received;
        synchronized (received)
        {
          for (int i = after; i < received.size(); i++)
            if (op.equals(received.get(i).get("OP")))
              found[0] = received.get(i);
        }
        return found[0] != null;
      }
    });
    return found[0];
  }

  /** How many requests the stand-in has received so far. */
  public int mark()
  {
    synchronized (server.received)
    {
      return server.received.size();
    }
  }

  /** Waits until the app asks for a new screen, then builds it. */
  public Activity waitForScreen() throws Exception
  {
    final Intent[] next = new Intent[1];
    waitFor("a new screen", new Callable<Boolean>()
    {
      public Boolean call()
      {
        next[0] = shadowOf(app).peekNextStartedActivity();
        return next[0] != null;
      }
    });
    return follow();
  }

  public void idle()
  {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The dialog showing last, or null. */
  public Dialog dialog()
  {
    Dialog dialog = ShadowDialog.getLatestDialog();
    return dialog != null && dialog.isShowing() ? dialog : null;
  }

  /** Clicks a button (AlertDialog.BUTTON_POSITIVE etc.) of the dialog showing last. */
  public void clickDialog(int which)
  {
    ((AlertDialog) dialog()).getButton(which).performClick();
    idle();
  }

  /**
   * The user's start: the launcher (DummyActivity), the splash screen loading the config and the
   * local data, the world list (terms accepted), a tap on the stand-in's world, and the city
   * screen that the login opens, with the stand-in player's password stored on the phone.
   * Returns the city screen, built after the login's reply is handled.
   */
  public Activity startToCity() throws Exception
  {
    PlayerState.getInstance(app).savePassword("secret1");   // the password the phone has stored
    show(open(DummyActivity.class, new Intent(Intent.ACTION_MAIN).setClass(app, DummyActivity.class)));
    show(waitForScreen());                 // the splash screen loads, then opens the world list
    Activity worlds = waitForScreen();
    show(worlds);
    if (dialog() != null)
    {
      if (log != null)
        log.println("-- dialog: " + shadowOf((AlertDialog) dialog()).getTitle());
      clickDialog(AlertDialog.BUTTON_POSITIVE);    // the terms, on a first run
    }
    android.widget.ListView list = ((android.app.ListActivity) worlds).getListView();
    shadowOf(list).populateItems();
    shadowOf(list).performItemClick(0);
    waitForSession();
    Activity city = waitForScreen();
    show(city);
    return city;
  }

  /** Prints the screen's name and texts to log, when one is set (the start runner sets it). */
  public void show(Activity screen)
  {
    if (log != null)
      log.println("== " + screen.getClass().getSimpleName() + "\n" + texts(screen.getWindow().getDecorView()));
  }

  /** A canvas that only records the texts drawn on it (what a map frame shows). */
  public static android.graphics.Canvas textCanvas(final List<String> texts)
  {
    return new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(320, 480, android.graphics.Bitmap.Config.ARGB_8888))
    {
      @Override
      public void drawText(String text, float x, float y, android.graphics.Paint paint)
      {
        texts.add(text);
      }

      @Override
      public void drawBitmap(android.graphics.Bitmap bitmap, float left, float top, android.graphics.Paint paint)
      {
      }
    };
  }

  /** Every text that the view tree under root shows, one line each (what the runner prints). */
  public static String texts(View root)
  {
    StringBuilder out = new StringBuilder();
    collect(root, out);
    return out.toString();
  }

  private static void collect(View view, StringBuilder out)
  {
    if (view.getVisibility() != View.VISIBLE)
      return;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0)
      out.append(((TextView) view).getText()).append('\n');
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
        collect(((ViewGroup) view).getChildAt(i), out);
  }
}
