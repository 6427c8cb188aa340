/*
 * Robolectric tests for the library's cache DatabaseHandler. setUp installs a fixed customer key
 * in Config and opens the database; tearDown closes it and clears the key. Each test writes
 * through the handler's API, then reads raw columns with the column helper to see what is actually
 * stored. Where a value must be encrypted, the test decrypts it with the same key. The tests cover
 * env and log rows, pruning of main logs and sub-logs, the request queue, and threat-info rows.
 */
package com.caldefen.android.internal.vguard.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.internal.vguard.util.SHAMode;
import com.caldefen.android.internal.vguard.util.SimpleCryptoUtil;
import com.caldefen.android.internal.vguard.util.Utility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {

    // The customer key a licensed V-OS start would hand over; chosen by the test.
    private static final byte[] CUSTOMER_KEY = "0123456789abcdef0123456789abcdef".getBytes();

    private DatabaseHandler db;

    @Before
    public void setUp() {
        // Encrypted values in these tests decrypt with this key, so it is set before any write;
        // tearDown clears it so later tests do not inherit it.
        Config.customerKey = CUSTOMER_KEY;
        db = new DatabaseHandler(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        db.close();
        Config.customerKey = null;
    }

    /**
     * Reads the first column of every row of a raw query as strings, in cursor order, so tests see
     * the stored form rather than what the handler decodes.
     */
    private List<String> column(String sql) {
        List<String> values = new ArrayList<>();
        try (Cursor c = db.getReadableDatabase().rawQuery(sql, null)) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        return values;
    }

    private String decrypt(String stored) {
        // Reverses the stored form: Base64 text becomes bytes, which newDecrypt then decrypts with
        // the same customer key.
        return new String(SimpleCryptoUtil.newDecrypt(SimpleCryptoUtil.decodeBase64(stored.getBytes()), CUSTOMER_KEY));
    }

    @Test
    public void logsArePlainOrEncryptedWithTheCustomerKey() {
        db.addEnvironment();
        // Two calls still leave a single env row, as the first assertion below shows.
        db.addEnvironment();
        db.addLog("tid-1", "---LOG START---", false);
        // The last argument selects encryption: false stores the text as given, while true stores
        // encoded ciphertext that differs from it.
        db.addLog("tid-1", "Post v-os: secret", true);

        assertEquals(Arrays.asList(Utility.getDeviceModel()), column("select device from env"));
        assertEquals(Arrays.asList("tid-1", "tid-1"), column("select troubleshooting_id from logs order by id"));
        List<String> logs = column("select log from logs order by id");
        assertEquals("---LOG START---", logs.get(0));
        assertNotEquals("Post v-os: secret", logs.get(1));
        assertEquals("Post v-os: secret", decrypt(logs.get(1)));
    }

    @Test
    public void pruneMainLogsKeepsTheLastTenMainLogs() {
        // Twelve runs of a marker plus one line give 24 rows. Keeping the last ten runs leaves 20,
        // starting with the marker of run 3.
        for (int i = 1; i <= 12; i++) {
            db.addLog(null, "---LOG START---", false);
            db.addLog(null, "run " + i, false);
        }
        db.pruneMainLogs();

        List<String> logs = column("select log from logs order by id");
        assertEquals(20, logs.size());
        assertEquals("---LOG START---", logs.get(0));
        assertEquals("run 3", logs.get(1));
        assertEquals("run 12", logs.get(19));
    }

    @Test
    public void pruneSubLogsKeepsThePreambleAndTheLastFourSubLogsOfTheLatestMainLog() {
        // Two main logs come first, then six sub-logs inside the latest one; only that main log's
        // sub-logs are pruned.
        db.addLog(null, "---LOG START---", false);
        db.addLog(null, "old run", false);
        db.addLog(null, "---LOG START---", false);
        db.addLog(null, "preamble", false);
        for (int i = 1; i <= 6; i++) {
            db.addLog(null, "---SUB-LOG START---", false);
            db.addLog(null, "sub " + i, false);
        }
        db.pruneSubLogs();

        // Subs 1 and 2 go. The earlier main log, the latest marker, its preamble line and the last
        // four sub-logs all stay.
        assertEquals(Arrays.asList("---LOG START---", "old run", "---LOG START---", "preamble",
                "---SUB-LOG START---", "sub 3", "---SUB-LOG START---", "sub 4",
                "---SUB-LOG START---", "sub 5", "---SUB-LOG START---", "sub 6"),
                column("select log from logs order by id"));
    }

    @Test
    public void requestQueueIsEncryptedAndServedOldestFirst() {
        db.addRequest(new HttpRequest("https://127.0.0.1/a", "{\"n\":1}", HttpRequest.HttpMethod.POST.getIndex()));
        db.addRequest(new HttpRequest("https://127.0.0.1/b", "{\"n\":2}", HttpRequest.HttpMethod.GET.getIndex()));

        assertEquals(2, db.getRequestsCount());
        // The raw url column must not hold the plain URL, which shows the queue stores it
        // encrypted.
        assertFalse(column("select url from requests").contains("https://127.0.0.1/a"));
        // The first getRequest returns a, the request added first.
        HttpRequest head = db.getRequest();
        assertEquals("https://127.0.0.1/a", head.getUrl());
        assertEquals("{\"n\":1}", head.getBody());
        assertEquals(HttpRequest.HttpMethod.POST.getIndex(), head.getHttpMethod());
        // queued just now, in epoch milliseconds
        assertTrue(Math.abs(System.currentTimeMillis() - head.getTimestamp()) < 60000);

        // deleteRequest returns the number of rows removed, 1 here. Once both are deleted,
        // getRequest on the empty queue returns null.
        assertEquals(1, db.deleteRequest(head));
        assertEquals("https://127.0.0.1/b", db.getRequest().getUrl());
        assertEquals(1, db.deleteRequest(db.getRequest()));
        assertNull(db.getRequest());
    }

    @Test
    public void threatInfoRowsAreKeyedByTheHashOfNameAndInfo() throws Exception {
        ThreatInfo threat = new ThreatInfo();
        threat.setThreatClass("6000");
        threat.setThreatName("CFO");
        threat.setThreatInfo("com.bad.app");
        // The hash is the SHA-1 of name plus info, and the second add below collides on it.
        threat.setThreatHash(Utility.shaHashing("CFO" + "com.bad.app", SHAMode.SHA1));
        threat.setActive(true);
        db.addThreatInfoItem(threat);
        // Adding the same threat twice leaves one row, since the hash keys the row.
        db.addThreatInfoItem(threat);

        assertFalse(column("select threat_info from threat_info").contains("com.bad.app"));
        List<ThreatInfo> rows = db.fetchAllThreatInfos();
        assertEquals(1, rows.size());
        assertEquals("6000", rows.get(0).getThreatClass());
        assertEquals("com.bad.app", rows.get(0).getThreatInfo());
        assertTrue(rows.get(0).isActive());
        // A newly added row starts as not synchronised.
        assertFalse(rows.get(0).isSynchronised());

        threat.setActive(false);
        threat.setSynchronised(true);
        // The update finds the row by the same hash and rewrites the active and synchronised
        // flags.
        db.updateThreatInfoItem(threat);
        ThreatInfo updated = db.fetchAllThreatInfos().get(0);
        assertFalse(updated.isActive());
        assertTrue(updated.isSynchronised());

        assertEquals(1, db.deleteThreatInfo(updated));
        assertTrue(db.fetchAllThreatInfos().isEmpty());
    }
}
