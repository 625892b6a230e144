/*
 * Time helpers built on SimpleDateFormat with the device's default time zone and locale:
 * elapsed-time checks, unit conversion, date parsing and formatting, and hour-of-day checks. The
 * constructor ignores its context. getDayName and formatDate take seconds, while isWithin and the
 * parse methods work in milliseconds.
 */
package app.ads;

import android.content.Context;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class DateUtils {
    public DateUtils(Context context) {}
    /**
     * timeStamp is in millis. A future timestamp gives a negative elapsed time and so returns
     * true; an unknown unit gives a window of 0.
     */
    public boolean isWithin(long timeStamp, int time, String unit) {
        long timeElapsed = System.currentTimeMillis() - timeStamp;
        long timeInMilliSeconds = toMillis(time, unit);
        return timeElapsed <= timeInMilliSeconds;
    }
    public String getCurrentDate() {
        Date date = new Date();
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
    /**
     * getCurrentHour uses the 1-24 clock, so midnight is 24 and 0 never occurs; night is 1-4 or
     * 19-24.
     */
    public boolean isNightHours() {
        int hours = getCurrentHour();
        return (hours >= 0 && hours <= 4 || hours >= 19 && hours <= 24);
    }
    /**
     * Late covers 1-8 or 18-24 on the same 1-24 clock.
     */
    public boolean isLateHours() {
        int hours = getCurrentHour();
        return (hours >= 0 && hours <= 8 || hours >= 18 && hours <= 24);
    }
    /**
     * Units are case-insensitive; unknown units give 0 and a year counts as 365 days. The 7L
     * literal makes the week product long, so 2 semanas is 1,209,600,000 ms without int overflow.
     */
    public long toMillis(int time, String unit) {
        long millis = 0;
        if(unit.equalsIgnoreCase("mins")){
            millis = TimeUnit.MINUTES.toMillis(time);
        } else if(unit.equalsIgnoreCase("hrs")){
            millis = TimeUnit.HOURS.toMillis(time);
        } else if(unit.equalsIgnoreCase("dias")){
            millis = TimeUnit.DAYS.toMillis(time);
        } else if(unit.equalsIgnoreCase("semanas")){
            // Number of weeks * number of days in
            // the week (7) * number of hours in the day (24)
            // * number of minutes in the hour (60) * number of seconds in the minute (60) * number
            // of milliseconds in a second (1000)
            millis = time * 7L * 24 * 60 * 60 * 1000L;
        } else if(unit.equalsIgnoreCase("years")){
            millis = time * 365L * 24 * 60 * 60 * 1000L;
        }
        return millis;
    }
    /**
     * Gives local midnight of the date. SimpleDateFormat.parse reads only a leading match, so
     * trailing text after the date is accepted; a non-matching string throws ParseException.
     */
    public long parseIsoDate(String dateIso) throws ParseException {
        SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date parsed = sourceFormat.parse(dateIso);
        return parsed.getTime();
    }
    /**
     * Takes seconds and returns the weekday name in the default locale.
     */
    public String getDayName(Long timeStamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE"); //format the date as "dia de la semana"
        return sdf.format(new java.util.Date(timeStamp*1000)); //format the timestamp
    }
    public int getCurrentHour() {
        Date date = new Date(System.currentTimeMillis());
        // Pattern "k" gives hours 1-24; hour stays -1 only if the formatted text fails to parse.
        DateFormat dfm = new SimpleDateFormat("k");
        int hour = -1;
        try {
            hour = Integer.parseInt(dfm.format(date));
        } catch(NumberFormatException e) {
        }
        return hour;
    }
    /**
     * Day-month-year order; a parse failure returns 0, which can't be told apart from the epoch.
     */
    public long parseDateMillis(String dateIso) {
        try {
            SimpleDateFormat sourceFormat = new SimpleDateFormat("dd-MM-yyyy");
            Date parsed = sourceFormat.parse(dateIso);
            return parsed.getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
    /**
     * Takes seconds and writes the same dd-MM-yyyy pattern that parseDateMillis reads, so
     * formatDate(parseDateMillis(s) / 1000) gives back s.
     */
    public String formatDate(long timeStamp) {
        Date date = new Date(timeStamp*1000);
        return new SimpleDateFormat("dd-MM-yyyy")
                .format(date);
    }
}
