package com.caldefen.android.internal.vguard.util.io;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides async task for saving the data into file at app's files directory.
 * <p>
 * Note: At the moment, this only works with string-based file name.
 */
class SaveToFilesDirTask extends AsyncTask<FileWrapper, Void, FileIOResult> {

    private static final String TAG = "SaveToFilesDirTask";
    
    private final FileIOListener mListener;
    
    private final Context mCtx;

    public SaveToFilesDirTask(Context context, FileIOListener listener) {
        mCtx = context;
        mListener = listener;
    }

    @Override
    protected FileIOResult doInBackground(FileWrapper... params) {
        OutputStream out = null;
        List<FileWrapper> fileWrappers = new ArrayList<>();
        IOException ioe = null;
        for (FileWrapper file : params) {
            try {
                File outFile = new File(mCtx.getFilesDir(), file.filename);
                out = new FileOutputStream(outFile);
                out.write(file.data);
                out.flush();
                out.close();
                fileWrappers.add(file);
            }
            catch (IOException e) {
                ioe = e;
            }
            finally {
                // Closes a stream a failed write left open; closing a closed stream again does nothing.
                try {
                    if (out != null) {
                        out.close();
                    }
                }
                catch (IOException e) {
                }
            }
        }
        return new FileIOResult(ioe, fileWrappers);
    }

    @Override
    protected void onPostExecute(FileIOResult result) {
        // The listener is called on the main thread after all files are processed.
        super.onPostExecute(result);
        mListener.onFileIOTaskComplete(result);
    }
}
