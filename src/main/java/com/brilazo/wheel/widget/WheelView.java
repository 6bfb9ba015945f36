/*
 * A vertical picker view driven by a WheelAdapter. Touch moves feed doScroll, which keeps
 * scrollOffset within half an item by turning whole items of movement into changes of currentItem
 * and notifying the listeners. On release, a fast enough vertical velocity starts a Scroller
 * fling, and scrollingRunnable passes its per-frame deltas to doScroll as well. When the fling
 * ends or reaches either end of the list, justify brings the remaining offset back to zero the
 * same way. setCurrentItem and any new touch stop such an animation first.
 */
package com.brilazo.wheel.widget;

import java.util.LinkedList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

/**
 * Shows the adapter's items in a column: the current item in the middle between two lines, two
 * items above and two below it. Dragging moves the items with the finger; each time another item
 * reaches the middle it becomes the current item and the changing listeners hear of it. After a
 * fling the items go on by themselves, and when they stop the wheel settles on the item in the
 * middle.
 */
public class WheelView extends View {
	/** Number of items shown */
	private static final int VISIBLE_ITEMS = 5;
	/**
	 * Item height in dp, converted to pixels in the constructor; the view is five such items tall.
	 */
	private static final int ITEM_HEIGHT_DP = 36;
	private static final int TEXT_SIZE_SP = 18;
	private static final int CURRENT_ITEM_COLOR = 0xFF000000;
	private static final int ITEM_COLOR = 0xFF888888;
	/**
	 * Milliseconds between the animation frames posted on animationHandler.
	 */
	private static final int FRAME_DELAY = 16;
	private static final int JUSTIFY_DURATION = 200;

	private WheelAdapter adapter;
	private int currentItem = 0;
	// how far the items are moved down from their rest place; at most half an item either way
	private int scrollOffset = 0;
	private int itemHeight;
	private Paint textPaint;
	private Paint linePaint;
	private List<OnWheelChangedListener> changingListeners = new LinkedList<OnWheelChangedListener>();

	private VelocityTracker velocityTracker;
	private int minFlingVelocity;
	private int lastTouchY;
	private Scroller scroller;
	private int lastScrollY;
	/**
	 * True while the running animation is the settling one, so that its end does not start another
	 * settle.
	 */
	private boolean justifying;
	private Handler animationHandler = new Handler();

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		itemHeight = (int) (ITEM_HEIGHT_DP * getResources().getDisplayMetrics().density);
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP,
				getResources().getDisplayMetrics()));
		textPaint.setTextAlign(Paint.Align.CENTER);
		linePaint = new Paint();
		linePaint.setColor(ITEM_COLOR);
		scroller = new Scroller(context);
		minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
	}

	/**
	 * Sets the items. The current item stays where it is.
	 */
	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		requestLayout();
		invalidate();
	}

	/**
	 * Moves the wheel to the item at once and notifies the changing listeners if the current item
	 * changes. An index outside the items is ignored.
	 */
	public void setCurrentItem(int index) {
		if (adapter == null || index < 0 || index >= adapter.getItemsCount()) {
			return;
		}
		// Stops a running fling or settle, so it cannot move the wheel away from the chosen item.
		stopScrolling();
		scrollOffset = 0;
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			notifyChangingListeners(old, currentItem);
		}
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void notifyChangingListeners(int oldValue, int newValue) {
		for (OnWheelChangedListener listener : changingListeners) {
			listener.onChanged(this, oldValue, newValue);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float width = 0;
		if (adapter != null) {
			// The width fits the widest item text plus one item height of margin, which is why
			// setAdapter calls requestLayout.
			for (int i = 0; i < adapter.getItemsCount(); i++) {
				String item = adapter.getItem(i);
				if (item != null) {
					width = Math.max(width, textPaint.measureText(item));
				}
			}
		}
		setMeasuredDimension(
				resolveSize((int) width + itemHeight + getPaddingLeft() + getPaddingRight(),
						widthMeasureSpec),
				resolveSize(itemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom(),
						heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int centerY = getHeight() / 2;
		canvas.drawLine(0, centerY - itemHeight / 2, getWidth(), centerY - itemHeight / 2, linePaint);
		canvas.drawLine(0, centerY + itemHeight / 2, getWidth(), centerY + itemHeight / 2, linePaint);
		if (adapter == null) {
			return;
		}
		// one more item each way, for the one moving in while scrolling
		int half = VISIBLE_ITEMS / 2 + 1;
		for (int i = -half; i <= half; i++) {
			// Indexes past either end of the list are requested too; any null text is skipped.
			String text = adapter.getItem(currentItem + i);
			if (text == null) {
				continue;
			}
			textPaint.setColor(i == 0 ? CURRENT_ITEM_COLOR : ITEM_COLOR);
			// Item i sits i item heights from the middle, shifted by scrollOffset.
			float itemCenter = centerY + i * itemHeight + scrollOffset;
			canvas.drawText(text, getWidth() / 2f,
					itemCenter - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (adapter == null || adapter.getItemsCount() == 0) {
			return true;
		}
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		int y = (int) event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			stopScrolling();
			if (getParent() != null) {
				// Stops a scrolling parent from taking over the vertical drag.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			lastTouchY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			doScroll(y - lastTouchY);
			lastTouchY = y;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Velocity is in pixels per second. A cancelled gesture never flings; it only settles.
			velocityTracker.computeCurrentVelocity(1000);
			int velocity = (int) velocityTracker.getYVelocity();
			velocityTracker.recycle();
			velocityTracker = null;
			if (event.getAction() == MotionEvent.ACTION_UP
					&& Math.abs(velocity) > minFlingVelocity) {
				justifying = false;
				lastScrollY = 0;
				// The Scroller's bounds are effectively unlimited; the ends of the list are
				// handled in scrollingRunnable.
				scroller.fling(0, 0, 0, velocity, 0, 0, -Integer.MAX_VALUE / 2,
						Integer.MAX_VALUE / 2);
				animationHandler.postDelayed(scrollingRunnable, FRAME_DELAY);
			} else {
				justify();
			}
			break;
		}
		return true;
	}

	/**
	 * Moves the items down by dy pixels (up if negative). The item nearest the middle becomes the
	 * current item; past the first or last item the wheel moves at most half an item.
	 */
	private void doScroll(int dy) {
		int offset = scrollOffset + dy;
		// Example with itemHeight 100, currentItem 5, scrollOffset 30 and dy 40: an offset of 70
		// rounds to one item, so item 4 becomes current and the offset becomes 70 - 100 = -30. At
		// item 0, another 70 down gives item -1, which is clamped to 0, and the offset is capped
		// at 50. A jump of several items notifies the listeners once, with the old and the new
		// index.
		int item = currentItem - Math.round((float) offset / itemHeight);
		item = Math.max(0, Math.min(item, adapter.getItemsCount() - 1));
		offset -= (currentItem - item) * itemHeight;
		scrollOffset = Math.max(-itemHeight / 2, Math.min(offset, itemHeight / 2));
		if (item != currentItem) {
			int old = currentItem;
			currentItem = item;
			notifyChangingListeners(old, currentItem);
		}
		invalidate();
	}

	/**
	 * Brings the current item back to the middle.
	 */
	private void justify() {
		if (scrollOffset == 0) {
			return;
		}
		justifying = true;
		// The runnable measures its deltas from lastScrollY, so lastScrollY restarts at 0 with
		// each animation.
		lastScrollY = 0;
		// Scrolls by -scrollOffset: an offset of 30 is brought back 30 px upward over 200 ms
		// through doScroll.
		scroller.startScroll(0, 0, 0, -scrollOffset, JUSTIFY_DURATION);
		animationHandler.postDelayed(scrollingRunnable, FRAME_DELAY);
	}

	private void stopScrolling() {
		animationHandler.removeCallbacks(scrollingRunnable);
		scroller.forceFinished(true);
		justifying = false;
	}

	private Runnable scrollingRunnable = new Runnable() {
		@Override
		public void run() {
			boolean more = scroller.computeScrollOffset();
			// Only the change since the previous frame is applied, because doScroll works in
			// relative moves.
			int y = scroller.getCurrY();
			int dy = y - lastScrollY;
			lastScrollY = y;
			if (dy != 0) {
				doScroll(dy);
				// a fling stops at the first or the last item
				if (!justifying && (currentItem == 0 && scrollOffset == itemHeight / 2
						|| currentItem == adapter.getItemsCount() - 1
								&& scrollOffset == -itemHeight / 2)) {
					// Setting more to false lets the code below start the settle at once instead
					// of posting another frame.
					scroller.forceFinished(true);
					more = false;
				}
			}
			if (more) {
				animationHandler.postDelayed(this, FRAME_DELAY);
			} else if (!justifying) {
				justify();
			} else {
				justifying = false;
			}
		}
	};
}
