/*
 * ListView subclass whose only constructor is the one used when inflating from XML.
 */
package com.brilazo.mobi.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class MyListView1 extends ListView{

	public MyListView1(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
