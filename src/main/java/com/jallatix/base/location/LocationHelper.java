/*
 * Keeps location providers warm in the background and answers getLocation with the last known fix
 * as JSON. Construction registers a permanent passive-provider listener and starts active updates.
 * Each getLocation call restarts active updates if needed and reschedules stopTask to run 60
 * seconds later. Active updates therefore keep running only while getLocation is called at least
 * once a minute. The listeners do nothing with the fixes they receive; getLocation reads only the
 * LocationManager's last-known cache. Every provider call is gated on the coarse location
 * permission.
 */
package com.jallatix.base.location;

import android.Manifest;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;

import com.jallatix.base.app.AppContext;
import com.jallatix.base.log.ErrorLogger;

import org.json.JSONException;
import org.json.JSONObject;

public final class LocationHelper {
    private static LocationHelper instance = null;
    private static final Object instanceLock = new Object();

    private LocationManager locationManager;
    private ConnectivityManager connectivityManager;
    /**
     * This flag is true after startLocationUpdates has run without error; stopTask clears it.
     */
    private boolean started = false;
    /**
     * A Handler built without a Looper binds to the current thread's Looper. The first getInstance
     * call must therefore come from a thread that has one, such as the main thread.
     */
    private Handler handler = new Handler();

    private LocationListener idleListener = new LocationListener() {
        public void onLocationChanged(Location location) {

        }

        public void onProviderDisabled(String provider) {

        }

        public void onProviderEnabled(String provider) {

        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            
        }
    };

    /**
     * This listener is used only for the passive provider, and it hands each fix to idleListener.
     */
    private LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            idleListener.onLocationChanged(location);
        }

        public void onProviderDisabled(String provider) {

        }

        public void onProviderEnabled(String provider) {

        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            
        }
    };

    // Stops the active updates once no location has been asked for a while.
    private Runnable stopTask = new Runnable() {
        public void run() {
            handler.removeCallbacks(stopTask);
            if (AppContext.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // Only the active listener is removed; the passive-provider registration from the
                // constructor stays in place.
                locationManager.removeUpdates(idleListener);
            }
            started = false;
        }
    };

    private LocationHelper() {
        this.locationManager = AppContext.getLocationManager();
        this.connectivityManager = AppContext.getConnectivityManager();
        try {
            if (AppContext.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // The listener asks for updates no more often than every 15 seconds or 100 metres.
                // Any exception is logged, and construction continues.
                locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 15000, 100, locationListener);
            }
        } catch (Exception e) {
            ErrorLogger.log(getClass(), e);
        }
        startLocationUpdates();
    }

    public static LocationHelper getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new LocationHelper();
                }
            }
        }
        return instance;
    }

    private String getProvider() {
        String provider = "gps";
        if (locationManager != null && connectivityManager != null) {
            NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
            // The network provider is chosen only when it is enabled and a network is available;
            // otherwise the GPS provider name is returned.
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && ni != null && ni.isAvailable()) {
                return LocationManager.NETWORK_PROVIDER;
            } else {
                return provider;
            }
        } else {
            return provider;
        }
    }

    private void startLocationUpdates() {
        if (!started) {
            try {
                if (AppContext.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    locationManager.requestLocationUpdates(getProvider(), 15000, 100, idleListener);
                }
                // The flag is set even when the permission is missing and nothing was registered.
                // No new request is then made until stopTask clears the flag.
                started = true;
            } catch (Exception e) {
                ErrorLogger.log(getClass(), e);
            }
        }
    }

    public final JSONObject getLocation() {
        Location location = null;
        if (AppContext.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // The GPS and passive providers need the fine permission before Android 12.
            if (AppContext.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Providers are tried in order: GPS, then network, then passive. The first
                // non-null fix wins.
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (location == null && AppContext.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            }
        }

        startLocationUpdates();
        // Removing the pending stop first makes the 60-second window slide. Calls at 0 s and 50 s
        // stop the active updates at 110 s.
        handler.removeCallbacks(stopTask);
        handler.postDelayed(stopTask, 60000);

        return toJson(location);
    }

    private JSONObject toJson(Location location) {
        JSONObject json = new JSONObject();
        try {
            if (location != null) {
                json.put("latitude", location.getLatitude());
                json.put("longitude", location.getLongitude());
                if (location.hasAccuracy()) {
                    json.put("accuracy", location.getAccuracy());
                }
            } else {
                // With no fix, latitude and longitude are the string "0", whereas a real fix
                // stores numbers. Accuracy is included only when the fix has one.
                json.put("latitude", "0");
                json.put("longitude", "0");
            }
        } catch (JSONException e) {
            ErrorLogger.log(getClass(), e);
        } catch (Exception e) {
            ErrorLogger.log(getClass(), e);
        }
        return json;
    }
}
