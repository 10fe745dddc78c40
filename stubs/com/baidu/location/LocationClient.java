// Stand-in for the location SDK's LocationClient: reports the host's last known location.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Each start() of a stopped client reports once, on the main thread: the host's last known
 * location from the GPS provider, else from the network provider, as a TypeGpsLocation fix in
 * the host's coordinates (no conversion for the coordinate type).
 * With neither, or without location permission, it reports TypeCriteriaException: no fix
 * can be had with the device's current settings.
 */
public class LocationClient {
    private final Context context;
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LocationClientOption option;
    private boolean started;

    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            BDLocation location = lastKnownLocation();
            for (BDLocationListener listener : new ArrayList<>(listeners)) {
                listener.onReceiveLocation(location);
            }
        }
    };

    public LocationClient(Context context) {
        this.context = context;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    /**
     * The option is stored only, so each start gives one report, whereas the real client repeats
     * fixes every scanSpan ms when that is at least 1000.
     */
    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        if (!started) {
            started = true;
            mainHandler.post(report);
        }
    }

    public void stop() {
        started = false;
        mainHandler.removeCallbacks(report);
    }

    private BDLocation lastKnownLocation() {
        BDLocation result = new BDLocation();
        Location fix = lastKnown(LocationManager.GPS_PROVIDER);
        if (fix == null) {
            fix = lastKnown(LocationManager.NETWORK_PROVIDER);
        }
        if (fix != null) {
            // A network-provider fix is labelled TypeGpsLocation too, whereas the real client
            // reports TypeNetWorkLocation.
            result.setLocType(BDLocation.TypeGpsLocation);
            result.setLatitude(fix.getLatitude());
            result.setLongitude(fix.getLongitude());
        } else {
            result.setLocType(BDLocation.TypeCriteriaException);
        }
        return result;
    }

    private Location lastKnown(String provider) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            return manager.getLastKnownLocation(provider);
        } catch (SecurityException e) {
            return null;
        }
    }
}
