/*
 * After inflation the children are the header at index 0, the declared content, then the footer;
 * the content is found by type, and the last AdapterView or ScrollView among the declared children
 * wins. The pull is done with scrollTo on this layout, so a negative scroll reveals the header
 * above and a positive one the footer below. onInterceptTouchEvent watches each gesture until a
 * move passes startPull, then takes the gesture so onTouchEvent sees the rest and release() runs
 * on lift. pullState lives for one gesture; headerState and footerState last across gestures, and
 * while either is REFRESHING no new pull can start.
 */
package com.brilazo.View;

import java.text.SimpleDateFormat;
import java.util.Date;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brilazo.mobi.R;

/**
 * A vertical LinearLayout declared in layouts around one ListView, GridView or ScrollView (which
 * should fill it). The header layout refresh_header is added above the content, hidden by a
 * negative top margin, and refresh_footer below it, outside the bottom edge. Pulling down while
 * the content is at its top moves everything down by half the finger's distance; releasing once
 * the whole header shows starts a header refresh. Pulling up while the content is at its bottom
 * does the same with the footer. The header or footer stays shown until
 * onHeaderRefreshComplete() or onFooterRefreshComplete() hides it.
 */
public class PullToRefreshView extends LinearLayout {
	/**
	 * Header and footer states; they share values with the pull direction constants below, but the
	 * two sets are never compared with each other.
	 */
	private static final int PULL_TO_REFRESH = 2;
	private static final int RELEASE_TO_REFRESH = 3;
	private static final int REFRESHING = 4;

	private static final int NO_PULL = 0;
	private static final int PULL_DOWN_STATE = 1;
	private static final int PULL_UP_STATE = 2;

	/** When false, pulling down does nothing; pulling up still works. */
	public boolean enablePullDownRefresh = true;

	private ImageView headerImageView;
	private TextView headerTextView;
	private TextView headerUpdateTextView;
	private ImageView footerImageView;
	private TextView footerTextView;
	private int headerHeight;
	private int footerHeight;
	private int headerState = PULL_TO_REFRESH;
	private int footerState = PULL_TO_REFRESH;
	private int pullState = NO_PULL;
	// y of the touch that began the current gesture
	private int downY;
	/**
	 * Moves no longer than this from downY never start a pull, so taps and small jitters still
	 * reach the content.
	 */
	private int touchSlop;
	private AdapterView<?> adapterView;
	private ScrollView scrollView;
	private OnHeaderRefreshListener onHeaderRefreshListener;
	private OnFooterRefreshListener onFooterRefreshListener;

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		LayoutInflater inflater = LayoutInflater.from(getContext());

		// Passing this as the root without attaching gives the header the layout parameters from
		// its XML, which measureHeight reads.
		View headerView = inflater.inflate(R.layout.refresh_header, this, false);
		headerImageView = (ImageView) headerView.findViewById(R.id.pull_to_refresh_image);
		headerTextView = (TextView) headerView.findViewById(R.id.pull_to_refresh_text);
		headerUpdateTextView = (TextView) headerView.findViewById(R.id.pull_to_refresh_updated_at);
		headerHeight = measureHeight(headerView);
		LayoutParams headerParams = new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight);
		// For a header 120 px tall, a margin of -120 places it just above the top edge, taking no
		// room.
		headerParams.topMargin = -headerHeight;
		addView(headerView, 0, headerParams);

		// Index 0 is now the header, so the scan starts at 1; the footer has not been added yet.
		for (int i = 1; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof AdapterView<?>) {
				adapterView = (AdapterView<?>) child;
			} else if (child instanceof ScrollView) {
				scrollView = (ScrollView) child;
			}
		}

		View footerView = inflater.inflate(R.layout.refresh_footer, this, false);
		footerImageView = (ImageView) footerView.findViewById(R.id.pull_to_load_image);
		footerTextView = (TextView) footerView.findViewById(R.id.pull_to_load_text);
		footerHeight = measureHeight(footerView);
		LayoutParams footerParams = new LayoutParams(LayoutParams.MATCH_PARENT, footerHeight);
		// takes no room: it lies below the bottom edge until the content is pulled up
		footerParams.bottomMargin = -footerHeight;
		addView(footerView, footerParams);
	}

	private int measureHeight(View view) {
		int height = view.getLayoutParams().height;
		// The width is unconstrained, and a fixed XML height is used as given; wrap_content or
		// match_parent fall back to the view's natural height.
		view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				height > 0 ? MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
						: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		return view.getMeasuredHeight();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		int y = (int) e.getY();
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// downY is recorded even if a child then handles the touch, because later moves are
			// measured from it.
			downY = y;
			pullState = NO_PULL;
			break;
		case MotionEvent.ACTION_MOVE:
			// Returning true takes over the gesture: the child gets a cancel, and the rest of the
			// gesture comes to onTouchEvent.
			if (startPull(y - downY)) {
				pull(y);
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int y = (int) event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// no child took the touch
			downY = y;
			pullState = NO_PULL;
			// Returning true keeps the later moves of this gesture coming to this view.
			return true;
		case MotionEvent.ACTION_MOVE:
			// Once a pull is under way, further moves skip startPull, so the content's scroll
			// position is no longer checked.
			if (pullState != NO_PULL || startPull(y - downY)) {
				pull(y);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// CANCEL is treated like UP, so an interrupted pull still snaps back or starts the
			// refresh.
			release();
			return true;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Decides whether a move of deltaY from the touch down starts a pull, and which one.
	 */
	private boolean startPull(int deltaY) {
		// A refresh in progress blocks both directions, which keeps the shown header or footer in
		// place.
		if (Math.abs(deltaY) <= touchSlop || headerState == REFRESHING
				|| footerState == REFRESHING) {
			return false;
		}
		// The sign of the move picks the direction: a positive delta means the finger went down,
		// which needs the content at its top.
		if (deltaY > 0 && enablePullDownRefresh && isContentAtTop()) {
			pullState = PULL_DOWN_STATE;
			return true;
		}
		if (deltaY < 0 && isContentAtBottom()) {
			pullState = PULL_UP_STATE;
			return true;
		}
		return false;
	}

	private boolean isContentAtTop() {
		if (adapterView != null) {
			// At the top means the first item is shown and its top edge has not scrolled above the
			// padding.
			View first = adapterView.getChildAt(0);
			// an empty list is at its top
			return first == null || (adapterView.getFirstVisiblePosition() == 0
					&& first.getTop() >= adapterView.getPaddingTop());
		}
		if (scrollView != null) {
			return scrollView.getScrollY() == 0;
		}
		return false;
	}

	private boolean isContentAtBottom() {
		if (adapterView != null) {
			int count = adapterView.getChildCount();
			// an empty list has nothing more to load after
			if (count == 0) {
				return false;
			}
			View last = adapterView.getChildAt(count - 1);
			// At the bottom means the last item is shown and its bottom edge fits inside the
			// padded height; a list whose rows do not fill it also counts.
			return adapterView.getLastVisiblePosition() == adapterView.getCount() - 1
					&& last.getBottom() <= adapterView.getHeight() - adapterView.getPaddingBottom();
		}
		if (scrollView != null) {
			View child = scrollView.getChildAt(0);
			// With no child there is nothing to scroll, so a pull up may start.
			return child == null
					|| child.getHeight() <= scrollView.getScrollY() + scrollView.getHeight();
		}
		return false;
	}

	/**
	 * Moves the content by half the finger's distance from the touch down.
	 */
	private void pull(int y) {
		// Halving gives the drag resistance: with a 120 px header, the finger must travel 240 px
		// past downY to reach RELEASE_TO_REFRESH.
		int distance = (y - downY) / 2;
		if (pullState == PULL_DOWN_STATE) {
			// Clamped at 0, so moving the finger back past downY leaves the content at rest
			// instead of scrolling the other way.
			distance = Math.max(distance, 0);
			scrollTo(0, -distance);
			if (distance >= headerHeight) {
				// The icon and text change only on a state change, not on every move.
				if (headerState != RELEASE_TO_REFRESH) {
					headerState = RELEASE_TO_REFRESH;
					headerImageView.setImageResource(R.drawable.ic_pulltorefresh_arrow_up);
					headerTextView.setText(R.string.pull_to_refresh_release_label);
				}
			} else if (headerState != PULL_TO_REFRESH) {
				headerState = PULL_TO_REFRESH;
				headerImageView.setImageResource(R.drawable.ic_pulltorefresh_arrow);
				headerTextView.setText(R.string.pull_to_refresh_pull_label);
			}
		} else if (pullState == PULL_UP_STATE) {
			// The finger moves up, so y - downY is negative; the sign is flipped and the layout
			// scrolls down to reveal the footer.
			distance = Math.max(-distance, 0);
			scrollTo(0, distance);
			if (distance >= footerHeight) {
				if (footerState != RELEASE_TO_REFRESH) {
					footerState = RELEASE_TO_REFRESH;
					footerImageView.setImageResource(R.drawable.ic_pulltorefresh_arrow);
					footerTextView.setText(R.string.pull_to_refresh_footer_release_label);
				}
			} else if (footerState != PULL_TO_REFRESH) {
				footerState = PULL_TO_REFRESH;
				footerImageView.setImageResource(R.drawable.ic_pulltorefresh_arrow_up);
				footerTextView.setText(R.string.pull_to_refresh_footer_pull_label);
			}
		}
	}

	private void release() {
		if (pullState == PULL_DOWN_STATE) {
			// A pull that never reached the full header height just snaps back.
			if (headerState == RELEASE_TO_REFRESH) {
				headerRefreshing();
			} else {
				scrollTo(0, 0);
			}
		} else if (pullState == PULL_UP_STATE) {
			if (footerState == RELEASE_TO_REFRESH) {
				footerRefreshing();
			} else {
				scrollTo(0, 0);
			}
		}
		// The gesture is over; a refresh state stays until the matching complete call.
		pullState = NO_PULL;
	}

	private void headerRefreshing() {
		headerState = REFRESHING;
		// This scrolls to exactly the header's height, so the header stays fully shown while the
		// listener works, whatever distance the finger reached.
		scrollTo(0, -headerHeight);
		headerImageView.setVisibility(View.GONE);
		headerTextView.setText(R.string.pull_to_refresh_refreshing_label);
		// The listener is called during release on the touch thread; the refresh ends only when
		// onHeaderRefreshComplete is called.
		if (onHeaderRefreshListener != null) {
			onHeaderRefreshListener.onHeaderRefresh(this);
		}
	}

	private void footerRefreshing() {
		footerState = REFRESHING;
		scrollTo(0, footerHeight);
		footerImageView.setVisibility(View.GONE);
		footerTextView.setText(R.string.pull_to_refresh_footer_refreshing_label);
		if (onFooterRefreshListener != null) {
			onFooterRefreshListener.onFooterRefresh(this);
		}
	}

	/**
	 * Hides the header again after a refresh (harmless when none is running).
	 */
	public void onHeaderRefreshComplete() {
		// The time stamp is written only when a refresh really ran.
		if (headerState == REFRESHING) {
			headerUpdateTextView.setText("更新于："
					+ new SimpleDateFormat("MM-dd HH:mm").format(new Date()));
			headerUpdateTextView.setVisibility(View.VISIBLE);
		}
		headerState = PULL_TO_REFRESH;
		headerImageView.setImageResource(R.drawable.ic_pulltorefresh_arrow);
		headerImageView.setVisibility(View.VISIBLE);
		headerTextView.setText(R.string.pull_to_refresh_pull_label);
		// The layout is not scrolled back while a finger is still pulling, nor while the footer is
		// refreshing, since that would hide the shown footer.
		if (pullState == NO_PULL && footerState != REFRESHING) {
			scrollTo(0, 0);
		}
	}

	/**
	 * Hides the footer again after loading more (harmless when none is running).
	 */
	public void onFooterRefreshComplete() {
		footerState = PULL_TO_REFRESH;
		footerImageView.setImageResource(R.drawable.ic_pulltorefresh_arrow_up);
		footerImageView.setVisibility(View.VISIBLE);
		footerTextView.setText(R.string.pull_to_refresh_footer_pull_label);
		if (pullState == NO_PULL && headerState != REFRESHING) {
			scrollTo(0, 0);
		}
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener headerRefreshListener) {
		onHeaderRefreshListener = headerRefreshListener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener footerRefreshListener) {
		onFooterRefreshListener = footerRefreshListener;
	}

	public interface OnHeaderRefreshListener {
		public void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		public void onFooterRefresh(PullToRefreshView view);
	}
}
