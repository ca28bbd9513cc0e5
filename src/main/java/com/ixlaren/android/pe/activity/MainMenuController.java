/*
 * Connects the main menu's buttons, sliding panels, radar and status labels to the shared
 * PlayerState and to one listener object per button. The constructor looks up every view from the
 * activity passed as context, so it must run after that activity's layout is set.
 * bindClickListeners then attaches the listeners and closes the panels. refreshStatus and the two
 * handlers keep indicator views in step with player data; opening a panel starts the once-a-second
 * clock and closing one stops it. The back key closes panels first, then either passes through in
 * world view or asks to quit.
 */
package com.ixlaren.android.pe.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnLongClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.PlayerState;
import com.ixlaren.android.pe.widget.Panel;
import com.ixlaren.android.pe.widget.Panel.OnPanelListener;
import com.ixlaren.android.pe.widget.Radar;

import java.util.List;
import java.util.Map;

public class MainMenuController implements OnKeyListener, OnPanelListener {
	/**
	 * Shared singleton that the handlers and listeners read through this package-visible field.
	 */
	final PlayerState playerData = PlayerState.getInstance();

	Context context;

	/**
	 * Chooses which view-switch button is hidden, whether the back key passes through, and whether
	 * a long press on the place button recentres the map.
	 */
	boolean isWorldView = false; 
	
	Button worldViewButton;
	Button cityViewButton;
	private Button msgFastButton;
	private Button reportFastButton;
	
	private Panel topPanel;
	private Panel bottomPanel;
	
	private Radar radar = null;
	
	TileView tileView;

	/**
	 * Index 0 holds gold and index 1 food, the same order in every label array here.
	 */
	TextView[] stockTexts = new TextView[2];
	private TextView[] capacityTexts = new TextView[2];
	private TextView[] productionTexts = new TextView[2];
	private TextView[] extraTexts = new TextView[2];
	private TextView[] unkeepTexts = new TextView[2];
	private TextView[] growthTexts = new TextView[2];
	
	TextView timeText = null;
	
	/**
	 * Each handler uses a no-argument Handler constructor, so it binds to the looper of the thread
	 * that builds this controller.
	 */
	private ClockHandler clockHandler = new ClockHandler(this); 
	private ShieldStatusHandler shieldHandler = new ShieldStatusHandler(this); 
	
	ImageView invinceIcon;
	TextView invinceTime;
	private View invinceLayout;
	
	private Button placeButton;
	private Button charButton;
	private Button reportButton;

	private Button shopButton;

	private TableRow adminRow;
	private Button adminButton;
	
	private Button allyButton;
	private Button msgButton;
	private Button topButton;
	private Button friendButton;
	private Button helpButton;
	
	/**
	 * Listener objects are made once per controller; the mail and report listeners are each shared
	 * by the normal and the fast button.
	 */
	OnClickListener placeClickListener = new PlaceTabClickListener(this);
	OnLongClickListener worldLongClickListener = new WorldLongClickListener(this);
	OnClickListener worldClickListener = new WorldClickListener(this);
	OnClickListener cityClickListener = new CityTabClickListener(this);
	OnClickListener charClickListener = new CharTabClickListener(this);
	OnClickListener reportClickListener = new ReportTabClickListener(this);
	OnClickListener groupClickListener = new GroupTabClickListener(this);
	OnClickListener mailClickListener = new MailTabClickListener(this);
	OnClickListener topClickListener = new TopTabClickListener(this);
	OnClickListener friendClickListener = new FriendTabClickListener(this);
	OnClickListener helpClickListener = new HelpTabClickListener(this);
	OnClickListener shopClickListener = new ShopTabClickListener(this);
	OnClickListener adminClickListener = new AdminTabClickListener(this);
	
	/**
	 * The context must be an Activity whose content already holds every id looked up below,
	 * because the constructor calls methods on the panels, the view buttons and tileView right
	 * away.
	 */
	public MainMenuController(Context context, boolean isWorldView, TileView tileView) {
		this.context = context;
		this.isWorldView = isWorldView;
		this.tileView = tileView;

		// Controls
		this.placeButton = (Button) ((Activity)this.context).findViewById(R.id.btn_place);
		this.worldViewButton = (Button) ((Activity)this.context).findViewById(R.id.btn_worldview);
		this.cityViewButton = (Button) ((Activity)this.context).findViewById(R.id.btn_cityview);
		this.charButton = (Button) ((Activity)this.context).findViewById(R.id.btn_char);
		this.reportButton = (Button) ((Activity)this.context).findViewById(R.id.btn_report);
		this.allyButton = (Button) ((Activity)this.context).findViewById(R.id.btn_ally);
		this.msgButton = (Button) ((Activity)this.context).findViewById(R.id.btn_msg);
		this.topButton = (Button) ((Activity)this.context).findViewById(R.id.btn_top);
		this.friendButton = (Button) ((Activity)this.context).findViewById(R.id.btn_friend);
		this.helpButton = (Button) ((Activity)this.context).findViewById(R.id.btn_help);
		this.shopButton = (Button) ((Activity)this.context).findViewById(R.id.btn_shop);
		this.msgFastButton = (Button) ((Activity)this.context).findViewById(R.id.btn_msg_fast);
		this.reportFastButton = (Button) ((Activity)this.context).findViewById(R.id.btn_report_fast);
		
		this.adminRow = (TableRow) ((Activity)this.context).findViewById(R.id.row_admin);
		this.adminButton = (Button) ((Activity)this.context).findViewById(R.id.btn_admin);
		
		this.invinceLayout = ((Activity)this.context).findViewById(R.id.layout_invince);
		this.invinceIcon = (ImageView) ((Activity)this.context).findViewById(R.id.invince_icon);
		this.invinceTime = (TextView) ((Activity)this.context).findViewById(R.id.invince_time);
		
		// Only the button that switches to the other view stays visible.
		if (this.isWorldView) {
			this.worldViewButton.setVisibility(View.GONE);
		} else {
			this.cityViewButton.setVisibility(View.GONE);
		}
		
		topPanel = (Panel) ((Activity)this.context).findViewById(R.id.top_panel);
		topPanel.setOnPanelListener(this);
		bottomPanel = (Panel) ((Activity)this.context).findViewById(R.id.bottom_panel);
		bottomPanel.setOnPanelListener(this);
		stockTexts[0] = (TextView) ((Activity)this.context).findViewById(R.id.gold_stock);
		stockTexts[1] = (TextView) ((Activity)this.context).findViewById(R.id.food_stock);
		this.capacityTexts[0] = (TextView) ((Activity)this.context).findViewById(R.id.gold_capacity);
		this.capacityTexts[1] = (TextView) ((Activity)this.context).findViewById(R.id.food_capacity);
		this.productionTexts[0] = (TextView) ((Activity)this.context).findViewById(R.id.gold_production);
		this.productionTexts[1] = (TextView) ((Activity)this.context).findViewById(R.id.food_production);
		this.extraTexts[0] = (TextView) ((Activity)this.context).findViewById(R.id.gold_extra);
		this.extraTexts[1] = (TextView) ((Activity)this.context).findViewById(R.id.food_extra);
		this.unkeepTexts[0] = (TextView) ((Activity)this.context).findViewById(R.id.gold_unkeep);
		this.unkeepTexts[1] = (TextView) ((Activity)this.context).findViewById(R.id.food_unkeep);
		this.growthTexts[0] = (TextView) ((Activity)this.context).findViewById(R.id.gold_growth);
		this.growthTexts[1] = (TextView) ((Activity)this.context).findViewById(R.id.food_growth);
		// Key presses on the tile view reach onKey below, which handles the back key.
		tileView.setOnKeyListener(this);

		radar = (Radar) ((Activity)this.context).findViewById(R.id.radar);
		timeText = (TextView) ((Activity)this.context).findViewById(R.id.time);
	}

	/**
	 * Call this after the constructor; closing the panels at the end also runs refreshStatus once.
	 */
	public void bindClickListeners() {	
		this.placeButton.setOnClickListener(this.placeClickListener);
		this.placeButton.setOnLongClickListener(this.worldLongClickListener);
		this.worldViewButton.setOnClickListener(this.worldClickListener);
		this.cityViewButton.setOnClickListener(this.cityClickListener);
		this.charButton.setOnClickListener(this.charClickListener);
		this.reportButton.setOnClickListener(this.reportClickListener);
		this.allyButton.setOnClickListener(this.groupClickListener);
		this.msgButton.setOnClickListener(this.mailClickListener);
		this.topButton.setOnClickListener(this.topClickListener);
		this.friendButton.setOnClickListener(this.friendClickListener);
		this.helpButton.setOnClickListener(this.helpClickListener);
		this.shopButton.setOnClickListener(this.shopClickListener);
		this.msgFastButton.setOnClickListener(this.mailClickListener);
		this.reportFastButton.setOnClickListener(this.reportClickListener);
		this.adminButton.setOnClickListener(this.adminClickListener);

		this.closePanels();
	}

	public void setCurrentPosition(int x, int y) {
		radar.setCurrent(x, y);
	}

	/**
	 * Rebuilds the radar from scratch. Each point map gives X and Y as Integers. Each war zone
	 * entry passes its list index together with its Integer id.
	 */
	@SuppressWarnings("unchecked")
	public void updateRadarPoints(int world, List points, List warZones) {
		// Add POIs
		radar.clear();
		radar.setWorld(world);

		if (points != null) {
			for (Object obj : points) {
				Map poi = (Map) obj;
				radar.addPos((Integer) poi.get("X"), (Integer) poi.get("Y"));
			}
		}
		
		if (warZones != null) {
			for (int k = 0; k < warZones.size(); k ++) {
				// A bad entry is logged and skipped, so the remaining zones are still added.
				try {
					final Integer polyId = (Integer) warZones.get(k);
					radar.addWarZone(k, polyId);
				} catch (Exception e) {
					Log.e("P", e.toString());
					e.printStackTrace();
				}
			}
		}
	}


	public void setHandleText(String cityName) {
		final Button handle = (Button) this.bottomPanel.getHandle();
		handle.setText(cityName);
	}

	public void setRadarVisible(boolean isVisible) {
		radar.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Returns true if at least one panel was open before closing; onKey uses this to consume the
	 * back press. A null panel is skipped.
	 */
	public boolean closePanels() {
		boolean dirty = false;
		if (this.topPanel != null) {
			dirty |= this.topPanel.isOpen();
			this.topPanel.setOpen(false, true);
		}
		if (this.bottomPanel != null) {
			dirty |= this.bottomPanel.isOpen();
			this.bottomPanel.setOpen(false, true);
		}
			
		// Status views are refreshed on every close, even when no panel was open.
		this.refreshStatus();

		return dirty;
	}

	public void refreshStatus() {
		if (playerData.hasUnreadMail) msgFastButton.setVisibility(View.VISIBLE);
		else msgFastButton.setVisibility(View.INVISIBLE);
		if (playerData.hasUnreadReport) reportFastButton.setVisibility(View.VISIBLE);
		else reportFastButton.setVisibility(View.INVISIBLE);

		// The city stored under key 0 supplies the text for the bottom panel's handle; if there is
		// no such city, the handle keeps its current text.
		final Map cc = PlayerState.getInstance().findCity(0L);
		if (cc != null) {
			this.setHandleText((String) cc.get("NA"));
		}
		
		// Rank 100 or above shows the admin row; for example, 99 hides it and removes it from the
		// layout.
		if (playerData.getRank() >= 100) {
			this.adminRow.setVisibility(View.VISIBLE);
		} else {
			this.adminRow.setVisibility(View.GONE);
		}
		
		// The shield area shows while either the shield time or the cooldown is present. A zero
		// delay draws it at once, and ShieldStatusHandler then repeats each second.
		if (playerData.getShieldTimeLeft() != null || playerData.getShieldCooldownLeft() != null) {
			this.invinceLayout.setVisibility(View.VISIBLE);
			this.shieldHandler.scheduleUpdate(0);
		} else {
			this.invinceLayout.setVisibility(View.GONE);
			this.shieldHandler.cancelUpdates();
		}
	}

	/**
	 * Both calls read the bottom panel's state, so the top panel is set to the opposite of that
	 * state and the bottom panel toggles.
	 */
	public void togglePanels() {
		topPanel.setOpen(!bottomPanel.isOpen(), true);
		bottomPanel.setOpen(!bottomPanel.isOpen(), true);

	}


	/**
	 * Only the first back key-down is handled here. Repeats, key-ups and other keys return false
	 * and pass on.
	 */
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (event.getRepeatCount() == 0) {
					// Close any open panels first
					if (this.closePanels()) {
						// The press is consumed once it has closed a panel.
						return true;
					} else if (isWorldView && keyCode != KeyEvent.KEYCODE_HOME) {
						// In world view the back press is returned unhandled so the activity can
						// process it.
						return false;
					} else {
						// Prompt user to quit
						new AlertDialog.Builder(this.context)
								.setTitle(R.string.alert_quit_title)
								.setMessage(R.string.alert_quit_text)
								.setPositiveButton(R.string.alert_button_quit, new QuitDialogClickListener(this))
								.setNegativeButton(R.string.alert_button_cancel, null)
								.show();

						// The quit choice is left to the dialog, so the press is consumed
						// whichever button is chosen.
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Closing either panel stops the clock and closes the top panel, so closing the bottom panel
	 * closes the top one too.
	 */
	public void onPanelClosed(Panel panel) {		
		this.clockHandler.cancelUpdates();
		topPanel.setOpen(false, true);
	}

	/**
	 * Only the stock labels are kept live by the clock; capacity, production, bonus, upkeep and
	 * rate are set once each time a panel opens.
	 */
	public void onPanelOpened(Panel panel) {
		this.clockHandler.scheduleUpdate(0);
		stockTexts[0].setText(String.valueOf(playerData.getGoldAccrued()));
		stockTexts[1].setText(String.valueOf(playerData.getFoodAccrued()));
		this.capacityTexts[0].setText(playerData.getGoldCapacity());
		this.capacityTexts[1].setText(playerData.getFoodCapacity());
		this.productionTexts[0].setText(playerData.getGoldProduction());
		this.productionTexts[1].setText(playerData.getFoodProduction());
		this.extraTexts[0].setText(playerData.getGoldBonus());
		this.extraTexts[1].setText(playerData.getFoodBonus());
		this.unkeepTexts[0].setText(playerData.getGoldUpkeep());
		this.unkeepTexts[1].setText(playerData.getFoodUpkeep());
		growthTexts[0].setText(String.valueOf(playerData.getGoldRate()));
		growthTexts[1].setText(String.valueOf(playerData.getFoodRate()));
	}
}
