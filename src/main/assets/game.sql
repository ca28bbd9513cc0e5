-- game.db: the game's definition tables that data/DataLoader reads (building, troop, tech, city).
-- Rebuild (from src/main/assets): rm -f game.db && sqlite3 game.db < game.sql
-- name/desc hold "@name" string resources (res/values/game_text.xml); desc may carry %%v (value*100),
-- %%l (level), %%i ((int) value) and %%m (cost_mp). icon/image are drawable names. req is JSON
-- {"type_id": level}. building.pos is the city-layer cell type of the building's site (res/raw/city1..);
-- func holds the action letters: buildings u upgrade, t train, r research, l lord/city info, g garrison;
-- troops m move (reinforce, transport), a attack (rob, siege, build city), s scout/search,
-- b kept from reinforcing other players' cities.
PRAGMA user_version = 35;

CREATE TABLE building(type_id TEXT, show INTEGER, level INTEGER, name TEXT, desc TEXT, icon TEXT, image TEXT,
    req TEXT, func TEXT, pos INTEGER, count INTEGER, cost_time INTEGER, cost_gold INTEGER, cost_food INTEGER,
    add_gold INTEGER, add_food INTEGER, store_gold INTEGER, store_food INTEGER);
CREATE TABLE troop(type_id TEXT, show INTEGER, name TEXT, desc TEXT, icon TEXT, image TEXT, host TEXT, req TEXT,
    func TEXT, cost_time INTEGER, cost_gold INTEGER, cost_food INTEGER, unkeep_gold INTEGER, unkeep_food INTEGER,
    hp INTEGER, carry INTEGER, att INTEGER, def INTEGER, spd INTEGER, range INTEGER, att_type TEXT, def_type TEXT);
CREATE TABLE tech(show INTEGER, type_id TEXT, level INTEGER, name TEXT, desc TEXT, icon TEXT, host TEXT, req TEXT,
    cost_time INTEGER, cost_gold INTEGER, cost_food INTEGER, func TEXT, value REAL, cost_mp INTEGER);
CREATE TABLE city(type TEXT, level INTEGER, icon TEXT, image TEXT, color INTEGER);

-- Buildings, five levels each: type_id, show, pos, count (0 = no limit), func, cost and yield factors.
CREATE TEMP TABLE b(type_id TEXT, show INTEGER, pos INTEGER, count INTEGER, func TEXT, req TEXT,
    t INTEGER, g INTEGER, f INTEGER, ag INTEGER, af INTEGER, sg INTEGER, sf INTEGER);
INSERT INTO b VALUES
    ('castle',   1, 1, 1, 'ultg', '',          300, 200, 200,  20, 20, 1000, 1000),
    ('farm',     2, 4, 1, 'u',    'castle',     60,  60,  20,   0, 60,    0,    0),
    ('mine',     3, 5, 1, 'u',    'castle',     60,  20,  60,  50,  0,    0,    0),
    ('barracks', 4, 6, 1, 'ut',   'castle',    120, 100, 100,   0,  0,    0,    0),
    ('academy',  5, 7, 1, 'ur',   'barracks',  180, 150, 100,   0,  0,    0,    0),
    ('house',    6, 2, 0, 'u',    'castle',     90,  80,  80,  10,  0,  500,  500),
    ('tower',    7, 3, 1, 'ug',   'castle',    240, 200, 100,   0,  0,    0,    0);
WITH RECURSIVE lv(l) AS (SELECT 1 UNION ALL SELECT l + 1 FROM lv WHERE l < 5)
INSERT INTO building
SELECT type_id, show, l, '@b_' || type_id, '@b_' || type_id || '_desc', 'icon_' || type_id, 'bld_' || type_id,
       CASE WHEN req = '' THEN '{}' ELSE '{"' || req || '":' || l || '}' END, func, pos, count,
       t * l * l, g * l * l, f * l * l, ag * l, af * l, sg * l, sf * l
FROM b, lv ORDER BY show, l;

INSERT INTO troop VALUES
    ('spearman', 1, '@u_spearman', '@u_spearman_desc', 'icon_spearman', 'icon_spearman', 'barracks', '{"barracks":1}',
     'ma', 30, 20, 30, 0, 1, 50, 20, 10, 15, 10, 1, 'melee', 'melee'),
    ('archer', 2, '@u_archer', '@u_archer_desc', 'icon_archer', 'icon_archer', 'barracks', '{"barracks":2}',
     'ma', 45, 30, 25, 0, 1, 40, 15, 14, 8, 9, 3, 'range', 'melee'),
    ('cavalry', 3, '@u_cavalry', '@u_cavalry_desc', 'icon_cavalry', 'icon_cavalry', 'barracks', '{"barracks":3}',
     'ma', 90, 80, 60, 1, 2, 90, 40, 20, 12, 20, 1, 'melee', 'mounted'),
    ('scout', 4, '@u_scout', '@u_scout_desc', 'icon_scout', 'icon_scout', 'barracks', '{"barracks":1}',
     'ms', 20, 15, 10, 0, 1, 20, 5, 1, 2, 30, 1, 'melee', 'melee'),
    ('settler', 5, '@u_settler', '@u_settler_desc', 'icon_settler', 'icon_settler', 'barracks', '{"barracks":4,"castle":3}',
     'mab', 600, 1000, 1000, 1, 2, 100, 100, 0, 5, 6, 1, 'melee', 'melee'),
    ('wall', 6, '@u_wall', '@u_wall_desc', 'icon_wall', 'icon_wall', 'castle', '{"castle":1}',
     '', 120, 100, 0, 0, 0, 400, 0, 5, 40, 0, 1, 'range', 'fort');

-- Research at the academy, three levels each. func is the key that PlayerState.getThresholdValue sums
-- value under: bu_cost (building cost cut), a building type (recruit gold discount there), a troop
-- att_type/def_type (attack and defence of those troops), mov_spd (march speed), carry (loot carried).
CREATE TEMP TABLE r(type_id TEXT, show INTEGER, func TEXT, step REAL);
INSERT INTO r VALUES ('masonry', 1, 'bu_cost', 0.05), ('drill', 2, 'barracks', 0.05), ('swordplay', 3, 'melee', 0.03),
    ('archery', 4, 'range', 0.03), ('march', 5, 'mov_spd', 0.1), ('logistics', 6, 'carry', 0.1);
WITH RECURSIVE lv(l) AS (SELECT 1 UNION ALL SELECT l + 1 FROM lv WHERE l < 3)
INSERT INTO tech
SELECT show, type_id, l, '@t_' || type_id, '@t_' || type_id || '_desc', 'icon_tech_' || type_id, 'academy',
       '{"academy":' || l || '}', 200 * l * l, 100 * l * l, 100 * l * l, func, step * l, 5 * l
FROM r, lv ORDER BY show, l;

-- Looks of the places on the world map: player cities ('@' types; '' a plain city, the type that
-- getT() and the city screens take for one), alliance land, NPCs ('mon' = monster).
-- color is the ARGB name colour as a signed int.
WITH RECURSIVE lv(l) AS (SELECT 1 UNION ALL SELECT l + 1 FROM lv WHERE l < 8)
INSERT INTO city
SELECT '@user', l, 'icon_user', 'map_user', -1 FROM lv
UNION ALL SELECT '', l, 'icon_user', 'map_user', -1 FROM lv
UNION ALL SELECT '@ch', l, 'icon_ally_land', 'map_ally_land', -10496 FROM lv WHERE l <= 3
UNION ALL SELECT 'camp', l, 'icon_camp', 'map_camp', -26624 FROM lv WHERE l <= 5
UNION ALL SELECT 'mon_wolf', l, 'icon_monster', 'map_monster', -49088 FROM lv WHERE l <= 5
UNION ALL SELECT 'res_gold', l, 'icon_gold', 'map_gold', -16121 FROM lv WHERE l <= 3;
