/*
 * A single checked-change listener serves four screens, and the constructor that is used fixes
 * both the target and a kind code. onCheckedChanged sends kind 0 to the camera file-name toggle
 * and every other kind to processSwitch, which picks among the connection, GPIO and status
 * handlers. Each handler casts target back to the type its constructor received.
 */
package app.ui2;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.CompoundButton;

import app.status.StatusFragment;

import com.pelnenia.raspmanager.RaspManager;
import com.pelnenia.raspmanager.connections.NewConnectionActivity;

import gpio.GpioEditorDialog;

public final class SettingsSwitchListener implements CompoundButton.OnCheckedChangeListener
{
    /**
     * target is stored as Object, and every handler casts it by kind, so kind and target must stay
     * paired; only the constructors set them.
     */
    public final Object target;
    public final int kind;

    public SettingsSwitchListener (NewConnectionActivity activity)
    {
        super ();
        kind = 1;
        target = activity;
    }

    public SettingsSwitchListener (CameraPreferencesFragment preferencesFragment)
    {
        super ();
        kind = 0;
        target = preferencesFragment;
    }

    public SettingsSwitchListener (GpioEditorDialog gpioEditorDialog)
    {
        super ();
        kind = 2;
        target = gpioEditorDialog;
    }


    public SettingsSwitchListener (StatusFragment fragment)
    {
        super ();
        kind = 3;
        target = fragment;
    }


    @Override
    public final void onCheckedChanged (final CompoundButton buttonView, final boolean isChecked)
    {
        switch (kind)
        {
            case 0:
                processCustomFileName (isChecked);
                break;
            default:
                processSwitch (isChecked);
        }

    }

    private void processCustomFileName (boolean isChecked)
    {
        final CameraPreferencesFragment preferencesFragment = (CameraPreferencesFragment) target;
        preferencesFragment.fileNameInput.setEnabled(isChecked);
    }


    /**
     * Only kinds 1 to 3 reach this point, and any other value does nothing.
     */
    private void processSwitch (boolean isChecked)
    {
        switch (kind)
        {
            case 1:
                processPrivateEnable (isChecked);
                break;
            case 2:
                processDirectionEnable (isChecked);
                break;
            case 3:
                processAutoRefresh (isChecked);
                break;
        }

    }

    private void processAutoRefresh (boolean isChecked)
    {
        final StatusFragment statusFragment = (StatusFragment) target;
        statusFragment.autoRefreshEnabled = isChecked;
        // The manual refresh button is hidden while auto-refresh is on and shown again when it is
        // off.
        statusFragment.refreshButton.setVisibility (isChecked ? View.INVISIBLE : View.VISIBLE);
        final SharedPreferences.Editor editor = RaspManager.preferences.edit ();
        // The setting is saved under its preference key, and apply writes it in the background
        // without blocking the UI thread.
        editor.putBoolean ("pref_key_enable_autorefresh_status", statusFragment.autoRefreshEnabled);
        editor.apply ();
        // Checking starts the periodic refresh at once; unchecking ends it.
        if (isChecked) statusFragment.startAutoRefresh (); else statusFragment.stopAutoRefresh ();
    }

    private void processDirectionEnable (boolean isChecked)
    {
        final GpioEditorDialog gpioEditorDialog = (GpioEditorDialog) target;
        // The direction switch and the value switch are both enabled or disabled together,
        // following the checked state.
        gpioEditorDialog.directionSwitch.setEnabled (isChecked);
        gpioEditorDialog.valueSwitch.setEnabled (isChecked);
    }


    private void processPrivateEnable (boolean isChecked)
    {
        final NewConnectionActivity activity = ((NewConnectionActivity) target);
        // Checked means key authentication: the certificate layout is shown and the password
        // layout hidden, and unchecked reverses this.
        if (isChecked)
        {
            activity.passwordLayout.setVisibility (View.GONE);
            activity.certificateLayout.setVisibility (View.VISIBLE);
        } else
            {
            activity.passwordLayout.setVisibility (View.VISIBLE);
            activity.certificateLayout.setVisibility (View.GONE);
        }
    }
}
