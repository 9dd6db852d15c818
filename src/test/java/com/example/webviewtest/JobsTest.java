/*
 * Drives the bridges that fetch from the servers, the way the pages' scripts call them, against
 * one StubServer shared by every test and stopped after the class. Before each test both server
 * preferences are aimed back at it, because some tests redirect them to a stopped server or a
 * missing path. Most tests save groups_list and open a fresh MainActivity through openTimetable.
 * They then read its Natif bridge, checking the week JSON, dialogs, toasts, the status bar colour
 * and stored preferences. Expected dates are built from MONDAY the same way the stub builds its
 * calendar.
 */
package com.example.webviewtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreferenceCompat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jaredrummler.android.colorpicker.ColorPreferenceCompat;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.file.Paths;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.StubServer;

/** The jobs that talk to the servers, run against the stub server as the pages call the bridges. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    /**
     * Static so the single server started in startServer serves every test of the class.
     */
    static StubServer server;
    /**
     * Monday of the current week, or today if it is Monday, computed as the stub computes it, so
     * expected labels match the served weeks unless the run crosses into a new week.
     */
    static final LocalDate MONDAY = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));

    @BeforeClass
    public static void startServer() throws IOException {
        server = new StubServer(0, Paths.get("stubs/data"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointAtServer() {
        // Rewritten before every test because several tests leave edt_server or res_server
        // pointing at a stopped server or a missing path.
        prefs().edit().putString("edt_server", server.address()).putString("res_server", server.address()).commit();
    }

    @Test
    public void groupsAreListedAndSaved() throws IOException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupsActivity.class);
        GroupsActivity activity = Robolectric.buildActivity(GroupsActivity.class, intent.putExtra("firstrun", true))
                .setup().get();
        WebView page = activity.findViewById(R.id.webview_groups);
        WebGroupsInterface natif = (WebGroupsInterface) shadowOf(page).getJavascriptInterface("Natif");
        String html = natif.getGroupsHTML();
        // Each group id must sit in a checkbox value with its label right after, so the server's
        // HTML reaches the page as sent.
        assertTrue(html.contains("value=\"8502\"> L1 Informatique - Groupe 2<"));
        assertTrue(html.contains("value=\"8510\"> L1 Mathématiques<"));
        // Once the list has loaded, the page is shown and the progress bar hidden.
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());

        natif.saveGroups("[8501,8510]");
        // groups_list holds exactly the text the page passed in.
        assertEquals("[8501,8510]", prefs().getString("groups_list", ""));
        assertEquals("Groupes sauvegardés", ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // an error status still hands the page the server's text
        prefs().edit().putString("res_server", server.address() + "/absent").commit();
        // The JDK HttpServer answers a path that matches no context with its own 404 page, whose
        // text holds the code.
        assertTrue(natif.getGroupsHTML().contains("404"));
    }

    @Test
    public void timetableShowsTheSavedGroupsCurrentWeekAndWelcomesOnce() throws IOException {
        WebEdtInterface natif = openTimetable("[8501,8510]");
        WebView page = ((Activity) natif.mContext).findViewById(R.id.webview);
        // The WebView was given a packaged page whose script asks the bridge for the week.
        assertTrue(ScreensTest.loadedPage(page).contains("Natif.getWeekCalendar()"));
        AlertDialog welcome = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(natif.mContext.getString(R.string.welcome), shadowOf(welcome).getMessage().toString());
        // With no custom colour the status bar takes #1f83d3, the same colour the details dialog
        // uses behind the course name.
        assertEquals(Color.parseColor("#1f83d3"), ((Activity) natif.mContext).getWindow().getStatusBarColor());

        JsonObject week = week(natif);
        assertEquals(Arrays.asList("Algorithmique", "Programmation C", "Analyse"), names(week));
        // With no Saturday course the label runs Monday to Friday, that is MONDAY to MONDAY plus
        // 4.
        assertEquals(label(MONDAY), week.get("startDateStr").getAsString());
        assertEquals(label(MONDAY.plusDays(4)), week.get("endDateStr").getAsString());

        natif.showToast("Salut");
        assertEquals("Salut", ShadowToast.getTextOfLatestToast());
        assertEquals("Bienvenue !", natif.getMessage());

        // Opening the timetable again with the same saved state shows no new dialog, so the latest
        // one is still the welcome: it appears once.
        openTimetable("[8501,8510]");
        assertSame(welcome, ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void offlineShowsTheLastFeedOrAnEmptyWeek() throws IOException {
        List<String> online = names(week(openTimetable("[8501]")));
        // With edt_server unreachable the app falls back to the last feed it received, so the same
        // names come back.
        prefs().edit().putString("edt_server", stoppedServer()).commit();
        assertEquals(online, names(week(openTimetable("[8501]"))));

        // Removing edtbrut, the stored feed, leaves nothing to fall back on; the week is then
        // empty rather than failing.
        prefs().edit().remove("edtbrut").commit();
        assertEquals(0, names(week(openTimetable("[8501]"))).size());
    }

    @Test
    public void projectIdFallsBackToTheLastOneKnown() throws IOException {
        // The first opening stores the project id; the stub answers 404 to any other id.
        openTimetable("[8501]");
        prefs().edit().putString("res_server", stoppedServer()).remove("edtbrut").commit();
        // With res_server down and no stored feed, two courses still arrive only if the stored
        // project id is sent with the calendar request.
        assertEquals(2, names(week(openTimetable("[8501]"))).size());
    }

    @Test
    public void weeksMoveForwardAndBackWithSaturdayWideningTheLabel() {
        WebEdtInterface natif = openTimetable("[8502]");
        JsonObject week = week(natif);
        // Group 8502 has a Saturday course this week, so saturday is true and the label widens to
        // MONDAY plus 5.
        assertTrue(week.get("saturday").getAsBoolean());
        assertEquals(label(MONDAY.plusDays(5)), week.get("endDateStr").getAsString());

        natif.setWeekToNext();
        week = week(natif);
        assertEquals(label(MONDAY.plusWeeks(1)), week.get("startDateStr").getAsString());
        assertEquals(Arrays.asList("Bases de données", "Projet tutoré"), names(week));

        // Two steps back from next week gives last week. The stub serves weeks only from this
        // Monday on, so that week is empty and, without a Saturday, ends on Friday.
        natif.setWeekToPrev();
        natif.setWeekToPrev();
        week = week(natif);
        assertEquals(label(MONDAY.minusWeeks(1)), week.get("startDateStr").getAsString());
        assertEquals(label(MONDAY.minusWeeks(1).plusDays(4)), week.get("endDateStr").getAsString());
        assertEquals(0, names(week).size());
    }

    @Test
    public void courseDetailsShowTheParsedFieldsAndOpenSettings() {
        WebEdtInterface natif = openTimetable("[8501]");
        // Index 1 picks the second course of the week, whose uid then opens its details.
        String uid = week(natif).getAsJsonArray("week").get(1).getAsJsonObject().get("uid").getAsString();
        natif.showPopup(uid);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        TextView name = dialog.findViewById(R.id.dialog_details_name);
        assertEquals("Programmation C", name.getText().toString());
        assertEquals(Color.parseColor("#1f83d3"), ((ColorDrawable) name.getBackground()).getColor());
        assertEquals("10h15 - 12h15", text(dialog, R.id.dialog_details_time));
        // The stub sends commas in LOCATION escaped as backslash-comma; the dialog shows them
        // plain.
        assertEquals("Salle 112, Salle 113", text(dialog, R.id.dialog_details_place));
        // The stub folds the long description into continuation lines, so this text proves the app
        // joins them back.
        assertEquals("TP\nApporter son ordinateur portable et une clé USB avec les exercices de la semaine dernière.",
                text(dialog, R.id.dialog_details_infos));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The button's dismissal runs through the main looper; idling it lets that work finish
        // before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        natif.showPopup(uid);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf((Activity) natif.mContext).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());

        AlertDialog last = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // An uid that matches no course shows no dialog, so the latest dialog stays the same
        // object.
        natif.showPopup("inconnu");
        assertSame(last, ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void settingsChangeTheNextTimetable() {
        // Changing the widgets stores the values, which the next MainActivity reads when it opens.
        SettingsFragment settings = ScreensTest.openSettings();
        ((SeekBarPreference) settings.findPreference("number_of_weeks")).setValue(2);
        ((SwitchPreferenceCompat) settings.findPreference("lines")).setChecked(false);
        ((SwitchPreferenceCompat) settings.findPreference("customize")).setChecked(true);
        ((ColorPreferenceCompat) settings.findPreference("color_picker_main")).saveValue(0xFF00AA00);

        WebEdtInterface natif = openTimetable("[8501]");
        // The chosen colour 0xFF00AA00 reaches the page as "#00AA00", its alpha dropped.
        assertEquals("{\"lines\":false,\"places\":true,\"color\":\"#00AA00\"}", natif.getCssParameters());
        // The status bar gets the full ARGB value of the chosen colour.
        assertEquals(0xFF00AA00, ((Activity) natif.mContext).getWindow().getStatusBarColor());
        natif.setWeekToNext();
        // With number_of_weeks at 2 only this week and next are fetched, so next week has its two
        // courses and the week after none.
        assertEquals(2, names(week(natif)).size());
        natif.setWeekToNext();
        assertEquals(0, names(week(natif)).size());
    }

    /** The address of a server that has stopped. */
    static String stoppedServer() throws IOException {
        // Starting and then stopping a server leaves a loopback port with nothing listening, so
        // requests there fail to connect rather than getting an HTTP status.
        StubServer stopped = new StubServer(0, Paths.get("stubs/data"));
        stopped.stop();
        return stopped.address();
    }

    /**
     * The app's default preferences, the same file the settings screen writes.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * The groups are committed before MainActivity is set up, because it reads them as it starts.
     */
    static WebEdtInterface openTimetable(String groups) {
        prefs().edit().putString("groups_list", groups).commit();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        return (WebEdtInterface) shadowOf((WebView) main.findViewById(R.id.webview)).getJavascriptInterface("Natif");
    }

    static JsonObject week(WebEdtInterface natif) {
        return JsonParser.parseString(natif.getWeekCalendar()).getAsJsonObject();
    }

    /**
     * Names are kept in the order of the week array, so equality checks test the order too.
     */
    static List<String> names(JsonObject week) {
        List<String> names = new ArrayList<>();
        for (JsonElement course : week.getAsJsonArray("week"))
            names.add(course.getAsJsonObject().get("name").getAsString());
        return names;
    }

    /**
     * For example, March 2 gives "02/03".
     */
    static String label(LocalDate day) {
        return day.format(DateTimeFormatter.ofPattern("dd/MM"));
    }

    static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
