/*
 * Receives one pin's read results and stores them in its GpioPin. The pin counts as enabled when
 * the ls output is non-empty, as input when the direction equals the localized txt_gpio_in string
 * ignoring case, and as high when the value parses to a non-zero integer. It then rebinds the
 * exact views it was built with and tells the adapter the data changed.
 */
package gpio;

import android.util.SparseArray;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.ssh.CommandTask;

import com.pelnenia.raspmanager.R;

public final class GpioStatusCallback implements GpioEditorDialog.GpioEditorListener, CommandTask.ResultCallback {
    public final GpioAdapter adapter;
    public final GpioPin gpio;
    public final TextView nameView;
    public final SwitchCompat statusSwitch;
    public final SwitchCompat directionSwitch;
    public final SwitchCompat valueSwitch;

    public GpioStatusCallback(GpioAdapter adapter, GpioPin gpio, TextView nameView,
                              SwitchCompat statusSwitch, SwitchCompat directionSwitch, SwitchCompat valueSwitch, int flags) {
        super();
        this.adapter = adapter;
        this.gpio = gpio;
        this.nameView = nameView;
        this.statusSwitch = statusSwitch;
        this.directionSwitch = directionSwitch;
        this.valueSwitch = valueSwitch;
    }

    @Override
    public final void onResults(SparseArray results) {
        String lsOutput = ((String) results.get(0));
        String direction = ((String) results.get(1));
        String value = ((String) results.get(2));

        this.gpio.enabled = !lsOutput.isEmpty();
        this.gpio.input = direction.equalsIgnoreCase(adapter.context.getString(R.string.txt_gpio_in));
        // For example, "1" gives high, while "0" or an empty string gives low; text that is not an
        // integer makes parseInt throw.
        this.gpio.high = !(value.isEmpty()) && (Integer.parseInt(value) != 0);
        this.adapter.bindRow(gpio, nameView, statusSwitch, directionSwitch, valueSwitch);
        this.adapter.notifyDataSetChanged();
    }
}
