/*
 * Shows or hides a collapsible panel on the status screen when its toggle button is clicked, and
 * swaps the button's arrow icon to match. The panel and button are fixed per listener, while the
 * fragment only supplies the context for loading the drawable. Every mode, 0 to 4 and the default,
 * runs the same steps, so mode does not change the result; a visible panel becomes GONE with an
 * upward arrow, and any other visibility, including INVISIBLE, becomes VISIBLE with a downward
 * arrow.
 */
package app.status;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

public final class ToggleClickListener implements View.OnClickListener {
    /**
     * Selects a switch branch only; all branches behave alike.
     */
    public final int mode;
    public final StatusFragment fragment;
    /**
     * The panel whose visibility is flipped; it is read on each click, so changes made elsewhere
     * are respected.
     */
    public final LinearLayout panel;
    /**
     * The button whose image is replaced after every click.
     */
    public final ImageButton toggleButton;

    @Override
    public final void onClick(View view) {
        // Down is the default icon, used when the panel is being shown; the hide path overwrites
        // it with the up arrow.
        int icon = android.R.drawable.arrow_down_float;
        switch (mode) {
            case 0: {
                Context context;
                if (panel.getVisibility() == View.VISIBLE) {
                    panel.setVisibility(View.GONE);
                    // Context is read from rootView on each click in both paths, so it follows the
                    // fragment's current root view.
                    context = fragment.rootView.getContext();
                    icon = android.R.drawable.arrow_up_float;
                } else {
                    panel.setVisibility(View.VISIBLE);
                    context = fragment.rootView.getContext();
                }
                // ContextCompat.getDrawable loads the platform arrow in that context; each click
                // reloads it rather than caching it.
                toggleButton.setImageDrawable(ContextCompat.getDrawable(context, icon));
                return;
            }
            // Identical to case 0, as are cases 2 to 4 and the default.
            case 1: {
                Context context;
                if (panel.getVisibility() == View.VISIBLE) {
                    panel.setVisibility(View.GONE);
                    context = fragment.rootView.getContext();
                    icon = android.R.drawable.arrow_up_float;
                } else {
                    panel.setVisibility(View.VISIBLE);
                    context = fragment.rootView.getContext();
                }
                toggleButton.setImageDrawable(ContextCompat.getDrawable(context, icon));
                return;
            }
            case 2: {
                Context context;
                if (panel.getVisibility() == View.VISIBLE) {
                    panel.setVisibility(View.GONE);
                    context = fragment.rootView.getContext();
                    icon = android.R.drawable.arrow_up_float;
                } else {
                    panel.setVisibility(View.VISIBLE);
                    context = fragment.rootView.getContext();
                }
                toggleButton.setImageDrawable(ContextCompat.getDrawable(context, icon));
                return;
            }
            case 3: {
                Context context;
                if (panel.getVisibility() == View.VISIBLE) {
                    panel.setVisibility(View.GONE);
                    context = fragment.rootView.getContext();
                    icon = android.R.drawable.arrow_up_float;
                } else {
                    panel.setVisibility(View.VISIBLE);
                    context = fragment.rootView.getContext();
                }
                toggleButton.setImageDrawable(ContextCompat.getDrawable(context, icon));
                return;
            }
            case 4: {
                Context context;
                if (panel.getVisibility() == View.VISIBLE) {
                    panel.setVisibility(View.GONE);
                    context = fragment.rootView.getContext();
                    icon = android.R.drawable.arrow_up_float;
                } else {
                    panel.setVisibility(View.VISIBLE);
                    context = fragment.rootView.getContext();
                }
                toggleButton.setImageDrawable(ContextCompat.getDrawable(context, icon));
                return;
            }
            default: {
                Context context;
                if (panel.getVisibility() == View.VISIBLE) {
                    panel.setVisibility(View.GONE);
                    context = fragment.rootView.getContext();
                    icon = android.R.drawable.arrow_up_float;
                } else {
                    panel.setVisibility(View.VISIBLE);
                    context = fragment.rootView.getContext();
                }
                toggleButton.setImageDrawable(ContextCompat.getDrawable(context, icon));
                return;
            }
        }
    }

    /**
     * Stores the four arguments as given; nothing is validated, and the click handler dereferences
     * the panel, the button and the fragment's rootView.
     */
    public ToggleClickListener(StatusFragment fragment,
                               LinearLayout panel,
                               ImageButton toggleButton,
                               int mode) {
        this.mode = mode;
        this.fragment = fragment;
        this.panel = panel;
        this.toggleButton = toggleButton;
    }
}
