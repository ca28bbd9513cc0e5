package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in game server, city area: the city list with its rows' N at the login, the construction
 * queue (EB) with the city query; build on an empty site (BN), upgrade (BU), downgrade (BD), cancel
 * (BC), speed up (BA) and destroy (BB); rename (CN), protection mask (CM) and abandon/reclaim (CA)
 * of a city; the own cities (CL) and the favourite places (UFQ, UFU). From the construction and
 * favorites tables of seed-city.json. A construction takes buildSeconds and is carried out when it
 * is next read after its end (a speed-up ends it at once); an abandon takes abandonSeconds and is
 * only shown as the city's TR.
 */
public class CityArea implements Area
{
  public String seed()
  {
    return "seed-city.json";
  }

  public void register(Ops ops)
  {
    OpHandler login = new OpHandler()
    {
      public void handle(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        if (reply.containsKey("UC") && reply.containsKey("CITY"))
          reply.put("CITY", cityList(w, w.get("players", ((Map<?, ?>) reply.get("CHAR")).get("ID"))));
      }
    };
    ops.on("IN", login);
    ops.on("REG", login);
    ops.on("QC", new OpHandler()
    {
      public void handle(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        if (p != null && reply.containsKey("RC"))
          cityReply(w, w.get("cities", req.get("CID")), reply);
      }
    });
    ops.on("BN", new OpHandler()
    {
      public void handle(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        Map<String, Object> city = ownCity(w, p, req, reply);
        if (city == null)
          return;
        for (Map<String, Object> b : w.where("buildings", "CID", city.get("CID")))
          if (World.same(b.get("X"), req.get("X")) && World.same(b.get("Y"), req.get("Y")))
          {
            reply.put("ERR", CoreArea.notice(null, null, "The site is taken."));
            return;
          }
        Map<String, Object> b = World.copy(req, "CID", "T", "X", "Y");
        b.put("L", 0);
        w.add("buildings", "BID", b);
        construct(w, b, 1);
        cityReply(w, city, reply);
      }
    });
    OpHandler levelChange = new OpHandler()
    {
      public void handle(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        Map<String, Object> city = ownCity(w, p, req, reply);
        Map<String, Object> b = city == null ? null : building(w, city, req.get("BID"), reply);
        if (b == null)
          return;
        if (!w.where("construction", "BID", b.get("BID")).isEmpty())
          reply.put("ERR", CoreArea.notice(null, null, "Work on this building is under way."));
        else if ("BB".equals(req.get("OP")))
          w.remove("buildings", b.get("BID"));
        else
          construct(w, b, (int) World.num(b.get("L")) + ("BU".equals(req.get("OP")) ? 1 : -1));
        cityReply(w, city, reply);
      }
    };
    ops.on("BU", levelChange);
    ops.on("BD", levelChange);
    ops.on("BB", levelChange);
    OpHandler queued = new OpHandler()
    {
      public void handle(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        Map<String, Object> city = ownCity(w, p, req, reply);
        if (city == null)
          return;
        Map<String, Object> c = w.get("construction", req.get("EID"));
        if (c == null || !World.same(c.get("CID"), city.get("CID")))
          reply.put("ERR", CoreArea.notice(null, null, "No such construction."));
        else if ("BA".equals(req.get("OP")))
          finish(w, c);
        else
        {
          w.remove("construction", c.get("EID"));
          Map<String, Object> b = w.get("buildings", c.get("BID"));
          if (b != null && World.num(b.get("L")) == 0)
            w.remove("buildings", b.get("BID"));
        }
        cityReply(w, city, reply);
      }
    };
    ops.on("BC", queued);
    ops.on("BA", queued);
    ops.on("CN", new OpHandler()
    {
      public void handle(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        Map<String, Object> city = ownCity(w, p, req, reply);
        if (city == null)
          return;
        String name = req.get("NA") == null ? "" : req.get("NA").toString().trim();
        if (name.length() == 0)
          reply.put("ERR", CoreArea.notice(null, null, "A city needs a name."));
        else
          city.put("NA", name);
        reply.put("RC", rc(city));
        reply.put("CITIES", cityList(w, p));
      }
    });
    ops.on("CM", new OpHandler()
    {
      public void handle(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        Map<String, Object> city = ownCity(w, p, req, reply);
        if (city == null)
          return;
        // the PvP bit (8) stays once set
        city.put("MO", World.num(req.get("MO")) | (World.num(city.get("MO")) & 8));
        reply.put("RC", rc(city));
      }
    });
    ops.on("CA", new OpHandler()
    {
      public void handle(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        Map<String, Object> city = ownCity(w, p, req, reply);
        if (city == null)
          return;
        if (Boolean.TRUE.equals(req.get("ABANDON")))
          city.put("ABANDON_AT", System.currentTimeMillis() + World.num(rules(w).get("abandonSeconds")) * 1000);
        else
          city.remove("ABANDON_AT");
        reply.put("RC", rc(city));
      }
    });
    ops.on("CL", new OpHandler()
    {
      public void handle(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        if (CoreArea.loggedIn(p, reply))
          reply.put("CITIES", cityList(w, p));
      }
    });
    OpHandler favorites = new OpHandler()
    {
      public void handle(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        if (!CoreArea.loggedIn(p, reply))
          return;
        List<Object> ids = favoriteIds(w, p);
        if (req.containsKey("ID"))
        {
          Long id = World.num(req.get("ID"));
          ids.remove(id);
          if (World.num(req.get("ACT")) == 0)
            ids.add(0, id);        // added, or moved to the top
        }
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (Object id : ids)
        {
          Map<String, Object> c = w.get("cities", id);
          if (c != null)
            rows.add(row(c));
        }
        reply.put("FAV", rows);
      }
    };
    ops.on("UFQ", favorites);
    ops.on("UFU", favorites);
  }

  @SuppressWarnings("unchecked")
  static Map<String, Object> rules(World w)
  {
    return (Map<String, Object>) w.data.get("cityRules");
  }

  /** The player's favourite city ids (as Long), in order; the stored list itself. */
  @SuppressWarnings("unchecked")
  static List<Object> favoriteIds(World w, Map<String, Object> player)
  {
    Map<String, Object> all = w.table("favorites");
    String key = String.valueOf(World.num(player.get("ID")));
    List<Object> ids = (List<Object>) all.get(key);
    if (ids == null)
      all.put(key, ids = new ArrayList<Object>());
    for (int i = 0; i < ids.size(); i++)
      ids.set(i, World.num(ids.get(i)));
    return ids;
  }

  /** The request's city (CID) when the logged-in player owns it; else an ERR and null. */
  static Map<String, Object> ownCity(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
  {
    if (!CoreArea.loggedIn(p, reply))
      return null;
    Map<String, Object> city = w.get("cities", req.get("CID"));
    if (city == null || !World.same(city.get("UID"), p.get("ID")))
    {
      reply.put("ERR", CoreArea.notice(null, null, "Not your city."));
      return null;
    }
    return city;
  }

  static Map<String, Object> building(World w, Map<String, Object> city, Object bid, Map<String, Object> reply)
  {
    Map<String, Object> b = w.get("buildings", bid);
    if (b == null || !World.same(b.get("CID"), city.get("CID")))
    {
      reply.put("ERR", CoreArea.notice(null, null, "No such building."));
      return null;
    }
    return b;
  }

  /** Queues the building's change to the level. */
  static void construct(World w, Map<String, Object> b, int level)
  {
    Map<String, Object> c = World.copy(b, "CID", "BID", "T");
    c.put("FL", b.get("L"));
    c.put("TL", level);
    c.put("TT", World.num(rules(w).get("buildSeconds")));
    w.add("construction", "EID", c);
  }

  /** Carries out the construction: the building gets its new level (level 0 takes it away). */
  static void finish(World w, Map<String, Object> c)
  {
    w.remove("construction", c.get("EID"));
    Map<String, Object> b = w.get("buildings", c.get("BID"));
    if (b != null && World.num(c.get("TL")) <= 0)
      w.remove("buildings", b.get("BID"));
    else if (b != null)
      b.put("L", (int) World.num(c.get("TL")));
  }

  /**
   * The city as RC, its buildings as BU and its construction queue as EB, after carrying out what
   * has ended (a queued entry starts its clock when first read).
   */
  static void cityReply(World w, Map<String, Object> city, Map<String, Object> reply)
  {
    long now = System.currentTimeMillis();
    List<Map<String, Object>> queue = new ArrayList<Map<String, Object>>();
    for (Map<String, Object> c : w.where("construction", "CID", city.get("CID")))
    {
      if (!c.containsKey("END"))
        c.put("END", now + World.num(c.containsKey("TR") ? c.get("TR") : c.get("TT")) * 1000);
      if (World.num(c.get("END")) <= now)
      {
        finish(w, c);
        continue;
      }
      Map<String, Object> b = w.get("buildings", c.get("BID"));
      Map<String, Object> e = World.copy(c, "EID", "BID", "T", "FL", "TL");
      e.put("TT", (int) World.num(c.get("TT")));
      e.put("TR", (int) ((World.num(c.get("END")) - now + 999) / 1000));
      e.put("X", b.get("X"));
      e.put("Y", b.get("Y"));
      queue.add(e);
    }
    List<Map<String, Object>> buildings = new ArrayList<Map<String, Object>>();
    for (Map<String, Object> b : w.where("buildings", "CID", city.get("CID")))
      buildings.add(World.copy(b, "BID", "T", "L", "X", "Y"));
    reply.put("RC", rc(city));
    reply.put("BU", buildings);
    reply.put("EB", queue);
  }

  /** The city record as RC: TR is the seconds left of an abandon under way. */
  static Map<String, Object> rc(Map<String, Object> city)
  {
    Map<String, Object> m = new LinkedHashMap<String, Object>(city);
    Object at = m.remove("ABANDON_AT");
    if (at != null)
      m.put("TR", Math.max(1, (World.num(at) - System.currentTimeMillis()) / 1000));
    return m;
  }

  /** A row of the city and favourite lists; N is the city's level. */
  static Map<String, Object> row(Map<String, Object> city)
  {
    Map<String, Object> m = World.copy(city, "CID", "NA", "X", "Y", "W", "CL", "L", "T");
    m.put("N", city.get("L"));
    return m;
  }

  static List<Map<String, Object>> cityList(World w, Map<String, Object> player)
  {
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    for (Map<String, Object> c : w.where("cities", "UID", player.get("ID")))
      list.add(row(c));
    return list;
  }
}
