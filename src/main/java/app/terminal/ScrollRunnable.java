package app.terminal;

import android.view.View;
import android.widget.ScrollView;

/**
 * Scrolls the terminal output to the bottom and gives the input field the focus.
 */
public final class ScrollRunnable implements Runnable {
	public final TerminalFragment.OutputHandler outputHandler;
    public final ScrollView scrollView;
	
	public ScrollRunnable(TerminalFragment.OutputHandler outputHandler, ScrollView scrollView) {
        this.outputHandler = outputHandler;
        this.scrollView = scrollView;
	}
	
	@Override
	public final void run() {
        // Posted after the append, so layout includes the new text and fullScroll reaches the real
        // bottom.
        scrollView.fullScroll(View.FOCUS_DOWN);
        // Without this, requestFocus fails while the device is in touch mode.
        outputHandler.input.setFocusableInTouchMode(true);
        outputHandler.input.requestFocus();
	}
}
