/*
 * Turns one calendar event's UTC timestamps into a Course that holds both Date values and local
 * clock fields. The constructor parses start and end with parseDate, then derives hour, minute and
 * weekday in the device's default time zone. A ParseException from either timestamp aborts
 * construction.
 */
package com.example.webviewtest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Course {

    public String uid;
    public String name;
    public String place;
    public Date start, end;
    public String description;

    public int startHour, startMinute;
    public int endHour, endMinute;
    public int dayInWeek;



    public Course(String uid, String name, String start, String end, String place, String description) throws ParseException {
        this.uid = uid;
        this.name = name;
        this.place = place;
        this.description = description;

        this.start = parseDate(start);
        this.end = parseDate(end);

        this.startHour = getRealHour(this.start);
        this.startMinute = this.start.getMinutes();
        this.endHour = getRealHour(this.end);
        this.endMinute = this.end.getMinutes();
        // getDay counts from 0 for Sunday to 6 for Saturday; CoursesWeek checks for 6 to detect
        // Saturday classes.
        this.dayInWeek = this.start.getDay();
    }

    /**
     * Expects the compact UTC form: a value ending in T083000Z reads as 08:30 UTC, and any other
     * shape throws ParseException.
     */
    public Date parseDate(String toParse) throws ParseException {
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.parse(toParse);
    }

    /**
     * Formats only the hour field in the default zone, so 08:30 UTC gives 9 on a device at UTC+1;
     * getMinutes and getDay in the constructor also use the default zone.
     */
    public int getRealHour(Date date) {
        SimpleDateFormat df = new SimpleDateFormat("HH", Locale.FRENCH);
        df.setTimeZone(TimeZone.getDefault());
        return Integer.parseInt(df.format(date));
    }
    /**
     * Gives a label such as 09h30 - 11h00 in the default time zone.
     */
    public String getTimeSlotString() {
        SimpleDateFormat shf = new SimpleDateFormat("HH'h'mm", Locale.FRENCH);
        shf.setTimeZone(TimeZone.getDefault());
        String startString = shf.format(start);
        String endString = shf.format(end);

        return startString + " - " + endString;
    }
}
