/*
 * Converts a Gregorian date given as "y-m-d" text into a Julian Day Number (JDN), and from that
 * into Julian, normalized Gregorian and Iranian (solar Hijri) dates and a weekday. It also runs a
 * lunar-month search driven by computed new-moon times. setGregorianDate is the only entry point:
 * it stores the JDN field, and each JDNTo* method reads that field and writes its own calendar
 * fields. The Iranian step relies on IranianCalendar to fill the shared march and leap fields. The
 * lunar step reads the Julian fields, so JDNToJulian must run before JDNToIslamic.
 */
package org.torlelor.android.util;

public class DateConverter {
    private int juYear, juMonth, juDay;
    private int gYear, gMonth, gDay;
    private int irYear, irMonth, irDay;

    /**
     * Day count that links all the calendars; the constructor and setGregorianDate set it before
     * any conversion reads it.
     */
    private int JDN;

    /**
     * Day of March, in gYear, on which Iranian year irYear begins; IranianCalendar writes it.
     */
    private int march;
    /**
     * Position of irYear in its 33-year cycle, 0 to 4, from IranianCalendar; JDNToIranian reads 1
     * as the previous Iranian year ending with a 30-day twelfth month.
     */
    private int leap;

    public DateConverter(String date) {
        // The text must hold at least three dash-separated integers, for example "2000-1-1"; fewer
        // parts throw ArrayIndexOutOfBoundsException and non-numeric parts throw
        // NumberFormatException.
        String n[] = date.split("-");
        setGregorianDate( Integer.parseInt(n[0]), Integer.parseInt(n[1]), Integer.parseInt(n[2]) );
    }

    /**
     * Get Iranian date as "yyyy/m/d" string.
     */
    public String getIranianDate() {
        return irYear + "/" + irMonth + "/" + irDay;
    }

    /**
     * Get gregorian date as "yyyy-m-d" string.
     */
    public String getGregorianDate() {
        return gYear + "-" + gMonth + "-" + gDay;
    }

    /**
     * Get Julian date as "yyyy-m-d" string.
     */
    public String getJulianDate() {
        return juYear + "-" + juMonth + "-" + juDay;
    }

    /**
     * Get current week day string.
     */
    public String getWeekDayStr() {
        String wdays[] = { "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday" };
        // JDN % 7 gives 0 for Monday; for example, 2000-01-01 has JDN 2451545, and 2451545 % 7 = 5
        // selects "Saturday".
        return wdays[getDayOfWeek()];
    }

    @Override
    public String toString() {
        return getWeekDayStr() + ", Gregorian:[" + getGregorianDate() + "], Julian:[" + getJulianDate() + "], Iranian:[" + getIranianDate() + "]";
    }

    /**
     * Get current week day id.
     */
    public int getDayOfWeek() {
        return JDN % 7;
    }

    public void setGregorianDate(int y, int m, int d) {
        gYear = y;
        gMonth = m;
        gDay = d;
        // The JDN must be set before the conversions run, because each one reads the field instead
        // of taking arguments.
        JDN = gregorianDateToJDN(y, m, d);
        JDNToIranian();
        JDNToJulian();
        // Rebuilding the Gregorian fields from the JDN normalizes out-of-range input, because the
        // day term in the JDN formula is linear; 2021-2-30 comes back as 2021-3-2.
        JDNToGregorian();
        // Must follow JDNToJulian, because its first estimate is built from juYear, juMonth and
        // juDay.
        JDNToIslamic();
    }

    private void IranianCalendar() {
        // Finds whether the Iranian year is leap and the day of March
        // on which it begins, using the break points of the 33-year rule.

        // Iranian years starting the 33-year rule.
        int Breaks[] = {-61, 9, 38, 199, 426, 686, 756, 818, 1111, 1181, 1210
                , 1635, 2060, 2097, 2192, 2262, 2324, 2394, 2456, 3178};
        int leapJ, leapG, jp, jm, jump;
        // Holds the number of break points and bounds the loop; it is not a year.
        int iYear = Breaks.length;

        gYear = irYear + 621;
        leapJ = -14;
        jp = Breaks[0];

        // Finding the last break point before this year, counting the leap days on the way.
        int j = 1;
        // Each break point at or before irYear adds the leap days of the whole interval that ends
        // there: 8 per full 33 years plus one per 4 leftover years. When the loop stops, jp is the
        // last such break, and jump is the length of the interval that holds irYear.
        do {
            jm = Breaks[j];
            jump = jm - jp;
            if (irYear >= jm) {
                leapJ = leapJ + (jump / 33) * 8 + ((jump % 33) / 4);
                jp = jm;
            }
        } while (++j < iYear && irYear >= jm);

        // Leap days from the last break point up to this year,
        // using the pattern of leap years in 33-year cycles.
        int n = irYear - jp;
        leapJ = leapJ + (n / 33) * 8 + ((n % 33 + 3) / 4);
        // In an interval whose length is 4 more than a multiple of 33, the year exactly 4 before
        // its end gets one more leap day.
        if ( ((jump % 33) == 4) && ((jump - n) == 4) ) {
            leapJ++;
        }

        // Counts Gregorian leap days: one every 4 years, minus 3 of every 4 century years. The
        // difference from leapJ places the Iranian new year's day within March.
        leapG = gYear / 4 - ((gYear / 100 + 1) * 3) / 4 - 150;
        march = leapJ + 20 - leapG;

        // Position of this year in its 33-year cycle.
        if (jump - n < 6) {
            // In the last five years before the next break, n is measured again so that the end of
            // the interval follows the 33-year pattern.
            n = n - jump + ((jump + 4) / 33) * 33;
        }
        // In Java, -1 % 4 is -1, which happens when (n + 1) % 33 is 0; the branch below maps that
        // case to 4.
        leap = ((n + 1) % 33 - 1) % 4;
        if (leap == -1) {
            leap = 4;
        }

    }

    private void JDNToIranian() {
        JDNToGregorian();
        // This guess is right only on or after the Iranian new year in gYear; earlier dates
        // decrement irYear below.
        irYear = gYear - 621;
        IranianCalendar();
        // JDN of day 1 of month 1 of irYear, which is March `march` of gYear.
        int farvardin = gregorianDateToJDN(gYear, 3, march);

        if (JDN >= farvardin) {
            if (JDN <= farvardin + 185) {
                // The first six months have 31 days, so offsets 0 to 185 stay here; offset 40
                // gives month 40/31+1 = 2, day 40%31+1 = 10.
                irMonth = ((JDN - farvardin) / 31) + 1;
                irDay = ((JDN - farvardin) % 31) + 1;
                return;
            } else {
                // An offset of 186 or more becomes a 0-based count of days from day 1 of month 7.
                irDay = (JDN - (farvardin + 186));
            }
        } else {
            --irYear;
            // Dates before the new year belong to the previous year. Adding 179 counts from that
            // year's month 7, day 1, with a 29-day twelfth month: the day before the new year
            // gives 178, which is month 12, day 29, and leap == 1 turns it into day 30.
            int npm = (JDN - farvardin) + 179;
            if (leap == 1) {
                ++npm;
            }
            irDay = npm;
        }

        // Months 7 to 12 are handled as 30-day months; a count of 0 gives 7/1, 29 gives 7/30 and
        // 30 gives 8/1.
        irMonth = irDay / 30 + 7;
        irDay = (irDay % 30) + 1;
    }

    private void JDNToJulian() {
        int i, j;
        // The 100100-year offset keeps the operands positive, so integer division acts as floor.
        // Internal years begin in March, with 1461 days per 4 years and 153 days per 5 months. JDN
        // 2451545 gives Julian 1999-12-19.
        i = 4 * JDN + 139361631;
        j = ((i % 1461) / 4) * 5 + 308;
        juDay = ((j % 153) / 5) + 1;
        juMonth = ((j / 153) % 12) + 1;
        // (8 - month)/6 is 1 only for January and February, which belong to the next calendar year
        // in the March-based count.
        juYear = (i / 1461) - 100100 + ((8 - juMonth) / 6);
    }

    private int gregorianDateToJDN(int y, int m, int d) {
        // Local value, not the field: it is -1 only for January and February (-7/6 and -6/6),
        // which moves them into the previous March-based year.
        int leap = (m - 8) / 6;
        // Tracing 2000-1-1: 102099*1461/4 = 37291659, plus 306 for the month, plus 1 for the day,
        // minus 34840408 gives 2451558. The century term subtracts 765 and then 752 is added,
        // giving 2451545.
        return (y + leap + 100100) * 1461 / 4 + (((m + 9) % 12) * 153 + 2) / 5 + d - 34840408 - ((y + 100100 + leap) / 100) * 3 / 4 + 752;
    }

    private void JDNToGregorian() {
        int first = JDN * 4 + 139361631;
        // Gregorian correction in quarter days, added before the Julian arithmetic; for JDN
        // 2451545 it is 52, or 13 days, and the result is 2000-1-1.
        int second = (JDN * 4 + 183187720) / 146097 * 3 / 4 * 4 - 3908;
        int third = first + second;
        int fourth = ((third % 1461) / 4) * 5 + 308;
        gDay = ((fourth % 153) / 5) + 1;
        gMonth = ((fourth / 153) % 12) + 1;
        gYear = (third / 1461) - 100100 + ((8 - gMonth) / 6);
    }

    private void JDNToIslamic() {
        double jd;

        // Odd Julian months are rounded down to the even month below.
        int month = (juMonth % 2 == 0) ? juMonth : (juMonth - 1);
        // Rough count of lunations since 1900, using 12.3685 lunations per year.
        long islMonths = (long) Math.floor(
                (juYear + month / 12.0 + juDay / 365.0F - 1900) * 12.3685 + 0.6
        );
        // Step back until the visible new moon on or before this day is found.
        do {
            jd = visibility(islMonths);
            // After the loop exits, islMonths is one below the lunation whose visibility day was
            // accepted.
            islMonths--;
        } while ( jd > JDN - 0.5 );

        // Adding 1 undoes the extra decrement from the loop; subtracting 1048 shifts the base
        // before the count is split into 12-month years and a month from 1 to 12.
        islMonths = islMonths - 1048 + 1;
        long islYear = islMonths / 12;
        int islMonth = (int) (islMonths % 12) + 1;
        int sign = islMonths < 0 ? -1 : (islMonths == 0 ? 0 : 1);

        // Whole days from the accepted visibility day to this JDN; the 0.5 accounts for Julian
        // days starting at noon.
        double islDay = Math.floor(
                JDN - jd + 0.5
        );
    }

    private double visibility(long monthLuna) {

        double jd = tmoonphase(monthLuna, 0);
        double result = jd;
        // Julian days start at noon, so a fraction of 0.5 or less means the new moon falls between
        // noon and midnight, and the next day is counted.
        double leftTime = result - (long) Math.floor(result);
        if (leftTime <= 0.5) {
            result = jd + 1;
        } else {
            // Hours after midnight plus 3; the result moves to the next day when it exceeds 6,
            // that is when the fraction exceeds 0.625. A fraction of 0.6 gives 5.4 and keeps jd,
            // while 0.7 gives 7.8 and returns jd+1.
            leftTime =(leftTime - 0.5) * 24 + 3;
            result = (leftTime > 6 ? jd + 1: jd);
        }

        return result;
    }

    private double tmoonphase(long k, int fromNewMoon) {
        /* Time in Julian centuries. */
        double interTime = fromNewMoon / 4.0;
        // k counts lunations from the 1900 epoch, and fromNewMoon adds quarter lunations (0 new, 1
        // first quarter, 2 full, 3 last quarter). Dividing by 1236.85 lunations per century gives
        // t.
        double t = (k + interTime) / 1236.85;
        double t2 = t * t;
        double t3 = t2 * t;

        // Mean phase time as a Julian date: the epoch plus 29.53058868 days per mean lunation,
        // with small polynomial and sine corrections.
        double jd = 2415020.75933 + 29.53058868 * (k + interTime)
                - 0.0001178 * t2
                - 0.00000015 * t3
                + 0.00033 * Math.sin((166.56 + 132.87 * t - 0.009173 * t2) * 0.0174532925199433);

        // 0.0174532925199433 converts degrees to radians; moonDist below uses twice that factor,
        // which doubles its argument.
        double sunAnomaly = (359.2242 + 29.10535608 * (k + interTime) - 0.0000333 * t2 - 0.00000347 * t3) * 0.0174532925199433;

        double moonAnomaly = (306.0253 + 385.81691806 * (k + interTime) + 0.0107306 * t2
                + 0.00001236 * t3) * 0.0174532925199433;

        double moonDist = (21.2964 + 390.67050646 * (k + interTime) - 0.0016528 * t2 - 0.00000239 * t3) * 0.0349065850398866;

        switch (fromNewMoon) {
            case 0: // New Moon
            // The full moon uses the same periodic terms as the new moon.
            case 2:
                double zr = 0.1734 - 0.000393 * t;
                double c1 = zr * Math.sin(sunAnomaly)
                        + Math.sin(2 * sunAnomaly) * 0.0021
                        - Math.sin(moonAnomaly) * 0.4068
                        + Math.sin(2 * moonAnomaly) * 0.0161
                        - Math.sin(3 * moonAnomaly) * 0.0004
                        + Math.sin(moonDist) * 0.0104
                        - Math.sin(sunAnomaly + moonAnomaly) * 0.0051
                        - Math.sin(sunAnomaly - moonAnomaly) * 0.0074
                        + Math.sin(moonDist + sunAnomaly) * 0.0004
                        - Math.sin(moonDist - sunAnomaly) * 0.0004
                        - Math.sin(moonDist + moonAnomaly) * 0.0006
                        + Math.sin(moonDist - moonAnomaly) * 0.0010
                        + Math.sin(sunAnomaly + 2 * moonAnomaly) * 0.0005;
                // The last term is a quadratic in minutes, turned into days by dividing by 1440.
                return jd + c1 - (0.41 + 1.2053 * t + 0.4992 * t2) / 1440;
            case 1: // First or last quarter
            case 3:
                zr = 0.1721 - 0.0004 * t;
                c1 =  zr * Math.sin(sunAnomaly)
                        + Math.sin(2 * sunAnomaly) * 0.0021
                        - Math.sin(moonAnomaly) * 0.6280
                        + Math.sin(2 * moonAnomaly) * 0.0089
                        - Math.sin(3 * moonAnomaly) * 0.0004
                        + Math.sin(moonDist) * 0.0079
                        - Math.sin(sunAnomaly + moonAnomaly) * 0.0119
                        - Math.sin(sunAnomaly - moonAnomaly) * 0.0047
                        + Math.sin(moonDist + sunAnomaly) * 0.0003
                        - Math.sin(moonDist - sunAnomaly) * 0.0004
                        - Math.sin(moonDist + moonAnomaly) * 0.0006
                        + Math.sin(moonDist - moonAnomaly) * 0.0021
                        + Math.sin(sunAnomaly + 2 * moonAnomaly) * 0.0003
                        + Math.sin(sunAnomaly - 2 * moonAnomaly) * 0.0004
                        - Math.sin(2 * sunAnomaly + moonAnomaly) * 0.0003;
                // First quarter adds, and last quarter subtracts, the same constant and cosine
                // terms.
                if (fromNewMoon == 1) {
                    c1 = c1
                            + 0.0028
                            - Math.cos(sunAnomaly) * 0.0004
                            + Math.cos(moonAnomaly) * 0.0003;
                } else {
                    c1 = c1
                            - 0.0028
                            + Math.cos(sunAnomaly) * 0.0004
                            - Math.cos(moonAnomaly) * 0.0003;
                }
                return jd + c1 - (0.41 + 1.2053 * t + 0.4992 * t2) / 1440;
            default:
                break;
        }

        // Any phase value other than 0 to 3 returns 0.
        return 0;
    }

}
