/*
 * Builds a crash report as JSON from a throwable. It walks to the innermost cause and records an
 * OS code, the Android release, the device model and the local timestamp. It then adds that
 * cause's printed stack trace, cut to at most 1000 characters. All of this is nested under a
 * single stacktrace key. A JSONException while building is logged and null is returned.
 */
package com.caldefen.android.internal.vguard.models;

import android.os.Build;
import android.text.format.Time;

import com.caldefen.android.internal.vguard.util.Log;
import com.caldefen.android.internal.vguard.util.Utility;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class Stacktrace extends JSONObject {

  private static final String TAG = "Stacktrace";

  public static final String STACKTRACE = "stacktrace";
  public static final String OS = "os";
  public static final String OS_VER = "osVer";
  public static final String DEVICE_MODEL = "deviceModel";
  public static final String DEVICE_TIMESTAMP = "deviceTimestamp";
  public static final String STACKTRACE_INNER = "stackTrace";

  public static JSONObject createStacktrace(final Throwable t) {
    try {
      JSONObject stacktraceJSONObj = new JSONObject();

      // report the innermost cause of the throwable
      Throwable rootCause = getCause(t);
      String deviceModel = Utility.getDeviceModel();
      Time time = new Time(Time.getCurrentTimezone());
      time.setToNow();
      long deviceTimestamp = time.toMillis(false);

      stacktraceJSONObj.put(Stacktrace.OS, Integer.toString(2));
      stacktraceJSONObj.put(Stacktrace.OS_VER, Build.VERSION.RELEASE);
      stacktraceJSONObj.put(Stacktrace.DEVICE_MODEL, deviceModel);
      stacktraceJSONObj.put(Stacktrace.DEVICE_TIMESTAMP, deviceTimestamp);

      String stacktraceString = getStacktraceAsString(rootCause);
      // Longer traces keep only their first 1000 characters, so a 2500-character trace is sent as
      // its opening 1000.
      if (stacktraceString.length() > 1000) {
        stacktraceString = stacktraceString.substring(0, 1000);
      }
      stacktraceJSONObj.put(Stacktrace.STACKTRACE_INNER, stacktraceString);

      JSONObject stacktrace = new JSONObject();
      stacktrace.put(Stacktrace.STACKTRACE, stacktraceJSONObj);

      return stacktrace;
    } catch (JSONException e) {
      Log.e(TAG, "Stacktrace", e);
    }
    return null;
  }

  private static Throwable getCause(final Throwable t) {
    Throwable cause = t, result = t;
    // Follows getCause links until null. The result != cause test stops on a throwable that
    // reports itself as its own cause, e.g. A whose cause is A returns A.
    while (null != (cause = cause.getCause()) && (result != cause)) {
      result = cause;
    }
    return result;
  }

  private static String getStacktraceAsString(final Throwable t) {
    StringWriter sw = new StringWriter();
    t.printStackTrace(new PrintWriter(sw));
    return sw.toString();
  }

}
