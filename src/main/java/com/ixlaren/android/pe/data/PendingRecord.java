package com.ixlaren.android.pe.data;

/**
 * A battle report or a march: a row of the report and fight lists (PlayerState.buildRecords) or the
 * report being read (PlayerState.setPendingRecord). Times are epoch seconds.
 */
public class PendingRecord
{
    public long id;
    public long sortKey;
    /** 0 none, 1 transport, 2 reinforce, 3 scout, 4 rob, 5 siege, 6 build city, 7 search. */
    public int actionType;
    /** 0 finished, 1 under way. */
    public int status;
    /** 0 none, 1 win, 2 lose, 3 draw. */
    public int result;
    /** The player's part: bit 1 attacker, bit 2 defender. */
    public int side;
    public int rounds;
    public int field;
    public int reviveFlags;
    public int reviveCost;
    public long time1;
    public long time2;
    /** Worlds of the two sides (FW, TW). */
    public int fromWorld;
    public int toWorld;

    public long attackerId;
    public long defenderId;
    public String attackerName;
    public String defenderName;
    public long attackerCityId;
    public long defenderCityId;
    public String attackerCityName;
    public String defenderCityName;
    public int attackerX = -1;
    public int attackerY = -1;
    public int defenderX = -1;
    public int defenderY = -1;
    /** JSON of each side's troops and of the rounds. */
    public String attackerTroops;
    public String defenderTroops;
    public String roundData;
    public long carryAmount;
    public long carryLimit;
    public long reputation;
    public int honor;
    public int attackerExp;
    public int defenderExp;
    public int speedExp;
    public String rewardDetail;

    // List row state.
    public long count;
    public int readState;
    public boolean selected;
    public String label;
    public int color;
}
