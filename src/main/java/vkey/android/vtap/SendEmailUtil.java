/*
 * Gathers diagnostic data and hands it to an email app. sendInformation joins the scan report
 * strings. On a background thread it copies the "vguard" database and a logcat dump into the app's
 * external files directory. Back on the main thread it zips those two files into
 * Troubleshooting_Logs_output.zip and builds a mailto intent carrying device details and the
 * report text. Below Android R the zip goes as a file URI attachment; from R on, its bytes are
 * Base64-encoded into the message body. The external files directory is where the copy helpers
 * leave their output for addFileToZip to read.
 */
package vkey.android.vtap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;


public class SendEmailUtil {

    final static String TAG = "CS>>>";

    /**
     * Reads logFile from the external files directory and stores it as a zip entry with that same
     * name, so the archive is flat. A missing or zero-length file adds no entry, so the zip can
     * end up with one entry or none.
     */
    private static void addFileToZip(Activity activity, ZipOutputStream zip, String logFile ) throws IOException {
        File file = new File(activity.getApplicationContext().getExternalFilesDir(null), logFile);
        if (!file.exists() || file.length() <= 0) {
            return;
        }

        FileInputStream fi = new FileInputStream(file);

        int count;
        byte[] data = new byte[1024];

        ZipEntry entry = new ZipEntry(logFile);
        zip.putNextEntry(entry);

        // Copies in chunks of up to 1024 bytes; read returns -1 at end of file, which ends the
        // loop.
        while ((count = fi.read(data)) > 0) {
            zip.write(data, 0, count);
        }

        zip.closeEntry();

        fi.close();

    }


    /**
     * Runs logcat and writes all of its output to fileLocation in the external files directory,
     * replacing any earlier file. With follow false, "-d" makes logcat dump the current buffer and
     * exit, so readLine reaches null. Without "-d", logcat keeps running and the loop waits until
     * the process ends.
     */
    private static void saveLogcat(Context context, String fileLocation, boolean follow) {
        try {

            File outputFile = new File(
                    context.getExternalFilesDir(null),
                    fileLocation);

            //this is used to check if the file is already present, if yes then delete the file and make a new file again
            if (outputFile.exists())
                outputFile.delete();

            String command = follow ? "logcat" : "logcat -d";
            Process process = Runtime.getRuntime().exec(command);
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            // The whole log is held in memory and written only after the process output ends.
            StringBuilder log = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                log.append(line + "\n");
            }
            OutputStream myOutput = new FileOutputStream(outputFile);
            // getBytes uses the platform default charset.
            myOutput.write(log.toString().getBytes());
            myOutput.close();


            /*
             * used to print the exact path of the file created
             */
            Log.i("Copying to",context.getExternalFilesDir(null) + File.separator  + fileLocation);
            bufferedReader.close();
        } catch (Exception e) {
            // Failures are only printed. If the file was never written, addFileToZip later skips
            // it.
            e.printStackTrace();
        }
    }

    /*
     * Collects the scan report, database and logcat and sends them by e-mail
     */
    public static void sendInformation(final Activity activity, final ArrayList<String> scanReport){
        // Report strings are joined with no separator, so ["a","b"] gives "ab". A null or empty
        // list leaves the text empty.
        final StringBuilder contents = new StringBuilder();
        if (scanReport != null && scanReport.size()>0) {
            for(String reportString: scanReport){
                contents.append(reportString);
            }
        }

        // doInBackground does the file copies off the UI thread. onPostExecute runs on the main
        // thread only after they return, so zipping always sees the finished copies or their
        // absence.
        AsyncTask<Void,Void,Void> createLogFileTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                writeDbToExternal(activity,"vguard");
                saveLogcat(activity,"logcat.txt",false);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // These lines form the body header, for example "phone: <maker> <model>", then the
                // OS release and SDK level, then a blank line before the report.
                String manufacturer = Build.MANUFACTURER + " " + Build.MODEL;
                String release = Build.VERSION.RELEASE;
                int sdkVersion = Build.VERSION.SDK_INT;
                StringBuilder sb = new StringBuilder();
                sb.append("phone: "+manufacturer+"\n");
                sb.append("os: "+release+"\n");
                sb.append("sdk: "+sdkVersion+"\n\n");
                sb.append(contents.toString()+"\n");

                Intent intent = new Intent(Intent.ACTION_SENDTO);
                // A bare "mailto:" URI limits ACTION_SENDTO to email handlers. The recipient comes
                // from EXTRA_EMAIL, read from a string resource.
                intent.setData(Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{activity.getString(R.string.support_email)});
                // The subject date uses day/abbreviated month/year in the default locale.
                SimpleDateFormat df = new SimpleDateFormat("dd/MMM/yyyy");
                Date today = Calendar.getInstance().getTime();
                String reportDate = df.format(today);
                intent.putExtra(Intent.EXTRA_SUBJECT, "Android V-Guard scan results  "+reportDate);
                //Zipping files together
                File zipFile = new File(activity.getExternalFilesDir(null),"Troubleshooting_Logs_output.zip");
                // Removes the zip left by a previous report before a new one is written.
                if (zipFile.exists()) {
                    zipFile.delete();
                }
                // Closing the stream through try-with-resources writes the zip's central
                // directory. Because of this, the file is non-empty even when neither input file
                // existed.
                try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
                    //Compressing Log File
                    addFileToZip(activity,zip,"vguard");
                    addFileToZip(activity,zip,"logcat.txt");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                int sdk = android.os.Build.VERSION.SDK_INT;
                Log.e(TAG,"---------: "+sdk);
                // R is API level 30. Devices below it take the attachment path; newer ones get the
                // Base64 body.
                if(sdk < Build.VERSION_CODES.R) {
                    try {
                        // A zero length means zip creation failed before anything was written, so
                        // no attachment is added.
                        if(zipFile.length()>0)
                            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(zipFile));
                    }catch (Exception e){
                        Log.e(TAG,e.getMessage());
                    }
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, sb.toString());
                    activity.startActivity(intent);
                }else{
                    // The zip is sent inline as Base64 text instead of as an attachment
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    StringBuilder message = new StringBuilder();
                    message.append(sb.toString());
                    message.append("\n------\n");
                    try (FileInputStream fin = new FileInputStream(zipFile)) {
                        // The buffer is sized to the whole zip file, cast to int.
                        byte[] buffer = new byte[(int)zipFile.length()];
                        fin.read(buffer);
                        // Base64.DEFAULT breaks the encoded text into lines, so the body holds a
                        // block of encoded lines after the "------" separator.
                        message.append(Base64.encodeToString(buffer,Base64.DEFAULT));
                    } catch (FileNotFoundException e) {
                        Log.e(TAG, e.getMessage());
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage());
                    }
                    try{
                        intent.putExtra(Intent.EXTRA_TEXT,message.toString());
                        activity.startActivity(intent);
                    }catch(Exception e) {
                        // If no activity accepts the intent, startActivity throws, and the same
                        // intent is wrapped in a chooser titled "Send Mail".
                        intent = Intent.createChooser(intent, "Send Mail");
                        activity.startActivity(intent);
                    }
                }
            }
        };
        // Starts the task. Everything after this runs asynchronously, so sendInformation returns
        // before the email app opens.
        createLogFileTask.execute();
    }



    /**
     * Copies fileLocation from the internal files directory to the same name in the external files
     * directory, replacing any earlier copy. Exceptions are only printed.
     */
    private static void writeToExternal(Context context, String fileLocation) {
        try {
            File outputFile = new File(
                    context.getExternalFilesDir(null),
                    fileLocation);

            //this is used to check if the file is already present, if yes then delete the file and make a new file again
            if (outputFile.exists())
                outputFile.delete();

            String path = context.getFilesDir() +
                    File.separator + fileLocation;

            /*
             *  getting the file from the internal storage
             *  path - path of the file
             */

            try (InputStream myInput = new FileInputStream(path);
                 /*
                  * copying the input stream of the file to the external storage
                  */
                 OutputStream myOutput = new FileOutputStream(outputFile)) {

                // For a FileInputStream, available() gives the bytes left in the file, so the
                // buffer is sized for one read of the whole file. The logged read count shows how
                // many bytes were actually read.
                byte[] buffer = new byte[myInput.available()];
                Log.i("Available ", "" + myInput.available());
                Log.i("Result", "" + myInput.read(buffer));
                myOutput.write(buffer);
            }

            /*
             * used to print the exact path of the file created
             */
            Log.i("Copying to",context.getExternalFilesDir(null) + File.separator  + fileLocation);
            Log.i("Copying from", context.getFilesDir()  + File.separator   + fileLocation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /*
     * Copying the database from the internal storage to the external storage
     */

    private static void writeDbToExternal(Context context, String fileLocation) {
        try {
            // Wraps the resolved database path in a new File; its absolute path is then opened for
            // reading.
            File database = new File(context.getDatabasePath(fileLocation).getAbsolutePath());
            File dest = new File(
                    context.getExternalFilesDir(null),
                    fileLocation);

            //this is used to check if the file is already present, if yes then delete the file and make a new file again
            if (dest.exists())
                dest.delete();

			/*
			 *  getting the database file from the internal storage
			 */
            try (InputStream myInput = new FileInputStream(database.getAbsolutePath());
                 /*
                  * copying the input stream of the database to the external storage
                  */
                 OutputStream myOutput = new FileOutputStream(dest)) {

                // Same single-read copy as writeToExternal, with the buffer sized from available()
                // on the opened database file.
                byte[] buffer = new byte[myInput.available()];
                Log.i("Available ", "" + myInput.available());
                Log.i("Result", "" + myInput.read(buffer));
                myOutput.write(buffer);
            }

        /*
         * used to print the exact path of the file created
         */
            Log.i("Copying to",context.getExternalFilesDir(null) + File.separator  + fileLocation);
            // This "Copying from" line logs a path under getFilesDir, while the bytes above were
            // read from the getDatabasePath location.
            Log.i("Copying from", context.getFilesDir() + File.separator + fileLocation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
