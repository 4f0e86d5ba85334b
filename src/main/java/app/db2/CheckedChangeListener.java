/*
 * Routes checkbox or switch changes to one of three UI updates, chosen by kind. In a
 * NewConnectionActivity, kind 0 swaps the password layout for the certificate layout, and kind 1
 * enables the certificate password input only while unchecked. The GpioEditorDialog constructor
 * fixes kind 2, which drives the dialog's value switch.
 */
package app.db2;

import android.widget.CompoundButton;
import android.widget.TextView;

import com.pelnenia.raspmanager.connections.NewConnectionActivity;

import gpio.GpioEditorDialog;

public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    // 0: password/certificate toggle, 1: key passphrase toggle, otherwise the GPIO value toggle
    public final int kind;
    public final Object target;

    /**
     * Only kinds 0 and 1 fit an activity target; any other value sends it to the default branch,
     * whose cast to GpioEditorDialog throws ClassCastException.
     */
    public CheckedChangeListener(NewConnectionActivity activity, int kind){
        this.kind = kind;
        this.target = activity;
    }

    public CheckedChangeListener(GpioEditorDialog dialog){
        this.kind = 2;
        this.target = dialog;
    }


    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked)
    {
         switch(this.kind){
            case 0:

                    NewConnectionActivity connectionsActivity = (NewConnectionActivity) this.target;
                    if (isChecked) {
                        connectionsActivity.passwordLayout.setVisibility(TextView.VISIBLE);
                        connectionsActivity.certificateLayout.setVisibility(TextView.GONE);
                    } else {
                        connectionsActivity.passwordLayout.setVisibility(TextView.GONE);
                        connectionsActivity.certificateLayout.setVisibility(TextView.VISIBLE);
                    }
                break;
            case 1:
                    NewConnectionActivity activity = (NewConnectionActivity) this.target;
                    activity.certPasswordInput.setEnabled(!isChecked);
                break;
        default:
                GpioEditorDialog gpioEditor = (GpioEditorDialog) this.target;
                // Checking locks the value switch on; unchecking re-enables it and turns it off.
                gpioEditor.valueSwitch.setEnabled(!isChecked);
                gpioEditor.valueSwitch.setChecked(isChecked);
                break;
    }

    }
}
