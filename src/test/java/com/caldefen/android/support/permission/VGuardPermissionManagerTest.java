/*
 * Exercises VGuardPermissionManager.requestPermission, with the callback below collecting results
 * and errors. A permission not yet held makes the manager start VGuardPermissionActivity; the test
 * rebuilds that activity from the started intent, answers its permission request and checks that
 * the result reaches the callback. A permission already held is answered without any activity, and
 * when the activity cannot be resolved the callback gets an error instead.
 */
package com.caldefen.android.support.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VGuardPermissionManagerTest {

    private static final String[] CAMERA = {Manifest.permission.CAMERA};

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<PermissionResponse> results = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    /**
     * Records every result and error, so tests can count how often each path was taken.
     */
    private final PermissionResultCallback callback = new PermissionResultCallback() {
        @Override
        public void onResult(PermissionResponse response) {
            results.add(response);
        }

        @Override
        public void onError(String error) {
            errors.add(error);
        }
    };

    /**
     * A permission not yet granted is asked for through VGuardPermissionActivity, whose
     * intent crosses a Parcel as it would to the system, and the callback gets the grant result.
     */
    @Test
    public void notGrantedPermission_isAskedThroughTheActivity() {
        VGuardPermissionManager.requestPermission(app, CAMERA, callback);
        Intent started = shadowOf(app).getNextStartedActivity();
        // The manager hands request code 127 to the activity as the request_code extra.
        assertEquals(127, started.getIntExtra("request_code", 0));

        // Round-trips the intent through a Parcel, so the activity only gets what survives
        // marshalling, as it would when the system delivers it.
        Parcel parcel = Parcel.obtain();
        started.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        VGuardPermissionActivity activity = Robolectric.buildActivity(VGuardPermissionActivity.class, delivered)
                .setup().get();
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(CAMERA, asked.requestedPermissions);
        // No result is given until the activity's request is answered.
        assertTrue(results.isEmpty());

        // Plays the system's answer, with the camera permission granted.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, results.size());
        assertArrayEquals(CAMERA, results.get(0).getPermission());
        assertTrue(results.get(0).isGranted());
        // Having reported the result, the activity finishes itself.
        assertTrue(activity.isFinishing());
    }

    /** Granted permissions are answered at once; a missing activity gives trns_activity_not_found. */
    @Test
    public void grantedAtOnce_andMissingActivity() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        VGuardPermissionManager.requestPermission(app, CAMERA, callback);
        assertEquals(1, results.size());
        assertTrue(results.get(0).isGranted());
        // No activity is started when the permission is already held.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Removing the activity from the package manager makes starting it fail.
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName(app, VGuardPermissionActivity.class));
        VGuardPermissionManager.requestPermission(app, new String[] {Manifest.permission.READ_CONTACTS}, callback);
        // The count stays at one: the failure goes only to onError.
        assertEquals(1, results.size());
        assertEquals(List.of("trns_activity_not_found"), errors);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
