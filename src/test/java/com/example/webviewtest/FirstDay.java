/*
 * Walks the first-run path on Robolectric against a StubServer on a free loopback port. Both
 * server preferences are aimed at that server before any activity starts. Each screen is built
 * from the intent the previous one started: MainActivity to the groups page, then, once two groups
 * are saved, to a fresh MainActivity. That second screen's first-run dialog, message, this week
 * and next week are printed. The first course of this week is then opened in the details dialog.
 */
package com.example.webviewtest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;

import server.StubServer;

/**
 * The start command (see README): a user's first day on a fresh install, against the stub server.
 * Each page is driven only as its script would, through the Natif bridge found on its WebView;
 * what the user would see is printed. It asserts nothing and is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstDay {

    /**
     * Indexed by each course's dayInWeek, so 0 is Sunday and 1 Monday; a value outside 0..6 makes
     * printWeek throw ArrayIndexOutOfBoundsException.
     */
    static final String[] DAYS = {"dim.", "lun.", "mar.", "mer.", "jeu.", "ven.", "sam."};

    @Test
    public void run() throws Exception {
        // Port 0 lets the system choose a free port, which address() then reports, so nothing here
        // depends on a fixed port being free.
        StubServer server = new StubServer(0, Paths.get("stubs/data"));
        // commit() writes synchronously, so both addresses are stored before MainActivity's
        // onCreate reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("edt_server", server.address()).putString("res_server", server.address()).commit();

        // On a fresh install no groups are saved, so MainActivity starts the groups screen;
        // getNextStartedActivity takes that intent off the queue.
        Activity main = Robolectric.setupActivity(MainActivity.class);
        Intent next = shadowOf(main).getNextStartedActivity();
        // Building from the captured intent keeps its firstrun extra, which makes the groups
        // screen show the explanation dialog that dialogText reads next.
        Activity groups = Robolectric.buildActivity(GroupsActivity.class, next).setup().get();
        System.out.println("\n== " + next.getComponent().getShortClassName() + " (firstrun) : " + dialogText());
        WebGroupsInterface groupsPage = (WebGroupsInterface) natif(groups, R.id.webview_groups);
        System.out.println("Groupes listés : " + groupsPage.getGroupsHTML().replace("<br>", "\n"));
        // The groups go in as the text of a JSON array of ids, the same text that ends up in
        // groups_list.
        groupsPage.saveGroups("[8501,8502]");
        System.out.println("saveGroups([8501,8502]) -> " + ShadowToast.getTextOfLatestToast());

        // saveGroups starts MainActivity; building it from that intent gives a timetable screen
        // that now finds saved groups.
        Activity timetable = Robolectric.buildActivity(MainActivity.class,
                shadowOf(groups).getNextStartedActivity()).setup().get();
        System.out.println("\n== MainActivity : " + dialogText());
        WebEdtInterface page = (WebEdtInterface) natif(timetable, R.id.webview);
        System.out.println("getMessage() : " + page.getMessage());
        // This week's JSON is kept because its first course is opened after the page has moved to
        // the next week; if this week has no course, get(0) throws IndexOutOfBoundsException.
        JsonObject week = printWeek(page);
        page.setWeekToNext();
        printWeek(page);

        page.showPopup(week.getAsJsonArray("week").get(0).getAsJsonObject().get("uid").getAsString());
        AlertDialog details = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        System.out.println("\nDétails :");
        for (int id : new int[] {R.id.dialog_details_name, R.id.dialog_details_time, R.id.dialog_details_place,
                R.id.dialog_details_infos})
            System.out.println("  " + ((TextView) details.findViewById(id)).getText());
        server.stop();
    }

    static Object natif(Activity activity, int webviewId) {
        return shadowOf((WebView) activity.findViewById(webviewId)).getJavascriptInterface("Natif");
    }

    /**
     * Reads whatever AlertDialog was shown last, so it must run right after the screen that shows
     * the dialog is set up.
     */
    static String dialogText() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        return shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage();
    }

    /**
     * Prints one line per course. For example, dayInWeek 1 with 8:00 to 10:15 prints "lun. 08h00 -
     * 10h15" followed by the name and, in brackets, the place.
     */
    static JsonObject printWeek(WebEdtInterface page) {
        JsonObject week = JsonParser.parseString(page.getWeekCalendar()).getAsJsonObject();
        System.out.println("\nSemaine du " + week.get("startDateStr").getAsString()
                + " au " + week.get("endDateStr").getAsString());
        for (JsonElement element : week.getAsJsonArray("week")) {
            JsonObject c = element.getAsJsonObject();
            System.out.printf("  %s %02dh%02d - %02dh%02d  %s (%s)%n", DAYS[c.get("dayInWeek").getAsInt()],
                    c.get("startHour").getAsInt(), c.get("startMinute").getAsInt(), c.get("endHour").getAsInt(),
                    c.get("endMinute").getAsInt(), c.get("name").getAsString(), c.get("place").getAsString());
        }
        return week;
    }
}
