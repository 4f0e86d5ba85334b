package gpio;

/**
 * One header pin of the list: its position (0 to 39), name and text style, and the state last read
 * from the Pi.
 */
public class GpioPin {
    public final int index;
    public final String name;
    public final int style;
    public boolean enabled;
    public boolean input;
    public boolean high;

    public GpioPin(int index, String name, boolean enabled, boolean input, boolean high, int style) {
        this.index = index;
        this.name = name;
        this.enabled = enabled;
        this.input = input;
        this.high = high;
        this.style = style;
    }
}
