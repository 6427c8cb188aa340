/*
 * Stateless static helpers; the private constructor throws, so the class is never instantiated.
 * The hashing helpers share encodeHex and the private readFile, and every file helper resolves
 * names against the app's files directory through readFile and writeFile. The troubleshooting-id
 * and update-check helpers write shared state as a side effect: Config.troubleshootingId, the
 * SecurePreferences store, and a plain preferences file for the app version. Most I/O and lookup
 * failures are logged or swallowed and come back as null or false rather than thrown.
 */
package com.caldefen.android.internal.vguard.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.caldefen.android.internal.vguard.cache.ThreatInfo;
import com.caldefen.android.internal.vguard.engine.BasicThreatInfo;
import com.caldefen.android.internal.vguard.models.CustomerExceptionList;
import com.caldefen.android.internal.vguard.models.Threat;
import com.caldefen.android.internal.vguard.secure.preference.SecurePreferences;
import com.caldefen.android.vguard.VGException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Static helpers shared across the library: hex and hashes, device and package facts, the
 * troubleshooting id, small files in the app's files directory, and timing logs.
 */
public final class Utility {

	private static final String TAG = "Utility";

	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	private static final String UUID_PATTERN =
			"[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}";

	/**
	 * Four-character groups, then an optional last group padded with one or two '='; e.g. "abcd"
	 * and "abc=" match, while "abc" fails because its length is not a multiple of four.
	 */
	private static final String BASE64_PATTERN =
			"(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)?";

	// Last seen app version, for isAppUpgrade. Plain preferences: isAppUpgrade runs before V-OS
	// starts, when there is no customer key for SecurePreferences yet.
	private static final String APP_VERSION_PREFS = "vkey.android.vguard.appVersion";
	private static final String APP_VERSION_KEY = "versionCode";

	private Utility() {
		throw new AssertionError();
	}

	/**
	 * Lower-case hex, two digits per byte.
	 */
	public static char[] encodeHex(byte[] data) {
		char[] out = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			// The arithmetic shift keeps a negative byte's sign, so the mask is needed: for byte
			// 0xAB (-85), -85 >> 4 is -6 and -6 & 0x0f is 10, giving 'a', then -85 & 0x0f is 11,
			// giving 'b'.
			out[2 * i] = HEX_DIGITS[(data[i] >> 4) & 0x0f];
			out[2 * i + 1] = HEX_DIGITS[data[i] & 0x0f];
		}
		return out;
	}

	/**
	 * Inverse of encodeHex (either letter case). Throws IllegalArgumentException on text that is
	 * not hex pairs.
	 */
	public static byte[] hexStringToByteArray(String s) {
		// Checked first so charAt(i + 1) never runs past the end; an empty string gives an empty
		// array.
		if (s.length() % 2 != 0) {
			throw new IllegalArgumentException("odd hex length");
		}
		byte[] data = new byte[s.length() / 2];
		for (int i = 0; i < s.length(); i += 2) {
			// Character.digit gives -1 for a non-hex character and accepts both cases; e.g. "aF"
			// gives 10 and 15, so the byte is (10 << 4) | 15 = 0xAF.
			int hi = Character.digit(s.charAt(i), 16);
			int lo = Character.digit(s.charAt(i + 1), 16);
			if (hi < 0 || lo < 0) {
				throw new IllegalArgumentException("not hex: " + s);
			}
			data[i / 2] = (byte) ((hi << 4) | lo);
		}
		return data;
	}

	/**
	 * Hex digest (lower case) of the UTF-8 bytes of text.
	 */
	public static String shaHashing(String text, SHAMode mode) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance(mode.algorithm);
		return new String(encodeHex(md.digest(text.getBytes(StandardCharsets.UTF_8))));
	}

	/**
	 * Hex SHA-256 (lower case) of the file's bytes.
	 */
	public static String getSHA256Hash(File file) throws VGException {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			return new String(encodeHex(md.digest(readFile(file))));
		} catch (IOException | NoSuchAlgorithmException e) {
			throw new VGException(e);
		}
	}

	/**
	 * A start time in milliseconds, for stopWatch.
	 */
	public static double startWatch() {
		// nanoTime has meaning only as a difference between calls, so this value suits stopWatch,
		// not wall-clock use; e.g. start 1000.0 and a later 1250.5 log 250.5 ms.
		return System.nanoTime() / 1_000_000.0;
	}

	/**
	 * Logs label followed by the milliseconds since start.
	 */
	public static void stopWatch(double start, String label) {
		// label is joined with no separator, so callers add their own, e.g. "load: " gives "load:
		// 12.5 ms".
		Log.d(TAG, label + (startWatch() - start) + " ms");
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * True on the Android versions the library supports: API 21 (the manifest's minSdkVersion)
	 * and later.
	 */
	public static boolean isCompatibleAndroid() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	/**
	 * Whether the Build values are those of an Android emulator image (goldfish/ranchu, the SDK
	 * products, Genymotion).
	 */
	public static boolean isInEmulator() {
		// String.valueOf turns a null Build field into "null", so none of the tests below can
		// throw.
		String fingerprint = String.valueOf(Build.FINGERPRINT);
		String model = String.valueOf(Build.MODEL);
		String hardware = String.valueOf(Build.HARDWARE);
		String product = String.valueOf(Build.PRODUCT);
		// Any one match is enough; only the last clause needs two fields, brand and device, both
		// starting with "generic".
		return fingerprint.startsWith("generic") || fingerprint.startsWith("unknown")
				|| fingerprint.contains("emulator")
				|| model.contains("google_sdk") || model.contains("Emulator")
				|| model.contains("Android SDK built for")
				|| String.valueOf(Build.MANUFACTURER).contains("Genymotion")
				|| hardware.equals("goldfish") || hardware.equals("ranchu") || hardware.contains("vbox86")
				|| product.equals("google_sdk") || product.startsWith("sdk_") || product.equals("sdk")
				|| product.contains("vbox86")
				|| (String.valueOf(Build.BRAND).startsWith("generic")
						&& String.valueOf(Build.DEVICE).startsWith("generic"));
	}

	/**
	 * Whether data is standard Base64 (line breaks allowed, padding required).
	 */
	public static boolean isBase64(String data) {
		if (data == null) {
			return false;
		}
		String body = data.replaceAll("\\s", "");
		// The length test rejects empty or whitespace-only input, which the pattern alone would
		// accept.
		return body.length() > 0 && body.matches(BASE64_PATTERN);
	}

	public static boolean isAssetFileExist(Context context, String fileName) {
		try {
			InputStream in = context.getAssets().open(fileName);
			in.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static boolean isAnyPackageFromListInstalled(Context context, List<String> packages) {
		PackageManager pm = context.getPackageManager();
		for (String packageName : packages) {
			try {
				// Returns at the first package that resolves; an empty list gives false.
				pm.getPackageInfo(packageName, 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				// not installed
			}
		}
		return false;
	}

	/**
	 * The troubleshooting id kept in the files directory under "." + package name with '_' for
	 * '.' + ".vguard". A random UUID is created and stored the first time. It is also set as
	 * Config.troubleshootingId, the device id of the threat-intelligence requests.
	 */
	public static String getTroubleshootingId(Context context) {
		File file = new File(context.getFilesDir(), troubleshootingIdFileName(context));
		String tid = null;
		try {
			if (file.exists()) {
				// Trimmed, so whitespace or a trailing newline in the file never becomes part of
				// the id.
				tid = new String(readFile(file), StandardCharsets.UTF_8).trim();
			}
			// A blank file is treated like a missing one and overwritten with a new id.
			if (tid == null || tid.isEmpty()) {
				tid = UUID.randomUUID().toString();
				writeFile(file, tid);
			}
		} catch (IOException e) {
			Log.e(TAG, TAG, e);
		}
		Config.troubleshootingId = tid;
		return tid;
	}

	public static boolean deleteTroubleshootingId(Context context, String fileName) {
		File file = new File(context.getFilesDir(), fileName);
		// Uses the caller's fileName, not troubleshootingIdFileName; true whenever the file is
		// gone afterwards, so repeated calls keep returning true.
		return file.delete() || !file.exists();
	}

	private static String troubleshootingIdFileName(Context context) {
		return "." + context.getPackageName().replace(".", "_") + ".vguard";
	}

	/**
	 * Canonical 8-4-4-4-12 UUID text.
	 */
	public static boolean isUUID(String text) {
		return text != null && text.matches(UUID_PATTERN);
	}

	public static String getDeviceModel() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	/**
	 * The Linux user name of this app's uid, e.g. "u0_a123" for uid 10123 of user 0.
	 */
	public static String getUID() {
		int uid = android.os.Process.myUid();
		// uid / 100000 is the user id and the remainder minus FIRST_APPLICATION_UID (10000) the
		// app index: uid 1010045 gives u10_a45, while uid 1000 gives u0_a-9000.
		return "u" + (uid / 100000) + "_a" + (uid % 100000 - android.os.Process.FIRST_APPLICATION_UID);
	}

	/**
	 * Seconds since the Unix epoch.
	 */
	public static long getEpochUnixTimestamp() {
		return System.currentTimeMillis() / 1000;
	}

	/**
	 * Formats milliseconds since the epoch as local "yyyy-MM-dd HH:mm:ss".
	 */
	public static String longToDateString(long millis) {
		// A new formatter per call, since SimpleDateFormat is not thread-safe; Locale.US keeps
		// ASCII digits, and the default time zone is used.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
	}

	/**
	 * True on a fresh install or when the app's version code differs from the one seen last time;
	 * the current version code is recorded either way.
	 */
	public static boolean isAppUpgrade(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			String version = String.valueOf(info.versionCode);
			SharedPreferences prefs = context.getSharedPreferences(APP_VERSION_PREFS, Context.MODE_PRIVATE);
			// null on the first run, and version.equals(null) is false, so a fresh install counts
			// as an upgrade.
			String seen = prefs.getString(APP_VERSION_KEY, null);
			// commit() writes before returning, so a second call in the same run sees this version
			// and returns false.
			prefs.edit().putString(APP_VERSION_KEY, version).commit();
			// e.g. stored "41" with current version code 42 gives true once, then false.
			return !version.equals(seen);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, TAG, e);
			return false;
		}
	}

	/**
	 * Whether the host app is built with Cordova.
	 */
	public static boolean isCordovaApp(Context context) {
		try {
			Class.forName("org.apache.cordova.CordovaActivity", false, context.getClassLoader());
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/**
	 * The permissions the app's manifest requests, or null.
	 */
	public static String[] retrieveRequestPermissions(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_PERMISSIONS).requestedPermissions;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static boolean isPermissionExistInRequestedList(String[] requested, String permission) {
		// A null requested array gives false; the match is exact and case-sensitive.
		if (requested != null) {
			for (String p : requested) {
				if (p.equals(permission)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True when the update check interval of the profile (Config.updateCheckInterval, minutes,
	 * 60 if unset) has passed since updateTimeStampCheckSignature, or when no time is stored.
	 */
	public static boolean isUpdateCheckCFSExceptionList(Context context, String troubleshootingId) {
		String last = SecurePreferences.getInstance(context).get(Constant.UPDATE_CHECK_CFS_EXCEPTION_LIST_PREF_TAG);
		long intervalMinutes = 60;
		try {
			// A null or non-numeric interval keeps the 60-minute default, since
			// Long.parseLong(null) also throws NumberFormatException.
			intervalMinutes = Long.parseLong(Config.updateCheckInterval);
		} catch (NumberFormatException e) {
			// keep the default
		}
		try {
			// A stored time that is absent or not a number throws here and counts as due.
			long elapsed = System.currentTimeMillis() - Long.parseLong(last);
			Log.d(TAG, troubleshootingId + " update check elapsed ms: " + elapsed);
			// The product is long arithmetic: interval 30 gives 1,800,000 ms. A clock set
			// backwards makes elapsed negative, so no check is due.
			return elapsed >= intervalMinutes * 60 * 1000;
		} catch (NumberFormatException e) {
			return true;
		}
	}

	/**
	 * Stores now as the time of the last update check.
	 */
	public static void updateTimeStampCheckSignature() {
		// Uses Config.appCtx rather than a passed Context, so it depends on that field having been
		// set before this runs.
		SecurePreferences.getInstance(Config.appCtx).put(Constant.UPDATE_CHECK_CFS_EXCEPTION_LIST_PREF_TAG,
				String.valueOf(System.currentTimeMillis()));
	}

	/**
	 * The UTF-8 text of a file in the files directory, or null when it cannot be read.
	 */
	public static String readDataFromInternalStorage(Context context, String fileName) {
		File file = new File(context.getFilesDir(), fileName);
		try {
			return file.exists() ? new String(readFile(file), StandardCharsets.UTF_8) : null;
		} catch (IOException e) {
			Log.e(TAG, TAG, e);
			return null;
		}
	}

	public static void writeFileOnInternalStorage(Context context, String fileName, String content) {
		try {
			// Replaces any existing file; failures are only logged, so callers cannot tell the
			// write failed.
			writeFile(new File(context.getFilesDir(), fileName), content);
		} catch (IOException e) {
			Log.e(TAG, TAG, e);
		}
	}

	/**
	 * Package names of the installed apps that are not part of the system image.
	 */
	public static List<String> GetAllInstalledApkInfo(Context context) {
		List<String> packageNames = new ArrayList<>();
		for (ApplicationInfo app : context.getPackageManager().getInstalledApplications(0)) {
			// Updated system apps keep FLAG_SYSTEM, so they are excluded as well.
			if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				packageNames.add(app.packageName);
			}
		}
		return packageNames;
	}

	/**
	 * Adds a threat (class 6000, name CBL) for an app on the customer's black list.
	 */
	public static void checkAppIsGoodFromCBL(CustomerExceptionList exceptionList, String packageName, List<Threat> threats) {
		// Any null in the chain means no black list and leaves threats unchanged; a hit is
		// appended to the caller's list in place.
		if (exceptionList == null || exceptionList.getBlacklist() == null
				|| !exceptionList.getBlacklist().contains(packageName)) {
			return;
		}
		// This is the models Threat with setters, not the engine's Threat.
		Threat threat = new Threat();
		threat.setThreatTypeId(String.valueOf(6000));
		threat.setName(String.valueOf(ThreatName.CBL));
		threat.setInfo(packageName);
		threats.add(threat);
	}

	public static boolean isExistThreatInfoInList(List<BasicThreatInfo> threats, String threatInfo) {
		for (BasicThreatInfo threat : threats) {
			// Entries with null info are skipped, and a null threatInfo argument never matches.
			if (threat.getThreatInfo() != null && threat.getThreatInfo().equals(threatInfo)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isExistThreatInList(List<ThreatInfo> threats, String threatHash) {
		for (ThreatInfo threat : threats) {
			if (threat.getThreatHash() != null && threat.getThreatHash().equals(threatHash)) {
				return true;
			}
		}
		return false;
	}

	private static byte[] readFile(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Reads 8 KB chunks until read returns -1, collecting the whole file;
			// try-with-resources closes the stream on success or failure.
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		}
	}

	private static void writeFile(File file, String content) throws IOException {
		// FileOutputStream truncates an existing file, so content replaces it rather than
		// appending.
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(content.getBytes(StandardCharsets.UTF_8));
		}
	}
}
