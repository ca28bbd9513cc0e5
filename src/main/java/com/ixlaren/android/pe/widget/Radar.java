/*
 * Draws a diamond-shaped minimap: a background quad, a central belt, a 3x3 grid of war-zone
 * diamonds coloured by whether their world matches mWorld, yellow dots for the added city
 * positions, and a framed marker with a coordinate label for the current position. onSizeChanged
 * builds every path from the view size and has to run before onDraw, because the mPathWar entries
 * are created there. Callers fill the map through addPos, addWarZone, setWorld and setCurrent, and
 * clear empties the cities and zones. Of these, only setCurrent calls invalidate.
 */
package com.ixlaren.android.pe.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.GridPoint;

import java.util.ArrayList;
import java.util.List;

public class Radar extends ImageView {

	/**
	 * Defaults that hold until onSizeChanged reports the real size.
	 */
	public int mWidth = 600, mHeight = 300;

	private Path mPathBack, mPathBelt, mPathWar[];

	private Paint mPaintBack, mPaintBelt, mPaintFriend, mPaintEnemy,
			mPaintRect, mPaintText, mPaintCity;

	private GridPoint mCurrent;

	private List mCityList = new ArrayList();

	/**
	 * mWarZone holds one world id per grid zone, with 0 meaning none. mWorld is the player's world
	 * and stays 0 until setWorld is called.
	 */
	private int mWorld, mWarZone[];

	public Radar(Context context) {
		super(context);
		init(context);
	}

	public Radar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public Radar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {

		mCurrent = new GridPoint();
		mWorld = 0;
		mWarZone = new int[9];
		mPathWar = new Path[9];

		Resources res = context.getResources();

		// paint init
		mPaintBack = new Paint();
		mPaintBack.setColor(res.getColor(R.color.semi_black));

		mPaintBelt = new Paint();
		mPaintBelt.setColor(res.getColor(R.color.semi_red));

		mPaintFriend = new Paint();
		mPaintFriend.setColor(res.getColor(R.color.semi_green));

		mPaintEnemy = new Paint();
		mPaintEnemy.setColor(res.getColor(R.color.dark_red));

		mPaintCity = new Paint();
		mPaintCity.setColor(res.getColor(R.color.yellow));

		mPaintRect = new Paint();
		mPaintRect.setStyle(Paint.Style.STROKE);
		mPaintRect.setColor(res.getColor(R.color.white));

		mPaintText = new Paint();
		mPaintText.setTextAlign(Paint.Align.CENTER);
		mPaintText.setFakeBoldText(true);
		mPaintText.setAntiAlias(true);
		mPaintText.setTextSize(14);
		mPaintText.setColor(res.getColor(R.color.white));

		mPathBack = new Path();
		mPathBelt = new Path();
	}

	public void addPos(int x, int y) {
		mCityList.add(new GridPoint(x, y));
	}

	public void addWarZone(int index, int world) {
		// Indices outside 0..8 are ignored.
		if (index >= 0 && index < mWarZone.length) {
			mWarZone[index] = world;
		}
	}

	/**
	 * Does not redraw; the emptied map shows on the next draw.
	 */
	public void clear() {
		mCityList.clear();
		for (int i = 0; i < mWarZone.length; i++) {
			mWarZone[i] = 0;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {

		int size = mCityList.size();

		Rect rect = new Rect();

		canvas.drawPath(mPathBack, mPaintBack);
		canvas.drawPath(mPathBelt, mPaintBelt);

		for (int i = 0; i < mWarZone.length; i++) {

			// Zones without a world are hidden unless mWorld is 0. In that case they match mWorld
			// and draw in the friend colour.
			if (mWarZone[i] > 0 || mWorld == 0) {

				canvas.drawPath(mPathWar[i], mWarZone[i] == mWorld ? mPaintFriend
						: mPaintEnemy);
			}
		}

		// Game units per pixel: at width 600 this is 900000 / 900 = 1000. mWidth * 6 / 4 must be
		// nonzero, so the width must be at least 1.
		int scale = 900000 / (mWidth * 6 / 4);

		for (int i = 0; i < size; i++) {

			GridPoint point = (GridPoint) mCityList.get(i);

			// Isometric projection with its origin at the background's top corner (3W/4, 0): x - y
			// moves right and x + y moves down at half that rate. At width 600, point (4000, 2000)
			// gives left = 450 + 2000*100/2/1000 - 2 = 548 and top = 6000*50/2/1000 - 2 = 148, a 5
			// px square around the point. Multiplying before dividing keeps integer precision.
			rect.left = mWidth * 3 / 4 + (point.x - point.y) * 100 / 2 / scale
					- 2;
			rect.top = (point.x + point.y) * 50 / 2 / scale - 2;
			rect.right = rect.left + 5;
			rect.bottom = rect.top + 5;

			canvas.drawRect(rect, mPaintCity);
		}

		// Same projection for the current position, drawn as a 6 px outline centred on it.
		rect.left = mWidth * 3 / 4 + (mCurrent.x - mCurrent.y) * 100 / 2
				/ scale - 3;
		rect.top = (mCurrent.x + mCurrent.y) * 50 / 2 / scale - 3;
		rect.right = rect.left + 6;
		rect.bottom = rect.top + 6;

		canvas.drawRect(rect, mPaintRect);

		String text = "(" + mCurrent.x + "," + mCurrent.y + ")";

		float w = mPaintText.measureText(text, 0, text.length());

		// Keeps the centred label inside the view horizontally and keeps its baseline (bottom +
		// 20) no lower than the view height.
		rect.left = (int) Math.min(Math.max(rect.left, w / 2), mWidth - w / 2);
		rect.bottom = Math.min(rect.bottom, mHeight - 20);

		canvas.drawText(text, rect.left, rect.bottom + 20, mPaintText);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		mWidth = w;
		mHeight = h;

		int offset = 1;

		mPathBack.reset();
		// Background quad with one corner on each edge at its quarter point. Its top corner is
		// where the cities' origin lands.
		mPathBack.moveTo(mWidth * 3 / 4, 0);
		mPathBack.lineTo(0, mHeight * 3 / 4);
		mPathBack.lineTo(mWidth * 1 / 4, mHeight);
		mPathBack.lineTo(mWidth, mHeight * 1 / 4);
		mPathBack.close();

		mPathBelt.reset();
		// The belt is a diamond centred on the view that reaches a quarter of the width and height
		// from the centre.
		mPathBelt.moveTo(mWidth * 2 / 4, mHeight * 1 / 4);
		mPathBelt.lineTo(mWidth * 1 / 4, mHeight * 2 / 4);
		mPathBelt.lineTo(mWidth * 2 / 4, mHeight * 3 / 4);
		mPathBelt.lineTo(mWidth * 3 / 4, mHeight * 2 / 4);
		mPathBelt.close();

		for (int i = 0; i < mPathWar.length; i++) {

			mPathWar[i] = new Path();

			// Zone i sits at row y = i / 3 and column x = i % 3. Each step in x moves the top
			// vertex W/12 right and H/12 down, and each step in y moves it W/12 left and H/12
			// down, so the grid fills the belt. At 600x300, zone 4 has its top at (300, 125) and
			// its bottom at (300, 177). offset widens each side by 1 px, so neighbouring zones
			// overlap slightly.
			int y = i / 3;
			int x = i % 3;
			mPathWar[i].moveTo(mWidth * 2 / 4 - mWidth * y / 12 + mWidth * x
					/ 12, mHeight * 1 / 4 + mHeight * y / 12 + mHeight * x / 12);
			mPathWar[i].lineTo(mWidth * 2 / 4 - mWidth * y / 12 + mWidth * x
					/ 12 - mWidth * 1 / 12 - offset, mHeight * 1 / 4 + mHeight
					* y / 12 + mHeight * x / 12 + mHeight * 1 / 12 + offset);
			mPathWar[i].lineTo(mWidth * 2 / 4 - mWidth * y / 12 + mWidth * x
					/ 12, mHeight * 1 / 4 + mHeight * y / 12 + mHeight * x / 12
					+ mHeight * 2 / 12 + offset * 2);
			mPathWar[i].lineTo(mWidth * 2 / 4 - mWidth * y / 12 + mWidth * x
					/ 12 + mWidth * 1 / 12 + offset, mHeight * 1 / 4 + mHeight
					* y / 12 + mHeight * x / 12 + mHeight * 1 / 12 + offset);
			mPathWar[i].close();
		}
	}

	public void setCurrent(int x, int y) {

		mCurrent.x = x;
		mCurrent.y = y;

		invalidate();
	}

	public void setWorld(int world) {

		// Does not redraw; the new world shows on the next draw.
		mWorld = world;
	}
}
