/*
 * Starts the native Vos runtime from embedded firmware, decrypts the customer profile and threat
 * signature, runs the threat scan engine, and reports results locally and to web services, all
 * through one process-wide instance. sharedVGuard creates the instance, the permission step leads
 * to setup, and setup loads firmware, profile and signature asynchronously. onFileIOTaskComplete
 * records each file in the vgFilesLoaded bitmask and starts Vos on a worker thread once all three
 * have arrived. onVosStart decrypts the profile and builds the engine, then signature, profile and
 * firmware requests follow before requestScan. onScanComplete merges Vos event flags into the
 * results and passes them to the activation report or to cuckoo-filter scanning and synchronise.
 */
package com.caldefen.android.vguard;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Base64;

import com.github.mgunlogson.cuckoofilter4j.CuckooFilter;
import com.google.common.hash.Funnels;
import com.google.gson.Gson;
import com.caldefen.android.internal.vguard.cache.DatabaseHandler;
import com.caldefen.android.internal.vguard.cache.ProcessHttpRequestIntentService;
import com.caldefen.android.internal.vguard.cache.ThreatInfo;
import com.caldefen.android.internal.vguard.crypto.CryptoWrapper;
import com.caldefen.android.internal.vguard.engine.BasicThreatInfo;
import com.caldefen.android.internal.vguard.engine.ScanListener;
import com.caldefen.android.internal.vguard.engine.VGuardEngine;
import com.caldefen.android.internal.vguard.engine.checks.VirtualSpaceCheck;
import com.caldefen.android.internal.vguard.models.Activation;
import com.caldefen.android.internal.vguard.models.AppHashData;
import com.caldefen.android.internal.vguard.models.CheckUpdateRequest;
import com.caldefen.android.internal.vguard.models.CuckooFilterWrapper;
import com.caldefen.android.internal.vguard.models.CuckooSignature;
import com.caldefen.android.internal.vguard.models.CustomerExceptionList;
import com.caldefen.android.internal.vguard.models.DeviceInfo;
import com.caldefen.android.internal.vguard.models.DownloadSignatureRequest;
import com.caldefen.android.internal.vguard.models.Firmware;
import com.caldefen.android.internal.vguard.models.HasherWrapper;
import com.caldefen.android.internal.vguard.models.Policy;
import com.caldefen.android.internal.vguard.models.Profile;
import com.caldefen.android.internal.vguard.models.Signature;
import com.caldefen.android.internal.vguard.models.Stacktrace;
import com.caldefen.android.internal.vguard.models.Table;
import com.caldefen.android.internal.vguard.models.Threat;
import com.caldefen.android.internal.vguard.models.ThreatHash;
import com.caldefen.android.internal.vguard.models.ThreatReport;
import com.caldefen.android.internal.vguard.models.Victim;
import com.caldefen.android.internal.vguard.secure.preference.SecurePreferences;
import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.internal.vguard.util.DevLog;
import com.caldefen.android.internal.vguard.util.JsonUtil;
import com.caldefen.android.internal.vguard.util.Log;
import com.caldefen.android.internal.vguard.util.SHAMode;
import com.caldefen.android.internal.vguard.util.SimpleCryptoUtil;
import com.caldefen.android.internal.vguard.util.ThreatName;
import com.caldefen.android.internal.vguard.util.Utility;
import com.caldefen.android.internal.vguard.util.io.FileIOListener;
import com.caldefen.android.internal.vguard.util.io.FileIOResult;
import com.caldefen.android.internal.vguard.util.io.FileWrapper;
import com.caldefen.android.internal.vguard.util.io.VGFilesManager;
import com.caldefen.android.internal.vguard.webservice.ThreatIntelligenceResponseHandler;
import com.caldefen.android.internal.vguard.webservice.VTrackResponseHandler;
import com.caldefen.android.internal.vguard.webservice.VTrackWebService;
import com.caldefen.android.secure.net.AppInfoModel;
import com.caldefen.android.secure.net.DataSyncCheckRest;
import com.caldefen.android.secure.net.DeviceInfoRest;
import com.caldefen.android.secure.net.DeviceItem;
import com.caldefen.android.secure.net.IDataSyncRespond;
import com.caldefen.android.secure.net.MiscData;
import com.caldefen.android.secure.net.SendMicsInfoRest;
import com.caldefen.android.secure.net.SendThreatInfoBody;
import com.caldefen.android.secure.net.ThreatItem;
import com.caldefen.android.secure.net.Threats;
import com.caldefen.android.secure.net.trustmanager.ExtendedStrictTrustManager;
import com.caldefen.android.secure.net.trustmanager.StrictTrustManager;
import com.caldefen.android.secure.overlay.OverlayService;
import com.caldefen.android.support.permission.PermissionResponse;
import com.caldefen.android.support.permission.PermissionResultCallback;
import com.caldefen.android.support.permission.VGuardPermissionActivity;
import com.caldefen.android.support.permission.VGuardPermissionManager;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Header;
import io.jsonwebtoken.Jwt;
import io.jsonwebtoken.Jwts;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vkey.android.vos.Vos;
import vkey.android.vos.VosWrapper;

/**
 * Implements every callback interface the scan engine, web service layer, Vos start, Vos event
 * notifications, file loader and threat intelligence client report into, so each asynchronous
 * result comes back to this one object. The constructor is private, so sharedVGuard is the only
 * way an instance is created.
 */
final class VGuardManager implements VGuard,
		ScanListener,
		VTrackResponseHandler,
		OnVosStartListener,
		VosWrapper.Callback,
		FileIOListener,
		ThreatIntelligenceResponseHandler {
	
	/**
	 * Compared with VosWrapper.getCryptoMode() inside the Vos start thread. In PQR mode the whole
	 * key buffer that Vos returns becomes the signature file key; any other mode keeps only its
	 * first 16 bytes.
	 */
	private static final int CRYPTO_MODE_NORMAL = 0;
	private static final int CRYPTO_MODE_PQR = 1;
	/**
	 * Bit masks tested against the status of the debugger-check event in onNotified. For example,
	 * a status of 97 (64 + 32 + 1) sets the LKM, JDB and debuggable flags and leaves the P flag
	 * clear.
	 */
	private static final int DBG_ANDROID_JDB_ATTACHED = 32;
	private static final int DBG_ANDROID_LKM_LOADED = 64;
	private static final int DBG_IS_DEBUGGABLE = 1;
	private static final int DBG_PFLAG_SET = 2;
	/**
	 * Broadcast after onVosStart decrypts the profile, and again from getSignatureFromWebService
	 * when a customer id is known, so receivers registered late still get it.
	 */
	private static final String PROFILE_LOADED = "vkey.android.vguard.PROFILE_LOADED";

	public static final String VG_LIFECYCLE_TAG = "VGuard-lifecycle";
	private static final String VG_FIRMWARE = "firmware";
	private static final String VG_PROFILE = "profile";
	/**
	 * Extra key used with two value types: the VOS_READY intent carries the long start code, while
	 * the rebroadcast LOCK_VOS intent carries a string that includes the lock return code.
	 */
	private static final String VOS_FIRMWARE_RETURN_CODE_KEY = "vkey.android.vguard.FIRMWARE_RETURN_CODE";
	private static final String VOS_CALLBACK_TAG = "V-OS callback";
	private static final String TAG = "VGuardManager";

	/**
	 * Used both as the SharedPreferences file name and as the boolean key inside it. destroy
	 * writes true and onResume writes false, so a false read on a later resume means the previous
	 * session never reached destroy.
	 */
	private static final String appDidExitGracefully = "vkey.android.vguard.appDidExitGracefully";
	/**
	 * Volatile so the double-checked locking in sharedVGuard sees a fully built instance. cleanup
	 * sets it back to null so the next sharedVGuard call creates a new one.
	 */
	private static volatile VGuardManager mInstance;
	/**
	 * Static and reassigned on every sharedVGuard call, even when the instance already exists.
	 */
	private static SharedPreferences mPrefs;
	private VGuardEngine mEngine;
	private Profile mProfile;
	private Firmware mFirmware;
	private Signature mSignature;
	private Thread mStartVosThread;
	private Responder mResponder;
	private Intent mVosReadyIntent;
	private Handler mMainHandler;
	private Vos mVos;
	private AppInBackgroundFinder mAppInBackgroundFinder;
	private BroadcastReceiver mVosReceiver;
	private Policy mPolicy;
	/**
	 * Read once inside the Vos start thread, so setMemoryConfiguration only takes effect if it is
	 * called before startVos runs. HIGH selects the Vos.start overload that takes explicit size
	 * arguments.
	 */
	private MemoryConfiguration memoryConfiguration = MemoryConfiguration.DEFAULT;

	private String mSignatureVersion;

	/**
	 * Holds the results of the level 1/2 scan pass. processCuckooScanFeature appends them to the
	 * next full pass so that pass reports both sets together.
	 */
	private ArrayList<BasicThreatInfo> mSanitizedL1L2Threats = new ArrayList<>();

	/**
	 * One-element array so native Vos.start can write the customer id back into it. It stays 0
	 * until then, and every web call that needs a company id checks for a value greater than 0
	 * first.
	 */
	private int[] mCustomerId= {0};

	/**
	 * Filled by Vos.start the same way as mCustomerId. onVosStart copies it to Config.managed,
	 * where 0 makes the scan start without waiting for the network.
	 */
	private int[] mCustomerFeature = {0};
	private byte mSignatureOS;
	/**
	 * onVGFilesLoaded allocates this 32-byte buffer, and Vos.start fills it. Profile decryption,
	 * getPassword and the customer encrypt/decrypt methods use it afterwards. cleanup sets it to
	 * null, so those methods then return null.
	 */
	private byte[] mCustomerKey;
	private byte[] mProfileData;
	private byte[] mSignatureFileKey;
	/**
	 * Encrypted key taken from the loaded signature file. startVos wraps it in a two-dimensional
	 * array so native code can replace element 0 with the key that then becomes mSignatureFileKey.
	 */
	private byte[] mSignatureKeyCiphertextAndIV;

	static Context mAppCtx;

	private boolean mHasSignatureUpdates;
	private boolean mHasPassedPolicyChecks;
	private boolean mIsDisabled;
	private boolean mIsReadyToStartScan;
	private boolean mHasStartedScan;

	/**
	 * 1 until the first report, then 0. It is sent as firstLaunch in the activation report and
	 * gates the one-time device, app and misc info sends on both scan paths.
	 */
	private int mIsFirstLaunched = 1;
	private String mFirmwareVersion;

	/**
	 * Bitmask of loaded embedded files: bit 0 profile, bit 1 firmware, bit 2 signature. A value of
	 * 7 means all three are present and Vos can start. A value of 4 after a reset means only an
	 * OTA signature reload has arrived.
	 */
	private int vgFilesLoaded = 0;

	private VGFilesManager mVgFilesMgr;

	/**
	 * Static so the static permission and environment helpers can log with it. initEnv sets it
	 * from storage, onVosStart reloads it, and cleanup clears it.
	 */
	private static String mTroubleshootingId;
	private static boolean mIsTroubleshootingIdRandomUUID;

	/**
	 * Flags from Vos event callbacks. onNotified sets them and processDetectedThreats turns each
	 * set flag into a threat entry and clears it.
	 */
	private boolean mIsDFPHooked;
	private boolean mIsCodeInjectionCheck;
	private boolean mIsTimeHooked;
	private boolean mIsRuntimeTamperingDetected;

	/**
	 * Static, unlike the other event flags, but handled the same way: onNotified sets it and
	 * processDetectedThreats consumes and clears it.
	 */
	private static boolean mIsRootDetected;
	/**
	 * Created in sharedVGuard before the constructor runs; setup calls check() on it.
	 */
	private static VirtualSpaceCheck mVirtualSpaceCheck;
	
	private VGExceptionHandler mExHandler;

	/**
	 * Written on the Vos start thread and read through getIsVosStarted from other threads, hence
	 * volatile. It becomes true only after the license values check in onVosStart passes.
	 */
	private volatile boolean mIsVosStarted;

	/**
	 * Set by the LOCK_VOS receiver after its first lock. Later LOCK_VOS broadcasts are then
	 * ignored, including the one the receiver itself sends. lockVos() does not set it.
	 */
	private boolean bVOSLock = false;

	/**
	 * Hashes sent with the data sync check. They keep these defaults until sendDeviceInfo and
	 * sendAppInfo compute the real SHA-256 values.
	 */
	private String mDeviceInfoHash = "N/A";
	private String mApplicationDataHash = "";

	/**
	 * Debugger and signer flags filled by onNotified from the debugger-check and signer-check
	 * events, then consumed and cleared by processDetectedThreats.
	 */
	private boolean mIsLKMLoaded;
	private boolean mIsJDBAttached;
	private boolean mIsPFlagSet;
	private boolean mIsDebuggable;
	private boolean mIsFailAppSignerCheck;
	/**
	 * mDetectedThreats holds the last merged list handed to synchronise. mDetectedThreatsOldMethod
	 * holds the engine results while the cuckoo-filter path waits for network replies, and is
	 * merged with the filter hits afterwards.
	 */
	private List<BasicThreatInfo> mDetectedThreats = new ArrayList<>();
	private List<BasicThreatInfo> mDetectedThreatsOldMethod = new ArrayList<>();
	/**
	 * Set when the update check answers 7003. The cuckoo-filter download response then requests
	 * the exception list instead of scanning, so the scan runs once, after both downloads.
	 */
	private boolean isDownloadBothCFSAndEL = false;

	/**
	 * Each allows a single reload of the firmware or signature file after the stored copy is
	 * cleared because parsing failed. A second failure throws 20001 or 20021.
	 */
	private boolean mFirmwareLoadRetry = false;
	private boolean mSignatureLoadRetry = false;

	/**
	 * Handler passed to the synchronous heartbeat call. Each callback only writes a
	 * troubleshooting log line, so replies to this request trigger no further work.
	 */
	VTrackResponseHandler mThreadIntellResHandler = new VTrackResponseHandler() {
		@Override
		public void onApplicationResponse(String response) {
			Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: mThreadIntellResHandler onApplicationResponse:", true);
		}

		@Override
		public void onFirmwareResponse(String response) {
			Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: mThreadIntellResHandler onFirmwareResponse:", true);
		}

		@Override
		public void onProfileResponse(String response) {
			Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: mThreadIntellResHandler onProfileResponse:", true);
		}

		@Override
		public void onSignatureResponse(String response) {
			Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: mThreadIntellResHandler onSignatureResponse:", true);
		}

		@Override
		public void onStacktraceResponse(String response) {
			Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: mThreadIntellResHandler onStacktraceResponse:", true);
		}

		@Override
		public void onThreatReportResponse(String response) {
			Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: mThreadIntellResHandler onThreatReportResponse:" + response, true);
		}
	};
	
	static {
		// Runs when the class is first loaded, before any instance exists, so both native
		// libraries are in place before Vos and the checks are used. A missing library fails class
		// initialisation.
		System.loadLibrary("vosWrapperEx");
		System.loadLibrary("checks");
	}

	private VGuardManager(Context context) {
		// All setup beyond storing contexts and helpers happens later, through
		// checkAndRequestPermission and setup.
		initialize(context);
	}

	private void alertQuit(String title, String message, String button,
			String tag) {
		// Only hands a quit-app message to VGDialogManager; showing it is up to that manager. The
		// tag argument is not passed on.
		VGDialogMessage dialogMessage = new VGDialogMessage(mAppCtx,
				VGDialogManager.RESPONSE_QUIT_APP, title, message, button);
		VGDialogManager.getInstance().setDialogMessage(dialogMessage);
	}
	
	private List<BasicThreatInfo> basicThreatInfoWrappers(List<Threat> threats) {
		// Converts model threats to BasicThreatInfo, keeping type id, name and info, in the same
		// order.
		List<BasicThreatInfo> wrappers = new ArrayList<BasicThreatInfo>();
		for (Threat threat : threats) {
			wrappers.add(new BasicThreatInfo(threat.getThreatTypeId(), threat.getName(), threat.getInfo()));
		}
		return wrappers;
	}
	
	private static void checkAndRequestPermission(Context context) {
		// Reads the permissions the host app declares in its manifest. Only permissions it
		// declares can be requested at runtime.
		String[] requestPermissions = Utility.retrieveRequestPermissions(mAppCtx);
		boolean isReadPhoneStateExist = Utility.isPermissionExistInRequestedList(requestPermissions, Manifest.permission.READ_PHONE_STATE);
		boolean isWriteExternalExist = Utility.isPermissionExistInRequestedList(requestPermissions, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Log.d(TAG, "isReadPhoneStateExist:" + isReadPhoneStateExist);
		Log.d(TAG, "isWriteExternalExist:" + isWriteExternalExist);
		ArrayList<String> permissions = new ArrayList<String>();
		MiscData.hasReadPhoneStatePermission = isReadPhoneStateExist;
		// Before API 23 without READ_PHONE_STATE declared, a null response goes to
		// handlePermissionResponse, which raises 20051 and never calls setup.
		if ((Build.VERSION.SDK_INT < 23) && !isReadPhoneStateExist){
			handlePermissionResponse(mAppCtx, null);
			return;
		}

		// Only WRITE_EXTERNAL_STORAGE is ever put in the request list. READ_PHONE_STATE is only
		// recorded in MiscData.
		if (isWriteExternalExist) {
			permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		Intent intent = new Intent(mAppCtx, VGuardPermissionActivity.class);
		// resolveActivityInfo returns non-null only when the host manifest declares
		// VGuardPermissionActivity, which is needed to show the request.
		boolean activityExists = intent.resolveActivityInfo(mAppCtx.getPackageManager(), 0) != null;
		Log.d(TAG, "activityExists:" + activityExists);
		// With no activity or nothing to request, setup runs straight away. This uses mInstance,
		// so the method must only be called after sharedVGuard has assigned it.
		if (activityExists && permissions.size() > 0) {
			requestPermission(context, permissions);
		}else {
			mInstance.setup(context);
		}
	}
	
	private void cleanup() {
		// Teardown order: the receiver, scan, background finder and Vos are stopped first, then
		// the start thread is interrupted, then shared state is reset.
		LocalBroadcastManager.getInstance(mAppCtx).unregisterReceiver(mVosReceiver);
		
		if (mEngine != null) {
			mEngine.stopScan();
		}
		if(mAppInBackgroundFinder != null) {
			mAppInBackgroundFinder.destroy();
		}
		if (mVos != null) {
			Log.i(VG_LIFECYCLE_TAG, "Stopping V-OS");
			mVos.stop();
			Config.dbHandler.addLog(mTroubleshootingId, "cleanup: v-os stop", false);
		}
		
		if (mStartVosThread != null) {
			Log.d(VG_LIFECYCLE_TAG, "mStartVosThread.isAlive(): "+mStartVosThread.isAlive());
			if (mStartVosThread.isAlive()) {
				Log.i(VG_LIFECYCLE_TAG, "Interrupting v-os thread");
				// The interrupt flag makes onVosStart skip its work if the start thread is still
				// running when this happens.
				mStartVosThread.interrupt();
				Config.dbHandler.addLog(mTroubleshootingId, "cleanup: v-os thread interrupt", false);
			}
		}

		// Tells the HTTP request service to stop processing; onVosStart sets it back to true on
		// the next start.
		ProcessHttpRequestIntentService.setShouldContinue(false);
		
		// A later sharedVGuard call builds a new instance from scratch instead of reusing this
		// one.
		mInstance = null; // clear memory
		mIsFirstLaunched = 0;
		mTroubleshootingId = null;
		Config.globalExitApp = false;
		Config.cleanup();
		mProfile = null; 
		mCustomerKey = null;
		mProfileData = null;
		mSignatureFileKey = null;
		mIsVosStarted = false;
		
		Config.dbHandler.addLog(mTroubleshootingId, "---LOG END---", false);

		// The log database is closed last because every earlier step still writes to it.
		Config.dbHandler.close();
		Log.i(VG_LIFECYCLE_TAG, "End of cleanup");
	}
	
	private JSONObject createAppSignatoryData() throws PackageManager.NameNotFoundException, JSONException {
		// Builds the payload processDetectedThreats posts when the signer check passes and no
		// threat intelligence URL is set. The host app's versionName is passed as vgVer, vtapVer
		// is the constant "2", and the hash comes from getSignature.
		String appBundleId = mAppCtx.getPackageName();
		String vgVer = mAppCtx.getPackageManager().getPackageInfo(mAppCtx.getPackageName(), 0).versionName;
		String vtapVer = String.valueOf(2);
		String appSignatoryHash = getSignature();
		int customerId = Config.customerId;
		return AppHashData.createAppSignatoryData(appBundleId, vtapVer, appSignatoryHash, vgVer, customerId);
	}
	
	private void downloadCucKooFilterSignatureWS() {
		// Requires a customer id from Vos. The reply arrives in
		// onDownloadCucKooFilterSignatureResponse, or in onCuckooFilterAPIsFailed on failure.
		if (mCustomerId[0] > 0) {
			Config.dbHandler.addLog(mTroubleshootingId, "Post Threat Intelligence: downloadCucKooFilterSignatureWS", true);
			VTrackWebService API = new VTrackWebService();
			DownloadSignatureRequest downloadSignatureRequest = new DownloadSignatureRequest();
			downloadSignatureRequest.setCustomerId(String.valueOf(mCustomerId[0]));
			downloadSignatureRequest.setDeviceId(mTroubleshootingId);
			String postData = downloadSignatureRequest.toJson();
			Log.d("ThreatIntelligence", "Request downloadCucKooFilterSignatureWS: " + postData);
			API.postDownloadCuckooFilterSignature(postData, this, mAppCtx);
		} else {
			Log.d("ThreatIntelligence", "Could not call downloadCucKooFilterSignatureWS, mCustomerId is null ");
		}
	}
	private void downloadExceptionListWS () {
		// Same request body as the cuckoo-filter download. The reply arrives in
		// onDownloadCustomerExceptionListResponse.
		if (mCustomerId[0] > 0) {
			Log.d("ThreatIntelligence", "Request downloadExceptionListWS mCustomerId[0]: "+ mCustomerId[0]);
			Config.dbHandler.addLog(mTroubleshootingId, "Post ThreatData Intelligence: downloadExceptionListWS", true);
			VTrackWebService API = new VTrackWebService();
			DownloadSignatureRequest downloadSignatureRequest = new DownloadSignatureRequest();
			downloadSignatureRequest.setCustomerId(String.valueOf(mCustomerId[0]));
			downloadSignatureRequest.setDeviceId(mTroubleshootingId);
			String postData = downloadSignatureRequest.toJson();
			Log.d("ThreatIntelligence", "Request downloadExceptionListWS: " + postData);
			API.postDownloadCustomerExceptionList(postData, this, mAppCtx);
		} else {
			Log.d("ThreatIntelligence", "could not call downloadExceptionListWS, mCustomerId is null ");
		}
	}
	private JSONObject generateActivation() throws VGException {
		// Requires mProfile to be loaded, since the profile id is read from it. Package lookup and
		// JSON errors are rethrown as VGException, and postActivationThreatReportWS then logs them
		// and sends nothing.
		PackageManager pm = mAppCtx.getPackageManager();
		try {
			PackageInfo packageInfo = pm.getPackageInfo(mAppCtx.getPackageName(), 0);

			return Activation.createActivation(mAppCtx.getPackageName(), packageInfo.versionName, "",
					Build.VERSION.RELEASE, Integer.toString(2), mTroubleshootingId, mProfile.getString("profileId"), Config.deviceType, Config.deviceModel);
		} catch (PackageManager.NameNotFoundException e) {
			throw new VGException(e);
		} catch (JSONException e) {
			throw new VGException(e);
		}	
	}
	
	private String  getDeviceInfoHash(DeviceItem item){
		// Serialises the device item to JSON and hashes it with SHA-256, so the same device fields
		// always give the same hash. If SHA-256 is unavailable, the result is an empty string.
		String ret = "";
		String value = JsonUtil.toJsonString(item);
		try {
			ret = Utility.shaHashing(value, SHAMode.SHA256);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return ret;
	}
	private void getFirmwareWS() {
		// Sends the current firmware version and company id; the reply goes to onFirmwareResponse.
		// Only the version string is kept afterwards, because the firmware object is dropped.
		Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: getFirmwareWS", true);
		Log.d(VG_LIFECYCLE_TAG, "getFirmwareWS");
		
		List<NameValuePair> params = new ArrayList<NameValuePair>(3);
		VTrackWebService API = new VTrackWebService();
		params.add(new BasicNameValuePair("currentVer", mFirmwareVersion));
		params.add(new BasicNameValuePair("_type", "json"));
		params.add(new BasicNameValuePair("companyId", Integer.toString(Config.customerId)));
		API.getFirmware(params, this, mAppCtx);
		mFirmware = null; // clear memory
	}
	
	private void getProfileWS() throws JSONException {
		// Runs only once a profile is loaded. The profile id and modification stamp let the server
		// decide whether to send a new profile. If the package lookup fails, the version parameter
		// is left out.
		Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: getProfileWS", true);
		Log.d(VG_LIFECYCLE_TAG, "getProfileWS");
		
		List<NameValuePair> params = new ArrayList<>(4);
		
		String app = mAppCtx.getPackageName();
		
		if (mProfile != null) {
		    params.add(new BasicNameValuePair("profileId", mProfile.getString("profileId")));
		    params.add(new BasicNameValuePair("profileModified", mProfile.getString("profileModified")));
		    params.add(new BasicNameValuePair("app", app));
		    
		    try {
		        String version = mAppCtx.getPackageManager().getPackageInfo(
		                app, 0).versionName;
		        params.add(new BasicNameValuePair("ver", version));
		    } catch (PackageManager.NameNotFoundException e) {
		        Log.e(TAG, TAG, e);
		    }
		    params.add(new BasicNameValuePair("_type", "json"));
		    VTrackWebService API = new VTrackWebService();
		    API.getProfile(params, this, mAppCtx);
		}
	}
	
	private String getSignature() {
		// Hashes each signing certificate's DER encoding with SHA-256 and hex-encodes it. Because
		// certHash is overwritten on each pass, the last signer's hash is returned. With no
		// signers or on any error, the result is null.
		String certHash = null;
		try {
			PackageInfo info = mAppCtx.getPackageManager().getPackageInfo(
					mAppCtx.getPackageName(), PackageManager.GET_SIGNATURES);
			for (android.content.pm.Signature signature : info.signatures) {
				ByteArrayInputStream inputStream = new ByteArrayInputStream(
						signature.toByteArray());
				// clean up
				signature = null;
				
				CertificateFactory certFactory = CertificateFactory
						.getInstance("X509");
				X509Certificate x509Cert = (X509Certificate) certFactory
						.generateCertificate(inputStream);
				
				// also clean up
				inputStream = null;
				certFactory = null;
				
				byte[] messageDigest = x509Cert.getEncoded();
				x509Cert = null;
				
				MessageDigest md = MessageDigest.getInstance("SHA-256");
				md.reset();
				messageDigest = md.digest(messageDigest);
				md = null;
				
				char[] certHashArray = Utility.encodeHex(messageDigest);
				messageDigest = null;
				certHash = new String(certHashArray);
				certHashArray = null;
				
				Log.i(TAG, "certHash: "+certHash);
			}
		} catch (Exception e) {
			Log.e(TAG, TAG, e);
		}
		return certHash;
	}
	
	private void getSignatureFailHandler(Throwable t) {
		// Reports a failed signature request to the app as a SIGNATURE broadcast carrying the
		// throwable's message.
		Log.e(TAG, TAG, t);
		
		Intent intent = new Intent("vkey.android.vguard.SIGNATURE");
		intent.putExtra("vkey.android.vguard.SIGNATURE_RESULT", t.getMessage());
		localBroadcast(intent);
	}
	
	private String getSignatureFileName() {
		// Prefers the "signature.vky" asset and falls back to "signature". setup, the retry path
		// and the OTA save all use this name, so a saved OTA signature is reloaded from the same
		// file.
		String assetsFileName = "signature.vky"; 
		if (!Utility.isAssetFileExist(mAppCtx, "signature.vky")) {
			assetsFileName = "signature";
		}
		
		return assetsFileName;
	}
	
	private void getSignatureWS() throws JSONException {
		// Sends the signature OS byte, current version and company id. onSignatureResponse handles
		// the reply and goes on to request the profile and firmware.
		if (mCustomerId[0] > 0) {
			Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: getSignatureWS", true);
			Log.d(VG_LIFECYCLE_TAG, "getSignatureWS");
			
			List<NameValuePair> params = new ArrayList<>(5);
			params.add(new BasicNameValuePair("os", mSignatureOS + ""));
			Log.d("SIG", "mSignatureVersion: "+ mSignatureVersion);

			VTrackWebService API = new VTrackWebService();
			params.add(new BasicNameValuePair("currentVer", mSignatureVersion));
			params.add(new BasicNameValuePair("_type", "json"));
			params.add(new BasicNameValuePair("companyId", Integer.toString(mCustomerId[0])));
			API.getSignature(params, this, mAppCtx);
		} else {
			Log.d(VG_LIFECYCLE_TAG, "could not call getSignatureWS, mCustomerId is null ");
		}
	}
	
	private void handleEx(Exception ex) {
		// VG dev: broadcast the error and pass it to the App Exception Handler, if one is set
		
		if (mExHandler != null) {
			final Exception e = ex;
			Intent intent = new Intent("vkey.android.vguard.status");
			intent.putExtra("vkey.android.vguard.message", ex.getMessage());
			localBroadcast(intent);
			mMainHandler.post(new Runnable() {
				
				@Override
				public void run() {
					mExHandler.handleException(e);
				}
			});
		}
	}
	
	private void handleEx(Exception ex, long milliseconds) {
		// VG dev: pass the error to the App Exception Handler after a delay, if one is set
		
		if (mMainHandler != null) {
			final Exception e = ex;
			mMainHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (mExHandler != null) {
						mExHandler.handleException(e);
					}
				}
			}, milliseconds);
		}
	}
	
	private static void handlePermissionError(Context context, String error) {
		// Reports 20051 after 100 ms and logs which of the known error strings the permission
		// manager returned.
		if (mInstance != null) {
			mInstance.handleEx(new VGException("20051"), 100);
			if (error != null && error.equals("trns_activity_not_found")) {
				Log.i("Troubleshooting", "V-Guard could not receive requested permission, VGuardPermissionActivity not found");
				Config.dbHandler.addLog(mTroubleshootingId, "V-Guard could not receive requested permission VGuardPermissionActivity not found", true);
			} else if (error != null && error.equals("invalid_args")) {
				Log.i("Troubleshooting", "V-Guard could not receive requested permission, Invalid arguments");
				Config.dbHandler.addLog(mTroubleshootingId, "V-Guard could not receive requested permission Invalid arguments", true);
			} else {
				Log.i("Troubleshooting", "V-Guard could not receive requested permission, unknown error");
				Config.dbHandler.addLog(mTroubleshootingId, "V-Guard could not receive requested permission unknown error", true);
			}
		} else {
			Log.i("Troubleshooting", "V-Guard instance is null");
			Config.dbHandler.addLog(mTroubleshootingId, "V-Guard instance is null", true);
		}
	}

	private static void handlePermissionResponse(final Context context, PermissionResponse response) {
		// Setup goes ahead only if a response exists and every denied permission is
		// WRITE_EXTERNAL_STORAGE. Otherwise 20051 is raised and V-Guard stays idle.
		if (mInstance != null) {
			if ((null != response) && isGrantedExcludeStoragePermission(response)) {
				mInstance.setup(context);
			} else {
				String logStr = "V-Guard could not receive requested permission" + ((response != null) ? response.toString() : "");
				Log.i("Troubleshooting", logStr);
				mInstance.handleEx(new VGException("20051"));
				Config.dbHandler.addLog(mTroubleshootingId, logStr, true);
			}
		} else {
			String logStr = "V-Guard instance is null " + ((response != null) ? response.toString() : "");
			Config.dbHandler.addLog(mTroubleshootingId, logStr, true);
		}
	}
	
	private static void initEnv(Context context) {
		// VG dev: since this is the beginning of execution of V-Guard dynamic in App Launch,
		//         we will put a generic watch here.
		Utility.startWatch();
		Config.dbHandler = new DatabaseHandler(context.getApplicationContext());
		Config.dbHandler.addEnvironment();
		Config.dbHandler.pruneMainLogs();
		Config.osVer = Build.VERSION.RELEASE;
		Config.vgSdkVer = "4.8.6.1";

		Config.sdkVer = android.os.Build.VERSION.SDK_INT;
		Config.deviceType = Build.MANUFACTURER;
		Config.deviceModel = Build.MODEL;

		Config.dbHandler.addLog(mTroubleshootingId, "---LOG START---", false);
		
		// A UUID id is flagged as randomly generated. Any other non-null id returns early with
		// only a debug log.
		String tid = Utility.getTroubleshootingId(context.getApplicationContext());

		mTroubleshootingId = tid;
		
		if (mTroubleshootingId != null) {
			if (!Utility.isUUID(mTroubleshootingId)) {
				Log.d("Troubleshooting", "SHA1 of DFP#");
				return;
			} else {
				mIsTroubleshootingIdRandomUUID = true;
				Log.d("Troubleshooting", "Randomly generated uuid");
				Config.dbHandler.addLog(mTroubleshootingId, "Randomly generated TID", false);
			}
		} else {
			Config.dbHandler.addLog(null, "Troubleshooting ID was null", false);
		}
	}
	
	private void initialize(Context context) {
		// VG dev: make sure that we don't keep the context of the App Activity...
		// (getApplicationContext will fix this...)
		mAppCtx = context.getApplicationContext();
		Config.appCtx = mAppCtx;
		mResponder = new Responder(mAppCtx);
		mAppInBackgroundFinder = AppInBackgroundFinder.getInstance();
		mVgFilesMgr = new VGFilesManager(mAppCtx);
		mMainHandler = new Handler(context.getMainLooper());
	}
	
	private boolean isAppDisabled() {
		// Delegates to the Responder using the current profile. onVosStart stores the result in
		// mIsDisabled, which blocks requestScan.
		return mResponder.isAppDisabled(mProfile);
	}

	private static boolean isGrantedExcludeStoragePermission(PermissionResponse response) {
		// Scans the grant results and fails only on a denial of something other than
		// WRITE_EXTERNAL_STORAGE; grants past the end of the permission array are ignored. For
		// example, {WRITE_EXTERNAL_STORAGE: denied} gives true, and an empty grant array, as from
		// a cancelled request, gives false.
		boolean ret = false;
		int[] grantResult = response.getGrantResult();
		String[] permission = response.getPermission();
		if (grantResult != null && grantResult.length > 0) {
			int grantResultLength = grantResult.length;
			int permissionLength = permission.length;
			boolean isHasDeniedPermissionExcludeWriteExternal = false;
			for (int i = 0; i < grantResultLength; i++) {
				if (grantResult[i] != PackageManager.PERMISSION_GRANTED) {
					if (i < permissionLength) {
						if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equalsIgnoreCase(permission[i])) {
							continue;
						}
						else {
							isHasDeniedPermissionExcludeWriteExternal = true;
							break;
						}
					}
				}
			}
			ret = !isHasDeniedPermissionExcludeWriteExternal;
		}
		return ret;
	}
	
	private void localBroadcast(Intent intent) {
		// LocalBroadcastManager delivers only within this process. Each broadcast action is also
		// logged with Config.troubleshootingId.
		LocalBroadcastManager.getInstance(mAppCtx).sendBroadcast(intent);
		Config.dbHandler.addLog(Config.troubleshootingId, "Broadcast " + intent.getAction(), true);
	}
	
	private void onVGFilesLoaded() throws VGException {
		// Called only when vgFilesLoaded reaches 7, so mSignature and mFirmware are both set. An
		// emulator aborts start with 20050 unless VGuardFactory.debug is on.
		Config.dbHandler.addLog(mTroubleshootingId, "Pre v-os: Embedded files loaded sucessfully", false);
		
		if (Utility.isInEmulator() && !VGuardFactory.debug) {
			Config.dbHandler.addLog(mTroubleshootingId, "Pre v-os err: In emulator, debug not set", false);
			throw new VGException("20050");
		}
		
		Log.i(VG_LIFECYCLE_TAG, "embedded files are read successfully");
		Log.i(VG_LIFECYCLE_TAG, "start V-OS with new parameters to passed in...");
		
		// Empty buffer for Vos.start to fill with the customer key.
		mCustomerKey = new byte[32];
		mSignatureKeyCiphertextAndIV = mSignature.getEncryptedKey();
		
		startVos(mFirmware.getBinary());
	}
	
	private List<Threat> packageNameLegitimateList(List<Threat> threatList) {
		// Applies only when trustPlaystoreAndroid is "1". It drops threats whose package, taken
		// from getInfo, was installed by com.android.vending, and keeps the rest, including
		// packages whose installer lookup fails and leaves null.
		if (Config.trustPlaystoreAndroid != null && Config.trustPlaystoreAndroid.equals("1")) {
			List<Threat> legitimateList = new ArrayList<>();
			// fetch information from each threat
			PackageManager packageManager = mAppCtx.getPackageManager();
			for (int i = 0; i < threatList.size(); i++) {
				Threat threat = threatList.get(i);
				String installerPackageName = null;
				try {
					installerPackageName = packageManager.getInstallerPackageName(threat.getInfo());
				} catch (Exception e) {
					Config.dbHandler.addLog(Config.troubleshootingId, "getInstallerPackageName got error " + e.getMessage(), false);
				}
				Log.d("ThreatIntelligence", "Legitimate List: " + threat.getInfo() + " - " + installerPackageName);
				if (!"com.android.vending".equals(installerPackageName)) {
					legitimateList.add(threat);
				}
			}
			threatList = legitimateList;
		}
		return threatList;
	}

	private CuckooSignature parseCuckooSignatureFromJWT(String jwtString) {
		// Drops the signature segment and parses the rest as an unsigned JWT. The signature was
		// already checked by cfoJwsVerify before this is called. Values are read through toString
		// and parsed, so any numeric object whose text parses is accepted. Any missing required
		// field or parse error makes the result null.
		try {
			String[] parts = jwtString.split("\\.");
			String withoutSignature = parts[0] + "." + parts[1] + ".";

			Jwt<Header, Claims> result = Jwts.parser().parse(withoutSignature);

			Claims claims = result.getBody();

			CuckooSignature cuckooSignature = new CuckooSignature();

			if (claims != null) {
				CuckooFilterWrapper cuckooFilterWrapper = new CuckooFilterWrapper();
				Map<String, Object> filterObject = (Map<String, Object>) claims.get("filter");
				if (filterObject != null ) {

					cuckooFilterWrapper.setBitsPerTag(Integer.parseInt(Objects.requireNonNull(filterObject.get("bitsPerTag")).toString()));

					cuckooFilterWrapper.setNumBuckets(Integer.parseInt(Objects.requireNonNull(filterObject.get("numBuckets")).toString()));

					cuckooFilterWrapper.setCurrentCount(Integer.parseInt(Objects.requireNonNull(filterObject.get("currentCount")).toString()));

					cuckooFilterWrapper.setHasVictim(Boolean.parseBoolean(Objects.requireNonNull(filterObject.get("hasVictim")).toString()));
				}

				Map<String, Object> victimObject = (Map<String, Object>) filterObject.get("victim");
				if (victimObject != null) {
					Victim victim = new Victim();
					victim.setI1(Long.parseLong(Objects.requireNonNull(victimObject.get("i1")).toString()));
					victim.setI2(Long.parseLong(Objects.requireNonNull(victimObject.get("i2")).toString()));
					victim.setTag(Long.parseLong(Objects.requireNonNull(victimObject.get("tag")).toString()));
					cuckooFilterWrapper.setVictim(victim);
				}

				Map<String, Object> tableObject = (Map<String, Object>) filterObject.get("table");
				if (tableObject != null) {
					Table table = new Table();
					table.setBits(Objects.requireNonNull(tableObject.get("bits")).toString());
					table.setNumBits(Integer.parseInt(Objects.requireNonNull(tableObject.get("numBits")).toString()));
					cuckooFilterWrapper.setTable(table);
				}

				Map<String, Object> hasherWrapperObject = (Map<String, Object>) filterObject.get("hasherWrapper");
				if (hasherWrapperObject != null) {
					HasherWrapper hasherWrapper = new HasherWrapper();
					hasherWrapper.setSeedNSalt(Long.parseLong(Objects.requireNonNull(hasherWrapperObject.get("seedNSalt")).toString()));
					hasherWrapper.setAddlSipSeed(Long.parseLong(Objects.requireNonNull(hasherWrapperObject.get("addlSipSeed")).toString()));
					hasherWrapper.setAlgorithm(Objects.requireNonNull(hasherWrapperObject.get("algorithm")).toString());
					cuckooFilterWrapper.setHasherWrapper(hasherWrapper);
				}

				cuckooFilterWrapper.setExpectedConcurrency(Integer.parseInt(Objects.requireNonNull(filterObject.get("expectedConcurrency")).toString()));
				cuckooSignature.setFilter(cuckooFilterWrapper);

				cuckooSignature.setVersion(Objects.requireNonNull(claims.get("version")).toString());

				List<String> whiteList = (List<String>) claims.get("whitelist");
				if (whiteList != null) {
					cuckooSignature.setWhitelist(whiteList);
				}
			}
			return cuckooSignature;
		} catch (Exception e) {
			Log.d("ThreatIntelligence", " Error parseCuckooSignatureFromJWT: " + e.getMessage());
			Config.dbHandler.addLog(Config.troubleshootingId, "ThreatIntelligence Error parseCuckooSignatureFromJWT: " + e.getMessage(), true);
			e.printStackTrace();
			return null;
		}
	}
	private void postActivationThreatReportWS(List<BasicThreatInfo> threat) {
		// Builds {"activationandthreats": {threat, activation, deviceTimestamp, firstLaunch,
		// companyId}} and posts it. firstLaunch is 1 only on the first successful build, because
		// the counter is reset after the post. A JSON or activation error means nothing is sent.
		Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: postActivationThreatReportWS", true);
		try {
			JSONArray threatReport = ThreatReport.createThreatReport(threat);
			JSONObject activation = generateActivation();
			
			JSONObject activationThreats = new JSONObject();
			activationThreats.put("threat", threatReport);
			activationThreats.put("activation", activation);

	    	// Device time in epoch milliseconds, computed for the current time zone.
	    	Time time = new Time(Time.getCurrentTimezone());
	    	time.setToNow();
			activationThreats.put("deviceTimestamp", time.toMillis(false));
			activationThreats.put("firstLaunch", mIsFirstLaunched);
			activationThreats.put("companyId", Config.customerId);
			
			JSONObject activationThreatsWrapper = new JSONObject();
			activationThreatsWrapper.put("activationandthreats", activationThreats);
			
			Config.dbHandler.addLog(mTroubleshootingId, activationThreatsWrapper.toString(), true);
			
			VTrackWebService API = new VTrackWebService();
			API.saveActivationThreatReport(activationThreatsWrapper.toString(), mAppCtx);
			
			activationThreatsWrapper = null;
			
			if (mIsFirstLaunched == 1) {
				mIsFirstLaunched = 0;
			}
		} catch (JSONException e) {
			Log.e(TAG, TAG, e);
		} catch (VGException e) {
			Log.e(TAG, TAG, e);
		} 
	}

	private void postDataSyncCheckWS(String cHashSha256, final List<ThreatItem> tobeSendThreatItems,final List<ThreatItem> allThreatItem, String pHashSha256,String adHash,String ddHash){
		// Missing hashes are replaced with the SHA-256 of an empty string, so the server always
		// receives four hash fields. Based on those hashes, the server then calls back asking for
		// app info, device info or threat info to be sent.
		try {
			final String tdHash = pHashSha256 != null? pHashSha256:Utility.shaHashing("", SHAMode.SHA256);
			final String cHash = cHashSha256 != null? cHashSha256:Utility.shaHashing("", SHAMode.SHA256);
			final String aHash = adHash != null?adHash:Utility.shaHashing("", SHAMode.SHA256);
			final String dHash = ddHash != null?ddHash:Utility.shaHashing("", SHAMode.SHA256);
			VTrackWebService API = new VTrackWebService();

			DataSyncCheckRest restData = new DataSyncCheckRest();
			restData.setAdHash(aHash);
			restData.setDdHash(dHash);
			restData.setTdHash(tdHash);
			restData.setCustomerId(String.valueOf(Config.customerId));
			restData.setDeviceId(Config.troubleshootingId);
			String postData = JsonUtil.toJsonString(restData);

			Config.dbHandler.addLog(mTroubleshootingId, "synchronise " + "Post v-os: postDataSyncCheckWS bodyData:" + postData, true);
			API.postDataSyncCheck(postData, mAppCtx, new IDataSyncRespond() {
				@Override
				public void onRequestAppInfoSync() {
					AppInfoModel appInfoModel = prepareAppInfoModel();
					Config.dbHandler.addLog(mTroubleshootingId, "synchronise " + "Post v-os: postDataSyncCheckWS onRequestAppInfoSync", true);
					postSendAppInfoWS(true,appInfoModel);
				}

				@Override
				public void onRequestDeviceInfoSync() {
					Config.dbHandler.addLog(mTroubleshootingId, "synchronise " + "Post v-os: postDataSyncCheckWS onRequestDeviceInfoSync", true);
					SecurePreferences securePreferences = SecurePreferences.getInstance(Config.appCtx);
					// Stores "1" rather than "SUCCESS", and the send below is forced anyway, so
					// the cached-status check in postSendDeviceInfoWS does not skip it.
					securePreferences.put("com.v-key.v-guard.send_device_info_success_pref_tag", "1");
					DeviceItem deviceInfo = prepareDeviceItem();
					String deviceInfoHash = getDeviceInfoHash(deviceInfo);
					String sendDeviceInfoJson = prepareSendDeviceBodyData(deviceInfoHash, deviceInfo);
					postSendDeviceInfoWS(true,sendDeviceInfoJson);
				}

				@Override
				public void onRequestThreatInfoSync(int fullList) {
					Config.dbHandler.addLog(mTroubleshootingId, "synchronise " + "Post v-os: postDataSyncCheckWS onRequestThreatInfoSync", true);
					// Passes tdHash as the previous hash and cHash as the current hash, which is
					// the order postSendThreatInfo expects.
					postSendThreatInfo(tdHash,cHash,fullList,tobeSendThreatItems,allThreatItem);
				}
			});

		}catch (VGException e1){
			Log.e(TAG, TAG, e1);
		}catch (NoSuchAlgorithmException e2){
			Log.e(TAG, TAG, e2);
		}
	}

	private void postHeartBeatWS() {
		// Runs synchronously on the calling thread. onScanComplete calls it after the
		// cuckoo-filter step, so scan completion waits for the post.
		Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: " + "mThreadIntellResHandler", true);
		final long deviceTimestamp = Utility.getEpochUnixTimestamp();
		final String tid = mTroubleshootingId;
		final int cid = Config.customerId;

		try {
			JSONObject bodyData = new JSONObject();
			bodyData.put("customer_id", String.valueOf(cid));
			bodyData.put("device_id", tid);
			bodyData.put("device_timestamp", String.valueOf(deviceTimestamp));
			String postData = bodyData.toString();
			Config.dbHandler.addLog(mTroubleshootingId,"Post v-os: " + "postHeartBeatWS body:" + postData, true);
			VTrackWebService API = new VTrackWebService();
			API.postHeartBeatSynchronous(bodyData.toString(),mThreadIntellResHandler,mAppCtx);
		} catch (JSONException | VGException | IOException e ) {
			Log.e(TAG, TAG, e);
		}
	}

	private void postSendAppInfoWS(boolean isForceToSend,AppInfoModel appInfo) {
		// Synchronous post; errors are logged and dropped.
		try {
			VTrackWebService API = new VTrackWebService();
			API.postAppInfoSynchronous(appInfo,mAppCtx, isForceToSend);
		} catch (VGException |IOException e) {
			Log.e(TAG, TAG, e);
		}
	}

	private boolean postSendDeviceInfoWS(final boolean isForceToSend,final String sendDeviceBodyJson){
		// The network is skipped only when the cached status is "SUCCESS" and the send is not
		// forced. The returned flag is whatever postDeviceInfoSynchronous reports, or false when
		// skipped or on error.
		boolean useCachedValue = false;
		try{
			SecurePreferences securePreferences = SecurePreferences.getInstance(Config.appCtx);
			String cacheDeviceSendStatus = securePreferences.get("com.v-key.v-guard.send_device_info_success_pref_tag");
			Config.dbHandler.addLog(Config.troubleshootingId, "postDeviceInfoSynchronous cachedStatus:"+cacheDeviceSendStatus, true);
			if(cacheDeviceSendStatus != null && cacheDeviceSendStatus.equals("SUCCESS") && !isForceToSend)
				useCachedValue = false;
			else{
				VTrackWebService API = new VTrackWebService();
				useCachedValue = API.postDeviceInfoSynchronous(sendDeviceBodyJson,mAppCtx);
			}
		}catch (VGException | IOException e ) {
			Log.e(TAG, TAG, e);
		}
		return useCachedValue;
	}
	private void postSendMicsInfoWS(){
		// Sends default misc data for this device, serialised to JSON and nested as a string
		// inside the request body.
		try {
			VTrackWebService API = new VTrackWebService();
			MiscData miscData = MiscData.defaultData(mAppCtx);
			SendMicsInfoRest restData = new SendMicsInfoRest();
			restData.setCustomerId(String.valueOf(Config.customerId));
			restData.setDeviceId(Config.troubleshootingId);
			restData.setMiscInfo(JsonUtil.toJsonString(miscData));
			String postData = JsonUtil.toJsonString(restData);
			Config.dbHandler.addLog(mTroubleshootingId, "synchronise " + "Post v-os: postSendMicsInfoWS :" + postData, true);
			API.postMicsInfoSynchronous(postData,mAppCtx);
		} catch (VGException |IOException e) {
			Log.e(TAG, TAG, e);
		}
	}

	private void postSendThreatInfo(String pHashSha256,String cHashSha256,int fullList,List<ThreatItem> threatItemsInformation,List<ThreatItem> allThreatItem){
		// Posts nothing when the previous and current hashes match or when there are no
		// unsynchronised items. Otherwise it sends the changed items with the given fullList flag,
		// plus a second body holding every item.
		String pHashString = "";
		String cHashString = "";
		Config.dbHandler.addLog(mTroubleshootingId, "synchronise " + "post v-os: postSendThreatInfo p_hash:"+pHashSha256+" c_hash:"+cHashSha256, true);
		try {
			pHashString = pHashSha256 != null? pHashSha256:Utility.shaHashing("", SHAMode.SHA256);
			cHashString = cHashSha256 != null? cHashSha256:Utility.shaHashing("", SHAMode.SHA256);
			if(!pHashString.equals(cHashString)) {
				if (threatItemsInformation != null && threatItemsInformation.size() > 0) {
					SendThreatInfoBody sendThreatInfoBody = new SendThreatInfoBody();
					sendThreatInfoBody.setDeviceId(Config.troubleshootingId);
					sendThreatInfoBody.setFullList(fullList);
					sendThreatInfoBody.setCustomerId(Config.customerId);
					sendThreatInfoBody.setcHash(cHashString);
					sendThreatInfoBody.setpHash(pHashString);
					Threats threats = new Threats();
					threats.setThreats(threatItemsInformation);
					sendThreatInfoBody.setThreatInfo(threats);

					SendThreatInfoBody allSendThreatInfoBody = new SendThreatInfoBody();
					allSendThreatInfoBody.setDeviceId(Config.troubleshootingId);
					allSendThreatInfoBody.setFullList(1); // all threat items are sent here, so it is always a full list
					allSendThreatInfoBody.setCustomerId(Config.customerId);
					allSendThreatInfoBody.setcHash(cHashString);
					allSendThreatInfoBody.setpHash(pHashString);
					Threats allThreats = new Threats();
					allThreats.setThreats(allThreatItem);
					allSendThreatInfoBody.setThreatInfo(allThreats);

					VTrackWebService API = new VTrackWebService();
					API.postThreatInfoSynchronous(sendThreatInfoBody, allSendThreatInfoBody, mAppCtx);
				}
			}
		} catch (VGException |IOException|NoSuchAlgorithmException e){
			Log.e(TAG, TAG, e);
		}
	}

	private void processCuckooScanFeature(ArrayList<BasicThreatInfo> detectedCustomerThreats) {
		// While the level 1/2 pass is running, its results are only stored. On the full pass, the
		// stored results are added first. From Android N up, an update check or direct cuckoo scan
		// follows, whose results arrive later. Below N, the one-time info sends and synchronise
		// run straight away.
		if (mEngine.isScanningLevel1Level2()) {
			mSanitizedL1L2Threats = detectedCustomerThreats;
		} else {
			if (!mSanitizedL1L2Threats.isEmpty()){
				detectedCustomerThreats.addAll(mSanitizedL1L2Threats);
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				mDetectedThreatsOldMethod = detectedCustomerThreats;
				boolean isUpdateCheck = Utility.isUpdateCheckCFSExceptionList(mAppCtx, mTroubleshootingId);
				Config.dbHandler.addLog(Config.troubleshootingId, "ThreatIntelligenceisUpdateCheck: " + isUpdateCheck, true);
				if (isUpdateCheck) {
					updateCheckCFSExceptionListWS();
				} else {
					progressCuckooFilterScanThreats();
				}
			} else {
				// below android 7.0 the cuckoo filter scan is not used
				if (mIsFirstLaunched == 1) {
					mIsFirstLaunched = 0;
					sendDeviceInfo(false);
					sendAppInfo();
					postSendMicsInfoWS();
				}
				mDetectedThreats = detectedCustomerThreats; // add a global threat detect items
				synchronise(detectedCustomerThreats);
			}
		}
	}

	private void processDetectedThreats(List<com.caldefen.android.internal.vguard.engine.Threat> threats) {
		// Adds a threat entry for each Vos flag that onNotified set, clearing each flag so an
		// event is reported in one scan result only. It modifies the caller's list. If
		// loadThreatDetails returns null for a name, nothing is added but the flag is still
		// cleared.
		com.caldefen.android.internal.vguard.engine.Threat ts;
		if (mIsLKMLoaded) {
			ts = com.caldefen.android.internal.vguard.engine.Threat.loadThreatDetails("DbgAndroidLKMLoaded");
			Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: onScanComplete DbgAndroidLKMLoaded threats:" + JsonUtil.toJsonString(ts), true);
			if (ts != null)
				threats.add(ts);
			mIsLKMLoaded = false;
		}

		if (mIsJDBAttached) {
			ts = com.caldefen.android.internal.vguard.engine.Threat.loadThreatDetails("DbgAndroidJDBCheck");
			Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: onScanComplete DbgAndroidJDBCheck threats:" + JsonUtil.toJsonString(ts), true);
			if (ts != null)
				threats.add(ts);
			mIsJDBAttached = false;
		}

		if (mIsPFlagSet) {
			ts = com.caldefen.android.internal.vguard.engine.Threat.loadThreatDetails("DbgPFlagCheck");
			Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: onScanComplete DbgPFlagCheck threats:" + JsonUtil.toJsonString(ts), true);
			if (ts != null)
				threats.add(ts);
			mIsPFlagSet = false;
		}

		if (mIsDebuggable) {
			ts = com.caldefen.android.internal.vguard.engine.Threat.loadThreatDetails("DbgIsDebuggableCheck");
			Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: onScanComplete DbgIsDebuggableCheck threats:" + JsonUtil.toJsonString(ts), true);
			if (ts != null)
				threats.add(ts);
			mIsDebuggable = false;
		}

		if(mIsFailAppSignerCheck){
			ts = com.caldefen.android.internal.vguard.engine.Threat.loadThreatDetails("AppCertCheck");
			Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: onScanComplete AppCertCheck threats:" + JsonUtil.toJsonString(ts), true);
			if (ts != null)
				threats.add(ts);
			mIsFailAppSignerCheck = false;
		} else {
			// without a threat intelligence server, submit the app signatory data via the application request
			if (TextUtils.isEmpty(Config.threatIntelligenceServerURL)) {
				try {
					JSONObject appSignatureHashObj = createAppSignatoryData();
					VTrackWebService vTrackWebService = new VTrackWebService();
					vTrackWebService.saveApplication(appSignatureHashObj.toString(), mAppCtx);
				} catch (Exception e) {
					Log.e(TAG, TAG, e);
				}
			}
		}

		if (mIsDFPHooked) {
			ts = com.caldefen.android.internal.vguard.engine.Threat.loadThreatDetails("DFPHooked");
			Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: onScanComplete DFPHooked threats:" + JsonUtil.toJsonString(ts), true);
			if (ts != null)
				threats.add(ts);
			mIsDFPHooked = false;
		}
		
		if (mIsCodeInjectionCheck) {
			ts = com.caldefen.android.internal.vguard.engine.Threat.loadThreatDetails("CodeInjection");
			Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: onScanComplete CodeInjection threats:" + JsonUtil.toJsonString(ts), true);
			if (ts != null)
				threats.add(ts);
			mIsCodeInjectionCheck = false;
		}
		
		if (mIsTimeHooked) {
			ts = com.caldefen.android.internal.vguard.engine.Threat.loadThreatDetails("TimeHooked");
			Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: onScanComplete TimeHooked threats:" + JsonUtil.toJsonString(ts), true);
			if (ts != null)
				threats.add(ts);
			mIsTimeHooked = false;
		}
		
		if (mIsRuntimeTamperingDetected) {
			ts = com.caldefen.android.internal.vguard.engine.Threat.loadThreatDetails("RuntimeTamperingDetectedByVOS");
			Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: onScanComplete RuntimeTamperingDetectedByVOS threats:" + JsonUtil.toJsonString(ts), true);
			if (ts != null)
				threats.add(ts);
			mIsRuntimeTamperingDetected = false;
		}
		
		if (mIsRootDetected) {
			ts = com.caldefen.android.internal.vguard.engine.Threat.loadThreatDetails("SuperSUCheck");
			if (ts != null)
				threats.add(ts);
			mIsRootDetected = false;
		}
	}

	private void progressCuckooFilterScanThreats() {
		// Works on the cached signature file and the exception list read from the Vos wrapper. An
		// empty file, a failed verification (any non-zero code) or a failed parse returns early,
		// and then neither the threat broadcast nor synchronise runs.
		Log.d("ThreatIntelligence", "Run progressCuckooFilterScanThreats");
		String sigFile = Utility.readDataFromInternalStorage(mAppCtx, "sig_cfs");
		String celFile = mVos.getVosWrapper().getCelPayload();

		List<Threat> sanitizedCustomerThreatList = new ArrayList<>();

		if (TextUtils.isEmpty(sigFile)) {
			Config.dbHandler.addLog(Config.troubleshootingId, "ThreatIntelligence CFS file empty", true);
			return;
		}
		int sigVerifyFlag = mVos.getVosWrapper().cfoJwsVerify(sigFile);
		if (sigVerifyFlag != 0) {
			Config.dbHandler.addLog(Config.troubleshootingId, "ThreatIntelligence CFS file verification failed: " + sigVerifyFlag, true);
			return;
		}
		CuckooSignature cuckooSignature = parseCuckooSignatureFromJWT(sigFile);
		CustomerExceptionList customerExceptionList = null;
		// A missing or unparseable exception list does not stop the scan; every filter hit is then
		// reported as CFO.
		if (TextUtils.isEmpty(celFile)) {
			Config.dbHandler.addLog(Config.troubleshootingId, "ThreatIntelligence CustomerExceptionList file empty", true);
		} else {
			try {
				customerExceptionList = CustomerExceptionList.create(celFile);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (cuckooSignature != null) {
			Config.dbHandler.addLog(Config.troubleshootingId, "ThreatIntelligence CuckooSignature Version: " + cuckooSignature.getVersion(), true);
		}
		if (customerExceptionList != null) {
			Config.dbHandler.addLog(Config.troubleshootingId, "ThreatIntelligence CustomerExceptionList: " + customerExceptionList.toString(), true);
		}
		if (cuckooSignature == null) {
			return;
		}

		CuckooFilterWrapper wrap = cuckooSignature.getFilter();
		// Copies the parsed filter into the library's own wrapper types. A missing victim, table
		// or hasher in the signature throws here, outside the try block.
		com.github.mgunlogson.cuckoofilter4j.CuckooFilterWrapper toCuckooFilterWrapper = new com.github.mgunlogson.cuckoofilter4j.CuckooFilterWrapper();
		toCuckooFilterWrapper.setBitsPerTag(wrap.getBitsPerTag());
		toCuckooFilterWrapper.setNumBuckets(wrap.getNumBuckets());
		toCuckooFilterWrapper.setCurrentCount(wrap.getCurrentCount());
		toCuckooFilterWrapper.setHasVictim(wrap.isHasVictim());

		com.github.mgunlogson.cuckoofilter4j.Utils.Victim victim = new com.github.mgunlogson.cuckoofilter4j.Utils.Victim();
		victim.setI1(wrap.getVictim().getI1());
		victim.setI2(wrap.getVictim().getI2());
		victim.setTag(wrap.getVictim().getTag());
		toCuckooFilterWrapper.setVictim(victim);

		com.github.mgunlogson.cuckoofilter4j.TableWrapper table = new com.github.mgunlogson.cuckoofilter4j.TableWrapper();
		table.setBits(wrap.getTable().getBits());
		table.setNumBits(wrap.getTable().getNumBits());
		toCuckooFilterWrapper.setTable(table);

		com.github.mgunlogson.cuckoofilter4j.HasherWrapper hash = new com.github.mgunlogson.cuckoofilter4j.HasherWrapper();
		hash.setAddlSipSeed(wrap.getHasherWrapper().getAddlSipSeed());
		hash.setSeedNSalt(wrap.getHasherWrapper().getSeedNSalt());
		hash.setAlgorithm(com.github.mgunlogson.cuckoofilter4j.Utils.Algorithm.valueOf(wrap.getHasherWrapper().getAlgorithm()));
		toCuckooFilterWrapper.setHasherWrapper(hash);

		toCuckooFilterWrapper.setExpectedConcurrency(wrap.getExpectedConcurrency());

		// Rebuilds the filter from the Base64 table bits using a UTF-16LE string funnel. Entries
		// are looked up with this funnel, so lookups only match items that were added with the
		// same encoding.
		CuckooFilter<String> filter = CuckooFilter.rebuildFromWrapper(toCuckooFilterWrapper, Base64.decode(wrap.getTable().getBits(), Base64.DEFAULT), Funnels.stringFunnel(StandardCharsets.UTF_16LE));

		if (filter != null) {
			try {
				List<String> packageNameList = Utility.GetAllInstalledApkInfo(mAppCtx);
				for (String apkInfo : packageNameList) {
					boolean isExist = filter.mightContain(apkInfo);
					Log.d("ThreatIntelligence", "CFO result " + apkInfo + " : " + isExist);
					// A cuckoo filter can return true for a package that was never added, but not
					// false for one that was. Hits on the signature's own whitelist go to the CBL
					// check instead.
					if (isExist && !cuckooSignature.getWhitelist().contains(apkInfo)) {
						// Sanitize customer exception list for multiple whitelist
						if (customerExceptionList == null) {
							Config.dbHandler.addLog(Config.troubleshootingId, "ThreatIntelligence Customer Exception List is empty", true);
						}
						List<String> whiteList = customerExceptionList != null ? customerExceptionList.getWhitelist() : null;
						Threat customerThreat = new Threat();
						// Filter hits that are on the customer whitelist are named CWL.
						// sendBroadcastThreatList later drops them from the broadcast and the
						// responder, but they still reach synchronise.
						if (whiteList != null && whiteList.size() > 0 && whiteList.contains(apkInfo)) {
							customerThreat.setThreatTypeId(String.valueOf(6000));
							customerThreat.setName(String.valueOf(ThreatName.CWL));
						} else {
							customerThreat = new Threat();
							customerThreat.setThreatTypeId(String.valueOf(6000));
							customerThreat.setName(String.valueOf(ThreatName.CFO));
						}
						customerThreat.setInfo(apkInfo);
						sanitizedCustomerThreatList.add(customerThreat);
					} else { // not a cuckoo filter threat, check it against the CBL
						Utility.checkAppIsGoodFromCBL(customerExceptionList, apkInfo, sanitizedCustomerThreatList);
					}

				}

				Log.d("ThreatIntelligence", " Detect threat before filter Legitimate: " + sanitizedCustomerThreatList.toString());
				Config.dbHandler.addLog(Config.troubleshootingId, "ThreatIntelligence Detect threat before filter Legitimate: " + sanitizedCustomerThreatList.toString(), true);
				// The Play Store installer filter runs after all hits are collected, so CWL and
				// CBL entries are filtered as well.
				sanitizedCustomerThreatList = packageNameLegitimateList(sanitizedCustomerThreatList);
				Config.dbHandler.addLog(Config.troubleshootingId, "ThreatIntelligence Threat size: " + sanitizedCustomerThreatList.size(), true);
				Log.d("ThreatIntelligence", " Detect threat after filter Legitimate: " + sanitizedCustomerThreatList.toString());
				Config.dbHandler.addLog(Config.troubleshootingId, "ThreatIntelligence Detect threat after filter Legitimate: " + sanitizedCustomerThreatList.toString(), true);
				sendBroadcastThreatList(threatWrapper(sanitizedCustomerThreatList));
				if (mIsFirstLaunched == 1) {
					mIsFirstLaunched = 0;
					sendDeviceInfo(false);
					sendAppInfo();
					postSendMicsInfoWS();
				}
				List<BasicThreatInfo> detectInfos = basicThreatInfoWrappers(sanitizedCustomerThreatList);
				List<BasicThreatInfo> sendAllThreatInfo = new ArrayList<>();
				// Engine results saved in processCuckooScanFeature come first, then the filter
				// hits. The merged list replaces mDetectedThreats and drives synchronise.
				sendAllThreatInfo.addAll(mDetectedThreatsOldMethod);
				sendAllThreatInfo.addAll(detectInfos);
				mDetectedThreats = sendAllThreatInfo; // add a global threat detect items
				synchronise(sendAllThreatInfo);
			} catch (Exception e) {
				e.printStackTrace();
				Config.dbHandler.addLog(Config.troubleshootingId, "ThreatIntelligence Scan threat error: " + e.getMessage(), true);
				Log.d("ThreatIntelligence", "Scan threat error: " + e.getMessage());
			}
		}
	}

	private DeviceItem prepareDeviceItem() {
		// Same fields each call on a given device, so getDeviceInfoHash is stable unless the OS
		// version, id or hardware fields change.
		DeviceItem deviceInfo = new DeviceItem();
		deviceInfo.setArchitecture(Build.CPU_ABI);
		deviceInfo.setOs("android"); // constant value
		deviceInfo.setOsVer(Build.VERSION.RELEASE);
		deviceInfo.setDeviceId(Config.troubleshootingId);
		deviceInfo.setDeviceLocation(null); // empty value
		deviceInfo.setModel(Build.MODEL);
		deviceInfo.setType(Build.MANUFACTURER);
		return deviceInfo;
	}


	private String prepareSendDeviceBodyData(String deviceInfoHash,DeviceItem deviceItem){
		// Sends the device item and its hash together so the server can compare hashes on later
		// sync checks.
		String customerId = String.valueOf(Config.customerId);
		DeviceInfoRest deviceInfoRest = new DeviceInfoRest();
		deviceInfoRest.setCustomerId(customerId);
		deviceInfoRest.setDdHash(deviceInfoHash);
		deviceInfoRest.setDeviceinfo(deviceItem);
		return JsonUtil.toJsonString(deviceInfoRest);
	}
	private AppInfoModel prepareAppInfoModel() {
		// The firmware version is null until the firmware file has loaded. The signatory hash is
		// recomputed from the package on each call.
		AppInfoModel appInfoModel = new AppInfoModel();
		appInfoModel.setAppBundleId(Config.appCtx.getPackageName());
		appInfoModel.setAppSignatoryHash(getSignature());
		appInfoModel.setTaOtpVer("");
		appInfoModel.setTaPkiVer("");
		appInfoModel.setVosProcessorVer("");
		appInfoModel.setVosFirmwareVer(mFirmwareVersion);
		appInfoModel.setVgVer("4.8.6.1");
		appInfoModel.setVtapVer("");
		return appInfoModel;
	}
	/* 
	 * VG dev: permission handler needs to be set
	 * before turning control over to permission manager
	 */
	private static void requestPermission(final Context context, ArrayList<String> permissions) {
		// Converts the list to an array and routes the permission manager's callbacks to the
		// static handlers. Those handlers reach the instance through mInstance, not through this
		// context.
		String[] permissionList = new String[permissions.size()];
		VGuardPermissionManager.requestPermission(context, permissions.toArray(permissionList), new PermissionResultCallback() {
			@Override
			public void onError(String error) {
				handlePermissionError(context, error);
			}

			@Override
			public void onResult(PermissionResponse response) {
				handlePermissionResponse(context, response);
			}	
		});
	}
	
	private void saveToLocal(String content, String fileName, FileIOListener fileIOListener) {
		// Stores the text as UTF-8 bytes; completion or failure is reported only to the given
		// listener.
		try {
			mVgFilesMgr.save(fileName, content.getBytes("UTF-8"), fileIOListener);
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, TAG, e);
		}
	}
	
	private void sendAppInfo(){
		// The hash is always recomputed and stored for the data sync check. The post happens only
		// when the sync-check interval preference is absent or "-1", meaning sync-check mode is
		// off.
		AppInfoModel appInfoModel = prepareAppInfoModel();
		String postData = JsonUtil.toJsonString(appInfoModel);
		String aHashSha256 = "";
		try {
			aHashSha256 = Utility.shaHashing(postData, SHAMode.SHA256);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		mApplicationDataHash = aHashSha256;
		SecurePreferences securePreferences = SecurePreferences.getInstance(Config.appCtx);
		String timeInterval = securePreferences.get("com.v-key.v-guard.data_sync_check_success_pref_tag");
		if(timeInterval == null || timeInterval.equals("-1"))
			postSendAppInfoWS(false,appInfoModel);
	}

	private void sendBroadcastThreatList(List<com.caldefen.android.internal.vguard.engine.Threat> sanitizedCustomerThreatList) {
		// The HashSet removes duplicates by Threat equality and does not keep order. CWL threats
		// are left out of both the responder call and the broadcast list.
		Set<com.caldefen.android.internal.vguard.engine.Threat> set = new HashSet<>(sanitizedCustomerThreatList);
		List<com.caldefen.android.internal.vguard.engine.Threat> toSendThreatToServerThreats = new ArrayList<>();
		ArrayList<BasicThreatInfo> scanResult = new ArrayList<>();
		if (!set.isEmpty()) {
			Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: scan complete, threats found", true);
			DevLog.d("VGuard", "Scan complete, threats found!");
			Iterator<com.caldefen.android.internal.vguard.engine.Threat> it = set.iterator();
			while (it.hasNext()) {
				com.caldefen.android.internal.vguard.engine.Threat threat = it.next();
				// threats from the customer whitelist are not reported
				if (!threat.getThreatName().equals(String.valueOf(ThreatName.CWL))) {
					toSendThreatToServerThreats.add(threat);
					BasicThreatInfo item = threat.getBasicInfo();
					scanResult.add(item);
					DevLog.e("VGuard", item.getThreatInfo());
					DevLog.e("VGuard", item.getThreatName());
					DevLog.e("VGuard", com.caldefen.android.internal.vguard.engine.Threat.getThreatName(item.getThreatClass()));
				}
			}
		} else {
			Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: scan complete, no threats found", true);
			DevLog.d("VGuard", "Scan complete, no threats found!");
		}
		// set state of app to disable or not
		setState(toSendThreatToServerThreats, "AlertThreatIntelligence");

		// This SCAN_COMPLETE broadcast follows the one onScanComplete already sent, now carrying
		// the cuckoo-filter results.
		Intent intent = new Intent("vkey.android.vguard.SCAN_COMPLETE");
		intent.putParcelableArrayListExtra("vkey.android.vguard.SCAN_COMPLETE_RESULT", scanResult);
		localBroadcast(intent);
	}

	private boolean sendDeviceInfo(boolean isForce){
		// The device hash is stored for the sync check even when nothing is posted. Returns false
		// whenever sync-check mode is on, even when forced.
		SecurePreferences securePreferences = SecurePreferences.getInstance(Config.appCtx);
		DeviceItem deviceInfo = prepareDeviceItem();
		String deviceInfoHash = getDeviceInfoHash(deviceInfo);
		mDeviceInfoHash = deviceInfoHash;
		String sendDeviceInfoJson = prepareSendDeviceBodyData(deviceInfoHash, deviceInfo);
		String timeInterval = securePreferences.get("com.v-key.v-guard.data_sync_check_success_pref_tag");
		if(timeInterval == null || timeInterval.equals("-1"))
			return postSendDeviceInfoWS(isForce,sendDeviceInfoJson);
		return false;
	}
	private void setEngineSignature() throws Exception {
		// Decrypts the signature with the key Vos produced. If that fails, Vos is stopped on the
		// main thread and 20022 is thrown. Otherwise the engine is rebuilt with the new signature,
		// so an OTA reload replaces the engine in use.
		JSONObject sigInfo = mSignature.getData(mSignatureFileKey);
		
		if (sigInfo == null) {
			Config.dbHandler.addLog(mTroubleshootingId, "Post v-os err: signature decryption", true);
			
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					// stop V-OS when the signature data cannot be decrypted
					if (mVos != null) {
						mVos.stop();
						Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: signature decrypted after shutdown VOS with dfp:" + 
								mVos.getVosWrapper().getDeviceFingerprint(), true);
					}
				}
			});
			throw new Exception("20022");
		}

		Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: signature decrypted", true);
		Config.others = sigInfo.getJSONObject("signature").getJSONObject("data").getJSONObject("others");
		Config.runtime = sigInfo.getJSONObject("signature").getJSONObject("data").getJSONObject("runtime");
		mEngine = new VGuardEngine(mAppCtx, this);
		mEngine.setSignature(sigInfo);
		
		sigInfo = null; // clean up
	}
	
	private boolean setState(List<com.caldefen.android.internal.vguard.engine.Threat> threats, String message) {
		// Returns false while no profile is loaded; a JSON error in the responder also leaves it
		// false.
		boolean isDisabled = false;
		if (mProfile == null) {
			return isDisabled;
		}

		try {
			isDisabled = mResponder.respond(mProfile, threats, message);
		} catch (JSONException e) {
			Log.e(TAG, TAG, e);
		}

		Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: setState isDisabled (" + isDisabled + ")", true);

		return isDisabled;
	}
	
	private void setup(Context context) {
		// Starts three asynchronous loads whose results all arrive in onFileIOTaskComplete; Vos
		// starts once every bit is set. The optional sig_cfs load matches none of the filename
		// branches there, so it does not change the bitmask.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO
				&& Utility.isCompatibleAndroid()) {
			try {
				mVgFilesMgr.load(VG_FIRMWARE, this);
			
				mVgFilesMgr.load(VG_PROFILE, this);
				String sigFilename = getSignatureFileName();
				Log.d(TAG, "setup V-Guard loading " + sigFilename + " files");
				mVgFilesMgr.load(sigFilename, this);

				if (Utility.isAssetFileExist(mAppCtx, "sig_cfs")) {
					mVgFilesMgr.load("sig_cfs", this);
				}

			} catch (VGException e) { 
				Config.dbHandler.addLog(mTroubleshootingId, "setup V-Guard failed loading files (" + e.getMessage() + ")", false);
				handleEx(e);
			}
		}
		
		 // Reported only as a broadcast; start-up continues.
		 if(mVirtualSpaceCheck.check())
		 {
			 Config.dbHandler.addLog(mTroubleshootingId, "Virtual space detected ", false);
			 Intent intent = new Intent("vkey.android.vguard.VGUARD_VIRTUAL_SPACE_DETECTED");
			 localBroadcast(intent);
		 }
		
		/* VG dev: register broadcast receiver to talk to app */
		mVosReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "onReceive " + intent.toString());
                Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: " + "bVOSLock:" + bVOSLock, true);
                // bVOSLock is set before the intent is rebroadcast with the same LOCK_VOS action.
                // Otherwise the receiver would catch its own broadcast and lock again without end.
                if (bVOSLock){
                	// do nothing
				}else {
					// The following code processes the lockVos()
					if ("vkey.android.vguard.LOCK_VOS".equals(intent.getAction())) {
						if (mVos != null) {
							final int lockReturnCode = mVos.lock();
							bVOSLock = true;
							Log.i(TAG, "lockReturnCode: " + lockReturnCode);
							Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: lockReturnCode (" + lockReturnCode + ")", false);
							intent.setAction(intent.getAction());
							intent.putExtra(VOS_FIRMWARE_RETURN_CODE_KEY, "Post v-os:" + lockReturnCode);
							localBroadcast(intent);
						}
					}
				}
            }
        };
        // cleanup unregisters this receiver; it listens only for LOCK_VOS.
        LocalBroadcastManager.getInstance(mAppCtx).registerReceiver(mVosReceiver, new IntentFilter("vkey.android.vguard.LOCK_VOS"));
	}
	 
	public static VGuardManager sharedVGuard(Context context) {
		// Preferences and the virtual space check are rebuilt on every call, even when the
		// instance exists. Any exception during creation is posted as a stack trace and then
		// rethrown to the host app.
		if(context == null)
			throw new IllegalArgumentException("context is null");

		mPrefs = context.getSharedPreferences(appDidExitGracefully, Context.MODE_PRIVATE);
        mVirtualSpaceCheck = new VirtualSpaceCheck(context);
		try {
			if (mInstance == null) {
				synchronized(VGuardManager.class) {
					if (mInstance == null) {
						// initEnv, which creates Config.dbHandler, runs only on compatible Android
						// versions.
						if (Utility.isCompatibleAndroid()) {
							initEnv(context);
						}
						mInstance = new VGuardManager(context);
						checkAndRequestPermission(context);
					}
				}
			}
			return mInstance;
		} catch (Exception e) {
			Log.e(TAG, "throw to host app...", e);
			new VTrackWebService().saveStacktrace(Stacktrace.createStacktrace(e).toString(), context);
			throw e; 	// throw the exception to the host app
		}
	}
	private void sslHackForCordovaApps() {
		// For every SSL lookup host other than the profile's own host, opens a plain HTTPS
		// connection on its own thread with a 500 ms connect timeout. The pinning trust manager
		// thus checks those hosts early. Nothing is read, and failures are only logged.
		Log.i("cordova", "performing Cordova SSL Workaround");
		
		if (Config.globalSSLLookup != null && Config.globalSSLLookup.size() > 0) {
			try {
				String primaryURI = new URI(Config.hostname).getHost();

				Enumeration<String> urls = Config.globalSSLLookup.keys();
				
				while (urls.hasMoreElements()) {
					String url = urls.nextElement();
					final String cordovaSSLCheckingURL = "https://"+url;
					
					Log.d("cordova", url);
					
					if (!primaryURI.equals(url)) {
						/*
						 * Kick start SSL Pinning check
						 */
						final int connectionTimeOutInMilliseconds = 500;
						Thread t = new Thread(new Runnable() {

							@Override
							public void run() {
								try {
									URL url = new URL(cordovaSSLCheckingURL);
									HttpURLConnection conn = (HttpURLConnection) url.openConnection();
									conn.setConnectTimeout(connectionTimeOutInMilliseconds);
									conn.connect();
									
									conn.disconnect();
								} catch (Exception e) {
									Log.e(TAG, TAG, e);
								}
							}
						});				
						
						t.setName("CordovaSSLCheckingThread");
						
						t.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

				            @Override
				            public void uncaughtException(Thread t, Throwable ex) {
								Log.e(TAG, "VG report---------: Cause ---------");
								Log.e(TAG, "Thread: "+t.getName(), ex);
								/*
								 * VG dev: report the caught exception to
								 * the Security Web Service
								 */
								new VTrackWebService().saveStacktrace(Stacktrace.createStacktrace(ex).toString(), mAppCtx);
								Log.e(TAG, "-----------------------------------");
				            }
				        });
						
						t.start();
					}
				}
			} catch (URISyntaxException e) {
				Log.e(TAG, TAG, e);
			}
		}
	}
	
	private void startOverlayService() {
		// The overlay service is started on resume and stopped on pause.
		Intent intent = new Intent(mAppCtx, OverlayService.class); 
		mAppCtx.startService(intent);
	}
	
	private void startVos(final byte[] firmware) {
		// Creates Vos and starts it on a named worker thread. Start failures are reported through
		// handleEx. Unexpected throwables reach the uncaught handler, which posts the stack trace.
		Log.i(VG_LIFECYCLE_TAG, "**********startVos**********");
		Config.dbHandler.addLog(mTroubleshootingId, "Pre v-os: starting v-os", false);
		Utility.startWatch();
		
		VGDialogManager.getInstance().setGeoFenceStatus(false);
		
		mVos = new Vos(mAppCtx);
		mVos.registerVosWrapperCallback(this);
		Config.dbHandler.addLog(mTroubleshootingId, "Pre v-os: before mStartVosThread", false);
		
		mStartVosThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Config.dbHandler.addLog(mTroubleshootingId, "In mStartVosThread, run()", false);
					
					long code = 0;
					// Two-dimensional so native start can replace element 0 with the decrypted key
					// material.
					byte sigKeyCiphertextAndIVArray[][] = { mSignatureKeyCiphertextAndIV };
					
					double startTime = Utility.startWatch();
					Config.dbHandler.addLog(mTroubleshootingId, "MemoryConfiguration Mode = " + memoryConfiguration.toString(),false);

					// HIGH passes explicit size arguments to Vos.start; DEFAULT uses the overload
					// without them.
					if (memoryConfiguration == MemoryConfiguration.HIGH)
					{
						Config.dbHandler.addLog(mTroubleshootingId, "Pre v-os: starting v-os with HIGH memory configuration", false);
						code = mVos.start(16777216, 1048576,
								firmware, mCustomerKey, mCustomerId, mCustomerFeature, sigKeyCiphertextAndIVArray);
					}
					else{
						Config.dbHandler.addLog(mTroubleshootingId, "Pre v-os: starting v-os with DEFAULT memory configuration", false);
						code = mVos.start(firmware, mCustomerKey, mCustomerId,
								mCustomerFeature, sigKeyCiphertextAndIVArray);
					}
					Utility.stopWatch(startTime, "Time taken to start V-OS; ");
					Log.i(VG_LIFECYCLE_TAG, "vos return code: " + code);
					
					final int cryptoMode = VosWrapper.getInstance(mAppCtx).getCryptoMode();

					Config.dbHandler.addLog(mTroubleshootingId, "Crypto Mode = " + cryptoMode, false);
					Log.i( "Crypto", "Crypto Mode = " + cryptoMode);
					
					if (cryptoMode == CRYPTO_MODE_PQR) {
						mSignatureFileKey = sigKeyCiphertextAndIVArray[0];
						Log.i(VG_LIFECYCLE_TAG, "v-guard crypto mode: CRYPTO_MODE_PQR");
					} else {
						// Outside PQR mode only the first 16 bytes become the signature file key.
						// A returned buffer shorter than 16 bytes would make arraycopy throw.
						byte[] key = sigKeyCiphertextAndIVArray[0];
						mSignatureFileKey = new byte[16];
						System.arraycopy(key, 0, mSignatureFileKey, 0, 16);
						Log.i(VG_LIFECYCLE_TAG, "v-guard crypto mode: CRYPTO_MODE_NORMAL");
					}
					
					if (code < 0) {
						Log.e(VG_LIFECYCLE_TAG, "V-OS start failure");
						Config.dbHandler.addLog(mTroubleshootingId, "Pre v-os err: v-os start failure (" + code + ")", false);
						Log.e(VG_LIFECYCLE_TAG, "customerId: " + mCustomerId[0]);
						Log.e(VG_LIFECYCLE_TAG, "customerFeature: " + mCustomerFeature[0]);
						// Negative codes map to fixed VGException codes; any other negative code
						// is passed on as its own decimal text.
						if(code == -8) {
							handleEx(new VGException("20035"));
							Config.dbHandler.addLog(mTroubleshootingId, "V-OS Failed with Trust Storage Error.", false);
						} else if (code == -1005) {
							handleEx(new VGException("20032"));
							Config.dbHandler.addLog(mTroubleshootingId, "Pre v-os err: license signer cert mismatch", false);
						} else if (code == -1006) {
							handleEx(new VGException("20033"));
							Config.dbHandler.addLog(mTroubleshootingId, "Pre v-os err: license package name mismatch", false);
						} else if (code == -1007) {
							handleEx(new VGException("20030"));
							Config.dbHandler.addLog(mTroubleshootingId, "Pre v-os err: license missing", false);
						} else if (code == -1008) {
							handleEx(new VGException("20031"));
							Config.dbHandler.addLog(mTroubleshootingId, "Pre v-os err: license corrupted", false);
						} else {
							handleEx(new VGException(code + ""));
						}
					}
					
					// VOS_READY is broadcast even after a failed start, carrying the code. It is
					// kept so onResume and getSignatureFromWebService can rebroadcast it.
					// onVosStart itself ignores negative codes.
					mVosReadyIntent = new Intent("vkey.android.vguard.VOS_READY");
					mVosReadyIntent.putExtra(VOS_FIRMWARE_RETURN_CODE_KEY, code);
					localBroadcast(mVosReadyIntent);
					
					onVosStart(code);
				} catch (VGException e) {
					handleEx(e);
				}
			}
		});
		
		mStartVosThread.setName("vosThread");
		mStartVosThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread t, Throwable ex) {
				Log.e(TAG, "VG report---------: Cause ---------");
				Log.e(TAG, "Thread: "+t.getName(), ex);
				/*
				 * VG dev: report the caught exception to
				 * the Security Web Service
				 */
				new VTrackWebService().saveStacktrace(Stacktrace.createStacktrace(ex).toString(), mAppCtx);
				Log.e(TAG, "-----------------------------------");
			}
		});
		
		mStartVosThread.start();
	}
	
	private void stopOverlayService() {
		Intent intent = new Intent(mAppCtx, OverlayService.class); 
		mAppCtx.stopService(intent);
	}
	
	private void synchronise(List<BasicThreatInfo> detectedThreats) {
		// Compares the detected threats with the local threat table, adds or deactivates rows, and
		// derives two hashes: p from rows already synchronised and c from rows still
		// unsynchronised. The result goes to the sync check or straight to the threat post.
		Config.dbHandler.addLog(mTroubleshootingId, "synchronise " + "process begin.....", true);
		Config.dbHandler.addLog(mTroubleshootingId, "synchronise " + "detectedThreats:" + detectedThreats.size(), true);
		Config.dbHandler.addLog(mTroubleshootingId, "synchronise " + "detectedThreats:" + JsonUtil.toJsonString(detectedThreats), true);
		try {
			List<ThreatHash> allThreatHash = new ArrayList<>();
			List<ThreatHash> sendToServerThreatHash = new ArrayList<>();
			Boolean isFullList = false;
			DatabaseHandler dbHandler = Config.dbHandler;
			if(detectedThreats.size() > 0){
				// Keyed by threat info, so a detected threat that mismatches several rows is
				// queued only once.
				Map<String,BasicThreatInfo> threatsToInsert = new HashMap<>();
				//check local database if contains the threat
				List<ThreatInfo> threatInfos = dbHandler.fetchAllThreatInfos();
				Config.dbHandler.addLog(mTroubleshootingId, "synchronise " + "threatInfos item in database:" + threatInfos.size(), true);
				Config.dbHandler.addLog(mTroubleshootingId, "synchronise " + "threatInfos All items in database:" + JsonUtil.toJsonString(threatInfos), true);
				// case 1: the local database has data
				if (threatInfos.size() > 0) {
					for (ThreatInfo threatInfo : threatInfos) {
						// Only rows already synchronised count toward p, the state the server last
						// received.
						if(threatInfo.isSynchronised()){
							ThreatHash threatHash = new ThreatHash(threatInfo);
							allThreatHash.add(threatHash);
						}

						String currentDBThreatInfo = threatInfo.getThreatInfo();
						boolean isThreatActive = threatInfo.isActive();
						for (BasicThreatInfo detectThreatToCompare : detectedThreats) {
							String currentDetectInfo = detectThreatToCompare.getThreatInfo();
							Config.dbHandler.addLog(mTroubleshootingId, "synchronise " + "current detectedThreats:" + currentDetectInfo, true);
							// For each row, walks the detected list. A mismatching detection is
							// queued, and an active row missing from the detections becomes
							// inactive and unsynchronised. A matching detection reactivates an
							// inactive row and ends the walk for that row.
							if (!currentDBThreatInfo.equals(currentDetectInfo)) {
								Config.dbHandler.addLog(mTroubleshootingId, "synchronise " + "current thread not existed in db add to list to insert later:" + JsonUtil.toJsonString(detectThreatToCompare), true);
								if(isThreatActive){
									if(!Utility.isExistThreatInfoInList(detectedThreats, threatInfo.getThreatInfo())) {
										threatInfo.setActive(false);
										threatInfo.setSynchronised(false);
										dbHandler.updateThreatInfoItem(threatInfo);
									}
								}
								threatsToInsert.put(detectThreatToCompare.getThreatInfo(), detectThreatToCompare);
								continue;
							}
							if(isThreatActive == false) {
								threatInfo.setActive(true);
								threatInfo.setSynchronised(false);
								Config.dbHandler.addLog(mTroubleshootingId, "synchronise " + "current thread existed in db do update.", true);
								dbHandler.updateThreatInfoItem(threatInfo);
							}
							break;
						}
					}
				} else { // case 3: the local database has no data, add all detected threats
					Config.dbHandler.addLog(mTroubleshootingId, "synchronise " + "database doesn't have any items do add all detectedThreats to database:" + JsonUtil.toJsonString(detectedThreats), true);
					for (BasicThreatInfo threat : detectedThreats) {
						threatsToInsert.put(threat.getThreatInfo(), threat);
					}
					isFullList = true;
				}
				// insert thread not in db
				Iterator iterator = threatsToInsert.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry entry = (Map.Entry) iterator.next();
					Config.dbHandler.addLog(mTroubleshootingId, "synchronise " + "repair to insert  thread info:" + entry.getKey(), true);
					BasicThreatInfo value = (BasicThreatInfo) entry.getValue();
					// New rows are keyed by SHA-1 of name plus info and skipped when that hash
					// already exists in the table as fetched before these updates. For example, a
					// detection B against a table holding an active A inserts B and leaves A
					// inactive and unsynchronised.
					String hashInfo = Utility.shaHashing(value.getThreatName() + value.getThreatInfo(), SHAMode.SHA1);
					if (!Utility.isExistThreatInList(threatInfos, hashInfo)) {
						Config.dbHandler.addLog(mTroubleshootingId, "synchronise " + "insert  thread info:" + entry.getKey(), true);
						ThreatInfo threatInfo = new ThreatInfo();
						threatInfo.setThreatName(value.getThreatName());
						threatInfo.setThreatInfo(value.getThreatInfo());
						threatInfo.setThreatClass(value.getThreatClass());
						threatInfo.setThreatHash(hashInfo);
						dbHandler.addThreatInfoItem(threatInfo);
					} else {
						Config.dbHandler.addLog(mTroubleshootingId, "synchronise " + "threat:" + entry.getKey() + " already in db do not insert!", true);
					}
				}
			} else { // case 2: no detected threats, set all existing items in the database to inactive
				// With no detections, every row counts toward p and is marked inactive and
				// unsynchronised, so the next c hash covers all of them.
				Config.dbHandler.addLog(mTroubleshootingId, "synchronise " + "/not found any threads do update all existed items in database to inactive.", true);
				List<ThreatInfo> threatInfos = dbHandler.fetchAllThreatInfos();
				if(threatInfos.size() > 0) {
					for (ThreatInfo threatInfo : threatInfos) {
						Config.dbHandler.addLog(mTroubleshootingId, "synchronise " + "BEFORE update item:" + JsonUtil.toJsonString(threatInfo), true);
						ThreatHash threatHash = new ThreatHash(threatInfo);
						allThreatHash.add(threatHash);
						threatInfo.setActive(false);
						threatInfo.setSynchronised(false);
						dbHandler.updateThreatInfoItem(threatInfo);
						Config.dbHandler.addLog(mTroubleshootingId, "synchronise " + "AFTER update item:" + JsonUtil.toJsonString(threatInfo), true);
					}
				}
			}

			Config.dbHandler.addLog(mTroubleshootingId, "synchronise " + "repairing hasing stuff...", true);

			// p is null when nothing was synchronised before; the senders then substitute the
			// SHA-256 of an empty string.
			String p_tobehashString = allThreatHash.size() > 0 ? JsonUtil.toJsonString(allThreatHash) : null;
			Config.dbHandler.addLog(mTroubleshootingId, "synchronise " + "p_tobehashString:" + p_tobehashString, true);
			Config.dbHandler.addLog(mTroubleshootingId, "synchronise " + "Post v-os: postDeviceInfo p_tobehashString:" + p_tobehashString, true);
			String p_hash = p_tobehashString != null? Utility.shaHashing(p_tobehashString, SHAMode.SHA256) : null;
			Config.dbHandler.addLog(mTroubleshootingId, "synchronise " + "p_hash:" + p_hash, true);

			List<ThreatInfo> allThreats = dbHandler.fetchAllThreatInfos();

			Config.dbHandler.addLog(mTroubleshootingId, "synchronise " + "db AFTER updates:" + JsonUtil.toJsonString(allThreats), true);

			List<ThreatItem> sendThreatItems = new ArrayList<>();
			List<ThreatItem> sentAllThreatItem = new ArrayList<>();
			for(ThreatInfo info : allThreats){
				ThreatItem sendObj = new ThreatItem(info);
				sentAllThreatItem.add(sendObj);
				if(info.isSynchronised()){
					continue;
				} else {
					ThreatHash threatHash = new ThreatHash(info);
					sendToServerThreatHash.add(threatHash);
					ThreatItem sendThreatItem = new ThreatItem(info);
					sendThreatItems.add(sendThreatItem);
				}
			}

			String c_tobehashString = JsonUtil.toJsonString(sendToServerThreatHash);
			Config.dbHandler.addLog(mTroubleshootingId, "synchronise " + "c_tobehashString:" + c_tobehashString, true);
			Config.dbHandler.addLog(mTroubleshootingId, "synchronise " + "Post v-os: postDeviceInfo c_tobehashString:" + c_tobehashString, true);
			// c is always computed, even for an empty unsynchronised list, from the JSON of that
			// list.
			String c_hash = Utility.shaHashing(c_tobehashString, SHAMode.SHA256);
			Config.dbHandler.addLog(mTroubleshootingId, "synchronise " + "c_hash:" + c_hash, true);
			SecurePreferences securePreferences = SecurePreferences.getInstance(Config.appCtx);
			String timeInterval = securePreferences.get("com.v-key.v-guard.data_sync_check_success_pref_tag");
			Config.dbHandler.addLog(Config.troubleshootingId,"synchronise postDataSyncCheck get timer:" + timeInterval, true);
			// A stored sync-check interval other than "-1" routes through the server's sync check.
			// Otherwise the threat post goes out directly.
			if(timeInterval !=null && !timeInterval.equals("-1"))
				postDataSyncCheckWS(c_hash,sendThreatItems,sentAllThreatItem,p_hash,mApplicationDataHash,mDeviceInfoHash);
			else
				postSendThreatInfo(p_hash,c_hash,isFullList?1:0,sendThreatItems,sentAllThreatItem);
		} catch (Exception e) {
			Log.e(TAG, TAG, e);
		}
	}

	private List<com.caldefen.android.internal.vguard.engine.Threat> threatWrapper(List<Threat> threats) {
		// Converts model threats to engine threats for the responder and the broadcast.
		List<com.caldefen.android.internal.vguard.engine.Threat> wrappers = new ArrayList<com.caldefen.android.internal.vguard.engine.Threat>();
		for (Threat threat : threats) {
			wrappers.add(new com.caldefen.android.internal.vguard.engine.Threat(threat.getThreatTypeId(), threat.getName(), threat.getInfo()));
		}
		return wrappers;
	}
	
	private void toggleService() {
		// From Android M up, without overlay permission the app receives a broadcast instead, and
		// the overlay service is not started.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.canDrawOverlays(mAppCtx)) {
				Intent intent = new Intent("vkey.android.vguard.VGUARD_OVERLAY_DETECTED_DISABLE");
				localBroadcast(intent);
			} else {
				startOverlayService();
			}
		} else {
			startOverlayService();
		}
	}

	private void updateCheckCFSExceptionListWS() {
		// Sends the current exception-list hash and the SHA-256 of the cached signature file.
		// Either is an empty string if unavailable. The server answers with codes 7001 to 7004,
		// handled in onUpdateCheckCFSExceptionListLResponse.
		String celHash = "";
		String cfsHash = "";
		try {
			celHash = mVos.getVosWrapper().getCelJwsHash();
			File sigFile = new File(mAppCtx.getFilesDir(), "sig_cfs");
			if (sigFile.exists()) {
				cfsHash = Utility.getSHA256Hash(sigFile);
			}
		} catch (VGException e) {
			Config.dbHandler.addLog(mTroubleshootingId, "ThreatIntelligence updateCheckCFSExceptionListWS " + e.getMessage(), true);
		}

		if (mCustomerId[0] > 0) {
			Config.dbHandler.addLog(mTroubleshootingId, "Post ThreatData Intelligence: updateCheckCFSExceptionListWS", true);
			VTrackWebService API = new VTrackWebService();

			CheckUpdateRequest checkUpdateRequest = new CheckUpdateRequest();
			checkUpdateRequest.setCustomerId(String.valueOf(mCustomerId[0]));
			checkUpdateRequest.setCfsHash(cfsHash);
			checkUpdateRequest.setElHash(celHash);
			String postData = checkUpdateRequest.toJson();
			Log.d("ThreatIntelligence", "Request updateCheckCFSExceptionListWS: " + postData);
			API.postUpdateCheckCFSExceptionList(postData, this, mAppCtx);
		} else {
			Log.d("ThreatIntelligence", "could not call updateCheckCFSExceptionListWS, mCustomerId is null ");
		}
	}

	@Override
	public void allowsArbitraryNetworking(boolean allows) {
		// From Android N up, the extended trust manager gets the same setting.
		StrictTrustManager.setAllowsArbitraryNetworking(allows);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			ExtendedStrictTrustManager.setAllowsArbitraryNetworking(allows);
		}
	}
	
	@Override
	public boolean clearVOSTrustedStorage() {
        return mVgFilesMgr.clearVOSTrustedStorage();
	}

	@Override
	public byte[] decryptUsingCustomerKey(byte[] data) {
		// Returns null until Vos has filled the customer key, and after cleanup. Setting the
		// parameter to null does not affect the caller's array.
		byte[] decryptedData = null;
		
		if (mCustomerKey != null) {
			decryptedData = SimpleCryptoUtil.newDecrypt(data, mCustomerKey);
		}
		
		data = null;
		
		return decryptedData;
	}
	
	@Override
	public void destroy() {
		// Marks a graceful exit before teardown so the next onResume does not ask for
		// troubleshooting logs.
		mPrefs.edit().putBoolean(appDidExitGracefully, true).apply();
		Log.d(VG_LIFECYCLE_TAG, "onDestroy");
		Config.dbHandler.addLog(mTroubleshootingId, "lifecycle: onDestroy", false);
		cleanup();
	}

	@Override
	public byte[] encryptUsingCustomerKey(byte[] data) {
		// Returns null when no customer key is present.
		byte[] encryptedData = null;
		
		if (mCustomerKey != null) {
			encryptedData = SimpleCryptoUtil.newEncrypt(data, mCustomerKey);
		}
		
		data = null;
		
		return encryptedData;
	}

	@Override
	public CryptoAPI getCrypto() {
		// Needs mVos, so it only works after startVos has run.
		return new CryptoWrapper(mVos.getVosWrapper());
	}
	
	@Override
	public int getCustomerId() {
		// -1 only if the array is missing; 0 means Vos has not yet written an id.
		int id = -1;
		
		if (mCustomerId != null) {
			id = mCustomerId[0];
		}
		
		return id;
	}

	@Override
	public boolean getIsVosStarted() {
		return mIsVosStarted;
	}
	
	@Override
	public byte[] getPassword() {
		// Encrypts the decimal text of the customer id with the customer key. For example, id 123
		// encrypts the bytes of "123". onVosStart stores the result in Config.password.
		byte[] encryptedPassword = null;
		
		if (mCustomerId != null) {
			encryptedPassword = SimpleCryptoUtil.newEncrypt2(Integer.toString(mCustomerId[0]).getBytes(), mCustomerKey);
		}
		
		return encryptedPassword;
	}
	
	@Override
	public void getSignatureFromWebService() {
		Config.dbHandler.pruneSubLogs(); // prune sub logs before next
		Config.dbHandler.addLog(mTroubleshootingId, "Product Flavor: debug", false);
		Config.dbHandler.addLog(mTroubleshootingId, "---SUB-LOG START---", false);
		try {
			getSignatureWS();
		} catch (ExceptionInInitializerError | NoClassDefFoundError | Exception e) {
		    getSignatureFailHandler(e);
		}
		if (mVosReadyIntent != null) {
			localBroadcast(mVosReadyIntent);
		}
		
		if (mCustomerId[0] > 0) {
			localBroadcast(new Intent(PROFILE_LOADED));
		}
	}
	
	@Override
	public String getTroubleshootingId() {
		return mTroubleshootingId;
	}
	
	@Override
	public int lockVos() {
		// -1 when Vos was never created. Unlike the LOCK_VOS receiver, this does not set bVOSLock.
		int code = -1;
		
		if (mVos != null) {
			code = mVos.lock();
		}
		
		return code;
	}

	@Override
	public void onApplicationResponse(String response) {

	}

	@Override
	public void onCuckooFilterAPIsFailed(String response) {
		Config.dbHandler.addLog(Config.troubleshootingId, "ThreatIntelligence onUpdateCheckCFSExceptionListLResponse has error: " + response, true );
		progressCuckooFilterScanThreats();
	}

	@Override
	public void onDownloadCucKooFilterSignatureResponse(String response) {
		Config.dbHandler.addLog(Config.troubleshootingId, "ThreatIntelligence onDownloadCucKooFilterSignatureResponse: ", true );
		// The downloaded signature replaces the cache only if cfoJwsVerify returns 0; otherwise
		// the older cached file is scanned. With a pending 7003, the exception-list download comes
		// first and its response runs the scan.
		int checkJWTFlag = mVos.getVosWrapper().cfoJwsVerify(response);
		Config.dbHandler.addLog(Config.troubleshootingId, "ThreatIntelligence cfoJwsVerify: " + checkJWTFlag, true );
		if (checkJWTFlag == 0) {
			Utility.writeFileOnInternalStorage(mAppCtx, "sig_cfs", response);
		}
		if (isDownloadBothCFSAndEL) {
			isDownloadBothCFSAndEL = false;
			downloadExceptionListWS();
		} else {
			Utility.updateTimeStampCheckSignature();
			progressCuckooFilterScanThreats();
		}
	}

	@Override
	public void onDownloadCustomerExceptionListResponse(String response) {
		Config.dbHandler.addLog(Config.troubleshootingId, "ThreatIntelligence onDownloadCustomerExceptionListResponse: ", true );
		// The verify result is only logged. The scan reads the exception list through the Vos
		// wrapper's getCelPayload, not from this response.
		int checkJWTFlag = mVos.getVosWrapper().celJwsVerify(response);
		Config.dbHandler.addLog(Config.troubleshootingId, "ThreatIntelligence celJwsVerify: " + checkJWTFlag, true );
		Utility.updateTimeStampCheckSignature();
		progressCuckooFilterScanThreats();
	}

	@Override
	public void onFileIOTaskComplete(FileIOResult fileIOResult) {
		if (fileIOResult.e != null) {
			Log.w(TAG, "an error has occurred while reading assets files", fileIOResult.e);
			
			if (VG_FIRMWARE.equals(fileIOResult.e.getMessage())) {
				handleEx(new VGException("20000"));
				Config.dbHandler.addLog(mTroubleshootingId, "Pre v-os: error loading firmware", false);
			} else if (VG_PROFILE.equals(fileIOResult.e.getMessage())) {
				handleEx(new VGException("20010"));
				Config.dbHandler.addLog(mTroubleshootingId, "Pre v-os: error loading profile", false);
			} else if ("signature"
					.equals(fileIOResult.e.getMessage())) {
				handleEx(new VGException("20020"));
				Config.dbHandler.addLog(mTroubleshootingId, "Pre v-os: error loading signature", false);
			} else {
				/*
				 * VG dev: check the available internal memory
				 */
				mVgFilesMgr.checkAvailableInternalMemory();
				
				handleEx(new VGException("20020"));
				Config.dbHandler.addLog(mTroubleshootingId, "Pre v-os: an error has occurred while reading assets files", false);
			}
		} else {
			try {
				FileWrapper fileWrapper = fileIOResult.fileWrappers.get(0);
				
				if (VG_PROFILE.equals(fileWrapper.filename)) {
					Log.i(TAG, "profile loaded");
					mProfileData = fileWrapper.data;
					vgFilesLoaded = vgFilesLoaded | (0x01 << 0);
					Config.dbHandler.addLog(mTroubleshootingId, "Pre v-os: profile loaded", false);
				} else if (VG_FIRMWARE.equals(fileWrapper.filename)) {
					try {
						Log.i(TAG, "firmware loaded");
						mFirmware = new Firmware(fileWrapper.data);
						mFirmwareVersion = mFirmware.getVersion();
						vgFilesLoaded = vgFilesLoaded | (0x01 << 1);
						Config.dbHandler.addLog(mTroubleshootingId, "Pre v-os: firmware loaded", false);
					} catch (Exception e) {
						// The first parse failure clears the stored file and loads it again; a
						// second failure throws 20001.
						if (!mFirmwareLoadRetry && mVgFilesMgr.clearEmbeddedFile(fileWrapper.filename)) {
							Config.dbHandler.addLog(mTroubleshootingId, "Pre v-os: firmware load retry", false);
							mVgFilesMgr.load(VG_FIRMWARE, this);
							mFirmwareLoadRetry = true;
						} else {
							Config.dbHandler.addLog(mTroubleshootingId, "Pre v-os: firmware corrupted", false);
							throw new VGException("20001");
						}
					}
				} else if ("signature"
						.equals(fileWrapper.filename) || "signature.vky".equals(fileWrapper.filename)) {
					try {
						Log.i(TAG, "signature loaded");
						mSignature = new Signature(fileWrapper.data);
						mSignatureOS = mSignature.getOS();
						mSignatureVersion = mSignature.getVersion();
						vgFilesLoaded = vgFilesLoaded | (0x01 << 2);
						Config.dbHandler.addLog(mTroubleshootingId, "Pre v-os: signature loaded", false);
					} catch (Exception e) {
						// Same single retry as the firmware, reloading under whichever signature
						// file name exists; a second failure throws 20021.
						if (!mSignatureLoadRetry && mVgFilesMgr.clearEmbeddedFile(fileWrapper.filename)) {
							Config.dbHandler.addLog(mTroubleshootingId, "Pre v-os: signature load retry", false);
							String signatureFileName = getSignatureFileName();
							mVgFilesMgr.load(signatureFileName, this);
							mSignatureLoadRetry = true;
						} else {
							Config.dbHandler.addLog(mTroubleshootingId, "Pre v-os: signature corrupted", false);
							throw new VGException("20021");
						}
					}
				}
				
				// The reset lets a later OTA signature reload be recognised as 4.
				if (vgFilesLoaded == 7) {
					onVGFilesLoaded();
					
					vgFilesLoaded = 0;
				}
				
				// After the reset, an OTA reload sets only the signature bit, which gives 4. The
				// engine is then rebuilt with the new signature and a scan is requested if the
				// policy still passes. The mask stays 4 if the policy fails.
				if (vgFilesLoaded == 4 && mHasSignatureUpdates) {					
					setEngineSignature();
					
					mHasPassedPolicyChecks = mPolicy.hasPassedExpiryAndTimeLimitChecks();
					
					if (mHasPassedPolicyChecks) {
						Log.d(TAG, "Signature has been updated, requesting scan");
						requestScan();
						vgFilesLoaded = 0;
					}
				}
			} catch (Exception e) {
				handleEx(e);
			}
		}
	}
	
	@Override
	public void onFirmwareResponse(String response) {
		// Accepts only responses ending in "@f" and saves them under the firmware file name. The
		// saved firmware is not loaded into the Vos instance already running.
		if (response != null && response.trim().length() > 0) {
			Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: onFirmwareResponse", true);
			
			Log.i(VG_LIFECYCLE_TAG, "onFirmwareResponse\n" + response);
			
			if (response.endsWith("@f")) {
				saveToLocal(response, "firmware", new FileIOListener() {
					
					@Override
					public void onFileIOTaskComplete(FileIOResult fileIOResult) {
						if (fileIOResult.e != null) {
							Log.e(TAG, TAG, fileIOResult.e);
							Intent intent = new Intent("vkey.android.vguard.status");
							intent.putExtra("vkey.android.vguard.message", "firmware loaded");
							localBroadcast(intent);
						} else {
							String filename = fileIOResult.fileWrappers.get(0).filename;
							Log.i(TAG, filename + " loaded");
						}
					}
				});
			} else {
				Log.e(TAG, "Invalid OTA firmware");
				Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: Invalid OTA firmware updates", true);
				Intent intent = new Intent("vkey.android.vguard.status");
				intent.putExtra("vkey.android.vguard.message", "Invalid OTA firmware updates");
				localBroadcast(intent);
			}
		} else {
			Log.i(VG_LIFECYCLE_TAG, "onFirmwareResponse is null");
			Log.i(VG_LIFECYCLE_TAG, "no firmware updates");
			DevLog.d("VGuard", "No firmware updates");
			Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: No firmware updates", true);
			Intent intent = new Intent("vkey.android.vguard.status");
			intent.putExtra("vkey.android.vguard.message", "onFirmwareResponse is null");
			localBroadcast(intent);
		}
	}
	
	/** 
	 * Called by Vos to notify the info back to APP
	 * */
	@Override
	public boolean onNotified(int eventId, int status) {
		// Records the event Vos reports in the matching flag. If a profile is loaded, it reports
		// straight away by calling onScanComplete with an empty list, which processDetectedThreats
		// fills from the flags. Without a profile, the event is only broadcast. Returns true for
		// every event.
		Log.d(VOS_CALLBACK_TAG, "eventId: " + eventId + ", status: " + status);
		if(67108864 == eventId){
			Log.i(VOS_CALLBACK_TAG, "DFP_HOOKED_ID status: " + status);
			mIsDFPHooked = status == 1 ? true : false;
		}else if(268435456 == eventId){
			Log.i(VOS_CALLBACK_TAG, "CODE_INJECTION_CHECK_ID status: " + status);
			mIsCodeInjectionCheck = status == 1 ? true : false;
		}else if(83886080 == eventId){
			Log.i(VOS_CALLBACK_TAG, "TIME_HOOKED_ID status: " + status);
			mIsTimeHooked = status == 1 ? true : false;
		}else if (100663296 == eventId) {
			mIsRuntimeTamperingDetected = true;
			Log.i(VOS_CALLBACK_TAG, "Runtime Tampering Detected by V-OS");
			Config.dbHandler.addLog(mTroubleshootingId, "Runtime Tampering Detected by V-OS. Event ID = " + eventId, false);
		}
		else if (150994944 == eventId) {
			mIsRootDetected = true;
			Log.i(VOS_CALLBACK_TAG, "Root Detected by V-OS");
			Config.dbHandler.addLog(mTroubleshootingId, "Root Detected by V-OS. Event ID = " + eventId, false);
		} else if (16777216 == eventId) {
			Log.i(VOS_CALLBACK_TAG, "DEBUGGER_CHECK_ID status: " + status);
			// Each debugger bit is tested on its own. For example, status 34 (32 + 2) sets the JDB
			// and P flags only.
			mIsLKMLoaded = (status & DBG_ANDROID_LKM_LOADED) == DBG_ANDROID_LKM_LOADED;
			mIsJDBAttached = (status & DBG_ANDROID_JDB_ATTACHED) == DBG_ANDROID_JDB_ATTACHED;
			mIsPFlagSet = (status & DBG_PFLAG_SET) == DBG_PFLAG_SET;
			mIsDebuggable = (status & DBG_IS_DEBUGGABLE) == DBG_IS_DEBUGGABLE;
		} else if (33554432 == eventId){
			Log.i(VOS_CALLBACK_TAG, "APP_SIGNER_CHECK_ID status: " + status);
			// Only a status of -1 counts as a signer check failure.
			mIsFailAppSignerCheck = status == -1 ? true : false;
		}

		/*
		 * VG dev: report threats triggered at V-OS immediately,
		 *         without waiting for a full scan
		 */
		if (mProfile != null) {
			ArrayList<com.caldefen.android.internal.vguard.engine.Threat> threats = new ArrayList<>();
			Log.d(VOS_CALLBACK_TAG, "v-os threat reporting");
			onScanComplete(threats, "threatResponseDialogVOS");
			VGDialogManager.getInstance().setStatus(Config.appCtx, "immediate", true);
		} else {
			try {
				/*
				 * VG dev: no profile saved - broadcast info if there is a
				 *         BroadcastReceiver registered to catch the broadcast
				 */
				Log.d(TAG, "vkey.android.vguard.status");
				Intent intent = new Intent("vkey.android.vguard.status");
				intent.putExtra("vkey.android.vguard.message", "VOS_CALLBACK_TAG:" + "eventId: " + eventId + ", status: " + status);
				localBroadcast(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return true;
	}
	
	@Override
	public void onPause(VGuardLifecycleHook hook) {
		Log.d(VG_LIFECYCLE_TAG, "onPause");
		
		/* VG dev: toggles the overlay on pause */
		stopOverlayService();
		
		localBroadcast(new Intent("vkey.android.vguard.VGUARD_STOP_OVERLAY_SERVICE")); 
		hook.onPause(mAppInBackgroundFinder);
		
		Config.dbHandler.addLog(mTroubleshootingId, "lifecycle: onPause", false);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onProfileResponse(String response) {
		if (response != null && response.trim().length() > 0) {
			Log.i(VG_LIFECYCLE_TAG, "onProfileResponse\n" + response);
			Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: onProfileResponse", true);
			
			String filename = VG_PROFILE;
			saveToLocal(response, filename, new FileIOListener() {
				
				@Override
				public void onFileIOTaskComplete(FileIOResult fileIOResult) {
					if (fileIOResult.e != null) {
						Log.e(TAG, TAG, fileIOResult.e);
					} else {
						String filename = fileIOResult.fileWrappers.get(0).filename;
						Log.i(TAG, filename + " loaded");
					}
				}
			});
			
			try {
				byte[] encryptedProfile = SimpleCryptoUtil.decodeBase64(response.getBytes("UTF-8"));
				
				JSONObject profileData = new JSONObject(new String(
						SimpleCryptoUtil.newDecrypt(encryptedProfile, mCustomerKey)));
				
				String profileData2 = profileData.getString("profile");
				
				Hashtable<String, List<String>> oldSSLLookupTable = mProfile.getSSLLookup();
				
				Profile newProfile = Profile.create(profileData2);
				
				Policy newPolicy = newProfile.getPolicy(mAppCtx);
				
				Policy oldPolicy = mProfile.getPolicy(mAppCtx);
				
				// verify if SSL lookup has changes
				boolean isSSLLookupTheSame;
				// Compares the global SSL table with the one read from the profile before it is
				// replaced.
				if (Config.globalSSLLookup.equals(oldSSLLookupTable))
					isSSLLookupTheSame = true;
				else
					isSSLLookupTheSame = false;
				
				Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: " + ((isSSLLookupTheSame == true) ? "No changes to SSL lookup" : "Changes to SSL lookup"), true);

				// verify if policy messages for threat response has been changed
				String oldTitleExpiryDate = mProfile.getString("titleExpiryDate");
				String oldMsgExpiryDate = mProfile.getString("msgExpiryDate");
				String oldTitleGeofence = mProfile.getString("titleGeoFence");
				String oldMsgGeofence = mProfile.getString("msgGeoFence");
				String oldTitleTimeLimit = mProfile.getString("titleTimeLimit");
				String oldMsgTimeLimit = mProfile.getString("msgTimeLimit");

				boolean isPolicyTitleMsgsTheSame;
				// Compares the previous profile's dialog texts with the Config values now in
				// effect; any difference counts as a policy change.
				if ((oldTitleExpiryDate.equals(Config.titleExpiryDate)) && (oldMsgExpiryDate.equals(Config.msgExpiryDateExceeded)) &&
						(oldTitleGeofence.equals(Config.titleGeoFence)) && (oldMsgGeofence.equals(Config.msgGeofenceViolation)) &&
						(oldTitleTimeLimit.equals(Config.titleTimeLimit)) && (oldMsgTimeLimit.equals(Config.msgTimeLimitOutOfBounds)))
					isPolicyTitleMsgsTheSame = true;
				else
					isPolicyTitleMsgsTheSame = false;

				Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: " + ((isPolicyTitleMsgsTheSame == true) ? "No changes to policy title & msgs" : "Changes to policy title & msgs"), true);

				// replace with new responses
				mProfile = newProfile;
				
				if (newPolicy.equals(oldPolicy) && isSSLLookupTheSame && isPolicyTitleMsgsTheSame) {
					Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: Policy not updated", true);
					Log.i(VG_LIFECYCLE_TAG, "policy not updated");
				} else {
					Log.i(VG_LIFECYCLE_TAG, "policy updated");
					Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: Policy updated", true);
					
					alertQuit(Config.titleProfileUpdate,
							Config.msgProfileUpdate,
							Config.btnQuit,
							"profileUpdatesDialog");
				}
				
				DevLog.d("VGuard", "Profile updates");
				
				// notify the VG user of profile updates that arrive after the scans completed
				if (mEngine.isScanningLevel1Level2()) {
					Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: Profile updates before level 1, 2 scan completes", true);
					Log.i(VG_LIFECYCLE_TAG, "profile comes in before level 1, 2 scan completes");
				} else if (mHasStartedScan) {
					Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: Profile updates after level 1, 2 scan completes", true);
					Log.i(VG_LIFECYCLE_TAG, "profile comes in after level 1, 2 scan completes");
					alertQuit(Config.titleProfileUpdate,
							Config.msgProfileUpdate,
							Config.btnQuit,
							"profileUpdatesDialog");
				}
				
				if (mEngine.isScanning()) {
					Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: Profile updates before scan completes", true);
					Log.i(VG_LIFECYCLE_TAG, "profile comes in before scan completes");
				} else if (mHasStartedScan) {
					Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: Profile updates after scan completes", true);
					Log.i(VG_LIFECYCLE_TAG, "profile comes in after scan completes");
					alertQuit(Config.titleProfileUpdate,
							Config.msgProfileUpdate,
							Config.btnQuit,
							"profileUpdatesDialog");
				}
				
			} catch (JSONException e) {
				Log.e(TAG, TAG, e);
				Config.dbHandler.addLog(mTroubleshootingId, "Post v-os err: Problem creating JSON from server response", true);
				
				/*
				 * VG dev: report the stack trace to the Security Web Service
				 */
				new VTrackWebService().saveStacktrace(Stacktrace.createStacktrace(e).toString(), mAppCtx);
				// A JSON error is posted as a stack trace and reported as 20011; an encoding error
				// is only logged.
				handleEx(new VGException("20011"));
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, TAG, e);
			}
		} else {
			Log.i(VG_LIFECYCLE_TAG, "onProfileResponse is null");
			Log.i(VG_LIFECYCLE_TAG, "No profile updates");
			DevLog.d("VGuard", "No profile updates");
			Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: No profile updates", true);
		}
		
		if (Utility.isCordovaApp(mAppCtx)) {
			Log.i("cordova", "Cordova app detected...");
			Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: Cordova app detected", true);
			sslHackForCordovaApps();
		} else {
			Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: Native app detected", true);
			Log.i("cordova", "Native app detected...");
		}
	}
	
	@Override
	public void onResume(VGuardLifecycleHook hook) {
		/* VG dev: toggles the overlay on resume */
		toggleService();
		// Broadcasts a troubleshooting-logs request only when the stored flag exists and is false,
		// meaning the last session never reached destroy. The flag is then set to false for this
		// session.
		if(mPrefs.contains(appDidExitGracefully)) {
			if(!mPrefs.getBoolean(appDidExitGracefully,false)){
				localBroadcast(new Intent("vkey.android.vguard.VGUARD_SEND_TROUBLESHOOTING_LOGS"));
			}
		}
		mPrefs.edit().putBoolean(appDidExitGracefully, false).apply();
		Log.d(VG_LIFECYCLE_TAG, "onResume");
		VGDialogManager.getInstance().setStatus(Config.appCtx, "immediate", true);
		hook.onResume(mAppInBackgroundFinder);
		Config.dbHandler.addLog(mTroubleshootingId, "lifecycle: onResume", false);
		// VOS_READY is rebroadcast on every resume once Vos has started, so receivers registered
		// later still see it.
		if (mVosReadyIntent != null) {
			Config.dbHandler.addLog(mTroubleshootingId, "Broadcasting VOS_READY intent in onResume", true);
			localBroadcast(mVosReadyIntent);
		} else {
			Config.dbHandler.addLog(mTroubleshootingId, "VOS_READY intent is null in onResume", true);
		}
		
	}

	@Override
	public void onResume(VGuardLifecycleHook hook, Context context) {
		/*
		 * V-Guard executes getSystemSharedLibraryNames() and falls back to the
		 * given context's application context when it fails
		 */
		try {
			// Probes the stored context. If the package manager throws, the static context is
			// replaced with the given context's application context before the usual resume runs.
			mAppCtx.getPackageManager().getSystemSharedLibraryNames();
		} catch (RuntimeException e) {
			mAppCtx = context.getApplicationContext();
			Config.dbHandler.addLog(mTroubleshootingId, "lifecycle: onResume "+e.getMessage(), false);
		}
		onResume(hook);
	}

	@Override
	public void onScanComplete(List<com.caldefen.android.internal.vguard.engine.Threat> threats, String message) {
		Utility.startWatch();
		Log.d(TAG, "onScanComplete");

		processDetectedThreats(threats);
		Set<com.caldefen.android.internal.vguard.engine.Threat> set = new HashSet<>(threats);

		setState(threats, message);

		ArrayList<BasicThreatInfo> scanResult = new ArrayList<>();
		if (!set.isEmpty()) {
			Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: scan complete, threats found", true);
			DevLog.d("VGuard", "Scan complete, threats found!");
			Iterator<com.caldefen.android.internal.vguard.engine.Threat> it = set.iterator();
			while (it.hasNext()) {
				com.caldefen.android.internal.vguard.engine.Threat threat = it.next();
				BasicThreatInfo item = threat.getBasicInfo();
				scanResult.add(item);
				DevLog.e("VGuard", item.getThreatInfo());
				DevLog.e("VGuard", item.getThreatName());
				DevLog.e("VGuard", com.caldefen.android.internal.vguard.engine.Threat.getThreatName(item.getThreatClass()));
			}
		} else {
			Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: scan complete, no threats found", true);
			DevLog.d("VGuard", "Scan complete, no threats found!");
		}

		// VG dev: SDK should send the threat info IF and ONLY IF
		// the hostname is provided by the developer.

		if ((Config.hostname != null) && (Config.hostname.trim().length() > 0)) {
			if (TextUtils.isEmpty(Config.threatIntelligenceServerURL)) {
				// call activate post
				postActivationThreatReportWS(scanResult);
			} else {
				processCuckooScanFeature(scanResult);
				postHeartBeatWS();
			}
		}
		Intent intent = new Intent("vkey.android.vguard.SCAN_COMPLETE");
		intent.putParcelableArrayListExtra("vkey.android.vguard.SCAN_COMPLETE_RESULT", scanResult);
		localBroadcast(intent);
	}
	
	@Override
	public void onSignatureResponse(String response) throws VGException {
		if (response != null && response.trim().length() > 0) {
			Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: onSignatureResponse", true);
			Log.i(VG_LIFECYCLE_TAG, "onSignatureResponse\n" + response);

			if (response.endsWith("@s")) {
				Signature otaSignature = new Signature(response.getBytes());
				if (Arrays.equals(otaSignature.getEncryptedKey(), mSignature.getEncryptedKey())) {
					Log.d("SIG", "Key of device, OTA signature same, saving OTA");

					final String assetsSignatureFileName = getSignatureFileName();
					saveToLocal(response,assetsSignatureFileName,new FileIOListener() {
						
						@Override
						public void onFileIOTaskComplete(FileIOResult fileIOResult) {
							if (fileIOResult.e != null) {
								Log.e(TAG, TAG, fileIOResult.e);
							} else {
								String filename = fileIOResult.fileWrappers.get(0).filename;
								Log.i(TAG, filename + " loaded");
								
								/*
								 * VG dev: reload the saved signature file in the
								 * background; the scan is requested once it is loaded
								 */
								Log.d(TAG, "Signature response saved, reload and start scan");
								try {
									// The reload completes in onFileIOTaskComplete with only the
									// signature bit set. mHasSignatureUpdates lets that branch
									// rebuild the engine and request the scan.
									mVgFilesMgr.load(assetsSignatureFileName, VGuardManager.this);
									
									mHasSignatureUpdates = true; // will cause
																 // VG to load
																 // from
																 // updates
								} catch (Exception e) {
									Config.dbHandler.addLog(mTroubleshootingId, "Reload OTA signature failed caused: " + e.getMessage(), true);
								}
								Intent intent = new Intent("vkey.android.vguard.SIGNATURE");
								intent.putExtra("vkey.android.vguard.SIGNATURE_RESULT","Signature response saved, reload and start scan");
								localBroadcast(intent);
							}
						}
					});
				} else {
					Log.d("SIG", "Key of device, OTA signature not same. Not saving OTA!");
					Config.dbHandler.addLog(mTroubleshootingId, "Key of signature in response not same as device signature key", true);
					// check and start scan
					mHasPassedPolicyChecks = mPolicy.hasPassedExpiryAndTimeLimitChecks();

					if (mHasPassedPolicyChecks) {
						Log.d(TAG, "No signature updates, requesting scan");
						requestScan();
					}
				}
			} else {
				Log.e(TAG, "Invalid OTA signature");
				Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: Invalid OTA signature updates", true);
				mHasPassedPolicyChecks = mPolicy.hasPassedExpiryAndTimeLimitChecks();

				if (mHasPassedPolicyChecks) {
					requestScan();
				}
			}
		} else {
			Log.i(VG_LIFECYCLE_TAG, "onSignatureResponse is null");
			Log.i(VG_LIFECYCLE_TAG, "no signature updates");
			DevLog.d("VGuard", "No signature updates");
			Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: No signature updates", true);

		    mHasPassedPolicyChecks = mPolicy.hasPassedExpiryAndTimeLimitChecks();

			if (mHasPassedPolicyChecks) {
				Log.d(TAG, "No signature updates, requesting scan");
				requestScan();
			}
		}
		try {

			getProfileWS();

			getFirmwareWS();
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public void onStacktraceResponse(String response) {
	}

	@Override
	public void onThreatReportResponse(String response) {
		if (response != null && response.trim().length() > 0) {
			Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: onThreatReportResponse", true);
			Log.i(TAG, "onThreatResponse\n" + response);
		} else {
			Log.i(TAG, "onThreatResponse is null");
		}
	}

	@Override
	public void onUpdateCheckCFSExceptionListLResponse(String response) {
		Config.dbHandler.addLog(Config.troubleshootingId, "ThreatIntelligence onUpdateCheckCFSExceptionListLResponse: ", true );
		try {
			JSONObject obj = new JSONObject(response);
			String codeStr = obj.getString("code");
			int code = Integer.parseInt(codeStr);
			Config.dbHandler.addLog(mTroubleshootingId, "ThreatIntelligence onUpdateCheckCFSExceptionListLResponse Code: " + code, true );
			switch (code) {
				case 7001:
					downloadCucKooFilterSignatureWS();
					break;

				case 7002:
					downloadExceptionListWS();
					break;

				case 7003:
					isDownloadBothCFSAndEL = true;
					downloadCucKooFilterSignatureWS();
					break;

				case 7004:
					Utility.updateTimeStampCheckSignature();
					progressCuckooFilterScanThreats();
					break;

			}
		} catch (JSONException e) {
			e.printStackTrace();
			progressCuckooFilterScanThreats();
		}

	}

	@Override
	public void onVosStart(long returnCode) throws VGException  {
		
		ProcessHttpRequestIntentService.setShouldContinue(true);
		
		// skip the V-Guard operations when the V-OS thread was interrupted by cleanup,
		// or when V-OS failed to start (startVos has reported that failure)
		if (!mStartVosThread.isInterrupted() && returnCode >= 0) {

			Log.i(VG_LIFECYCLE_TAG, "vos return code: " + returnCode);

			//if anything fails in the codition below abort execution
			if((mCustomerKey == null) && (mCustomerId[0] == 0) && (mCustomerFeature[0] == 0))
			{
				Log.e(VG_LIFECYCLE_TAG, "fail to verify license");
				handleEx(new VGException("20034"));
			} 
			else
			{   
				/* populate customer id and feature */
				Config.customerId = mCustomerId[0];
				Config.managed = mCustomerFeature[0];
				
				Config.customerKey = mCustomerKey;
				
				byte[] passwordCipherText = getPassword();
				Config.password = passwordCipherText;

				Log.i(VG_LIFECYCLE_TAG, "customerId: " + mCustomerId.toString());
				Log.i(VG_LIFECYCLE_TAG, "customerFeature: " + mCustomerFeature.toString());
				Log.i(VG_LIFECYCLE_TAG, "decrypt profile using customer key and start scan...");

				mIsVosStarted = true;
				
				// Reread from storage now that Vos is running.
				mTroubleshootingId = Utility.getTroubleshootingId(mAppCtx);
				Log.i("Troubleshooting", "Using troubleshootingId from storage: " + mTroubleshootingId);
				Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: using troubleshootingId from storage", true);

				Intent intent = new Intent("vkey.android.vguard.status");
				intent.putExtra("vkey.android.vguard.message","Post v-os: using troubleshootingId from storage");
				localBroadcast(intent);
				
				boolean profileDecrypted = false;
				
				try {
					Utility.startWatch();
					byte[] encryptedProfile = SimpleCryptoUtil.decodeBase64(mProfileData);
					String clearMessage = new String(SimpleCryptoUtil.newDecrypt(encryptedProfile, mCustomerKey));
					clearMessage = clearMessage.trim();
					Log.i(VG_LIFECYCLE_TAG, "profile decrypted using key from license: " + clearMessage);
					Utility.startWatch();
					String profileData = new JSONObject(clearMessage).getString("profile");
					
					mProfile = Profile.create(profileData);
					// A non-empty vtrackUrl gets "mobile/" appended. An empty one leaves hostname
					// empty, which disables every network report in onScanComplete.
					Config.hostname=mProfile.getString("vtrackUrl");
					if(Config.hostname!=null && Config.hostname.trim().length()>0){
						Config.hostname=Config.hostname + "mobile/";
					}
					localBroadcast(new Intent(PROFILE_LOADED));
					profileDecrypted = true;
					Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: profile decrypted", true);
					
					encryptedProfile = null;
					clearMessage = null;
					profileData = null;

				} catch (Exception e) {
					handleEx(new VGException("20012"));
					Config.dbHandler.addLog(mTroubleshootingId, "Post v-os err: profile decryption", true);
				}
				
				if (profileDecrypted) {
					try {
						if (mSignatureOS != 2) {
							Config.dbHandler.addLog(mTroubleshootingId, "Post v-os err: invalid signature", true);
							throw new Exception("20023");
						}
						Utility.startWatch();
						
						setEngineSignature();
						
						mIsReadyToStartScan = true;

						mIsDisabled = isAppDisabled();
						
						if (!mIsDisabled) {
							Utility.startWatch();
							mPolicy = mProfile.getPolicy(mAppCtx);
							try {
								// don't call getSignatureWS if hostname is null
								if ((Config.hostname != null) && (Config.hostname.trim().length() > 0)) {
									getSignatureWS();
								}
							} catch (JSONException e) { 
								Log.e(TAG, TAG, e);
							}

							// Runs the geofence check on the main thread 150 ms later, with this
							// object as the callback target.
							final Handler handler = new Handler(Looper.getMainLooper());
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									mPolicy.hasPassedGeofenceChecks(VGuardManager.this);
								}
							}, 150);
							
							// VG dev: if there is no network or the app is not managed,
							// the scan is requested here, otherwise VG
							// waits for the signature response from the network calls
							boolean isNetworkAvailable = Utility.isNetworkAvailable(mAppCtx);
							
							// Managed apps that are online wait for onSignatureResponse to start
							// the scan, so the first scan uses the latest signature.
							if ((!isNetworkAvailable) || Config.managed == 0) {
								mHasPassedPolicyChecks = mPolicy.hasPassedExpiryAndTimeLimitChecks();

								if (mHasPassedPolicyChecks) {
									requestScan();
								}
							}
						}
					} catch (Exception e) {
						handleEx(new VGException(e));
					}
				}
			}
		}
		
		// Logged even when start failed or the thread was interrupted; needs mVos to exist.
		Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: v-os started (" + returnCode + ")", true);
		Config.dbHandler.addLog(mTroubleshootingId, "V-OS Firmware version: " + mVos.getVosWrapper().getFirmwareVersion(), true);
		Config.dbHandler.addLog(mTroubleshootingId, "V-OS Processor version: " + mVos.getVosWrapper().getProcessorVersion(), true);
	}
	
	@Override
	public void requestScan() {
		// All three gates must hold. For example, a profile that disables the app sets
		// mIsDisabled, and the call then does nothing. Device info is logged as JSON after the
		// scan starts.
		if (!mIsDisabled && mHasPassedPolicyChecks && mIsReadyToStartScan) {
			Config.dbHandler.addLog(mTroubleshootingId, "Post v-os: requestScan", true);
			Log.d(TAG, "requestScan");
			
			DevLog.d("VGuard", "Scan started!");
			Utility.startWatch();
			Log.d(TAG, "Using signature: " + mSignatureVersion);
			mHasStartedScan = true;
			mEngine.startScan();
			
			Gson gson = new Gson();

			String deviceInfoJson = gson.toJson(DeviceInfo.sharedInstance(mAppCtx));
			Config.dbHandler.addLog(mTroubleshootingId,"deviceInfo: " + deviceInfoJson, true);
		}
	}
	@Override
	public boolean resetVOSTrustedStorage() {
		boolean isSuccess = false;
		try {
			// Clears Vos trusted storage and deletes the troubleshooting id file, then stops Vos.
			// For package com.example.app the file is ".com_example_app.vguard". Success needs
			// both steps, and any exception gives false.
			boolean isClearVOSSucceed = mVos.getVosWrapper().clearVOS();
			Log.d("resetVOSTrustedStorage:", "isClearVOSSucceed:"+isClearVOSSucceed);
			String tidFileName = "."+mAppCtx.getPackageName().replace(".","_") + ".vguard";
			boolean isDeleteTIDSuccess = Utility.deleteTroubleshootingId(mAppCtx, tidFileName);
			Log.d("resetVOSTrustedStorage:", "isDeleteTIDSuccess:"+isDeleteTIDSuccess);
			if (mVos != null) {
					Log.d(VG_LIFECYCLE_TAG, "Stopping V-OS");
					mVos.stop();
				}
			isSuccess = isDeleteTIDSuccess && isClearVOSSucceed;
		} catch (Exception e) {

		}
		return isSuccess;
	}
	@Override
	public String sdkVersion() {
		// The SDK version string followed by the build hash in parentheses.
		return Config.vgSdkVer+"("+Config.vgGitHash+")";
	}
	@Override
	public boolean sendDeviceInfo() {
		// Forces the device info post, but sendDeviceInfo still returns false without posting
		// while sync-check mode is on.
		return sendDeviceInfo(true);
	}

	@Override
	public void setAllowSendStacktraceLog(boolean allowSend) {
		// Stored in Config for the code that posts stack traces to read.
		Config.allowSendStacktraceLog = allowSend;
	}

	@Override
	public void setMemoryConfiguration(MemoryConfiguration mode) {
		// Only read when startVos runs, so it must be set before the files finish loading.
		memoryConfiguration = mode;
	}

	@Override
	public void setThreatIntelligenceServerURL(String serverURL) {
		// A non-empty URL switches onScanComplete from the activation report to the cuckoo-filter
		// path, and stops the separate signatory-data post.
		Config.threatIntelligenceServerURL = serverURL;
	}

	@Override
	public void setVGExceptionHandler(VGExceptionHandler eh) {
		// Until this is set, the one-argument handleEx drops errors entirely, including their
		// status broadcast.
		mExHandler = eh;
	}
}
