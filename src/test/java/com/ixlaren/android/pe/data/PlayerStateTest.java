/*
 * Checks PlayerState's rules on the shared instance, which setUp resets and takes again with the
 * app context before each test. Each test fills the fields that the server's replies would fill,
 * using map() to build reply-like rows of key and value pairs, and then reads the results through
 * PlayerState's methods. The catalogue tests read the game.db shipped with the app, so they assert
 * on the shape of its rows and not on fixed values.
 */
package com.ixlaren.android.pe.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The rules the screens read the game state through: formatting, accrual over time, lookups,
 * server rules and tech bonuses, the game.db catalogues and the list rows built from replies.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerStateTest
{
    private Context app;
    private PlayerState state;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        // reset clears the instance in place, as the last test shows, so every test gets the same
        // object with empty fields.
        PlayerState.reset();
        state = PlayerState.getInstance(app);
    }

    /**
     * Takes alternating keys and values, so it needs an even number of arguments; an odd count
     * runs past the end of pairs.
     */
    private static Map<String, Object> map(Object... pairs)
    {
        Map<String, Object> m = new HashMap<String, Object>();
        for (int i = 0; i < pairs.length; i += 2)
            m.put((String) pairs[i], pairs[i + 1]);
        return m;
    }

    @Test
    public void formatsTimesAndNumbers()
    {
        // A negative time shows as zero.
        assertEquals("0:00:00", state.formatTime(-5));
        assertEquals("0:01:30", state.formatTime(90));
        assertEquals("23:59:59", state.formatTime(86399));
        // 90061 s is 86400 + 3661, which is one day plus 1:01:01.
        assertEquals("1d 1:01:01", state.formatTime(90061));
        assertEquals("1,234,567", state.formatNumber(1234567));
        assertEquals("999", state.formatShort(999));
        // 1299 shows as 1.2k and not 1.3k, so the decimal is cut, not rounded.
        assertEquals("1.2k", state.formatShort(1299));
        assertEquals("2.5M", state.formatShort(2500000));
        assertEquals("-1.5k", state.formatShort(-1500));
        // 12345 is at or above the threshold 1000 and shows as 12k; 5000 is below 10000 and stays
        // whole.
        assertEquals("12k", state.formatCount(12345, 1000, false));
        assertEquals("5000", state.formatCount(5000, 10000, false));
        // parseNumber ignores surrounding spaces, reads the leading digits and gives 0 for empty,
        // non-numeric or null text.
        assertEquals(12L, PlayerState.parseNumber(" 12 ").longValue());
        assertEquals(12L, PlayerState.parseNumber("12abc").longValue());
        assertEquals(0L, PlayerState.parseNumber("").longValue());
        assertEquals(0L, PlayerState.parseNumber("abc").longValue());
        assertEquals(0L, PlayerState.parseNumber(null).longValue());
        // World bands of the 9000-row map, the inverse of WorldActivity's W/Y split.
        assertEquals(150, PlayerState.offsetByType(1, 150));
        // Type 1 keeps the row, type 0 adds 3000 and type 2 adds 6000.
        assertEquals(3150, PlayerState.offsetByType(0, 150));
        assertEquals(6150, PlayerState.offsetByType(2, 150));
    }

    @Test
    public void accruesOverElapsedTime()
    {
        long now = System.currentTimeMillis();
        state.currentCity = map("GO", 1000, "GP", 200, "GB", 100, "GU", 50, "GM", 5000,
                "FO", 100, "FP", 20, "FU", 120, "FM", 800, "TR", 100);
        state.currentCityTime = now - 2 * 3600000L;
        // Gold rate 250 is GP 200 + GB 100 - GU 50; food rate -100 is FP 20 - FU 120.
        assertEquals(250, state.getGoldRate());
        assertEquals(-100, state.getFoodRate());
        // 1000 gold + 250 per hour for 2 hours gives 1500; food 100 - 200 would go negative.
        assertEquals(1500, state.getGoldAccrued());
        // A loss stops at 0.
        assertEquals(0, state.getFoodAccrued());
        // Growth stops at the capacity, and a stock above it stays.
        state.currentCity.put("GM", 1200);
        // With the capacity at 1200, the 1500 that accrued is capped.
        assertEquals(1200, state.getGoldAccrued());
        state.currentCity.put("GO", 6000);
        assertEquals(6000, state.getGoldAccrued());
        // Abandon countdown reported 2 h ago with 100 s left is over.
        assertEquals(0, state.getAbandonTimeLeft());
        state.currentCityTime = now - 30000;
        long left = state.getAbandonTimeLeft();
        // TR 100 s less the 30 s passed leaves 70; 69 is allowed for the time that passes before
        // the call.
        assertTrue(left >= 69 && left <= 70);

        state.profile = map("HP", 10, "HP_ADD", 6, "HP_MAX", 20, "MP", 3, "MP_ADD", 2, "MP_MAX", 100);
        state.startTime = now - 3600000L;
        // HP 10 + 6 per hour for one hour gives 16, and MP 3 + 2 gives 5.
        assertEquals(16, state.getCurrentHp());
        assertEquals(5, state.getCurrentMp());
        state.startTime = now - 5 * 3600000L;
        // Five hours would give 10 + 30 = 40, which is held at HP_MAX 20.
        assertEquals(20, state.getCurrentHp());

        assertNull(state.getShieldTimeLeft());
        state.timerBase = new Date(now - 9500);
        state.shieldMs = 70000;
        state.shieldCooldownMs = 5000;
        // 70 s less the 9.5 s passed leaves 60.5 s, which shows in whole seconds as one minute.
        assertEquals("0:01:00", state.getShieldTimeLeft());
        // The 5 s cooldown ended before the 9.5 s that have passed.
        assertNull(state.getShieldCooldownLeft());
    }

    @Test
    public void readsServerRulesAndProfile()
    {
        state.config = map("SF", 2, "RP", "1.5", "BAD", "x", "TUTOR", 1);
        // getDouble accepts both numbers and numeric strings; text it cannot read and missing keys
        // give the default.
        assertEquals(2.0, state.getDouble("SF", 1), 0);
        assertEquals(1.5, state.getDouble("RP", 1), 0);
        assertEquals(0.7, state.getDouble("BAD", 0.7), 0);
        assertEquals(3.0, state.getDouble("MISSING", 3), 0);
        assertEquals(1L, state.getLong("TUTOR", 0));
        state.profile = map("ID", 12345678901L, "R", 100, "GR", -1);
        // An ID beyond the int range comes back whole.
        assertEquals(12345678901L, state.getId());
        assertEquals(100, state.getRank());
        assertEquals(-1, state.getGroupRank());
        assertEquals(0, state.getCount("NONE"));
    }

    @Test
    public void findsStateEntriesByKey()
    {
        // The two CIDs are a Long and an Integer, and both are found by a long id.
        state.cityList = new ArrayList<Map<String, Object>>(Arrays.asList(
                map("CID", 7L, "NA", "Home"), map("CID", 9, "NA", "Port")));
        state.currentCityId = 9;
        // Id 0 finds the current city, here 9.
        assertEquals("Port", state.findCity(0).get("NA"));
        assertEquals("Home", state.findCity(7).get("NA"));
        assertNull(state.findCity(8));

        state.cityBuildings = new ArrayList<Map<String, Object>>(Arrays.asList(
                map("BID", 1, "T", "castle", "L", 3, "X", 4, "Y", 5),
                map("BID", 2, "T", "farm", "L", 1, "X", 6, "Y", 5),
                map("BID", 3, "T", "farm", "L", 4, "X", 7, "Y", 5)));
        assertEquals(2, state.findByXY(6, 5).get("BID"));
        // Both coordinates must match; swapping them finds nothing.
        assertNull(state.findByXY(5, 6));
        assertEquals("farm", state.findBuildingByBid(3).get("T"));
        assertEquals(1, state.findBuildingByType("castle").get("BID"));
        // The farms have levels 1 and 4: both count for 0, and only the level 4 farm counts for 2.
        assertEquals(2, state.countLevel("farm", 0));
        assertEquals(1, state.countLevel("farm", 2));
        assertEquals(0, state.countLevel("mine", 0));

        state.constructions = new ArrayList<Map<String, Object>>(Arrays.asList(map("BID", 3, "EID", 40, "TR", 60)));
        assertEquals(40, state.findConstruction(3).get("EID"));
        state.cityTroops = new ArrayList<Map<String, Object>>(Arrays.asList(map("T", "archer", "N", 30)));
        assertEquals(30, state.findCityTroop("archer").get("N"));
        // The order's BID is a Long, and it is found by the int 55.
        state.tradeOrders = new ArrayList<Map<String, Object>>(Arrays.asList(map("BID", 55L, "ID", "s1", "DE", "sell")));
        assertEquals("sell", state.findOrderByBid(55).get("DE"));
        assertEquals(55L, state.findStockOrder("s1").get("BID"));
        assertNull(state.findStockOrder("s2"));

        state.relations = map("ann", 0, "bob", 1, "cid", 0);
        String[] friends = state.namesWithRelation(0);
        // The names come back in no fixed order, so they are sorted before the compare.
        Arrays.sort(friends);
        assertArrayEquals(new String[] {"ann", "cid"}, friends);
    }

    @Test
    public void loadsCataloguesFromShippedGameDb()
    {
        // Only the first load of each catalogue gets the context; later loads return the cached
        // list.
        List buildings = state.loadBuildings();
        List troops = state.loadTroops(app);
        List techs = state.loadTechs(app);
        List heroes = state.loadHeroes(app);
        assertTrue(buildings.size() > 0 && troops.size() > 0 && techs.size() > 0 && heroes.size() > 0);
        // Cached: later callers pass no context.
        assertSame(troops, state.loadTroops(null));
        assertSame(techs, state.loadTechs(null));

        for (Object o : buildings) {
            Troop b = (Troop) o;
            assertNotNull(b.key);
            // The names and descriptions are resolved text, with no resource reference or %%
            // placeholder left in them.
            assertFalse(b.name, b.name.startsWith("@") || b.name.startsWith("string/"));
            assertFalse(b.desc, b.desc.contains("%%"));
            // Each row is found again as the very same object by its key and level.
            assertSame(b, state.findBuilding(b.key, b.level));
        }
        for (Object o : troops) {
            Troop t = (Troop) o;
            assertSame(t, state.findTroop(t.key));
            assertNotNull(t.host);
            assertNotNull(t.damageType);
        }
        for (Object o : techs)
            assertSame(o, state.findTech(((Troop) o).key, ((Troop) o).level));
        Hero h = (Hero) heroes.get(heroes.size() - 1);
        assertSame(h, state.findHero(h.type, h.level));
        assertNotNull(h.bitmap);
        // A level that is missing from the catalogue gives null and not a near match.
        assertNull(state.findHero(h.type, 99));
        assertNull(state.findTroop("nothing"));

        // A copy keeps the catalogue row as it was.
        Troop t = ((Troop) troops.get(0)).copy();
        t.goldCost = -1;
        assertTrue(((Troop) troops.get(0)).goldCost != -1);
    }

    @Test
    public void sumsResearchedTechBonuses()
    {
        List techs = state.loadTechs(app);
        // Takes the first tech and, when the catalogue has one, another tech with the same bonus
        // function but a different key, to check that bonuses add up.
        Troop a = (Troop) techs.get(0);
        Troop b = null;
        for (Object o : techs)
            if (((Troop) o).func.equals(a.func) && !((Troop) o).key.equals(a.key))
                b = (Troop) o;
        state.techLevels = new ArrayList<Map<String, Object>>();
        // With no researched techs the bonus is the default given.
        assertEquals(-1.0, state.getTechBonus(a.func, -1), 0);
        assertEquals(0, state.getLevel(a.key));
        state.techLevels.add(map("T", a.key, "L", a.level));
        double expected = a.value;
        if (b != null) {
            state.techLevels.add(map("T", b.key, "L", b.level));
            expected += b.value;
        }
        // The bonus is the sum of the values of each researched tech sharing the function.
        assertEquals(expected, state.getTechBonus(a.func, -1), 1e-6);
        assertEquals(a.level, state.getLevel(a.key));
        // A level looked up by function is at least the level of the tech recorded under it.
        assertTrue(state.getLevel(a.func) >= a.level);
        assertEquals(-1.0, state.getTechBonus("no_such_bonus", -1), 0);
    }

    @Test
    public void filtersMapObjectsByLevelAndType()
    {
        // The hero catalogue is loaded first, before the map filters are read.
        state.loadHeroes(app);
        // commit writes the preferences before the two load calls read the flags back.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("pref_level3", false).putBoolean("pref_type_camp", false).commit();
        state.loadLevelFlags();
        state.loadTypeFlags();
        assertTrue(state.isObjectShown((byte) 2, "camp"));
        assertFalse(state.isObjectShown((byte) 3, "camp"));
        assertFalse(state.isObjectShown((byte) 0, "camp"));
        assertTrue(state.isObjectShown((byte) 0, "@ch"));
    }

    @Test
    public void buildsMailRowsFromReply()
    {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        rows.add(map("ID", 5L, "TI", 1700000000L, "NA", "ann", "UID", 77, "CO", "buy gold at spam.com",
                "CH", 2, "EID", 901L, "LI", 3, "DI", 1, "VO", true, "R", 1, "N", 4));
        rows.add(map("ID", 6, "NA", "bob", "CO", "hello"));
        // The pattern is a regular expression; each match is replaced by one asterisk per
        // character, eight here.
        state.setCensorPattern("spam\\.com");

        // The rows come in with mixed types, such as a Long and an Integer ID, and missing keys.
        List items = state.buildMailItems(rows, true, true);
        MailItem a = (MailItem) items.get(0);
        assertEquals(5L, a.id);
        assertEquals(1700000000L, a.time);
        assertEquals(77L, a.userId);
        assertEquals("buy gold at ********", a.content);
        assertEquals(2, a.channel);
        assertEquals(901L, a.reportId);
        assertEquals(3, a.plusPoints);
        assertEquals(1, a.minusPoints);
        assertTrue(a.voted);
        // R 1 gives read state 1; the second row has no R and gets 0.
        assertEquals(1, a.readState);
        // With the third flag set, the name carries the thread count N in brackets.
        assertEquals("ann (4)", a.toString());
        MailItem b = (MailItem) items.get(1);
        assertEquals("bob", b.toString());
        assertEquals(0, b.readState);

        // Channel lists without the filter keep the text and have no thread count.
        a = (MailItem) state.buildMailItems(rows, false, false).get(0);
        assertEquals("buy gold at spam.com", a.content);
        assertEquals("ann", a.toString());
    }

    @Test
    public void buildsReportRowsFromReply()
    {
        // The profile ID 10 decides the side of each report: 1 when the player attacks, 2 when the
        // player is attacked, 3 when both.
        state.profile = map("ID", 10L);
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        rows.add(map("EID", 1L, "MO", 4, "AID", 10L, "DID", 20L, "FC", "Home", "TC", "Them", "TR", 500L, "FW", 1, "TW", 1));
        rows.add(map("EID", 3L, "MO", 2, "AID", 10L, "DID", 10L, "TR", 300L));
        rows.add(map("EID", 2L, "MO", 5, "AID", 20L, "DID", 10L, "TR", 100L, "RT", 50L));

        // Report list: every row, newest (largest EID) first.
        List reports = state.buildRecords(rows, false, false);
        assertEquals(3, reports.size());
        PendingRecord first = (PendingRecord) reports.get(0);
        assertEquals(3L, first.id);
        assertEquals(3, first.side);
        assertEquals(2L, ((PendingRecord) reports.get(1)).id);

        // Fight list: attacks only (scout, rob, siege), soonest first; moves in the other tab.
        List fights = state.buildRecords(rows, true, false);
        assertEquals(2, fights.size());
        PendingRecord soonest = (PendingRecord) fights.get(0);
        assertEquals(2L, soonest.id);
        assertEquals(2, soonest.side);
        // time1 carries TR and time2 carries RT.
        assertEquals(100L, soonest.time1);
        assertEquals(50L, soonest.time2);
        PendingRecord mine = (PendingRecord) fights.get(1);
        assertEquals(1, mine.side);
        assertEquals("Home", mine.attackerCityName);
        assertEquals("Them", mine.defenderCityName);
        assertEquals(mine.fromWorld, mine.toWorld);
        // With the third flag set, only the MO 2 row is kept.
        List moves = state.buildRecords(rows, true, true);
        assertEquals(1, moves.size());
        assertEquals(3L, ((PendingRecord) moves.get(0)).id);
    }

    @Test
    public void resetClearsTheSharedInstanceInPlace()
    {
        state.active = true;
        state.upgradeCells.put(new GridPoint(1, 2), map("TIME", 1L));
        state.profile = map("ID", 3L);
        PlayerState.reset();
        // The same object is kept, so any holder of the reference sees the cleared fields.
        assertSame(state, PlayerState.getInstance());
        assertFalse(state.active);
        assertTrue(state.upgradeCells.isEmpty());
        assertNull(state.profile);
        // lastCenterX goes back to -1 and not to 0.
        assertEquals(-1, state.lastCenterX);
    }
}
