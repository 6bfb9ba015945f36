/*
 * Two hooks sit on top of ScrollView: dispatchTouchEvent lets the detector claim a gesture, and
 * onScrollChanged checks after each scroll whether the content's bottom is in view. Both are
 * optional; with no detector or listener set, the view behaves as a plain ScrollView.
 */
package com.brilazo.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * A ScrollView that shows every touch to a GestureDetector first. When the detector consumes an
 * event (MoveContent's consumes flings), the gesture ends there: the scroll view and its children
 * get a cancel instead, so the view stays where the finger left it. The OnScrollListener hears
 * every scroll that reaches the bottom of the content.
 */
public class FriendlyScrollView extends ScrollView {
	private GestureDetector gestureDetector;
	private OnScrollListener onScrollListener;

	public FriendlyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setGestureDetector(GestureDetector gestureDetector) {
		this.gestureDetector = gestureDetector;
	}

	public void setOnScrollListener(OnScrollListener onScrollListener) {
		this.onScrollListener = onScrollListener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (gestureDetector != null && gestureDetector.onTouchEvent(ev)) {
			// The cancel is a copy of the consumed event, so its position and time match; without
			// it a child could keep its pressed state or the scroll view keep dragging.
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.dispatchTouchEvent(cancel);
			cancel.recycle();
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		View child = getChildAt(0);
		if (onScrollListener != null && child != null
				&& child.getBottom() + getPaddingBottom() <= t + getHeight()) {
			onScrollListener.onScroll(this);
		}
	}

	public interface OnScrollListener {
		public void onScroll(FriendlyScrollView v);
	}
}
