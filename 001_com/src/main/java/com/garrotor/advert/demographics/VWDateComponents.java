package com.garrotor.advert.demographics;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.VisibleForTesting;

import com.garrotor.advert.R;
import com.garrotor.advert.VerveLog;

import java.util.Calendar;

import static java.util.Calendar.DAY_OF_MONTH;
import static java.util.Calendar.MONTH;
import static java.util.Calendar.YEAR;

/**
 * Represents a birth date with only the month and year, or just the year as components.
 */
@SuppressLint("WrongConstant")
public class VWDateComponents {

    private final Calendar calendar;
    private boolean invalid = false;

    /**
     * Constructs the date component with valid year and month
     * @param context the context
     * @param year the year
     * @param month the month
     */
    public VWDateComponents(final Context context, final int year, final int month) {
        // -999 means no day was given, so the last day of the month is used.
        this(context, year, month, -999);
    }

    /**
     * Constructs the date component with only a valid year
     * @param context the context
     * @param year the year
     */
    public VWDateComponents(final Context context, final int year) throws IllegalArgumentException {
        this(context, year, -999, -999);
    }

    /**
     * Constructs the date component with valid year, month and day.
     * <p>The year is constrained between 1900 and current year.
     * The month is constrained between 1 [Jan] and 12 [Dec]</p>
     * <p><strong>NOTE:</strong> if <code>month==-999</code>, <code>December</code> is assumed.
     * If <code>day==-999</code>, the last day of the month is assumed.</p>
     * @param context the context
     * @param year the year
     * @param month the 1-based month
     * @param day the 1-based day
     */
    public VWDateComponents(final Context context, final int year, final int month, final int day) {
        calendar = newCalendar();

        // -- Set Year
        if (year < 1900 || year > calendar.get(YEAR)) {
            // An invalid year stops construction here; computeAgeInYears then returns -1 whatever
            // the calendar holds.
            invalid = true;
            VerveLog.error(context.getString(R.string.error_demographics_invalidYear, year, String.valueOf(calendar.get(YEAR))));
            return;
        }
        // Start from the first day so that changing year and month does not roll over
        calendar.set(DAY_OF_MONTH, 1);
        calendar.set(YEAR, year);

        // -- Set the month
        final int calMonth;
        // With year only, the date becomes 31 December. The computed age is then the lowest
        // possible: until the last day of the year it is the year difference minus one.
        if (month == -999) { // Default to 12 (December)
            calMonth = 12;
        } else if (month < 1 || month > 12) {
            invalid = true;
            VerveLog.error(context.getString(R.string.error_demographics_invalidMonth,  month));
            calMonth = month;
        } else {
            calMonth = month;
        }
        // Calendar months are 0-based, hence the minus one.
        calendar.set(MONTH, calMonth - 1);

        // -- Set the day
        final int calDay;
        if (day == -999) { // default to current month's max. day
            // Uses the month just set, so February gives 28 or 29 depending on the year.
            calDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        } else if (day == 29 && (calendar.get(MONTH) == Calendar.FEBRUARY && calendar.getMaximum(DAY_OF_MONTH) == 28)) {
            invalid = true;
            VerveLog.error(context.getString(R.string.error_demographics_invalidDay, day, calMonth));
            return;
        } else if (day < 1 || day > calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            invalid = true;
            VerveLog.error(context.getString(R.string.error_demographics_invalidDay, day, calMonth));
            return;
        } else {
            calDay = day;
        }
        calendar.set(DAY_OF_MONTH, calDay);
    }

    /**
     * Computes the age from the instance's date compared to the
     * current time.
     *
     * @return year age
     */
    int computeAgeInYears() {
        if (invalid) {
            // -1 maps to VWAgeRange.UNKNOWN.
            return -1;
        }
        final Calendar now = newCalendar();

        int age = now.get(YEAR) - calendar.get(YEAR);
        int nowMonth = now.get(MONTH);
        int dateMonth = calendar.get(MONTH);

        // Year difference, less one if this year's birthday is still ahead. Born 15 March: on 14
        // March the age drops by one, on 15 March it does not.
        if (dateMonth > nowMonth) {
            age--;
        } else if (nowMonth == dateMonth) {
            int nowDay = now.get(DAY_OF_MONTH);
            int dateDay = calendar.get(DAY_OF_MONTH);

            if (dateDay > nowDay) {
                age--;
            }
        }

        return age;
    }

    @VisibleForTesting
    Calendar newCalendar() {
        return Calendar.getInstance();
    }

}
