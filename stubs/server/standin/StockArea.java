package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in game server, stock market: the stock list (STQ), a stock's price history (SMQ), orders
 * placed (SN), listed (SML) and cancelled (SC), and the order history (SLQ), from the stocks of
 * seed-stock.json. Orders are stored as placed; no trades are matched.
 */
public class StockArea implements Area
{
  static final int LOG_PAGE = 5;

  public String seed()
  {
    return "seed-stock.json";
  }

  public void register(Ops ops)
  {
    ops.on("STQ", new OpHandler()
    {
      public void handle(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (Object s : w.table("stocks").values())
          list.add(World.copy(cast(s), "ID", "TY", "NA", "P"));
        reply.put("ST", list);
      }
    });
    ops.on("SMQ", new OpHandler()
    {
      public void handle(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        Map<String, Object> stock = stock(w, req, reply);
        if (stock != null)
        {
          // P here is the traded totals per period (PH), N the traded numbers
          Map<String, Object> sm = World.copy(stock, "ID", "NA", "N", "I", "MIN", "MAX");
          sm.put("P", stock.get("PH"));
          reply.put("SM", sm);
        }
      }
    });
    ops.on("SN", new OpHandler()
    {
      public void handle(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        Map<String, Object> stock = stock(w, req, reply);
        if (!CoreArea.loggedIn(p, reply) || stock == null)
          return;
        double price = ((Number) req.get("P")).doubleValue();
        long n = World.num(req.get("N"));
        Map<String, Object> city = w.get("cities", req.get("CID"));
        Map<String, Object> order = new LinkedHashMap<String, Object>();
        order.put("UID", p.get("ID"));
        order.put("ID", stock.get("ID"));
        order.put("NA", stock.get("NA"));
        order.put("ACT", price > 0 ? "buy" : "sell");
        order.put("DE", order.get("ACT") + " " + n + " " + stock.get("NA") + " at " + Math.abs(price));
        order.put("P", price);
        order.put("N", n);
        order.put("D", price > 0 ? 0 : n);    // a sell's D is what is still open: all of it
        order.put("A", 0);
        order.put("T", 0);
        order.put("TT", System.currentTimeMillis());
        if (city != null)
          order.put("CN", city.get("NA"));
        w.add("orders", "BID", order);
        log(w, p, "Placed: " + order.get("DE"));
        reply.put("SML", orders(w, p));
        reply.put("POINT", p.get("PT"));
      }
    });
    ops.on("SML", new OpHandler()
    {
      public void handle(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        if (CoreArea.loggedIn(p, reply))
          reply.put("SML", orders(w, p));
      }
    });
    ops.on("SC", new OpHandler()
    {
      public void handle(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        if (!CoreArea.loggedIn(p, reply))
          return;
        Map<String, Object> order = w.get("orders", req.get("BID"));
        if (order == null || !World.same(order.get("UID"), p.get("ID")))
          reply.put("ERR", CoreArea.notice(null, null, "No such order."));
        else
        {
          w.remove("orders", req.get("BID"));
          log(w, p, "Cancelled: " + order.get("DE"));
        }
        reply.put("SML", orders(w, p));
      }
    });
    ops.on("SLQ", new OpHandler()
    {
      public void handle(World w, Map<String, Object> p, Map<String, Object> req, Map<String, Object> reply)
      {
        if (!CoreArea.loggedIn(p, reply))
          return;
        // newest first; the cursor is the index of the next row
        List<Map<String, Object>> all = w.where("stocklog", "UID", p.get("ID"));
        int from = req.get("C") == null || "".equals(req.get("C")) ? 0 : Integer.parseInt((String) req.get("C"));
        List<Map<String, Object>> page = new ArrayList<Map<String, Object>>();
        for (int i = all.size() - 1 - from; i >= 0 && page.size() < LOG_PAGE; i--)
          page.add(World.copy(all.get(i), "DE", "TT"));
        reply.put("SL", page);
        reply.put("C", from + page.size() < all.size() ? String.valueOf(from + page.size()) : "");
      }
    });
  }

  static List<Map<String, Object>> orders(World w, Map<String, Object> player)
  {
    return w.where("orders", "UID", player.get("ID"));
  }

  static void log(World w, Map<String, Object> player, String text)
  {
    Map<String, Object> row = new LinkedHashMap<String, Object>();
    row.put("UID", player.get("ID"));
    row.put("DE", text);
    row.put("TT", System.currentTimeMillis());
    w.add("stocklog", "LID", row);
  }

  static Map<String, Object> stock(World w, Map<String, Object> req, Map<String, Object> reply)
  {
    Map<String, Object> stock = cast(w.table("stocks").get(String.valueOf(req.get("ID"))));
    if (stock == null)
      reply.put("ERR", CoreArea.notice(null, null, "No such stock."));
    return stock;
  }

  @SuppressWarnings("unchecked")
  static Map<String, Object> cast(Object o)
  {
    return (Map<String, Object>) o;
  }
}
