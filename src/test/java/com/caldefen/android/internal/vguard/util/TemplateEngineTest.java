/*
 * Checks TemplateEngine.format, which replaces placeholders using name-value pairs whose names
 * include the ${ } braces. ${expiry_date} takes a "yyyy-MM-dd HH:mm:ss" value and prints its date
 * part, or reformats it with a pattern written after a space. ${current_datetime pattern} prints
 * the current time in that pattern. Values it cannot parse, and names it does not handle, leave
 * the placeholder text untouched.
 */
package com.caldefen.android.internal.vguard.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TemplateEngineTest {

    /**
     * Collects the varargs into the list that format takes; calling with no pairs gives an empty
     * list.
     */
    private static String format(String template, NameValuePair... vars) {
        return TemplateEngine.getInstance().format(template, Arrays.asList(vars));
    }

    @Test
    public void placeholdersAreFilled() {
        // A placeholder that appears twice is replaced at each occurrence.
        assertEquals("Use the app between 06:00 and 15:00 (06:00-15:00)",
                format("Use the app between ${start_time} and ${end_time} (${start_time}-${end_time})",
                        new BasicNameValuePair("${start_time}", "06:00"), new BasicNameValuePair("${end_time}", "15:00")));
        // With no pattern only the date part is kept, so "2024-03-01 10:20:30" gives "2024-03-01".
        assertEquals("Expired on 2024-03-01",
                format("Expired on ${expiry_date}", new BasicNameValuePair("${expiry_date}", "2024-03-01 10:20:30")));
        // Pattern "dd MMM yyyy" with English month names turns the same value into "01 Mar 2024".
        assertEquals("Expired on 01 Mar 2024",
                format("Expired on ${expiry_date dd MMM yyyy}", new BasicNameValuePair("${expiry_date}", "2024-03-01 10:20:30")));

        // Dates taken before and after the call bracket it, so the test still passes if midnight
        // falls during the call.
        String before = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(new Date());
        String now = format("Now: ${current_datetime yyyyMMdd}");
        String after = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(new Date());
        assertTrue(now, now.equals("Now: " + before) || now.equals("Now: " + after));
    }

    @Test
    public void unknownOrUnparsableInputIsLeftAsItIs() {
        // "1 March 2024" does not match the expected input layout, so the placeholder stays as
        // written.
        assertEquals("Expired on ${expiry_date}",
                format("Expired on ${expiry_date}", new BasicNameValuePair("${expiry_date}", "1 March 2024")));
        assertEquals("Expired on ${expiry_date}", format("Expired on ${expiry_date}"));
        // ${name} is left as it is even when a pair supplies it; only the names the engine handles
        // are replaced.
        assertEquals("Hello ${name}", format("Hello ${name}", new BasicNameValuePair("${name}", "x")));
    }
}
