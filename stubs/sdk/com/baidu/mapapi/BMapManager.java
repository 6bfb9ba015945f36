// Stand-in for the Baidu map SDK's BMapManager: the map engine an app initialises with its key and
// starts and stops with its screen. The stand-in's MapView draws by itself, so the engine only
// keeps its key.
package com.baidu.mapapi;

import android.app.Application;

public class BMapManager {
	private String key;

	public BMapManager(Application application) {
	}

	/** The real SDK reports general engine events to the listener; the stand-in has none. */
	public boolean init(String key, Object generalListener) {
		this.key = key;
		return true;
	}

	boolean isInited() {
		return key != null;
	}

	public boolean start() {
		return isInited();
	}

	public boolean stop() {
		return true;
	}

	public void destroy() {
		key = null;
	}
}
