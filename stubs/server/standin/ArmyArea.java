/*
 * Each OP handler registered on Ops reads and changes the World's troops, training, techs,
 * upgrades, cities and reports tables, filtering rows by the player's ID, and writes its answer as
 * lists into reply. The IN and QC handlers add the army state only when the reply already holds a
 * CHAR with UC, or has no ERR; this file puts neither of those there. move is where troop counts
 * change: it adds to or takes from the matching troops row, deletes that row when it reaches zero,
 * refuses to go below zero, and creates a row only for a positive count. training stamps END on
 * the first queued entry of each building the first time the queue is listed, so that entry's TR
 * counts down from that listing. FN checks every requested troop type before taking any, so a
 * refused march leaves the city unchanged. A recall (no AR) moves all of the player's troops at FC
 * to TC without any check.
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in game server, army area: the server settings (SS), the player's techs (TE), the training
 * queue (ET) and the troops of the current city (CT) with the login and the city query; recruit
 * (TN), stop (TC) and speed up (TA) a training, dismiss troops (TD), the city's troops (QCT);
 * research start (RU) and stop (RC) as the upgrade queue (ER); troops abroad (QUT: UT), the troops
 * at a city by owner (QT: AR), and sending or recalling troops (FN), from the settings, troops,
 * training and techs of seed-army.json. A queued training or research is stored, not carried out
 * (speeding one up completes it); a march takes its troops and goods from the city and is stored
 * as an ongoing report of the report area, marchSeconds to go.
 */
public class ArmyArea implements Area
{
  public String seed()
  {
    return "seed-army.json";
  }

  public void register(Ops ops)
  {
    ops.on("IN", new OpHandler()
    {
      public void handle(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        Map<?, ?> me = (Map<?, ?>) reply.get("CHAR");
        if (me != null && reply.containsKey("UC"))
          state(w, w.get("players", me.get("ID")), me.get("CID"), reply);
      }
    });
    ops.on("QC", new OpHandler()
    {
      public void handle(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        if (p != null && !reply.containsKey("ERR"))
          state(w, p, req.get("CID"), reply);
      }
    });
    ops.on("QCT", new OpHandler()
    {
      public void handle(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        if (CoreArea.loggedIn(p, reply))
          reply.put("CT", garrison(w, p, req.get("CID")));
      }
    });
    ops.on("TN", new OpHandler()
    {
      public void handle(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        if (!CoreArea.loggedIn(p, reply))
          return;
        Map<String, Object> t = World.copy(req, "CID", "BID", "T", "N");
        Object time = ((Map<?, ?>) w.data.get("trainTimes")).get(req.get("T"));
        if (time == null || World.num(req.get("N")) <= 0)
        {
          reply.put("ERR", CoreArea.notice(null, null, "Cannot train that."));
          return;
        }
        t.put("UID", p.get("ID"));
        t.put("TT", World.num(time) * World.num(req.get("N")));
        w.add("training", "EID", t);
        reply.put("ET", training(w, p));
      }
    });
    ops.on("TC", new OpHandler()
    {
      public void handle(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        if (queued(w, p, req, reply) != null)
        {
          w.remove("training", req.get("EID"));
          reply.put("ET", training(w, p));
        }
      }
    });
    ops.on("TA", new OpHandler()
    {
      public void handle(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        Map<String, Object> t = queued(w, p, req, reply);
        if (t != null)
        {
          w.remove("training", req.get("EID"));
          move(w, p, t.get("CID"), t.get("T"), World.num(t.get("N")));
          reply.put("ET", training(w, p));
          reply.put("CT", garrison(w, p, t.get("CID")));
        }
      }
    });
    ops.on("TD", new OpHandler()
    {
      public void handle(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        if (!CoreArea.loggedIn(p, reply))
          return;
        if (!move(w, p, req.get("CID"), req.get("T"), -World.num(req.get("N"))))
          reply.put("ERR", CoreArea.notice(null, null, "Not so many troops here."));
        reply.put("CT", garrison(w, p, req.get("CID")));
      }
    });
    ops.on("RU", new OpHandler()
    {
      public void handle(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        if (!CoreArea.loggedIn(p, reply))
          return;
        long level = 1;
        for (Map<String, Object> t : w.where("techs", "UID", p.get("ID")))
          if (req.get("T").equals(t.get("T")))
            level = World.num(t.get("L")) + 1;
        Map<String, Object> u = World.copy(req, "CID", "T");
        u.put("UID", p.get("ID"));
        u.put("L", level);
        u.put("END", System.currentTimeMillis() + World.num(w.data.get("researchTime")) * level * level * 1000);
        w.add("upgrades", "ID", u);
        reply.put("ER", upgrades(w, p));
      }
    });
    ops.on("RC", new OpHandler()
    {
      public void handle(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        if (!CoreArea.loggedIn(p, reply))
          return;
        for (Map<String, Object> u : w.where("upgrades", "UID", p.get("ID")))
          if (req.get("T").equals(u.get("T")))
            w.remove("upgrades", u.get("ID"));
        reply.put("ER", upgrades(w, p));
      }
    });
    ops.on("QUT", new OpHandler()
    {
      public void handle(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        if (!CoreArea.loggedIn(p, reply))
          return;
        Map<Long, Map<String, Object>> places = new LinkedHashMap<Long, Map<String, Object>>();
        for (Map<String, Object> t : w.where("troops", "UID", p.get("ID")))
        {
          Map<String, Object> city = w.get("cities", t.get("CID"));
          Map<String, Object> place = places.get(World.num(t.get("CID")));
          if (place == null && city != null)
          {
            places.put(World.num(t.get("CID")), place = World.copy(city, "CID", "NA", "X", "Y"));
            Map<String, Object> owner = w.get("players", city.get("UID"));
            place.put("ON", owner == null ? "" : owner.get("NA"));
            place.put("N", 0L);
          }
          if (place != null)
            place.put("N", World.num(place.get("N")) + World.num(t.get("N")));
        }
        reply.put("UT", new ArrayList<Map<String, Object>>(places.values()));
      }
    });
    ops.on("QT", new OpHandler()
    {
      public void handle(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        if (!CoreArea.loggedIn(p, reply))
          return;
        Map<String, Object> city = w.get("cities", req.get("CID"));
        Map<Long, Map<String, Object>> owners = new LinkedHashMap<Long, Map<String, Object>>();
        for (Map<String, Object> t : w.where("troops", "CID", req.get("CID")))
        {
          Map<String, Object> entry = owners.get(World.num(t.get("UID")));
          if (entry == null)
          {
            owners.put(World.num(t.get("UID")), entry = new LinkedHashMap<String, Object>());
            Map<String, Object> owner = w.get("players", t.get("UID"));
            entry.put("UID", t.get("UID"));
            entry.put("ON", owner == null ? "" : owner.get("NA"));
            entry.put("NA", city == null ? "" : city.get("NA"));
            entry.put("N", 0L);
            entry.put("AR", new ArrayList<Map<String, Object>>());
          }
          entry.put("N", World.num(entry.get("N")) + World.num(t.get("N")));
          cast(entry.get("AR")).add(World.copy(t, "T", "N"));
        }
        reply.put("AR", new ArrayList<Map<String, Object>>(owners.values()));
      }
    });
    ops.on("FN", new OpHandler()
    {
      public void handle(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply) throws Exception
      {
        if (!CoreArea.loggedIn(p, reply))
          return;
        Map<?, ?> army = (Map<?, ?>) req.get("AR");
        if (army == null)
        {
          // a recall: the player's troops at FC come home to TC
          for (Map<String, Object> t : w.where("troops", "UID", p.get("ID")))
            if (World.same(t.get("CID"), req.get("FC")))
              t.put("CID", req.get("TC"));
          reply.put("CT", garrison(w, p, req.get("TC")));
          return;
        }
        Map<String, Object> city = w.get("cities", req.get("FC"));
        for (Map.Entry<?, ?> e : army.entrySet())
          if (city == null || count(w, p, req.get("FC"), e.getKey()) < World.num(e.getValue()))
          {
            reply.put("ERR", CoreArea.notice(null, null, "Not so many troops here."));
            return;
          }
        List<Map<String, Object>> sent = new ArrayList<Map<String, Object>>();
        for (Map.Entry<?, ?> e : army.entrySet())
        {
          move(w, p, req.get("FC"), e.getKey(), -World.num(e.getValue()));
          Map<String, Object> t = new LinkedHashMap<String, Object>();
          t.put("T", e.getKey());
          t.put("M", e.getValue());
          t.put("N", e.getValue());
          sent.add(t);
        }
        city.put("GO", World.num(city.get("GO")) - World.num(req.get("GO")));
        city.put("FO", World.num(city.get("FO")) - World.num(req.get("FO")));
        // the march, as the report area lists an ongoing one (LEFT: seconds to go)
        Map<String, Object> march = World.copy(req, "MO", "GO", "FO");
        march.put("ST", 1);
        march.put("AID", p.get("ID"));
        march.put("FU", p.get("NA"));
        march.put("FID", city.get("CID"));
        march.put("FC", city.get("NA"));
        march.put("FX", city.get("X"));
        march.put("FY", city.get("Y"));
        march.put("FW", p.get("WO"));
        march.put("TW", p.get("WO"));
        march.put("TID", req.get("TC"));
        march.put("TC", "(" + req.get("X") + "," + req.get("Y") + ")");
        for (Map<String, Object> tile : MapArea.tiles(w))
          if (World.same(tile.get("CID"), req.get("TC")))
            march.put("TC", tile.get("NA"));
        march.put("TX", req.get("X"));
        march.put("TY", req.get("Y"));
        march.put("AT", new org.codehaus.jackson.map.ObjectMapper().writeValueAsString(sent));
        march.put("DT", "[]");
        march.put("LEFT", w.data.get("marchSeconds"));
        w.add("reports", "EID", march);
        reply.put("RC", city);
        reply.put("CT", garrison(w, p, req.get("FC")));
      }
    });
  }

  /** What the city screen needs of the army: SS, TE, ET and the city's troops as CT. */
  static void state(World w, Map<String, Object> player, Object cid, Map<String, Object> reply)
  {
    reply.put("SS", w.data.get("settings"));
    reply.put("TE", techs(w, player));
    reply.put("ET", training(w, player));
    reply.put("CT", garrison(w, player, cid));
  }

  /** The player's troops in the city, as [{T, N}]. */
  static List<Map<String, Object>> garrison(World w, Map<String, Object> player, Object cid)
  {
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    for (Map<String, Object> t : w.where("troops", "UID", player.get("ID")))
      if (World.same(t.get("CID"), cid == null ? null : World.num(cid)))
        list.add(World.copy(t, "T", "N"));
    return list;
  }

  static long count(World w, Map<String, Object> player, Object cid, Object type)
  {
    for (Map<String, Object> t : garrison(w, player, cid))
      if (t.get("T").equals(type))
        return World.num(t.get("N"));
    return 0;
  }

  /** Adds n (less than 0 takes away) of the type to the player's troops in the city; false when too few. */
  static boolean move(World w, Map<String, Object> player, Object cid, Object type, long n)
  {
    for (Map<String, Object> t : w.where("troops", "UID", player.get("ID")))
      if (World.same(t.get("CID"), World.num(cid)) && t.get("T").equals(type))
      {
        if (World.num(t.get("N")) + n < 0)
          return false;
        t.put("N", World.num(t.get("N")) + n);
        if (World.num(t.get("N")) == 0)
          w.remove("troops", t.get("ID"));
        return true;
      }
    if (n < 0)
      return false;
    Map<String, Object> t = new LinkedHashMap<String, Object>();
    t.put("UID", player.get("ID"));
    t.put("CID", World.num(cid));
    t.put("T", type);
    t.put("N", n);
    w.add("troops", "ID", t);
    return true;
  }

  /** The player's training queue: EID, BID, T, N, TT; the first of each building also TR, the seconds left. */
  static List<Map<String, Object>> training(World w, Map<String, Object> player)
  {
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    List<Object> started = new ArrayList<Object>();
    for (Map<String, Object> t : w.where("training", "UID", player.get("ID")))
    {
      Map<String, Object> e = World.copy(t, "EID", "CID", "BID", "T", "N", "TT");
      if (!started.contains(t.get("BID")))
      {
        started.add(t.get("BID"));
        if (!t.containsKey("END"))
          t.put("END", System.currentTimeMillis() + World.num(t.get("TT")) * 1000);
        e.put("TR", Math.max(0, (World.num(t.get("END")) - System.currentTimeMillis()) / 1000));
      }
      list.add(e);
    }
    return list;
  }

  static Map<String, Object> queued(World w, Map<String, Object> player, Map<String, Object> req, Map<String, Object> reply)
  {
    if (!CoreArea.loggedIn(player, reply))
      return null;
    Map<String, Object> t = w.get("training", req.get("EID"));
    if (t == null || !World.same(t.get("UID"), player.get("ID")))
      reply.put("ERR", CoreArea.notice(null, null, "No such training."));
    return t == null || !World.same(t.get("UID"), player.get("ID")) ? null : t;
  }

  static List<Map<String, Object>> techs(World w, Map<String, Object> player)
  {
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    for (Map<String, Object> t : w.where("techs", "UID", player.get("ID")))
      list.add(World.copy(t, "T", "L", "TR"));
    return list;
  }

  /** The player's research under way (as CoreArea's city reply sends it): CID, T, L and TR, the seconds left. */
  static List<Map<String, Object>> upgrades(World w, Map<String, Object> player)
  {
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    for (Map<String, Object> u : w.where("upgrades", "UID", player.get("ID")))
    {
      Map<String, Object> e = World.copy(u, "CID", "T", "L");
      e.put("TR", Math.max(0, (World.num(u.get("END")) - System.currentTimeMillis()) / 1000));
      list.add(e);
    }
    return list;
  }

  @SuppressWarnings("unchecked")
  static List<Map<String, Object>> cast(Object o)
  {
    return (List<Map<String, Object>>) o;
  }
}
