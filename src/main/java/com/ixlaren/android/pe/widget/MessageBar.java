/*
 * Shows the player's pending constructions as one row of text, icons and live countdowns. update()
 * rebuilds the list of MessageItem entries from the shared PlayerState's constructions only when
 * its constructionsTime tick differs from mLastUpdate. It drops at most one finished entry per
 * call and passes 1000 to its BarUpdateHandler's scheduleUpdate on every call. onDraw works out
 * each entry's remaining seconds from mLastUpdate and the wall clock. setText supplies a tick from
 * outside, which forces a rebuild whenever it differs from the PlayerState tick.
 */
package com.ixlaren.android.pe.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Button;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.BitmapCache;
import com.ixlaren.android.pe.data.PlayerState;
import com.ixlaren.android.pe.data.Troop;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Map;

/**
 * Button that paints one row of build entries side by side, rebuilt from the PlayerState constructions
 * whenever its tick changes.
 */
public class MessageBar extends Button implements UpdatingBar {

	/**
	 * Tick the entries were last built from. After a rebuild it equals
	 * PlayerState.constructionsTime and serves as the zero point for all countdowns.
	 */
	private long mLastUpdate;

	private final PlayerState mUserEntity = PlayerState.getInstance();

	private Paint mPaint;

	private ArrayList mBuildEvent = new ArrayList();

	/**
	 * Index 0 holds icon_down and index 1 holds icon_up, matching the level comparison in onDraw.
	 */
	private Bitmap mIcon[] = new Bitmap[2];
	
	public int mWidth = 0, mHeight = 0;

	DecimalFormat mFormatter = (DecimalFormat) DecimalFormat.getInstance();

	private BarUpdateHandler mRedrawHandler = new BarUpdateHandler(this);

	public MessageBar(Context context) {
		super(context);
		init(context);
	}

	public MessageBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MessageBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {

		Resources res = context.getResources();

		Context app = context.getApplicationContext();

		BitmapCache cache = BitmapCache.getInstance(app);

		mIcon[0] = cache.getBitmap("icon_down", false);
		mIcon[1] = cache.getBitmap("icon_up", false);

		mPaint = new Paint();
		mPaint.setTextAlign(Paint.Align.LEFT);
		mPaint.setAntiAlias(true);
		mPaint.setTextSize(12);
		mPaint.setColor(res.getColor(R.color.light_gray));

		mFormatter.applyPattern("00");

		// update() rebuilds only when mLastUpdate differs from constructionsTime. Afterwards mLastUpdate holds
		// the tick that countdowns are measured from.
		mLastUpdate = System.currentTimeMillis();
		update();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Cancels whatever update the handler has pending before the view detaches.
		mRedrawHandler.cancel();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {

		int size = mBuildEvent.size();
		for (int i = 0; i < size; i++) {
			MessageItem item = (MessageItem) mBuildEvent.get(i);

			// An entry with no TR (time -1) shows its fixed TT duration. Otherwise whole elapsed
			// seconds are subtracted: TR 120 with 30,500 ms elapsed gives 120 - 30 = 90. A
			// negative result is skipped and not drawn.
			long time = item.time==-1?item.duration:(item.time-(System.currentTimeMillis()-mLastUpdate)/1000);
			if (time < 0) {
				continue;
			}

			String txt = item.text;
			// The canvas is never restored inside the loop, so each translate moves the origin
			// right and every later piece and entry is drawn after the previous one. The y value
			// 17 is the text baseline.
			canvas.drawText(txt, 0, 17, mPaint);
			canvas.translate(mPaint.measureText(txt, 0, txt.length()) + 2, 0);

			// The up icon shows when fromLevel is below toLevel; the down icon shows otherwise.
			Bitmap b = mIcon[item.fromLevel < item.toLevel ? 1 : 0];
			canvas.drawBitmap(b, 0, 0, null);
			// Fixed 8 px advance past the icon, whatever the bitmap's width.
			canvas.translate(8, 0);

			txt = "" + item.fromLevel + "->" + item.toLevel;

			float tw = mPaint.measureText(txt, 0, txt.length());
			canvas.drawText(txt, 0, 17, mPaint);
			canvas.translate(tw + 6, 0);

			txt = mUserEntity.formatTime(time);

			tw = mPaint.measureText(txt, 0, txt.length());
			canvas.drawText(txt, 0, 17, mPaint);
			canvas.translate(tw + 6, 0);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		mWidth = w;
		mHeight = h;
	}

	public void setText(int[] x, int[] y, long t) {
		// Only t is used here. A t that differs from constructionsTime makes update() rebuild.
		mLastUpdate = t;

		update();
	}

	public boolean update() {

		boolean changed = false;

		// When the tick has not moved, the existing entries and their countdowns are kept.
		if (mLastUpdate != mUserEntity.constructionsTime) {

			mBuildEvent.clear();

			if (mUserEntity.constructions != null) {
				for (int i = 0; i < mUserEntity.constructions.size(); i++) {
					// A malformed entry, such as a wrong type or a missing FL or TL, is logged and
					// skipped. The remaining constructions are still read.
					try {
						Map<String, Object> cmd = (Map<String, Object>) mUserEntity.constructions
								.get(i);

						// A missing TR or TT becomes -1, the marker that onDraw and the removal
						// loop test for.
						int time = cmd.containsKey("TR") ? ((Integer)cmd.get("TR")).intValue() : -1;
						int duration = cmd.containsKey("TT") ? ((Integer)cmd.get("TT")).intValue() : -1;

						// Constructions whose T finds no match are dropped without being logged.
						Troop itemInfo = mUserEntity.findBuilding(
								(String) cmd.get("T"), 1);

						if (itemInfo != null) {
							mBuildEvent.add(new MessageItem(this, itemInfo.name,
									((Integer) cmd.get("FL")).intValue(),
									((Integer) cmd.get("TL")).intValue(), time, duration));
						}

					} catch (Exception e) {
						Log.e("P",e.toString());
						e.printStackTrace();
					}

				}
			}

			// The tick is recorded even when some entries failed to parse, so they are not retried
			// until it changes again.
			mLastUpdate = mUserEntity.constructionsTime;

			changed = true;
		}

		int size = mBuildEvent.size();
		
		// remove end message
		for (int i = 0; i < size; i++) {
			MessageItem item = (MessageItem) mBuildEvent.get(i);
			
			long time =(item.time-(System.currentTimeMillis()-mLastUpdate)/1000);

			// Only entries without TT are removed once their TR countdown passes zero. The break
			// removes at most one per call, and the rest go on later calls.
			if(item.duration==-1
					&& time<0){
				mBuildEvent.remove(i);
				break;
			}
			
			
		}
		
		mRedrawHandler.scheduleUpdate(1000);

		// size is read before the removal, so a bar that has just removed its last entry still
		// returns true once.
		return size>0 || changed;
	}
}
