/*
 * Keeps a handle position and drag state that handleActivityEvent updates and onDraw paints.
 * ACTION_DOWN starts a drag only when it lands on the handle. Moves and the lift go through
 * moveHandle, which clamps the handle to the bar and reports when it reaches the right end. The
 * lift and ACTION_CANCEL then go through reset, as does setEnabled.
 */
package com.brilazo.mobi.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar reading 滑动确认 with a handle at its left end. The activity hands its touch events to
 * handleActivityEvent: a touch that starts on the handle drags it along the bar, and the event
 * that brings it to the right end completes the slide. Lifting the finger puts the handle back at
 * the left end. While disabled, touches are ignored.
 */
public class SlidingButton extends View {
	private static final int DEFAULT_HEIGHT_DP = 48;
	private static final int BAR_COLOR = 0xFFDDDDDD;
	private static final int TEXT_COLOR = 0xFF666666;
	private static final int HANDLE_COLOR = 0xFFFF8800;
	private static final int DISABLED_COLOR = 0xFFAAAAAA;

	private Paint paint;
	private RectF rect = new RectF();
	// left edge of the handle, from 0 to getMaxPosition()
	private int handlePosition = 0;
	private boolean dragging = false;
	private boolean completed = false;
	// distance from the handle's left edge to the finger
	private int grabOffset;

	public SlidingButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * Takes a touch event in the activity's coordinates. Returns true for the event that brings
	 * the handle to the right end, once per slide.
	 */
	public boolean handleActivityEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		int[] location = new int[2];
		// Raw screen coordinates minus the view's own screen position, so events taken from
		// anywhere in the activity map into this view.
		getLocationOnScreen(location);
		int x = (int) event.getRawX() - location[0];
		int y = (int) event.getRawY() - location[1];
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (y >= 0 && y < getHeight() && x >= handlePosition
					&& x < handlePosition + getHandleWidth()) {
				dragging = true;
				completed = false;
				// Example: a touch at x 30 with the handle at 0 gives an offset of 30, so a finger
				// later at x 230 puts the handle at 200.
				grabOffset = x - handlePosition;
			}
			return false;
		case MotionEvent.ACTION_MOVE:
			return moveHandle(x);
		case MotionEvent.ACTION_UP:
			// The last position is applied before reset, so a slide finished by the lifting event
			// still returns true.
			boolean done = moveHandle(x);
			reset();
			return done;
		case MotionEvent.ACTION_CANCEL:
			reset();
			return false;
		}
		return false;
	}

	private boolean moveHandle(int x) {
		if (!dragging || completed) {
			return false;
		}
		// Example: width 500 and height 100 give a maximum of 400; a finger at 450 with offset 30
		// gives 420, which is clamped to 400 and completes the slide. After that, later moves
		// return false until the next ACTION_DOWN or reset.
		handlePosition = Math.max(0, Math.min(x - grabOffset, getMaxPosition()));
		invalidate();
		if (handlePosition == getMaxPosition()) {
			completed = true;
			return true;
		}
		return false;
	}

	private void reset() {
		dragging = false;
		completed = false;
		handlePosition = 0;
		invalidate();
	}

	private int getHandleWidth() {
		return getHeight();
	}

	private int getMaxPosition() {
		return Math.max(0, getWidth() - getHandleWidth());
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		reset();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = (int) (DEFAULT_HEIGHT_DP * getResources().getDisplayMetrics().density);
		// Asks for 48 dp of height and five times that in width, unless the parent's measure spec
		// dictates otherwise.
		setMeasuredDimension(resolveSize(height * 5, widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float radius = getHeight() / 2f;
		paint.setColor(BAR_COLOR);
		rect.set(0, 0, getWidth(), getHeight());
		canvas.drawRoundRect(rect, radius, radius, paint);

		paint.setColor(TEXT_COLOR);
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
				getResources().getDisplayMetrics()));
		// Subtracting half of descent plus ascent centres the text vertically on the bar's
		// midline.
		canvas.drawText("滑动确认", getWidth() / 2f,
				radius - (paint.descent() + paint.ascent()) / 2, paint);

		paint.setColor(isEnabled() ? HANDLE_COLOR : DISABLED_COLOR);
		rect.set(handlePosition, 0, handlePosition + getHandleWidth(), getHeight());
		canvas.drawRoundRect(rect, radius, radius, paint);
		paint.setColor(0xFFFFFFFF);
		canvas.drawText("»", handlePosition + radius,
				radius - (paint.descent() + paint.ascent()) / 2, paint);
	}
}
