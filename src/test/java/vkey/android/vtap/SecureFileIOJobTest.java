/*
 * Runs the app's SecureFileIOTest twice against the Robolectric application and compares, in
 * order, the "[securefileIO]" log lines that start with a fixed set of prefixes. The first pass
 * logs "total Record:0" and then "Query count:5". The second pass sees the five records the first
 * one left, logs one delete timing for each, and queries five again, so the two passes must run in
 * this order within one test.
 */
package vkey.android.vtap;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SecureFileIOJobTest {

    private static List<String> securefileioLogs() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("[securefileIO]")) {
            if (item.msg.startsWith("testFile() ") || item.msg.startsWith("testData() ") || item.msg.startsWith("total Record")
                    || item.msg.startsWith("Query count") || item.msg.startsWith("total Time(Delete"))
                messages.add(item.msg.replaceAll("\\):\\d+$", ")"));
        }
        // Clears the captured log, so the second pass is compared only against its own lines.
        ShadowLog.clear();
        return messages;
    }

    @Test
    public void roundTripsSucceedAndTheSecondPassReplacesTheFiveContacts() {
        String message = "Quick brown fox jumps over the lazy dog. 1234567890 some_one@somewhere.com";
        new SecureFileIOTest().testSecureFileIO(null, RuntimeEnvironment.getApplication());
        assertEquals(List.of("testData() SUCCESS", "testFile() SUCCESS", "testFile() input: " + message,
                "testFile() decryptedString: " + message, "total Record:0", "Query count:5"), securefileioLogs());

        new SecureFileIOTest().testSecureFileIO(null, RuntimeEnvironment.getApplication());
        assertEquals(List.of("testData() SUCCESS", "testFile() SUCCESS", "testFile() input: " + message,
                "testFile() decryptedString: " + message, "total Record:5", "total Time(Delete#1)", "total Time(Delete#2)",
                "total Time(Delete#3)", "total Time(Delete#4)", "total Time(Delete#5)", "Query count:5"), securefileioLogs());
    }
}
