package gpio;

import android.util.SparseArray;
import android.view.View;

import app.ssh.CommandTask;

import com.pelnenia.raspmanager.R;

/**
 * Stores one pin's read results in its GpioPin and redraws the list while it loads.
 */
public final class GpioRefreshCallback implements CommandTask.ResultCallback {
    public final GpioListFragment fragment;
    public final GpioPin gpio;

    @Override
    public final void onResults(SparseArray results) {
        // These keys match the ones put in readGpioStatus: ls output, then direction, then value.
        // An empty value reads as low.
        String lsOutput = (String) results.get(GpioListFragment.DEFAULT_START);
        String direction = (String) results.get(GpioListFragment.DEFAULT_START+1);
        String value = (String) results.get(GpioListFragment.DEFAULT_START+2);

        gpio.enabled = !lsOutput.isEmpty();
        gpio.input = direction.equalsIgnoreCase(fragment.rootView.getContext().getString(R.string.txt_gpio_in));
        gpio.high = !(value.isEmpty()) && (Integer.parseInt(value) != 0);
        fragment.adapter.notifyDataSetChanged();
        // Hide the progress bar once the last pin has been read
        if((gpio.index)+1 == fragment.totalCount) {
            // With totalCount 40, index 39 is the last pin that loadAllGpioStatus requests.
            fragment.progressBar.setVisibility(View.GONE);
        }
    }

    public GpioRefreshCallback(GpioListFragment fragment, GpioPin gpio) {
        super();
        this.fragment = fragment;
        this.gpio = gpio;
    }
}
