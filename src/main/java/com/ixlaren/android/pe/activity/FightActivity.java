/*
 * Lets the player pick troop counts, gold, food and allies to send from the current city to the
 * map position given in the intent, shows the resulting costs and arrival time, and builds the
 * request map for the send. onCreate reads the target and action type, binds the server
 * connection, asks for allied troops, then refreshView rebuilds the troop list filtered by the
 * tactic code that setupActionMode chose. The class also carries a block hash over 32-bit words,
 * and buildRequest drives it through reset, update and digestInto to put a 28-byte Base64 digest
 * into the request. The hash fields are shared mutable state, so one digest must finish before
 * another starts.
 */
package com.ixlaren.android.pe.activity;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.AnimationFrame;
import com.ixlaren.android.pe.data.JsonMapperHolder;
import com.ixlaren.android.pe.data.MapLayer;
import com.ixlaren.android.pe.data.MapLoader;
import com.ixlaren.android.pe.data.MapSprite;
import com.ixlaren.android.pe.data.PlayerState;
import com.ixlaren.android.pe.data.ServerConnection;
import com.ixlaren.android.pe.data.Troop;
import com.ixlaren.android.pe.net.crypto.util.ByteConverter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Screen for sending troops from the current city to a map position.
 */
public class FightActivity extends ListActivity {
	/**
	 * Holds 64 words that transform adds one per round, indexed 0 to 63 by its round counter.
	 */
	static final int[] roundConstants;

	static {
		roundConstants = new int[64];
		roundConstants[0] = 1099636632;
		roundConstants[1] = 1916224658;
		roundConstants[2] = -1513030945;
		roundConstants[3] = -375010635;
		roundConstants[4] = 961991002;
		roundConstants[5] = 1509040882;
		roundConstants[6] = -1858109004;
		roundConstants[7] = -1171431739;
		roundConstants[8] = -939017320;
		roundConstants[9] = 562256386;
		roundConstants[10] = 338855342;
		roundConstants[11] = 1426947539;
		roundConstants[12] = 1907252340;
		roundConstants[13] = -2133941506;
		roundConstants[14] = -1697839433;
		roundConstants[15] = -761597324;
		roundConstants[16] = -459642414;
		roundConstants[17] = -273791098;
		roundConstants[18] = 265460950;
		roundConstants[19] = 336442077;
		roundConstants[20] = 485039471;
		roundConstants[21] = 1265927355;
		roundConstants[22] = 1570814413;
		roundConstants[23] = 1996064971;
		roundConstants[24] = -1740746159;
		roundConstants[25] = -1204627860;
		roundConstants[26] = -1610410024;
		roundConstants[27] = -1353089065;
		roundConstants[28] = -689960205;
		roundConstants[29] = -977825209;
		roundConstants[30] = 115041106;
		roundConstants[31] = 605624679;
		roundConstants[32] = 396823429;
		roundConstants[33] = 506073656;
		roundConstants[34] = 1276996861;
		roundConstants[35] = 1396182051;
		roundConstants[36] = 1695249236;
		roundConstants[37] = 1986726826;
		roundConstants[38] = -2100176610;
		roundConstants[39] = -1854857851;
		roundConstants[40] = -1313871694;
		roundConstants[41] = -1205115318;
		roundConstants[42] = -783644048;
		roundConstants[43] = -680701261;
		roundConstants[44] = -1030625239;
		roundConstants[45] = -963049964;
		roundConstants[46] = -200395387;
		roundConstants[47] = 543928432;
		roundConstants[48] = 699716134;
		roundConstants[49] = 775384328;
		roundConstants[50] = 390625101;
		roundConstants[51] = 882945445;
		roundConstants[52] = 959253923;
		roundConstants[53] = 1321777995;
		roundConstants[54] = 1520294735;
		roundConstants[55] = 1746825203;
		roundConstants[56] = 1955561966;
		roundConstants[57] = 2025153391;
		roundConstants[58] = -2066188252;
		roundConstants[59] = -1915289336;
		roundConstants[60] = -1867579397;
		roundConstants[61] = -1269797398;
		roundConstants[62] = -1359367177;
		roundConstants[63] = -697141007;
	}

	/**
	 * Shared player state singleton; onCreate clears its cityArmies so troop lists fall back to
	 * cityTroops until ally data is present.
	 */
	final PlayerState gameData = PlayerState.getInstance();
	ServerConnection session;
	FightRowAdapter fightAdapter = null;
	private SelectableUserAdapter allyAdapter = null;
	/**
	 * onDestroy cancels this handler's pending refresh, and refreshView schedules one with delay 0
	 * each time it runs.
	 */
	private FightRefreshHandler refresher = new FightRefreshHandler(this);
	/**
	 * Replaced on each refreshView, but filterTroops copies counts across by key so selections
	 * survive a rebuild.
	 */
	ArrayList troops;
	TextView nameView, positionView;
	RepeatNumberEditor goldInput, foodInput;
	private TextView costGoldView, costFoodView, carryView, timeView,
			arriveView;
	private Map cityInfo;
	private MapLayer mapData;
	private double carryBonus;
	/**
	 * Read from the intent extra "ACT"; it picks the title, tactic code and visible panels, and
	 * the value 2 also enables the owner check in validateTag.
	 */
	int actionType = 0;
	/**
	 * Target position.
	 */
	int targetX = -1, targetY = -1;
	/**
	 * onCreate allocates this with 4 bytes, so each time it fills, processBlock receives exactly
	 * one 32-bit word; reset and writeByte need it allocated first.
	 */
	private byte[] blockBuffer;
	MapSprite targetCity = null;
	/**
	 * Speed adjustment factor.
	 */
	private double speedFactor = 1, ruleFactor = 1;
	View.OnClickListener okListener = new FightSendClickListener(this),
			cancelListener = new FightCloseClickListener(this),
			allListener = new AssignAllClickListener(this),
			loadListener = new TroopLoadClickListener(this);

	/**
	 * Tactic filter code of the current action.
	 */
	private String actionCode;
	/**
	 * Next position in the buffer to be filled.
	 */
	private int bufferPos;
	/**
	 * Word buffer being used for the transforms.
	 */
	private int[] messageWords = new int[64];
	/**
	 * Eight chaining words that reset loads and transform adds into; digestInto outputs only the
	 * first seven, which gives 28 bytes.
	 */
	private int stateA, stateB, stateC, stateD, stateE, stateF, stateG, stateH;
	/**
	 * Bytes already hashed.
	 */
	private long totalBytes;
	/**
	 * Next position in messageWords[].
	 */
	private int wordCount;

	/**
	 * XOR of right rotations by 2, 13 and 22, each rotation written as (x >>> n | x << (32 - n)).
	 */
	private int bigSigma0(int x) {
		return (x >>> 2 | x << 30) ^ (x >>> 13 | x << 19)
				^ (x >>> 22 | x << 10);
	}

	/**
	 * XOR of right rotations by 6, 11 and 25.
	 */
	private int bigSigma1(int x) {
		return (x >>> 6 | x << 26) ^ (x >>> 11 | x << 21)
				^ (x >>> 25 | x << 7);
	}

	/**
	 * Each bit of x selects the bit from y when set and from z when clear; for example x=1100,
	 * y=1010, z=0101 gives 1000 ^ 0001 = 1001.
	 */
	private int choose(int x, int y, int z) {
		return (x & y) ^ (~x & z);
	}

	/**
	 * Returns "b" only when reinforcing (actionType 2) a city whose owner is someone other than
	 * this player, and null otherwise, meaning no restriction. For example, player 7 reinforcing a
	 * city owned by 9 gets "b", so troops whose func contains "b" are dropped.
	 */
	private String validateTag(int actionType,
								long playerId,
								Number ownerId) {
		String tagAction = null;
		if (actionType == 2
				&& ownerId != null
				&& playerId != ownerId.longValue()) {
			tagAction = "b";
		}
		return tagAction;
	}

	private ArrayList filterTroops(ArrayList oldShop, String tagAction,
			String tagRestrict) {
		ArrayList newList = new ArrayList();
		// cityArmies is tried first, and only the entry whose UID matches this player is used. If no
		// entry matches, or the entry has no "AR" list, the result stays empty. cityTroops is read
		// only when cityArmies is null.
		if (gameData.cityArmies != null) {
			for (Map item : gameData.cityArmies) {
				if (gameData.getId() == ((Number) item.get("UID")).longValue()) {
					List troopList = (List) item.get("AR");
					if (troopList != null){
						newList = buildTroops(troopList, tagAction, tagRestrict);
					}
					break;
				}
			}
		} else if (gameData.cityTroops != null) {
			newList = buildTroops(gameData.cityTroops, tagAction, tagRestrict);
		}
		// Copies each old count onto the new troop with the same key. Troops absent from the old
		// list keep the count of 0 set in buildTroops, while available always comes from the fresh
		// data.
		if (oldShop != null) {
			for (Troop newItem : (ArrayList<Troop>) newList) {
				for (Troop oldItem : (ArrayList<Troop>) oldShop) {
					if (newItem.key.equals(oldItem.key)) {
						newItem.count = oldItem.count;
						break;
					}
				}
			}
		}
		return newList;
	}

	/**
	 * Each entry's "T" names a troop type that is looked up and copied, and its "N" becomes
	 * available with count reset to 0. An entry that throws during lookup or casting is logged and
	 * skipped, and the rest are still processed.
	 */
	private ArrayList buildTroops(List troopList,
			String tagAction, String tagRestrict) {
		ArrayList newList = new ArrayList();
		int troopsLength = troopList.size();
		for (int i = 0; i < troopsLength; i++) {
			try {
				Map troopItem = (Map) troopList.get(i);
				Troop troop = gameData
						.findTroop((String) troopItem.get("T")).copy();
				if (troop != null) {
					// An empty tagAction (unknown action types) matches every troop, because
					// indexOf("") is 0.
					boolean accept = troop.func.indexOf(tagAction) != -1;
					if (tagRestrict != null && tagRestrict.length() > 0) {
						accept = accept && troop.func.indexOf(tagRestrict) == -1;
					}
					if (accept) {
						troop.count = 0;
						troop.available = ((Number) troopItem.get("N"))
								.longValue();
						newList.add(troop);
					}
				}
			} catch (Exception e) {
				Log.e("P", e.toString());
				e.printStackTrace();
			}
		}
		return newList;
	}

	/**
	 * Builds an "FN" request carrying the action, source and target ids, position, gold, food, the
	 * "AR" map of troop key to count for counts above zero, and the selected ally keys under "U".
	 * It returns null when neither troops nor allies are chosen, or when building throws.
	 */
	final Map buildRequest(int actionCode, long destUid,
			long targetId, int posX, int posY, ArrayList troops,
			int goldAmount, int foodAmount) {
		Map newRequest = new HashMap(), newData = new HashMap();
		try {
			newRequest.put("OP", "FN");
			newRequest.put("MO", actionCode);
			newRequest.put("FC", destUid);
			newRequest.put("TC", targetId);
			newRequest.put("X", posX);
			newRequest.put("Y", posY);
			newRequest.put("GO", goldAmount);
			newRequest.put("FO", foodAmount);
			Troop troop;
			for (int i = 0; i < troops.size(); i++) {
				troop = (Troop) troops.get(i);
				if (troop.count > 0) {
					newData.put(troop.key, troop.count);
				}
			}
			newRequest.put("AR", newData);
			newRequest.put("U", allyAdapter.getSelected().keySet());
			if (newData.size() == 0 && allyAdapter.getSelected().size() == 0) {
				// Neither troops nor allies to send.
				return null;
			}
		} catch (Exception e) {
			Log.e("P", e.toString());
			e.printStackTrace();
			return null;
		}
		// Hashes the JSON of the troop map, then the time shifted right by 4 (1600 ms becomes
		// 100), then the session token. If serializing or encoding throws IOException, the request
		// is returned without DI and DK.
		try {
			final Date ts = new Date();
			String check = JsonMapperHolder.getMapper().writeValueAsString(newData);
			// Clears any leftover hash state so that only this message is digested.
			reset();
			String unhashed = check + (ts.getTime() >> 4) + gameData.sessionToken;
			byte buffer[] = unhashed.getBytes("UTF-8");
			update(buffer, 0, unhashed.length());
			byte[] result = new byte[getOutputSize()];
			digestInto(result, 0);
			newRequest.put("DI",
					new String(
						org.apache.commons.codec.binary.Base64.encodeBase64(result), "ISO-8859-1"));
			// Time times 1024 plus a random value from 0 to 999; the random part stays below 1024,
			// so shifting right by 10 recovers the time.
			newRequest.put("DK",
					(ts.getTime() << 10) + new Random().nextInt(1000));
		} catch (IOException e) {
		}
		return newRequest;
	}

	/**
	 * Each result bit is the value held by at least two of the three input bits.
	 */
	private int majority(int x, int y, int z) {
		return (x & y) ^ (x & z) ^ (y & z);
	}

	/**
	 * Rotations by 7 and 18 plus a plain shift by 3, whose bits are discarded rather than rotated.
	 */
	private int smallSigma0(int x) {
		return (x >>> 7 | x << 25) ^ (x >>> 18 | x << 14) ^ (x >>> 3);
	}

	/**
	 * Rotations by 17 and 19 plus a plain shift by 10.
	 */
	private int smallSigma1(int x) {
		return (x >>> 17 | x << 15) ^ (x >>> 19 | x << 13) ^ (x >>> 10);
	}

	/**
	 * Refresh row content.
	 */
	private void refreshView() {
		// Runs from onCreate and on every focus gain. It recomputes the restriction, refilters
		// troops keeping their counts, creates new troop and ally adapters, and computes the
		// distance from the home city to the target.
		String tagRestrict = null;
		if (targetCity != null && targetCity.attributes != null) {
			Number owner = (Number) targetCity.attributes.get("UID");
			tagRestrict = validateTag(actionType, gameData.getId(), owner);
		}
		troops = filterTroops(troops, actionCode, tagRestrict);
		fightAdapter = new FightRowAdapter(this, troops);
		ListView listView = getListView();
		if (listView != null) {
			listView.setAdapter(fightAdapter);
		}
		// Requires cityInfo, set by setupActionMode, to be non-null and to hold Integer values
		// under X and Y.
		fightAdapter.computeDistance(((Integer) cityInfo.get("X")).intValue(),
				((Integer) cityInfo.get("Y")).intValue(), targetX, targetY);
		allyAdapter = new SelectableUserAdapter(this);
		ListView allyList = (ListView) findViewById(R.id.ally);
		if (allyList != null) {
			allyList.setAdapter(allyAdapter);
		}
		refresher.scheduleRefresh(0);
	}

	/**
	 * Setup the troop view according to the tactic code.
	 *
	 * @return tactic filter code.
	 */
	private String setupActionMode() {
		// Maps the action type to a tactic code: "m" for 2 and 1, "a" for 4, 5 and 6, "s" for 3
		// and 7, and "" otherwise. If no city is found, it returns "" and leaves the title and
		// panels unchanged.
		String tacticCode = "";
		cityInfo = gameData.findCity(0);
		View carry = findViewById(R.id.carry), info = findViewById(R.id.info), ally = findViewById(R.id.ally);
		if (cityInfo != null) {
			// Disable those items that have no real use for certain moves
			String title = "";
			switch (actionType) {
			case 2:
				title = getString(R.string.btn_reinforce);
				tacticCode = "m";
				carry.setVisibility(View.GONE);
				ally.setVisibility(View.VISIBLE);
				break;
			case 1:
				title = getString(R.string.btn_transport);
				tacticCode = "m";
				break;
			case 4:
				title = getString(R.string.btn_rob);
				tacticCode = "a";
				carry.setVisibility(View.GONE);
				ally.setVisibility(View.VISIBLE);
				break;
			case 5:
				title = getString(R.string.btn_siege);
				tacticCode = "a";
				carry.setVisibility(View.GONE);
				ally.setVisibility(View.VISIBLE);
				break;
			case 6:
				title = getString(R.string.btn_build_city);
				tacticCode = "a";
				carry.setVisibility(View.GONE);
				break;
			case 3:
				title = getString(R.string.btn_scout);
				tacticCode = "s";
				carry.setVisibility(View.GONE);
				break;
			case 7:
				title = getString(R.string.btn_search);
				tacticCode = "s";
				info.setVisibility(View.VISIBLE);
				carry.setVisibility(View.GONE);
				break;
			default:
				break;
			}
			setTitle(title + " (" + getString(R.string.from)
					+ cityInfo.get("NA") + ")");
		}
		return tacticCode;
	}

	/**
	 * Describe the current set of troops and selected allies.
	 *
	 * @param troops
	 *            selected troops.
	 * @return a descriptive text, each troop per line.
	 */
	public String describeTroops(ArrayList troops) {
		// Produces one "name * count" line per troop with a positive count, a blank line, then one
		// "ON : N" line per selected ally. It needs allyAdapter, which refreshView creates.
		String troopInfo = "";
		Troop troop;
		for (int i = 0; i < troops.size(); i++) {
			troop = (Troop) troops.get(i);
			if (troop.count > 0) {
				troopInfo += troop.name + " * "
						+ gameData.formatNumber(troop.count) + "\n";
			}
		}
		troopInfo += "\n";
		for (Map user : (Collection<Map>) allyAdapter.getSelected().values()) {
			troopInfo += user.get("ON") + " : "
					+ gameData.formatNumber(((Number) user.get("N")).longValue())
					+ "\n";
		}
		return troopInfo;
	}

	/**
	 * Refresh selection totals.
	 */
	void updateCosts() {
		if (fightAdapter != null) {
			// Travel time is divided by the speed factor (3600 s with SF 2 gives 1800 s), and
			// costs are multiplied by the rule factor.
			final long timeSeconds = (long) (fightAdapter.getTravelTime() / speedFactor);
			Date arriveTime = new Date();
			costGoldView.setText(String.valueOf((long) (fightAdapter.getTotalGoldCost() * ruleFactor)));
			costFoodView.setText(String.valueOf((long) (fightAdapter.getTotalFoodCost() * ruleFactor)));
			// Carry is scaled by 1 plus the tech bonus; for example, 1000 with a bonus of 0.25
			// gives 1250.
			carryView.setText(String.valueOf((long) (fightAdapter.getTotalCarry() * (1 + carryBonus))));
			timeView.setText(gameData.formatTime(timeSeconds));
			// Arrival is now plus the travel seconds converted to milliseconds.
			arriveTime.setTime(timeSeconds * 1000 + System.currentTimeMillis());
			arriveView.setText(DateFormat
					.format("yyyy-MM-dd kk:mm:ss", arriveTime));
		}
	}

	/**
	 * Hash a single byte in one call.
	 */
	public void writeByte(byte singleByte) {
		// When the fourth byte arrives, the buffer is flushed as one word. totalBytes counts every
		// byte so that finishDigest can write the length.
		blockBuffer[bufferPos++] = singleByte;
		if (bufferPos == blockBuffer.length) {
			processBlock(blockBuffer, 0);
			bufferPos = 0;
		}
		totalBytes++;
	}

	/**
	 * Write the total bit count in the last pad slots.
	 */
	protected void writeLength(long bitLength) {
		// Words 14 and 15 are reserved for the length, so a block already holding 15 words is
		// compressed first. For example, a 56-byte message fills 14 words, then the pad byte and
		// zeros make word 15, which forces an extra block.
		if (wordCount > (16 - 2)) {
			transform();
		}
		// The 64-bit bit count is stored high word first, then low word.
		messageWords[14] = (int) (bitLength >>> 32);
		messageWords[15] = (int) (bitLength & 0xffffffff);
	}

	/**
	 * Sends a "QT" query for allied troops of the given city, filtered by the tactic code;
	 * onCreate sends it before the first refreshView.
	 */
	public void sendAllyRequest(long cityId, String actionCode) {
		Map newRequest = new HashMap();
		newRequest.put("OP", "QT");
		newRequest.put("CID", cityId);
		newRequest.put("ALLY", true);
		newRequest.put("FUNC", actionCode);
		session.send(newRequest);
	}

	/**
	 * Process the next word.
	 *
	 * @param buffer
	 *            buffer containing the message bytes.
	 * @param offset
	 *            start of the message bytes.
	 */
	protected void processBlock(byte[] buffer, int offset) {
		/* Start of block. */
		messageWords[wordCount] = ((int) buffer[offset] << 24)
				| (((int) buffer[++offset] & 0xff) << 16)
				| (((int) buffer[++offset] & 0xff) << 8)
				| ((int) buffer[++offset] & 0xff);
		// The four bytes are packed high byte first; the first byte is not masked, but its
		// sign-extended bits shift out under << 24. The sixteenth word triggers transform, which
		// resets wordCount.
		if (++wordCount == 16) {
			/* Full block complete. */
			transform();
		}
	}

	/**
	 * Hash a range of bytes.
	 */
	public void update(byte[] buffer, int offset, int length) {
		/* Get finishing slop space out of the way. */
		while ((bufferPos != 0) && (length > 0)) {
			// Feeds single bytes until the partial word is complete, so that later calls start on
			// a word boundary.
			writeByte(buffer[offset++]);
			length--;
		}
		/* Process complete blocks. */
		while (length > blockBuffer.length) {
			// The test is strictly greater, so a final exact 4 bytes go through writeByte instead;
			// totalBytes ends the same either way.
			processBlock(buffer, offset);
			offset += blockBuffer.length;
			length -= blockBuffer.length;
			totalBytes += blockBuffer.length;
		}
		/* Currently at an even boundary. */
		while (length > 0) {
			writeByte(buffer[offset++]);
			length--;
		}
	}

	public int getOutputSize() {
		// 28 bytes, matching the seven state words written by digestInto.
		return 28;
	}

	/**
	 * Result is 224 bits.
	 */
	public int digestInto(byte[] result, int offset) {
		// Pads and compresses the last block, writes stateA to stateG at 4-byte steps, then
		// resets. A digest therefore cannot be read twice, and the object is ready for a new
		// message.
		finishDigest();
		ByteConverter.intToBytes(stateA, result, offset);
		ByteConverter.intToBytes(stateB, result, offset + 4);
		ByteConverter.intToBytes(stateC, result, offset + 8);
		ByteConverter.intToBytes(stateD, result, offset + 12);
		ByteConverter.intToBytes(stateE, result, offset + 16);
		ByteConverter.intToBytes(stateF, result, offset + 20);
		ByteConverter.intToBytes(stateG, result, offset + 24);
		reset();
		return 28;
	}

	/**
	 * Save current troop selection to shared preferences.
	 *
	 * @param troops
	 *            selected troops.
	 * @return effective troop selection's json string.
	 */
	public String saveTroopSet(ArrayList troops) {
		// Stores key-to-count pairs for positive counts as JSON under PREF_TROOP_SET in this
		// activity's private preferences. If serialization throws IOException, nothing is saved
		// and null is returned.
		Map newData = new HashMap();
		Troop troop;
		for (Iterator itr = troops.iterator(); itr.hasNext();) {
			troop = (Troop) itr.next();
			if (troop.count > 0) {
				newData.put(troop.key, troop.count);
			}
		}
		String selection = null;
		try {
			selection = JsonMapperHolder.getMapper().writeValueAsString(newData);
			SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("PREF_TROOP_SET", selection);
			editor.commit();
		} catch (IOException e) {
		}
		return selection;
	}

	/**
	 * Reset the chaining variables to the iv values.
	 */
	public void reset() {
		/* Reset the rest of the counters. */
		totalBytes = 0;
		// Zeroes the byte buffer, counters and word buffer, and reloads the eight initial state
		// words so that the next update starts a fresh digest.
		bufferPos = 0;
		for (int i = 0; i < blockBuffer.length; i++) {
			blockBuffer[i] = 0;
		}
		stateA = -1056596264;
		stateB = 914150663;
		stateC = 812702999;
		stateD = -150054599;
		stateE = -4191439;
		stateF = 1750603025;
		stateG = 1694076839;
		stateH = -1090891868;
		wordCount = 0;
		for (int i = 0; i != messageWords.length; i++) {
			messageWords[i] = 0;
		}
	}

	/**
	 * Load selection from shared preferences.
	 *
	 * @param troops
	 *            troop list.
	 * @return true if the entire selection is still valid.
	 */
	public boolean loadTroopSet(ArrayList troops) {
		// Overwrites every troop's count with its saved value or 0, even when the saved value
		// exceeds what is available. It returns true only when each saved entry matched a troop
		// with enough available; for example, saved {A:5, B:3} with B available 2 gives 1 of 2 and
		// false. On IOException from parsing, counts are untouched and true is returned.
		boolean fullySelected = true;
		Number value;
		try {
			SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
			String selection = preferences.getString(
					"PREF_TROOP_SET", "[]");
			Map data = (Map) JsonMapperHolder.getMapper().readValue(
					selection, Map.class);
			Troop troop;
			int selectionCount = 0;
			for (Iterator spinnerItr = troops.iterator(); spinnerItr.hasNext();) {
				troop = (Troop) spinnerItr.next();
				value = (Number) data.get(troop.key);
				troop.count = value != null ? value.longValue() : 0;
				if (troop.count > 0 && troop.available >= troop.count) {
					selectionCount++;
				}
			}
			fullySelected = selectionCount == data.size();
		} catch (IOException e) {
		}
		return fullySelected;
	}

	/**
	 * Compress the current word block into the state.
	 */
	protected void transform() {
		/* Fill the rest of the message list */
		for (int j = 16; j <= 63; j++) {
			// Expands the 16 input words to 64, each derived from the words 2, 7, 15 and 16 places
			// earlier.
			messageWords[j] = smallSigma1(messageWords[j - 2])
					+ messageWords[j - 7]
					+ smallSigma0(messageWords[j - 15]) + messageWords[j - 16];
		}
		/* Initialize the chaining variables */
		int aa = stateA, bb = stateB, cc = stateC, dd = stateD, ee = stateE,
				ff = stateF, gg = stateG, hh = stateH;
		/* Mangle the rest. */
		int index = 0;
		// Eight passes of eight unrolled rounds give 64 rounds. Instead of shifting values, the
		// roles of the eight working variables rotate between rounds.
		for (int i = 0; i < 8; i++) {
			hh += bigSigma1(ee) + choose(ee, ff, gg) + roundConstants[index]
					+ messageWords[index];
			dd += hh;
			hh += bigSigma0(aa) + majority(aa, bb, cc);
			index++;
			gg += bigSigma1(dd) + choose(dd, ee, ff) + roundConstants[index]
					+ messageWords[index];
			cc += gg;
			gg += bigSigma0(hh) + majority(hh, aa, bb);
			index++;
			ff += bigSigma1(cc) + choose(cc, dd, ee) + roundConstants[index]
					+ messageWords[index];
			bb += ff;
			ff += bigSigma0(gg) + majority(gg, hh, aa);
			index++;
			ee += bigSigma1(bb) + choose(bb, cc, dd) + roundConstants[index]
					+ messageWords[index];
			aa += ee;
			ee += bigSigma0(ff) + majority(ff, gg, hh);
			index++;
			dd += bigSigma1(aa) + choose(aa, bb, cc) + roundConstants[index]
					+ messageWords[index];
			hh += dd;
			dd += bigSigma0(ee) + majority(ee, ff, gg);
			index++;
			cc += bigSigma1(hh) + choose(hh, aa, bb) + roundConstants[index]
					+ messageWords[index];
			gg += cc;
			cc += bigSigma0(dd) + majority(dd, ee, ff);
			index++;
			bb += bigSigma1(gg) + choose(gg, hh, aa) + roundConstants[index]
					+ messageWords[index];
			ff += bb;
			bb += bigSigma0(cc) + majority(cc, dd, ee);
			index++;
			aa += bigSigma1(ff) + choose(ff, gg, hh) + roundConstants[index]
					+ messageWords[index];
			ee += aa;
			aa += bigSigma0(bb) + majority(bb, cc, dd);
			index++;
		}
		/* Incorporate into current state */
		stateA += aa;
		stateB += bb;
		stateC += cc;
		stateD += dd;
		stateE += ee;
		stateF += ff;
		stateG += gg;
		stateH += hh;
		/* Start over with new word buffer. */
		wordCount = 0;
		// Only the first 16 words are cleared, because words 16 to 63 are fully rewritten by the
		// next expansion.
		for (int i = 0; i < 16; i++) {
			messageWords[i] = 0;
		}
	}

	/**
	 * Apply final padding to the message (not Activity.finish, which closes the screen).
	 */
	public void finishDigest() {
		// The bit length is taken before the pad byte is counted; for example, 5 bytes gives 40,
		// then the 0x80 byte and two zeros complete the second word.
		long bitLength = totalBytes << 3;
		/* Add the pad bit and 0. */
		writeByte((byte) 128);
		while (bufferPos != 0) {
			writeByte((byte) 0);
		}
		writeLength(bitLength);
		transform();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The hash buffer is allocated and reset before anything else so that buildRequest can
		// digest at any time.
		blockBuffer = new byte[4];
		bufferPos = 0;
		reset();
		super.onCreate(savedInstanceState);
		session = new ServerConnection(this);
		session.bind();
		setContentView(R.layout.fight);
		Intent intent = getIntent();
		// Coordinates default to -1 when absent, and refreshView passes them to the distance
		// computation.
		targetX = intent.getIntExtra("X", -1);
		targetY = intent.getIntExtra("Y", -1);
		actionType = intent.getIntExtra("ACT", 0);
		findViewById(R.id.btn_ok).setOnClickListener(okListener);
		findViewById(R.id.btn_cancel)
				.setOnClickListener(cancelListener);
		findViewById(R.id.btn_all).setOnClickListener(allListener);
		findViewById(R.id.btn_load).setOnClickListener(loadListener);
		goldInput = new RepeatNumberEditor((EditText) findViewById(R.id.gold),
				(Button) findViewById(R.id.btn_gold_plus),
				(Button) findViewById(R.id.btn_gold_minus), null);
		// Gold and food inputs are bounded by the amounts the player has accrued, and those limits
		// are also displayed.
		goldInput.setRange(0, gameData.getGoldAccrued());
		foodInput = new RepeatNumberEditor((EditText) findViewById(R.id.food),
				(Button) findViewById(R.id.btn_food_plus),
				(Button) findViewById(R.id.btn_food_minus), null);
		foodInput.setRange(0, gameData.getFoodAccrued());
		((TextView) findViewById(R.id.gold_max)).setText(String
				.valueOf(gameData.getGoldAccrued()));
		((TextView) findViewById(R.id.food_max)).setText(String
				.valueOf(gameData.getFoodAccrued()));
		costGoldView = (TextView) findViewById(R.id.cost_gold);
		costFoodView = (TextView) findViewById(R.id.cost_food);
		carryView = (TextView) findViewById(R.id.can_carry);
		timeView = (TextView) findViewById(R.id.cost_time);
		arriveView = (TextView) findViewById(R.id.arrive_time);
		carryBonus = gameData.getTechBonus("carry", 0);
		// Adjust the speed according to global factor
		speedFactor = gameData.getDouble("SF", 1);
		// Adjust costs according to rule factor
		ruleFactor = gameData.getDouble("RU", 1);
		String coords = "(" + targetX + "," + targetY + ")";
		ImageView cityView = (ImageView) findViewById(R.id.photo);
		nameView = (TextView) findViewById(R.id.name);
		mapData = MapLoader.getInstance(null).mainLayer;
		// Shows the target sprite's name and its first animation frame, or its bitmap if it has no
		// frames; an empty position hides the name and shows a background tile.
		targetCity = mapData
				.getSprite(targetX, targetY);
		if (targetCity != null && targetCity.attributes != null) {
			nameView.setText((String) targetCity.attributes.get("NA"));
			if (targetCity.frames != null && targetCity.frames.size() > 0) {
				cityView.setImageBitmap(((AnimationFrame) targetCity.frames
						.get(0)).bitmap);
			} else if (targetCity.bitmap != null) {
				cityView.setImageBitmap(targetCity.bitmap);
			}
		} else {
			nameView.setVisibility(View.GONE);
			cityView.setImageResource(R.drawable.bg_tile);
		}
		positionView = (TextView) findViewById(R.id.pos);
		positionView.setText(coords);
		// Reset troop shop status
		gameData.cityArmies = null;
		// Must run before refreshView, because it sets cityInfo and the tactic code that
		// refreshView reads.
		actionCode = setupActionMode();
		sendAllyRequest(gameData.currentCityId, actionCode);
		refreshView();
	}

	@Override
	public void onDestroy() {
		// Unbinds the connection and cancels any refresh still queued.
		session.unbind();
		refresher.cancelRefresh();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reattaches the connection that onCreate bound, on every resume.
		session.attach();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Every focus gain rebuilds both lists; troop counts survive through filterTroops.
		if (hasFocus) {
			if (gameData.getDouble("RULE", 0) > 0) {
			}
			// Only refresh current view when gaining focus.
			refreshView();
		}
	}
}
