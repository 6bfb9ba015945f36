package com.brilazo.wheel.widget;

import java.util.List;

/**
 * The simple Array wheel adapter
 * @param <T> the element type
 */
public class ArrayWheelAdapter<T> implements WheelAdapter {
    
    /** The default items length */
    public static final int DEFAULT_LENGTH = -1;

    // items
    private List<T> list;
    
    // length
    private int length;
    
    /**
     * Constructor
     * @param list the items
     * @param length the max items length
     */
    public ArrayWheelAdapter(List<T> list, int length) {
    	this.list = list;
        // DEFAULT_LENGTH (-1) is stored unchanged and returned by getMaximumLength.
        this.length = length;
    }
    
    /**
     * Contructor
     * @param list the items
     */
    public ArrayWheelAdapter(List<T> list) {
        this(list, DEFAULT_LENGTH);
    }

	@Override
	public String getItem(int index) {
		// Indexes outside 0..size-1 return null instead of throwing, which matches the "text or
		// null" contract.
		if (index >= 0 && index < list.size()) {
            return list.get(index).toString();
        }
        return null;
	}

	@Override
	public int getItemsCount() {
		return list.size();
	}

	@Override
	public int getMaximumLength() {
		return length;
	}
}
