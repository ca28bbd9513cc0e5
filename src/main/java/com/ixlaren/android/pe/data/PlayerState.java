package com.ixlaren.android.pe.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.net.TableEncoder;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The game state of the session: what the server's replies brought (filled by
 * ServerMessageHandler on the network thread, read by the screens on the UI thread), the
 * catalogues read from game.db, the map filters and the stored credential. The lists that both
 * threads change are locked on themselves (upgradeQueue, trainingQueues) as the callers do.
 */
public class PlayerState
{
    private static PlayerState instance;

    /** AES-128 key of the requests sent before the server handed out a session key ("UC"). */
    public static byte[] keyBytes = {
        0x3a, 0x71, 0x0c, 0x5e, 0x29, 0x44, 0x7b, 0x13, 0x66, 0x0f, 0x52, 0x38, 0x27, 0x6d, 0x19, 0x4c
    };

    private Context context;

    // Start-up config: world list W, terms URL A, data version V; the picked world.
    public List worldList;
    public String termsUrl;
    public Integer dataVersion = 0;
    public String worldKey;
    public String worldName;
    public String webBaseUrl;

    /** Logged in: the first city list arrived. */
    public boolean active;
    public String sessionToken;

    // Profile (CHAR) and what comes with it.
    public Map<String, Object> profile;
    public Map<String, Object> settings;
    public Map<String, Object> config;
    public Map<String, Object> buffs;
    public Map<String, Object> bonusData;
    public Map<String, Object> stockInfo;
    public Map<String, Object> allianceInfo;
    public Map<String, Object> marketData;
    public List<Map<String, Object>> userCities;
    public Date timerBase;
    /** Shield (INV) and shield cool-down (INVCD) in ms, counted from timerBase. */
    public long shieldMs;
    public long shieldCooldownMs;
    /** When the profile arrived; HP and MP grow from then. */
    public long startTime;
    public int points;
    public int ownWorld;
    public int tokenCount;
    public String tapjoyId;
    public Map<String, Object> arenaAccounts;

    // Cities.
    public long currentCityId;
    public int currentLevel;
    public List<Map<String, Object>> cityList;
    public List<Map<String, Object>> favorites;
    public List<Map<String, Object>> cityBuildings;
    /** The current city (RC): CL, T, MO, TR and the gold and food figures; currentCityTime is when it came. */
    public Map<String, Object> currentCity;
    public long currentCityTime;
    public Map<String, Object> queriedCity;
    public long queriedCityTime;
    public Object cityLayer;

    // Queues: upgrades and research (ER), construction (EB), training (ET), techs (TE).
    public List<Map<String, Object>> upgradeQueue = new ArrayList<Map<String, Object>>();
    public long upgradeQueueTime;
    public Map<GridPoint, Map<String, Object>> upgradeCells = new HashMap<GridPoint, Map<String, Object>>();
    public List<Map<String, Object>> constructions;
    public long constructionsTime;
    public Set<GridPoint> constructionCells = Collections.newSetFromMap(new ConcurrentHashMap<GridPoint, Boolean>());
    public Map<Integer, SortedMap> trainingQueues = new HashMap<Integer, SortedMap>();
    public Map<GridPoint, Map<String, Object>> trainingCells = new HashMap<GridPoint, Map<String, Object>>();
    public List<Map<String, Object>> techLevels;
    public long techLevelsTime;

    // Troops.
    public List<Map<String, Object>> cityTroops;
    public List<Map<String, Object>> cityArmies;
    public List<Map<String, Object>> troopPlaces;

    // World map.
    public List radarMarkers;
    public List<Map<String, Object>> marks;
    public List<Integer> enabledLevels = new ArrayList<Integer>();
    public List<String> enabledTypes = new ArrayList<String>();
    public boolean showOwner = true;
    /** Last centre tile of the world map; negative until one is shown. */
    public int lastCenterX = -1;
    public int lastCenterY = -1;

    // Reports.
    public List compactRecords;
    public List incomingRecords;
    public PendingRecord pendingRecord;
    public String pageCursor;
    public boolean hasUnreadReport;
    public boolean hasUnreadMail;

    // Mail, rankings, groups, polls, relations.
    public Map<Integer, List<Map<String, Object>>> mailPages =
            Collections.synchronizedMap(new HashMap<Integer, List<Map<String, Object>>>());
    public Map<Integer, String> mailCursors = Collections.synchronizedMap(new HashMap<Integer, String>());
    public Map<String, List<Map<String, Object>>> topLists =
            Collections.synchronizedMap(new HashMap<String, List<Map<String, Object>>>());
    public Map<String, String> topListCursors = Collections.synchronizedMap(new HashMap<String, String>());
    public List<Map<String, Object>> groupPage;
    public List<Map<String, Object>> groupMembers;
    public Map<String, Object> groupInfo;
    public List<Map<String, Object>> polls;
    public Map<String, Object> relations;
    private Pattern censorPattern;

    // Items, shop, trade, admin.
    public List<Map<String, Object>> itemList;
    public List<Map<String, Object>> shopItems;
    public List<Map<String, Object>> tradeOrders;
    public List<Map<String, Object>> orderLogPage;
    public List orderLog = new ArrayList();
    public boolean ordersFetched;
    public List<Map<String, Object>> stockList;
    public boolean stockListLoaded;
    public Map<String, Object> userInfo;

    // Catalogues from game.db.
    private List<Troop> buildings;
    private List<Troop> troops;
    private List<Troop> techs;
    private List<Hero> heroes;

    private PlayerState(Context ctx)
    {
        context = ctx;
    }

    public static synchronized PlayerState getInstance()
    {
        if (instance == null)
            instance = new PlayerState(null);
        return instance;
    }

    public static synchronized PlayerState getInstance(Context ctx)
    {
        getInstance().context = ctx.getApplicationContext();
        return instance;
    }

    /**
     * Drops the whole session (and the catalogues, which the splash screen loads again) in place,
     * so the objects that hold this instance see the cleared state.
     */
    public static synchronized void reset()
    {
        PlayerState state = getInstance();
        PlayerState fresh = new PlayerState(state.context);
        try {
            for (Field field : PlayerState.class.getDeclaredFields())
                if (!Modifier.isStatic(field.getModifiers()))
                    field.set(state, field.get(fresh));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- numbers and times ----

    /** Lenient: leading digits count, and empty or unreadable text gives 0. */
    public static Number parseNumber(String text)
    {
        Number n = null;
        if (text != null)
            n = NumberFormat.getInstance().parse(text.trim(), new ParsePosition(0));
        return n != null ? n : Long.valueOf(0);
    }

    /** Country rows of the world map: W=1 is 0..2999, W=0 3000..5999, W=2 6000..8999. */
    public static int offsetByType(Integer world, int y)
    {
        if (world == null || world == 1)
            return y;
        return world == 0 ? y + 3000 : y + 6000;
    }

    /** Seconds as "h:mm:ss", with "Nd " in front from one day on; negatives count as 0. */
    public String formatTime(long seconds)
    {
        if (seconds < 0)
            seconds = 0;
        long days = seconds / 86400;
        String text = String.format("%d:%02d:%02d", seconds / 3600 % 24, seconds / 60 % 60, seconds % 60);
        return days > 0 ? days + "d " + text : text;
    }

    public String formatNumber(long n)
    {
        return NumberFormat.getIntegerInstance().format(n);
    }

    /** Compact amount: 999 stays, 1234 gives "1.2k", 2500000 gives "2.5M". */
    public String formatShort(long n)
    {
        return formatCount(n, 1000L, true);
    }

    /**
     * Below limit the number is written out; from there it is counted in thousands (k), millions
     * (M) or billions (G), with one decimal when decimal is set, else cut to whole units.
     */
    public String formatCount(long n, long limit, boolean decimal)
    {
        if (Math.abs(n) < limit || Math.abs(n) < 1000)
            return String.valueOf(n);
        double v = n;
        int unit = -1;
        while (Math.abs(v) >= 1000 && unit < 2) {
            v /= 1000;
            unit++;
        }
        String digits = decimal ? String.valueOf(Math.floor(v * 10) / 10) : String.valueOf((long) v);
        if (digits.endsWith(".0"))
            digits = digits.substring(0, digits.length() - 2);
        return digits + "kMG".charAt(unit);
    }

    /** "@name" is looked up among the string resources; other text and unknown names come back bare. */
    public String resolveString(String key)
    {
        if (key == null || !key.startsWith("@"))
            return key;
        String name = key.substring(1);
        if (context != null) {
            int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
            if (id != 0)
                return context.getString(id);
        }
        return name;
    }

    // ---- server rules (CFG) and profile values ----

    public double getDouble(String key, double def)
    {
        Object value = config != null ? config.get(key) : null;
        if (value instanceof Number)
            return ((Number) value).doubleValue();
        if (value instanceof String) {
            try {
                return Double.parseDouble((String) value);
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    public long getLong(String key, long def)
    {
        return (long) getDouble(key, def);
    }

    /** A number of the profile, 0 when missing. */
    public long getCount(String key)
    {
        Object value = profile != null ? profile.get(key) : null;
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    public long getId()
    {
        return getCount("ID");
    }

    /** Account rank: 100 administrator, 101 moderator. */
    public int getRank()
    {
        return (int) getCount("R");
    }

    /** Rank in the alliance (-1 applicant). */
    public int getGroupRank()
    {
        return (int) getCount("GR");
    }

    public int getCurrentHp()
    {
        return regenerated("HP", "HP_ADD", "HP_MAX");
    }

    public int getCurrentMp()
    {
        return regenerated("MP", "MP_ADD", "MP_MAX");
    }

    /** The profile value plus its per-hour growth since the profile came, up to the maximum. */
    private int regenerated(String key, String perHour, String max)
    {
        double hours = (System.currentTimeMillis() - startTime) / 3600000.0;
        long value = getCount(key) + (long) (getCount(perHour) * hours);
        return (int) Math.min(value, getCount(max));
    }

    // ---- shield, gold and food of the current city ----

    public String getShieldTimeLeft()
    {
        return timeLeft(shieldMs);
    }

    public String getShieldCooldownLeft()
    {
        return timeLeft(shieldCooldownMs);
    }

    private String timeLeft(long timerMs)
    {
        if (timerBase == null)
            return null;
        long left = timerMs - (System.currentTimeMillis() - timerBase.getTime());
        return left > 0 ? formatTime(left / 1000) : null;
    }

    private long stat(String key)
    {
        Map<String, Object> stats = currentCity;
        Object value = stats != null ? stats.get(key) : null;
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    /** Net growth per hour: production plus bonus less upkeep. */
    public long getGoldRate()
    {
        return stat("GP") + stat("GB") - stat("GU");
    }

    public long getFoodRate()
    {
        return stat("FP") + stat("FB") - stat("FU");
    }

    public long getGoldAccrued()
    {
        return accrued(stat("GO"), getGoldRate(), stat("GM"));
    }

    public long getFoodAccrued()
    {
        return accrued(stat("FO"), getFoodRate(), stat("FM"));
    }

    /**
     * The stock the city reported, moved by the hourly rate for the time since: growth stops at
     * the capacity (a stock already above it stays), a loss stops at 0.
     */
    private long accrued(long stock, long perHour, long capacity)
    {
        double hours = (System.currentTimeMillis() - currentCityTime) / 3600000.0;
        long value = stock + (long) (perHour * hours);
        if (perHour > 0)
            return Math.min(value, Math.max(stock, capacity));
        return Math.max(value, 0);
    }

    public CharSequence getGoldCapacity() { return formatNumber(stat("GM")); }
    public CharSequence getFoodCapacity() { return formatNumber(stat("FM")); }
    public CharSequence getGoldProduction() { return formatNumber(stat("GP")); }
    public CharSequence getFoodProduction() { return formatNumber(stat("FP")); }
    public CharSequence getGoldBonus() { return formatNumber(stat("GB")); }
    public CharSequence getFoodBonus() { return formatNumber(stat("FB")); }
    public CharSequence getGoldUpkeep() { return formatNumber(stat("GU")); }
    public CharSequence getFoodUpkeep() { return formatNumber(stat("FU")); }

    /** Type of the current city ("" plain, "@ct", "@cm", "@cs", "@cc", "@ch"). */
    public String getCityType()
    {
        Object type = currentCity != null ? currentCity.get("T") : null;
        return type != null ? (String) type : "";
    }

    /** Protection mask bits of the current city. */
    public int getProtection()
    {
        return (int) stat("MO");
    }

    /** Seconds until the current city is abandoned; 0 when it is not being abandoned. */
    public long getAbandonTimeLeft()
    {
        long left = stat("TR") - (System.currentTimeMillis() - currentCityTime) / 1000;
        return stat("TR") > 0 ? Math.max(left, 0) : 0;
    }

    // ---- lookups ----

    /** City by CID; 0 is the current city. */
    public Map<String, Object> findCity(long cid)
    {
        if (cid == 0)
            cid = currentCityId;
        return findIn(cityList, "CID", cid);
    }

    private static Map<String, Object> findIn(List<Map<String, Object>> list, String key, Object value)
    {
        if (list != null)
            for (Map<String, Object> entry : list) {
                Object v = entry.get(key);
                if (v != null && (v.equals(value) || v instanceof Number && value instanceof Number
                        && ((Number) v).longValue() == ((Number) value).longValue()))
                    return entry;
            }
        return null;
    }

    /** Building of the current city at a site. */
    public Map<String, Object> findByXY(int x, int y)
    {
        List<Map<String, Object>> list = cityBuildings;
        if (list != null)
            for (Map<String, Object> entry : list)
                if (Integer.valueOf(x).equals(entry.get("X")) && Integer.valueOf(y).equals(entry.get("Y")))
                    return entry;
        return null;
    }

    /** Building of the current city by BID. */
    public Map<String, Object> findBuildingByBid(int bid)
    {
        return findIn(cityBuildings, "BID", bid);
    }

    /** Building of the current city by type. */
    public Map<String, Object> findBuildingByType(String type)
    {
        return findIn(cityBuildings, "T", type);
    }

    /** Buildings of the type in the current city at minLevel or higher (0 counts all). */
    public int countLevel(String type, int minLevel)
    {
        int count = 0;
        List<Map<String, Object>> list = cityBuildings;
        if (list != null)
            for (Map<String, Object> entry : list)
                if (type != null && type.equals(entry.get("T")) && ((Number) entry.get("L")).intValue() >= minLevel)
                    count++;
        return count;
    }

    /** Construction under way on a building (EB entry by BID). */
    public Map<String, Object> findConstruction(int bid)
    {
        return findIn(constructions, "BID", bid);
    }

    /** Troops of a type in the current city ({T, N}). */
    public Map<String, Object> findCityTroop(String type)
    {
        return findIn(cityTroops, "T", type);
    }

    /** Own order on a stock (its "ID"). */
    public Map<String, Object> findStockOrder(String stockId)
    {
        List<Map<String, Object>> list = tradeOrders;
        if (list != null && stockId != null)
            for (Map<String, Object> order : list)
                if (stockId.equals(String.valueOf(order.get("ID"))))
                    return order;
        return null;
    }

    /** Own stock order by BID. */
    public Map<String, Object> findOrderByBid(long bid)
    {
        return findIn(tradeOrders, "BID", bid);
    }

    /** Names in the relations with this relation (0 friend, 1 blocked). */
    public String[] namesWithRelation(int value)
    {
        List<String> names = new ArrayList<String>();
        Map<String, Object> relations = this.relations;
        if (relations != null)
            for (Map.Entry<String, Object> entry : relations.entrySet())
                if (entry.getValue() instanceof Number && ((Number) entry.getValue()).intValue() == value)
                    names.add(entry.getKey());
        return names.toArray(new String[names.size()]);
    }

    /** Level of a researched tech, by its key or by what it improves (func); 0 when none. */
    public int getLevel(String key)
    {
        int level = 0;
        List<Map<String, Object>> list = techLevels;
        if (list != null && key != null)
            for (Map<String, Object> rule : list) {
                String type = (String) rule.get("T");
                int l = ((Number) rule.get("L")).intValue();
                Troop tech = findTech(type, l);
                if (key.equals(type) || tech != null && key.equals(tech.func))
                    level = Math.max(level, l);
            }
        return level;
    }

    public String getLevelText(String key)
    {
        int level = getLevel(key);
        return level > 0 && context != null ? context.getString(R.string.level) + level : "";
    }

    /** Sum of the values of the researched techs that improve key (their func); def when none. */
    public double getTechBonus(String key, double def)
    {
        double sum = 0;
        boolean found = false;
        List<Map<String, Object>> list = techLevels;
        if (list != null && key != null)
            for (Map<String, Object> rule : list) {
                Troop tech = findTech((String) rule.get("T"), ((Number) rule.get("L")).intValue());
                if (tech != null && key.equals(tech.func)) {
                    sum += tech.value;
                    found = true;
                }
            }
        return found ? sum : def;
    }

    // ---- catalogues from game.db ----

    private static Troop find(List<Troop> list, String key, Integer level)
    {
        if (list != null && key != null)
            for (Troop troop : list)
                if (key.equals(troop.key) && (level == null || troop.level == level))
                    return troop;
        return null;
    }

    /** Building definition of a type at a level. */
    public Troop findBuilding(String type, int level)
    {
        return find(buildings, type, level);
    }

    /** Tech definition of a type at a level. */
    public Troop findTech(String type, Integer level)
    {
        return find(techs, type, level);
    }

    /** Troop definition of a type. */
    public Troop findTroop(String type)
    {
        return find(troops, type, null);
    }

    public Hero findHero(String type, int level)
    {
        List<Hero> list = heroes;
        if (list != null && type != null)
            for (Hero h : list)
                if (type.equals(h.type) && h.level == level)
                    return h;
        return null;
    }

    private DataLoader openData(Context ctx)
    {
        return new DataLoader(ctx != null ? ctx : context).open();
    }

    /** Buildings, with the picture each one shows on the city map; null when the table fails. */
    public List loadBuildings()
    {
        if (buildings == null) {
            DataLoader loader = openData(null);
            List<Troop> list = loader.loadBuildings(null);
            loader.close();
            BitmapCache cache = BitmapCache.getInstance(context);
            if (list != null && cache != null)
                for (Troop building : list)
                    building.mapBitmap = cache.getBitmap(building.image, true);
            buildings = list;
        }
        return buildings;
    }

    /** Troops (kept after the first load; ctx may then be null). */
    public List loadTroops(Context ctx)
    {
        if (troops == null) {
            DataLoader loader = openData(ctx);
            troops = loader.loadTroops(null);
            loader.close();
        }
        return troops;
    }

    /** Techs (kept after the first load; ctx may then be null). */
    public List loadTechs(Context ctx)
    {
        if (techs == null) {
            DataLoader loader = openData(ctx);
            techs = loader.loadTechs(null);
            loader.close();
        }
        return techs;
    }

    /** Map-object looks, with their pictures; the type filters are read again for their types. */
    public List loadHeroes(Context ctx)
    {
        if (heroes == null) {
            DataLoader loader = openData(ctx);
            List<Hero> list = loader.loadCities();
            loader.close();
            BitmapCache cache = BitmapCache.getInstance(ctx != null ? ctx : context);
            if (list != null && cache != null)
                for (Hero h : list) {
                    h.bitmap = cache.getBitmap(h.image, true);
                    h.thumbnail = cache.getBitmap(h.icon, true);
                }
            heroes = list;
            loadTypeFlags();
        }
        return heroes;
    }

    // ---- map filters and stored options ----

    private SharedPreferences prefs()
    {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Levels 1..29 shown on the world map (preference "pref_level" + n, on by default). */
    public void loadLevelFlags()
    {
        List<Integer> levels = new ArrayList<Integer>();
        SharedPreferences prefs = prefs();
        for (int level = 1; level < 30; level++)
            if (prefs.getBoolean("pref_level" + level, true))
                levels.add(level);
        enabledLevels = levels;
    }

    /** Map-object types shown (preference "pref_type_" + type, on by default). */
    public void loadTypeFlags()
    {
        Set<String> types = new HashSet<String>();
        SharedPreferences prefs = prefs();
        if (heroes != null)
            for (Hero h : heroes)
                if (prefs.getBoolean("pref_type_" + h.type, true))
                    types.add(h.type);
        enabledTypes = new ArrayList<String>(types);
    }

    public void loadShowOwner()
    {
        showOwner = prefs().getBoolean("PREF_SHOW_OWNER", true);
    }

    /** Whether an object shows: by its level when it has one (state), else by its type. */
    public boolean isObjectShown(byte state, String type)
    {
        return state > 0 ? enabledLevels.contains((int) state) : enabledTypes.contains(type);
    }

    /** Applies the filters to the objects already on the world map. */
    public void applyFilters()
    {
        MapLoader loader = MapLoader.getInstance(context);
        MapLayer layer = loader != null ? loader.mainLayer : null;
        if (layer != null)
            synchronized (layer.sprites) {
                for (MapSprite sprite : layer.sprites.values())
                    sprite.visible =
                            isObjectShown(sprite.kind, sprite.name);
            }
    }

    /** Stores the credential the login sends (the password). */
    public void savePassword(String credential)
    {
        prefs().edit().putString("PASS", credential).commit();
    }

    public String getPassword()
    {
        return prefs().getString("PASS", "");
    }

    // ---- session ----

    public void setSessionToken(String uc)
    {
        sessionToken = uc;
    }

    /** Key of the web pages of the session: the session token through TableEncoder, URL-safe. */
    public String createSessionKey()
    {
        try {
            return URLEncoder.encode(TableEncoder.encodeString(sessionToken, ownWorld), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Words the server filters out of posts (FILTER, a regular expression). */
    public void setCensorPattern(String regex)
    {
        censorPattern = regex == null || regex.length() == 0 ? null
                : Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
    }

    private String censor(String text)
    {
        if (censorPattern == null || text == null)
            return text;
        Matcher m = censorPattern.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            char[] stars = new char[m.group().length()];
            java.util.Arrays.fill(stars, '*');
            m.appendReplacement(out, new String(stars));
        }
        m.appendTail(out);
        return out.toString();
    }

    private static long longOf(Map<String, Object> map, String key)
    {
        Object value = map.get(key);
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    private static String textOf(Map<String, Object> map, String key)
    {
        Object value = map.get(key);
        return value != null ? value.toString() : "";
    }

    /**
     * Mail rows of an MR reply: ID, TI (seconds), NA (poster, or the partner in a conversation
     * list), UID, CO, CH, EID (shared report), LI/DI (likes), VO (voted), B/I/CL (style), R (read)
     * and N (messages in the conversation). filter masks the server's filtered words.
     */
    public List buildMailItems(List raw, boolean threaded, boolean filter)
    {
        List<MailItem> items = new ArrayList<MailItem>();
        if (raw != null)
            for (Object row : raw) {
                Map<String, Object> map = (Map<String, Object>) row;
                MailItem item = new MailItem();
                item.id = longOf(map, "ID");
                item.time = longOf(map, "TI");
                item.name = textOf(map, "NA");
                item.userId = longOf(map, "UID");
                item.content = filter ? censor(textOf(map, "CO")) : textOf(map, "CO");
                item.channel = (int) longOf(map, "CH");
                item.reportId = longOf(map, "EID");
                item.plusPoints = (int) longOf(map, "LI");
                item.minusPoints = (int) longOf(map, "DI");
                item.voted = Boolean.TRUE.equals(map.get("VO"));
                item.bold = (int) longOf(map, "B");
                item.italic = (int) longOf(map, "I");
                item.color = (int) longOf(map, "CL");
                item.readState = (int) longOf(map, "R");
                item.count = threaded ? (int) longOf(map, "N") : 0;
                items.add(item);
            }
        return items;
    }

    /**
     * Report and march rows (FA/FAL/FRL entries) as records. The fight lists (compact) hold the
     * marches in progress, soonest first, split by filtered into movements (transport, reinforce,
     * build, search) and attacks (scout, rob, siege); the report list keeps the newest first.
     */
    public List buildRecords(List raw, boolean compact, boolean filtered)
    {
        List<PendingRecord> records = new ArrayList<PendingRecord>();
        long me = getId();
        if (raw != null)
            for (Object row : raw) {
                Map<String, Object> map = (Map<String, Object>) row;
                PendingRecord r = new PendingRecord();
                r.id = longOf(map, "EID");
                r.actionType = (int) longOf(map, "MO");
                r.status = (int) longOf(map, "ST");
                r.result = (int) longOf(map, "RES");
                r.time1 = longOf(map, "TR");
                r.time2 = longOf(map, "RT");
                r.fromWorld = (int) longOf(map, "FW");
                r.toWorld = (int) longOf(map, "TW");
                r.attackerId = longOf(map, "AID");
                r.defenderId = longOf(map, "DID");
                r.attackerCityName = textOf(map, "FC");
                r.defenderCityName = textOf(map, "TC");
                r.count = longOf(map, "N");
                r.side = (r.attackerId == me ? 1 : 0) | (r.defenderId == me ? 2 : 0);
                boolean attack = r.actionType >= 3 && r.actionType <= 5;
                if (!compact || attack != filtered) {
                    r.sortKey = compact ? r.time1 : r.id;
                    records.add(r);
                }
            }
        Collections.sort(records, compact ? new AscendingComparator(this) : new DescendingComparator(this));
        return records;
    }

    /** The report just read (QF reply FI/FC). */
    public void setPendingRecord(long eid, int res, int mo, int st, long start, long end, int fw, int tw,
            Number aid, Number did, Number fid, Integer fx, Integer fy, Number tid, Integer tx, Integer ty,
            String at, String dt, int ro, Integer bf, String fd, long go, long fo, long rep, int hon,
            int attExp, int defExp, int spdExp, String rw, String fu, String tu, String fc, String tc,
            int readState, int ownerRole, int flag, Integer cost)
    {
        PendingRecord r = new PendingRecord();
        r.id = eid;
        r.result = res;
        r.actionType = mo;
        r.status = st;
        r.time1 = start;
        r.time2 = end;
        r.fromWorld = fw;
        r.toWorld = tw;
        r.attackerId = aid != null ? aid.longValue() : 0;
        r.defenderId = did != null ? did.longValue() : 0;
        r.attackerCityId = fid != null ? fid.longValue() : 0;
        r.attackerX = fx != null ? fx : -1;
        r.attackerY = fy != null ? fy : -1;
        r.defenderCityId = tid != null ? tid.longValue() : 0;
        r.defenderX = tx != null ? tx : -1;
        r.defenderY = ty != null ? ty : -1;
        r.attackerTroops = at;
        r.defenderTroops = dt;
        r.rounds = ro;
        r.field = bf != null ? bf : 0;
        r.roundData = fd;
        r.carryAmount = go;
        r.carryLimit = fo;
        r.reputation = rep;
        r.honor = hon;
        r.attackerExp = attExp;
        r.defenderExp = defExp;
        r.speedExp = spdExp;
        r.rewardDetail = rw;
        r.attackerName = fu;
        r.defenderName = tu;
        r.attackerCityName = fc;
        r.defenderCityName = tc;
        r.readState = readState;
        r.side = ownerRole;
        r.reviveFlags = flag;
        r.reviveCost = cost != null ? cost : 0;
        r.sortKey = eid;
        pendingRecord = r;
    }
}
