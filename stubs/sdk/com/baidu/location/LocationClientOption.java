// Stand-in for the Baidu location SDK: the options a LocationClient is given. The stand-in keeps
// them; none of them changes the fix it hands out (it gives the device's own coordinates).
package com.baidu.location;

public class LocationClientOption {
	String coorType;
	int priority;
	String prodName;
	boolean cacheDisabled;

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setProdName(String prodName) {
		this.prodName = prodName;
	}

	public void disableCache(boolean disable) {
		this.cacheDisabled = disable;
	}
}
