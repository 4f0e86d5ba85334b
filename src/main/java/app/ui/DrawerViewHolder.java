package app.ui;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of one drawer row, kept as the row's tag.
 */
public class DrawerViewHolder {
    public ImageView icon;
    public TextView title;
}
