/*
 * Checks Policy's expiry, time-of-day and geofence checks under Robolectric, building each Policy
 * from a JSON profile through LicensedState and reading back the deny dialog it launches. setUp
 * resets LicensedState to get a fresh Application and enables both GPS and network providers in
 * the shadow LocationManager. tearDown clears LicensedState so no profile or dialog state carries
 * into the next test. When a check fails, a test takes the next started Intent, checks its mode is
 * DENY_APP, and renders its title, message and button. The geofence tests share one listener that
 * records every reported threat name.
 */
package com.caldefen.android.internal.vguard.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.caldefen.android.internal.vguard.engine.ScanListener;
import com.caldefen.android.internal.vguard.engine.Threat;
import com.caldefen.android.support.permission.VGuardPermissionActivity;
import com.caldefen.android.vguard.LicensedState;
import com.caldefen.android.vguard.VGDialogActivity;
import com.caldefen.android.vguard.VGDialogManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class PolicyTest {

    /**
     * Profile keys with no surrounding braces, so policy() can wrap them or append them to other
     * keys. They switch the geofence on, centred at latitude 1.3521 and longitude 103.8198, with a
     * radius value of 1000.
     */
    private static final String FENCE = "\"geoFence\":1,\"geoFenceLat\":1.3521,\"geoFenceLng\":103.8198,\"geoFenceRad\":1000";
    /**
     * Expected dialogs in the order dialog() returns them: title, message, button.
     */
    private static final List<String> GEOFENCE_DIALOG = Arrays.asList("Geofence", "Outside the allowed area", "Quit");
    private static final List<String> LOCATION_DIALOG = Arrays.asList("Location", "Turn on location", "Quit");

    private Application app;
    private ShadowLocationManager locations;
    /**
     * Threat names collected by the listener below; JUnit makes a new test instance per method, so
     * each test starts with an empty list.
     */
    private final List<String> reported = new ArrayList<>();
    private final ScanListener listener = new ScanListener() {
        @Override
        public void onScanComplete(List<Threat> threats, String message) {
            for (Threat t : threats) {
                reported.add(t.getThreatName());
            }
        }
    };

    @After
    public void tearDown() throws Exception {
        LicensedState.clear();
    }

    @Before
    public void setUp() throws Exception {
        app = LicensedState.reset();
        // The shadow of the app's LocationManager lets tests place last-known fixes, switch
        // providers and read registered update listeners.
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /**
     * Wraps the keys in braces to form one JSON object, builds a profile from it and asks that
     * profile for its Policy bound to app.
     */
    private Policy policy(String keys) throws Exception {
        return LicensedState.profile("{" + keys + "}").getPolicy(app);
    }

    /** The dialog the manager shows once the scan levels are reported, as title, message, button. */
    private List<String> dialog(boolean afterScan) {
        // The geofence and location tests report both scan levels before reading the dialog. The
        // expiry and hours tests find their dialog already started without them.
        if (afterScan) {
            VGDialogManager.getInstance().setStatus(app, VGDialogManager.KEY_L1L2, true);
            VGDialogManager.getInstance().setStatus(app, VGDialogManager.KEY_L3, true);
        }
        Intent intent = LicensedState.nextStarted();
        // Checking the mode ensures the intent is the deny dialog and not some other started
        // activity.
        assertEquals(VGDialogManager.DENY_APP, intent.getIntExtra(VGDialogActivity.MODE, 0));
        List<String> texts = new ArrayList<>();
        // show fills texts with the rendered strings; click then presses the dialog's button so
        // the dialog does not stay open.
        LicensedState.click(LicensedState.show(intent, texts));
        return texts;
    }

    /**
     * Builds a network-provider fix stamped ageMs before now. The tests use 1000 ms for a fresh
     * fix and 600000 ms, ten minutes, for a stale one.
     */
    private static Location at(double lat, double lng, long ageMs) {
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis() - ageMs);
        return l;
    }

    /** A profile whose expiry date has passed fails the policy with its expiry dialog, placeholders filled. */
    @Test
    public void expiredProfile_showsExpiryDialog() throws Exception {
        // An expiry date in 2001 is always in the past. In the message, ${current_datetime yyyy}
        // becomes the current year, ${expiry_date dd/MM/yyyy} becomes 03/02/2001, and the bare
        // ${expiry_date} becomes 2001-02-03.
        Policy policy = policy("\"expiryDate\":\"2001-02-03 04:05:06\","
                + "\"msgExpiryDate\":\"Today ${current_datetime yyyy}, expired ${expiry_date dd/MM/yyyy} (${expiry_date})\"");
        assertFalse(policy.hasPassedExpiryAndTimeLimitChecks());

        // The year is computed from the test's own clock, since the message shows the date at run
        // time.
        String year = new SimpleDateFormat("yyyy", Locale.ENGLISH).format(new Date());
        assertEquals(Arrays.asList("Expired", "Today " + year + ", expired 03/02/2001 (2001-02-03)", "Quit"), dialog(false));
    }

    /** Not expired; the time-of-day window passes inside and fails outside, both wrapping past midnight. */
    @Test
    public void timeWindow_insideAndOutside_withMidnightWrap() throws Exception {
        // h is the current hour in the zone the profile names, so the windows below are placed
        // relative to now.
        int h = Calendar.getInstance(TimeZone.getTimeZone("Asia/Singapore")).get(Calendar.HOUR_OF_DAY);
        String limits = "\"expiryDate\":\"2999-01-01 00:00:00\",\"timeLimit\":1,\"timeLimitZone\":\"Asia/Singapore\",";

        // Begin is h-1 and end is h-2, modulo 24. For h=10 the window runs from 9:00 through
        // midnight to 8:00, so the current time is inside.
        assertTrue(policy(limits + "\"timeLimitBegin\":" + (h + 23) % 24 + ",\"timeLimitEnd\":" + (h + 22) % 24)
                .hasPassedExpiryAndTimeLimitChecks());
        // A passing check starts no activity at all.
        assertNull(LicensedState.nextStarted());

        // Begin is h+1 and end is h. For h=10 that is 11:00 to 10:00, which leaves out the current
        // hour, so the check fails.
        assertFalse(policy(limits + "\"timeLimitBegin\":" + (h + 1) % 24 + ",\"timeLimitEnd\":" + h)
                .hasPassedExpiryAndTimeLimitChecks());
        // Hours are printed with two digits, so h=10 gives "Open 11:00 to 10:00".
        String open = String.format(Locale.ENGLISH, "Open %02d:00 to %02d:00", (h + 1) % 24, h);
        assertEquals(Arrays.asList("Hours", open, "Quit"), dialog(false));
    }

    /** A fresh fix inside passes; a mocked fix is reported as a threat; a later fix outside fails with the geofence dialog. */
    @Test
    public void geofence_insideMockAndOutside() throws Exception {
        // Only coarse location is granted; the GPS assertions below depend on that.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // A one-second-old fix exactly at the fence centre counts as fresh and inside.
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at(1.3521, 103.8198, 1000));
        assertTrue(policy(FENCE).hasPassedGeofenceChecks(listener));
        assertTrue(VGDialogManager.getInstance().getGeoFenceStatus());
        assertTrue(reported.isEmpty());

        // Slightly off centre and still inside the fence, but flagged as mock. The check still
        // returns true, yet reports the threat and later shows the geofence dialog.
        Location mocked = at(1.3530, 103.8200, 1000);
        mocked.setMock(true);
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, mocked);
        assertTrue(policy(FENCE).hasPassedGeofenceChecks(listener));
        assertEquals(Arrays.asList("Mock location"), reported);
        assertEquals(GEOFENCE_DIALOG, dialog(true));

        // Same centre, but ten minutes old: the check returns false and registers for location
        // updates rather than trusting the fix.
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at(1.3521, 103.8198, 600000));
        Policy stale = policy(FENCE);
        assertFalse(stale.hasPassedGeofenceChecks(listener));
        // Runs the posted work, so the update registration is in place before the listeners are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        // coarse location alone gives network updates; GPS updates need fine location
        assertTrue(locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        assertEquals(1, locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
        // Latitude 1.45 lies outside the fence. After delivery the geofence dialog appears and
        // every update listener has been removed.
        locations.simulateLocation(at(1.45, 103.8198, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GEOFENCE_DIALOG, dialog(true));
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    /** The location permission is asked through VGuardPermissionManager; denied, or GPS off, gives the location dialog. */
    @Test
    public void locationDeniedOrOff_showsLocationDialog() throws Exception {
        // No permission has been granted yet, so the check fails and launches the permission
        // activity.
        assertFalse(policy(FENCE).hasPassedGeofenceChecks(listener));
        Intent asked = LicensedState.nextStarted();
        assertEquals(VGuardPermissionActivity.class.getName(), asked.getComponent().getClassName());
        // The activity is built from the very intent the check started, so its permission request
        // is the one the policy asked for.
        VGuardPermissionActivity activity = Robolectric.buildActivity(VGuardPermissionActivity.class, asked).setup().get();
        String[] perms = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION), Arrays.asList(perms));
        // Answers the recorded request with a denial, using the request code the activity itself
        // used.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, perms,
                new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        // Drops the other started activities so dialog() takes the deny dialog, which starts once
        // the scan levels are set.
        shadowOf(app).clearNextStartedActivities();
        assertEquals(LOCATION_DIALOG, dialog(true));

        // The second half grants permission but turns GPS off. The check still fails with the
        // location dialog, even though the network provider stays on.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertFalse(policy(FENCE).hasPassedGeofenceChecks(listener));
        assertEquals(LOCATION_DIALOG, dialog(true));
    }
}
