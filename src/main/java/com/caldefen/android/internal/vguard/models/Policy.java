/*
 * Builds the geofence and date/time rule checkers from a profile JSON object once, in the
 * constructor, by way of setPolicy. Callers then call hasPassedExpiryAndTimeLimitChecks and
 * hasPassedGeofenceChecks, which pass straight through to DateTimeLimits and GeoFence.
 * stopLocationListeners lets the geofence release its location listeners. A JSONException while
 * reading the object is logged and not rethrown. A missing or JSON-null key falls back to false,
 * zero or an empty string.
 */
package com.caldefen.android.internal.vguard.models;

import android.content.Context;

import com.caldefen.android.internal.vguard.appcontrol.DateTimeLimits;
import com.caldefen.android.internal.vguard.appcontrol.GeoFence;
import com.caldefen.android.internal.vguard.engine.ScanListener;
import com.caldefen.android.internal.vguard.util.Log;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public final class Policy {

  private static final String TAG = "Policy";

  private DateTimeLimits mDateTimeLimits;
  private GeoFence mGeoFence;
  private Context mCtx;

  public Policy(Context ctx, JSONObject obj) {
    try {
      // Must be assigned before setPolicy runs, because both builders receive this context.
      mCtx = ctx;
      setPolicy(obj);
    } catch (JSONException e) {
      Log.e(TAG, "Policy", e);
    }
  }

  /**
   * A ParseException from the expiry check is logged and counted as not expired, so the policy
   * still passes this step.
   */
  private boolean isExpired() {
    try {
      return mDateTimeLimits.isExpired();
    } catch (ParseException e) {
      Log.e(TAG, "Policy", e);
    }
    return false;
  }

  private boolean isWithinGeofence(ScanListener scanListener) {
    Log.d(TAG, "isWithinGeofence()");
    return mGeoFence.isWithinGeofence(scanListener);
  }

  private boolean isWithinTimeLimitOfTimeZone() {
    return mDateTimeLimits.isWithinTimeLimitOfTimeZone();
  }

  /**
   * A key that is absent and a key present with JSON null are treated alike. A value that cannot
   * be coerced to the requested type makes getInt, getDouble or getString throw, which ends the
   * parse at that key.
   */
  private void setPolicy(final JSONObject obj) throws JSONException {
    boolean geofence = false;
    double geofenceLat = 0;
    double geofenceLng = 0;
    double geofenceRad = 0;
    String expiryDate = "";

    boolean timeLimits = false;
    int timeLimitsBegin = 0;
    int timeLimitsEnd = 0;
    String timeZone = "";

    if (!obj.isNull(Profile.GEOFENCE)) {
      // Flags arrive as integers, and any nonzero value enables the fence, e.g. 1 or -1 gives true
      // and 0 gives false.
      geofence = (obj.getInt(Profile.GEOFENCE) != 0);
    }
    if (!obj.isNull(Profile.GEOFENCE_LAT)) {
      geofenceLat = obj.getDouble(Profile.GEOFENCE_LAT);
    }
    if (!obj.isNull(Profile.GEOFENCE_LNG)) {
      geofenceLng = obj.getDouble(Profile.GEOFENCE_LNG);
    }
    if (!obj.isNull(Profile.GEOFENCE_RAD)) {
      geofenceRad = obj.getDouble(Profile.GEOFENCE_RAD);
    }
    mGeoFence = new GeoFence.Builder(mCtx)
      .geofence(geofence)
      .geofenceLat(geofenceLat)
      .geofenceLng(geofenceLng)
      .geofenceRad(geofenceRad)
      .build();
    if (!obj.isNull(Profile.EXPIRY_DATE)) {
      expiryDate = obj.getString(Profile.EXPIRY_DATE);
    }

    if (!obj.isNull(Profile.TIMELIMIT)) {
      timeLimits = obj.getInt(Profile.TIMELIMIT) != 0;
    }
    if (!obj.isNull(Profile.TIMELIMIT_BEGIN)) {
      timeLimitsBegin = obj.getInt(Profile.TIMELIMIT_BEGIN);
    }
    if (!obj.isNull(Profile.TIMELIMIT_END)) {
      timeLimitsEnd = obj.getInt(Profile.TIMELIMIT_END);
    }
    if (!obj.isNull(Profile.TIMELIMIT_ZONE)) {
      timeZone = obj.getString(Profile.TIMELIMIT_ZONE);
    }
    mDateTimeLimits = new DateTimeLimits.Builder(mCtx)
      .expiryDate(expiryDate)
      .timeLimits(timeLimits)
      .timeLimitsBegin(timeLimitsBegin)
      .timeLimitsEnd(timeLimitsEnd)
      .timeZone(timeZone)
      .build();
  }

  /**
   * Two policies match when both their DateTimeLimits and their GeoFence compare equal; the
   * context is not compared.
   */
  @Override
  public boolean equals(Object o) {
    final Policy p = (Policy) o;
    return p.getDateTimeLimits().equals(mDateTimeLimits) &&
      p.getGeoFence().equals(mGeoFence);
  }

  public DateTimeLimits getDateTimeLimits() {
    return mDateTimeLimits;
  }

  public GeoFence getGeoFence() {
    return mGeoFence;
  }

  /**
   * Expiry is checked first, and the time window of the configured zone is checked only for an
   * unexpired policy.
   */
  public boolean hasPassedExpiryAndTimeLimitChecks() {
    if (isExpired()) {
      return false;
    }
    if (!isWithinTimeLimitOfTimeZone()) {
      return false;
    }
    return true;
  }

  public boolean hasPassedGeofenceChecks(ScanListener scanListener) {
    return isWithinGeofence(scanListener);
  }

  public void stopLocationListeners() {
    mGeoFence.stopLocationListeners();
  }

}
