/*
 * Inflates progress_dialog2 and looks up its four views once, so callers can update the bar and
 * text and hook up the cancel button directly. The lookups must follow setContentView, since the
 * views exist only after it.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelnenia.raspmanager.R;

/**
 * Progress dialog of the remote link download: a bar, its text and a cancel button.
 */
public class ProgressDialog2 extends Dialog {
    public final LinearLayout progressLayout;
    public final ProgressBar progressBar;
    public final TextView progressText;
    public final Button cancelButton;

    public ProgressDialog2(Context context) {
        super(context);
        setContentView(R.layout.progress_dialog2);
        progressLayout = findViewById(R.id.progressLayout);
        progressBar = findViewById(R.id.progressBar);
        progressText = findViewById(R.id.progressText);
        cancelButton = findViewById(R.id.cancelButton);
    }
}
