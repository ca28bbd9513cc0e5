package standin;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in game server, settings and admin area: the account's password (UD; BINDPASS binds one of
 * 6 or more characters), and the staff's user lookup (AQ by UID or name, answered with the user as
 * A_U and its cities as A_C) and operations (AN) on the seed's players. Rank R 100 may apply every
 * operation, a moderator (101) SILENCE and BAN only. An operation's result stays on the user and
 * shows in the next A_U: a value under the profile key it sets, a ban or silence as its end
 * (seconds since 1970) under its name.
 */
public class AdminArea implements Area
{
  static final Map<String, String> SETS = new HashMap<String, String>();
  static final Map<String, String> ADDS = new HashMap<String, String>();
  static
  {
    SETS.put("SET_TITLE", "RA");
    SETS.put("RENAME", "NA");
    SETS.put("PASSWORD", "PASS");
    SETS.put("CHANGE_WORLD", "WO");
    ADDS.put("ADD_REP", "RE");
    ADDS.put("ADD_GEM", "PT");
    ADDS.put("ADD_TOKEN", "TOKEN");
  }

  public String seed()
  {
    return null;
  }

  public void register(Ops ops)
  {
    ops.on("UD", new OpHandler()
    {
      public void handle(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        if (!CoreArea.loggedIn(p, reply))
          return;
        p.put("PASS", req.get("PASS"));
        reply.put("ERR", CoreArea.notice(null, null, "Your password is changed."));
      }
    });
    ops.on("BINDPASS", new OpHandler()
    {
      public void handle(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        if (!CoreArea.loggedIn(p, reply))
          return;
        if (String.valueOf(req.get("PASS")).length() < 6)
          reply.put("ERR", CoreArea.notice(null, null, "A password needs 6 or more characters."));
        else
        {
          p.put("PASS", req.get("PASS"));
          reply.put("ERR", CoreArea.notice(null, null, "Your password is bound: log in with it on another phone."));
        }
      }
    });
    ops.on("AQ", new OpHandler()
    {
      public void handle(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        if (!staff(p, reply))
          return;
        Map<String, Object> user = req.get("UID") != null ? w.get("players", req.get("UID")) : byName(w, req.get("NA"));
        if (user == null)
          reply.put("ERR", CoreArea.notice(null, null, "No such user."));
        else
          answer(w, user, reply);
      }
    });
    ops.on("AN", new OpHandler()
    {
      public void handle(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        if (!staff(p, reply))
          return;
        String act = String.valueOf(req.get("ACT"));
        Map<String, Object> user = w.get("players", req.get("UID1"));
        Map<String, Object> other = w.get("players", req.get("UID2"));
        String val = req.get("VAL") == null ? "" : req.get("VAL").toString().trim();
        String refused = World.num(p.get("R")) != 100 && !act.equals("SILENCE") && !act.equals("BAN") ? "Moderators may only SILENCE or BAN."
            : user == null || act.equals("SWITCH_PHONE") && other == null ? "No such user."
            : (ADDS.containsKey(act) || act.equals("CHANGE_WORLD")) && !val.matches("-?\\d+") ? "Not a number: " + val
            : SETS.containsKey(act) && val.length() == 0 ? "Nothing to set." : null;
        if (refused != null)
        {
          reply.put("ERR", CoreArea.notice(null, null, refused));
          return;
        }
        if (act.equals("CHANGE_WORLD"))
          user.put("WO", Long.parseLong(val));
        else if (SETS.containsKey(act))
          user.put(SETS.get(act), val);
        else if (ADDS.containsKey(act))
          user.put(ADDS.get(act), (user.get(ADDS.get(act)) == null ? 0 : World.num(user.get(ADDS.get(act)))) + Long.parseLong(val));
        else if (act.equals("SWITCH_PHONE"))
        {
          Object pass = user.get("PASS");
          user.put("PASS", other.get("PASS"));
          other.put("PASS", pass);
        }
        else
          user.put(act, System.currentTimeMillis() / 1000 + World.num(req.get("TIME")));
        answer(w, user, reply);
        reply.put("ERR", CoreArea.notice(null, null, act + " applied to " + user.get("NA") + "."));
      }
    });
  }

  /** The user as the admin screen reads it: the profile (A_U) and the user's cities (A_C). */
  static void answer(World w, Map<String, Object> user, Map<String, Object> reply)
  {
    reply.put("A_U", CoreArea.profile(user));
    reply.put("A_C", CoreArea.cities(w, user));
  }

  /** Whether the player is an administrator (R 100) or moderator (101); else the reply refuses. */
  static boolean staff(Map<String, Object> p, Map<String, Object> reply)
  {
    if (!CoreArea.loggedIn(p, reply))
      return false;
    long rank = p.get("R") == null ? 0 : World.num(p.get("R"));
    if (rank != 100 && rank != 101)
      reply.put("ERR", CoreArea.notice(null, null, "Only administrators and moderators may do this."));
    return rank == 100 || rank == 101;
  }

  @SuppressWarnings("unchecked")
  static Map<String, Object> byName(World w, Object name)
  {
    for (Object r : w.table("players").values())
      if (String.valueOf(name).trim().equalsIgnoreCase(String.valueOf(((Map<String, Object>) r).get("NA"))))
        return (Map<String, Object>) r;
    return null;
  }
}
