/*
 * Fills placeholders of the form ${name} in a string. A single shared instance maps three
 * placeholder names to regex versions of themselves. format first replaces every supplied
 * name/value pair whose name is in that map. It then expands each ${current_datetime ...} with the
 * current time. Only if an ${expiry_date} pair was supplied does it expand ${expiry_date ...}, by
 * parsing that pair's value and reformatting it. Text after the placeholder name is treated as a
 * SimpleDateFormat pattern, with a default when it is blank or invalid.
 */
package com.caldefen.android.internal.vguard.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;

/**
 * Provides the simple internal template engine for usage.
 */
public class TemplateEngine {

    public static final String THREATS_VAR = "${threats}";
    public static final String START_TIME_VAR = "${start_time}";
    public static final String END_TIME_VAR = "${end_time}";
    public static final String CURRENT_DATE_VAR = "${current_datetime}";
    /**
     * Not substituted directly: a pair with this name only supplies the date that ${expiry_date
     * ...} placeholders are rendered from.
     */
    public static final String EXPIRY_DATE_VAR = "${expiry_date}";

    private static final String TAG = "TemplateEngine";

    private static volatile TemplateEngine mInstance;
    /**
     * Keys are the literal placeholders and values are regexes with $, { and } escaped so
     * replaceAll matches them as text; only the three entries added in the constructor take part
     * in direct substitution.
     */
    private final HashMap<String, String> mVars = new HashMap<>();

    private TemplateEngine() {
        mVars.put(THREATS_VAR, "\\$\\{threats\\}");
        mVars.put(START_TIME_VAR, "\\$\\{start_time\\}");
        mVars.put(END_TIME_VAR, "\\$\\{end_time\\}");
    }

    /**
     * Double-checked locking; because mInstance is volatile, another thread that sees it non-null
     * also sees a fully built map.
     */
    public static TemplateEngine getInstance() {
        if (mInstance == null) {
            synchronized (TemplateEngine.class) {
                if (mInstance == null) {
                    mInstance = new TemplateEngine();
                }
            }
        }
        return mInstance;
    }

    /**
     * pattern must be non-null because trim is called on it. A blank pattern such as "  " keeps
     * defaultPattern, and a pattern that applyPattern rejects falls back to defaultPattern.
     * Locale.ENGLISH keeps month and day names in English whatever the device locale.
     */
    private String formatDate(String pattern, String defaultPattern, Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat(defaultPattern, Locale.ENGLISH);
        if (!"".equals(pattern.trim())) {
            try {
                sdf.applyPattern(pattern);
            }
            catch (IllegalArgumentException e) {
                sdf.applyPattern(defaultPattern);
            }
        }
        return sdf.format(date).intern();
    }

    public String format(final String address, List<? extends NameValuePair> vars) {
        String formattedAddress = address;
        Matcher m;
        NameValuePair expirydatePair = null;

        if (vars != null && address != null) {
            for (NameValuePair pair : vars) {
                String varName = pair.getName();
                // If several pairs carry this name, the last one in the list is the one used.
                if (EXPIRY_DATE_VAR.equals(varName)) {
                    expirydatePair = pair;
                }
                // Pairs are applied in list order, so once a placeholder has been replaced, a
                // later pair with the same name finds nothing left to replace.
                if (mVars.containsKey(varName)) {
                    // The value is quoted, so any $ or \ in it is substituted as literal text.
                    formattedAddress = formattedAddress.replaceAll(mVars.get(varName), Matcher.quoteReplacement(pair.getValue()));
                }
            }
        }

        // Group 2 is everything after optional whitespace up to the next }. For
        // example, "${current_datetime yyyyMMdd}" gives "yyyyMMdd". The default output uses HH, a
        // 24-hour clock. Each find replaces the first remaining occurrence in the updated string.
        String currentDatePattern = "\\$\\{current_datetime(\\s*)([^}]*)\\}";
        m = Pattern.compile(currentDatePattern).matcher(formattedAddress);
        // m scans the string as it was before the loop. The nth find therefore gives the pattern
        // of the nth placeholder, which is also the first one still left in the updated string
        // that replaceFirst acts on.
        while (m.find()) {
            formattedAddress = formattedAddress.replaceFirst(currentDatePattern, formatDate(m.group(2), "yyyy-MM-dd HH:mm:ss", new Date(System.currentTimeMillis())));
        }

        // Without an expiry pair, ${expiry_date ...} text stays in the output unchanged.
        if (expirydatePair != null) {
            String expiryDatePattern = "\\$\\{expiry_date(\\s*)([^}]*)\\}";
            m = Pattern.compile(expiryDatePattern).matcher(formattedAddress);
            while (m.find()) {
                String pattern = m.group(2);
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                    // The value must be in "yyyy-MM-dd HH:mm:ss" form. Every pass parses the same
                    // value, so either all placeholders are replaced or, on ParseException, none
                    // are and each failure is logged.
                    Date d = sdf.parse(expirydatePair.getValue());
                    // The default output "yyyy-MM-dd" drops the time part of the parsed value.
                    formattedAddress = formattedAddress.replaceFirst(expiryDatePattern, formatDate(pattern, "yyyy-MM-dd", d));
                }
                catch (ParseException e) {
                    Log.e(TAG, TAG, e);
                }
            }
        }
        return formattedAddress.intern();
    }
}
