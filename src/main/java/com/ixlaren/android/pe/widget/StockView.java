/*
 * Charts unit price as a line in the upper half and quantity as bars in the lower half. setData()
 * turns price totals into unit prices, records the price range and the largest number, and
 * invalidates; onDraw() walks both lists as a ring that ends at mIndex and labels the range and
 * the current values. clear() empties the lists, so onDraw() then draws no chart.
 */
package com.ixlaren.android.pe.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.Button;

import com.ixlaren.android.pe.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class StockView extends Button {

	private Paint mPaintLine;

	private Paint mPaintRect;

	private Paint mPaintText;
	
	private Paint mPaintRight;

	private double mMaxPrice, mMinPrice;

	private long mMaxNumber;

	/**
	 * Ring position of the current entry: onDraw() starts one after it, so with four entries and
	 * mIndex 1 the order is 2, 3, 0, 1 and the current one is drawn last.
	 */
	private int mIndex;

	private int mWidth = 200, mHeight = 100;

	private List mPriceList = new ArrayList();

	private List mNumberList = new ArrayList();

	private DecimalFormat mDecimalFormat = new DecimalFormat("#,###.########");

	public StockView(Context context) {
		super(context);
		init(context);
	}

	public StockView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public StockView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		Resources resources = context.getResources();
		mPaintLine = new Paint();
		mPaintLine.setColor(resources.getColor(R.color.yellow));

		mPaintRect = new Paint();
		mPaintRect.setStyle(Paint.Style.STROKE);
		mPaintRect.setColor(resources.getColor(R.color.green));

		mPaintText = new Paint();
		mPaintText.setTextAlign(Paint.Align.LEFT);
		mPaintText.setAntiAlias(true);
		mPaintText.setTextSize(12.0f);
		mPaintText.setColor(resources.getColor(R.color.white));
		
		mPaintRight = new Paint();
		mPaintRight.setTextAlign(Paint.Align.RIGHT);
		mPaintRight.setAntiAlias(true);
		mPaintRight.setTextSize(12.0f);
		mPaintRight.setColor(resources.getColor(R.color.white));
	}
	
	public void clear() {
		mPriceList.clear();
		mNumberList.clear();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// draw line
		int count = Math.min(mPriceList.size(), mNumberList.size());
		
		if (count > 0) {

			float[] points = new float[count * 4];
			Rect rect = new Rect();
			// Integer division, so with mWidth 200 and three entries each slot is 66 px and 2 px
			// stay empty on the right.
			int width = mWidth / count;

			// sub is 0 when all unit prices match and negative when no number was positive, since
			// max and min then keep their start values; 1 avoids dividing by zero.
			double sub = mMaxPrice - mMinPrice;
			if (!(sub > 0)) {
				sub = 1;
			}
			for (int i = 0; i < count; i++) {
				long number = ((Number) mNumberList.get((1 + i + mIndex) % count)).longValue();

				rect.left = i * width + 1;
				// Bars fill up to half the height relative to the largest number; mHeight 100,
				// number 5 and max 10 give a top of 100 - 25 - 1 = 74.
				rect.top = (int) (mHeight - (number * (mHeight / 2) / Math.max(
						mMaxNumber, 1))) - 1;
				rect.right = i * width + width - 1;
				rect.bottom = mHeight;
				canvas.drawRect(rect, mPaintRect);

				points[i * 4] = i * width;
				// Upper-half y: the minimum price lies on the middle line and the maximum at the
				// top, so mHeight 100, range 2 to 4 and price 3 give 25; the clamp keeps lower
				// prices, like the 0 stored for leading zero-number entries, on the middle line.
				points[i * 4 + 1] = (float) (mHeight / 2 - Math
						.max(
								0.0,
								(mHeight / 2)
										* (((Number) mPriceList.get((1 + i + mIndex) % count)).floatValue() - mMinPrice)
										/ sub));
				points[i * 4 + 2] = (i + 1) * width;
				points[i * 4 + 3] = (float) (mHeight / 2 - Math
						.max(
								0.0,
								(mHeight / 2)
										* (((Number) mPriceList.get((2 + i + mIndex) % count)).floatValue() - mMinPrice)
										/ sub));
			}
			
			// At i = count - 1 the end point wraps to the first drawn entry, so the last segment
			// is flattened to its own start height.
			points[(count - 1) * 4 + 3] = points[(count - 1) * 4 + 1];
			canvas.drawLines(points, mPaintLine);
			canvas.drawLine(0, mHeight / 2, mWidth, mHeight / 2, mPaintText);
			// Double.MIN_VALUE is the tiny positive start value, so the maximum label is skipped
			// when setData() found no unit price above it.
			if (mMaxPrice > Double.MIN_VALUE) {
				canvas.drawText(mDecimalFormat.format(mMaxPrice), 0,
						mPaintText.getTextSize(), mPaintText);
			}
			if (mMinPrice < Double.MAX_VALUE) {
				canvas.drawText(mDecimalFormat.format(mMinPrice), 0,
						mHeight / 2 - 2, mPaintText);
			}
			if (mMaxNumber > 0) {
				canvas.drawText(String.valueOf(mMaxNumber), 0, mHeight / 2
						+ mPaintText.getTextSize(), mPaintText);
			}
			if (((Number) mPriceList.get(mIndex % count)).doubleValue() > Double.MIN_VALUE
					&& ((Number) mPriceList.get(mIndex % count)).doubleValue() < Double.MAX_VALUE) {
				canvas
						.drawText(
								mDecimalFormat.format(((Number) mPriceList
										.get(mIndex % count)).floatValue()),
								mWidth,
								(float) Math
										.max(
												mPaintText.getTextSize(),
												(mHeight / 2)
														- Math
																.max(
																		0.0,
																		(mHeight / 2)
																				* (((Number) mPriceList
																						.get(mIndex
																								% count))
																						.floatValue() - mMinPrice)
																				/ sub)),
								mPaintRight);
			}
			long current = ((Number) mNumberList.get(mIndex % count))
					.longValue();
			canvas
					.drawText(
							String.valueOf(current),
							mWidth,
							Math
									.min(
											mHeight,
											mHeight
													- (current * (mHeight / 2) / Math
															.max(mMaxNumber, 1))
													- 1 + mPaintText.getTextSize()),
							mPaintRight);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		mWidth = w;
		mHeight = h;
	}

	/**
	 * priceData holds totals that are divided by the matching number; an entry whose number is 0
	 * or less repeats the previous unit price (0 at the start) and leaves the range alone. Totals
	 * 10, 0, 30 with numbers 5, 0, 10 give prices 2, 2, 3, range 2 to 3 and max number 10.
	 */
	public void setData(List priceData, List numberData, int index) {
		double price = 0;
		long number = 0;
		int count = Math.min(priceData.size(), numberData.size());
		mMaxPrice = Double.MIN_VALUE;
		mMinPrice = Double.MAX_VALUE;
		mMaxNumber = 0;
		mPriceList.clear();
		for (int i = 0; i < count; i++) {
			number = ((Number) numberData.get(i)).longValue();
			mMaxNumber = Math.max(mMaxNumber, number);
			if (number > 0) {
				price = ((Number) priceData.get(i)).doubleValue() / number;
				mMaxPrice = Math.max(mMaxPrice, price);
				mMinPrice = Math.min(mMinPrice, price);
			}
			mPriceList.add(price);
		}
		
		mNumberList.clear();
		// Keeps every number, even past priceData's length; onDraw() uses only the smaller of the
		// two list sizes.
		mNumberList.addAll(numberData);
		mIndex = index;
		
		invalidate();
	}
}
