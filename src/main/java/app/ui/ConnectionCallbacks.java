/*
 * Acts as both the connect callback and the command-result callback for four owners, taking the
 * owner's branch by the kind its constructor set. On connect, the main activity stores the
 * session, applies its connection arguments and refreshes whichever of the status or terminal
 * sections is visible, while a terminal owner stores the session and opens a shell on it. On
 * results, a camera preferences owner re-enables its streaming button. A GPIO editor dialog owner
 * (kind 2) takes the default branch, starts a read-back of the edited pin and closes the dialog.
 */
package app.ui;

import android.util.SparseArray;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import gpio.GpioAdapter;
import gpio.GpioEditorDialog;
import gpio.GpioPin;
import gpio.GpioStatusCallback;
import app.ssh.CommandTask;
import app.ssh.ConnectTask;
import app.status.StatusFragment;
import app.terminal.TerminalFragment;
import app.ui2.CameraPreferencesFragment;

import com.pelnenia.raspmanager.MainActivity;
import com.jcraft.jsch.Session;

public final class ConnectionCallbacks implements ConnectTask.ConnectCallback, CommandTask.ResultCallback {

    // Selects which owner this callback serves; set by the constructor used
    public final int kind;
    /**
     * Cast back in each callback to the type that kind implies.
     */
    public final Object target;

    public ConnectionCallbacks(MainActivity activity) {
        kind = 0;
        target = activity;
    }

    public ConnectionCallbacks(CameraPreferencesFragment fragment) {
        kind = 1;
        target = fragment;
    }

    public ConnectionCallbacks(GpioEditorDialog dialog) {
        kind = 2;
        target = dialog;
    }

    public ConnectionCallbacks(TerminalFragment fragment) {
        kind = 3;
        target = fragment;
    }

    @Override
    public void onResults(SparseArray results) {
        switch (kind) {
            case 1: {
                CameraPreferencesFragment fragment = (CameraPreferencesFragment) target;
                // The streaming button is turned back on when the command batch finishes, and the
                // results themselves are not read.
                fragment.streamingButton.setEnabled(true);
                break;
            }
            default: {
                GpioEditorDialog dialog = (GpioEditorDialog) target;
                GpioEditorDialog.GpioEditorListener listener = dialog.listener;

                // The dialog's listener must be a GpioStatusCallback. Its adapter, pin and row
                // views are reused to build a fresh callback for the read-back.
                GpioStatusCallback callback = (GpioStatusCallback) listener;
                GpioAdapter adapter = callback.adapter;
                GpioPin gpio = callback.gpio;
                TextView nameView = callback.nameView;
                SwitchCompat statusView = callback.statusSwitch;
                SwitchCompat directionView = callback.directionSwitch;
                SwitchCompat valueView = callback.valueSwitch;

                GpioStatusCallback statusCallback = new GpioStatusCallback(adapter, gpio, nameView, statusView, directionView, valueView, 1);
                SparseArray<String> gpioCommands = new SparseArray<>();
                String gpioDir = "gpio" + (gpio.index + 1);
                // Keys 0 to 2 list the pin directory and then read direction and value, using the
                // same index-plus-one number as the write commands.
                gpioCommands.put(0, "ls /sys/class/gpio/" + gpioDir);
                gpioCommands.put(1, "cat /sys/class/gpio/" + gpioDir + "/direction");
                gpioCommands.put(2, "cat /sys/class/gpio/" + gpioDir + "/value");
                // The read-back runs on the adapter's session holder, not on the dialog's service
                // session.
                new CommandTask(adapter.sessionHolder.session, statusCallback).execute(new SparseArray[]{gpioCommands});

                dialog.dismiss();
                break;
            }
        }
    }

    @Override
    public void onConnected(Session session, String message) {
        switch (kind) {
            case 0: {
                MainActivity mainActivity = (MainActivity) target;
                mainActivity.sshConnection.session = session;
                Toast.makeText(mainActivity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
                // Connection arguments are applied before any visible section is refreshed on the
                // new session.
                mainActivity.applyConnectionArgs();
                Fragment currentFragment = mainActivity.getSupportFragmentManager().findFragmentByTag("STATUS_SECTION");
                if (currentFragment != null && currentFragment.isVisible()) {
                    StatusFragment fragment = (StatusFragment) currentFragment;
                    // A visible status section is reset and refreshed. Only when it is absent or
                    // hidden is a visible terminal section looked for.
                    fragment.resetViews();
                    fragment.refreshStatus();
                } else {
                    Fragment fragmentTerminal = mainActivity.getSupportFragmentManager().findFragmentByTag("TERMINAL_SECTION");
                    if (fragmentTerminal != null && fragmentTerminal.isVisible()) {
                        TerminalFragment fragment = (TerminalFragment) fragmentTerminal;
                        // The shown terminal gets a shell on the new session
                        fragment.shell = fragment.new ShellSession();
                        fragment.sendCommand("", false);
                    }
                }
                break;
            }
            default: {
                TerminalFragment fragment = (TerminalFragment) target;
                fragment.connection.session = session;
                // The ShellSession is created only after the fragment's connection holds the new session.
                fragment.shell = fragment.new ShellSession();
                break;
            }
        }
    }
}
