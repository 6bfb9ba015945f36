// Stand-in for the Baidu location SDK's LocationClient: after start() or requestLocation() it
// hands its listeners, on the main thread, the Android LocationManager's last known fix (GPS, then
// network, then passive provider). With no fix it hands a BDLocation whose longitude and latitude
// are Double.MIN_VALUE, the value the app treats as a failed fix.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class LocationClient {
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER,
			LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER };

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final ArrayList<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option;
	private boolean started;
	// A start() and a requestLocation() in the same step give one fix, not two.
	private boolean deliveryPending;

	public LocationClient(Context context) {
		this.context = context;
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public void start() {
		started = true;
		scheduleDelivery();
	}

	public void stop() {
		started = false;
	}

	public boolean isStarted() {
		return started;
	}

	public void requestLocation() {
		scheduleDelivery();
	}

	private void scheduleDelivery() {
		if (!started || deliveryPending) {
			return;
		}
		deliveryPending = true;
		mainHandler.post(new Runnable() {
			public void run() {
				deliveryPending = false;
				if (!started) {
					return;
				}
				// Unlike the real SDK, which makes a new fix and gives it in the requested
				// coordinate type, this stub reads only the last fix Android has cached, in raw
				// coordinates, and hands it once per start or request rather than at intervals.
				BDLocation location = lastKnownLocation();
				// A listener may unregister itself while it is called.
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
					listener.onReceiveLocation(location);
				}
			}
		});
	}

	private BDLocation lastKnownLocation() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : PROVIDERS) {
			Location fix = null;
			try {
				fix = manager.getLastKnownLocation(provider);
			} catch (SecurityException e) {
				// Without the location permission there is no fix, as with the real SDK.
			}
			if (fix != null) {
				return new BDLocation(fix.getLatitude(), fix.getLongitude());
			}
		}
		return new BDLocation(Double.MIN_VALUE, Double.MIN_VALUE);
	}
}
