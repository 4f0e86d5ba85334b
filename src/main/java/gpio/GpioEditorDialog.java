/*
 * Dialog for one pin, opened by tapping its name in the list. It shows the pin's name from the
 * gpio_names array and three switches for enabled, direction and level, preset from the GpioPin.
 * The connections database is opened at construction if needed, and the SSH session is read from
 * the application object in onCreate. The direction and level switches start enabled only if the
 * status switch is checked, and change listeners are attached before the pin's values are applied.
 */
package gpio;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.db2.CheckedChangeListener;
import app.db2.ConnectionsDbAdapter;
import app.ssh.SessionHolder;
import app.ui.ButtonListener;
import app.ui2.SettingsSwitchListener;

import com.pelnenia.raspmanager.R;
import com.pelnenia.raspmanager.RaspManager;

public class GpioEditorDialog extends Dialog implements android.view.View.OnClickListener {

    public interface GpioEditorListener {
    }

    public final GpioEditorListener listener;
    public final GpioPin gpio;
    public final Context context;
    public final ConnectionsDbAdapter database;
    public SessionHolder service;
    public SwitchCompat statusSwitch;
    public SwitchCompat directionSwitch;
    public SwitchCompat valueSwitch;
    public final long deviceId;

    /**
     * listener is the GpioStatusCallback that GpioAdapter.bindRow built for the views that opened
     * this dialog.
     */
    public GpioEditorDialog(long deviceId, Context context, GpioPin gpio, GpioEditorListener listener) {
        super(context);
        this.deviceId = deviceId;
        this.database = ((RaspManager) context.getApplicationContext()).database;

        if (!database.isOpen()) {
            database.open();
        }

        this.context = context;
        this.gpio = gpio;
        this.listener = listener;
    }

    /**
     * Callback para el evento Oncreate
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android rejects window features requested after
        // the content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.gpio_editor);

        this.service = ((RaspManager) context.getApplicationContext()).sshSession;

        TextView gpioName = findViewById(R.id.ed_gpio_name);
        statusSwitch = findViewById(R.id.btnGpioSetOnOff);
        directionSwitch = findViewById(R.id.btnGpioSetInOut);
        valueSwitch = findViewById(R.id.btnGpioSetHighLow);
        Button save_btn = findViewById(R.id.btnGpioCmdSave);

        String[] names = context.getResources().getStringArray(R.array.gpio_names);
        // gpio.index must be a valid position in gpio_names; the list fragment fills names from
        // the same array, so index 5 shows the same name here as in the list.
        gpioName.setText(names[gpio.index]);
        // Computed from the layout's default checked state, before the pin's values are applied
        // below.
        directionSwitch.setEnabled(statusSwitch.isChecked());
        valueSwitch.setEnabled(statusSwitch.isChecked());
        
        statusSwitch.setOnCheckedChangeListener(new SettingsSwitchListener(GpioEditorDialog.this));
        directionSwitch.setOnCheckedChangeListener(new CheckedChangeListener(GpioEditorDialog.this));
        save_btn.setOnClickListener(new ButtonListener(GpioEditorDialog.this));
        // The listeners are already attached, so a value that differs from the current switch
        // state fires them; setting the same state does not.
        statusSwitch.setChecked(gpio.enabled);
        directionSwitch.setChecked(gpio.input);
        valueSwitch.setChecked(gpio.high);
    }

    @Override
    public void onClick(View v) {
    }
}
