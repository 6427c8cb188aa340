package com.caldefen.android.internal.vguard.appcontrol;

import android.content.Context;

import com.caldefen.android.internal.vguard.util.Config;
import com.caldefen.android.internal.vguard.util.Log;
import com.caldefen.android.internal.vguard.util.TemplateEngine;
import com.caldefen.android.vguard.VGDialogManager;
import com.caldefen.android.vguard.VGDialogMessage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import lombok.SneakyThrows;

import org.apache.http.message.BasicNameValuePair;

/**
 * This class takes care of date and time checks.
 */
public class DateTimeLimits {
    /**
     * Tag passed to every Log call in this class.
     */
    private static final String TAG = "DateTimeLimits";

    private final boolean mTimeLimits;
    private final int mTimeLimitsBegin;
    private final int mTimeLimitsEnd;
    private final String mTimeZone;
    private String mExpiryDate;
    private final Context mCtx;

    /**
     * Creates the limits from the values set on the given builder.
     */
    private DateTimeLimits(Builder builder) {
        this.mTimeLimitsBegin = builder.timeLimitsBegin;
        this.mTimeLimitsEnd = builder.timeLimitsEnd;
        this.mTimeLimits = builder.timeLimits;
        this.mExpiryDate = builder.expiryDate;
        this.mTimeZone = builder.timeZone;
        this.mCtx = builder.ctx;
    }

    /**
     * @see Object#equals(Object)
     */
    @Override
    public boolean equals(Object o) {
        // The expiry date and time zone are compared after trimming, so values that differ only in
        // surrounding whitespace count as equal.
        DateTimeLimits other = (DateTimeLimits) o;
        if (other.isTimeLimits() == this.mTimeLimits && other.getExpiryDate().trim().equals(this.mExpiryDate.trim()) && other.getTimeLimitsBegin() == this.mTimeLimitsBegin && other.getTimeLimitsEnd() == this.mTimeLimitsEnd && other.getTimeZone().trim().equals(this.mTimeZone.trim())) {
            return true;
        }

        return false;
    }

    /**
     * @return the mExpiryDate
     */
    public String getExpiryDate() {
        return mExpiryDate;
    }

    /**
     * @return the mTimeLimitsBegin
     */
    public int getTimeLimitsBegin() {
        return mTimeLimitsBegin;
    }

    /**
     * @return the mTimeLimitsEnd
     */
    public int getTimeLimitsEnd() {
        return mTimeLimitsEnd;
    }

    /**
     * @return the mTimeZone
     */
    public String getTimeZone() {
        return mTimeZone;
    }

    /**
     * Check to see if the app is expired. If yes, a dialog message informing the
     * end user is set. The expiry date is expected in the "yyyy-MM-dd HH:mm:ss"
     * format.
     *
     * @return True if this app is expired, false otherwise.
     */
    @SneakyThrows
    public boolean isExpired() throws ParseException {
        boolean result = false;

        // A null or empty expiry date turns the expiry check off and the result stays false.
        if (mExpiryDate != null && mExpiryDate.length() > 0) {
                Log.i(TAG, "app expiry date: " + mExpiryDate);

                // Trimming is stored back in the field, so later calls, equals() and the dialog
                // text all see the trimmed value.
                mExpiryDate = mExpiryDate.trim();
                // Locale.ENGLISH keeps parsing independent of the device locale. The date is read
                // in the device's default time zone.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                        Locale.ENGLISH);
                Date dateExpiry = sdf.parse(mExpiryDate);
                Calendar calendar = Calendar.getInstance();
                Date dateNow = calendar.getTime();
                // Strictly after: at exactly the expiry second the app is not yet expired.
                if (dateNow.after(dateExpiry)) {
                    result = true;

                    List<BasicNameValuePair> pairs = new ArrayList<>();
                    // Fills the ${expiry_date} placeholder of the configured message with the
                    // trimmed date string.
                    BasicNameValuePair pair1 = new BasicNameValuePair("${expiry_date}", mExpiryDate);
                    pairs.add(pair1);
                    String msg_date_time = TemplateEngine.getInstance().format(Config.msgExpiryDateExceeded, pairs);

                    VGDialogMessage dialogMessage = new VGDialogMessage(mCtx, 5, Config.titleExpiryDate, msg_date_time, Config.btnQuit);
                    VGDialogManager.getInstance().setDialogMessage(dialogMessage);
                    VGDialogManager.getInstance().setStatus(Config.appCtx, "immediate", true);
                } else {
                    result = false;
                }
        }
        // This status is reported on every call, whether or not the app expired or the check ran.
        VGDialogManager.getInstance().setStatus(mCtx, "date_time_expired", true);
        return result;
    }

    /**
     * @return the mTimeLimits
     */
    public boolean isTimeLimits() {
        return mTimeLimits;
    }

    /**
     * @see #convertLocalTimeToTimeZoneTime(String)
     * @return True if the current date and time is within the time limits, false
     *         otherwise. The date that will be used here is the system date of the
     *         android system.
     */
    public boolean isWithinTimeLimitOfTimeZone() {
        boolean result = false;

        if (mTimeLimits) {
            // mTimeZone goes to TimeZone.getTimeZone, which falls back to GMT for an unknown id.
            Calendar cTimeZoneTime = convertLocalTimeToTimeZoneTime(mTimeZone);

            TimeZone tz = TimeZone.getTimeZone(mTimeZone);
            String timeZoneDisplayShort = tz.getDisplayName(true, TimeZone.SHORT);

            int currentHour = cTimeZoneTime.get(Calendar.HOUR_OF_DAY);
            int timeLimitsEndNormalized = mTimeLimitsEnd;

            Log.i(TAG, "time limits begin: " + mTimeLimitsBegin);
            Log.i(TAG, "time limits end: " + mTimeLimitsEnd);
            Log.i(TAG, "time zone display: " + timeZoneDisplayShort);

            // When end is not after begin, the range runs past midnight. Begin 22 and end 1 give
            // an end of 25. Hour 0 becomes 24 and is inside; hour 2 becomes 26 and is outside.
            // Equal begin and end, including the builder default of 0 and 0, allow the whole day.
            if (timeLimitsEndNormalized <= mTimeLimitsBegin) {
                timeLimitsEndNormalized += 24;// handle ranges that wrap past
                                              // midnight, ex: 10pm to 1am.
                if (currentHour < mTimeLimitsBegin) {
                    currentHour += 24;// cater for hours after midnight.
                }
            }

            if (currentHour >= mTimeLimitsBegin && currentHour < timeLimitsEndNormalized) {
                Log.i(TAG, "app is within time limit");
                result = true;
            } else {
                result = false;
                List<BasicNameValuePair> pairs = new ArrayList<>();
                // The dialog shows the configured end hour, not the normalized value above 23.
                String startTime = String.format(Locale.ENGLISH, "%02d:00", mTimeLimitsBegin);// append zeros. ex: 6hrs shows as 06:00
                String endTime = String.format(Locale.ENGLISH, "%02d:00", mTimeLimitsEnd);// append zeros. ex: 15hrs shows as 15:00

                BasicNameValuePair pair1 = new BasicNameValuePair("${start_time}", startTime);
                BasicNameValuePair pair2 = new BasicNameValuePair("${end_time}", endTime);
                pairs.add(pair1);
                pairs.add(pair2);

                String msg_date_time = TemplateEngine.getInstance().format(Config.msgTimeLimitOutOfBounds, pairs);

                VGDialogMessage dialogMessage = new VGDialogMessage(mCtx, 5, Config.titleTimeLimit, msg_date_time, Config.btnQuit);
                VGDialogManager.getInstance().setDialogMessage(dialogMessage);
                VGDialogManager.getInstance().setStatus(Config.appCtx, "immediate", true);
                Log.e(TAG, "app is not within time limit");
            }

        } else {
            // With time limits switched off, every hour is allowed and no dialog is set.
            result = true;
        }

        // As in isExpired(), the status is reported whether or not the check ran.
        VGDialogManager.getInstance().setStatus(mCtx, "date_time_time_zone", true);
        return result;
    }

    /**
     * Converts the current local time to a specific time zone.
     * @param timezone The id of the target time zone.
     * @return The converted calendar object.
     */
    private Calendar convertLocalTimeToTimeZoneTime(String timezone) {
        Calendar cLocalTime = Calendar.getInstance();
        TimeZone tzLocalSystem = cLocalTime.getTimeZone();
        TimeZone tzForeignSystem = TimeZone.getTimeZone(timezone);
        cLocalTime.setTimeZone(tzLocalSystem);

        // Local DST is tested after the raw shift, on the shifted instant.
        cLocalTime.add(Calendar.MILLISECOND, (tzLocalSystem.getRawOffset() * -1));
        if (tzLocalSystem.inDaylightTime(cLocalTime.getTime())) {
            cLocalTime.add(Calendar.MILLISECOND,
                    (cLocalTime.getTimeZone().getDSTSavings() * -1));
        }
        cLocalTime.add(Calendar.MILLISECOND, tzForeignSystem.getRawOffset());
        // Target DST is tested on the instant already shifted to the target's standard time.
        if (tzForeignSystem.inDaylightTime(cLocalTime.getTime())) {
            cLocalTime.add(Calendar.MILLISECOND, tzForeignSystem.getDSTSavings());
        }

        return cLocalTime;
    }

    /**
     * The Builder of the DateTimeLimits class.
     */
    public static class Builder {
        /**
         * Defaults: an empty expiry date, time limits off and 0 to 0 hours, which the wrap rule
         * treats as the whole day.
         */
        private String expiryDate = "";
        private boolean timeLimits;
        private int timeLimitsBegin = 0;
        private int timeLimitsEnd = 0;
        private String timeZone = "";
        private final Context ctx;

        public Builder(Context context) {
            ctx = context;
        }

        /**
         * Builds the DateTimeLimits object.
         *
         * @return The DateTimeLimits object.
         */
        public DateTimeLimits build() {
            return new DateTimeLimits(this);
        }

        public Builder expiryDate(String expiryDate) {
            this.expiryDate = expiryDate;
            return this;
        }

        public Builder timeLimits(boolean timeLimits) {
            this.timeLimits = timeLimits;
            return this;
        }

        public Builder timeLimitsBegin(int timeLimitsBegin) {
            this.timeLimitsBegin = timeLimitsBegin;
            return this;
        }

        public Builder timeLimitsEnd(int timeLimitsEnd) {
            this.timeLimitsEnd = timeLimitsEnd;
            return this;
        }

        public Builder timeZone(String timeZone) {
            this.timeZone = timeZone;
            return this;
        }
    }

}
