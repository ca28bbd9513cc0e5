/*
 * Runs a tutorial over an activity: each step names a target view, a text resource and offsets,
 * and draw() outlines the current step's view with a pulsing yellow frame while highLightFlag is
 * set. initView() has to run before addWidget(), since it creates the step list and the
 * TutorialHandler, adds the detail text and the next and close buttons to the activity's content
 * layout, and sends the first POINT message. handleTouchDown() tests a touch against the current
 * step's shifted rectangle and, on a hit, sends POPUPSHOW with the step's text. doNextPoint()
 * sends POINT again or, after the last step, swaps the next button for the close button.
 */
package com.ixlaren.android.pe.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.MessageUtil;

import java.util.ArrayList;
import java.util.List;

public class TutorialView extends FrameLayout {

	TutorialHandler mHandler;

	TextView tutorialDetail;

	Button nextBtn;

	private Button closeBtn;

	Animation popupShow;

	/**
	 * Message codes for mHandler; this class itself sends POINT and POPUPSHOW.
	 */
	static final int POPUPSHOW = 1, POINT = 2, POINTNEXT = 3, SHOWNEXTBUTTON = 4;

	private List steps;

	/**
	 * Current step; it equals steps.size() once the tutorial ends, which makes draw() and
	 * handleTouchDown() skip the step lookup.
	 */
	private int index = 0;

	boolean lastFlag = false;
	
	boolean highLightFlag = false;

	private final Paint mHighlight = new Paint(Paint.ANTI_ALIAS_FLAG);

	private ColorMatrix cm = new ColorMatrix(); // 颜色矩阵

	private float mAngle;

	private Context mContext;

	/**
	 * Read once in the constructor; needHalf steps are placed relative to half of these sizes.
	 */
	private int screenHeight;

	private int screenWidth;
	
	private OnTouchListener listener;
	
	TutorialView instance;

	public TutorialView(Context context, AttributeSet att) {
		super(context, att);
		instance = this;
		this.mContext = context;

		listener = new TutorialTouchListener(this);
		
		this.setOnTouchListener(listener);
		DisplayMetrics dm = mContext.getApplicationContext().getResources().getDisplayMetrics();

		screenHeight = dm.heightPixels;
		screenWidth = dm.widthPixels;

	}

	/**
	 * With three steps, the third call sets index to 3, ends the tutorial and leaves index there,
	 * so no frame is drawn and touches return false.
	 */
	final void doNextPoint() {
		index++;
		if (index == steps.size()) {
			lastFlag = true;
			nextBtn.setVisibility(View.GONE);
			closeBtn.setVisibility(View.VISIBLE);
			MessageUtil.makeToast(mContext, R.string.tutor_build, Toast.LENGTH_LONG).show();
		} else {
			Message msg = mHandler.obtainMessage();
			msg.what = POINT;
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Bounds from getLeft() and related calls, which are relative to the view's parent, trimmed at
	 * the bottom by bottomInset; draw() shifts the canvas before using them.
	 */
	private Rect getViewRect(int index) {
		TutorialStep step = (TutorialStep) steps.get(index);
		int id = step.viewId;
		Region region = new Region(
				((Activity) mContext).findViewById(id).getLeft(),
				((Activity) mContext).findViewById(id).getTop(),
				((Activity) mContext).findViewById(id).getRight(),
				((Activity) mContext).findViewById(id).getBottom()
						- step.bottomInset);
		return region.getBounds();

	}

	/**
	 * Scales R, G and B by 1 - scale / 2 and leaves alpha unchanged. Scale 0 to 1 gives a factor
	 * of 1 to 0.5, so even a full yellow pulses.
	 */
	private void setContrastScaleOnly(ColorMatrix cm, float scale) {
		scale = 1 - scale / 2;
		cm.set(new float[] { scale, 0, 0, 0, 0, 0, scale, 0, 0, 0, 0, 0, scale, 0, 0, 0, 0, 0, 1, 0 });
	}
	
	/**
	 * The id must resolve in the activity, and initView() must already have created the step list.
	 */
	public void addWidget(int id, int textId, int xOffset, int yOffset, int width, int height, boolean needhalf){
		steps.add(new TutorialStep(this, id, textId, xOffset, yOffset, width, height, needhalf));
		Activity activity = (Activity)mContext;
		View v = activity.findViewById(id);
		Log.i("TutorialView", "add" + v.getLeft() + ":" + v.getTop());
	}
	
	@Override
	public void draw(Canvas canvas) {
		// Children are drawn first, so the frame lies on top of them.
		super.draw(canvas);
		
		if (highLightFlag) {
			if (steps != null && steps.size()>0 && index < steps.size()) {
				TutorialStep step = (TutorialStep)steps.get(index);
				// Moves the frame by the step offsets, from the screen centre for needHalf steps. The
				// touch region in handleTouchDown() applies the same shift.
				if (step.needHalf) {
					int width = screenWidth / 2 + step.leftOffset;
					int height = screenHeight / 2;
					canvas.translate(width, step.topOffset + height);
				} else {
					canvas.translate(step.leftOffset, step.topOffset);
				}
				mHighlight.setStyle(Paint.Style.STROKE);
				mHighlight.setColor(Color.YELLOW);
				mHighlight.setStrokeWidth(3);
				// Values run 10, 20 up to 180, then wrap to 0, so one pulse spans 19 frames and
				// the brightness factor swings from 1 down to 0.5.
				mAngle += 10;
				if (mAngle > 180) {
					mAngle = 0;
				}
				// 计算当前亮度的比例
				float value = mAngle / 180;
				setContrastScaleOnly(cm, value);
				mHighlight.setColorFilter(new ColorMatrixColorFilter(cm));

				canvas.drawRect(getViewRect(index), mHighlight);
				
				// Requesting another draw from every draw keeps the pulse animating while a step
				// is highlighted.
				invalidate();
			}
		}
	}

	public void initView() {
		setVisibility(View.GONE);

		// The activity layout must contain a LinearLayout with this id, since the cast and the
		// addView calls below depend on it.
		LinearLayout layout = (LinearLayout) ((Activity) mContext)
				.findViewById(R.id.content);
		index = 0;
		steps = new ArrayList();
		mHandler = new TutorialHandler(this);

		popupShow = AnimationUtils.loadAnimation(mContext,
				R.anim.slide_top_to_bottom);

		Animation.AnimationListener popShowListener = new TutorialAnimationListener(this);

		popupShow.setAnimationListener(popShowListener);

		// One params object is shared by the detail text and both buttons, centring each at its
		// wrapped size.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		tutorialDetail = new TextView(mContext);
		params.gravity = Gravity.CENTER;
		tutorialDetail.setLayoutParams(params);
		tutorialDetail.setPadding(8, 8, 8, 8);
		tutorialDetail.setBackgroundResource(R.drawable.popup_full_dark);

		tutorialDetail.setVisibility(View.GONE);

		layout.addView(tutorialDetail);

		closeBtn = new Button(mContext);
		closeBtn.setLayoutParams(params);
		closeBtn.setText(R.string.tutor_end);
		closeBtn.setVisibility(View.GONE);
		closeBtn.setOnClickListener(new CloseClickListener(this));

		layout.addView(closeBtn);

		nextBtn = new Button(mContext);
		nextBtn.setLayoutParams(params);
		nextBtn.setText(R.string.tutor_next);
		nextBtn.setVisibility(View.GONE);
		nextBtn.setOnClickListener(new NextClickListener(this));

		layout.addView(nextBtn);

		Message msg = mHandler.obtainMessage();
		msg.what = POINT;
		mHandler.sendMessage(msg);

	}

	/**
	 * Returns true on a miss or on a hit of a needHalf step, and false on a hit of any other step
	 * or once every step is done.
	 */
	public boolean handleTouchDown(View view, MotionEvent event) {
		boolean rightFlg = true;
		Log.i("TutorialView", "on touch down");
		if (index < steps.size()) {
			TutorialStep step = (TutorialStep) steps.get(index);
			
			Region region;
			int id = step.viewId;
			if (step.needHalf) {				
				region = new Region(
						((Activity) mContext).findViewById(id).getLeft() + step.leftOffset + screenWidth / 2,
						((Activity) mContext).findViewById(id).getTop() + step.topOffset + screenHeight / 2,
						((Activity) mContext).findViewById(id).getLeft() + step.leftOffset + screenWidth / 2
								+ ((Activity) mContext).findViewById(id)
										.getWidth(),
						((Activity) mContext).findViewById(id).getBottom()
								+ step.topOffset + screenHeight / 2
								- step.bottomInset);
			} else {				
				region = new Region(
						((Activity) mContext).findViewById(id).getLeft() + step.leftOffset,
						((Activity) mContext).findViewById(id).getTop() + step.topOffset,
						((Activity) mContext).findViewById(id).getRight() + step.leftOffset,
						((Activity) mContext).findViewById(id).getBottom()
								+ step.topOffset - step.bottomInset);			
			}
			Log.i("TutorialView", String.valueOf(region.getBounds().left) + ":"
					+ region.getBounds().top + ":" + region.getBounds().right
					+ ":" + region.getBounds().bottom);
			// On a hit, POPUPSHOW is queued and the detail text is set right away, before the
			// handler processes the message.
			if (region.contains((int) event.getX(), (int) event.getY())) {
				Message msg = mHandler.obtainMessage();
				msg.what = POPUPSHOW;
				mHandler.sendMessage(msg);
				
				setTutorialDetail(this.getResources().getString(step.textId));
				if (step.needHalf) {
					rightFlg = true;
				} else {
					rightFlg = false;
				}
			}
		} else {
			rightFlg = false;
		}
		return rightFlg;
	}
	
	public void setTutorialDetail(String message) {
		tutorialDetail.setText(message);
	}
}
