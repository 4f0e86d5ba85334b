/*
 * Fills navigation drawer rows from DrawerItem entries, reusing recycled rows through a
 * DrawerViewHolder kept in each row's tag.
 */
package app.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenia.raspmanager.R;

import java.util.Vector;

public class DrawerAdapter extends ArrayAdapter<DrawerItem> {

    public final Activity activity;

    public DrawerAdapter(Activity activity, Vector<DrawerItem> items) {
        super(activity, R.layout.drawer_list_item, items);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        DrawerViewHolder holder;

        // A row is inflated and its holder built only when no recycled view is supplied. A
        // recycled row keeps the sizing it was given when it was made.
        if (row == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            row = inflater.inflate(R.layout.drawer_list_item, parent, false);
            holder = new DrawerViewHolder();
            holder.icon = (ImageView) row.findViewById(R.id.imgIconDrawer);
            holder.title = (TextView) row.findViewById(R.id.txtTitleDrawer);

            Configuration config = activity.getResources().getConfiguration();
            // In landscape the icon is capped at 20 by 20 pixels and the title text set to 12
            // scaled pixels, once for each newly inflated row.
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                holder.icon.setMaxHeight(20);
                holder.icon.setMaxWidth(20);
                holder.title.setTextSize(12.0f);
            }

            row.setTag(holder);
        } else {
            holder = (DrawerViewHolder) row.getTag();
        }

        DrawerItem item = getItem(position);
        // A null item leaves the row's previous icon and title in place.
        if (item != null) {
            holder.icon.setImageResource(item.icon);
            holder.title.setText(item.title);
            // The title is also stored as the text view's tag.
            holder.title.setTag(item.title);
        }

        return row;
    }
}
