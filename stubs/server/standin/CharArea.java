/*
 * Registers handlers on Ops that change the shared World tables and the player map in place, then
 * fill the reply. Use (IU) and sale (IS) both go through take, which debits the first inventory
 * row of the requested type holding at least N, deletes that row when it reaches zero and returns
 * the item type. Purchase (IB) checks the purse before debiting it, and for tags other than
 * rename, title, world and faction it adds to an existing row or creates one through give. Each
 * reply that changes items rebuilds ITEM with items, which joins inventory rows to their types.
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Stand-in game server, character area: the items (QI, use IU, sell IS) and the shop (QS, buy IB),
 * from the item types, inventory and shop of seed-char.json. An item use applies what its FU
 * names (hp, mp, c_move to X/Y, i_inv hours of shield); a sale pays P gold per item into the
 * player's city; a purchase takes P gems (tokens on the donation tab, TY 4).
 */
public class CharArea implements Area
{
  public String seed()
  {
    return "seed-char.json";
  }

  public void register(Ops ops)
  {
    ops.on("QI", new OpHandler()
    {
      public void handle(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        if (CoreArea.loggedIn(p, reply))
          reply.put("ITEM", items(w, p));
      }
    });
    ops.on("IU", new OpHandler()
    {
      @SuppressWarnings("unchecked")
      public void handle(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
          throws Exception
      {
        Map<String, Object> type = take(w, p, req, reply);
        if (type == null)
          return;
        Map<String, Object> use = new ObjectMapper().readValue((String) type.get("FU"), Map.class);
        for (String stat : new String[] {"HP", "MP"})
          if (use.containsKey(stat.toLowerCase()))
            p.put(stat, Math.min(World.num(p.get(stat)) + World.num(use.get(stat.toLowerCase())), World.num(p.get(stat + "_MAX"))));
        if (use.containsKey("c_move"))
        {
          Map<String, Object> city = w.get("cities", req.get("CID"));
          city.put("X", req.get("X"));
          city.put("Y", req.get("Y"));
          reply.put("CITIES", CoreArea.cities(w, p));
        }
        if ("i_inv".equals(use.get("tech")))
          p.put("INV", Long.parseLong((String) req.get("VAL")) * 3600000L);
        reply.put("ITEM", items(w, p));
        reply.put("CHAR", CoreArea.profile(p));
      }
    });
    ops.on("IS", new OpHandler()
    {
      public void handle(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        Map<String, Object> type = take(w, p, req, reply);
        if (type == null)
          return;
        Map<String, Object> city = w.get("cities", p.get("CID"));
        city.put("GO", World.num(city.get("GO")) + Math.abs(World.num(type.get("P"))) * World.num(req.get("N")));
        reply.put("RC", city);
        reply.put("ITEM", items(w, p));
      }
    });
    ops.on("QS", new OpHandler()
    {
      public void handle(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        if (CoreArea.loggedIn(p, reply))
          shop(w, p, reply);
      }
    });
    ops.on("IB", new OpHandler()
    {
      public void handle(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        if (!CoreArea.loggedIn(p, reply))
          return;
        Map<String, Object> offer = cast(w.table("shop").get(String.valueOf(req.get("T"))));
        String purse = offer != null && World.num(offer.get("TY")) == 4 ? "TOKEN" : "PT";
        long cost = offer == null ? 0 : World.num(offer.get("P")) * World.num(req.get("N"));
        if (offer == null || World.num(p.get(purse)) < cost)
          reply.put("ERR", CoreArea.notice(null, null, offer == null ? "No such offer." : "Not enough to pay."));
        else
        {
          p.put(purse, World.num(p.get(purse)) - cost);
          Object tag = req.get("T"), extra = req.get("EX");
          if ("rename".equals(tag))
            p.put("NA", extra);
          else if ("title".equals(tag))
            p.put("RA", extra);
          else if ("world".equals(tag) || "faction".equals(tag))
            p.put("WO", Integer.valueOf((String) extra));
          else
            give(w, p, (String) tag, World.num(req.get("N")));
          reply.put("CHAR", CoreArea.profile(p));
          reply.put("ITEM", items(w, p));
        }
        shop(w, p, reply);
      }
    });
  }

  static void shop(World w, Map<String, Object> p, Map<String, Object> reply)
  {
    reply.put("SHOP", new ArrayList<Object>(w.table("shop").values()));
    reply.put("POINT", (int) World.num(p.get("PT")));
    reply.put("TOKEN", (int) World.num(p.get("TOKEN")));
    reply.put("TAPJOY", p.get("TAPJOY"));
  }

  /** The player's items as ITEM: each inventory row with its type's fields. */
  static List<Map<String, Object>> items(World w, Map<String, Object> p)
  {
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    for (Map<String, Object> row : w.where("inventory", "UID", p.get("ID")))
    {
      Map<String, Object> item = new LinkedHashMap<String, Object>(cast(w.table("itemTypes").get(row.get("T"))));
      item.put("N", row.get("N"));
      list.add(item);
    }
    return list;
  }

  /** Takes N of the player's items of type T (answering ERR when there are too few); their type. */
  static Map<String, Object> take(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
  {
    if (!CoreArea.loggedIn(p, reply))
      return null;
    long n = World.num(req.get("N"));
    for (Map<String, Object> row : w.where("inventory", "UID", p.get("ID")))
      if (row.get("T").equals(req.get("T")) && World.num(row.get("N")) >= n)
      {
        row.put("N", World.num(row.get("N")) - n);
        if (World.num(row.get("N")) == 0)
          w.remove("inventory", row.get("IID"));
        return cast(w.table("itemTypes").get(row.get("T")));
      }
    reply.put("ERR", CoreArea.notice(null, null, "You have no such item."));
    return null;
  }

  static void give(World w, Map<String, Object> p, String type, long n)
  {
    for (Map<String, Object> row : w.where("inventory", "UID", p.get("ID")))
      if (row.get("T").equals(type))
      {
        row.put("N", World.num(row.get("N")) + n);
        return;
      }
    Map<String, Object> row = new LinkedHashMap<String, Object>();
    row.put("UID", p.get("ID"));
    row.put("T", type);
    row.put("N", n);
    w.add("inventory", "IID", row);
  }

  @SuppressWarnings("unchecked")
  static Map<String, Object> cast(Object o)
  {
    return (Map<String, Object>) o;
  }
}
