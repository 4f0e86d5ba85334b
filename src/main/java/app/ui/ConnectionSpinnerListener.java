/*
 * Reacts to a pick in the connection spinner. It stores the row id on the main activity, loads
 * that connection, resets the status section if it is visible, and saves the spinner position as
 * LAST_CONNECTION.
 */
package app.ui;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import app.status.StatusFragment;

import com.pelnenia.raspmanager.MainActivity;
import com.pelnenia.raspmanager.RaspManager;

public class ConnectionSpinnerListener implements AdapterView.OnItemSelectedListener {

    public final MainActivity activity;

    public ConnectionSpinnerListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        activity.connectionId = id;
        activity.loadConnection(id);
        Fragment currentFragment = activity.getSupportFragmentManager().findFragmentByTag("STATUS_SECTION");
        if (currentFragment != null && currentFragment.isVisible()) {
            StatusFragment fragment = (StatusFragment) currentFragment;
            fragment.resetViews();
        }
        SharedPreferences.Editor editor = RaspManager.preferences.edit();
        // The position is saved, not the row id, so it points to the right connection only while
        // the spinner's item order stays the same.
        editor.putInt("LAST_CONNECTION", position);
        editor.apply();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
