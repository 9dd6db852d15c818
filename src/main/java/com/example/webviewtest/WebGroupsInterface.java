/*
 * Serves the group selection page as its Natif bridge. getGroupsHTML downloads the group list
 * markup from the res_server preference, returns it to the page and swaps the progress bar for the
 * WebView on the UI thread. saveGroups stores the chosen ids as the JSON string groups_list and
 * starts MainActivity, which reads that preference to decide whether groups exist. The context
 * must be an Activity, since getGroupsHTML casts it.
 */
package com.example.webviewtest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class WebGroupsInterface {
    Context mContext;
    boolean firstrun;

    /** Instanciate the interface and set the context */
    public WebGroupsInterface(Context c, boolean firstrun){
        this.mContext = c;
        this.firstrun = firstrun;
    }

    @JavascriptInterface
    public void toast(String toastText){

        Toast.makeText(mContext, toastText, Toast.LENGTH_SHORT).show();

    }

    @JavascriptInterface
    public String getGroupsHTML() throws IOException {
        URL url = new URL(PreferenceManager.getDefaultSharedPreferences(mContext)
                .getString("res_server", "https://schedule-host.example") + "/res/groupes.html");

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // getResponseCode sends the request; network failures throw IOException out of this
        // method.
        int status = conn.getResponseCode();


        BufferedReader in;
        // Statuses outside 2xx still read the error body, so the page gets that text instead of
        // nothing, or empty text when there is no body.
        if (200 <= status && status <= 299) {
            in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        } else if (conn.getErrorStream() != null) {
            in = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
        } else {
            in = new BufferedReader(new StringReader(""));
        }

        String line;
        StringBuilder sourceHTML = new StringBuilder();
        try {
            // Lines are joined without separators, so the markup's line breaks are lost.
            while ((line = in.readLine()) != null)
                sourceHTML.append(line);
        } finally {
            in.close();
            conn.disconnect();
        }

        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((Activity) mContext).findViewById(R.id.progressBar).setVisibility(View.GONE);
                ((Activity) mContext).findViewById(R.id.webview_groups).setVisibility(View.VISIBLE);
            }
        });

        return sourceHTML.toString();
    }

    @JavascriptInterface
    public void saveGroups(String groups_list) {

        Type listType = new TypeToken<List<Integer>>(){}.getType();

        // The text must be a JSON array of integers; an empty array makes get(0) throw, so nothing
        // is saved.
        List<Integer> groupIds = new Gson().fromJson(groups_list, listType);
        Log.i("GROUPS", Integer.toString(groupIds.get(0)));

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPref.edit();
        // The original string is stored, not a re-serialised list; MainActivity parses it back
        // with the same list type.
        editor.putString("groups_list", groups_list);
        // commit blocks until the write is stored, before MainActivity is started.
        editor.commit();

        Toast.makeText(mContext, "Groupes sauvegardés", Toast.LENGTH_SHORT).show();

        Intent i = new Intent(mContext, MainActivity.class);
        mContext.startActivity(i);
    }

}
