/*
 * Opens the three screens as a user reaches them, with no server address set. A first start must
 * route MainActivity to the groups screen with the firstrun flag. That flag hides the action bar
 * and shows an explanation. The settings screen must show the week-count summary and open the
 * groups screen without that flag. loadedPage and openSettings are also used by JobsTest.
 */
package com.example.webviewtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

import androidx.preference.PreferenceManager;
import androidx.preference.SeekBarPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** The three screens open as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void firstStartOpensGroupChoiceWithExplanation() throws IOException {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(GroupsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("firstrun", false));

        GroupsActivity groups = Robolectric.buildActivity(GroupsActivity.class, next).setup().get();
        // With firstrun the groups screen hides its action bar; opened from settings without the
        // extra, it shows it.
        assertFalse(groups.getSupportActionBar().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(groups.getString(R.string.expl_groups), shadowOf(dialog).getMessage().toString());
        assertTrue(loadedPage(groups.findViewById(R.id.webview_groups)).contains("Natif.saveGroups("));
    }

    @Test
    public void settingsShowWeekCountAndOpenGroupChoiceWithActionBar() {
        SettingsFragment settings = openSettings();
        SeekBarPreference weeks = settings.findPreference("number_of_weeks");
        // With nothing stored the week count reads its default of five, in the plural.
        assertEquals("5 semaines", weeks.getSummary());
        // callChangeListener runs the change listener, which rewrites the summary, without storing
        // the value; 1 gives the singular.
        weeks.callChangeListener(1);
        assertEquals("1 semaine", weeks.getSummary());

        // The fifth preference of the screen is the one that opens the groups screen, so moving it
        // in the screen breaks this test.
        settings.getPreferenceScreen().getPreference(4).performClick();
        Intent next = shadowOf(settings.getActivity()).getNextStartedActivity();
        assertFalse(next.hasExtra("firstrun"));
        GroupsActivity groups = Robolectric.buildActivity(GroupsActivity.class, next).setup().get();
        assertTrue(groups.getSupportActionBar().isShowing());
    }

    @Test
    public void storedWeekCountUnderTwoReadsOneWeek() {
        // A stored 1 must read as a single week as soon as the screen opens, before any change.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putInt("number_of_weeks", 1).commit();
        SeekBarPreference weeks = openSettings().findPreference("number_of_weeks");
        assertEquals("1 semaine", weeks.getSummary());
    }

    /** The packaged asset that the WebView was told to load. */
    static String loadedPage(WebView webview) throws IOException {
        // The asset URL prefix is stripped to get a path relative to the assets; a URL outside
        // that prefix stays whole and open fails.
        String path = shadowOf(webview).getLastLoadedUrl().replace("file:///android_asset/", "");
        try (InputStream in = webview.getContext().getAssets().open(path)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static SettingsFragment openSettings() {
        MenuActivity menu = Robolectric.setupActivity(MenuActivity.class);
        // MenuActivity puts the fragment in android.R.id.content, and setupActivity has run the
        // transaction, so it is found by that id.
        return (SettingsFragment) menu.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }
}
