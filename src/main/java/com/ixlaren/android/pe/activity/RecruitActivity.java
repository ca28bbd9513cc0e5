/*
 * Screen for training, or dismissing, a number of units of one troop type in the current city.
 * onCreate reads building, source, type, owned count and level from the intent; a positive N
 * switches to dismiss mode, where gold and food are halved as a refund and time is zero. It works
 * on a copy of the troop definition from PlayerState, and updateView applies tech, profile and
 * settings bonuses to show stats, prices and the largest allowed count. The count input is driven
 * by a RecruitCostWatcher, and sendTrainRequest and sendDismissRequest post OP maps through a
 * ServerConnection bound in onCreate and unbound in onDestroy. In recruit mode savedCount is
 * stored per unit type on pause and put back into the input on resume.
 */
package com.ixlaren.android.pe.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.PlayerState;
import com.ixlaren.android.pe.data.ServerConnection;
import com.ixlaren.android.pe.data.Troop;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RecruitActivity extends MyActivity
{
	private ImageView iconView;
	private TextView descView;
	private TextView healthView;
	private TextView damageView;
	private TextView armorView;
	private TextView rangeView;
	private TextView speedView;
	private TextView carryView;
	private ImageView unkeepIconView;
	private TextView unkeepView;

	TextView goldCostView;
	private TextView goldPriceView;
	private TextView goldStockView;

	TextView foodCostView;
	private TextView foodPriceView;
	private TextView foodStockView;

	private TextView maxLabelView;
	private TextView maxView;
	private TextView costLabelView;
	TextView timeCostView;
	private TextView timePriceView;

	private TextView countView;
	EditText countInput;
	private Button okButton;
	private Button maxButton;

	private ServerConnection sender;

	/**
	 * Count written to preferences under the unit type on pause and read back in onResume.
	 */
	int savedCount;
	String unitType;
	int buildingId, level;
	final PlayerState gameData = PlayerState.getInstance();
	/**
	 * In dismiss mode the owned count from the intent; in recruit mode recomputed by updateView as
	 * the most units gold and food allow.
	 */
	long count = 0;

	/**
	 * Gold and food usable for this order: accrued stock capped at recruitCap.
	 */
	private long goldLimit = 0;
	private long foodLimit = 0;

	/**
	 * Becomes false when the intent carries N greater than 0, which selects dismiss mode.
	 */
	boolean isRecruit = true;
	/**
	 * Fraction taken off both gold and food prices; 0.1 turns a cost of 100 into 90.
	 */
	double goldDiscount = 0;
	/**
	 * RU setting; upkeep is shown per batch of 1/countScale units.
	 */
	private double countScale = 1;
	/**
	 * ST setting; recruit time is divided by it in onCreate.
	 */
	private double stockFactor = 1;
	/**
	 * RECRUIT_CAP setting, default 99999999; it stays 0 in dismiss mode, so both resource limits
	 * are then 0.
	 */
	private long recruitCap = 0;

	private String sourceId;
	Troop unit;
	private RepeatNumberEditor countHelper;

	private TableRow timeRow;

	private void bindViews()
	{
		iconView = (ImageView) findViewById(R.id.icon);
		descView = (TextView) findViewById(R.id.desc);
		healthView = (TextView) findViewById(R.id.health);
		damageView = (TextView) findViewById(R.id.damage);
		armorView = (TextView) findViewById(R.id.armor);
		rangeView = (TextView) findViewById(R.id.range);
		speedView = (TextView) findViewById(R.id.speed);
		carryView = (TextView) findViewById(R.id.carry);
		unkeepIconView = (ImageView) findViewById(R.id.unkeep_icon);
		unkeepView = (TextView) findViewById(R.id.unkeep);

		goldCostView = (TextView) findViewById(R.id.gold_cost);
		goldPriceView = (TextView) findViewById(R.id.gold_price);
		goldStockView = (TextView) findViewById(R.id.gold_stock);
		foodCostView = (TextView) findViewById(R.id.food_cost);
		foodPriceView = (TextView) findViewById(R.id.food_price);
		foodStockView = (TextView) findViewById(R.id.food_stock);
		timeCostView = (TextView) findViewById(R.id.time_cost);
		timePriceView = (TextView) findViewById(R.id.time_price);
		maxView = (TextView) findViewById(R.id.max);
		countView = (TextView) findViewById(R.id.num);
		costLabelView = (TextView) findViewById(R.id.cost_label);
		maxLabelView = (TextView) findViewById(R.id.max_label);
		timeRow = (TableRow) findViewById(R.id.time_row);

		countInput = (EditText) findViewById(R.id.recruit);

		okButton = (Button) findViewById(R.id.btn_ok);
		okButton.setOnClickListener(okClickListener);

		maxButton = (Button) findViewById(R.id.btn_max);
		maxButton.setOnClickListener(maxClickListener);

		Button cancelButton = (Button) findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(cancelClickListener);

		ImageButton plusBtn = (ImageButton) findViewById(R.id.btn_plus);
		ImageButton minusBtn = (ImageButton) findViewById(R.id.btn_minus);
		// The watcher takes the plus and minus buttons and the count input, and is later limited
		// through setRange.
		countHelper = new RecruitCostWatcher(this, countInput, plusBtn, minusBtn, iconView);
	}

	final void sendTrainRequest(int bid, String unit, int num)
	{
		Map<String, Object> train = new HashMap<String, Object>();
		train.put("OP", "TN");
		train.put("CID", gameData.currentCityId);
		train.put("BID", Integer.valueOf(bid));
		train.put("T", unit);
		train.put("N", Integer.valueOf(num));
		sender.send(train);
	}

	View.OnClickListener maxClickListener = new RecruitMaxClickListener(this);

	View.OnClickListener okClickListener = new RecruitConfirmClickListener(this);

	private void updateView()
	{
		// Health scales only by the unit's own tech bonus.
		double levelRate = gameData.getTechBonus(unit.key, 0);
		// Damage adds the damage-type bonus, the unit bonus and the profile and settings
		// percentages over 100. Example: type 0.1, unit 0.05, ATT 10, ATT_ADD 5 and setting 5 give
		// 0.35, so base damage 20 shows as 27.
		double damageLevel = gameData.getTechBonus(unit.damageType, 0) + gameData.getTechBonus(unit.key, 0)
				+ (((Number) gameData.profile.get("ATT")).doubleValue() + ((Number) gameData.profile
						.get("ATT_ADD")).doubleValue() + ((Integer) gameData.settings.get("ATT")).intValue()) / 100d;
		double armorLevel = gameData.getTechBonus(unit.armorType, 0) + gameData.getTechBonus(unit.key, 0)
				+ (((Number) gameData.profile.get("DEF")).doubleValue() + ((Number) gameData.profile
						.get("DEF_ADD")).doubleValue() + ((Integer) gameData.settings.get("DEF")).intValue()) / 100d;
		// Speed has no unit-specific bonus, only the mov_spd tech plus the SPD percentages.
		double speedLevel = gameData.getTechBonus("mov_spd", 0)
				+ (((Number) gameData.profile.get("SPD")).doubleValue() + ((Number) gameData.profile.get("SPD_ADD"))
						.doubleValue()) / 100D;
		double capacityLevel = gameData.getTechBonus("carry", 0);

		String hr = getString(R.string.grid_hour);
		String perhr = getString(R.string.per_hour);

		setTitle(unit.name);

		goldLimit = Math.min(recruitCap, gameData.getGoldAccrued());
		foodLimit = Math.min(recruitCap, gameData.getFoodAccrued());

		iconView.setImageBitmap(unit.bitmap);
		descView.setText(unit.desc);
		healthView.setText(String.valueOf((int) (unit.healthBase * (levelRate + 1))));
		damageView.setText((int) (unit.damageBase * (damageLevel + 1)) + " " + gameData.resolveString(unit.damageType));
		armorView.setText((int) (unit.armorBase * (armorLevel + 1)) + " " + gameData.resolveString(unit.armorType));
		rangeView.setText(String.valueOf(unit.range));
		speedView.setText((int) (unit.speedBase * (speedLevel + 1)) + " " + hr);
		carryView.setText(String.valueOf((int) (unit.carryBase * (capacityLevel + 1))));

		// The batch size 1/countScale is abbreviated: Chinese locales show units of 10000 as w,
		// others units of 1000 as k. Example: countScale 0.0001 gives 10000, shown as 1w or 10k.
		String num = String.valueOf((int) (1 / countScale));
		Locale defLocale = Locale.getDefault();
		String lang = defLocale.getLanguage();
		if (Locale.CHINA.getLanguage().equals(lang))
		{
			if (1 / countScale >= 10000)
				num = (int) (1 / countScale / 10000) + "w";
		}
		else
		{
			if (1 / countScale >= 1000)
				num = (int) (1 / countScale / 1000) + "k";
		}

		// Food upkeep takes precedence when both are positive; with neither, the upkeep views keep
		// their layout contents.
		if (unit.unkeepFood > 0)
		{
			unkeepIconView.setImageResource(R.drawable.icon_food);
			unkeepView.setText((int) unit.unkeepFood + perhr + "/" + num);
		}
		else if (unit.unkeepGold > 0)
		{
			unkeepIconView.setImageResource(R.drawable.icon_gold);
			unkeepView.setText((int) unit.unkeepGold + perhr + "/" + num);
		}

		// goldDiscount is 0 in dismiss mode, where onCreate already halved the prices.
		goldPriceView.setText(gameData.formatNumber((long) (unit.goldCost * (1 - goldDiscount))));
		goldStockView.setText(gameData.formatNumber(goldLimit));
		foodPriceView.setText(gameData.formatNumber((long) (unit.foodCost * (1 - goldDiscount))));
		foodStockView.setText(gameData.formatNumber(foodLimit));
		// Each building level cuts time by 3%: level 5 gives 0.85 of the time already divided by
		// ST.
		timePriceView.setText(gameData.formatTime((long) (unit.timePrice * (1.0f - 0.03f * level))));

		if (isRecruit)
		{
			okButton.setText(R.string.btn_recruit);
			countInput.setHint(R.string.btn_recruit);
			// Largest count both resources cover, with a zero cost lifting that limit. Example:
			// gold limit 1000 at price 90 gives 11, food limit 500 at 50 gives 10, so count is 10;
			// the int casts truncate.
			count = Math.min(unit.goldCost > 0 ? (int) (goldLimit / (unit.goldCost * (1 - goldDiscount))) : Integer.MAX_VALUE,
					unit.foodCost > 0 ? (int) (foodLimit / (unit.foodCost * (1 - goldDiscount))) : Integer.MAX_VALUE);
		}
		else
		{
			okButton.setText(R.string.btn_dismiss);
			countInput.setHint(R.string.btn_dismiss);
			// The range first, or the editor clamps the count to the empty range.
			countHelper.setRange(0, count);
			countInput.setText(String.valueOf(count));
			costLabelView.setText(R.string.troop_refund);
			maxLabelView.setVisibility(View.GONE);
			maxView.setVisibility(View.GONE);
			// INVISIBLE keeps the time row's space so the table layout does not shift.
			timeRow.setVisibility(View.INVISIBLE);
		}

		maxView.setText(gameData.formatNumber(count));
		countView.setText(gameData.formatNumber(unit.count));
		// In recruit mode this is the only setRange call, made after count is computed.
		countHelper.setRange(0, count);
	}

	public void sendDismissRequest(String unit, int num)
	{
		Map<String, Object> dismiss = new HashMap<String, Object>();
		dismiss.put("OP", "TD");
		dismiss.put("CID", gameData.currentCityId);
		dismiss.put("T", unit);
		dismiss.put("N", Integer.valueOf(num));
		sender.send(dismiss);
	}

	View.OnClickListener cancelClickListener = new RecruitCloseListener(this);

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recruit);

		Intent intent = getIntent();
		sender = new ServerConnection(this);
		sender.bind();
		buildingId = intent.getIntExtra("BID", 0);
		sourceId = intent.getStringExtra("H");
		unitType = intent.getStringExtra("T");
		// N is the owned count to dismiss; absent or 0 keeps recruit mode.
		count = intent.getLongExtra("N", 0);
		level = intent.getIntExtra("L", 0);
		if (count > 0)
			isRecruit = false;

		// Troops are loaded before findTroop; the price changes below are made on the result of
		// copy().
		gameData.loadTroops(this);
		unit = gameData.findTroop(unitType).copy();
		if (unit != null)
		{
			countScale = gameData.getDouble("RU", 1);
			if (isRecruit)
			{
				// 兵种折扣。
				goldDiscount = gameData.getTechBonus(sourceId, 0);
				stockFactor = gameData.getDouble("ST", 1);
				recruitCap = (long) gameData.getDouble("RECRUIT_CAP", 99999999);

				// Example: ST 2 turns a time of 600 into 300.
				unit.timePrice = (long) (unit.timePrice / stockFactor);
			}
			else
			{
				// Salvage
				unit.goldCost *= 0.5f;
				unit.foodCost *= 0.5f;
				unit.timePrice = 0;
			}
		}

		// If the city has none of this troop, unit.count keeps the copied value.
		Map currentTroop = gameData.findCityTroop(unitType);

		// Views must be bound before updateView writes to them.
		bindViews();

		if (unit != null)
		{
			if (currentTroop != null)
			{
				unit.count = ((Number) currentTroop.get("N")).longValue();
			}
			updateView();
		}
	}

	@Override
	public void onDestroy()
	{
		sender.unbind();

		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Save recruit count.
		SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
		// String.valueOf turns a null unitType into the key "null" instead of failing.
		editor.putInt(String.valueOf(unitType), savedCount);
		editor.commit();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// attach runs on every resume; the connection was bound once in onCreate.
		sender.attach();

		// Dismiss mode keeps the owned count set by updateView instead of a saved value.
		if (isRecruit)
		{
			// Restore recruit count.
			savedCount = getPreferences(MODE_PRIVATE).getInt(String.valueOf(unitType), 0);
			// This runs after onCreate's updateView, so the count range is already set.
			countInput.setText(String.valueOf(savedCount));
		}
	}
}
