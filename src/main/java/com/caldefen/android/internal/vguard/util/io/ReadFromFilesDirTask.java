/*
 * Runs in the background, reading named files from the app's files directory into FileWrappers. It
 * reports them, together with the last exception seen, to the listener on the main thread.
 */
package com.caldefen.android.internal.vguard.util.io;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides the asynctask for handling file at the files directory of application for reading it.
 */
class ReadFromFilesDirTask extends AsyncTask<String, Void, FileIOResult> {

    private static final String TAG = "ReadFromFilesDirTask";
    
    private final FileIOListener mListener;
    
    private final Context mCtx;

    public ReadFromFilesDirTask(Context context, FileIOListener listener) {
        mCtx = context;
        mListener = listener;
    }

    @Override
    protected FileIOResult doInBackground(String... filenames) {
        List<FileWrapper> fileWrappers = new ArrayList<>();
        // Only the last failure is kept. A missing file raises FileNotFoundException, an
        // IOException, and its name is simply absent from the returned list while other names
        // still load.
        Exception ioe = null;
        for (String filename : filenames) {
            InputStream in;
            try {
                in = mCtx.openFileInput(filename);
                byte[] data = new byte[in.available()];
                in.read(data);
                in.close();
                fileWrappers.add(new FileWrapper(filename, data));
            }
            catch (IOException e) {
                ioe = e;
            }
            catch (Exception e) {
                ioe = e;
            }
        }
        return new FileIOResult(ioe, fileWrappers);
    }

    @Override
    protected void onPostExecute(FileIOResult result) {
        super.onPostExecute(result);
        // Called once per execution on the main thread with the full result.
        mListener.onFileIOTaskComplete(result);
    }
}
