package com.ixlaren.android.pe.net;

import com.ixlaren.android.pe.data.PlayerState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Puts requests on the HTTP queue for the game server that the world list picked: the login with
 * the stored credential, "UC" in every request once a reply carried one, and the timed city
 * queries that refresh the game state when a countdown ends.
 */
public class RequestManager
{
  private final RequestQueue queue;
  private String url;
  String sessionKey;
  private Timer timer = new Timer(true);
  private final Map<String, TimerTask> tasks = new HashMap<String, TimerTask>();
  private final List<Map<String, Object>> held = new ArrayList<Map<String, Object>>();

  public RequestManager(RequestQueue httpQueue)
  {
    queue = httpQueue;
  }

  /** Sends the request to the game server, with the session's "UC" once the server gave one. */
  @SuppressWarnings({ "rawtypes", "unchecked" })
  public void send(Map params, boolean retry, Object extra)
  {
    String key;
    synchronized (this)
    {
      key = sessionKey;
    }
    if (key != null)
      params.put("UC", key);
    queue.enqueue(RequestType.POST, url, params, retry);
  }

  /** Picks the game server (the world's group URL); its session starts with the next login. */
  public synchronized void selectServer(String serverUrl)
  {
    url = serverUrl;
    sessionKey = null;
  }

  /** Logs in to the picked server with the credential stored now. */
  public void flush()
  {
    String password = PlayerState.getInstance().getPassword();
    Map<String, Object> login = new HashMap<String, Object>();
    login.put("OP", "IN");
    if (password.length() > 0)
      login.put("PASS", password);
    synchronized (this)
    {
      sessionKey = null;
    }
    send(login, true, null);
  }

  /**
   * After the reply is applied: keeps the session key ("UC") it carried for the requests that
   * follow, then sends the requests held for it (the city query asked for while applying it).
   */
  @SuppressWarnings("rawtypes")
  public void handleResponse(Map request, Map reply)
  {
    List<Map<String, Object>> out;
    synchronized (this)
    {
      if (reply.get("UC") instanceof String)
        sessionKey = (String) reply.get("UC");
      out = new ArrayList<Map<String, Object>>(held);
      held.clear();
    }
    for (Map<String, Object> m : out)
      send(m, true, null);
  }

  /** Drops the countdowns of the session before. */
  public synchronized void reset()
  {
    held.clear();
    timer.cancel();
    tasks.clear();
    timer = new Timer(true);
  }

  /**
   * Queries the city (its buildings, queues and the profile) once the reply being applied is
   * handled, so that the query carries the session key the reply brings.
   */
  public synchronized void loadCity(long cityId, int a, Integer b)
  {
    held.add(cityQuery(cityId));
  }

  private static Map<String, Object> cityQuery(long cityId)
  {
    Map<String, Object> m = new HashMap<String, Object>();
    m.put("OP", "QC");
    m.put("CID", cityId);
    return m;
  }

  /** A march or battle ends in seconds: the current city is queried then. */
  public void startTimer(long seconds)
  {
    schedule("T" + (System.currentTimeMillis() / 1000 + seconds), seconds * 1000, 0, 0);
  }

  /** A building or training queue of the city ends in seconds: the city is queried then. */
  public void startQueueTimer(long cityId, long seconds)
  {
    schedule("Q" + cityId, seconds * 1000, 0, cityId);
  }

  /** An upgrade or research ends in seconds: the current city is queried then. */
  public void startUpgradeTimer(long seconds)
  {
    schedule("U" + (System.currentTimeMillis() / 1000 + seconds), seconds * 1000, 0, 0);
  }

  /**
   * Push registration failed: the current city is queried after delay and every period seconds;
   * the profile in each reply registers again while no id is stored.
   */
  public void scheduleRetry(long delaySec, long periodSec)
  {
    schedule("R", delaySec * 1000, periodSec * 1000, 0);
  }

  /** Tells the game server the device's push registration id (once the session has begun). */
  public void setRegistrationId(String regId)
  {
    Map<String, Object> m = new HashMap<String, Object>();
    m.put("OP", "UE");
    m.put("GCM", regId);
    synchronized (this)
    {
      if (sessionKey == null)
      {
        held.add(m);
        return;
      }
    }
    send(m, false, null);
  }

  /** The server ends this client's session ("VA"): the HTTP dispatcher stops. */
  public void sendExit(String addr)
  {
    queue.enqueue(RequestType.EXIT, addr, null, false);
  }

  public synchronized void shutdown()
  {
    timer.cancel();
    tasks.clear();
  }

  /** One countdown per key: a later one replaces it. City 0 means the current city. */
  private synchronized void schedule(final String key, long delayMs, final long periodMs, final long cityId)
  {
    TimerTask old = tasks.remove(key);
    if (old != null)
      old.cancel();
    TimerTask task = new TimerTask()
    {
      @Override
      public void run()
      {
        if (periodMs == 0)
          synchronized (RequestManager.this)
          {
            tasks.remove(key, this);
          }
        long id = cityId != 0 ? cityId : PlayerState.getInstance().currentCityId;
        if (id != 0)
          send(cityQuery(id), true, null);
      }
    };
    tasks.put(key, task);
    if (periodMs > 0)
      timer.schedule(task, Math.max(delayMs, 0), periodMs);
    else
      timer.schedule(task, Math.max(delayMs, 0));
  }
}
