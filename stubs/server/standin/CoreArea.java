package standin;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;

/**
 * Stand-in game server, core area: login (IN; code 10 asks to register, 11 for the arena
 * account on an arena world, 20 for the password), registration (REG), the user's fields (UE; before
 * a login, UE with a name asks for the password e-mail), the city query (QC), and the account's
 * rebind (BIND: name and password) and arena accounts (AQU lists them as CHARS, AREG enters with
 * one), from the players, cities, buildings, upgrades and arena accounts of seed-core.json. The
 * static helpers build the reply parts other areas send too.
 */
public class CoreArea implements Area
{
  public String seed()
  {
    return "seed-core.json";
  }

  public void register(Ops ops)
  {
    ops.on("IN", new OpHandler()
    {
      public void handle(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        Object pass = req.get("PASS");
        if (pass == null)
        {
          reply.put("ERR", notice(10, null, null));
          return;
        }
        for (Map<String, Object> player : w.where("players", "PASS", pass))
          if (req.get("NA") == null || String.valueOf(req.get("NA")).equalsIgnoreCase((String) player.get("NA")))
          {
            // an arena world asks for the player's arena account first
            if (World.num(w.config().get("ARENA")) != 0 && player.get("ARENA") == null)
            {
              reply.put("ERR", notice(11, null, null));
              session(w, player, reply);    // AQU and AREG come in this session
            }
            else
              login(w, player, reply);
            return;
          }
        reply.put("ERR", notice(20, null, "Password"));
      }
    });
    ops.on("REG", new OpHandler()
    {
      public void handle(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        String name = String.valueOf(req.get("NA")).trim();
        for (Object other : w.table("players").values())
          if (name.equalsIgnoreCase((String) ((Map<?, ?>) other).get("NA")))
          {
            reply.put("ERR", notice(null, "Register", "The name " + name + " is taken."));
            return;
          }
        Map<String, Object> player = new LinkedHashMap<String, Object>(template(w, "newPlayer"));
        player.put("NA", name);
        player.put("PASS", req.get("PASS"));
        player.put("WO", req.get("WO"));
        player.put("GE", req.get("GE"));
        w.add("players", "ID", player);
        Map<String, Object> city = new LinkedHashMap<String, Object>(template(w, "newCity"));
        city.put("UID", player.get("ID"));
        city.put("NA", name);
        city.put("W", req.get("WO"));
        w.add("cities", "CID", city);
        player.put("CID", city.get("CID"));
        login(w, player, reply);
      }
    });
    ops.on("UE", new OpHandler()
    {
      public void handle(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        if (p == null && req.get("NA") != null)
        {
          List<Map<String, Object>> found = named(w, req.get("NA"));
          reply.put("ERR", notice(null, null, found.isEmpty() ? "No such name." : "The password was sent to "
              + found.get(0).get("NA") + "'s e-mail address."));
          return;
        }
        if (!loggedIn(p, reply))
          return;
        for (String key : new String[] { "EM", "NA", "GCM" })
          if (req.containsKey(key))
            p.put(key, req.get(key));
        reply.put("CHAR", profile(p));
      }
    });
    ops.on("QC", new OpHandler()
    {
      public void handle(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        if (!loggedIn(p, reply))
          return;
        Map<String, Object> city = w.get("cities", req.get("CID"));
        if (city == null)
        {
          reply.put("ERR", notice(null, null, "No such city."));
          return;
        }
        reply.put("CHAR", profile(p));
        cityReply(w, p, city, reply);
      }
    });
    ops.on("BIND", new OpHandler()
    {
      public void handle(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        for (Map<String, Object> player : named(w, req.get("NA")))
          if (String.valueOf(req.get("PASS")).equals(player.get("PASS")))
          {
            login(w, player, reply);
            return;
          }
        reply.put("ERR", notice(null, null, "Wrong name or password."));
      }
    });
    ops.on("AQU", new OpHandler()
    {
      public void handle(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        if (!loggedIn(p, reply))
          return;
        Map<String, Object> chars = new LinkedHashMap<String, Object>();
        for (Map<String, Object> a : w.where("arena", "UID", p.get("ID")))
          chars.put(String.valueOf(a.get("AID")), World.copy(a, "NA", "RA", "PT"));
        reply.put("CHARS", chars);
      }
    });
    ops.on("AREG", new OpHandler()
    {
      public void handle(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        if (!loggedIn(p, reply))
          return;
        Map<String, Object> account = w.get("arena", req.get("S"));
        if (account == null || !World.same(account.get("UID"), p.get("ID")))
          reply.put("ERR", notice(null, null, "No such account."));
        else
        {
          p.put("ARENA", account.get("AID"));
          login(w, p, reply);
        }
      }
    });
  }

  /** The players with this name (any case). */
  @SuppressWarnings("unchecked")
  static List<Map<String, Object>> named(World w, Object name)
  {
    List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
    for (Object r : w.table("players").values())
      if (String.valueOf(name).trim().equalsIgnoreCase((String) ((Map<?, ?>) r).get("NA")))
        found.add((Map<String, Object>) r);
    return found;
  }

  /** A new session for the player: UC, 32 hex characters (the AES key of its requests). */
  static void session(World w, Map<String, Object> player, Map<String, Object> reply)
  {
    byte[] key = new byte[16];
    new SecureRandom().nextBytes(key);
    String uc = Hex.encodeHexString(key);
    w.sessions.put(uc, player.get("ID"));
    reply.put("UC", uc);
  }

  /** Starts a session for the player: UC (32 hex characters, the AES key), CHAR, CITY, CFG. */
  public static void login(World w, Map<String, Object> player, Map<String, Object> reply)
  {
    session(w, player, reply);
    reply.put("CHAR", profile(player));
    reply.put("CITY", cities(w, player));
    reply.put("CFG", w.config());
  }

  /** The player's record as CHAR, without the password. */
  public static Map<String, Object> profile(Map<String, Object> player)
  {
    Map<String, Object> m = new LinkedHashMap<String, Object>(player);
    m.remove("PASS");
    return m;
  }

  public static List<Map<String, Object>> cities(World w, Map<String, Object> player)
  {
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    for (Map<String, Object> c : w.where("cities", "UID", player.get("ID")))
      list.add(World.copy(c, "CID", "NA", "X", "Y", "W", "CL", "L", "T"));
    return list;
  }

  /** The city as RC, its buildings as BU and the player's upgrades (seconds left) as ER. */
  public static void cityReply(World w, Map<String, Object> player, Map<String, Object> city, Map<String, Object> reply)
  {
    reply.put("RC", city);
    List<Map<String, Object>> buildings = new ArrayList<Map<String, Object>>();
    for (Map<String, Object> b : w.where("buildings", "CID", city.get("CID")))
      buildings.add(World.copy(b, "BID", "T", "L", "X", "Y"));
    reply.put("BU", buildings);
    List<Map<String, Object>> upgrades = new ArrayList<Map<String, Object>>();
    for (Map<String, Object> u : w.where("upgrades", "UID", player.get("ID")))
    {
      long left = (World.num(u.get("END")) - System.currentTimeMillis()) / 1000;
      if (left < 0)
        continue;
      Map<String, Object> e = World.copy(u, "CID", "T", "L");
      e.put("TR", left);
      upgrades.add(e);
    }
    reply.put("ER", upgrades);
  }

  /** ERR as a map: code C (null for none), title T, text D. */
  public static Map<String, Object> notice(Integer code, String title, String text)
  {
    Map<String, Object> m = new LinkedHashMap<String, Object>();
    m.put("C", code);
    m.put("T", title);
    m.put("D", text);
    return m;
  }

  public static boolean loggedIn(Map<String, Object> player, Map<String, Object> reply)
  {
    if (player == null)
      reply.put("ERR", "Not logged in.");
    return player != null;
  }

  @SuppressWarnings("unchecked")
  static Map<String, Object> template(World w, String name)
  {
    return (Map<String, Object>) w.data.get(name);
  }
}
