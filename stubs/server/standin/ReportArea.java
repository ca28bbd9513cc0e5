package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in game server, report area: the player's battle reports and marches (QRL: finished ones
 * as FRL, paged by the cursor C; ongoing ones as FAL), one report read by number (QF: FI), deleted
 * (FD), an ongoing attack called off (FC) and lost troops revived for gems (FR), and the rankings
 * (QTU: TOP, paged by C), from the reports and rankKeys of seed-report.json. A finished report
 * holds TR (seconds since, less than 0); an ongoing one LEFT (seconds to go at the first read),
 * sent as RT, its end in epoch seconds. A called-off attack ends where it is.
 */
public class ReportArea implements Area
{
  static final int PAGE = 3;
  /** Keys that a report read by number must hold (the app unboxes them). */
  static final String[] NUMBERS = {"RES", "ST", "FW", "TW", "RO", "GO", "FO", "REP", "HON", "ATT_EXP",
      "DEF_EXP", "SPD_EXP", "FLAG"};

  public String seed()
  {
    return "seed-report.json";
  }

  public void register(Ops ops)
  {
    ops.on("QRL", new OpHandler()
    {
      public void handle(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        if (!CoreArea.loggedIn(p, reply))
          return;
        boolean active = Boolean.TRUE.equals(req.get("ACTIVE"));
        long mode = req.get("MODE") == null ? 0 : World.num(req.get("MODE"));
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> r : mine(w, p))
          if (World.num(r.get("ST")) == (active ? 1 : 0) && (active || kind(r, mode)))
            rows.add(row(r, false));
        if (active)
        {
          reply.put("FAL", rows);
          return;
        }
        int from = req.get("C") == null || req.get("C").toString().length() == 0 ? 0 : Integer.parseInt(req.get("C").toString());
        int to = Math.min(rows.size(), from + PAGE);
        reply.put("FRL", new ArrayList<Map<String, Object>>(rows.subList(Math.min(from, to), to)));
        reply.put("C", to < rows.size() ? String.valueOf(to) : "");
      }
    });
    ops.on("QF", new OpHandler()
    {
      public void handle(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        // any report may be read by its number (shared reports are read by others)
        Map<String, Object> r = w.get("reports", req.get("EID"));
        if (r == null)
          reply.put("ERR", CoreArea.notice(null, null, "No report has the number " + req.get("EID") + "."));
        else
          reply.put("FI", row(r, true));
      }
    });
    ops.on("FD", new OpHandler()
    {
      public void handle(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        if (!CoreArea.loggedIn(p, reply))
          return;
        List<Map<String, Object>> own = mine(w, p);
        for (Object id : (List<?>) req.get("IDS"))
          if (own.contains(w.get("reports", id)))
            w.remove("reports", id);
      }
    });
    ops.on("FC", new OpHandler()
    {
      public void handle(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        if (!CoreArea.loggedIn(p, reply))
          return;
        Map<String, Object> r = w.get("reports", req.get("EID"));
        if (r == null || World.num(r.get("ST")) != 1 || !World.same(r.get("AID"), p.get("ID")))
        {
          reply.put("ERR", CoreArea.notice(null, null, "These troops can no longer be called back."));
          return;
        }
        r.put("ST", 0);
        r.put("TR", 0);
        r.remove("LEFT");
        r.remove("END");
        reply.put("FC", row(r, true));
      }
    });
    ops.on("FR", new OpHandler()
    {
      public void handle(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        if (!CoreArea.loggedIn(p, reply))
          return;
        Map<String, Object> r = w.get("reports", req.get("EID"));
        int side = r == null ? 0 : World.same(r.get("AID"), p.get("ID")) ? 1 : World.same(r.get("DID"), p.get("ID")) ? 2 : 0;
        long cost = r == null || r.get("COST") == null ? 0 : World.num(r.get("COST"));
        String fault = side == 0 || World.num(r.get("ST")) != 0 ? "Nothing to revive in this report."
            : (World.num(r.get("FLAG") == null ? 0 : r.get("FLAG")) & side) != 0 ? "These troops were revived already."
            : World.num(p.get("PT")) < cost ? "Not enough gems." : null;
        if (fault != null)
        {
          reply.put("ERR", CoreArea.notice(null, null, fault));
          return;
        }
        double ratio = w.config().get("REVRATIO") == null ? 1 : ((Number) w.config().get("REVRATIO")).doubleValue();
        for (Object o : troops(String.valueOf(r.get(side == 1 ? "AT" : "DT"))))
        {
          Map<?, ?> t = (Map<?, ?>) o;
          long back = (long) ((World.num(t.get("M")) - World.num(t.get("N"))) * ratio);
          if (back > 0 && !"wall".equals(t.get("T")))
            addTroops(w, p, req.get("CID"), (String) t.get("T"), back);
        }
        r.put("FLAG", World.num(r.get("FLAG") == null ? 0 : r.get("FLAG")) | side);
        p.put("PT", World.num(p.get("PT")) - cost);
        reply.put("CHAR", CoreArea.profile(p));
      }
    });
    ops.on("QTU", new OpHandler()
    {
      public void handle(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        final Object field = ((Map<?, ?>) w.data.get("rankKeys")).get(req.get("KEY"));
        if (field == null)
        {
          reply.put("ERR", CoreArea.notice(null, null, "No such ranking."));
          return;
        }
        List<Map<String, Object>> players = new ArrayList<Map<String, Object>>();
        for (Object o : w.table("players").values())
          players.add((Map<String, Object>) o);
        Collections.sort(players, new Comparator<Map<String, Object>>()
        {
          public int compare(Map<String, Object> a, Map<String, Object> b)
          {
            long d = score(b, field) - score(a, field);
            return d != 0 ? Long.signum(d) : Long.signum(World.num(a.get("ID")) - World.num(b.get("ID")));
          }
        });
        int from = req.get("C") == null || req.get("C").toString().length() == 0 ? 0 : Integer.parseInt(req.get("C").toString());
        int to = Math.min(players.size(), from + PAGE);
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> pl : players.subList(Math.min(from, to), to))
        {
          Map<String, Object> row = new LinkedHashMap<String, Object>();
          row.put("W", pl.get("WO"));
          row.put("NA", pl.get("NA"));
          if (pl.get("GN") != null && pl.get("GN").toString().length() > 0)
            row.put("G", pl.get("GN"));
          row.put("RE", score(pl, field));
          if (pl.get("RA") instanceof String)
            row.put("RA", pl.get("RA"));
          rows.add(row);
        }
        reply.put("TOP", rows);
        reply.put("C", to < players.size() ? String.valueOf(to) : "");
      }
    });
  }

  /** The player's reports (as attacker or defender), newest first. */
  @SuppressWarnings("unchecked")
  static List<Map<String, Object>> mine(World w, Map<String, Object> p)
  {
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    for (Object o : w.table("reports").values())
    {
      Map<String, Object> r = (Map<String, Object>) o;
      if (World.same(r.get("AID"), p.get("ID")) || World.same(r.get("DID"), p.get("ID")))
        list.add(r);
    }
    Collections.sort(list, new Comparator<Map<String, Object>>()
    {
      public int compare(Map<String, Object> a, Map<String, Object> b)
      {
        return Long.signum(World.num(b.get("EID")) - World.num(a.get("EID")));
      }
    });
    return list;
  }

  /** The report filter of the list menu: 0 all, 15 sieges of monsters (no defending player), else the action MO. */
  static boolean kind(Map<String, Object> r, long mode)
  {
    if (mode == 15)
      return World.num(r.get("MO")) == 5 && r.get("DID") == null;
    return mode == 0 || World.num(r.get("MO")) == mode;
  }

  /** A list row (full: the whole report, as a read by number gets it) with its time as TR or RT. */
  static Map<String, Object> row(Map<String, Object> r, boolean full)
  {
    Map<String, Object> m = full ? new LinkedHashMap<String, Object>(r)
        : World.copy(r, "EID", "MO", "ST", "RES", "FW", "TW", "AID", "DID", "FC", "TC", "N", "TR");
    if (r.containsKey("LEFT"))
    {
      if (!r.containsKey("END"))
        r.put("END", System.currentTimeMillis() + World.num(r.get("LEFT")) * 1000);
      m.remove("LEFT");
      m.remove("END");
      m.remove("TR");
      m.put("RT", World.num(r.get("END")) / 1000);
    }
    if (full)
      for (String key : NUMBERS)
        if (m.get(key) == null)
          m.put(key, 0);
    return m;
  }

  static long score(Map<String, Object> player, Object field)
  {
    return player.get(field) instanceof Number ? ((Number) player.get(field)).longValue() : 0;
  }

  /** Adds revived troops to the player's troops in the city (the army area's troops table). */
  @SuppressWarnings("unchecked")
  static void addTroops(World w, Map<String, Object> p, Object cid, String type, long n)
  {
    for (Map<String, Object> t : w.where("troops", "UID", p.get("ID")))
      if (World.same(t.get("CID"), cid) && type.equals(t.get("T")))
      {
        t.put("N", World.num(t.get("N")) + n);
        return;
      }
    Map<String, Object> t = new LinkedHashMap<String, Object>();
    t.put("UID", p.get("ID"));
    t.put("CID", cid);
    t.put("T", type);
    t.put("N", n);
    w.add("troops", "ID", t);
  }

  /** A troop table of a report (AT, DT: JSON text) as a list. */
  static List<?> troops(String text)
  {
    try
    {
      return new org.codehaus.jackson.map.ObjectMapper().readValue(text.startsWith("[") ? text : "[]", List.class);
    }
    catch (java.io.IOException e)
    {
      return new ArrayList<Object>();
    }
  }
}
