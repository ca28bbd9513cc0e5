package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in game server, world-map area: world info (QW: the war zones as ZONE), map blocks (QM:
 * PT, one {MAP: tiles} per requested 10x10 block), a tile's owner (QU: RCU) and the player's
 * marks (UMQ, UMU: UM), from the tiles, marks, zones and world names of seed-map.json and the
 * cities of the other seeds. A tile's Y is relative to its country row W (PlayerState.offsetByType).
 * QT (the troops at a city) is the army area's.
 */
public class MapArea implements Area
{
  public String seed()
  {
    return "seed-map.json";
  }

  public void register(Ops ops)
  {
    ops.on("QW", new OpHandler()
    {
      public void handle(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        if (CoreArea.loggedIn(p, reply))
          reply.put("ZONE", w.data.get("zones"));
      }
    });
    ops.on("QM", new OpHandler()
    {
      @SuppressWarnings("unchecked")
      public void handle(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        if (!CoreArea.loggedIn(p, reply))
          return;
        List<Map<String, Object>> blocks = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> block : (List<Map<String, Object>>) req.get("PT"))
        {
          List<Map<String, Object>> tiles = new ArrayList<Map<String, Object>>();
          for (Map<String, Object> t : tiles(w))
            if (World.same(t.get("W"), block.get("W")) && World.num(t.get("X")) / 10 == World.num(block.get("X"))
                && World.num(t.get("Y")) / 10 == World.num(block.get("Y")))
              tiles.add(t);
          Map<String, Object> m = new LinkedHashMap<String, Object>();
          m.put("MAP", tiles);
          blocks.add(m);
        }
        reply.put("PT", blocks);
      }
    });
    ops.on("QU", new OpHandler()
    {
      public void handle(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        if (!CoreArea.loggedIn(p, reply))
          return;
        Map<String, Object> tile = null;
        for (Map<String, Object> t : tiles(w))
          if (World.same(t.get("CID"), req.get("CID")))
            tile = t;
        Map<String, Object> owner = w.get("players", req.get("UID"));
        if (tile == null)
          reply.put("ERR", CoreArea.notice(null, null, "Nothing is there any more."));
        else if (owner != null)
        {
          Map<String, Object> info = World.copy(owner, "ID", "NA", "RE", "GN");
          info.put("RA", owner.get("RA") == null ? "" : String.valueOf(owner.get("RA")));
          info.put("W", owner.get("WO"));
          info.put("WN", ((Map<?, ?>) w.data.get("worldNames")).get(String.valueOf(owner.get("WO"))));
          info.put("GE", owner.get("GE") == null ? 0 : owner.get("GE"));
          info.put("T", tile.get("T"));
          reply.put("RCU", info);
        }
      }
    });
    ops.on("UMQ", new OpHandler()
    {
      public void handle(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        if (CoreArea.loggedIn(p, reply))
          reply.put("UM", marks(w, p));
      }
    });
    ops.on("UMU", new OpHandler()
    {
      public void handle(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        if (!CoreArea.loggedIn(p, reply))
          return;
        int act = (int) World.num(req.get("ACT"));
        Map<String, Object> found = null;
        for (Map<String, Object> m : marks(w, p))
          if (act == 2)
            w.remove("marks", m.get("ID"));
          else if (World.same(m.get("X"), req.get("X")) && World.same(m.get("Y"), req.get("Y")))
            found = m;
        if (act == 1 && found != null)
          w.remove("marks", found.get("ID"));
        else if (act == 0 && found != null)
          found.put("NA", req.get("NA"));
        else if (act == 0)
        {
          Map<String, Object> m = World.copy(req, "NA", "X", "Y");
          m.put("UID", p.get("ID"));
          w.add("marks", "ID", m);
        }
        reply.put("UM", marks(w, p));
      }
    });
  }

  static List<Map<String, Object>> marks(World w, Map<String, Object> player)
  {
    return w.where("marks", "UID", player.get("ID"));
  }

  /** Every tile of the map: the seed's NPC tiles and lands, and the players' cities. */
  @SuppressWarnings("unchecked")
  static List<Map<String, Object>> tiles(World w)
  {
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    for (Object t : w.table("tiles").values())
      list.add((Map<String, Object>) t);
    for (Object o : w.table("cities").values())
    {
      Map<String, Object> c = (Map<String, Object>) o;
      Map<String, Object> owner = w.get("players", c.get("UID"));
      Map<String, Object> t = World.copy(c, "CID", "UID", "T", "NA", "L", "X", "Y", "W");
      t.put("F", owner == null ? 0 : owner.get("WO"));
      if ("".equals(t.get("T")))
        t.put("T", "@user");      // a city's own T marks a fortress; on the map a city is @user
      list.add(t);
    }
    return list;
  }
}
