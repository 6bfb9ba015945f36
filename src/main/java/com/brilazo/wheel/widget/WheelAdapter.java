package com.brilazo.wheel.widget;

/**
 * Supplies item text and count to a wheel. getItem may return null for indexes outside the item
 * range.
 */
public interface WheelAdapter {
    
    /**
     * Gets items count
     * @return the count of wheel items
     */
    public int getItemsCount();
    
    /**
     * Gets a wheel item by index.
     * @param index the item index
     * @return the wheel item text or null
     */
    public String getItem(int index);
    
    /**
     * Gets maximum item length.
     * @return the maximum item length or -1
     */
    public int getMaximumLength();
}
