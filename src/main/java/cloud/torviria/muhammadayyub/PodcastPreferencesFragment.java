package cloud.torviria.muhammadayyub;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    @Override
    public final void a() {
        // Field a must already be set by super.onCreate; calling this earlier throws.
        if (this.a == null) {
            throw new RuntimeException(
                    "This should be called after super.onCreate.");
        }
        final PreferenceScreen preferenceScreen = this.a.a(d_3, b());
        final android.support.v7.preference.d preferenceManager = this.a;
        // swap in the new screen and schedule binding it when it changed
        boolean screenChanged;
        // The comparison is by identity. Getting back the same screen object leaves b untouched
        // and posts nothing.
        if (preferenceScreen != preferenceManager.c) {
            if (preferenceManager.c != null) {
                preferenceManager.c.l();
            }
            preferenceManager.c = preferenceScreen;
            screenChanged = true;
        } else {
            screenChanged = false;
        }
        if (screenChanged && preferenceScreen != null) {
            b = true;
            // At most one message 1 stays queued, however often this runs before it is handled.
            if (c && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }
        // The preference keyed DEFAULT_PLAY_MODE must be a ListPreference, or the cast throws.
        // onResume relies on this field being set.
        playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
    }

    /**
     * The change listener is registered only between onResume and onPause. Changes made while
     * paused are not reported to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sharedPreferences
                = android.support.v7.preference.d.a(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        playModePreference.a((CharSequence) playModePreference.f().toString());
        SharedPreferences sharedPreferences
                = android.support.v7.preference.d.a(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only ListPreference entries react; changes to other keys are ignored.
        final Preference preference = a(key);
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            preference.a(listPreference.f());
        }
    }

}
