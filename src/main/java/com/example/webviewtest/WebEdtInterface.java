/*
 * Serves the calendar page as its Natif bridge: the page pulls week data and display settings as
 * JSON and requests week moves, course popups and the settings screen. The constructor runs the
 * calendar's blocking update and takes its cached CoursesWeek, so cw and ical share one week
 * object. setWeekToNext and setWeekToPrev change that object in place, so the page must call
 * getWeekCalendar again to see the moved week.
 */
package com.example.webviewtest;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

public class WebEdtInterface {
    Context mContext;
    UCACalendar ical;
    CoursesWeek cw = null;
    CssParameters css;

    /** Instanciate the interface and set the context */
    WebEdtInterface(Context c, UCACalendar ical){
        this.mContext = c;
        this.ical = ical;
        // update must finish before getCoursesWeek, which builds the week from the parsed courses.
        this.ical.update(); //sync
        this.cw = this.ical.getCoursesWeek();
        css = this.ical.customCss;
    }

    /**
     * Only methods with this annotation are reachable from the page's script.
     */
    @JavascriptInterface
    public void showToast(String toastText){

        Toast.makeText(mContext, toastText, Toast.LENGTH_SHORT).show();

    }

    @JavascriptInterface
    public String getWeekCalendar() {

        Log.i("WEEK", "Nouvelle semaine demandée");
        // Gson writes every field of CoursesWeek, including the full course list, the filtered
        // week, the saturday flag and the two date labels.
        String objJson = new Gson().toJson(cw);
        Log.i("JSON", objJson);
        return objJson;
    }

    @JavascriptInterface
    public void setWeekToNext() {
        Log.i("WEEK", "Semaine suivante");
        cw.moveToNext();
    }
    @JavascriptInterface
    public void setWeekToPrev() {
        Log.i("WEEK", "Semaine précédente");
        cw.moveToPrev();
    }


    @JavascriptInterface
    public String getCssParameters(){
        // Re-reads customCss from the calendar, so css follows that field if it is replaced.
        css = ical.customCss;
        String objJson = new Gson().toJson(css);
        Log.i("JSON", objJson);
        return objJson;
    }

    @JavascriptInterface
    public String getMessage() {
        return "Bienvenue !";
    }

    @JavascriptInterface
    public void showPopup(String uid) {
        Course c = ical.findCourseByUid(uid);
        // The colour is parsed before the uid check; it is used for the title background and the
        // neutral button text.
        int colour = Color.parseColor(css.color);
        // An unknown uid shows nothing.
        if (c != null)  {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.dialog_details_layout, null);
            TextView dialogDetailsName = layout.findViewById(R.id.dialog_details_name);
            TextView dialogDetailsTime = layout.findViewById(R.id.dialog_details_time);
            TextView dialogDetailsPlace = layout.findViewById(R.id.dialog_details_place);
            TextView dialogDetailsInfos = layout.findViewById(R.id.dialog_details_infos);
            dialogDetailsName.setText(c.name);
            dialogDetailsTime.setText(c.getTimeSlotString());
            dialogDetailsName.setBackgroundColor(colour);
            dialogDetailsPlace.setText(c.place);
            // Turns escaped \n sequences from the calendar text into real line breaks, then trims
            // surrounding whitespace.
            dialogDetailsInfos.setText(c.description.replace("\\n", "\n").trim());
            dialogBuilder.setView(layout);
            dialogBuilder.setNegativeButton("Fermer", null);
            // This button and openSettings both open MenuActivity.
            dialogBuilder.setNeutralButton("Paramètres",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(mContext, MenuActivity.class);
                            mContext.startActivity(intent);
                        }
                    });
            final AlertDialog dialog = dialogBuilder.create();
            // Dialog buttons exist only once the dialog is shown, so their colours are set in the
            // show listener.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialogInterface) {

                    Button btnNeg = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    btnNeg.setTextColor(Color.RED);
                    Button btnNeut = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                    btnNeut.setTextColor(colour);
                }
            });
            dialog.show();
        }
    }

    @JavascriptInterface
    public void openSettings() {
        Intent intent = new Intent(mContext, MenuActivity.class);
        mContext.startActivity(intent);
    }
}
