/*
 * Holds the SDK's process-wide settings as mutable static fields: application context, customer
 * key and password, dialog titles and messages, intervals, server URL and device details. Other
 * classes read these fields directly; for example, SecurePreferences encrypts with customerKey and
 * Log checks VG_DEBUG. Values must therefore be set before those readers run. cleanup resets most
 * of them.
 */
package com.caldefen.android.internal.vguard.util;

import android.content.Context;
import android.os.Build;

import com.caldefen.android.internal.vguard.cache.DatabaseHandler;
import com.caldefen.android.vguard.BuildConfig;

import java.util.Hashtable;
import java.util.List;

import org.json.JSONObject;

public final class Config {

	/**
	 * Throwing AssertionError also stops creation through reflection, so the class stays a pure
	 * holder of statics.
	 */
	private Config() {
		throw new AssertionError();
	}
	
	public static final boolean STANDALONE = false;
	public static Context appCtx = null;
	public static int customerId = 0;
	public static int managed = 0;
	/**
	 * Stays null until it is set; while it is null, SecurePreferences stores and reads empty
	 * strings.
	 */
	public static byte[] customerKey = null;
	public static byte[] password = null;
	
	//MSG & Titles//
	
	public static String msgAppMismatch = null;
	public static String msgEnableLocationSettings = null;
	public static String msgExpiryDateExceeded = null;
	public static String msgGeofenceViolation = null;
	public static String msgFinalMessage = null;
	public static String msgMissingSignerCertificates = null;
	public static String msgProfileUpdate = null;
	public static String msgProtectedSSLMismatch = null;
	public static String msgTimeLimitOutOfBounds = null;
	
	public static JSONObject others = null;
	
	public static String titleAlert = null;
	public static String titleDisable = null;
	public static String titleEnableLocationSettings = null;
	public static String titleExpiryDate = null;
	public static String titleGeoFence = null;
	public static String titleMissingSignerCertificates = null;
	public static String titleProfileUpdate = null;
	public static String titleQuit = null;
	public static String titleSslMismatch = null;
	public static String titleTimeLimit = null;
	public static String titleFinalMessage = null;
	
	/**
	 * Read once, when the class is loaded.
	 */
	public static String osVer = Build.VERSION.RELEASE;
	
	//Signature key length//
	public static String signatureKeyLength = "128";
	
	public static boolean globalExitApp = false;
	public static String btnNext = "Next";
	public static String btnOk = "OK";
	public static String btnQuit = "Quit";
	
	public static String globalCopyPaste = "";
		
	public static String msgApplicationFilesInQuestion = "Error encountered, this application will now quit.";
	public static String titleApplicationFilesInQuestion = "1002";
	
	public static int sdkVer;
	
	public static String troubleshootingId = null;
	
	//Trust Play Store feature//
	public static String trustPlaystoreAndroid = "false";
	public static final int ANDROID = 2;
	public static String vgSdkVer = "4.8.6.1";
	
	public static String vgGitHash = "06e260b";
	
    public static final boolean IS_ENCRYPT = true;
    /**
     * A static final taken from BuildConfig.DEBUG, so it cannot change while the process runs;
     * when it is false, every Log method returns -1 without logging.
     */
    public static final boolean VG_DEBUG = BuildConfig.DEBUG;
	
	public static String dataSyncCheckInterval = "60";
	public static  String updateCheckInterval = "60";
	public static  String threatIntelligenceServerURL = "";
	
	public static DatabaseHandler dbHandler = null;
	
	public static String deviceType = null;
	public static String deviceModel = null;
	public static String hostname = null;
	
	public static boolean allowSendStacktraceLog = false;
	
	public static boolean shouldBlockNetwork = false;
	
	public static Hashtable<String, List<String>> globalSSLLookup = null;
	
	/**
	 * Resets the text, key and lookup fields to null, but leaves customerId, managed, sdkVer,
	 * dbHandler, deviceType, deviceModel, runtime and the boolean flags untouched. Code running
	 * after cleanup must not expect btnOk or the other button labels to still hold their defaults.
	 */
	public static final void cleanup(){
		Config.troubleshootingId = null;
		Config.appCtx = null;
		Config.btnNext = null;
		Config.btnOk = null;
		Config.btnQuit = null;
		Config.globalCopyPaste = null;
		
		// The table is emptied before the reference is dropped, so any other holder of the same
		// Hashtable sees it empty too.
		if (Config.globalSSLLookup != null) {
			Config.globalSSLLookup.clear();
		}
		Config.globalSSLLookup = null;
		
		Config.hostname = null;
		Config.customerKey = null;
		Config.password = null;
		Config.msgApplicationFilesInQuestion = null;
		Config.msgAppMismatch = null;
		Config.msgEnableLocationSettings = null;
		Config.msgExpiryDateExceeded = null;
		Config.msgFinalMessage = null;
		Config.msgGeofenceViolation = null;
		Config.msgMissingSignerCertificates = null;
		Config.msgProfileUpdate = null;
		Config.msgProtectedSSLMismatch = null;
		Config.msgTimeLimitOutOfBounds = null;
		Config.others = null;
		Config.titleAlert = null;
		Config.titleApplicationFilesInQuestion = null;
		Config.titleDisable = null;
		Config.titleEnableLocationSettings = null;
		Config.titleExpiryDate = null;
		Config.titleFinalMessage = null;
		Config.titleGeoFence = null;
		Config.titleMissingSignerCertificates = null;
		Config.titleProfileUpdate = null;
		Config.titleQuit = null;
		Config.titleSslMismatch = null;
		Config.titleTimeLimit = null;
		// Reset to "0" rather than its initial "false", and the server URL to an empty string
		// rather than null.
		Config.trustPlaystoreAndroid = "0";
		Config.updateCheckInterval = null;
		Config.threatIntelligenceServerURL = "";
	}


	public static JSONObject runtime;
}
