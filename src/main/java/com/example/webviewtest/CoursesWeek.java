/*
 * Keeps a one-week window over a shared course list, plus the courses that fall inside it, for the
 * calendar page to read as JSON. The constructor snaps start back to the Monday on or before the
 * given date and sets end to the following Sunday. update then rebuilds the week list, the
 * saturday flag and the two dd/MM labels. moveToNext and moveToPrev shift both bounds by a week
 * and must finish with update, because the filtered list is only recomputed there.
 */
package com.example.webviewtest;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class CoursesWeek {

    List<Course> courses;
    boolean saturday;
    Calendar start, end;
    LinkedList<Course> week;
    String startDateStr, endDateStr;

    public CoursesWeek(List<Course> courses, Date start) {
        this.courses = courses;
        this.start = Calendar.getInstance();
        this.end = Calendar.getInstance();
        this.start.setTime(start);
        // Skipping findStart on a Monday matters: its do-while always steps back at least one day,
        // so it would land a week early.
        if (this.start.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY)
            this.findStart();
        this.findEnd();
        this.update();
    }

    public void update() {
        Log.i("New Start is", this.start.getTime().toString());
        Log.i("New End is", this.end.getTime().toString());
        this.week = new LinkedList<>();
        this.saturday = false;
        for (Course c : courses) {
            // Both bounds are strict and keep the time of day of the starting date, so a course
            // that begins exactly at start is left out.
            if (c.start.before(this.end.getTime()) && c.start.after(this.start.getTime())){
                this.week.add(c);
                if (c.dayInWeek == 6)
                    this.saturday = true;
            }
        }
        this.startDateStr = monthDayToString(start.getTime());
        // The label ends on Friday (start plus 4 days), or on Saturday (plus 5) when a Saturday
        // course was found.
        int daysToAdd = this.saturday? 5 : 4;
        Calendar tempCal = Calendar.getInstance();
        tempCal.setTime(this.start.getTime());
        tempCal.add(Calendar.DATE, daysToAdd);
        this.endDateStr = monthDayToString(tempCal.getTime());
    }

    public void findEnd() {
        end.setTime(this.start.getTime());
        // Starting from a Monday, this loop adds six days; end keeps start's time of day.
        do {
            end.add(Calendar.DAY_OF_MONTH, 1);
        } while (end.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY);
    }

    public void findStart() {
        do {
            start.add(Calendar.DAY_OF_MONTH, -1);
        } while (start.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY);
    }

    public void moveToNext() {
        // Sunday plus one day is the next Monday, so findStart is not needed here.
        this.start.setTime(this.end.getTime());
        this.start.add(Calendar.DAY_OF_MONTH, 1);
        this.findEnd();
        this.update();
    }

    public void moveToPrev() {
        // The day before Monday is Sunday, and findStart then walks back six days to that week's
        // Monday.
        this.end.setTime(this.start.getTime());
        this.end.add(Calendar.DAY_OF_MONTH, -1);
        this.findStart();
        this.update();
    }

    public String monthDayToString(Date date) {
        SimpleDateFormat df = new SimpleDateFormat("dd'/'MM", Locale.FRENCH);
        df.setTimeZone(TimeZone.getDefault());
        return df.format(date);
    }
}
