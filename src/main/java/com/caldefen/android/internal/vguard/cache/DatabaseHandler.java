/*
 * Stores the SDK's local data in one SQLite database: threat records, stored HTTP requests, log
 * lines and a device-model row. A single writable handle is opened in the constructor and used by
 * the data-access methods. Those methods are synchronized on this instance, so their reads and
 * writes run one at a time. Threat info and class, request URL and body, and optionally log text
 * go through encrypt before insert and through decrypt when read back. Requests are read back
 * oldest id first and removed with deleteRequest, and the two prune methods trim the logs table
 * using its start-marker rows.
 */
package com.caldefen.android.internal.vguard.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.internal.vguard.util.Log;
import com.caldefen.android.internal.vguard.util.SHAMode;
import com.caldefen.android.internal.vguard.util.SimpleCryptoUtil;
import com.caldefen.android.internal.vguard.util.Utility;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DatabaseHandler extends SQLiteOpenHelper {
    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "vguard";

    // Table Names
    private static final String TABLE_LOGS = "logs";
    private static final String TABLE_THREAT_INFO = "threat_info";
    private static final String TABLE_REQUESTS = "requests";

    //Threat Info Table Column names
    private static final String THREAT_NAME = "threat_name";
    private static final String THREAT_CLASS = "threat_class";
    private static final String THREAT_PACKAGE = "threat_package";
    private static final String KEY_BODY = "body";
    /**
     * The create statement declares this column UNIQUE, and updateThreatInfoItem locates rows by
     * it.
     */
    private static final String THREAT_HASH = "hash";
    private static final String ACTIVE = "active";
    private static final String REMARK = "remark";
    private static final String SYNCHRONISED = "synchronised";

    // Log Table - Column names
    private static final String KEY_OS = "osVer";
    private static final String KEY_SDK = "sdkVer";
    private static final String KEY_LOG = "log";
    /**
     * Column of the threat table that holds the encrypted info text; it shares its string with the
     * table name.
     */
    private static final String THREAT_INFO = "threat_info";

    // Table Columns names
    private static final String KEY_ID = "id";
    private static final String KEY_TIMESTAMP = "timestamp";
    private static final String KEY_TROUBLESHOOTING_ID = "troubleshooting_id";
    private static final String KEY_URL = "url";
    private static final String KEY_HTTP_METHOD = "http_method";
    /**
     * A table name listed among the column names; its table has only the device column.
     */
    private static final String TABLE_ENVIRONMENT = "env";
    private static final String KEY_DEVICE = "device";

    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    private static final String TAG = "DatabaseHandler";

    /**
     * Opened once in the constructor and kept for the object's lifetime; most methods check isOpen
     * and skip their work when it is closed.
     */
    private SQLiteDatabase mDb;
    /**
     * Gives local time at second precision. It is used only through getCurrentTimestamp from the
     * synchronized addLog, so one thread at a time uses this shared formatter.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * getWritableDatabase creates the database file and runs onCreate on first use, so the tables
     * exist before any other method runs.
     */
    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mDb = this.getWritableDatabase();
    }
    
    /**
     * Reverses encrypt: it Base64-decodes the stored text, decrypts with Config.customerKey and
     * builds a String from the plain bytes. A null argument throws from getBytes.
     */
    private synchronized String decrypt(String encrypted) throws UnsupportedEncodingException {
        byte[] bytes = SimpleCryptoUtil.decodeBase64(encrypted.getBytes("UTF-8"));
        bytes = SimpleCryptoUtil.newDecrypt(bytes, Config.customerKey);
        return new String(bytes);
    }

    /**
     * Encrypts the UTF-8 bytes with Config.customerKey and Base64-encodes the result so it fits a
     * TEXT column; decrypt undoes both steps in reverse order.
     */
    private synchronized String encrypt(String plain) throws UnsupportedEncodingException {
        byte[] bytes = SimpleCryptoUtil.newEncrypt(plain.getBytes("UTF-8"), Config.customerKey);
        return SimpleCryptoUtil.encodeBase64(bytes);
    }

    private String getCurrentTimestamp() {
        return mDateFormat.format(new Date());
    }

    /**
     * Builds a ThreatInfo from the cursor's current row, looking columns up by name so their order
     * does not matter. Info and class are decrypted, while name, package and hash are read as
     * stored. ACTIVE and SYNCHRONISED count as true only when the stored integer is 1. If decoding
     * throws UnsupportedEncodingException, the object is returned with only the fields set before
     * that point.
     */
    private ThreatInfo getThreatFromCursor(Cursor cursor) {
        ThreatInfo threat = new ThreatInfo();
        try {
            String threatInfo = decrypt(cursor.getString(cursor.getColumnIndex(THREAT_INFO)));
            String threatClass = decrypt(cursor.getString(cursor.getColumnIndex(THREAT_CLASS)));
            String threatName = cursor.getString(cursor.getColumnIndex(THREAT_NAME));
            threat.setRemark(cursor.getInt(cursor.getColumnIndex(REMARK)));
            threat.setThreatName(threatName);
            threat.setThreatClass(threatClass);
            threat.setThreatInfo(threatInfo);
            threat.setThreatPackage(cursor.getString(cursor.getColumnIndex(THREAT_PACKAGE)));
            threat.setThreatHash(cursor.getString(cursor.getColumnIndex(THREAT_HASH)));

            int activeVal = cursor.getInt(cursor.getColumnIndex(ACTIVE));
            boolean active = activeVal == 1;
            threat.setActive(active);

            int syncVal = cursor.getInt(cursor.getColumnIndex(SYNCHRONISED));
            boolean synchronise = syncVal == 1;
            threat.setSynchronised(synchronise);

            threat.setIndex(cursor.getInt(cursor.getColumnIndex(KEY_ID)));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return threat;
    }

    // Table Create Statements
    // Threat info table create statement
    private static final String CREATE_TABLE_THREAT_INFO = "CREATE TABLE " + TABLE_THREAT_INFO
            + "(" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + THREAT_CLASS + " TEXT,"
            + THREAT_NAME + " TEXT,"
            + THREAT_HASH + " TEXT UNIQUE,"
            + THREAT_INFO + " TEXT,"
            + THREAT_PACKAGE + " TEXT,"
            + ACTIVE + " TEXT,"
            + REMARK + " TEXT,"
            + SYNCHRONISED + " BOOLEAN" + ")";

    // Requests table create statement
    private static final String CREATE_TABLE_REQUEST = "CREATE TABLE " + TABLE_REQUESTS
            + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
            + KEY_URL + " TEXT,"
            + KEY_BODY + " TEXT,"
            + KEY_TIMESTAMP + " DATETIME DEFAULT CURRENT_TIMESTAMP,"
            + KEY_HTTP_METHOD + " INTEGER)";

    // Logs table create statement
    private static final String CREATE_TABLE_LOGS = "CREATE TABLE " + TABLE_LOGS
            + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
            + KEY_TROUBLESHOOTING_ID + " TEXT,"
            + KEY_OS + " TEXT,"
            + KEY_SDK + " INTEGER,"
            + KEY_LOG + " TEXT,"
            + KEY_TIMESTAMP + " DATETIME DEFAULT CURRENT_TIMESTAMP)";

    // Environment table create statement
    private static final String CREATE_TABLE_ENVIRONMENT = "CREATE TABLE " + TABLE_ENVIRONMENT
            + "(" + KEY_DEVICE + " TEXT)";

    /**
     * SQLiteOpenHelper calls this only when the database file is new, reached from the
     * getWritableDatabase call in the constructor.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // creating required tables
        db.execSQL(CREATE_TABLE_THREAT_INFO);
        db.execSQL(CREATE_TABLE_REQUEST);
        db.execSQL(CREATE_TABLE_LOGS);
        db.execSQL(CREATE_TABLE_ENVIRONMENT);
    }

    /**
     * Runs the create statements again; with DATABASE_VERSION at 1 there is no older version to
     * upgrade from.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    /**
     * Inserts one threat row with info and class encrypted, and name, package and the
     * caller-supplied hash in plain text. Because the hash column is UNIQUE, inserting a threat
     * whose hash already exists fails and leaves the existing row unchanged. SQLiteDatabase.insert
     * signals this by returning -1 rather than throwing.
     */
    public synchronized void addThreatInfoItem(ThreatInfo threat) {
        try {
            ContentValues values = new ContentValues();
            String threatInfo = threat.getThreatInfo();
            Log.d(TAG, "synchronise addThreatInfoItem tobe insert ThreatInfo plain text:" + threatInfo);

            String threatHash = threat.getThreatHash();
            Log.d(TAG, "synchronise addThreatInfoItem tobe insert threathash plain text:" + threatHash);

            threatInfo = encrypt(threatInfo);
            String threatClass = threat.getThreatClass();
            threatHash = threat.getThreatHash();
            threatClass = encrypt(threatClass);

            String threatName = threat.getThreatName();
            Log.d(TAG, "synchronise addThreatInfoItem tobe insert encryptedThreatInfo:" + threatInfo+" \nencryptedClass:" + threatClass+" \nencryptedName:" + threatName);
            values.put(THREAT_CLASS, threatClass);
            values.put(THREAT_NAME, threatName);
            values.put(THREAT_INFO, threatInfo);
            values.put(THREAT_PACKAGE, threat.getThreatPackage());
            values.put(THREAT_HASH, threatHash);
            // ContentValues stores these booleans as 1 or 0, and getThreatFromCursor maps 1 back
            // to true.
            values.put(ACTIVE, threat.isActive());
            values.put(REMARK, threat.getRemark());

            values.put(SYNCHRONISED, threat.isSynchronised());
            // Inserting Row
            if (mDb.isOpen()) {
                mDb.insert(TABLE_THREAT_INFO, null, values);
            }
        } catch (Exception e) { Log.e(TAG, TAG, e); }
    }

    /**
     * Appends a log row; when isEncrypted is true the text is stored in the same Base64 ciphertext
     * form as the other encrypted columns. The row also records "osVer/sdkVer", the SDK version
     * followed by its git hash in parentheses, and a local "yyyy-MM-dd HH:mm:ss" time that
     * replaces the column default.
     */
    public synchronized void addLog(String troubleshootingId, String log, boolean isEncrypted) {
        Log.d(TAG, log);

        try {
            if (isEncrypted) {
                log = encrypt(log);
            }

            ContentValues values = new ContentValues();
            values.put(KEY_TROUBLESHOOTING_ID, troubleshootingId);
            values.put(KEY_OS, Config.osVer + "/" + Config.sdkVer);
            values.put(KEY_SDK, Config.vgSdkVer + "(" + Config.vgGitHash + ")");
            values.put(KEY_LOG, log);
            values.put(KEY_TIMESTAMP, getCurrentTimestamp());

            // Inserting Row
            if (mDb.isOpen()) {
                mDb.insert(TABLE_LOGS, null, values);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            Log.e(TAG, TAG, e);
        }
    }

    /**
     * Stores a request with URL and body encrypted and the method as its int code. SQLite normally
     * gives a new row an id one more than the largest id present, so among stored rows a higher id
     * means a later insert. getRequest and getRequests rely on this order.
     */
    public synchronized void addRequest(HttpRequest httpRequest) {
        try {
            final String url = encrypt(httpRequest.getUrl());
            final String body = encrypt(httpRequest.getBody());
            ContentValues values = new ContentValues();
            values.put(KEY_URL, url);
            values.put(KEY_BODY, body);
            values.put(KEY_HTTP_METHOD, httpRequest.getHttpMethod());
            // Epoch milliseconds, as the request readers read this column with getLong.
            values.put(KEY_TIMESTAMP, System.currentTimeMillis());

            // Inserting Row
            if (mDb.isOpen()) {
                mDb.insert(TABLE_REQUESTS, null, values);
            }
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, TAG, e);
        } catch (Exception e) {
            Log.e(TAG, TAG, e);
        }
    }

    /**
     * Writes the device model only when the env table is empty, so repeated calls leave a single
     * row. COUNT(*) always returns exactly one row, so moveToFirst and getInt(0) are valid even on
     * an empty table.
     */
    public synchronized void addEnvironment() {

        try (Cursor cursor = mDb.rawQuery("SELECT COUNT(*) FROM "
                + TABLE_ENVIRONMENT, null)) {

            cursor.moveToFirst();
            int count = cursor.getInt(0);
            if (count == 0) {
                try {
                    String deviceModel = Utility.getDeviceModel();
                    ContentValues values = new ContentValues();
                    values.put(KEY_DEVICE, deviceModel);

                    // Inserting Row
                    if (mDb.isOpen()) {
                        mDb.insert(TABLE_ENVIRONMENT, null, values);
                    }

                } catch (Exception e) {
                    Log.e(TAG, TAG, e);
                }
            }
        }
    }

    /*
     * Reads in all the threatInfos from the table
     */
    public synchronized List<ThreatInfo> fetchAllThreatInfos() {
        List<ThreatInfo> threatInfoList = new ArrayList<>();
        String selectQuery = "select * from " + TABLE_THREAT_INFO;
        try {
            if (!mDb.isOpen()) {
                return threatInfoList;
            }

            // Rows come back in the table's natural order. An exception while reading stops the
            // loop and returns the list built so far, and a closed database gives an empty list.
            try (Cursor cursor = mDb.rawQuery(selectQuery, null)) {
                if (cursor != null && cursor.moveToFirst()) {

                    do {
                        ThreatInfo threat = getThreatFromCursor(cursor);
                        threatInfoList.add(threat);
                    } while (cursor.moveToNext());

                }
            }
        } catch (Exception e) {
            Log.e(TAG, TAG, e);
        }

        return threatInfoList;
    }

    /**
     * Returns the row with the smallest id, which is the oldest stored request. It returns null
     * when the table is empty, the database is closed or decoding fails. SELECT * gives columns in
     * create order, so indexes 0 to 4 are id, url, body, timestamp and http_method.
     */
    public synchronized HttpRequest getRequest() {
        HttpRequest request = null;
        if (mDb.isOpen()) {
            try (Cursor c = mDb.rawQuery(
                    "SELECT  * FROM " + TABLE_REQUESTS + " WHERE ID = (SELECT MIN(ID) FROM " + TABLE_REQUESTS + ");", null)) {
                if (c != null && c.moveToFirst()) {
                    String url = decrypt(c.getString(1));
                    String body = decrypt(c.getString(2));
                    request = new HttpRequest(c.getInt(0), url, body, c.getLong(3), c.getInt(4));
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return request;
    }

    /**
     * Returns every stored request in ascending id order. A row that fails to decrypt or parse is
     * logged and skipped, so the remaining rows are still returned. An empty table gives an empty
     * list.
     */
    public synchronized List<HttpRequest> getRequests() {
        List<HttpRequest> requests = new ArrayList<>();
        try (Cursor c = mDb.rawQuery(
                "SELECT * FROM " + TABLE_REQUESTS + " ORDER BY id ASC", null)) {
            if (c != null && c.moveToFirst()) {
                do {
                    try {
                        String url = decrypt(c.getString(1));
                        String body = decrypt(c.getString(2));
                        requests.add(new HttpRequest(Integer.parseInt(c.getString(0)),
                                url, body, c.getLong(3), c.getInt(4)));
                    } catch (Exception e) {
                        Log.d("Log", e.toString());
                    }

                } while (c.moveToNext());
            }
        }

        return requests;
    }

    /**
     * Looks up one request by id with an explicit column list, which fixes the indexes read below.
     * It returns null if no row matches, the database is closed or decoding fails.
     */
    public synchronized HttpRequest getRequest(int id) {
        HttpRequest request = null;
        if (mDb.isOpen()) {
            try (Cursor cursor = mDb.query(TABLE_REQUESTS, new String[]{KEY_ID, KEY_URL, KEY_BODY,
                            KEY_TIMESTAMP, KEY_HTTP_METHOD}, KEY_ID + "=?",
                    new String[]{String.valueOf(id)}, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {

                    String url = decrypt(cursor.getString(1));
                    String body = decrypt(cursor.getString(2));
                    request = new HttpRequest(Integer.parseInt(cursor.getString(0)),
                            url, body, cursor.getLong(3),
                            cursor.getInt(4));
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return request;
    }

    /**
     * Counts by running the full select and taking the cursor's row count; returns 0 when the
     * database is closed.
     */
    public synchronized int getRequestsCount() {
        int count = 0;
        if (mDb.isOpen()) {
            String countQuery = "SELECT  * FROM " + TABLE_REQUESTS;
            try (Cursor cursor = mDb.rawQuery(countQuery, null)) {
                count = cursor.getCount();
            }
        }
        return count;
    }

    // update existing threatInfo
    public synchronized void updateThreatInfoItem(ThreatInfo threatInfo) {
        try {
            String info = threatInfo.getThreatInfo();
            Log.d(TAG, "synchronise updateThreatInfoItem ThreatInfo plaintext:" + info);
            info = encrypt(info);
            String threatClass = threatInfo.getThreatClass();

            threatClass = encrypt(threatClass);
            // The hash is recomputed as SHA-1 of the plain name followed by the plain info. The
            // info is read again from the object because info now holds ciphertext. For example,
            // name "A" and info "B" hash the string "AB". Only a row whose stored hash equals this
            // digest is updated, and nothing changes when none matches.
            String nameAndInfo = threatInfo.getThreatName() + threatInfo.getThreatInfo();
            String threatHash = Utility.shaHashing(nameAndInfo, SHAMode.SHA1);
            String threatName = threatInfo.getThreatName();
            Log.d(TAG, "synchronise updateThreatInfoItem threatHash tobe updated:" + threatHash) ;

            // The hash column is left out of these values, so the matched row keeps its hash.
            ContentValues values = new ContentValues();
            values.put(THREAT_CLASS, threatClass);
            values.put(THREAT_INFO, info);
            values.put(THREAT_PACKAGE, threatInfo.getThreatPackage());
            values.put(THREAT_NAME, threatName);
            values.put(ACTIVE, threatInfo.isActive());
            values.put(REMARK, threatInfo.getRemark());
            Log.d(TAG, "synchronise updateThreatInfoItem tobe synchronise status:" +
                threatInfo.isSynchronised()) ;
            values.put(SYNCHRONISED, threatInfo.isSynchronised());

            // update row
            if (mDb.isOpen()) {
                mDb.update(TABLE_THREAT_INFO, values, THREAT_HASH + " = ?", new String[]{threatHash});
            }
        } catch (Exception e) {
            Log.e(TAG, TAG, e);
        }
    }

    /**
     * Deletes by threat name rather than hash, so every row sharing that name is removed. It
     * returns the number of rows deleted, or 0 for a null item or a closed database.
     */
    public synchronized int deleteThreatInfo(ThreatInfo item) {
        int result = 0;
        if (item != null && mDb.isOpen()) {
            result = mDb.delete(TABLE_THREAT_INFO, THREAT_NAME + " = ?",
                    new String[]{item.getThreatName()});
        }
        return result;
    }

    /**
     * Removes the row whose id matches. An object built without an id carries 0, which matches no
     * row because SQLite assigns ids from 1.
     */
    public synchronized int deleteRequest(HttpRequest httpRequest) {
        int result = 0;
        if (httpRequest != null && mDb.isOpen()) {
            result = mDb.delete(TABLE_REQUESTS, KEY_ID + " = ?",
                    new String[]{String.valueOf(httpRequest.getId())});
        }
        return result;
    }

    /**
     * Trims sub-logs inside the newest main log. Among '---SUB-LOG START---' rows after the last
     * '---LOG START---' row, it deletes from the first such marker up to, but not including, the
     * fourth-newest one, which keeps the four newest sub-logs. Example: markers at ids 11, 15, 20,
     * 30, 41 and 50 give the range 11 to 19, so 20 onward stay. With four or fewer markers the two
     * bounds are equal and nothing is deleted.
     */
    public synchronized void pruneSubLogs() {
        long start = System.nanoTime();
        try {
            Log.d(TAG, "pruning sub logs start (nanoseconds): " + start);
            if (mDb.isOpen()) {
                mDb.execSQL("delete from logs where id >= (select min(id) from (" +
                        "select id from logs where id > (select max(id) from logs where log like '---LOG START---') " +
                        "and log like '---SUB-LOG START---' order by id asc limit 1" +
                        ")) and id < (select min(id) from (" +
                        "select id from logs where id > (select max(id) from logs where log like '---LOG START---') " +
                        "and log like '---SUB-LOG START---' order by id desc limit 4" +
                        "))");
            }
        } catch (Exception e) {
            Log.e(TAG, TAG, e);
        }
        // Dividing the nanosecond difference by a double 1e9 gives fractional seconds; for
        // example, 2500000 ns logs 0.0025.
        long end = System.nanoTime();
        Log.d(TAG, "pruning sub logs stop (nanoseconds): " + end);
        Log.d(TAG, "pruning sub logs duration: (seconds): " + (end - start) / 1_000_000_000.0);
    }

    /**
     * Keeps the ten newest main logs by deleting every row whose id is below the tenth-newest
     * '---LOG START---' row. Example: markers at ids 10, 20 and so on up to 120 give the cutoff
     * 30, so rows 1 to 29 go. With ten or fewer markers the cutoff is the oldest marker, and with
     * none the comparison against NULL deletes nothing.
     */
    public synchronized void pruneMainLogs() {
        long start = System.nanoTime();
        try {
            Log.d(TAG, "pruning main logs start (nanoseconds): " + start);
            if (mDb.isOpen()) {
                mDb.execSQL("delete from logs where id < (select min(id) from (" +
                        "select id from logs where log = '---LOG START---' " +
                        "order by id desc limit 10" +
                        "))");
            }
        } catch (Exception e) {
            Log.e(TAG, TAG, e);
        }
        long end = System.nanoTime();
        Log.d(TAG, "pruning main logs stop (nanoseconds): " + end);
        Log.d(TAG, "pruning main logs duration: (seconds): " + (end - start) / 1_000_000_000.0);
    }
}
