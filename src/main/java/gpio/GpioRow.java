package gpio;

/**
 * Mutable pair for one list item. Either pin may be null, as in GpioListFragment.pendingRow before
 * it is filled.
 */
public class GpioRow {
    public GpioPin first, second;

    public GpioRow(GpioPin item1, GpioPin item2) {
        super();
        this.first = item1;
        this.second = item2;
    }
}
