/*
 * Feeds the GPIO list, where each list row shows two pins side by side. getView inflates or
 * recycles the row layout, then calls bindRow once per pin. bindRow copies the pin's enabled,
 * direction and level flags into three switches with on/off, in/out and high/low labels, applies
 * the pin's text style, and makes the name open a GpioEditorDialog. Each binding builds a fresh
 * GpioStatusCallback tied to those exact views, so a later result can redraw them directly. The
 * SSH session is read from the application object once, at construction.
 */
package gpio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.ssh.SessionHolder;
import app.ui.ButtonClickListener;

import com.pelnenia.raspmanager.R;
import com.pelnenia.raspmanager.RaspManager;

import java.util.Vector;

public class GpioAdapter extends ArrayAdapter<GpioRow> {
    /**
     * Passed as the last constructor argument of every GpioStatusCallback created here.
     */
    public static final int DEFAULT_INDEX = 0;
    public final Context context;
    /**
     * Handed to each editor dialog created in bindRow.
     */
    public long deviceId;
    /**
     * The cast means the adapter only works when the application class is RaspManager; any other
     * class throws ClassCastException.
     */
    public final SessionHolder sessionHolder;

    public GpioAdapter(Context context, Vector<GpioRow> rows, long deviceId) {
        super(context, R.layout.gpio_item, rows);
        this.context = context;
        this.deviceId = deviceId;
        this.sessionHolder = ((RaspManager) context.getApplicationContext()).sshSession;
    }

    public final void bindRow(GpioPin gpio, TextView nameView, SwitchCompat statusSwitch,
                         SwitchCompat directionSwitch, SwitchCompat valueSwitch) {
        String name = gpio.name;
        int style = gpio.style;

        // A new callback and editor are built on every bind, so a recycled row view never keeps a
        // pin from its previous position; each editor constructor also opens the database if it is
        // closed.
        GpioStatusCallback gpioStatusCallback = new GpioStatusCallback(this, gpio, nameView, statusSwitch, directionSwitch, valueSwitch, DEFAULT_INDEX);
        GpioEditorDialog gpioEditor = new GpioEditorDialog(deviceId, context, gpio, gpioStatusCallback);

        nameView.setText(name);
        nameView.setOnClickListener(new ButtonClickListener(gpioEditor));

        // Status: On(true) / Off(false)
        statusSwitch.setChecked(gpio.enabled);
        statusSwitch.setText(gpio.enabled ? context.getResources().getString(R.string.txt_gpio_enabled) : context.getResources().getString(R.string.txt_gpio_disabled));

        // Direction: In(true) / Out(false)
        directionSwitch.setChecked(gpio.input);
        directionSwitch.setText(gpio.input ? context.getResources().getString(R.string.txt_gpio_in) : context.getResources().getString(R.string.txt_gpio_out));

        // Value: High(true) / Low(false)
        valueSwitch.setChecked(gpio.high);
        valueSwitch.setText(gpio.high ? context.getResources().getString(R.string.txt_gpio_high) : context.getResources().getString(R.string.txt_gpio_low));

        // Applied after the text is set, so the pin's style id, resolved in the fragment from
        // gpio_styles, covers all four views.
        nameView.setTextAppearance(context, style);
        statusSwitch.setTextAppearance(context, style);
        directionSwitch.setTextAppearance(context, style);
        valueSwitch.setTextAppearance(context, style);
    }

    /**
     * Caches one row's eight views so findViewById runs only when a row is first inflated; fields
     * ending in 1 belong to the left pin (row.first), those ending in 2 to the right pin
     * (row.second).
     */
    public static class ViewHolder {
        public TextView name1;
        public SwitchCompat status1;
        public SwitchCompat directionSwitch1;
        public SwitchCompat valueSwitch1;

        public TextView name2;
        public SwitchCompat status2;
        public SwitchCompat directionSwitch2;
        public SwitchCompat valueSwitch2;

        public ViewHolder() {
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder holder;

        // With no view to recycle, a new row is inflated and its holder stored as the tag;
        // otherwise the holder stored on the recycled view is reused.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            holder = new ViewHolder();
            rowView = inflater.inflate(R.layout.gpio_item, parent, false);

            holder.name1 = rowView.findViewById(R.id.btn_gpio_name_col_1);
            holder.status1 = rowView.findViewById(R.id.btn_gpio_status_col_1);
            holder.directionSwitch1 = rowView.findViewById(R.id.btn_gpio_in_out_col_1);
            holder.valueSwitch1 = rowView.findViewById(R.id.btn_gpio_high_low_value_col_1);

            holder.name2 = rowView.findViewById(R.id.btn_gpio_name_col_2);
            holder.status2 = rowView.findViewById(R.id.btn_gpio_status_col_2);
            holder.directionSwitch2 = rowView.findViewById(R.id.btn_gpio_in_out_col_2);
            holder.valueSwitch2 = rowView.findViewById(R.id.btn_gpio_high_low_value_col_2);

            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        GpioRow row = getItem(position);

        // A null item skips binding, so a recycled view keeps whatever it showed before.
        if (row != null) {
            bindRow(row.first, holder.name1, holder.status1, holder.directionSwitch1, holder.valueSwitch1);
            bindRow(row.second, holder.name2, holder.status2, holder.directionSwitch2, holder.valueSwitch2);
        }

        return rowView;
    }
}
