/*
 * Binds ExplorerEntry items to explorer_item rows for a ListView. getView reuses a row's
 * ViewHolder when one is attached, then resets what a reused row may still carry from an earlier
 * position: the icon listener, icon, size text, name and background. Directories and symlinks get
 * folder or navigation icons and an empty size. Other entries get an icon picked by file extension
 * from string-array resources and a size scaled from B up to TB. Selected entries get the
 * row_activated background.
 */
package app.explorer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenia.raspmanager.R;

import app.ui.FileUtils;
import androidx.core.content.ContextCompat;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Vector;

public class ExplorerAdapter extends ArrayAdapter<ExplorerEntry> {
    /**
     * Supplies the inflater, resources and colours used in getView.
     */
    public final Context context;

    public ExplorerAdapter(Context context, Vector<ExplorerEntry> items) {
        super(context, R.layout.explorer_item, items);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // Create a new view when there is no view to reuse
        if (convertView == null) {
            // Inflated with attachToRoot false, because the ListView adds the returned row itself.
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.explorer_item, parent, false);
            viewHolder.root = (LinearLayout) convertView.findViewById(R.id.lyExplorerItem);
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.imgIcon);
            viewHolder.fileName = (TextView) convertView.findViewById(R.id.txtFileName);
            viewHolder.fileSize = (TextView) convertView.findViewById(R.id.txtFileSize);
            convertView.setTag(viewHolder); // Attach the viewHolder to ConvertView
        } else {
            viewHolder = (ViewHolder) convertView.getTag(); // Otherwise, assign the viewHolder that is already attached to the ConvertView
        }

        // Rows at positions 0 and 1 get no icon listener, and lose one a reused view still has.
        if (position > 1) { // Clicking the icon performs a click on the whole item
            viewHolder.icon.setOnClickListener(new ItemClickListener(parent, position));
        } else {
            viewHolder.icon.setOnClickListener(null);
            viewHolder.icon.setClickable(false);
        }

        // getItem may give null, and each later step checks for it. A null entry leaves the name
        // text of a reused row unchanged.
        final ExplorerEntry entry = getItem(position);

        // Set the row icon based on the file type
        if (entry != null && entry.directory) {
            // Navigation rows are recognised by comparing the name with the localised
            // explorer_goRoot and explorer_goUp strings, so a real folder with one of those names
            // gets the same icon. explorer_goRoot shows explorer_go_up_new, and explorer_goUp
            // shows explorer_go_prev_new.
            if (!entry.name.equals(this.context.getResources().getString(R.string.explorer_goRoot))) {
                if (entry.name.equals(this.context.getResources().getString(R.string.explorer_goUp))) {
                    viewHolder.icon.setImageResource(R.drawable.explorer_go_prev_new);
                } else {
                    viewHolder.icon.setImageResource(R.drawable.explorer_folder_new);
                }
            } else {
                viewHolder.icon.setImageResource(R.drawable.explorer_go_up_new);
            }
            viewHolder.fileSize.setText("");

        } else if (entry != null && entry.symlink) {
            // Symlinks get the same navigation checks, and any other symlink gets the folder-link
            // icon. An entry flagged as both directory and symlink takes the directory branch.
            if (!entry.name.equals(this.context.getResources().getString(R.string.explorer_goRoot))) {
                if (entry.name.equals(this.context.getResources().getString(R.string.explorer_goUp))) {
                    viewHolder.icon.setImageResource(R.drawable.explorer_go_prev_new);
                } else {
                    viewHolder.icon.setImageResource(R.drawable.explorer_folder_link_new);
                }
            } else {
                viewHolder.icon.setImageResource(R.drawable.explorer_go_up_new);
            }
            viewHolder.fileSize.setText("");

        } else {

            final String[] audio;
            final String[] image;
            final String[] video;
            final String[] text;
            final String[] pdf;
            final String[] zip;
            final String[] web;
            final String[] script;

            // These arrays are read from resources again on each getView call for a file row.
            audio = this.context.getResources().getStringArray(R.array.audio_formats);
            image = this.context.getResources().getStringArray(R.array.image_formats);
            video = this.context.getResources().getStringArray(R.array.video_formats);
            text = this.context.getResources().getStringArray(R.array.text_formats);
            pdf = this.context.getResources().getStringArray(R.array.pdf_formats);
            web = this.context.getResources().getStringArray(R.array.web_formats);
            script = this.context.getResources().getStringArray(R.array.script_formats);
            zip = this.context.getResources().getStringArray(R.array.zip_formats);

            if (entry != null) {

                // The extension is tested in the order audio, image, video, text, pdf, zip, web,
                // script, and the first array containing it sets the icon. No match gives
                // explorer_unknown_new. contains uses equals, so the extension must match the
                // resource entry exactly.
                String extension = FileUtils.getFileExtension(entry.name);

                if (Arrays.asList(audio).contains(extension)) {
                    viewHolder.icon.setImageResource(R.drawable.explorer_audio_new);
                } else if (Arrays.asList(image).contains(extension)) {
                    viewHolder.icon.setImageResource(R.drawable.explorer_image_new);
                } else if (Arrays.asList(video).contains(extension)) {
                    viewHolder.icon.setImageResource(R.drawable.explorer_video_new);
                } else if (Arrays.asList(text).contains(extension)) {
                    viewHolder.icon.setImageResource(R.drawable.explorer_text_new);
                } else if (Arrays.asList(pdf).contains(extension)) {
                    viewHolder.icon.setImageResource(R.drawable.explorer_pdf_new);
                } else if (Arrays.asList(zip).contains(extension)) {
                    viewHolder.icon.setImageResource(R.drawable.explorer_zip_new);
                } else if (Arrays.asList(web).contains(extension)) {
                    viewHolder.icon.setImageResource(R.drawable.explorer_web_new);
                } else if (Arrays.asList(script).contains(extension)) {
                    viewHolder.icon.setImageResource(R.drawable.explorer_script);
                } else {
                    viewHolder.icon.setImageResource(R.drawable.explorer_unknown_new);
                }

                // Work out a readable file size
                String readableFileSize = "0 B";
                // A size of zero or less keeps 0 B, since log10 is undefined there.
                if (entry.size > 0) {
                    final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
                    // digitGroups is the power of 1024 below the size. For 1536 bytes,
                    // log10(1536)/log10(1024) ≈ 1.06 truncates to 1, so 1536/1024 prints 1.50 KB;
                    // 500 bytes gives 0 and prints 500.00 B.
                    int digitGroups = (int) (Math.log10(entry.size) / Math.log10(1024));
                    readableFileSize = new DecimalFormat("0.00").format(entry.size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
                }

                viewHolder.fileSize.setText(readableFileSize);
            }

        }

        if (entry != null) {
            viewHolder.fileName.setText(entry.name);
        }

        // Highlight selected items, otherwise reset the background to transparent
        if (entry != null && entry.selected) {
            viewHolder.root.setBackgroundColor(ContextCompat.getColor(this.context, R.color.row_activated));
        } else {
            // Set on every unselected row, because a reused row may still show the previous
            // entry's highlight.
            viewHolder.root.setBackgroundColor(ContextCompat.getColor(this.context, android.R.color.transparent));
        }

        return convertView;
    }

    /**
     * Caches a row's four child views, so findViewById runs once per inflated row. It is stored as
     * the row's tag.
     */
    public static class ViewHolder {
        public LinearLayout root;
        public ImageView icon;
        public TextView fileName;
        public TextView fileSize;
    }
}
