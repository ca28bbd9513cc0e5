/*
 * Applies decoded server replies to the shared PlayerState singleton and asks the UI to redraw.
 * handleResponse is the entry point. It takes the request map and the reply map and applies the
 * error, profile, city and cursor keys first. It then routes each remaining key to one setter or
 * builder, and stores the session key last. Most setters store a list or map and call ui.refresh;
 * the builders also rewrite the city and world map layers, derive deadlines for the upgrade,
 * training and construction queues, and start timers through the RequestManager.
 */
package com.ixlaren.android.pe.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ixlaren.android.pe.MainApp;
import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.AnimationFrame;
import com.ixlaren.android.pe.data.BitmapCache;
import com.ixlaren.android.pe.data.GridPoint;
import com.ixlaren.android.pe.data.Hero;
import com.ixlaren.android.pe.data.JsonMapperHolder;
import com.ixlaren.android.pe.data.MapLayer;
import com.ixlaren.android.pe.data.MapLoader;
import com.ixlaren.android.pe.data.MapSprite;
import com.ixlaren.android.pe.data.PlayerState;
import com.ixlaren.android.pe.data.Troop;
import com.ixlaren.android.pe.gcm.GcmRegistration;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class ServerMessageHandler
{
	private final Context context;

	/**
	 * Every handler writes into this singleton, so its fields hold the last value received for
	 * each reply key.
	 */
	private final PlayerState playerState;
	/**
	 * Used to reset pending requests, start queue, upgrade and battle timers, request a city load
	 * and send the exit call.
	 */
	private final RequestManager requests;
	/**
	 * Starts as a notifier with a null handler registered with MainApp, and is replaced by
	 * setHandler; every refresh, view switch, toast and alert goes through it.
	 */
	private UiNotifier ui;
	/**
	 * soundPool, vibrator and soundId stay null or 0 if the constructor's setup throws;
	 * playAlert's try then catches and logs the resulting exception.
	 */
	private SoundPool soundPool;
	private Vibrator vibrator;
	private int soundId;
	/**
	 * Its stored registration id is compared with the server's in applyPlayerState.
	 */
	private GcmRegistration gcm;

	/**
	 * The notifier and push registration helper are built first. Sound and vibrator setup run in
	 * one try, so a failure there is only logged and the handler still works, without alerts.
	 */
	public ServerMessageHandler(final RequestQueue resultQueue, final Context cx, final RequestManager requests)
	{
		playerState = PlayerState.getInstance();
		ui = null;
		soundId = 0;

		context = cx;
		this.requests = requests;
		ui = new UiNotifier(null);
		MainApp.setListener(ui);

		gcm = new GcmRegistration(cx, requests);

		try
		{
			// At most one stream plays at a time, on the notification stream; the last argument is
			// the sample-rate conversion quality.
			soundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
			soundId = soundPool.load(cx, R.raw.notify, 1);
			// a loop value of 0 plays the sound once, without looping.
			soundPool.setLoop(soundId, 0);
			vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		}
		catch (Exception e)
		{
			Log.e("P", e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Codes 10 and 11 reset pending requests and switch to a registration layout. Because neither
	 * is 20, both then fall into the else branch, so their text is still shown. A null code skips
	 * every code branch and only shows the text. Always returns true.
	 */
	private boolean handleNotification(final String displayText, final Integer msgCode, final String title)
	{
		if (msgCode != null && msgCode == 10)
		{
			requests.reset();
			ui.showView(R.layout.register, true);
		}
		if (msgCode != null && msgCode == 11)
		{
			requests.reset();
			ui.showView(R.layout.arena_register, true);
		}
		// Code 20 only opens an input prompt seeded with the text; no toast, alert or flag
		// follows.
		if (msgCode != null && msgCode == 20)
			ui.showInput(displayText, "");
		else
		{
			if (msgCode != null && msgCode == 21)
			{
				playerState.hasUnreadReport = true;
				playAlert();
			}
			if (msgCode != null && msgCode == 22)
			{
				playerState.hasUnreadMail = true;
				playAlert();
			}
			// Here the code itself is passed to showView as the view id.
			if (msgCode != null && (msgCode == 100 || msgCode == 101))
				ui.showView(msgCode, false);
			// A non-null title gives an alert, otherwise a toast. An empty title still counts as a
			// title, so handleError's plain-string case shows an alert with an empty title.
			if (displayText != null)
			{
				if (title != null)
					ui.showAlert(title, displayText);
				else
					ui.showToast(displayText);
			}
		}
		return true;
	}

	/**
	 * Labels upgrade entries and fills upgradeCells. The caller's list is modified in place under the
	 * upgradeQueue lock. itemName and hostType are declared outside the loop, so an entry whose item
	 * lookup fails reuses the previous entry's name and host type.
	 */
	private void refreshUpgradeQueue()
	{
		// The lock is held for the whole pass, so setUpgradeQueue cannot swap entries mid-loop;
		// upgradeCells is rebuilt from scratch on each call.
		synchronized (playerState.upgradeQueue)
		{
			playerState.upgradeCells.clear();

			final int itemCount = playerState.upgradeQueue.size();
			String itemName = "";
			String hostType = "";

			for (int i = 0; i < itemCount; ++i)
			{
				final Map<String, Object> current = playerState.upgradeQueue.get(i);
				// CID is read as a Number, so both Integer and Long values work. An entry whose
				// city is not in the player's list gets no NAME but still gets ICON and TIME.
				final Map<String, Object> entryCity = playerState.findCity(((Number) current.get("CID")).longValue());
				final Troop tileDesc = playerState.findTech((String) current.get("T"), (Integer) current.get("L"));

				if (tileDesc != null)
				{
					itemName = tileDesc.name;
					hostType = tileDesc.host;
				}

				if (entryCity != null)
				{
					// Entries for the shown city get a level label and are mapped to the grid cell
					// of the building whose type matches the tech's host, so the map can mark that
					// cell. Entries for other cities get the upgrading string plus that city's NA.
					if (((Number) current.get("CID")).longValue() == playerState.currentCityId)
					{
						current.put("NAME", itemName + " : Level " + current.get("L"));

						final Map<String, Object> building = playerState.findBuildingByType(hostType);
						if (building != null)
						{
							final GridPoint pt = new GridPoint(((Integer) building.get("X")), ((Integer) building.get("Y")));
							playerState.upgradeCells.put(pt, current);
						}
					}
					else
					{
						current.put("NAME", context.getString(R.string.tech_upgrading) + " (" + entryCity.get("NA") + ")");
					}
				}
				current.put("ICON", R.drawable.icon_learn);

				// TIME is set only once, so later refreshes keep the first deadline. For example,
				// TR 90 gives TIME = now + 90000 ms and starts a 90 second upgrade timer; ET
				// records when that deadline was computed.
				if ((!current.containsKey("TIME")))
				{
					current.put("TIME", System.currentTimeMillis() + (((Number) current.get("TR")).longValue()) * 1000);
					current.put("ET", System.currentTimeMillis());
					requests.startUpgradeTimer(((Number) current.get("TR")).longValue());
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private boolean handleError(final Object obj)
	{
		// A map error carries code C, title T and text D. Any other value is cast to String and
		// shown with code 0 and an empty title; a value that is neither throws on the cast, which
		// handleResponse catches and logs. Always returns false.
		Integer code = 0;
		String text;

		if (obj instanceof Map)
		{
			final Map<String, Object> payload = (Map<String, Object>) obj;
			code = (Integer) payload.get("C");
			String title = (String) payload.get("T");
			text = (String) payload.get("D");

			handleNotification(text, code, title);
		}
		else
		{
			text = (String) obj;
			handleNotification(text, 0, "");
		}

		return false;
	}

	public void playAlert()
	{
		// Both preferences default to off, so nothing plays until the user enables sound or
		// vibration.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final boolean playSound = prefs.getBoolean("PREF_NOTIFY_SOUND", false);
		final boolean vibrate = prefs.getBoolean("PREF_NOTIFY_VIBRATE", false);

		try
		{
			// Plays at full volume on both channels, priority 1, no loop, normal rate; vibration
			// lasts 500 ms.
			if (playSound)
				soundPool.play(soundId, 1, 1, 1, 0, 1f);
			if (vibrate)
				vibrator.vibrate(500);
		}
		catch (Exception e)
		{
			Log.e("P", e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Later UI calls are posted through the given Handler, and MainApp is given this notifier in
	 * place of the earlier one.
	 */
	public void setHandler(final Handler handler)
	{
		ui = new UiNotifier(handler);
		MainApp.setListener(ui);
	}

	/**
	 * Rebuilds the city layer from the building tables. currentCityId and cityBuildings are stored, and
	 * the upgrade queue is refreshed, even when no layer exists for the current level.
	 */
	public boolean updateCityMap(final long cityId, final List<Map<String, Object>> tables)
	{
		// The layer is chosen by currentLevel, which setCityInfo or setCityList must set first.
		// GCID is read from profile, so the profile must already be stored; handleResponse applies
		// CHAR before its key loop for this reason.
		final MapLoader loader = MapLoader.getInstance(context.getApplicationContext());
		final MapLayer cityLayer = loader.cityLayers.get(playerState.currentLevel);
		final long battleCityId = ((Number) playerState.profile.get("GCID")).longValue();

		playerState.currentCityId = cityId;
		// Store Cache
		playerState.cityBuildings = tables;

		if (cityLayer != null)
			synchronized (cityLayer.sprites)
			{
				// Sprites are cleared and the fixed cell-type swaps are reapplied on every call,
				// so the layer shows only the new tables.
				cityLayer.clearSprites();
				cityLayer.replaceCellType(2, -2, 0);
				cityLayer.replaceCellType(-3, 3, 0);

				// The extra swap runs only when a battle city is set and it is not the city being
				// drawn.
				if (cityId != battleCityId && battleCityId != 0)
				{
					cityLayer.replaceCellType(3, -3, 0);
				}

				for (int index = 0, count = tables.size(); index < count; ++index)
				{
					final Map<String, Object> current = tables.get(index);
					final int x = (Integer) current.get("X");
					final int y = (Integer) current.get("Y");

					// Buildings outside the layer's bounds are skipped rather than drawn; for
					// example, X equal to width is dropped.
					if (x < 0 || x >= cityLayer.width || y < 0 || y >= cityLayer.height)
						continue;

					// The level is clamped to at least 1 for the lookup, so a level-0 building
					// uses the level-1 description.
					final Troop tileDesc = playerState.findBuilding(((String) current.get("T")), Math.max(((Integer) current.get("L")), 1));

					if (tileDesc != null)
					{
						// A func containing l also rewrites cells using the building's level plus
						// one; for example, L 3 passes 4.
						if (tileDesc.func.contains("l"))
						{
							cityLayer.replaceCellType(-2, 2, (Integer) current.get("L") + 1);
						}

						// A single map bitmap gives one sprite keyed by BID. Otherwise one group
						// of cell sprites is added for each bitmap layer id of the description.
						if (tileDesc.mapBitmap != null)
							cityLayer.putSprite(x, y, new MapSprite(((Integer) current.get("BID")).intValue(),
							(String) current.get("T"), String.valueOf(current.get("L")), tileDesc.mapBitmap, x, y, null, 70), true);
						else
							for (final Integer layerId : tileDesc.bitmaps.keySet())
							{
								final Integer bindingId = (Integer) current.get("BID");
								cityLayer.addCellSprites(layerId, bindingId, (String) current.get("T"),
								String.valueOf(current.get("L")), tileDesc.bitmaps.get(layerId));
							}
						// The catalog name is written back into the table entry, which stays in
						// cityBuildings.
						current.put("NA", tileDesc.name);
					}
				}
				{
					// Generate adjacent city links
					int index = 0;
					// index ends at cityId's position in cityList, or at total if the city is
					// missing, in which case next resolves to entry 1 and prev to entry total-1.
					if (playerState.cityList != null)
					{
						for (final Map<String, Object> current : playerState.cityList)
						{
							final long id = ((Number) current.get("CID")).longValue();
							if (id == cityId)
								break;
							++index;
						}
						Map<String, Object> prevCity = null;
						Map<String, Object> nextCity = null;

						// With three cities and index 0, prev is (0+3-1)%3 = 2 and next is
						// (0+3+1)%3 = 1. With two cities only next is set, so the left link's
						// cells are reset. With one city both links are reset.
						final int total = playerState.cityList.size();
						if (total > 1)
						{
							if (total > 2)
							{
								prevCity = playerState.cityList.get((index + total - 1) % total);
							}
							nextCity = playerState.cityList.get((index + total + 1) % total);
						}

						if (prevCity != null)
							cityLayer.addCellSprites(21, ((Number) prevCity.get("CID")).longValue(), "prev", String.valueOf(prevCity.get("NA")), BitmapCache.getInstance().getBitmap("g_left", true));
						else cityLayer.replaceCellType(21, -21, 0);

						if (nextCity != null)
							cityLayer.addCellSprites(22, ((Number) nextCity.get("CID")).longValue(), "next", String.valueOf(nextCity.get("NA")),
							BitmapCache.getInstance().getBitmap("g_right", true));
						else cityLayer.replaceCellType(22, -22, 0);
					}
				}

			}

		// This runs even without a layer, because the upgrade labels and cells depend on the new
		// currentCityId.
		refreshUpgradeQueue();

		ui.refresh();
		return true;
	}

	/**
	 * The POINT key lands here; applyPlayerState also sets points from the profile's PT.
	 */
	public boolean setPointCount(final Integer intValue)
	{
		playerState.points = intValue;
		ui.refresh();
		return true;
	}

	/**
	 * Pages and their cursors are stored per tab number, so each mail tab keeps its own page.
	 */
	public boolean setMailPage(final Integer tab, final List<Map<String, Object>> list, final String cursor)
	{
		playerState.mailPages.put(tab, list);
		playerState.mailCursors.put(tab, cursor);
		ui.refresh();
		return true;
	}

	/**
	 * A list replaces groupMembers. A map replaces every entry with the same ID and is ignored while
	 * no list has been received.
	 */
	public boolean updateGroupMembers(final Object obj)
	{
		if (obj instanceof List<?>)
			playerState.groupMembers = (List<Map<String, Object>>) obj;

		if (obj instanceof Map<?, ?> && playerState.groupMembers != null)
		{
			final Map<?, ?> assignment = (Map<?, ?>) obj;
			// IDs are compared with equals, so an Integer ID and a Long ID of the same number do
			// not match and that member is not replaced.
			for (int i = 0; i < playerState.groupMembers.size(); ++i)
				if (playerState.groupMembers.get(i).get("ID").equals(assignment.get("ID")))
					playerState.groupMembers.set(i, (Map<String, Object>) assignment);
		}

		ui.refresh();
		return true;
	}

	/**
	 * handleResponse calls this last, after every other key of the reply has been applied.
	 */
	public boolean setSessionKey(final String key)
	{
		playerState.setSessionToken(key);
		return true;
	}

	/**
	 * Lists and cursors are stored per request KEY, so each ranking keeps its own page.
	 */
	public boolean setTopList(final String key, final List<Map<String, Object>> list, final String cursor)
	{
		playerState.topLists.put(key, list);
		playerState.topListCursors.put(key, cursor);
		ui.refresh();
		return true;
	}

	public boolean applyPlayerState(final String op, final Map<String, Object> profile)
	{
		// The profile is stored first, so the reads below and every later handler see the new
		// values.
		playerState.profile = profile;
		// An IN operation resets pending requests.
		if (op != null && op.equals("IN"))
			requests.reset();

		final Number cityId = (Number) profile.get("CID");

		// A missing or zero CID leaves the current city unchanged.
		if (cityId != null && cityId.longValue() != 0)
		{
			playerState.currentCityId = cityId.longValue();
		}

		Number rtv = null;

		// INV and INVCD are each stored as a count measured from timerBase, and each one resets
		// timerBase to the current time.
		if ((rtv = (Number) playerState.profile.get("INV")) != null)
		{
			playerState.timerBase = new Date();
			playerState.shieldMs = rtv.longValue();
		}

		if ((rtv = (Number) playerState.profile.get("INVCD")) != null)
		{
			playerState.timerBase = new Date();
			playerState.shieldCooldownMs = rtv.longValue();
		}
		playerState.points = (Integer) profile.get("PT");
		playerState.ownWorld = (Integer) profile.get("WO");

		playerState.startTime = System.currentTimeMillis();

		// Marks from the previous profile are dropped; a later UM key refills them.
		playerState.marks = null;

		ui.refresh();

		// Check-in with GCM Service
		// compare with server registration
		final String regId = (String) profile.get("GCM");
		// Registers again when the server has no id, the local id is empty, or the two ids differ.
		if (regId == null || gcm.getRegistrationId().length() == 0
		|| !regId.equals(gcm.getRegistrationId()))
			gcm.register();
		return true;
	}

	public boolean setFavorites(final List<Map<String, Object>> list)
	{
		playerState.favorites = list;
		ui.refresh();
		return true;
	}

	@SuppressWarnings("unchecked")
	public boolean updateTileGrid(final List<Map<String, Object>> deleteList, final List<Map<String, Object>> list)
	{
		// deleteList is the PT list from the request and list is the reply's PT list. They must
		// pair up, so a size mismatch returns false without touching the layer or refreshing.
		final MapLoader loader = MapLoader.getInstance(null);
		final MapLayer layer = loader.mainLayer;
		// shared by all tiles: keeps the last "F" value read
		int ownerCountry = 0;
		final int deleteCount = deleteList.size();
		final int added = list.size();

		if (deleteCount != added)
			return false;

		if (layer != null)
		{
			Number rtv;
			synchronized (layer.sprites)
			{
// start with deleting old sprites
				for (int index = 0; index < deleteCount; ++index)
				{
					final Map<String, Object> current = deleteList.get(index);
					final Integer world = (Integer) current.get("W");
					final int screenX = (Integer) current.get("X");
					final int screenY = (Integer) current.get("Y");
					final GridPoint pt = new GridPoint(screenX, screenY);
					// Each delete entry clears a 10 by 10 cell patch. For example, X 3 and Y 4
					// clear from column 30 to 40, starting at row offsetByType(W, 40).
					final int patchX = pt.x * 10;
					final int patchY = pt.y * 10;
					final int ny = PlayerState.offsetByType(world, patchY);
					layer.removeSpritesInRect(patchX, ny, patchX + 10, ny + 10);
				}

				for (int index2 = 0; index2 < added; ++index2)
				{
					final Map<String, Object> current2 = list.get(index2);
					if (current2.containsKey("MAP"))
					{
						// Only tiles that carry CID and have a known hero description become
						// sprites; all other tiles are skipped.
						final List<Map<String, Object>> mtiles = (List<Map<String, Object>>) current2.get("MAP");
						final int mtilesCount = mtiles.size();
						if (mtilesCount > 0)
							for (int k = 0; k < mtilesCount; ++k)
							{
								final Map<String, Object> tile = mtiles.get(k);
								final String catalogId = (String) tile.get("T");
								String displayName = (String) tile.get("NA");

								if (displayName != null && displayName.length() > 0)
								{
									// Names starting with @ are resolved to display text and
									// written back into the tile.
									if (displayName.charAt(0) == '@')
									{
										displayName = playerState.resolveString(displayName);
										tile.put("NA", displayName);
									}
								}
								else displayName = "";

								rtv = (Number) tile.get("CID");
								if (rtv != null)
								{
									final byte level = ((Integer) tile.get("L")).byteValue();

									final Hero charDesc = playerState.findHero(catalogId, level);

									if (charDesc != null)
									{
										byte state = level;

										// An empty type, or one starting with @, keeps the tile
										// name and uses state 0. Any other type hides the name and
										// uses the level as the state.
										if (charDesc.type.length() > 0 && charDesc.type.charAt(0) != '@')
										{
											displayName = "";
										}
										else
											state = 0;

										final int screenX = ((Integer) tile.get("X"));
										int screenY = ((Integer) tile.get("Y"));

										final Integer world = (Integer) tile.get("W");
										final Number uid = (Number) tile.get("UID");
										// W shifts Y through offsetByType, the same shift that the
										// delete step and setCityList apply.
										if (world != null)
										{
											screenY = PlayerState.offsetByType(world, screenY);
											// ownerCountry is shared across tiles, so a tile without
											// W is judged against the last F value read from an
											// earlier tile.
											ownerCountry = (Integer) tile.get("F");
										}
										final MapSprite sprite = new MapSprite(rtv.longValue(), catalogId, displayName, charDesc.frames, screenX, screenY, state);

										// Animated heroes start on a random frame,
										// (int)(random*1000) % size; for example 537 % 4 = 1, so
										// sprites of the same kind start out of step.
										if (charDesc.frames != null && charDesc.frames.size() > 0)
											sprite.frameIndex = (int) (Math.random() * 1000.0) % charDesc.frames.size();
										else
										{
											if (charDesc.bitmap != null)
											{
												// A static bitmap becomes a two-frame animation in
												// two cases. A UID above 100 whose F differs from
												// ownWorld alternates every 300 ms, using variant 1
												// when F is positive and 3 otherwise. Any other tile
												// with C alternates every 600 ms with variant 2. All
												// other tiles show the plain bitmap.
												if (uid != null && uid.longValue() > 100 && ownerCountry != playerState.ownWorld)
												{
													sprite.frames = new ArrayList<AnimationFrame>();
													final AnimationFrame frame1 = new AnimationFrame(300, charDesc.bitmap, 0);
													sprite.frames.add(frame1);
													final AnimationFrame frame2 = new AnimationFrame(300, charDesc.bitmap, ownerCountry > 0 ? 1 : 3);
													sprite.frames.add(frame2);
												}
												else
												{
													if (tile.containsKey("C"))
													{
														sprite.frames = new ArrayList<AnimationFrame>();
														final AnimationFrame frame1 = new AnimationFrame(600, charDesc.bitmap, 0);
														sprite.frames.add(frame1);
														final AnimationFrame frame2 = new AnimationFrame(600, charDesc.bitmap, 2);
														sprite.frames.add(frame2);
													}
													else
														sprite.bitmap = charDesc.bitmap;
												}
											}
										}

										// The whole tile map is kept on the sprite, and visibility
										// comes from isObjectShown for this state and catalog id.
										sprite.attributes = tile;
										sprite.visible = playerState.isObjectShown(state, catalogId);

										layer.putSprite(sprite.screenX, sprite.screenY, sprite, false);
									}
								}
							}
					}
				}
			}
		}
		ui.refresh();
		return true;
	}

	@SuppressWarnings("unchecked")
	public boolean setCityList(final List<Map<String, Object>> list, final boolean loadFirst)
	{
		// The caller's list is stored and changed in place: entries with W have Y replaced by the
		// offset value. loadFirst is true only for the CITY key, so CITIES just stores the list
		// and requests no load.
		playerState.cityList = list;
		Integer loadCity = 1;
		for (int index = 0, length = list.size(); index < length; ++index)
		{
			final Map<String, Object> current = list.get(index);
			final Number tnum = (Number) current.get("CID");
			final Integer world = (Integer) current.get("W");
			if (world != null)
			{
				final Integer oy = (Integer) current.get("Y");
				current.put("Y", PlayerState.offsetByType(world, oy));
			}
			// With no current city yet, the first entry becomes current and the load below passes
			// null instead of 1.
			if (playerState.currentCityId == 0)
			{
				playerState.currentCityId = tnum.longValue();
				loadCity = null;
			}

			if (playerState.currentCityId == tnum.longValue())
			{
				// The level of the entry that matches the current city later selects the city
				// layer in updateCityMap.
				playerState.currentLevel = (Integer) current.get("CL");
			}
		}

		// The first city list of a session switches to the city layout and also makes the load
		// pass null.
		if (!playerState.active)
		{
			playerState.active = true;
			ui.showView(R.layout.city, true);
			loadCity = null;
		}

		if (loadFirst)
			requests.loadCity(playerState.currentCityId, 0, loadCity);

		ui.refresh();
		return true;
	}

	/**
	 * Each report is normalised by handleBattleReport without being registered as pending. The
	 * list then replaces incomingRecords when rival is true, and compactRecords otherwise. FA
	 * passes battle as true, so its reports can start battle timers.
	 */
	public boolean applyFightList(final List<Map<String, Object>> list, final boolean rival, final boolean battle)
	{
		final int reportCount = list.size();
		if (reportCount > 0)
		{
			boolean showNotice = false;
			for (int k = 0; k < reportCount; ++k)
			{
				showNotice |= handleBattleReport(list.get(k), false, battle);
			}
		}
		if (rival)
			playerState.incomingRecords = list;
		else playerState.compactRecords = list;
		ui.refresh();
		return true;
	}

	public boolean setConfig(final Map<String, Object> map)
	{
		playerState.config = map;
		return true;
	}

	/**
	 * Handles one server reply. ERR, CHAR, RCU, RC and C are applied before the key loop, so the
	 * profile, city info and page cursor are already current when the per-key handlers run. UC is
	 * applied after the loop. The method always returns false.
	 */
	public boolean handleResponse(final Map<String, Object> request, final Map<String, Object> map)
	{
		// ERR is handled in its own try, so a malformed error still lets the rest of the reply
		// apply.
		if (map.containsKey("ERR"))
			try
			{
				handleError(map.get("ERR"));
			}
			catch (Exception e)
			{
				Log.e("P", e.toString());
				e.printStackTrace();
			}

		// CHAR, RCU, RC and C run outside any try, so a value of the wrong type here throws out of
		// handleResponse before the key loop runs.
		if (map.containsKey("CHAR"))
			applyPlayerState((String) request.get("OP"), (Map<String, Object>) map.get("CHAR"));

		if (map.containsKey("RCU"))
			setQueriedCity((Map<String, Object>) map.get("RCU"));

		if (map.containsKey("RC"))
			setCityInfo((Map<String, Object>) map.get("RC"));

		if (map.containsKey("C"))
			playerState.pageCursor = (String) map.get("C");

		// Keys run in the map's iteration order. Each key has its own try, so a failing key is
		// logged and the others still apply. Keys handled above, and unknown keys, match no
		// branch.
		for (final String key : map.keySet())
			try
			{
				if (key.equals("CFG"))
				{
					this.setConfig((Map<String, Object>) map.get(key));
				}
				else if (key.equals("BUFF"))
				{
					this.setBuffs((Map<String, Object>) map.get(key));
				}
				else if (key.equals("CITY") || key.equals("CITIES"))
				{
					this.setCityList((List<Map<String, Object>>) map.get(key), key.equals("CITY"));
				}
				else if (key.equals("FAV"))
				{
					this.setFavorites((List<Map<String, Object>>) map.get(key));
				}
				else if (key.equals("PT"))
				{
					// The request's PT list names the patches to clear and is paired index by
					// index with the reply's list.
					this.updateTileGrid((List<Map<String, Object>>) request.get(key), (List<Map<String, Object>>) map.get(key));
				}
				else if (key.equals("ZONE"))
				{
					this.setZones((List<Map<String, Object>>) map.get(key));
				}
				else if (key.equals("BU"))
				{
					// BU takes the city id from the request, not the reply.
					this.updateCityMap(((Number) request.get("CID")).longValue(), (List<Map<String, Object>>) map.get(key));
				}
				else if (key.equals("EB"))
				{
					this.setConstructions((List<Map<String, Object>>) map.get(key));
				}
				else if (key.equals("ET"))
				{
					this.updateTrainingQueue((List<Map<String, Object>>) map.get(key));
				}
				else if (key.equals("FA"))
				{
					this.applyFightList((List<Map<String, Object>>) map.get(key), false, true);
				}
				else if (key.equals("FAL"))
				{
					this.applyFightList((List<Map<String, Object>>) map.get(key), false, false);
				}
				else if (key.equals("FRL"))
				{
					this.applyFightList((List<Map<String, Object>>) map.get(key), true, false);
				}
				else if (key.equals("FI"))
				{
					// FI and FC are single reports that are registered as pending. They call
					// refresh here because handleBattleReport does not.
					this.handleBattleReport((Map<String, Object>) map.get("FI"), true, false);
					ui.refresh();
				}
				else if (key.equals("FC"))
				{
					this.handleBattleReport((Map<String, Object>) map.get("FC"), true, true);
					ui.refresh();
				}
				else if (key.equals("AR"))
				{
					this.setCityArmies((List<Map<String, Object>>) map.get(key));
				}
				else if (key.equals("MR"))
				{
					// The reply's C value is used here as the mail page's cursor. It was also stored as
					// pageCursor before the loop.
					this.setMailPage((Integer) request.get("CH"), (List<Map<String, Object>>) map.get(key), (String) map.get("C"));
				}
				else if (key.equals("TE"))
				{
					this.setTechLevels((List<Map<String, Object>>) map.get(key));
				}
				else if (key.equals("ER"))
				{
					this.setUpgradeQueue((List<Map<String, Object>>) map.get(key));
				}
				else if (key.equals("MU"))
				{
					this.setAllianceInfo((Map<String, Object>) map.get(key));
				}
				else if (key.equals("SHOP"))
				{
					this.setShopItems((List<Map<String, Object>>) map.get(key));
				}
				else if (key.equals("POINT"))
				{
					this.setPointCount((Integer) map.get(key));
				}
				else if (key.equals("TOKEN"))
				{
					this.setTokenCount((Integer) map.get(key));
				}
				else if (key.equals("TAPJOY"))
				{
					this.setTapjoyId((String) map.get(key));
				}
				else if (key.equals("ITEM"))
				{
					this.setItems((List<Map<String, Object>>) map.get(key));
				}
				else if (key.equals("TOP"))
				{
					this.setTopList((String) request.get("KEY"), (List<Map<String, Object>>) map.get(key), (String) map.get("C"));
				}
				else if (key.equals("UR"))
				{
					this.setRelations((String) map.get(key));
				}
				else if (key.equals("A_U"))
				{
					this.setUserProfile((Map<String, Object>) map.get(key));
				}
				else if (key.equals("A_R"))
				{
					this.setMarketData((Map<String, Object>) map.get(key));
				}
				else if (key.equals("A_C"))
				{
					this.setUserCities((List<Map<String, Object>>) map.get(key));
				}
				else if (key.equals("POLLS"))
				{
					this.setPolls((List<Map<String, Object>>) map.get(key));
				}
				else if (key.equals("GL"))
				{
					this.setGroupPage((List<Map<String, Object>>) map.get(key));
				}
				else if (key.equals("GM"))
				{
					this.updateGroupMembers(map.get(key));
				}
				else if (key.equals("GV"))
				{
					this.updateGroupSettings((Map<String, Object>) map.get(key));
				}
				else if (key.equals("SML"))
				{
					this.setTradeOrders((List<Map<String, Object>>) map.get(key));
				}
				else if (key.equals("SM"))
				{
					this.setStockInfo((Map<String, Object>) map.get(key));
				}
				else if (key.equals("ST"))
				{
					this.setStockList((List<Map<String, Object>>) map.get(key));
				}
				else if (key.equals("SB"))
				{
					this.setBonusData((Map<String, Object>) map.get(key));
				}
				else if (key.equals("SS"))
				{
					this.setSettings((Map<String, Object>) map.get(key));
				}
				else if (key.equals("SL"))
				{
					this.setOrderLogPage((List<Map<String, Object>>) map.get(key));
				}
				else if (key.equals("UM"))
				{
					this.setMarks((List<Map<String, Object>>) map.get(key));
				}
				else if (key.equals("FILTER"))
				{
					this.setFilter((String) map.get(key));
				}
				else if (key.equals("UT"))
				{
					this.setTroopPlaces((List<Map<String, Object>>) map.get(key));
				}
				else if (key.equals("CT"))
				{
					this.setCityTroops((List<Map<String, Object>>) map.get(key));
				}
				else if (key.equals("VA"))
				{
					this.endSession((String) map.get(key));
				}
				else if (key.equals("CHARS"))
				{
					this.setArenaAccounts((Map<String, Object>) map.get("CHARS"));
				}
			}
			catch (final Exception e)
			{
				Log.e("P", e.toString());
				e.printStackTrace();
			}

		// UC is stored last, so the session token changes only after every other key is applied.
		if (map.containsKey("UC"))
		{
			try
			{
				this.setSessionKey((String) map.get("UC"));
			}
			catch (final Exception e)
			{
				Log.e("P", e.toString());
				e.printStackTrace();
			}
		}

		return false;
	}

	/**
	 * ownerRole gets bit 1 when the profile ID is the attacker and bit 2 when it is the defender,
	 * so 3 means both. When RULE is above 0, the AIDS and DIDS lists are checked as well.
	 */
	public boolean handleBattleReport(final Map<String, Object> source, final boolean fresh, final boolean battle)
	{
		boolean showTimer = false;

		final int participantType = (int) playerState.getDouble("RULE", 0.0);
		int ownerRole = 0;

		if (playerState.profile != null)
		{
			// The comparison uses equals, so the types must match: an Integer 5 does not equal a
			// Long 5.
			if (playerState.profile.get("ID").equals(source.get("AID")))
				ownerRole |= 1;

			if (playerState.profile.get("ID").equals(source.get("DID")))
				ownerRole |= 2;

			if (participantType > 0)
			{
				final List<Long> atk = (List<Long>) source.get("AIDS");
				if (atk != null)
					if (atk.contains(playerState.profile.get("ID")))
						ownerRole |= 1;

				final List<Long> def = (List<Long>) source.get("DIDS");
				if (def != null)
					if (def.contains(playerState.profile.get("ID")))
						ownerRole |= 2;
			}
		}

		final String tc = (String) source.get("TC");
		if (tc != null && tc.length() > 0)
		{
			if (tc.charAt(0) == '@')
			{
				source.put("TC", playerState.resolveString(tc));
			}
		}

		long startTime = 0;
		long endTime = 0;

		// TR arrives as seconds left and is replaced by an absolute time in epoch seconds; for
		// example, TR 120 at 1,000,000 s stores 1,000,120. Only a battle whose MO is not 7 starts
		// a timer.
		if (source.containsKey("TR"))
		{
			final long timeLeftSecs = ((Number) source.get("TR")).longValue();
			if (battle && ((Integer) source.get("MO")) != 7)
				requests.startTimer(timeLeftSecs);
			startTime = timeLeftSecs + System.currentTimeMillis() / 1000;
			source.put("TR", startTime);

		}

		// RT is stored unchanged and becomes endTime; a positive RT makes the method return true.
		if (source.containsKey("RT"))
		{
			final long timeLeftSecs = ((Number) source.get("RT")).longValue();
			if (timeLeftSecs > 0)
				showTimer = true;
			endTime = timeLeftSecs;
			source.put("RT", endTime);
		}

		// A fresh report is copied into the pending record. Fields unboxed to primitives, such as
		// EID, RES, MO, ST, FW, TW, RO, GO, FO, REP, HON, the three experience values and FLAG,
		// must be present, or the unboxing throws.
		if (fresh)
			playerState.setPendingRecord(
			((Number) source.get("EID")).longValue(),
			((Integer) source.get("RES")).intValue(),
			((Integer) source.get("MO")).intValue(), ((Integer) source.get("ST")).intValue(), startTime, endTime,
			((Integer) source.get("FW")).intValue(), ((Integer) source.get("TW")).intValue(),
			(Number) source.get("AID"), (Number) source.get("DID"),
			(Number) source.get("FID"), (Integer) source.get("FX"), (Integer) source.get("FY"),
			(Number) source.get("TID"), (Integer) source.get("TX"), (Integer) source.get("TY"),
			(String) source.get("AT"), (String) source.get("DT"),
			((Integer) source.get("RO")).intValue(), (Integer) source.get("BF"), (String) source.get("FD"),
			((Number) source.get("GO")).longValue(), ((Number) source.get("FO")).longValue(),
			((Number) source.get("REP")).longValue(), ((Number) source.get("HON")).intValue(),
			((Number) source.get("ATT_EXP")).intValue(), ((Number) source.get("DEF_EXP")).intValue(),
			((Number) source.get("SPD_EXP")).intValue(),
			(String) source.get("RW"), (String) source.get("FU"), (String) source.get("TU"),
			(String) source.get("FC"), (String) source.get("TC"), 0,
			ownerRole, ((Integer) source.get("FLAG")).intValue(), // flag
			(Integer) source.get("COST") // cost
			);

		return showTimer;
	}

	public boolean setTokenCount(final Integer intValue)
	{
		playerState.tokenCount = intValue;
		ui.refresh();
		return true;
	}

	public boolean setTapjoyId(final String id)
	{
		playerState.tapjoyId = id;
		ui.refresh();
		return true;
	}

	/**
	 * The ZONE list is kept as radarMarkers.
	 */
	public boolean setZones(final List<Map<String, Object>> list)
	{
		playerState.radarMarkers = list;
		ui.refresh();
		return true;

	}

	/**
	 * Buffs are stored without a refresh, as are config and the session key.
	 */
	public boolean setBuffs(final Map<String, Object> map)
	{
		playerState.buffs = map;
		return true;
	}

	/**
	 * Rebuilds constructionCells from scratch. Every tile with TR starts a queue timer for the current
	 * city.
	 */
	public void setConstructions(final List<Map<String, Object>> list)
	{
		playerState.constructions = list;
		playerState.constructionsTime = System.currentTimeMillis();

		final int tileCount = list.size();

		playerState.constructionCells.clear();
		for (int index = 0; index < tileCount; ++index)
		{
			final Map<String, Object> current = list.get(index);
			final GridPoint pt = new GridPoint(((Integer) current.get("X")).intValue(), ((Integer) current.get("Y")).intValue());
			playerState.constructionCells.add(pt);

			if (current.containsKey("TR"))
			{
				// TR is cast to Integer here, while other handlers accept any Number. Each entry
				// with TR starts its own queue timer for the current city.
				final int endTime = (Integer) current.get("TR");
				requests.startQueueTimer(playerState.currentCityId, endTime);
			}
		}

		ui.refresh();
	}

	@SuppressWarnings("unchecked")
	public boolean setRelations(final String src)
	{
		// A null string leaves relations unchanged and skips the refresh. A string that fails to
		// parse is only logged, which keeps the old relations, but the refresh still runs.
		if (src != null)
		{
			try
			{
				playerState.relations = (Map<String, Object>) JsonMapperHolder.getMapper().readValue(src, Map.class);
			}
			catch (final JsonParseException e)
			{
				e.printStackTrace();
			}
			catch (final JsonMappingException e)
			{
				e.printStackTrace();
			}
			catch (final IOException e)
			{
				e.printStackTrace();
			}
			ui.refresh();
		}
		return true;
	}

	public boolean setQueriedCity(final Map<String, Object> map)
	{
		// queriedCityTime stamps arrival, just as the city, tech, upgrade and construction
		// handlers stamp theirs.
		playerState.queriedCity = map;
		playerState.queriedCityTime = System.currentTimeMillis();
		ui.refresh();
		return true;
	}

	public boolean setFilter(final String regex)
	{
		// The regex text is passed on exactly as received.
		playerState.setCensorPattern(regex);
		return true;
	}

	/**
	 * timerMap holds the last computed finish time per BID. A building's first entry finishes at
	 * now + TR seconds, and each later entry adds its own TT to the previous finish. For BID 5
	 * with TR 60 and then TT 30, TIME is now+60000 and then now+90000 ms.
	 */
	public boolean updateTrainingQueue(final List<Map<String, Object>> list)
	{
		final SortedMap<Integer, Long> timerMap = new TreeMap<Integer, Long>();
		final int itemCount = list.size();
		synchronized (playerState.trainingQueues)
		{
			playerState.trainingQueues.clear();
			playerState.trainingCells.clear();

			for (int index = 0; index < itemCount; ++index)
			{
				final Map<String, Object> current = list.get(index);
				final int bid = (Integer) current.get("BID");
				Long start = null;
				SortedMap<Number, Map<String, Object>> queue = playerState.trainingQueues.get(bid);
				final Long endTime = timerMap.get(bid);
				// queue is forced to null for a building's first entry, so a fresh TreeMap keyed
				// and sorted by EID is created.
				if (endTime == null)
				{
					start = System.currentTimeMillis() + ((Number) current.get("TR")).longValue() * 1000;
					queue = null;
				}
				else
					start = endTime + ((Integer) current.get("TT")).intValue() * 1000;

				timerMap.put(bid, start);

				final Troop tileDesc = playerState.findTroop(((String) current.get("T")));

				if (tileDesc != null)
				{
					current.put("NAME", tileDesc.name + " * " + ((Number) current.get("N")).longValue());
					current.put("ICON", R.drawable.icon_training);
				}
				current.put("TIME", start);

				if (queue == null)
				{
					queue = new TreeMap<Number, Map<String, Object>>();
					playerState.trainingQueues.put(bid, queue);
				}

				queue.put((Number) current.get("EID"), current);

				// Entries carrying TR start a queue timer and are mapped to their building's grid
				// cell.
				if (current.containsKey("TR"))
				{
					requests.startQueueTimer(playerState.currentCityId, ((Number) current.get("TR")).longValue());

					current.put("ET", System.currentTimeMillis());

					final Map<String, Object> building = playerState.findBuildingByBid(bid);
					if (building != null)
					{
						final GridPoint pt = new GridPoint(((Integer) building.get("X")), ((Integer) building.get("Y")));
						playerState.trainingCells.put(pt, current);
					}
				}

			}
		}
		ui.refresh();
		return true;
	}

	public boolean setCityInfo(final Map<String, Object> map)
	{
		playerState.currentCity = map;
		// CL also sets currentLevel, which selects the city layer.
		playerState.currentLevel = (Integer) map.get("CL");
		playerState.currentCityTime = System.currentTimeMillis();
		ui.refresh();
		return true;
	}

	public boolean endSession(final String addr)
	{
		// The VA value is passed to sendExit as received.
		requests.sendExit(addr);
		return true;
	}

	public boolean setCityArmies(final List<Map<String, Object>> list)
	{
		playerState.cityArmies = list;
		ui.refresh();
		return true;

	}

	public boolean setAllianceInfo(final Map<String, Object> m)
	{
		playerState.allianceInfo = m; // alliance info
		ui.refresh();
		return true;
	}

	public boolean setTechLevels(final List<Map<String, Object>> events)
	{
		playerState.techLevels = events; // events
		// The arrival time is stamped alongside the list.
		playerState.techLevelsTime = System.currentTimeMillis();
		ui.refresh();
		return true;
	}

	public boolean setUserProfile(final Map<String, Object> map)
	{
		playerState.userInfo = map; // user profile
		ui.refresh();
		return true;
	}

	/**
	 * The new entries have no TIME, so refreshUpgradeQueue gives each one a fresh deadline and
	 * timer. The nested lock on upgradeQueue is reentrant.
	 */
	public boolean setUpgradeQueue(final List<Map<String, Object>> list) {
		synchronized (playerState.upgradeQueue) {
			playerState.upgradeQueue.clear();
			playerState.upgradeQueue.addAll(list);
		}
		playerState.upgradeQueueTime = System.currentTimeMillis();
		refreshUpgradeQueue();
		ui.refresh();
		return true;
	}

	public boolean setMarketData(final Map<String, Object> map)
	{
		playerState.marketData = map;
		ui.refresh();
		return true;
	}

	public boolean setShopItems(final List<Map<String, Object>> list)
	{
		playerState.shopItems = list;
		ui.refresh();
		return true;
	}

	public boolean updateGroupSettings(final Map<String, Object> map)
	{
		// groupInfo is replaced before the preference check, which reads DE, BC and SO back from
		// it.
		playerState.groupInfo = map; // group info

// update local preferences if needed
		if (((String) map.get("NA")).equalsIgnoreCase((String) playerState.profile.get("GN")))
		{
			// Local preferences change only for the player's own group, matched by NA against the
			// profile's GN ignoring case.
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

			final String desc = prefs.getString("GROUP_DESC", "");
			final String broad = prefs.getString("GROUP_BROAD", "");
			final String sort = prefs.getString("GROUP_SORTORDER", "rep");

			final SharedPreferences.Editor edit = prefs.edit();

			if (!desc.equals(playerState.groupInfo.get("DE")))
			{
				edit.putString("GROUP_DESC", (String) playerState.groupInfo.get("DE"));
			}

			if (!broad.equals(playerState.groupInfo.get("BC")))
			{
				edit.putString("GROUP_BROAD", (String) playerState.groupInfo.get("BC"));
			}

			// SO 0 maps to rep and any other number to war; a missing SO leaves the stored order
			// as it is.
			final Number sortOrder = (Number) playerState.groupInfo.get("SO");
			if (sortOrder != null)
			{
				final String newSort = sortOrder.intValue() == 0 ? "rep" : "war";
				if (!sort.equals(newSort))
				{
					edit.putString("GROUP_SORTORDER", newSort);
				}
			}

			// commit writes synchronously, and only the keys that changed were put.
			edit.commit();
		}
		ui.refresh();
		return true;
	}

	public boolean setItems(final List<Map<String, Object>> list)
	{
		playerState.itemList = list;
		ui.refresh();
		return true;
	}

	public boolean setStockInfo(final Map<String, Object> map)
	{
		playerState.stockInfo = map;
		ui.refresh();
		return true;
	}

	public boolean setUserCities(final List<Map<String, Object>> list)
	{
		playerState.userCities = list;
		ui.refresh();
		return true;
	}

	public boolean setBonusData(final Map<String, Object> map)
	{
		playerState.bonusData = map;
		ui.refresh();
		return true;
	}

	public boolean setPolls(final List<Map<String, Object>> list)
	{
		playerState.polls = list;
		ui.refresh();
		return true;
	}

	public boolean setSettings(final Map<String, Object> map)
	{
		playerState.settings = map;
		ui.refresh();
		return true;
	}

	public boolean setGroupPage(final List<Map<String, Object>> list)
	{
		playerState.groupPage = list;
		ui.refresh();
		return true;
	}

	public boolean setArenaAccounts(final Map<String, Object> map)
	{
		playerState.arenaAccounts = map;
		ui.refresh();
		return true;
	}

	public boolean setTradeOrders(final List<Map<String, Object>> list)
	{
		playerState.tradeOrders = list;
		ui.refresh();
		return true;
	}

	public boolean setStockList(final List<Map<String, Object>> list)
	{
		playerState.stockList = list;
		// The flag records that a stock list has arrived at least once.
		playerState.stockListLoaded = true; // initialized
		ui.refresh();
		return true;
	}

	public boolean setOrderLogPage(final List<Map<String, Object>> list)
	{
		playerState.orderLogPage = list;
		ui.refresh();
		return true;
	}

	/**
	 * The UM list is kept in marks, which applyPlayerState clears on each new profile.
	 */
	public boolean setMarks(final List<Map<String, Object>> list)
	{
		playerState.marks = list;
		ui.refresh();
		return true;
	}

	public boolean setTroopPlaces(final List<Map<String, Object>> list)
	{
		// The UT list is kept as the caller's own list object, like the other list setters.
		playerState.troopPlaces = list;
		ui.refresh();
		return true;
	}

	public boolean setCityTroops(final List<Map<String, Object>> list)
	{
		// The CT list is stored without any per-entry processing.
		playerState.cityTroops = list;
		ui.refresh();
		return true;
	}

}
