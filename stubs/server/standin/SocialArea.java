package standin;

import org.codehaus.jackson.map.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in game server, social area: message channels and personal mail (QML, MS, MD, MV, MR),
 * friends (URQ, UR), alliances (GV, GL, GJ, GM, GR, GK, GP, GN, GQ, GI) and polls (QP, QPA, PN,
 * AP), from the mails, groups, polls and players of seed-social.json. A mail's id is its sender's
 * id times 1000000 plus a number; a player's alliance is its GN, GR (rank, -1 applicant) and GRN.
 */
public class SocialArea implements Area
{
  static final int MAIL_PAGE = 3;
  static final int GROUP_PAGE = 2;
  static final int[] RANKS = {-1, 0, 10, 20, 30, 35};
  static final String[] RANK_NAMES = {"Applicant", "Member", "Veteran", "Officer", "Deputy", "Leader"};

  public String seed()
  {
    return "seed-social.json";
  }

  public void register(Ops ops)
  {
    ops.on("QML", new Handler()
    {
      void run(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        int ch = (int) World.num(req.get("CH"));
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        if (ch == 0)
          rows = conversations(w, p);
        else
          for (Map<String, Object> m : newestFirst(w.table("mails").values()))
            if (shows(w, p, m, ch, req))
              rows.add(row(m, p));
        page(rows, req, MAIL_PAGE, "MR", reply);
      }
    });
    ops.on("MS", new Handler()
    {
      void run(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        int ch = (int) World.num(req.get("CH"));
        Map<String, Object> mail = new LinkedHashMap<String, Object>();
        if (ch == 3 && World.num(p.get("R")) != 100)
          reply.put("ERR", CoreArea.notice(null, null, "Only administrators post system messages."));
        else if (ch == 1 && !inGroup(p))
          reply.put("ERR", CoreArea.notice(null, null, "You are not in an alliance."));
        else if (ch == 4 && player(w, req.get("NA")) == null)
          reply.put("ERR", CoreArea.notice(null, null, "No player is named " + req.get("NA") + "."));
        else if (ch == 4 && World.same(relations(player(w, req.get("NA"))).get(p.get("NA")), 1))
          reply.put("ERR", CoreArea.notice(null, null, req.get("NA") + " does not accept your mail."));
        else
        {
          mail.put("CH", ch);
          mail.put("TI", System.currentTimeMillis() / 1000);
          mail.put("UID", p.get("ID"));
          mail.put("NA", p.get("NA"));
          mail.put("CO", req.get("CO"));
          if (ch == 2 || ch == 5 || ch == 6)     // a side's channel: the side asked for, or the poster's
            mail.put("WO", req.get("WO") != null ? req.get("WO") : p.get("WO"));
          if (req.get("EID") != null)
            mail.put("EID", req.get("EID"));
          if (Boolean.TRUE.equals(req.get("MO")))
            mail.put("B", 1);
          if (ch == 1)
            mail.put("G", p.get("GN"));
          if (ch == 4)
            mail.put("TO", player(w, req.get("NA")).get("ID"));
          long id = World.num(p.get("ID")) * 1000000;
          for (Object o : w.table("mails").values())
            if (World.num(((Map<?, ?>) o).get("ID")) / 1000000 == World.num(p.get("ID")))
              id = Math.max(id, World.num(((Map<?, ?>) o).get("ID")));
          mail.put("ID", id + 1);
          w.table("mails").put("m" + (id + 1), mail);
        }
      }
    });
    ops.on("MD", new Handler()
    {
      void run(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        int ch = (int) World.num(req.get("CH"));
        if (req.get("ID") != null)
          w.table("mails").remove("m" + World.num(req.get("ID")));
        else if (ch == 0 || ch == 4)
        {
          Map<String, Object> partner = player(w, req.get("NA"));
          for (Map<String, Object> m : new ArrayList<Map<String, Object>>(mailsOf(w, p)))
            if (ch == 0 || partner != null && World.same(partnerId(m, p), partner.get("ID")))
              w.table("mails").remove("m" + m.get("ID"));
        }
      }
    });
    ops.on("MV", new Handler()
    {
      void run(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        Map<String, Object> m = mail(w, req.get("ID"));
        if (m == null || voters(m).contains(World.num(p.get("ID"))))
          return;
        String key = Boolean.TRUE.equals(req.get("LIKE")) ? "LI" : "DI";
        m.put(key, (m.get(key) == null ? 0 : World.num(m.get(key))) + 1);
        voters(m).add(World.num(p.get("ID")));
      }
    });
    ops.on("MR", new Handler()
    {
      void run(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        Map<String, Object> m = mail(w, req.get("ID"));
        if (m != null)
          m.put("AB", !Boolean.TRUE.equals(req.get("DENY")));
      }
    });
    Handler friends = new Handler()
    {
      void run(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply) throws Exception
      {
        if ("UR".equals(req.get("OP")))
        {
          Map<String, Object> other = player(w, req.get("NA"));
          if (other == null || other == p)
          {
            reply.put("ERR", CoreArea.notice(null, null, "No player is named " + req.get("NA") + "."));
            return;
          }
          if (req.get("RE") == null)
            relations(p).remove(other.get("NA"));
          else
            relations(p).put((String) other.get("NA"), World.num(req.get("RE")));
        }
        reply.put("UR", new ObjectMapper().writeValueAsString(relations(p)));
      }
    };
    ops.on("URQ", friends);
    ops.on("UR", friends);
    ops.on("GV", new Handler()
    {
      void run(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        Map<String, Object> g = group(w, req.get("NA"));
        if (g == null)
          reply.put("ERR", CoreArea.notice(null, null, "No alliance is named " + req.get("NA") + "."));
        else
          reply.put("GV", groupView(w, g));
      }
    });
    ops.on("GL", new Handler()
    {
      void run(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        String name = req.get("NA") == null ? "" : req.get("NA").toString().toLowerCase();
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (Object g : w.table("groups").values())
          if (((Map<?, ?>) g).get("NA").toString().toLowerCase().contains(name))
            rows.add(groupView(w, (Map<String, Object>) g));
        Collections.sort(rows, new Comparator<Map<String, Object>>()
        {
          public int compare(Map<String, Object> a, Map<String, Object> b)
          {
            return Long.compare(World.num(b.get("RE")), World.num(a.get("RE")));
          }
        });
        page(rows, req, GROUP_PAGE, "GL", reply);
      }
    });
    ops.on("GJ", new Handler()
    {
      void run(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        Map<String, Object> g = group(w, req.get("NA"));
        if (g == null || inGroup(p))
          reply.put("ERR", CoreArea.notice(null, null, g == null ? "No such alliance." : "You are already in an alliance."));
        else
          setRank(p, (String) g.get("NA"), -1);
        reply.put("CHAR", CoreArea.profile(p));
      }
    });
    ops.on("GM", new Handler()
    {
      void run(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        reply.put("GM", memberRows(w, p));
      }
    });
    ops.on("GR", new Handler()
    {
      void run(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        Map<String, Object> m = member(w, p, req.get("ID"));
        if (m == null)
          return;
        int rank = (int) World.num(req.get("RA"));
        // a rank equal to one's own hands it over: the giver steps one rank down
        if (rank == World.num(p.get("GR")) && m != p)
        {
          for (int i = 1; i < RANKS.length; i++)
            if (RANKS[i] == rank)
              setRank(p, (String) p.get("GN"), RANKS[i - 1]);
          if (rank == 35)
            group(w, p.get("GN")).put("ON", m.get("NA"));
        }
        setRank(m, (String) m.get("GN"), rank);
        reply.put("CHAR", CoreArea.profile(p));
        reply.put("GM", memberRows(w, p));
      }
    });
    ops.on("GK", new Handler()
    {
      void run(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        Map<String, Object> m = member(w, p, req.get("ID"));
        if (m != null && m != p)
          setRank(m, null, 0);
        reply.put("GM", memberRows(w, p));
      }
    });
    ops.on("GP", new Handler()
    {
      void run(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        for (Map<String, Object> m : members(w, p.get("GN")))
          if (World.num(m.get("GR")) < 0)
            setRank(m, null, 0);
        reply.put("GM", memberRows(w, p));
      }
    });
    ops.on("GN", new Handler()
    {
      void run(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        String name = req.get("NA") == null ? "" : req.get("NA").toString().trim();
        if (name.length() == 0 || group(w, name) != null || inGroup(p))
          reply.put("ERR", CoreArea.notice(null, null, inGroup(p) ? "You are already in an alliance."
              : "The alliance name " + name + " is empty or taken."));
        else
        {
          Map<String, Object> g = new LinkedHashMap<String, Object>();
          g.put("NA", name);
          g.put("ON", p.get("NA"));
          g.put("MM", 10);
          g.put("RE", 0);
          g.put("W", p.get("WO"));
          g.put("CN", 0);
          g.put("WZ", 0);
          g.put("DE", "");
          g.put("SO", 0);
          g.put("CID", req.get("CID"));
          w.add("groups", "GID", g);
          setRank(p, name, 35);
        }
        reply.put("CHAR", CoreArea.profile(p));
      }
    });
    ops.on("GQ", new Handler()
    {
      void run(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        Map<String, Object> g = group(w, p.get("GN"));
        setRank(p, null, 0);
        if (g != null && members(w, g.get("NA")).isEmpty())
          w.remove("groups", g.get("GID"));
        reply.put("CHAR", CoreArea.profile(p));
      }
    });
    ops.on("GI", new Handler()
    {
      void run(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        Map<String, Object> g = group(w, p.get("GN"));
        if (g == null || World.num(p.get("GR")) < 35)
        {
          reply.put("ERR", CoreArea.notice(null, null, "Only the alliance leader edits it."));
          return;
        }
        // no GV back: the app would write it to its settings, and the settings screen send it
        // again, over an edit made meanwhile
        for (String key : new String[] {"DE", "BC", "SO"})
          if (req.get(key) != null)
            g.put(key, req.get(key));
      }
    });
    Handler polls = new Handler()
    {
      void run(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        Object op = req.get("OP");
        Map<String, Object> poll = "AP".equals(op) ? w.get("polls", req.get("ID")) : w.get("polls", req.get("QID"));
        if ("PN".equals(op) && poll != null)
        {
          Map<String, Object> voters = sub(poll, "VOTERS");
          if (voters.containsKey(String.valueOf(p.get("ID"))))
            reply.put("ERR", CoreArea.notice(null, null, "You have voted in this poll."));
          else
          {
            voters.put(String.valueOf(p.get("ID")), req.get("SEL"));
            Map<String, Object> option = options(poll).get((int) World.num(req.get("SEL")));
            option.put("V", World.num(option.get("V")) + 1);
          }
        }
        if ("AP".equals(op))
        {
          if (poll == null)
            poll = w.add("polls", "ID", new LinkedHashMap<String, Object>());
          List<Map<String, Object>> old = poll.containsKey("O") ? options(poll) : new ArrayList<Map<String, Object>>();
          List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
          for (String text : String.valueOf(req.get("O")).split("\n"))
            if (text.trim().length() > 0)
            {
              Map<String, Object> option = new LinkedHashMap<String, Object>();
              option.put("T", text.trim());
              option.put("V", list.size() < old.size() ? old.get(list.size()).get("V") : 0);
              list.add(option);
            }
          for (String key : new String[] {"Q", "P", "ST", "ET"})
            poll.put(key, req.get(key));
          poll.put("O", list);
        }
        boolean admin = !"QP".equals(op) && !"PN".equals(op);
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (Object o : w.table("polls").values())
        {
          Map<String, Object> row = World.copy((Map<String, Object>) o, "ID", "Q", "O", "P", "ST", "ET");
          // the results (C, total votes) show to admins and to those who voted
          int total = 0;
          for (Map<String, Object> option : options((Map<String, Object>) o))
            total += World.num(option.get("V"));
          if (admin || sub((Map<String, Object>) o, "VOTERS").containsKey(String.valueOf(p.get("ID"))))
            row.put("C", total);
          rows.add(row);
        }
        reply.put("POLLS", rows);
      }
    };
    for (String op : new String[] {"QP", "QPA", "PN", "AP"})
      ops.on(op, polls);
  }

  /** A handler for a logged-in player. */
  abstract static class Handler implements OpHandler
  {
    public void handle(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
        throws Exception
    {
      if (CoreArea.loggedIn(p, reply))
        run(w, p, req, reply);
    }

    abstract void run(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
        throws Exception;
  }

  /** One page of rows from the cursor C (an offset, null for the first), with the next C ("" at the end). */
  static void page(List<Map<String, Object>> rows, Map<String, Object> req, int size, String key,
      Map<String, Object> reply)
  {
    int from = req.get("C") == null || req.get("C").toString().length() == 0 ? 0 : Integer.parseInt(req.get("C").toString());
    int to = Math.min(rows.size(), from + size);
    reply.put(key, new ArrayList<Map<String, Object>>(rows.subList(Math.min(from, to), to)));
    reply.put("C", to < rows.size() ? String.valueOf(to) : "");
  }

  /** Whether the mail belongs in the player's read of channel ch (1 own alliance, 4 one partner, 7 reported). */
  static boolean shows(World w, Map<String, Object> p, Map<String, Object> m, int ch, Map<String, Object> req)
  {
    int mch = (int) World.num(m.get("CH"));
    if (ch == 7)
      return Boolean.TRUE.equals(m.get("AB"));
    if (mch != ch || req.get("WO") != null && !World.same(req.get("WO"), m.get("WO")))
      return false;
    if (ch == 1)
      return inGroup(p) && String.valueOf(p.get("GN")).equalsIgnoreCase(String.valueOf(m.get("G")));
    if (ch == 4)
    {
      Map<String, Object> partner = req.get("UID") != null ? w.get("players", req.get("UID")) : player(w, req.get("NA"));
      return partner != null && World.same(partnerId(m, p), partner.get("ID"));
    }
    return true;
  }

  /** The mail as the app reads it (VO: the player voted on it). */
  static Map<String, Object> row(Map<String, Object> m, Map<String, Object> p)
  {
    Map<String, Object> r = World.copy(m, "ID", "CH", "TI", "NA", "UID", "CO", "EID", "LI", "DI", "B", "WO");
    if (voters(m).contains(World.num(p.get("ID"))))
      r.put("VO", true);
    return r;
  }

  /** Channel 0: one row per partner, its newest mail with the count N (R 1 when the player wrote it). */
  static List<Map<String, Object>> conversations(World w, Map<String, Object> p)
  {
    Map<Long, Map<String, Object>> rows = new LinkedHashMap<Long, Map<String, Object>>();
    for (Map<String, Object> m : newestFirst(mailsOf(w, p)))
    {
      long partner = partnerId(m, p);
      Map<String, Object> r = rows.get(partner);
      if (r == null)
      {
        rows.put(partner, r = World.copy(m, "ID", "TI", "CO"));
        r.put("UID", partner);
        Map<String, Object> other = w.get("players", partner);
        r.put("NA", other == null ? "?" : other.get("NA"));
        r.put("R", World.same(m.get("UID"), p.get("ID")) ? 1 : 0);
        r.put("N", 0);
      }
      r.put("N", World.num(r.get("N")) + 1);
    }
    return new ArrayList<Map<String, Object>>(rows.values());
  }

  static List<Map<String, Object>> mailsOf(World w, Map<String, Object> p)
  {
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    for (Object o : w.table("mails").values())
    {
      Map<String, Object> m = (Map<String, Object>) o;
      if (World.num(m.get("CH")) == 4 && (World.same(m.get("UID"), p.get("ID")) || World.same(m.get("TO"), p.get("ID"))))
        list.add(m);
    }
    return list;
  }

  static long partnerId(Map<String, Object> m, Map<String, Object> p)
  {
    return World.same(m.get("UID"), p.get("ID")) ? World.num(m.get("TO")) : World.num(m.get("UID"));
  }

  static List<Map<String, Object>> newestFirst(java.util.Collection<?> mails)
  {
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    for (Object o : mails)
      list.add((Map<String, Object>) o);
    Collections.sort(list, new Comparator<Map<String, Object>>()
    {
      public int compare(Map<String, Object> a, Map<String, Object> b)
      {
        int c = Long.compare(World.num(b.get("TI")), World.num(a.get("TI")));
        return c != 0 ? c : Long.compare(World.num(b.get("ID")), World.num(a.get("ID")));
      }
    });
    return list;
  }

  /** Mails are kept under "m" and their id, so that their big ids stay out of World.newId. */
  @SuppressWarnings("unchecked")
  static Map<String, Object> mail(World w, Object id)
  {
    return (Map<String, Object>) w.table("mails").get("m" + World.num(id));
  }

  @SuppressWarnings("unchecked")
  static List<Object> voters(Map<String, Object> m)
  {
    if (!(m.get("VOTERS") instanceof List))
      m.put("VOTERS", new ArrayList<Object>());
    List<Object> list = (List<Object>) m.get("VOTERS");
    for (int i = 0; i < list.size(); i++)
      list.set(i, World.num(list.get(i)));
    return list;
  }

  /** The player's relations, name to 0 (friend) or 1 (blocked). */
  static Map<String, Object> relations(Map<String, Object> p)
  {
    return sub(p, "FR");
  }

  @SuppressWarnings("unchecked")
  static Map<String, Object> sub(Map<String, Object> record, String key)
  {
    if (!(record.get(key) instanceof Map))
      record.put(key, new LinkedHashMap<String, Object>());
    return (Map<String, Object>) record.get(key);
  }

  @SuppressWarnings("unchecked")
  static List<Map<String, Object>> options(Map<String, Object> poll)
  {
    return (List<Map<String, Object>>) poll.get("O");
  }

  static Map<String, Object> player(World w, Object name)
  {
    return byName(w, "players", name);
  }

  static Map<String, Object> group(World w, Object name)
  {
    return byName(w, "groups", name);
  }

  @SuppressWarnings("unchecked")
  static Map<String, Object> byName(World w, String table, Object name)
  {
    if (name != null)
      for (Object o : w.table(table).values())
        if (name.toString().trim().equalsIgnoreCase(String.valueOf(((Map<?, ?>) o).get("NA"))))
          return (Map<String, Object>) o;
    return null;
  }

  static boolean inGroup(Map<String, Object> p)
  {
    return p.get("GN") != null && p.get("GR") != null && World.num(p.get("GR")) >= 0;
  }

  /** Members and applicants of the alliance. */
  @SuppressWarnings("unchecked")
  static List<Map<String, Object>> members(World w, Object groupName)
  {
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    for (Object o : w.table("players").values())
      if (groupName != null && groupName.toString().equalsIgnoreCase(String.valueOf(((Map<?, ?>) o).get("GN"))))
        list.add((Map<String, Object>) o);
    return list;
  }

  /** The player with this id in the asking player's alliance, or null. */
  static Map<String, Object> member(World w, Map<String, Object> p, Object id)
  {
    for (Map<String, Object> m : members(w, p.get("GN")))
      if (World.same(m.get("ID"), World.num(id)))
        return m;
    return null;
  }

  static List<Map<String, Object>> memberRows(World w, Map<String, Object> p)
  {
    List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
    for (Map<String, Object> m : members(w, p.get("GN")))
      rows.add(World.copy(m, "ID", "NA", "GR", "GRN", "RE", "AT"));
    Collections.sort(rows, new Comparator<Map<String, Object>>()
    {
      public int compare(Map<String, Object> a, Map<String, Object> b)
      {
        return Long.compare(World.num(b.get("GR")), World.num(a.get("GR")));
      }
    });
    return rows;
  }

  /** Puts the player in the alliance at the rank, or (name null) out of any. */
  static void setRank(Map<String, Object> p, String groupName, int rank)
  {
    if (groupName == null)
    {
      p.remove("GN");
      p.remove("GR");
      p.remove("GRN");
      p.remove("AT");
      return;
    }
    if (!groupName.equals(p.get("GN")))
      p.put("AT", System.currentTimeMillis());
    p.put("GN", groupName);
    p.put("GR", rank);
    for (int i = 0; i < RANKS.length; i++)
      if (RANKS[i] == rank)
        p.put("GRN", RANK_NAMES[i]);
  }

  /** The alliance as GV/GL send it, with MN its members (applicants left out). */
  static Map<String, Object> groupView(World w, Map<String, Object> g)
  {
    Map<String, Object> v = World.copy(g, "NA", "ON", "MM", "RE", "W", "CN", "WZ", "DE", "BC", "SO");
    int n = 0;
    for (Map<String, Object> m : members(w, g.get("NA")))
      if (World.num(m.get("GR")) >= 0)
        n++;
    v.put("MN", n);
    return v;
  }
}
