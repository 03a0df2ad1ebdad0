/*
 * Converts time values between text, milliseconds, day counts and time zones. Parsers accept
 * strings with a unit or fraction attached, keeping the part before a space or a '.'. The SH
 * helpers turn a day count from a fixed base date into "yyyy:MM:dd" text and a millisecond
 * duration into "HH:mm:ss" text. Most methods catch failures, log them through FileWrite and
 * return null, 0 or the input text instead of throwing.
 */
package com.cc.ccdtdiagapp.utilities.others;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class TimeUtility {
    /**
     * Millisecond sizes of time units; DAY comes to 86,400,000, within int range.
     */
    private static final int SECOND = 1000;
    private static final int MINUTE = 60 * SECOND;
    private static final int HOUR = 60 * MINUTE;
    private static final int DAY = 24 * HOUR;

    public static long TimeToLong(String ClockTime_HRMI) {
        // Uses the text after the last space, or the whole string when there is none, and needs
        // "H:M" there. "Time 07:30" gives 7*3600 + 30*60 = 27,000 s, returned as 27,000,000 ms;
        // any seconds part is ignored.
        String[] parts = ClockTime_HRMI.substring(ClockTime_HRMI.lastIndexOf(" ") + 1, ClockTime_HRMI.length()).split(":");
        String Hour = parts[0];
        String Minute = parts[1];
        long secondhour = (Integer.parseInt(Hour) * 3600);
        long secondMin = (Integer.parseInt(Minute) * 60);
        long seconds = (secondhour + secondMin);
        return seconds * 1000;
    }

    public static String timeFromZone(long timeFromMcu, String timeZone) {
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(timeFromMcu);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        sdf.setCalendar(cal);
        // setTimeZone changes the formatter's calendar, so it must follow setCalendar, which would
        // otherwise bring back cal's default zone.
        sdf.setTimeZone(TimeZone.getTimeZone(timeZone));
        return sdf.format(cal.getTime());
    }

    /**
     * Parses the number before the last space, so "1500 ms" gives 1500; text without a space, or
     * with a non-numeric first part, gives 0.
     */
    public static long StringMilliSecondsToLong(String timeInString) {
        int i = timeInString.lastIndexOf(" ");
        if (i >= 0) {
            try {
                return Long.parseLong(timeInString.substring(0, i));
            } catch (Exception e) {
                FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());

                return 0;
            }
        }
        return 0;
    }

    /**
     * Reads inputTime as HH:mm in inputZone and prints the same instant as HH:mm in requiredZone,
     * e.g. "10:00" from "UTC" to "GMT+05:30" gives "15:30". Unknown zone IDs fall back to GMT, and
     * a parse error returns null.
     */
    public static String SelectedZoneTimeToUTCTime(String inputTime, String inputZone, String requiredZone) {
        try {
            /* Date/time pattern of input date */
            DateFormat df = new SimpleDateFormat("HH:mm");
            /* Date/time pattern of desired output date */
            DateFormat outputformat = new SimpleDateFormat("HH:mm");
            Date date = null;
            String output = null;
            /* Converting the input String to Date */
            df.setTimeZone(TimeZone.getTimeZone(inputZone));
            date = df.parse(inputTime);
            /* Converting the date thus obtained to the required time zone */
            outputformat.setTimeZone(TimeZone.getTimeZone(requiredZone));
            output = outputformat.format(Objects.requireNonNull(date));
            return output;
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
            return null;
        }
    }

    public static String SelectedZoneDateandTimeToUTCTime(String inputTime, String inputZone, String requiredZone) {
        try {
            /* Date/time pattern of input date */
            DateFormat df = new SimpleDateFormat("yyyy:MM:dd:HH:mm:ss");
            /* Date/time pattern of desired output date */
            DateFormat outputformat = new SimpleDateFormat("yyyy:MM:dd:HH:mm:ss.SSS");
            Date date = null;
            String output = null;
            /* Converting the input String to Date */
            String timezone;
            // A null input zone is read as UTC.
            if (inputZone == null) {
                timezone = "UTC";
            } else {
                timezone = inputZone;
            }
            df.setTimeZone(TimeZone.getTimeZone(timezone));
            date = df.parse(inputTime);
            /* Converting the date thus obtained to the required time zone */
            df.format(date);
            // The output pattern adds milliseconds, which are always "000" here because the input
            // pattern stops at seconds.
            outputformat.setTimeZone(TimeZone.getTimeZone(requiredZone));
            output = outputformat.format(date);
            return output;
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
            return null;
        }
    }

    /**
     * Integer division truncates toward zero, so dates 36 hours apart give 1, and a d2 earlier
     * than d1 gives a negative count.
     */
    public static int daysBetween(Date d1, Date d2) {
        return (int) ((d2.getTime() - d1.getTime()) / (1000 * 60 * 60 * 24));
    }

    /**
     * timeMs is a day count and UTCepoch a millisecond time of day, both as text with a fractional
     * part. The result is the base date plus that many days, followed by ":HH:mm:ss UTC". Both
     * strings need a '.', since otherwise indexOf returns -1, substring throws and null is
     * returned.
     */
    public static String setDateandTimeSH(String timeMs, String UTCepoch) {
        try {
            timeMs = timeMs.substring(0, timeMs.indexOf("."));
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd");
            // The base date is parsed and shifted in the default time zone.
            Date date = new SimpleDateFormat("yyyy:MM:dd").parse("1984:01:01");
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.add(Calendar.DATE, Integer.valueOf(timeMs));
            Date date1 = calendar.getTime();
            String dateString = sdf.format(date1);
            String a;
            long duration = (Long.parseLong(UTCepoch.substring(0, UTCepoch.indexOf("."))));
            // Hours are not wrapped at 24, while minutes and seconds are the remainders, e.g.
            // 3,725,000 ms gives "01:02:05".
            String v = (String.format("%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(duration),
                    TimeUnit.MILLISECONDS.toMinutes(duration) -
                            TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration)),
                    TimeUnit.MILLISECONDS.toSeconds(duration) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))));
            a = dateString + ":" + v + " UTC";
            return a;
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
            return null;
        }
    }

    /**
     * Returns the text before the first space, e.g. "30 sec" gives "30"; with no space,
     * substring(0, -1) throws StringIndexOutOfBoundsException, which is not caught here.
     */
    public static String removeSecUnit(String a) {
        String s = "";
        s = s + a.substring(0, a.indexOf(" "));
        return s;
    }

    public static String timeInDaysSH(String inDays) {
        String outDays = null;
        try {
            inDays = inDays.substring(0, inDays.indexOf("."));
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd");
            Date date = new SimpleDateFormat("yyyy:MM:dd").parse("1984:01:01");
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.add(Calendar.DATE, Integer.valueOf(inDays));
            Date date1 = calendar.getTime();
            outDays = sdf.format(date1);
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
            // On failure the input is returned, already cut at the '.' if that step succeeded,
            // e.g. "abc.0" gives "abc".
            outDays = inDays;
        }
        return outDays;
    }

    /**
     * Formats a millisecond count given as text with a fraction as HH:mm:ss, e.g. "90000000.0"
     * gives "25:00:00"; on failure it returns the input, as timeInDaysSH does.
     */
    public static String timeinMsSH(String timeMs) {
        String TimeInMs = null;
        try {
            timeMs = timeMs.substring(0, timeMs.indexOf("."));
            long duration = Long.parseLong(timeMs);
            TimeInMs = String.format("%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(duration),
                    TimeUnit.MILLISECONDS.toMinutes(duration) -
                            TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration)),
                    TimeUnit.MILLISECONDS.toSeconds(duration) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)));
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
            TimeInMs = timeMs;
        }
        return TimeInMs;
    }
}
