/*
 * Fetches, stores and parses the timetable for a list of group ids. The constructor only reads
 * preferences (week count, line display, colour) and fixes today's date. update must run before
 * getCoursesWeek or findCourseByUid, since it fills courses. update downloads the iCalendar text
 * on a worker thread through loadCourses, falls back to the copy saved in preferences if that
 * fails, then always runs parseIcal. The raw lines live in edtBrut and the parsed list in courses,
 * and these steps share both.
 */
package com.example.webviewtest;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

public class UCACalendar {

    /**
     * Group ids, joined with commas into the resources parameter of the download link.
     */
    List<Integer> groups;
    /**
     * Raw calendar lines, one per entry; loadCourses or restoreSavedEdt writes them and parseIcal
     * reads them.
     */
    List<String> edtBrut;
    LinkedList<Course> courses;
    Date currentWeekDate;
    public CssParameters customCss;
    CoursesWeek week;
    /**
     * Built on first request and reused afterwards, so week moves made through it persist.
     */
    private CoursesWeek currentWeek = null;
    int nbWeeks;
    SharedPreferences preferences;
    Context mContext;

    public String link = "";
    public UCACalendar(Context context, List<Integer> grps) {
        this.groups = grps;
        this.mContext = context;

        // Special Format for the date
        DateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        this.currentWeekDate = new Date();
        try {
            // Formatting and reparsing with a day-only pattern drops the time of day, so 14:37
            // today becomes 00:00 today in local time.
            this.currentWeekDate = format.parse(format.format(this.currentWeekDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // retrieving user preferences and saving them to new class attributes
        preferences = PreferenceManager.getDefaultSharedPreferences(this.mContext);
        nbWeeks = preferences.getInt("number_of_weeks", 5);
        String pickedColor = null;
        if (preferences.getBoolean("customize", false))
            pickedColor = String.format("#%06X", (0xFFFFFF & preferences.getInt("color_picker_main", 0)));
        // Places are always shown; only lines follows a preference.
        customCss = new CssParameters(preferences.getBoolean("lines", true), true, pickedColor);

    }

    public void loadCourses() throws Exception {
        String strGroups = "";
        // Each id gets a trailing comma, so [12, 34] gives 12,34, and the substring below removes
        // the last comma. With an empty list, that substring throws, and update handles this like
        // a failed download.
        for(int val: this.groups) {
            strGroups += Integer.toString(val) + ",";
        }

        // Generating the calendar download link
        link = preferences.getString("edt_server", "https://edt.uca.fr")
                + "/jsp/custom/modules/plannings/anonymous_cal.jsp?resources="
                + strGroups.substring(0, strGroups.length()-1) //remove comma
                + "&nbWeeks=" + Integer.toString(nbWeeks)
                + "&calType=ical&projectId=" + buildProjectId();
        Log.i("EDTLINK", link);
        URL icalLink = new URL(link);

        // openStream blocks on the network, which is why update runs this method off the calling
        // thread.
        BufferedReader in = new BufferedReader(new InputStreamReader(icalLink.openStream())); // get calendar from the created link
        String s;

        edtBrut = new LinkedList<>();
        try {
            while ((s = in.readLine()) != null) {
                edtBrut.add(s);
            }
        } finally {
            in.close();
        }

        // The raw lines are saved as a JSON array under edtbrut so that restoreSavedEdt can
        // rebuild them when offline.
        preferences.edit().putString("edtbrut", new Gson().toJson(edtBrut)).apply();

        Log.i("EMPLOIDUTEMPS",  edtBrut.toString()); // prints calendar
    }



    /**
     * Reads one integer from res_server plus /res/projectId, a separate network call made while
     * the link is built. Any failure, including an empty reply or non-numeric text, leaves res at
     * 0. That 0 falls back to the last stored projectId, or 1 if none was ever stored. A fetched
     * non-zero id is stored for next time, and a remote value of 0 counts as a failure.
     */
    private int buildProjectId(){
        int res = 0;
        try {
            URL url = new URL(preferences.getString("res_server", "https://schedule-host.example") + "/res/projectId");

            try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()))) {
                res = Integer.parseInt(in.readLine());
            }
        } catch (Exception ignored) { }
        // fall back to the last known project id when the remote one is unavailable
        if (res == 0) res = preferences.getInt("projectId", 1);
        else preferences.edit().putInt("projectId", res).apply();
        Log.i("PROJ ID", String.valueOf(res));
        return res;
    }

    /**
     * The default is a calendar with no events, so when nothing has been saved, parseIcal produces
     * an empty course list.
     */
    private void restoreSavedEdt() {
        String saved_edt_brut = preferences.getString("edtbrut", "[\"BEGIN:VCALENDAR\",\"METHOD:PUBLISH\",\"PRODID:-//ADE/version 6.0\",\"VERSION:2.0\",\"CALSCALE:GREGORIAN\",\"END:VCALENDAR\"]");
        Type listType = new TypeToken<List<String>>(){}.getType();
        edtBrut = new Gson().fromJson(saved_edt_brut, listType);
    }

    /**
     * Walks the lines once; each BEGIN:VEVENT starts an inner loop that reads fields until
     * END:VEVENT and then builds one Course. The substring offsets equal the prefix lengths:
     * SUMMARY: is 8, LOCATION: 9, DESCRIPTION: 12, DTSTART: 8, DTEND: 6. Input that ends inside an
     * event makes next throw. A missing DTSTART or DTEND leaves an empty string that Course cannot
     * parse. Either exception stops parsing, and the courses built so far stay in the list.
     */
    public void parseIcal() throws ParseException, NullPointerException {
        courses = new LinkedList<>();
        Iterator<String> calIter = edtBrut.iterator();
        String line;

        while (calIter.hasNext()) {
            line = calIter.next();
            if (line.startsWith("BEGIN:VEVENT")){
                String name="", description="", start="", end="", place="", uid="";
                while (!line.startsWith("END:VEVENT")) {
                    line = calIter.next();
                    if (line.startsWith("SUMMARY:")) {
                        name = line.substring(8);
                        continue;
                    }
                    if (line.startsWith("LOCATION:")) {
                        // Escaped commas are unescaped, so Amphi A\,Bât 2 becomes Amphi A, Bât 2.
                        place = line.substring(9).replaceAll(Pattern.quote("\\,"), ", ");
                        continue;
                    }
                    if (line.startsWith("DESCRIPTION:")) {
                        description = line.substring(12);
                        // folded continuation lines start with a space; the line after them holds the UID
                        while ((line = calIter.next()).startsWith(" "))
                            description += line.substring(1);
                        uid = line.substring(4);
                        continue;
                    }
                    if (line.startsWith("DTSTART:")) {
                        start = line.substring(8);
                        continue;
                    }
                    if (line.startsWith("DTEND:")) {
                        end = line.substring(6);
                        continue;
                    }
                }

                Course c = new Course(uid, name, start, end, place, description);

                courses.add(c);
            }
        }
    }

    /**
     * Runs the work on a new thread and joins it, so the caller still blocks, but the network call
     * happens outside the caller's thread, as Android requires when the caller is the main thread.
     * parseIcal sits in finally so it runs after either a fresh download or the restored copy.
     */
    public void update(){
        Thread up = new Thread(new Runnable() {
            public void run() {
                try {
                    loadCourses();
                } catch (Exception e) {
                    restoreSavedEdt();
                } finally {
                    try {
                        parseIcal();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        up.start();
        try {
            up.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * The week is built from the courses list present at the first call; a later parseIcal assigns
     * a new list, which this cached week does not refer to.
     */
    public CoursesWeek getCoursesWeek(){
        if(currentWeek == null)
            currentWeek = new CoursesWeek(this.courses, this.currentWeekDate);
        return currentWeek;
    }

    /**
     * Scans every course and keeps the last match; returns null when no uid matches.
     */
    public Course findCourseByUid(String uid){
        Course res = null;
        for(Course c: this.courses)
            if(c.uid.equals(uid))
                res = c;
        return res;
    }
}
