/*
 * Shows the group selection screen: a local page, groupes.html, in a WebView whose script reaches
 * WebGroupsInterface under the name Natif. A firstrun extra on the launching intent turns on a
 * first-run mode. That mode hides the action bar, shows an explanatory dialog and makes back close
 * the screen. The WebView starts hidden, and the bridge reveals it once the group list has been
 * downloaded.
 */
package com.example.webviewtest;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

public class GroupsActivity extends AppCompatActivity {

    boolean firstrun = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Defaults to false, so opening the screen without the extra gives the normal mode.
        firstrun = intent.getBooleanExtra("firstrun", false);

        if (firstrun) {
            try {
                // getSupportActionBar can return null; the catch then also skips the explanation
                // dialog that follows.
                getSupportActionBar().hide();

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

                dialogBuilder.setTitle("Avant de commencer")
                        .setMessage(R.string.expl_groups)
                        .setPositiveButton("OK !", null)
                        .setIcon(R.drawable.ic_baseline_info_32)
                        .create();

                dialogBuilder.show();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        setContentView(R.layout.activity_groups);

        WebView webview = findViewById(R.id.webview_groups);

        // Stays hidden until WebGroupsInterface.getGroupsHTML swaps it in for the progress bar.
        webview.setVisibility(View.INVISIBLE);
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.i("WebViewGroupes", consoleMessage.message());
                return true;
            }
        });

        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // The bridge receives the same firstrun flag.
        webview.addJavascriptInterface(
                new WebGroupsInterface(this, firstrun), "Natif");

        webview.loadUrl("file:///android_asset/www/groupes.html");

    }

    @Override
    public void onBackPressed() {
        // In first-run mode, back only finishes this screen.
        if (firstrun) finish();
        else super.onBackPressed();
    }
}
