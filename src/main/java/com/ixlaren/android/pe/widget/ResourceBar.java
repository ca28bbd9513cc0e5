/*
 * Shows two resource slots, each with an icon, a title, a formatted amount and a per-hour rate
 * read from the shared PlayerState. update() compares fresh amounts and rates with the cached
 * ones, reformats the texts only on a change, and asks mRedrawHandler to schedule an update one
 * second later; onDraw() paints only from those cached texts. Detaching from the window cancels
 * the pending refresh.
 */
package com.ixlaren.android.pe.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.BitmapCache;
import com.ixlaren.android.pe.data.PlayerState;

import java.text.DecimalFormat;

public class ResourceBar extends Button implements UpdatingBar {
	
    private final PlayerState mUserEntity;
	
	private Bitmap[] mIcon;
	private String[] mTitle;
	
	private Paint mPaintTitle;
	private Paint mPaintSlash;
	private Paint mPaintResource;
	private Paint mPaintUp;
	private Paint mPaintDown;
	private Paint mPaintMax;
	
	private String[] resourceTexts;
	private String[] growthTexts;
	private long[] mResource;
	private long[] mGrowth;

	/**
	 * Set by onSizeChanged(); while it is still 0, onDraw() stacks both slots near the left edge.
	 */
	public int mWidth = 0;
	public int mHeight = 0;	

	private RedrawHandler mRedrawHandler;
	
	DecimalFormat mFormatter;

	public ResourceBar(Context context) {
		super(context);

        mUserEntity = PlayerState.getInstance();
        
        mIcon = new Bitmap[2];
        mTitle = new String[2];

        mResource = new long[2];
        mGrowth = new long[2];

        resourceTexts = new String[2];
        growthTexts = new String[2];
        
		mFormatter = (DecimalFormat) DecimalFormat.getInstance();

		mRedrawHandler = new RedrawHandler(this);

		// Must come after the allocations above: init() fills mIcon and mTitle and then calls
		// update(), which writes the value and text arrays and uses mRedrawHandler.
		init(context);
	}

	public ResourceBar(Context context, AttributeSet attrs) {
		super(context, attrs);

        mUserEntity = PlayerState.getInstance();
        
        mIcon = new Bitmap[2];
        mTitle = new String[2];

        mResource = new long[2];
        mGrowth = new long[2];

        resourceTexts = new String[2];
        growthTexts = new String[2];
        
		mFormatter = (DecimalFormat) DecimalFormat.getInstance();

		mRedrawHandler = new RedrawHandler(this);

		init(context);
	}
	
	public ResourceBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

        mUserEntity = PlayerState.getInstance();
        
        mIcon = new Bitmap[2];
        mTitle = new String[2];

        mResource = new long[2];
        mGrowth = new long[2];

        resourceTexts = new String[2];
        growthTexts = new String[2];
        
		mFormatter = (DecimalFormat) DecimalFormat.getInstance();

		mRedrawHandler = new RedrawHandler(this);

		init(context);
	}
	
	/**
	 * Index 0 is gold and index 1 is food, the same order update() uses for amounts, rates and
	 * texts.
	 */
	private void init(Context context) {
		BitmapCache bitmapManager = BitmapCache.getInstance(context.getApplicationContext());
		Resources resources = context.getResources();
		
        mIcon[0] = bitmapManager.getBitmap("icon_gold", false);
        mIcon[1] = bitmapManager.getBitmap("icon_food", false);
        
        mTitle[0] = context.getString(R.string.bar_gold);
        mTitle[1] = context.getString(R.string.bar_food);
		
		mPaintTitle = new Paint();
		mPaintTitle.setTextAlign(Paint.Align.LEFT);
		mPaintTitle.setAntiAlias(true);
		// Text sizes are raw pixels, as Paint.setTextSize takes pixel units, so they do not scale
		// with screen density.
		mPaintTitle.setTextSize(7.0f);
		mPaintTitle.setColor(resources.getColor(R.color.gray));

		mPaintSlash = new Paint();
		mPaintSlash.setTextAlign(Paint.Align.LEFT);
		mPaintSlash.setAntiAlias(true);
		mPaintSlash.setTextSize(8.0f);
		mPaintSlash.setColor(resources.getColor(R.color.gray));
		
		mPaintResource = new Paint();
		mPaintResource.setTextAlign(Paint.Align.RIGHT);
		mPaintResource.setAntiAlias(true);
		mPaintResource.setTextSize(12.0f);
		mPaintResource.setColor(resources.getColor(R.color.white));
		
		mPaintUp = new Paint();
		mPaintUp.setTextAlign(Paint.Align.LEFT);
		mPaintUp.setAntiAlias(true);
		mPaintUp.setTextSize(10.0f);
		mPaintUp.setColor(resources.getColor(R.color.green));

		mPaintDown = new Paint();
		mPaintDown.setTextAlign(Paint.Align.LEFT);
		mPaintDown.setAntiAlias(true);
		mPaintDown.setTextSize(10.0f);
		mPaintDown.setColor(resources.getColor(R.color.red));

		mPaintMax = new Paint();
		mPaintMax.setTextAlign(Paint.Align.LEFT);
		mPaintMax.setAntiAlias(true);
		mPaintMax.setTextSize(10.0f);
		mPaintMax.setColor(resources.getColor(R.color.gray));
		
		mFormatter.applyPattern(context.getString(R.string.format));

		// Fills the cached values from PlayerState if a city is set, and schedules the next
		// refresh one second later.
		update();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		mRedrawHandler.cancel();
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		int count = mIcon.length;
		
		for (int i = 0; i < count; i++) {
			// Translations accumulate: each slot moves 3 px, draws, then moves a full slot width,
			// so with mWidth 240 slot 0 starts at x 3 and slot 1 at x 126.
			canvas.translate(3.0f, 0);
			canvas.drawBitmap(mIcon[i], 0, 0, null);
			canvas.drawText(mTitle[i], 2, 23, mPaintTitle);
			
			// Half a slot: amounts end 2 px left of this point (right aligned) and rates start 4
			// px right of it; with mWidth 240 and two slots it is 60.
			int width = mWidth / count / 2;
			// The texts stay null until update() sees a change with currentCity present. If the
			// first values are all zero, nothing changes from the initial zeros and the numbers
			// stay hidden.
			if (resourceTexts[i] != null) {
				canvas.drawText(
						resourceTexts[i],
						width - 2,
						17,
						mPaintResource
				);
				// Only a positive rate uses the up colour, so a zero rate shows in the down
				// colour.
				canvas.drawText(
						growthTexts[i],
						width + 4,
						18,
						mGrowth[i] > 0 ? mPaintUp : mPaintDown
				);
				// Placed after the rate text as measured with mPaintUp; mPaintDown has the same
				// size, so the offset holds for either colour.
				canvas.drawText(
						"/h",
						width + 4 + mPaintUp.measureText(growthTexts[i]),
						19,
						mPaintSlash
				);
			}
			canvas.translate(mWidth / count, 0);
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		mWidth = w;
		mHeight = h;
	}
	
	/**
	 * Returns true only when an amount or rate changed. The next refresh is requested on every
	 * call, including while currentCity is null.
	 */
	public boolean update() {
		boolean changed = false;

		// Without a current city nothing is read, the cached texts keep their last values and the
		// method reports no change.
		if (mUserEntity.currentCity != null) {
			long gold = mUserEntity.getGoldAccrued();
			long fame = mUserEntity.getFoodAccrued();
			long goldPerHour = mUserEntity.getGoldRate();
			long famePerHour = mUserEntity.getFoodRate();
			
			// A change in any one of the four values rewrites all four cached values and texts
			// from the same read.
			if (gold != mResource[0] || fame != mResource[1] || goldPerHour != mGrowth[0] || famePerHour != mGrowth[1]) {
				mResource[0] = gold;
				mResource[1] = fame;
				mGrowth[0] = goldPerHour;
				mGrowth[1] = famePerHour;
				
				resourceTexts[0] = mUserEntity.formatShort(mResource[0]);
				resourceTexts[1] = mUserEntity.formatShort(mResource[1]);
				growthTexts[0] = mUserEntity.formatShort(mGrowth[0]);
				growthTexts[1] = mUserEntity.formatShort(mGrowth[1]);
				
				changed = true;				
			}
		}
		
		mRedrawHandler.scheduleUpdate(1000);
		
		return changed;
	}
}
