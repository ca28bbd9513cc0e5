package com.ixlaren.android.pe.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.ixlaren.android.pe.R;

/**
 * A sliding drawer: a LinearLayout with two children, the handle (id panel_handle) and the
 * content (id panel_content). Tapping, dragging or flinging the handle shows or hides the content
 * with a slide. The child order gives the side: content before handle is a top (or left) panel,
 * handle before content a bottom (or right) panel.
 */
public class Panel extends LinearLayout {

	/**
	 * Told after each change, when the content has become visible or gone.
	 */
	public interface OnPanelListener {
		void onPanelClosed(Panel panel);

		void onPanelOpened(Panel panel);
	}

	static final int TOP = 0, BOTTOM = 1, LEFT = 2, RIGHT = 3;

	/**
	 * Milliseconds for a full slide; shorter distances take their share of it.
	 */
	private static final int DURATION = 500;

	boolean mBringToFront = false;
	View mContent;
	private View mHandle;
	int mContentWidth;
	int mContentHeight;
	/**
	 * 1 (VERTICAL) for top and bottom panels, 0 for left and right ones.
	 */
	int mOrientation;
	int mPosition;
	PanelState mState = PanelState.READY;
	final PanelGestureListener mGestureListener = new PanelGestureListener();
	final GestureDetector mGestureDetector;
	private OnPanelListener panelListener;
	private boolean mIsShrinking;
	private float mVelocity;

	final Runnable startAnimation = new SlideStarter();

	public Panel(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGestureDetector = new GestureDetector(context, mGestureListener);
		mGestureDetector.setIsLongpressEnabled(false);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mHandle = findViewById(R.id.panel_handle);
		mContent = findViewById(R.id.panel_content);
		mOrientation = getOrientation();
		boolean handleFirst = indexOfChild(mHandle) < indexOfChild(mContent);
		if (mOrientation == VERTICAL)
			mPosition = handleFirst ? BOTTOM : TOP;
		else
			mPosition = handleFirst ? RIGHT : LEFT;
		mHandle.setOnClickListener(new PanelClickListener(this));
		mHandle.setOnTouchListener(new PanelTouchListener(this));
		mContent.setVisibility(GONE);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// A hidden content is measured too, so a slide knows its size before it is shown.
		if (mContent.getVisibility() == GONE)
			measureChild(mContent, widthMeasureSpec, heightMeasureSpec);
		mContentWidth = mContent.getMeasuredWidth();
		mContentHeight = mContent.getMeasuredHeight();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (mState == PanelState.TRACKING || mState == PanelState.FLYING) {
			canvas.save();
			canvas.translate(mGestureListener.scrollX, mGestureListener.scrollY);
			super.dispatchDraw(canvas);
			canvas.restore();
		} else {
			super.dispatchDraw(canvas);
		}
	}

	public void setOnPanelListener(OnPanelListener listener) {
		panelListener = listener;
	}

	public View getHandle() {
		return mHandle;
	}

	public boolean isOpen() {
		return mContent.getVisibility() == VISIBLE;
	}

	/**
	 * Does nothing when the panel is already in that state or is moving.
	 */
	public void setOpen(boolean open, boolean animate) {
		if (isOpen() == open)
			return;
		if (animate) {
			if (initChange())
				post(startAnimation);
		} else if (mState == PanelState.READY) {
			mContent.setVisibility(open ? VISIBLE : GONE);
			postProcess();
		}
	}

	/**
	 * Starts a change from rest: shows the content if it is to open. Returns false while the panel
	 * is moving.
	 */
	boolean initChange() {
		if (mState != PanelState.READY)
			return false;
		mState = PanelState.ABOUT_TO_ANIMATE;
		mIsShrinking = mContent.getVisibility() == VISIBLE;
		if (!mIsShrinking)
			mContent.setVisibility(VISIBLE);
		return true;
	}

	/**
	 * Offset of the panel when the content is out of sight: up or left is negative.
	 */
	private int closedOffset() {
		int size = mOrientation == VERTICAL ? mContentHeight : mContentWidth;
		return mPosition == TOP || mPosition == LEFT ? -size : size;
	}

	private void postProcess() {
		if (panelListener != null) {
			if (isOpen())
				panelListener.onPanelOpened(this);
			else
				panelListener.onPanelClosed(this);
		}
	}

	/**
	 * Slides from where the panel is (at rest, dragged or flung) to open or closed.
	 */
	private class SlideStarter implements Runnable {
		public void run() {
			int closed = closedOffset();
			float scroll = mOrientation == VERTICAL ? mGestureListener.scrollY : mGestureListener.scrollX;
			int from;
			if (mState == PanelState.FLYING) {
				mIsShrinking = (closed < 0) == (mVelocity < 0);
				from = (int) scroll;
			} else if (mState == PanelState.TRACKING) {
				mIsShrinking = Math.abs(scroll) > Math.abs(closed) / 2;
				from = (int) scroll;
			} else if (mState == PanelState.ABOUT_TO_ANIMATE) {
				from = mIsShrinking ? 0 : closed;
			} else {
				return;
			}
			int to = mIsShrinking ? closed : 0;
			mState = PanelState.ANIMATING;
			Animation animation = mOrientation == VERTICAL
					? new TranslateAnimation(0, 0, from, to)
					: new TranslateAnimation(from, to, 0, 0);
			animation.setDuration(closed == 0 ? 0 : DURATION * Math.abs(to - from) / Math.abs(closed));
			animation.setAnimationListener(new SlideEndListener());
			startAnimation(animation);
		}
	}

	private class SlideEndListener implements Animation.AnimationListener {
		public void onAnimationStart(Animation animation) {
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationEnd(Animation animation) {
			mState = PanelState.READY;
			if (mIsShrinking)
				mContent.setVisibility(GONE);
			mGestureListener.scrollX = 0;
			mGestureListener.scrollY = 0;
			postProcess();
		}
	}

	/**
	 * Follows a drag of the handle; scrollX/scrollY is the panel's offset from the open position.
	 */
	class PanelGestureListener extends GestureDetector.SimpleOnGestureListener {
		float scrollX;
		float scrollY;
		/**
		 * Set by setScroll: the first scroll after it only starts the drag, because the touch
		 * listener shifts the events from then on and the first distance spans that shift.
		 */
		private boolean fresh;

		void setScroll(int x, int y) {
			scrollX = x;
			scrollY = y;
			fresh = true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (mState == PanelState.READY) {
				mContent.setVisibility(VISIBLE);
				mState = PanelState.TRACKING;
			} else if (mState != PanelState.TRACKING) {
				return false;
			}
			if (fresh) {
				fresh = false;
				return true;
			}
			int closed = closedOffset();
			int min = Math.min(0, closed), max = Math.max(0, closed);
			if (mOrientation == VERTICAL)
				scrollY = Math.max(min, Math.min(max, scrollY - distanceY));
			else
				scrollX = Math.max(min, Math.min(max, scrollX - distanceX));
			invalidate();
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (mState != PanelState.TRACKING)
				return false;
			mState = PanelState.FLYING;
			mVelocity = mOrientation == VERTICAL ? velocityY : velocityX;
			post(startAnimation);
			return true;
		}
	}
}
