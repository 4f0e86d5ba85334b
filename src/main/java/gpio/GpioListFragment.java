/*
 * Screen that lists 40 GPIO pins in 20 two-pin rows and reads their state over SSH. onCreateView
 * inflates the layout, shows or hides the ad banner according to a preference, wires a GpioAdapter
 * over the shared rows vector and shows a warning dialog. Each onResume rebuilds the rows from the
 * gpio_names and gpio_styles arrays, then calls loadAllGpioStatus, which starts one command task
 * per pin. GpioRefreshCallback writes each result into its pin object and hides the progress bar
 * when the pin with index 39 reports.
 */
package gpio;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.ssh.CommandTask;
import app.ssh.SessionHolder;
import app.ui.ButtonListener;
import app.ui.FileUtils;

import com.pelnenia.raspmanager.R;
import com.pelnenia.raspmanager.RaspManager;
import com.google.android.gms.ads.AdView;

import java.util.Vector;

public class GpioListFragment extends Fragment {
    public static final int DEFAULT_START = 0;
    /**
     * Number of pins; the names and styles arrays must hold at least this many entries, and the
     * row count is half of it.
     */
    public final int totalCount = 40;
    public long deviceId;
    public View rootView;
    /**
     * Holds the even-indexed pin until its odd partner is built in onResume; each finished row
     * gets its own GpioRow, so reusing this holder does not alias stored rows.
     */
    public final GpioRow pendingRow = new GpioRow(null, null);
    /**
     * Shared with the adapter, so changes here show in the list after notifyDataSetChanged.
     */
    public final Vector<GpioRow> rows = new Vector<>();
    public ArrayAdapter<GpioRow> adapter;
    public SessionHolder service;
    public ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.gpio_fragment, container, false);
        this.setHasOptionsMenu(true);

        if (getActivity() != null) {
            this.service = ((RaspManager) (getActivity()).getApplicationContext()).sshSession;
        }

        // true means the ad banner is hidden.
        boolean hideAds = RaspManager.preferences.getBoolean("DEFAULT_PREFERENCE", false);
        AdView adView = this.rootView.findViewById(R.id.adView);
        if (!hideAds){
            adView.loadAd(FileUtils.buildRequestConfiguration());   // Show ads
        }else{
            adView.setVisibility(View.GONE);    // Do not show ads
        }

        ListView listView = (ListView) this.rootView.findViewById(R.id.list_gpios);
        TextView emptyList = (TextView) this.rootView.findViewById(android.R.id.empty);
        this.progressBar = (ProgressBar) this.rootView.findViewById(R.id.pbLoadingGpio);
        ImageButton refresh_btn = this.rootView.findViewById(R.id.btnRefreshAllGpios);

        listView.setEmptyView(emptyList);
        this.adapter = new GpioAdapter(this.getActivity(), this.rows, this.deviceId);
        listView.setAdapter(this.adapter);
        refresh_btn.setOnClickListener(new ButtonListener(GpioListFragment.this));

        // Warning message about changing the GPIO ports.
        AlertDialog alertDialog;
        alertDialog = new AlertDialog.Builder(this.rootView.getContext()).create();
        alertDialog.setTitle(this.rootView.getResources().getString(R.string.dr_gpio));
        alertDialog.setMessage(this.rootView.getResources().getString(R.string.txt_gpio_warning));
        // The shared listener only closes the dialog.
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", DismissClickListener.INSTANCE);
        alertDialog.show();

        return this.rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Check IF the ads will be shown o not before loading the rest of the views.
        boolean hideAds = RaspManager.preferences.getBoolean("DEFAULT_PREFERENCE", false);
        // Checked again on each call, so a preference changed after the view was built still takes
        // effect.
        AdView adView = this.rootView.findViewById(R.id.adView);
        if ((!hideAds) && (adView.getVisibility() != View.VISIBLE)) {
            adView.setVisibility(View.VISIBLE);
        } else {
            if (hideAds && (adView.getVisibility() != View.GONE)) {
                adView.setVisibility(View.GONE);
            }
        }

        // Shown before the pins are read, and hidden by the callback of the last pin.
        progressBar.setVisibility(ProgressBar.VISIBLE);

        if (getContext() != null) {
            String[] names;
            int i;
            // Each resume builds the pins anew, so the list does not grow on every return.
            this.rows.clear();
            // i runs from 0 to 39: i=0 parks pin 0 in pendingRow.first, i=1 adds row 0 holding
            // pins 0 and 1, and so on, ending with 20 rows.
            for (i = GpioListFragment.DEFAULT_START, names = rootView.getResources().getStringArray(R.array.gpio_names); i < totalCount; ++i) {
                String[] styles = this.rootView.getResources().getStringArray(R.array.gpio_styles);
                // getIdentifier maps the style name to a resource id in this package, returning 0
                // if no such style exists; the id later feeds setTextAppearance.
                int styleId = this.rootView.getResources().getIdentifier(styles[i], "style", this.getContext().getPackageName());

                // Pins are paired two per row: even index first, odd index second
                if (i % 2 != 0) {
                    this.pendingRow.second = new GpioPin(i, names[i], false, false, false, styleId);
                    this.rows.add(new GpioRow(this.pendingRow.first, this.pendingRow.second));
                    this.adapter.notifyDataSetChanged();
                } else {
                    this.pendingRow.first = new GpioPin(i, names[i], false, false, false, styleId);
                }

                this.adapter.notifyDataSetChanged();
            }
        }

        // Also runs when getContext() was null, in which case rows keeps its earlier content.
        this.loadAllGpioStatus();
    }

    /**
     * Precondition: rows holds at least totalCount / 2 entries, as built by onResume. The loop
     * only starts the reads; pin fields are filled by GpioRefreshCallback when its results arrive.
     */
    public final void loadAllGpioStatus() {
        // Load the status of each gpio one by one in background.
        this.progressBar.setVisibility(ProgressBar.VISIBLE);
        GpioRow row;
        for (int i = GpioListFragment.DEFAULT_START; i < (this.totalCount / 2); ++i) {
            row = this.rows.get(i);
            this.readGpioStatus(row.first);
            this.readGpioStatus(row.second);
            this.rows.set(i, row);
            this.adapter.notifyDataSetChanged();
        }
    }

    public final void readGpioStatus(GpioPin gpio) {
        SparseArray<String> commands = new SparseArray<>();
        // sysfs names are 1-based here: pin index 0 becomes gpio1, and index 39 becomes gpio40.
        String gpioName = new StringBuilder("gpio").append(gpio.index + 1).toString();

        // Send ls and cat using a SparseArray
        commands.put(GpioListFragment.DEFAULT_START, "ls /sys/class/gpio/" + gpioName);
        commands.put(GpioListFragment.DEFAULT_START+1, "cat /sys/class/gpio/" + gpioName + "/direction");
        commands.put(GpioListFragment.DEFAULT_START+2, "cat /sys/class/gpio/" + gpioName + "/value");

        GpioRefreshCallback callback = new GpioRefreshCallback(this, gpio);
        // Keys 0, 1 and 2 map to the ls, direction and value outputs, which GpioRefreshCallback
        // reads back by the same keys; service must have been set in onCreateView.
        new CommandTask(service.session, callback).execute(commands);
    }
}
