/*
 * Builds the settings screen from the preferences resource and keeps the number_of_weeks slider's
 * summary in step with its value. Values below 2 are shown and stored as 1 with the singular
 * label, and larger values get the plural label. For example, 0 reads as 1 semaine and 3 as 3
 * semaines.
 */
package com.example.webviewtest;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;

public class SettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);

        SeekBarPreference weeks = findPreference("number_of_weeks");
        if (weeks.getValue() < 2){
            weeks.setValue(1);
            weeks.setSummary("1 semaine");
        }
        else
            weeks.setSummary(String.format("%d semaines", weeks.getValue()));

        weeks.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int nb = (int) newValue;
                if (nb < 2){
                    weeks.setValue(1);
                    preference.setSummary("1 semaine");
                }
                else
                    preference.setSummary(String.format("%d semaines", nb));
                // Returning true keeps the new slider value; UCACalendar later reads it as nbWeeks
                // for the download link.
                return true;
            }
        });
    }
}
