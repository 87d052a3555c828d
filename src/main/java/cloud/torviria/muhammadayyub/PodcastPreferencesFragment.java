/*
 * Preference fragment built from an XML resource that keeps each list preference's summary set to
 * its chosen entry label. The change listener is registered in onResume and removed in onPause, so
 * summaries are updated live only while the screen is visible. The play-mode summary is refreshed
 * on each resume to catch changes made while paused.
 */
package cloud.torviria.muhammadayyub;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Throws if called before super.onCreate has set up the preference manager.
        addPreferencesFromResource(R.xml.podcast_preferences);
        // The play-mode preference is kept in a field so onResume can refresh its summary.
        playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sharedPreferences
                = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on each resume, since changes made while paused reach no listener.
        playModePreference.setSummary(playModePreference.getEntry().toString());
        SharedPreferences sharedPreferences
                = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A key with no preference on this screen gives null, which fails the instanceof test and
        // is ignored, as are changes to preferences that are not lists.
        final Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            preference.setSummary(listPreference.getEntry());
        }
    }

}
