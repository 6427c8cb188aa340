/*
 * Runs in the background, copying named files from the app's assets into its files directory and
 * returning their contents. Each name is streamed from the asset to a file of the same name, then
 * read back from disk into a FileWrapper. A failure on one name does not stop the rest. The
 * wrappers collected and the last exception seen go into a FileIOResult, which onPostExecute hands
 * to the listener on the main thread.
 */
package com.caldefen.android.internal.vguard.util.io;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import com.caldefen.android.internal.vguard.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides the async task for operation which reads the {@link FileWrapper} from the asset directory of app and
 * copying to files directory.
 * <p>
 * Note: At the moment, this only works with string-based file name.
 */
class CopyAssetFileToFilesDirTask extends AsyncTask<String, Void, FileIOResult> {

    private static final String TAG = "CopyAssetFileToFilesDirTask";

    /**
     * Receives exactly one callback per execution, carrying every file handled in that run.
     */
    private final FileIOListener mListener;

    private final Context mCtx;

    public CopyAssetFileToFilesDirTask(Context context, FileIOListener listener) {
        mCtx = context;
        mListener = listener;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1; closing both streams is left to the
     * caller.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        int read;
        byte[] buffer = new byte[1024];
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    @Override
    protected FileIOResult doInBackground(String... filenames) {
        List<FileWrapper> fileWrappers = new ArrayList<>();
        // Holds only the most recent failure, so earlier ones are overwritten and a result can
        // carry both wrappers and an exception.
        Exception ioe = null;
        AssetManager assetManager = mCtx.getAssets();
        for (String filename : filenames) {
            InputStream in = null;
            OutputStream out = null;
            try {
                in = assetManager.open(filename);
                // Any existing file of the same name in the files directory is overwritten.
                File outFile = new File(mCtx.getFilesDir(), filename);
                out = new FileOutputStream(outFile);
                copyFile(in, out);
                in.close();
                out.flush();
                out.close();
                in = new FileInputStream(new File(mCtx.getFilesDir(), filename));
                byte[] data = new byte[in.available()];
                in.read(data);
                in.close();
                fileWrappers.add(new FileWrapper(filename, data));
            }
            catch (IOException e) {
                // A failed name is left out of fileWrappers; IOExceptions are logged, while other
                // exceptions are only recorded.
                ioe = e;
                Log.e(TAG, "failed to copy asset file: " + filename, e);
            }
            catch (Exception e) {
                ioe = e;
            }
            finally {
                // Closes what an exception left open; closing a closed stream again does nothing.
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                }
                catch (IOException e) {
                    Log.e(TAG, TAG, e);
                }
            }
        }
        return new FileIOResult(ioe, fileWrappers);
    }

    @Override
    protected void onPostExecute(FileIOResult result) {
        super.onPostExecute(result);
        // onPostExecute runs on the main thread, so the listener may touch UI state.
        mListener.onFileIOTaskComplete(result);
    }
}
