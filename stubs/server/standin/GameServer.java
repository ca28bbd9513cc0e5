package standin;

import com.ixlaren.android.pe.data.PlayerState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.codec.binary.Hex;
import org.codehaus.jackson.map.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the game's server (not a rebuild of it): a small HTTP server on 127.0.0.1 that
 * answers the start-up config GET (/config), serves the terms page (/terms), and answers the app's
 * AES-encrypted JSON POSTs (/game; key: the app's default key, or the first 32 hex characters of
 * the "uc" header) from one small world, through the OP handlers of the areas in Areas. No game
 * rules beyond storing what a request changes; signatures (DI/DK) are not checked.
 */
public class GameServer
{
  public static final int PORT = 18473;
  private static GameServer running;

  public final String base;
  public World world;
  /** Every request map received on /game, decrypted, in order (for tests; lock the list to read it). */
  public final List<Map<String, Object>> received = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
  /** When set, /game posts get no answer (the connection is closed). */
  public volatile boolean silent;
  /** When set, the config GET gets no answer either (the connection is closed). */
  public volatile boolean down;
  /** The data version the config hands out (V), and the files of that version's update. */
  public volatile int dataVersion;
  public final Map<String, byte[]> updates = new java.util.concurrent.ConcurrentHashMap<String, byte[]>();
  private final Ops ops = new Ops();
  private final ObjectMapper json = new ObjectMapper();

  /** Starts the server once per JVM, on the port the app's string resources name. */
  public static synchronized GameServer start() throws Exception
  {
    if (running == null)
    {
      GameServer server = null;
      // another run on this machine may hold the port for a while: wait for it (15 minutes at most)
      for (long end = System.currentTimeMillis() + 900000; server == null; Thread.sleep(500))
        try
        {
          server = new GameServer(PORT);
        }
        catch (java.net.BindException e)
        {
          if (System.currentTimeMillis() > end)
            throw e;
        }
      server.reload();
      running = server;
    }
    return running;
  }

  private GameServer(int port) throws Exception
  {
    base = "http://127.0.0.1:" + port;
    for (Area area : Areas.all())
      area.register(ops);
    HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    http.createContext("/config", new HttpHandler()
    {
      public void handle(HttpExchange ex) throws java.io.IOException
      {
        if (down)
          ex.close();
        else
          answer(ex, config().getBytes("UTF-8"));
      }
    });
    http.createContext("/terms", new HttpHandler()
    {
      public void handle(HttpExchange ex) throws java.io.IOException
      {
        answer(ex, "<html><body><h1>Terms of service</h1><p>Local test world.</p></body></html>".getBytes("UTF-8"));
      }
    });
    http.createContext("/upgrade", new Guarded()
    {
      void serve(HttpExchange ex) throws Exception
      {
        upgrade(ex);
      }
    });
    http.createContext("/game", new Guarded()
    {
      void serve(HttpExchange ex) throws Exception
      {
        post(ex);
      }
    });
    http.setExecutor(null);
    http.start();
  }

  /** A handler whose failure answers 500; the exchange is closed after it either way. */
  abstract static class Guarded implements HttpHandler
  {
    abstract void serve(HttpExchange ex) throws Exception;

    public void handle(HttpExchange ex) throws java.io.IOException
    {
      try
      {
        serve(ex);
      }
      catch (Exception e)
      {
        e.printStackTrace();
        ex.sendResponseHeaders(500, -1);
      }
      ex.close();
    }
  }

  /** Loads the world afresh from the seed files (tests call it to start from the seed). */
  public synchronized void reload() throws Exception
  {
    world = World.load(new File("stubs/server/standin"), Areas.all());
    received.clear();
    silent = false;
    down = false;
    dataVersion = 0;
    updates.clear();
  }

  String config() throws java.io.IOException
  {
    Map<String, Object> group = new LinkedHashMap<String, Object>();
    group.put("L", 10);
    group.put("S", base + "/game");
    Map<String, Object> w = new LinkedHashMap<String, Object>();
    w.put("N", "Local world");
    w.put("D", "local");
    w.put("S", base + "/web/");
    w.put("E", true);
    w.put("G", Arrays.asList(group));
    Map<String, Object> m = new LinkedHashMap<String, Object>();
    m.put("W", Arrays.asList(w));
    m.put("A", base + "/terms");
    m.put("V", dataVersion);
    return json.writeValueAsString(m);
  }

  /**
   * The data update: a POST (AES with the default key) answers the manifest {version: {file: size}}
   * of the update's files; a GET of /upgrade/<file> answers the file.
   */
  private void upgrade(HttpExchange ex) throws Exception
  {
    if ("POST".equals(ex.getRequestMethod()))
    {
      readAll(ex.getRequestBody());
      Map<String, Object> files = new LinkedHashMap<String, Object>();
      for (Map.Entry<String, byte[]> file : updates.entrySet())
        files.put(file.getKey(), file.getValue().length);
      Map<String, Object> manifest = new LinkedHashMap<String, Object>();
      manifest.put(String.valueOf(dataVersion), files);
      answer(ex, aes(Cipher.ENCRYPT_MODE, json.writeValueAsString(manifest).getBytes("UTF-8"), PlayerState.keyBytes));
    }
    else
    {
      byte[] file = updates.get(ex.getRequestURI().getPath().substring("/upgrade/".length()));
      if (file == null)
        ex.sendResponseHeaders(404, -1);
      else
        answer(ex, file);
    }
  }

  @SuppressWarnings("unchecked")
  private void post(HttpExchange ex) throws Exception
  {
    String uc = ex.getRequestHeaders().getFirst("uc");
    byte[] key = uc == null ? PlayerState.keyBytes : Hex.decodeHex(uc.substring(0, 32));
    byte[] body = readAll(ex.getRequestBody());
    Map<String, Object> request = json.readValue(new String(aes(Cipher.DECRYPT_MODE, body, key), "UTF-8"), Map.class);
    Map<String, Object> reply = new LinkedHashMap<String, Object>();
    synchronized (this)
    {
      received.add(request);
      if (silent)
        return;
      List<OpHandler> handlers = ops.get(request.get("OP"));
      Map<String, Object> player = null;
      if (uc != null && world.sessions.containsKey(uc))
        player = world.get("players", world.sessions.get(uc));
      if (handlers == null)
        reply.put("ERR", "Unknown request " + request.get("OP"));
      else
        for (OpHandler h : handlers)
          h.handle(world, player, request, reply);
    }
    answer(ex, aes(Cipher.ENCRYPT_MODE, json.writeValueAsString(reply).getBytes("UTF-8"), key));
  }

  private static void answer(HttpExchange ex, byte[] bytes) throws java.io.IOException
  {
    ex.sendResponseHeaders(200, bytes.length);
    OutputStream out = ex.getResponseBody();
    out.write(bytes);
    out.close();
  }

  private static byte[] readAll(InputStream in) throws java.io.IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    for (int n; (n = in.read(buf)) > 0;)
      out.write(buf, 0, n);
    return out.toByteArray();
  }

  static byte[] aes(int mode, byte[] data, byte[] key) throws Exception
  {
    Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
    cipher.init(mode, new SecretKeySpec(key, "AES"));
    return cipher.doFinal(data);
  }
}
