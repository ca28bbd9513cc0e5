package standin;

import org.codehaus.jackson.map.ObjectMapper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in game server: the one small world it holds, loaded from the areas' seed files. Each
 * table (players, cities, buildings, ...) maps an id, as text, to a record; seeds merge key by
 * key, so an area's seed may add tables, records or fields of another's records.
 */
public class World
{
  final Map<String, Object> data = new LinkedHashMap<String, Object>();
  /** UC of a session to the player's ID. */
  final Map<String, Object> sessions = new HashMap<String, Object>();
  private long lastId = 100000;

  @SuppressWarnings("unchecked")
  static World load(File dir, Area[] areas) throws Exception
  {
    World world = new World();
    for (Area area : areas)
      if (area.seed() != null)
        merge(world.data, new ObjectMapper().readValue(new File(dir, area.seed()), Map.class));
    return world;
  }

  @SuppressWarnings("unchecked")
  static void merge(Map<String, Object> into, Map<String, Object> from)
  {
    for (Map.Entry<String, Object> e : from.entrySet())
    {
      Object old = into.get(e.getKey());
      if (old instanceof Map && e.getValue() instanceof Map)
        merge((Map<String, Object>) old, (Map<String, Object>) e.getValue());
      else if (old instanceof List && e.getValue() instanceof List)
        ((List<Object>) old).addAll((List<Object>) e.getValue());
      else
        into.put(e.getKey(), e.getValue());
    }
  }

  /** The table's records by id (created empty when missing). */
  @SuppressWarnings("unchecked")
  public Map<String, Object> table(String name)
  {
    Object t = data.get(name);
    if (t == null)
      data.put(name, t = new LinkedHashMap<String, Object>());
    return (Map<String, Object>) t;
  }

  @SuppressWarnings("unchecked")
  public Map<String, Object> get(String table, Object id)
  {
    return id == null ? null : (Map<String, Object>) table(table).get(String.valueOf(num(id)));
  }

  /** Records of the table whose key holds value (numbers compare by value), in id order. */
  @SuppressWarnings("unchecked")
  public List<Map<String, Object>> where(String table, String key, Object value)
  {
    List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
    for (Object r : table(table).values())
      if (same(((Map<String, Object>) r).get(key), value))
        found.add((Map<String, Object>) r);
    return found;
  }

  /** Stores the record under a new id, which it also gets under idKey. */
  public Map<String, Object> add(String table, String idKey, Map<String, Object> record)
  {
    long id = newId();
    record.put(idKey, id);
    table(table).put(String.valueOf(id), record);
    return record;
  }

  public void remove(String table, Object id)
  {
    table(table).remove(String.valueOf(num(id)));
  }

  @SuppressWarnings("unchecked")
  public long newId()
  {
    for (Object t : data.values())
      if (t instanceof Map)
        for (Object key : ((Map<String, Object>) t).keySet())
          if (key.toString().matches("\\d{1,18}"))
            lastId = Math.max(lastId, Long.parseLong(key.toString()));
    return ++lastId;
  }

  @SuppressWarnings("unchecked")
  public Map<String, Object> config()
  {
    return (Map<String, Object>) table("config");
  }

  public static long num(Object o)
  {
    return o instanceof Number ? ((Number) o).longValue() : Long.parseLong(o.toString().trim());
  }

  public static boolean same(Object a, Object b)
  {
    if (a instanceof Number && b instanceof Number)
      return ((Number) a).longValue() == ((Number) b).longValue();
    return a == null ? b == null : a.equals(b);
  }

  /** A copy of the record with only the keys given that it holds. */
  public static Map<String, Object> copy(Map<String, Object> record, String... keys)
  {
    Map<String, Object> m = new LinkedHashMap<String, Object>();
    for (String k : keys)
      if (record.containsKey(k))
        m.put(k, record.get(k));
    return m;
  }
}
