/*
 * Pair of pins shown side by side in one list row.
 */
package gpio;

public class GpioRow {
    public GpioPin first, second;

    public GpioRow(GpioPin first, GpioPin second) {
        super();
        this.first = first;
        this.second = second;
    }
}
