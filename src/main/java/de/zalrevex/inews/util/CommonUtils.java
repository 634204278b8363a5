/*
 * Null-or-empty checks, a sleep that keeps the interrupt, and an xsd:dateTime parser: a regex
 * splits the text, then a strict SimpleDateFormat parses the base part.
 */
package de.zalrevex.inews.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtils {

    // xsd:dateTime: date and time, optional fractional seconds, optional zone (Z or +hh:mm)
    private static final Pattern XSD_DATE_TIME =
            Pattern.compile("(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2})(\\.\\d+)?(Z|[+-]\\d{2}:?\\d{2})?");

    public static boolean isEmpty(String s) {
        // Only null and "" count as empty; "  " does not.
        return s == null || s.length() == 0;
    }

    public static boolean notEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean notEmpty(Collection<?> c) {
        return c != null && !c.isEmpty();
    }

    public static void tryToSleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, so callers further up still see the interruption; the
            // sleep ends early.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Parses an xsd:dateTime such as 2026-12-17T06:00:00Z, 2026-12-17T06:00:00.250+01:00 or
     * 2026-12-17T06:00:00 (no zone: the device's zone). Null when it does not parse.
     */
    public static Date getXsdDateTime2Date(String s) {
        if (s == null)
            return null;
        // Trimming allows surrounding blanks; matches() requires the whole rest to fit the
        // pattern.
        Matcher m = XSD_DATE_TIME.matcher(s.trim());
        if (!m.matches())
            return null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        // Strict parsing rejects values the regex lets through, such as month 13, which ends in
        // null.
        sdf.setLenient(false);
        String zone = m.group(3);
        if (zone == null)
            sdf.setTimeZone(TimeZone.getDefault());
        else if (zone.equals("Z"))
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        else
            sdf.setTimeZone(TimeZone.getTimeZone("GMT" + zone));
        try {
            long time = sdf.parse(m.group(1)).getTime();
            if (m.group(2) != null)
                time += Math.round(Double.parseDouble("0" + m.group(2)) * 1000);
            return new Date(time);
        } catch (ParseException e) {
            return null;
        }
    }
}
