/*
 * Decides whether the copy of a file in the app's files directory or the copy bundled in assets
 * should be used, and starts the matching background task. It also saves bytes, deletes files and
 * checks free space. For signature files, load reads both copies into Signature objects and
 * compares their versions. For firmware, it decodes the first 12 bytes of each copy as Base64 and
 * reads a four-part version. When the bundled version is at least as new, the asset is copied over
 * the device copy, otherwise the device copy is read. Results arrive asynchronously through the
 * FileIOListener.
 */
package com.caldefen.android.internal.vguard.util.io;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.caldefen.android.internal.vguard.models.Signature;
import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.internal.vguard.util.Log;
import com.caldefen.android.internal.vguard.util.SimpleCryptoUtil;
import com.caldefen.android.internal.vguard.util.Utility;
import com.caldefen.android.vguard.VGException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Provides some methods that loads files (signature, firmware etc) from asset directory of application or app's files directory.
 * <p>
 * It also handle File I/O operation on thread.
 */
public class VGFilesManager {

    private static final String TAG = "VGFilesManager";

    /**
     * Set only by load when it handles a signature file, and null before that.
     */
    private Signature mEmbedSignature;
    private Signature mDeviceSignature;

    private Context mCtx;

    public VGFilesManager(Context context) {
        mCtx = context;
    }

    /**
     * Reads to end of stream in 1024-byte chunks; the caller owns and closes the stream.
     */
    private byte[] convertInputStreamToBytesArray(InputStream is) throws IOException {
        ByteArrayOutputStream buff = new ByteArrayOutputStream();
        byte[] read = new byte[1024];
        for (int r; (r = is.read(read, 0, read.length)) != -1; ) {
            buff.write(read, 0, r);
        }
        buff.flush();
        return buff.toByteArray();
    }

    /**
     * Reads the first 12 bytes of the files-directory copy and turns them into a dotted version
     * string through getHeaderVersion.
     */
    private String getDeviceCopyVersion(String fileName) {
        String version = "";
        InputStream is = null;
        try {
            is = mCtx.openFileInput(fileName);
            // 12 Base64 characters decode to at most 9 bytes, of which only the first four are
            // used.
            byte[] bytes = new byte[12];
            is.read(bytes);
            version = getHeaderVersion(bytes);
        }
        catch (FileNotFoundException e) {
            Log.e(TAG, TAG, e);
        }
        catch (IOException e) {
            Log.e(TAG, TAG, e);
        }
        finally {
            try {
                is.close();
            }
            catch (IOException e) {
                Log.e(TAG, TAG, e);
            }
        }
        return version;
    }

    private Signature getDeviceSignature(String fileName) throws VGException {
        // try-with-resources closes the stream; any IOException, including a missing file, is
        // rethrown wrapped in VGException.
        try (InputStream is = mCtx.openFileInput(fileName)) {
            byte[] signature = convertInputStreamToBytesArray(is);
            return new Signature(signature);
        }
        catch (IOException e){
            throw new VGException(e);
        }
    }

    /**
     * Returns "" when the asset cannot be opened or read, because version keeps its initial value
     * and the null check skips closing.
     */
    private String getEmbedCopyVersion(String fileName) {
        String version = "";
        InputStream is = null;
        try {
            is = mCtx.getAssets().open(fileName);
            byte[] bytes = new byte[12];
            is.read(bytes);
            version = getHeaderVersion(bytes);
        }
        catch (FileNotFoundException e){
            Log.e(TAG, TAG, e);
        }
        catch (IOException e){
            Log.e(TAG, TAG, e);
        }
        finally {
            if (is != null) {
                try {
                    is.close();
                }
                catch (IOException e) {
                    Log.e(TAG, TAG, e);
                }
            }
        }
        return version;
    }

    private Signature getEmbedSignature(String fileName) throws VGException {
        AssetManager am = mCtx.getAssets();
        try (InputStream is = am.open(fileName)) {
            byte[] signature = convertInputStreamToBytesArray(is);
            return new Signature(signature);
        }
        catch (IOException e) {
            throw new VGException(e);
        }
    }

    private String getHeaderVersion(byte[] header) {
        ByteBuffer bb = ByteBuffer.wrap(SimpleCryptoUtil.decodeBase64(header));
        bb.order(ByteOrder.LITTLE_ENDIAN);

        // Masking with 0xff maps a signed byte such as -1 to 255.
        short a0 = (short)(bb.get() & 0xff);
        short a1 = (short)(bb.get() & 0xff);
        short a2 = (short)(bb.get() & 0xff);
        short a3 = (short)(bb.get() & 0xff);
        return a0 + "." + a1 + "." + a2 + "." + a3;
    }

    /**
     * Compares dotted versions numerically, component by component, after swapping so v1 is the
     * shorter one. For "1.2" against "1.3", the components are equal at i=0, then 2<3 at i=1,
     * giving "1.3". For "1.2" against "1.2.1", all shared parts are equal, and at the last index
     * the lengths differ, so the longer "1.2.1" wins. Equal versions return the same string, which
     * load relies on. A non-numeric or empty component throws NumberFormatException.
     */
    private String getLater(String version1, String version2) {
        String[] v1 = version1.split("\\.");
        String[] v2 = version2.split("\\.");
        if (v1.length > v2.length) {
            String[] tmp = v1;
            v1 = v2;
            v2 = tmp;
        }
        String newer = null;
        for(int i = 0; i < v1.length; i++) {
            int v1n = Integer.parseInt(v1[i]);
            int v2n = Integer.parseInt(v2[i]);
            if (v1n > v2n) {
                // Arrays.toString gives "[1, 2]", and removing ", " and the brackets rebuilds
                // "1.2".
                newer = Arrays.toString(v1).replace(", ",".").replaceAll("[\\[\\]]","");
                break;
            }
            else if (v1n == v2n) {
                if ( i == v1.length - 1 && v2.length != v1.length) {
                    newer = Arrays.toString(v2).replace(", ",".").replaceAll("[\\[\\]]","");
                }
                else {
                    newer = Arrays.toString(v1).replace(", ",".").replaceAll("[\\[\\]]","");
                }
            }
            else {
                newer = Arrays.toString(v2).replace(", ",".").replaceAll("[\\[\\]]","");
                break;
            }
        }
        return newer;
    }

    @SuppressWarnings("unused")
    private String getLater2(String version1, String version2) {
        String digits1 = version1.replace(".", "");
        String digits2 = version2.replace(".", "");
        int version1Len = digits1.length();
        int version2Len = digits2.length();
        String paddedDigits = "";
        if (version1Len >= version2Len) {
            paddedDigits = String.format("%1$-" + version1Len + "s", digits2).replace(" ", "0");
            return (Integer.parseInt(digits1) > Integer.parseInt(paddedDigits)) ? version1 : version2;
        }
        else {
            paddedDigits = String.format("%1$-" + version2Len+ "s", digits1).replace(" ", "0");
            return (Integer.parseInt(digits2) > Integer.parseInt(paddedDigits)) ? version2 : version1;
        }
    }

    /**
     * At least 10MB available or you will get a ENOSPC (No space left on device).
     *
     * @return true if at least 10MB of internal storage is available
     */
    public boolean checkAvailableInternalMemory() {
        // Measures free space on the data partition, where the files directory lives.
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize, availBlocks;
        // The long-returning getters exist from API 18; older devices use the int versions.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
            blockSize = stat.getBlockSizeLong();
            availBlocks = stat.getAvailableBlocksLong();
        }
        else {
            blockSize = stat.getBlockSize();
            availBlocks = stat.getAvailableBlocks();
        }
        // The result is in bytes, and the threshold below is 10 * 1024 * 1024 = 10485760 bytes.
        long availableSpace = blockSize * availBlocks;
        Config.dbHandler.addLog(null, "Available Internal Memory Size: " + availableSpace, false);
        // At least 10MB available or you will get a ENOSPC (No space left on device)
        if (availableSpace < 10 * 1024 * 1024) {
            Config.dbHandler.addLog(null, "ENOSPC (No space left on device)", false);
            return false;
        }

        return true;
    }

    /**
     * Remove a file from the device directory
     *
     * @param fileName name of the file in the app's files directory
     */
    public boolean clearEmbeddedFile(String fileName) {

        // Returns false when the file is absent, when delete fails, or when a SecurityException is
        // caught.
        String fileDirectory = mCtx.getFilesDir() + File.separator + fileName;
        File file = new File(fileDirectory);
        boolean isSuccess = false;

        try {
            if (file.exists()) {
                isSuccess = file.delete();
                Config.dbHandler.addLog(null, "Deleted " + fileName + ": " + isSuccess, false);
            }
        }
        catch (SecurityException e) {
            Config.dbHandler.addLog(null, "Exception thrown while trying to cleanup " + fileName + " file. " + "Exception: " + e.toString(), false);
        }

        return isSuccess;
    }

    /**
     * Clear V-OS storage
     */
    public boolean clearVOSTrustedStorage() {

        // Deletes only the listed names plus any name starting with "talk_". isSuccess stays
        // true only if every matching file was deleted.
        String fileDirectory = mCtx.getFilesDir().getAbsolutePath();
        File fileStorageDirectory = new File(fileDirectory + File.separator);
        File[] filesInDirectory = fileStorageDirectory.listFiles();

        boolean isSuccess = true;
        for (File file : filesInDirectory) {

            String fileName = file.getName();
            // The exact names are matched ignoring case, but the "talk_" prefix is matched
            // case-sensitively.
            if (fileName.equalsIgnoreCase("trust.vos") ||
                    fileName.equalsIgnoreCase("trust.key") ||
                    fileName.startsWith("talk_") ||
                    fileName.equalsIgnoreCase("talk.vos") ||
                    fileName.equalsIgnoreCase("vos_39fc") ||
                    fileName.equalsIgnoreCase("SignerDatastore")) {

                try {
                    if (file.exists()) {
                        isSuccess &= file.delete();
                    }
                }
                catch (SecurityException e) {
                    isSuccess = false;
                    Config.dbHandler.addLog(null, "Exception thrown while trying to clean V-OS. " + "Exception: " + e.toString(), false);
                }
            }
        }

        return isSuccess;
    }

    /**
     * Copies the asset when the device file is absent. Otherwise, for signature and firmware
     * files, it copies when the bundled version is later or equal, and reads the device copy in
     * every other case, including after a caught error. Each started task reports to listener
     * separately.
     */
    public void load(String filename, FileIOListener listener) throws VGException  {

        // No return follows this copy, so the existence check below still runs for the profile
        // file and can start a further task.
        if ("profile".equals(filename) && Utility.isAppUpgrade(mCtx)) {
            Log.d(TAG, "Is app upgrade or fresh install, let's replace profile with embed version");
            new CopyAssetFileToFilesDirTask(mCtx, listener).execute(filename);
        }
        File deviceFile = new File(mCtx.getFilesDir() + File.separator + filename);
        //if FILE.vky exists in internal storage, compare version
        if (deviceFile.exists()) {
            boolean wasReadFileCalled = false;
            // Both copies use the same name: one in the files directory and one in assets.
            if ("signature".equals(filename) || "signature.vky".equals(filename)) {
                try {
                    mDeviceSignature = getDeviceSignature(filename);
                    mEmbedSignature = getEmbedSignature(filename);
                    String deviceVersion = mDeviceSignature.getVersion();
                    Log.d(TAG, "Device signature version: " + deviceVersion);
                    String embedVersion = mEmbedSignature.getVersion();
                    Log.e(TAG, "Embed signature version: " + embedVersion);
                    String latestVersion = getLater(deviceVersion, embedVersion);
                    Log.w(TAG, "Later signature version: " + latestVersion);
                    // A tie counts as the bundled copy being the latest, because getLater then
                    // returns the same string. The copy happens only if the bytes differ, so
                    // identical files are read from the device instead.
                    if (embedVersion.equals(latestVersion)) {
                        if (!Arrays.equals(mDeviceSignature.getBin(), mEmbedSignature.getBin())) {
                            new CopyAssetFileToFilesDirTask(mCtx, listener).execute(filename);
                            wasReadFileCalled = true;
                        }
                    }
                }
                catch (VGException e) {
                    Log.e(TAG, e.getMessage());
                    Config.dbHandler.addLog(null, "load signature error VGException (" + e.getMessage() + ")", false);
                }
                catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                    // An exception with no message while under 10MB is free is rethrown as
                    // VGException; any other exception is logged and falls through to reading the
                    // device copy.
                    if (e.getMessage() == null && !checkAvailableInternalMemory()) {
                        throw new VGException(e);
                    }
                    Config.dbHandler.addLog(null, "load signature error exception (" + e.getMessage() + ")", false);
                }
            }
            if ("firmware".equals(filename)) {
                try {
                    String deviceVersion = getDeviceCopyVersion("firmware");
                    Log.d(TAG, "Device " + filename + " version: " + deviceVersion);
                    String embedVersion = getEmbedCopyVersion("firmware");
                    Log.e(TAG, "Embed " + filename + " version: " + embedVersion);
                    String latestVersion = getLater(deviceVersion, embedVersion);
                    Log.w(TAG, "Later signature version: " + latestVersion);
                    // Unlike signatures, firmware is copied whenever the bundled version is equal
                    // or later, without comparing bytes.
                    if (embedVersion.equals(latestVersion)) {
                        new CopyAssetFileToFilesDirTask(mCtx, listener).execute(filename);
                        wasReadFileCalled = true;
                    }
                }
                catch(Exception e) {
                    if (e.getMessage() == null && !checkAvailableInternalMemory()) {
                        throw new VGException(e);
                    }
                    Config.dbHandler.addLog(null, "load firmware error caused (" + e.getMessage() + ")", false);
                }
            }
            // Reached for every existing file with no copy started, so names other than signature
            // and firmware are always read from the device.
            if (!wasReadFileCalled) {
                new ReadFromFilesDirTask(mCtx, listener).execute(filename);
            }
        }
        //if FILE.vky does not exists in internal storage, save as new
        else {
            Log.d(TAG, filename + " does not exist, saving embed to device");
            // First use, or the file has been deleted: the bundled copy becomes the device copy.
            new CopyAssetFileToFilesDirTask(mCtx, listener).execute(filename);
        }
    }

    public void save(String filename, byte[] bytes, FileIOListener listener) {
        // Writes asynchronously and overwrites any file of that name in the files directory.
        new SaveToFilesDirTask(mCtx, listener).execute(new FileWrapper(filename, bytes));
    }

}
