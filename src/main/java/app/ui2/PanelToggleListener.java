/*
 * Click handler that shows or hides a settings panel and swaps its arrow icon to match. Actions 0
 * and 1 run methods with the same bodies, so the action only decides which of them runs.
 */
package app.ui2;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

public final class PanelToggleListener implements View.OnClickListener
{
    public final ImageButton arrow;
    public final LinearLayout panel;
    public final CameraPreferencesFragment owner;
    public final int action;

    public PanelToggleListener(CameraPreferencesFragment owner, LinearLayout panel, ImageButton arrow, int action)
    {
        super ();
        this.action = action;
        this.owner = owner;
        this.panel = panel;
        this.arrow = arrow;
    }

    @Override
    public final void onClick(View view)
    {
        switch (action)
        {
            case 0:
                toggleCaptureLayout();
                break;
            default:
                    toggleModeLayout();
        }
    }

    private void toggleCaptureLayout()
    {
        // Any state other than VISIBLE, including INVISIBLE, counts as hidden, so the next click
        // shows the panel.
        if (panel.getVisibility() == View.VISIBLE)
        {
            panel.setVisibility(View.GONE);
            // The up arrow marks a collapsed panel and the down arrow an expanded one, with
            // drawables resolved through the owner's root view context.
            arrow.setImageDrawable (ContextCompat.getDrawable ( owner.rootView.getContext (), android.R.drawable.arrow_up_float));
        } else
        {
            panel.setVisibility(View.VISIBLE);
            arrow.setImageDrawable (ContextCompat.getDrawable ( owner.rootView.getContext (), android.R.drawable.arrow_down_float));
        }
    }

    private void toggleModeLayout()
    {
        if (panel.getVisibility() == View.VISIBLE)
        {
        panel.setVisibility(View.GONE);
        arrow.setImageDrawable (ContextCompat.getDrawable(owner.rootView.getContext(),android.R.drawable.arrow_up_float));
        }
        else
        {
        panel.setVisibility(View.VISIBLE);
        arrow.setImageDrawable (ContextCompat.getDrawable( owner.rootView.getContext(),android.R.drawable.arrow_down_float));
        }
    }
}
