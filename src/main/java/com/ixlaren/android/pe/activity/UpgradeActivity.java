/*
 * Shows one building's upgrade and downgrade options and any construction running on it. onCreate
 * reads BID, and loadBuilding finds the building record, caches labels and colours, wires the
 * buttons, and looks up the next-level and current-level definitions. bindBuildings then fills the
 * header, requirement lines (bindRequirements), production and capacity lines (bindStatLine) and
 * costs (bindCosts). loadConstruction runs last: if a construction exists for the building, it
 * replaces the action buttons with cancel and, for upgrades, accelerate, and starts a countdown.
 * updateTimer redraws the countdown and asks the RefreshHandler for another pass each second until
 * onDestroy cancels it.
 */
package com.ixlaren.android.pe.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.JsonMapperHolder;
import com.ixlaren.android.pe.data.PlayerState;
import com.ixlaren.android.pe.data.Troop;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 *   建筑升级
 */
public class UpgradeActivity extends MyActivity {
	/**
	 * Taken from the building record's T and L entries in loadBuilding.
	 */
	private String buildingType;
	private int level;
	// 建筑ID
	private int buildingId;
	final PlayerState gameData = PlayerState.getInstance();	
	// 升级和即将降级的建筑在界面中呈现
	Troop shownUpgrade = null;
	/**
	 * EID of the running construction, left at 0 when there is none.
	 */
	int eventId = 0;
	// 升级开始时间
	private long startTime = 0;
	/**
	 * Seconds left at startTime and the full duration, copied from TR and TT. Either may be null
	 * when the entry is missing, and updateTimer handles that.
	 */
	private Integer trainRemaining = 0;
	private Integer trainTotal = 0;

	// 升级按钮
	private Button upgradeButton;
	// 拆除按钮
	private Button downgradeButton;
	// 加速按钮
	private Button accelerateButton;
	// 取消升级按钮
	private Button cancelButton;
	// 摧毁城堡按钮
	private Button destroyButton;

	private TextView timeText = null;
	/**
	 * Holds this activity; updateTimer schedules it and onDestroy cancels it.
	 */
	private RefreshHandler timer = new RefreshHandler(this);

	// 界面显示宏常量
	private String levelLabel;
	/**
	 * These labels and colours are filled in loadBuilding before bindBuildings uses them.
	 */
	private String goldLabel;
	private String foodLabel;
	private String perHourLabel;
	private int redColor;
	private int greenColor;
	private int yellowColor;

	// 将升级和降级的建筑信息显示在界面中
	private void bindStatLine(TextView labelView, TextView contentView,
			int gold, int food, String suffix) {

		// Joins the positive amounts with a line break between them. For example, gold 120 and
		// food 0 give "120 <goldLabel><suffix> ". When both are 0, the label and content are
		// hidden.
		String content = "";
		if (gold > 0) {
			content = content + String.valueOf(gold) + " " + goldLabel + suffix
					+ " ";
		}
		if (food > 0) {
			if (gold > 0) {
				content = content + "\n";
			}
			content = content + String.valueOf(food) + " " + foodLabel + suffix
					+ " ";
		}
		if (gold > 0 || food > 0) {
			contentView.setText(content);
			labelView.setVisibility(View.VISIBLE);
			contentView.setVisibility(View.VISIBLE);
		} else {
			labelView.setVisibility(View.GONE);
			contentView.setVisibility(View.GONE);
		}
	}

	private Troop upgradeBuilding = null;
	private Troop currentBuilding = null;
	// 将升级和降级的建筑信息显示在界面中
	private void bindBuildings(Troop upgrade, Troop current) {
		// The header prefers the upgrade definition but always prints the current level field.
		Troop shown = (upgrade != null ? upgrade : current);
		if (shown != null) {
			((ImageView) findViewById(R.id.icon)).setImageBitmap(shown.bitmap);
			((TextView) findViewById(R.id.name)).setText(shown.name + " ("
					+ levelLabel + level + ")");
			((TextView) findViewById(R.id.desc)).setText(shown.desc);
		}

		// Costs are scaled by (1 - techFactor) / SB for upgrades and by (1 - techFactor) / SD for
		// downgrades. With techFactor 0.2, SB 1.0 and the SD default 2.0, the discounts are 0.8
		// and 0.4, so a gold cost of 500 shows as 400 and 200.
		double upgradeCostFactor = 0;
		// Scales production and capacity figures only, not costs.
		double benefitFactor = gameData.getDouble("RP", 1.0);
		double techFactor = gameData.getTechBonus(
				"bu_cost", 0.0);

		boolean isVisible = false;
		if (upgrade != null) {
			upgradeCostFactor = gameData.getDouble(
					"SB", 1.0);
			boolean canUpgrade = bindRequirements(
					(TextView) findViewById(R.id.req_label),
					(TextView) findViewById(R.id.req1),
					(TextView) findViewById(R.id.req2), upgrade.requirements);
			// Only the requirement check decides whether the button is enabled.
			upgradeButton.setEnabled(canUpgrade);
			bindStatLine((TextView) findViewById(R.id.pro_label_up),
					(TextView) findViewById(R.id.pro_up),
					(int) (upgrade.goldPerHour * benefitFactor),
					(int) (upgrade.foodPerHour * benefitFactor), perHourLabel);
			bindStatLine((TextView) findViewById(R.id.cap_label_up),
					(TextView) findViewById(R.id.cap_up),
					(int) (upgrade.goldCapacity * benefitFactor),
					(int) (upgrade.foodCapacity * benefitFactor), "");

			((TextView) findViewById(R.id.up_level)).setText(levelLabel + " "
					+ upgrade.level);
			// checkStock is true here, so unaffordable upgrade costs turn red.
			bindCosts((ImageView) findViewById(R.id.icon_gold_up),
					(ImageView) findViewById(R.id.icon_food_up),
					(TextView) findViewById(R.id.cost_gold_up),
					(TextView) findViewById(R.id.cost_food_up),
					(TextView) findViewById(R.id.cost_time_up), upgrade,
					(1.0 - techFactor) / upgradeCostFactor, true);

			// Remembers the upgrade definition on display.
			shownUpgrade = upgrade;
			isVisible = true;
		}

		double backFactor = 0;
		boolean isDecreaseVisible = false;
		if (current != null) {
			backFactor = gameData.getDouble(
					"SD", 2.0);

			bindStatLine((TextView) findViewById(R.id.pro_label_this),
					(TextView) findViewById(R.id.pro_this),
					(int) (current.goldPerHour * benefitFactor),
					(int) (current.foodPerHour * benefitFactor), perHourLabel);
			bindStatLine((TextView) findViewById(R.id.cap_label_this),
					(TextView) findViewById(R.id.cap_this),
					(int) (current.goldCapacity * benefitFactor),
					(int) (current.foodCapacity * benefitFactor), "");

			((TextView) findViewById(R.id.down_level)).setText(levelLabel + " "
					+ (current.level - 1));
			bindCosts((ImageView) findViewById(R.id.icon_gold_down),
					(ImageView) findViewById(R.id.icon_food_down),
					(TextView) findViewById(R.id.cost_gold_down),
					(TextView) findViewById(R.id.cost_food_down),
					(TextView) findViewById(R.id.cost_time_down), current,
					(1.0 - techFactor) / backFactor, false);
			isDecreaseVisible = true;
		}

		((TextView) findViewById(R.id.level_0)).setText(levelLabel + " " + 0);
		((TextView) findViewById(R.id.cost_time_0))
				.setText(gameData.formatTime(1));

		findViewById(R.id.upgrade).setVisibility(
				isVisible ? View.VISIBLE : View.GONE);
		findViewById(R.id.downgrade).setVisibility(
				isDecreaseVisible ? View.VISIBLE : View.GONE);
		// These buttons are hidden here; loadConstruction shows them again when a construction is
		// running.
		findViewById(R.id.btn_accelerate).setVisibility(View.GONE);
		findViewById(R.id.btn_upcancel).setVisibility(View.GONE);
		findViewById(R.id.btn_downcancel).setVisibility(View.GONE);
	}

	// 将升级和降级的建筑信息显示在界面中
	final int bindCosts(ImageView goldIcon, ImageView foodIcon,
			TextView goldText, TextView foodText, TextView timeText,
			Troop building, double discount, boolean checkStock) {
		int shortfall = 0;
		if (building == null) {
			shortfall = -1;
		} else {
			if (building.goldCost > 0) {
				int gold = (int) (building.goldCost * discount);
				String costText = String.valueOf(gold) + " ";
				if (checkStock && gold > PlayerState.getInstance().getGoldAccrued()) {
					goldText.setTextColor(redColor);
					shortfall = 1;
				} else {
					goldText.setTextColor(greenColor);
				}
				goldText.setText(costText);
			} else {
				goldIcon.setVisibility(View.GONE);
				goldText.setVisibility(View.GONE);
			}

			if (building.foodCost > 0) {
				int cost = (int) (building.foodCost * discount);
				String foodCostText = String.valueOf(cost) + " ";
				if (checkStock
						&& cost > PlayerState.getInstance().getFoodAccrued()) {
					foodText.setTextColor(redColor);
					shortfall = 2;
				} else {
					foodText.setTextColor(greenColor);
				}
				foodText.setText(foodCostText);
			} else {
				foodIcon.setVisibility(View.GONE);
				foodText.setVisibility(View.GONE);
			}
			// The build time is scaled by the same discount and truncated to whole units.
			timeText.setText(PlayerState.getInstance().formatTime(
					(long) (building.timePrice * discount)));
		}
		return shortfall;
	}

	/**
	 * Maps getCityType() to the highest level an upgrade may reach. getCityType() must return one of these keys,
	 * because any other value makes the Integer unboxing throw.
	 */
	private static final Map MAX_LEVELS = Collections.unmodifiableMap(
			new HashMap() {
				{
					put("", 10);
					put("@ct", 12);
					put("@cm", 15);
					put("@cs", 18);
					put("@cc", 20);
					put("@ch", 30);
				}
			});

	/**
	 * A missing record closes the screen. Otherwise L must be an Integer for the cast.
	 */
	private void loadBuilding(int tag) {
		Map data = gameData.findBuildingByBid(tag);
		if (null == data) {
			finish();
		} else {
			buildingType = (String) data.get("T");
			level = (Integer) (data
					.get("L"));

			levelLabel = this.getResources().getString(R.string.level);
			this.goldLabel = this.getResources().getString(R.string.gold);
			this.foodLabel = this.getResources().getString(R.string.food);
			this.perHourLabel = this.getResources().getString(
					R.string.per_hour);
			this.redColor = this.getResources().getColor(R.color.red);
			this.greenColor = this.getResources().getColor(
					R.color.green);
			this.yellowColor = this.getResources().getColor(
					R.color.yellow);

			upgradeButton = (Button) this.findViewById(R.id.btn_upgrade);
			downgradeButton = (Button) this.findViewById(R.id.btn_downgrade);
			destroyButton = (Button) this.findViewById(R.id.btn_destroy);

			// The listener fields are set by field initialisers, which run before onCreate, so
			// none is null here.
			upgradeButton.setOnClickListener(this.upgradeClick);
			downgradeButton.setOnClickListener(downgradeClick);
			destroyButton.setOnClickListener(destroyClick);

			
			// Null when no definition exists for the next level.
			upgradeBuilding = gameData.findBuilding(buildingType, (level + 1));
			// For example, a city type of @ct caps upgrades at 12, so a level-13 definition is
			// dropped below.
			int maxLevel = (Integer) MAX_LEVELS.get(gameData.getCityType());
			// The upgrade row is dropped when the next level is not shown (game.db "show") or is
			// above the cap.
			if(upgradeBuilding != null && (0 == upgradeBuilding.show || upgradeBuilding.level > maxLevel)) {
				upgradeBuilding = null;
			}
			
			// Current-level definition, used for the downgrade row.
			currentBuilding = gameData.findBuilding(buildingType, level);
			bindBuildings(upgradeBuilding, currentBuilding);						
			// This must run after bindBuildings, because bindBuildings hides the cancel and accelerate
			// buttons.
			loadConstruction(buildingId);
		}
	}

	// 显示升级条件，全部满足时返回 true
	private boolean bindRequirements(TextView labelView, TextView req1View,
			TextView req2View, String text) {

		// text is a JSON object mapping building keys to required levels. There are only two
		// slots, so a third entry indexes past the array and falls into the catch, which returns
		// false.
		TextView[] reqViews = { req1View, req2View };
		int available = 0;
		int count = 0;
		try {
			Map data = null;
			data = (Map) JsonMapperHolder.getMapper().readValue(
					text, Map.class);
			reqViews[0].setText("");
			reqViews[1].setText("");
			Iterator it = data.keySet().iterator();
			String rid;
			Integer rlev;
			Troop req;
			while (it.hasNext()) {
				rid = (String) it.next();
				// Small JSON integers come back from the mapper as Integer, which this cast relies
				// on.
				rlev = (Integer) data.get(rid);
				req = gameData.findBuilding(rid, rlev);
				if (req != null) {
					reqViews[count].setText(req.name + " (" + levelLabel + rlev
							+ ")");
				}

				// A positive countLevel marks the requirement as met and colours it green.
				if (gameData.countLevel(rid, rlev) > 0) {
					available++;
					reqViews[count].setTextColor(greenColor);
				} else {
					reqViews[count].setTextColor(redColor);
				}
				count++;
			}

			// With no requirements, the label and both lines are hidden and the method returns
			// true, since 0 >= 0.
			if (count <= 1) {
				if (count == 0) {
					labelView.setVisibility(View.GONE);
					reqViews[0].setVisibility(View.GONE);
				}
				reqViews[1].setVisibility(View.GONE);
			}
		} catch (Exception e) {
			Log.e("P", e.toString());
			e.printStackTrace();
			// Requirements that could not be checked are not met.
			return false;
		}
		// All entries must be met. For example, 1 of 2 met returns false.
		return (available >= count);
	}

	/**
	 * The building id is passed as the lookup key. FL < TL marks an upgrade, which uses the
	 * upgrade row with both cancel and accelerate; anything else uses the downgrade row with
	 * cancel only.
	 */
	private void loadConstruction(int eid) {
		Map data = gameData.findConstruction(eid);
		if (data != null) {
			eventId = (Integer) data.get("EID");
			trainRemaining = (Integer) data.get("TR");
			trainTotal = (Integer) data.get("TT");

			int fromLevel = (Integer) data.get("FL");
			int toLevel = (Integer) data.get("TL");

			if (fromLevel < toLevel) {
				timeText = (TextView) this.findViewById(R.id.cost_time_up);
				cancelButton = (Button) this.findViewById(R.id.btn_upcancel);
				cancelButton.setVisibility(View.VISIBLE);
				cancelButton.setOnClickListener(this.cancelClick);
				accelerateButton = (Button) this
						.findViewById(R.id.btn_accelerate);
				accelerateButton.setVisibility(View.VISIBLE);
				accelerateButton.setOnClickListener(this.accelerateClick);
			} else {
				timeText = (TextView) this.findViewById(R.id.cost_time_down);
				cancelButton = (Button) this.findViewById(R.id.btn_downcancel);
				cancelButton.setVisibility(View.VISIBLE);
				cancelButton.setOnClickListener(this.cancelClick);
			}
			// Yellow marks a running countdown in place of the static cost time.
			timeText.setTextColor(yellowColor);

			// constructionsTime is compared with System.currentTimeMillis() in updateTimer, so it must be in
			// milliseconds on the same clock.
			startTime = gameData.constructionsTime;
			// The per-second loop starts only while time is left.
			updateTimer(trainRemaining != null && trainRemaining > 0);
			timeText.setVisibility(View.VISIBLE);
			// While a construction runs, no new upgrade, downgrade or destroy can be started.
			upgradeButton.setVisibility(View.GONE);
			downgradeButton.setVisibility(View.GONE);
			destroyButton.setVisibility(View.GONE);
		}
	}

	// 更新剩余时间
	void updateTimer(boolean looping) {
		// remaining = TR - whole seconds elapsed since startTime. For example, TR 90 with 30,500
		// ms elapsed gives 90 - 30 = 60. A negative result leaves the text blank. With TR null, TT
		// is shown instead.
		String timeStr = "";
		if (trainRemaining != null) {
			long remaining = trainRemaining
					- ((System.currentTimeMillis() - startTime) / 1000);
			if (remaining >= 0) {
				timeStr = gameData.formatTime(remaining);
			}
		} else if (trainTotal != null) {
			timeStr = gameData.formatTime(trainTotal);
		}
		timeText.setText(timeStr);
		if (looping) {
			// Asks the handler for the next redraw after 1000 ms.
			timer.scheduleRefresh(1000);
		}
	}

	// 取消正在升级或降级的建筑
	View.OnClickListener cancelClick = new CancelBuildClickListener(this);

	/**
	 * Each listener receives this activity.
	 */
	View.OnClickListener upgradeClick = new BuildUpgradeClickListener(this);
	View.OnClickListener downgradeClick = new DowngradeClickListener(this);
	View.OnClickListener accelerateClick = new AccelerateClickListener(this);

	View.OnClickListener destroyClick = new DestroyFortressClickListener(this);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent recvIntent = this.getIntent();
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.upgrade);

		// Defaults to 0 when the intent carries no BID.
		this.buildingId = recvIntent.getIntExtra("BID", 0);

		this.loadBuilding(buildingId);

	}

	@Override
	protected void onDestroy() {
		// Cancelled before super.onDestroy so no refresh lands on a destroyed screen.
		timer.cancelRefresh();

		super.onDestroy();
	}
}
