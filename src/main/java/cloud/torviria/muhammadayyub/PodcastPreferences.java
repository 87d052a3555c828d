/*
 * Settings screen that shows PodcastPreferencesFragment inside its own layout and installs the
 * toolbar as the action bar, with an up button that closes the activity. It also offers a static
 * reader for the default play mode kept in the default shared preferences, under the key the
 * fragment edits.
 */
package cloud.torviria.muhammadayyub;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Returns STREAM when no value is stored. valueOf throws IllegalArgumentException if the
     * stored name is not a constant of PlayMode.
     */
    public static PlayMode getDefaultPlayMode(Context context) {
        PlayMode result = PlayMode.STREAM;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPreferences != null) {
            String playModeName
                    = sharedPreferences.getString("DEFAULT_PLAY_MODE",
                    PlayMode.STREAM.name());
            result = PlayMode.valueOf(playModeName);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);

        // replace rather than add, so a fragment put back after re-creation is swapped out instead
        // of stacked.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the activity, and the item is still passed to super, whose result is
        // returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // AdManager is told only after super.onStop has run.
        AdManager.onActivityStopped(this);
    }
}
