package com.ixlaren.android.pe.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.PlayerState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.GameServer;

/**
 * The network pipeline as LocalService joins it, against the stand-in game server: requests go out
 * encrypted, replies land in PlayerState, and the attached Handler gets the UI messages.
 */
@RunWith(RobolectricTestRunner.class)
public class NetPipelineTest
{
  private GameServer server;
  private LocalService service;
  private final List<Bundle> messages = new ArrayList<Bundle>();

  @Before
  public void setUp() throws Exception
  {
    server = GameServer.start();
    server.reload();
    PlayerState.reset();
    service = Robolectric.buildService(LocalService.class).create().get();
    service.attachHandler(new Handler(Looper.getMainLooper())
    {
      @Override
      public void handleMessage(Message msg)
      {
        messages.add(msg.getData());
      }
    });
    service.selectServer(server.base + "/game");
  }

  /** Stops the service's threads as onDestroy does, without its process exit. */
  @After
  public void tearDown() throws Exception
  {
    com.ixlaren.android.pe.Phone.stop(service);
  }

  @Test
  public void loginThenCityQueryGoEncryptedAndLandInPlayerState() throws Exception
  {
    final PlayerState state = PlayerState.getInstance();
    login("secret1");
    Map<String, Object> login = server.received.get(0);
    assertEquals("IN", login.get("OP"));
    assertEquals("secret1", login.get("PASS"));
    assertEquals("Aldric", state.profile.get("NA"));
    assertEquals(120, state.points);
    assertEquals(2001L, state.currentCityId);
    assertEquals(2001L, ((Number) state.cityList.get(0).get("CID")).longValue());
    assertTrue(state.active);
    assertEquals(R.layout.city, message(UiEventType.VIEW).getInt("view"));
    waitFor(() -> message(UiEventType.REFRESH) != null);

    // the city query the login reply asks for goes out after it, with its UC; so does the push id
    waitFor(new Callable<Boolean>()
    {
      public Boolean call()
      {
        return state.currentCity != null && server.world.get("players", 1001).get("GCM") != null;
      }
    });
    assertEquals(state.sessionToken, cityQueries().get(0).get("UC"));
    state.currentCity = null;

    // the next request carries UC and is encrypted with its key, which the server derives from it
    Map<String, Object> query = new HashMap<String, Object>();
    query.put("OP", "QC");
    query.put("CID", 2001);
    service.sendParams(query);
    waitFor(new Callable<Boolean>()
    {
      public Boolean call()
      {
        return state.currentCity != null;
      }
    });
    List<Map<String, Object>> queries = cityQueries();
    assertEquals(2, queries.size());
    assertEquals(state.sessionToken, queries.get(1).get("UC"));
    assertEquals("Highmoor", state.currentCity.get("NA"));

    // neither the password, the UC that holds the key nor a decrypted reply is written to the log
    for (ShadowLog.LogItem item : ShadowLog.getLogs())
      assertFalse(item.msg, item.msg.contains("secret1") || item.msg.contains(state.sessionToken) || item.msg.contains("Highmoor"));
  }

  @Test
  public void countdownsQueryTheCityWhenTheyEndAndResetDropsThem() throws Exception
  {
    login("secret1");
    waitFor(new Callable<Boolean>()
    {
      public Boolean call()
      {
        return PlayerState.getInstance().currentCity != null;
      }
    });
    server.received.clear();
    // a later countdown of the same city replaces the earlier one: one query, at the later's end
    // (of a city that the server doesn't know: a city's reply would start countdowns of its own)
    long start = System.currentTimeMillis();
    service.network.startQueueTimer(999, 1);
    service.network.startQueueTimer(999, 2);
    waitFor(() -> !cityQueries().isEmpty());
    assertTrue(System.currentTimeMillis() - start >= 2000);
    List<Map<String, Object>> queries = cityQueries();
    assertEquals(1, queries.size());
    assertEquals(service.network.sessionKey, queries.get(0).get("UC"));

    // a reset drops the countdowns before it: the next query is the one of a countdown after it
    start = System.currentTimeMillis();
    service.network.startUpgradeTimer(1);
    service.network.reset();
    service.network.startQueueTimer(999, 2);
    waitFor(() -> cityQueries().size() > 1);
    assertTrue(System.currentTimeMillis() - start >= 2000);
  }

  private List<Map<String, Object>> cityQueries()
  {
    List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
    synchronized (server)
    {
      for (Map<String, Object> m : server.received)
        if ("QC".equals(m.get("OP")))
          found.add(m);
    }
    return found;
  }

  @Test
  public void errorsBecomeDialogsToastsAndViews() throws Exception
  {
    // no stored credential: the server asks to register (code 10)
    service.flushRequests();
    assertEquals(R.layout.register, awaitMessage(UiEventType.VIEW).getInt("view"));

    // a wrong password: the server asks for it (code 20)
    PlayerState.getInstance().savePassword("wrong");
    service.flushRequests();
    assertEquals("Password", awaitMessage(UiEventType.INPUT).getString("title"));

    // an arena world without an arena account (code 11)
    server.world.config().put("ARENA", 1);
    PlayerState.getInstance().savePassword("secret1");
    service.flushRequests();
    assertEquals(R.layout.arena_register, awaitMessage(UiEventType.VIEW).getInt("view"));
    server.world.config().put("ARENA", 0);

    // a text with a title is an alert, one without a title a toast
    Map<String, Object> register = new HashMap<String, Object>();
    register.put("OP", "REG");
    register.put("NA", "aldric");
    register.put("PASS", "secret2");
    service.sendParams(register);
    Bundle alert = awaitMessage(UiEventType.ALERT);
    assertEquals("Register", alert.getString("title"));
    assertTrue(alert.getString("text").contains("aldric"));

    login("secret1");
    Map<String, Object> query = new HashMap<String, Object>();
    query.put("OP", "QC");
    query.put("CID", 999);
    service.sendParams(query);
    assertEquals("No such city.", awaitMessage(UiEventType.TOAST).getString("text"));
  }

  @Test
  public void postWithoutAnswerAsksToRetry() throws Exception
  {
    server.silent = true;
    Map<String, Object> query = new HashMap<String, Object>();
    query.put("OP", "QC");
    query.put("CID", 2001);
    service.sendParams(query);
    Bundle retry = awaitMessage(UiEventType.RETRY);
    assertEquals(server.base + "/game", retry.getString("url"));
    assertTrue(retry.getString("req").contains("\"QC\""));
    assertEquals(3, server.received.size());
  }

  /** Logs in with the password and waits until the session's UC goes into requests. */
  private void login(String password) throws Exception
  {
    PlayerState.getInstance().savePassword(password);
    service.flushRequests();
    waitFor(new Callable<Boolean>()
    {
      public Boolean call()
      {
        return service.network.sessionKey != null && message(UiEventType.VIEW) != null;
      }
    });
  }

  private Bundle message(UiEventType type)
  {
    for (Bundle b : messages)
      if (b.getInt("type") == type.ordinal())
        return b;
    return null;
  }

  /** Waits for the next message of the type and forgets those before it. */
  private Bundle awaitMessage(final UiEventType type) throws Exception
  {
    waitFor(new Callable<Boolean>()
    {
      public Boolean call()
      {
        return message(type) != null;
      }
    });
    Bundle b = message(type);
    messages.subList(0, messages.indexOf(b) + 1).clear();
    return b;
  }

  static void waitFor(Callable<Boolean> done) throws Exception
  {
    long end = System.currentTimeMillis() + 20000;
    while (!done.call())
    {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }
}
