package com.caldefen.android.internal.vguard.appcontrol;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.caldefen.android.internal.vguard.engine.ScanListener;
import com.caldefen.android.internal.vguard.engine.Threat;
import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.internal.vguard.util.Log;
import com.caldefen.android.support.content.ContextCompat;
import com.caldefen.android.support.permission.PermissionResponse;
import com.caldefen.android.support.permission.PermissionResultCallback;
import com.caldefen.android.support.permission.VGuardPermissionManager;
import com.caldefen.android.vguard.VGDialogManager;
import com.caldefen.android.vguard.VGDialogMessage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

/**
 * Geo fencing. This is a validation on whether the application resides within
 * a specific region.
 *
 */
public class GeoFence {
    private static final String TAG = "GeoFence";

    /**
     * Threat key loaded and reported whenever a mocked location is detected.
     */
    private static final String KEY = "GPSMockLocationCheck";

    private final boolean mGeofence;
    private final double mGeofenceLat;
    private final double mGeofenceLng;
    private final double mGeofenceRad;
    private final Context mCtx;
    private boolean mIsWithinGeofence;
    private LocationManager mLocationManager;
    private LocationListener mNetworkLocationListener;
    private LocationListener mGpsLocationListener;

    /**
     * Creates the geo fence from the values set on the given builder.
     */
    private GeoFence(Builder builder) {
        this.mGeofence = builder.geofence;
        this.mGeofenceLat = builder.geofenceLat;
        this.mGeofenceLng = builder.geofenceLng;
        this.mGeofenceRad = builder.geofenceRad;
        this.mCtx = builder.ctx;

        // The location manager is fetched once here. requestLocationUpdates() fetches it again
        // only if it is null.
        this.mLocationManager = (LocationManager)mCtx.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Checks if a location is mocked or not.
     */
    private void checkIsLocationMocked(Location location, ScanListener scanListener) {
        // Location.isFromMockProvider() exists from API 18. Older releases can only read the
        // global allow-mock-locations setting, which says nothing about this particular fix.
        if (Build.VERSION.SDK_INT >= 18) {
            isLocationFromMockProvider(location, scanListener);
        } else {
            isGPSMockLocationEnabled(scanListener);
        }
    }

    /**
     * Checks if the given (current device) location is in the permitted geo
     * fence area. The permitted geo fence area is retrieved from the configured
     * geo fence settings.
     *
     * @param location The device's location
     * @return True if the current device location is in the permitted geo fence
     *         area, false otherwise
     */
    private boolean isCurrentLocationWithinPermittedRegion(Location location) {
        double deviceLat = location.getLatitude();
        double deviceLon = location.getLongitude();
        Log.i(TAG, "current location: "+deviceLat+", "+deviceLon);

        // haversine distance in meters
        double R = 6371; // radius of earth in km
        double dLat = degToRad(mGeofenceLat-deviceLat);
        double dLon = degToRad(mGeofenceLng-deviceLon);
        double a =
                Math.sin(dLat/2) * Math.sin(dLat/2) +
                        Math.cos(degToRad(deviceLat)) * Math.cos(degToRad(mGeofenceLat)) *
                                Math.sin(dLon/2) * Math.sin(dLon/2);
        // atan2 keeps c in range even when rounding pushes a to the limits of 0 or 1.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        double d = R * c * 1000;

        boolean isAppWithinRadius = false;
        if (d <= mGeofenceRad) {
            Log.i(TAG, "app is within radius");
            isAppWithinRadius = true;
        } else {
            Log.e(TAG, "app is not within radius");

            // Leaving the fence stops both listeners, so a later fix cannot set mIsWithinGeofence
            // back to true.
            stopLocationListeners();

            // The dialog is set on the main thread, because this method also runs from location
            // listener callbacks.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    VGDialogMessage dialogMessage = new VGDialogMessage(mCtx, VGDialogManager.DENY_APP, Config.titleGeoFence, Config.msgGeofenceViolation, Config.btnQuit);
                    VGDialogManager.getInstance().setDialogMessage(dialogMessage);
                }
            });
        }
        return isAppWithinRadius;
    }

    /**
     * Compares two `GeoFence` objects. Two `GeoFence` objects are considered
     * equals is they have the same geo fence settings.
     *
     * @return True if those two `GeoFence` objects have the same geo fence
     *         settings
     */
    @Override
    public boolean equals(Object o) {
        // Only the settings are compared. Context, listeners and the last result are ignored.
        if (!(o instanceof GeoFence)) {
            return false;
        }
        GeoFence other = (GeoFence)o;
        if (other.isGeofence() == this.mGeofence
                && other.getGeofenceLat() == this.mGeofenceLat
                && other.getGeofenceLng() == this.mGeofenceLng
                && other.getGeofenceRad() == this.mGeofenceRad) {
            return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mGeofence, mGeofenceLat, mGeofenceLng, mGeofenceRad);
    }

    private double degToRad(double deg) {
        return deg * Math.PI / 180;
    }

    /**
     * Get the geo fence latitude.
     *
     * @return The geo fence latitude.
     */
    public double getGeofenceLat() {
        return mGeofenceLat;
    }

    /**
     * Get the geo fence longitude.
     *
     * @return The geo fence longitude.
     */
    public double getGeofenceLng() {
        return mGeofenceLng;
    }

    /**
     * Get the geo fence radius.
     *
     * @return The geo fence radius.
     */
    public double getGeofenceRad() {
        return mGeofenceRad;
    }

    private void isGPSMockLocationEnabled(ScanListener scanListener) {
        boolean threatDetected = false;

        try {
            // A value of 1 means mock locations are allowed. A missing setting is logged and
            // treated as no threat.
            threatDetected = Settings.Secure.getInt(mCtx.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION) == 1;

        } catch (Settings.SettingNotFoundException e) {
            Log.e(TAG, TAG, e);
        }

        if (threatDetected) {
            List<Threat> threatResults = new ArrayList<>();
            threatResults.add(Threat.loadThreatDetails(KEY));
            // The threat goes to the listener before the dialog is set. The geofence result itself
            // is still computed by the caller.
            scanListener.onScanComplete(threatResults, null);

            VGDialogMessage dialogMessage = new VGDialogMessage(mCtx, VGDialogManager.DENY_APP, Config.titleGeoFence, Config.msgGeofenceViolation, Config.btnQuit);
            VGDialogManager.getInstance().setDialogMessage(dialogMessage);
        }
    }

    /**
     * Checks if a location has a mock provider or not.
     */
    @TargetApi(18)
    private void isLocationFromMockProvider(Location location, ScanListener scanListener) {
        if (location.isFromMockProvider()) {
            List<Threat> threatResults = new ArrayList<>();
            threatResults.add(Threat.loadThreatDetails(KEY));
            scanListener.onScanComplete(threatResults, null);

            VGDialogMessage dialogMessage = new VGDialogMessage(mCtx, VGDialogManager.DENY_APP, Config.titleGeoFence, Config.msgGeofenceViolation, Config.btnQuit);
            VGDialogManager.getInstance().setDialogMessage(dialogMessage);
        }
    }

    /**
     * Check to see if the current device location is within the permitted geo
     * fence area. When geo fencing is disabled, the check is bypassed. Otherwise
     * the check requires:
     * <ul>
     * <li>The ACCESS_COARSE_LOCATION permission</li>
     * <li>The gps provider is enabled</li>
     * <li>Location information is available</li>
     * <li>The device is within geo fence</li>
     * </ul>
     * <p/>
     * If a requirement is not met, a dialog message informing the end user is
     * set.
     * @return True if the current device location is within the permitted geo
     *         fence area, false otherwise
     */
    public boolean isWithinGeofence(final ScanListener scanListener) {
        if (mGeofence) {
            Log.d(TAG, "Geofence enabled!");

            // Only coarse location is requested here, yet the GPS provider must be enabled. GPS
            // updates are requested later only when fine location is granted too.
            String coarse = "android.permission.ACCESS_COARSE_LOCATION";
            final String[] permissions = {coarse};
            VGuardPermissionManager.requestPermission(mCtx, permissions, new PermissionResultCallback() {
                 @Override
                 public void onError(String error) {
                     // Every outcome marks the geo fence status and reports "geo_fence", so the
                     // dialog manager never waits on a branch.
                     VGDialogManager.getInstance().setGeoFenceStatus(true);

                     VGDialogMessage dialogMessage = new VGDialogMessage(mCtx, VGDialogManager.DENY_APP, Config.titleEnableLocationSettings, Config.msgEnableLocationSettings, Config.btnQuit);
                     VGDialogManager.getInstance().setDialogMessage(dialogMessage);

                     mIsWithinGeofence = false;
                     Log.i("Troubleshooting", "V-Guard could not receive requested permission, ACCESS_COARSE_LOCATION," + error);
                     VGDialogManager.getInstance().setStatus(mCtx, "geo_fence", true);
                 }

                 @Override
                public void onResult(PermissionResponse response) {
                    if (response != null) {
                        if (response.isGranted()) {
                            VGDialogManager.getInstance().setGeoFenceStatus(true);

                            // A disabled GPS provider fails the check even when a network fix is
                            // available.
                            if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                Log.w(TAG, "No available gps providers!");

                                VGDialogMessage dialogMessage = new VGDialogMessage(mCtx, VGDialogManager.DENY_APP, Config.titleEnableLocationSettings, Config.msgEnableLocationSettings, Config.btnQuit);
                                VGDialogManager.getInstance().setDialogMessage(dialogMessage);

                                mIsWithinGeofence = false;
                            } else {
                                Location networkLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                                if (networkLocation != null) {
                                    // Location.getTime() is UTC milliseconds since the epoch, and
                                    // getTimeInMillis() is too, whatever the calendar's zone.
                                    // 120000 ms means a cached network fix up to 2 minutes old is
                                    // used without waiting for new updates.
                                    Calendar currentTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                                    long currentUtc = currentTime.getTimeInMillis();
                                    if (currentUtc - networkLocation.getTime() <= 120000) {
                                        //use cache
                                        Log.i(TAG, "cache location is fresh enough, app is using cache location!");
                                        checkIsLocationMocked(networkLocation, scanListener);
                                        mIsWithinGeofence = isCurrentLocationWithinPermittedRegion(networkLocation);
                                    } else {
                                        // When the cache is stale or missing, the result arrives
                                        // only later through the listeners.
                                        requestLocationUpdates(scanListener);
                                    }
                                } else {
                                    Log.i(TAG, "app has no location");
                                    requestLocationUpdates(scanListener);
                                }
                            }
                        } else {
                            VGDialogManager.getInstance().setGeoFenceStatus(true);

                            VGDialogMessage dialogMessage = new VGDialogMessage(mCtx, VGDialogManager.DENY_APP, Config.titleEnableLocationSettings, Config.msgEnableLocationSettings, Config.btnQuit);
                            VGDialogManager.getInstance().setDialogMessage(dialogMessage);

                            mIsWithinGeofence = false;
                            Log.i("Troubleshooting", "V-Guard could not receive requested permission, ACCESS_COARSE_LOCATION");
                         }
                    } else {
                        VGDialogManager.getInstance().setGeoFenceStatus(true);

                        VGDialogMessage dialogMessage = new VGDialogMessage(mCtx, VGDialogManager.DENY_APP, Config.titleEnableLocationSettings, Config.msgEnableLocationSettings, Config.btnQuit);
                        VGDialogManager.getInstance().setDialogMessage(dialogMessage);

                        mIsWithinGeofence = false;
                        Log.i("Troubleshooting", "V-Guard could not receive requested permission, ACCESS_COARSE_LOCATION");
                    }

                    VGDialogManager.getInstance().setStatus(mCtx, "geo_fence", true);
                }
            });
        } else {
            VGDialogManager.getInstance().setGeoFenceStatus(true);
            mIsWithinGeofence = true;
            VGDialogManager.getInstance().setStatus(mCtx, "geo_fence", true);
        }

        return mIsWithinGeofence;
    }

    /**
     * Get if the geofence is enabled.
     *
     * @return true if geofence is enabled, otherwise false.
     */
    public boolean isGeofence() {
        return mGeofence;
    }

    private void requestLocationUpdates(final ScanListener scanListener) {
        // Listeners of an earlier call are removed before their fields are replaced.
        stopLocationListeners();
        mGpsLocationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                checkIsLocationMocked(location, scanListener);
                mIsWithinGeofence = isCurrentLocationWithinPermittedRegion(location);
                Log.d(TAG, "mGpsLocationListener onLocationChanged, within geofence: "+ mIsWithinGeofence);
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {}

            public void onProviderEnabled(String provider) {}

            public void onProviderDisabled(String provider) {}
        };

        mNetworkLocationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                checkIsLocationMocked(location, scanListener);
                mIsWithinGeofence = isCurrentLocationWithinPermittedRegion(location);
                Log.d(TAG, "mNetworkLocationListener onLocationChanged, within geofence: "+ mIsWithinGeofence);
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {}

            public void onProviderEnabled(String provider) {}

            public void onProviderDisabled(String provider) {}
        };

        // requestLocationUpdates without a Looper argument needs a thread with a Looper, so
        // registration is posted to the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mLocationManager == null) {
                    mLocationManager = (LocationManager) mCtx.getSystemService(Context.LOCATION_SERVICE);
                }
                // Updates come at most every 30000 ms and only after a move of 100 m or more.
                mLocationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, 30000, 100, mNetworkLocationListener);

                if (ContextCompat.checkSelfPermission(mCtx, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                    mLocationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER, 30000, 100, mGpsLocationListener);
                }
            }
        });
    }

    public void stopLocationListeners() {
        Log.d(TAG, "stopLocationListeners()");
        if (mGpsLocationListener != null) {
            Log.d(TAG, "calling removeUpdates for gps");
            mLocationManager.removeUpdates(mGpsLocationListener);
        } else {
            Log.d(TAG, "mGpsLocationListener is null");
        }
        if (mNetworkLocationListener != null) {
            Log.d(TAG, "calling removeUpdates for network");
            mLocationManager.removeUpdates(mNetworkLocationListener);
        } else {
            Log.d(TAG, "mNetworkLocationListener is null");
        }
    }

    /**
     * The Builder of the GeoFence class.
     */
    public static class Builder {
        private boolean geofence;
        private double geofenceLat;
        private double geofenceLng;
        private double geofenceRad;
        private final Context ctx;

        public Builder(Context context) {
            ctx = context;
        }

        /**
         * Builds the GeoFence object.
         *
         * @return The GeoFence object.
         */
        public GeoFence build() {

            return new GeoFence(this);
        }

        public Builder geofence(boolean geofence) {
            this.geofence = geofence;
            return this;
        }

        public Builder geofenceLat(double latitude) {
            this.geofenceLat = latitude;
            return this;
        }

        public Builder geofenceLng(double longitude) {
            this.geofenceLng = longitude;
            return this;
        }

        public Builder geofenceRad(double radius) {
            this.geofenceRad = radius;
            return this;
        }
    }
}
