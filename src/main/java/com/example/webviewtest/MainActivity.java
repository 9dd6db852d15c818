/*
 * Starts the app and chooses between two paths based on the saved groups_list preference. With no
 * saved list, it opens GroupsActivity in first-run mode. With a list, it shows a one-time welcome
 * dialog, builds a UCACalendar for those groups, attaches a WebEdtInterface as the Natif bridge
 * and loads the local calendar page. Creating WebEdtInterface downloads and parses the calendar
 * before the page loads, so onCreate waits on the network. The status bar takes the calendar's
 * colour.
 */
package com.example.webviewtest;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        // With false, the defaults from the preferences resource are written only the first time,
        // so values the user has changed are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        try {
            getSupportActionBar().hide();
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
        setContentView(R.layout.activity_main);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String saved_groups = sharedPref.getString("groups_list", "");

        Type listType = new TypeToken<List<Integer>>(){}.getType();

        // A missing preference reads as an empty string, which Gson turns into null; that null is
        // the first-run signal checked below.
        List<Integer> groups = new Gson().fromJson(saved_groups, listType);
        if (groups == null) {
            Intent i = new Intent(this, GroupsActivity.class);
            i.putExtra("firstrun", true);
            startActivity(i);
        } else {

            // test si on a déjà fait notre premier affichage d'EDT (pour apparition du message de bienvenue)
            if (sharedPref.getBoolean("first_edt", true)) {
                // The flag is cleared before the dialog is shown, so the welcome appears only once
                // even if the activity is recreated.
                sharedPref.edit().putBoolean("first_edt", false).apply();

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

                dialogBuilder.setTitle("Bienvenue !")
                        .setMessage(R.string.welcome)
                        .setPositiveButton("OK !", null)
                        .setIcon(R.drawable.ic_baseline_info_32)
                        .create();
                dialogBuilder.show();
            }

            // Reads the week count and colour from preferences; the calendar itself is fetched
            // only when WebEdtInterface calls update.
            UCACalendar calendar = new UCACalendar(this, groups);

            final WebView webview = findViewById(R.id.webview);

            webview.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    Log.i("WebView", consoleMessage.message());
                    return true;
                }
            });

            WebSettings webSettings = webview.getSettings();
            webSettings.setJavaScriptEnabled(true);

            WebView.setWebContentsDebuggingEnabled(true);
            // The bridge is attached before loadUrl because an added interface only becomes
            // visible to a page loaded afterwards.
            webview.addJavascriptInterface(new WebEdtInterface(this, calendar), "Natif");

            // chargement de l'affichage de l'emploi du temps
            webview.loadUrl("file:///android_asset/www/calendrier.html");
            // customCss.color is either the default or a #RRGGBB string built from the colour
            // preference; parseColor accepts both forms.
            getWindow().setStatusBarColor(Color.parseColor(calendar.customCss.color));
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the activity outright.
        finish();
    }
}
