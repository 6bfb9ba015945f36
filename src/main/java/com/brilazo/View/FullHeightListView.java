/*
 * Only the height spec is replaced; measuring the width is left to ListView.
 */
package com.brilazo.View;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView for use inside a scroll view: it is measured as tall as all its rows, so the scroll
 * view scrolls the whole list instead of the list showing one row.
 */
public class FullHeightListView extends ListView {

	public FullHeightListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A MeasureSpec keeps its size in 30 bits, so MAX_VALUE >> 2 is the largest bound it can
		// carry; under AT_MOST, ListView adds up the heights of all its rows.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
