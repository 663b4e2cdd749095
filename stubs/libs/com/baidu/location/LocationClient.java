// Stand-in for the Baidu location SDK: LocationClient. start() asks Android's LocationManager
// (GPS and/or network provider, by the option's mode): the newest last known fix if there is one,
// else the first update from requestLocationUpdates; each result reaches the listeners later on
// the main thread, never inside start(). No usable provider gives a TypeCriteriaException result.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private final Context context;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;
	private LocationListener updates;

	private final Runnable locate = new Runnable() {
		@Override
		public void run() {
			locate();
		}
	};

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		if (started) {
			return;
		}
		started = true;
		main.post(locate);
	}

	public void stop() {
		started = false;
		main.removeCallbacks(locate);
		if (updates != null) {
			manager().removeUpdates(updates);
			updates = null;
		}
	}

	private LocationManager manager() {
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	private boolean repeating() {
		return option.scanSpan >= 1000;
	}

	private void locate() {
		if (!started) {
			return;
		}
		LocationManager manager = manager();
		List<String> providers = new ArrayList<String>();
		if (option.locationMode != LocationClientOption.LocationMode.Battery_Saving) {
			providers.add(LocationManager.GPS_PROVIDER);
		}
		if (option.locationMode != LocationClientOption.LocationMode.Device_Sensors) {
			providers.add(LocationManager.NETWORK_PROVIDER);
		}
		Location best = null;
		for (String provider : providers) {
			try {
				Location last = manager.getLastKnownLocation(provider);
				if (last != null && (best == null || last.getTime() > best.getTime())) {
					best = last;
				}
			} catch (SecurityException e) {
				// no permission for this provider
			} catch (IllegalArgumentException e) {
				// no such provider on this device
			}
		}
		if (best != null) {
			deliver(toBDLocation(best));
			if (!repeating()) {
				return;
			}
		}
		if (!started) {
			return;
		}
		updates = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				if (!started) {
					return;
				}
				if (!repeating()) {
					manager().removeUpdates(this);
					updates = null;
				}
				deliver(toBDLocation(location));
			}
		};
		boolean requested = false;
		for (String provider : providers) {
			try {
				if (manager.isProviderEnabled(provider)) {
					manager.requestLocationUpdates(provider, Math.max(option.scanSpan, 0), 0f, updates,
							Looper.getMainLooper());
					requested = true;
				}
			} catch (SecurityException e) {
				// no permission for this provider
			} catch (IllegalArgumentException e) {
				// no such provider on this device
			}
		}
		if (!requested) {
			updates = null;
			if (best == null) {
				// This failed result carries latitude and longitude 0, while the Baidu SDK's
				// failed results carry Double.MIN_VALUE (4.9E-324).
				deliver(new BDLocation(BDLocation.TypeCriteriaException, 0, 0, null));
			}
		}
	}

	private BDLocation toBDLocation(Location location) {
		int type = LocationManager.GPS_PROVIDER.equals(location.getProvider()) ? BDLocation.TypeGpsLocation
				: BDLocation.TypeNetWorkLocation;
		String city = null;
		if (option.isNeedAddress && Geocoder.isPresent()) {
			try {
				List<Address> found = new Geocoder(context).getFromLocation(location.getLatitude(),
						location.getLongitude(), 1);
				if (found != null && !found.isEmpty()) {
					city = found.get(0).getLocality();
				}
			} catch (java.io.IOException e) {
				// no address: the fix goes on without a city
			} catch (RuntimeException e) {
				// no address: the fix goes on without a city
			}
		}
		return new BDLocation(type, location.getLatitude(), location.getLongitude(), city);
	}

	private void deliver(BDLocation location) {
		for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
			if (!started) {
				return;
			}
			listener.onReceiveLocation(location);
		}
	}
}
