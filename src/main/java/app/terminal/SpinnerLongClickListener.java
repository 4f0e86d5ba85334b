/*
 * On a long press, looks up the spinner's selected item text in the fragment's shared
 * shortcutBytes map and sends the bytes found; returning true consumes the press so no normal
 * click follows it.
 */
package app.terminal;

import android.view.View;
import android.widget.Spinner;

public final class SpinnerLongClickListener implements View.OnLongClickListener {
	public final TerminalFragment fragment;

	public final Spinner spinner;

	public SpinnerLongClickListener(TerminalFragment fragment, Spinner spinner) {
		this.fragment = fragment;
		this.spinner = spinner;
	}

	@Override
	public final boolean onLongClick(View v) {
		String key = spinner
			.getSelectedItem().toString();
		byte[] shortcut = TerminalFragment.shortcutBytes.get(key);
		fragment.sendBytes(shortcut);
		return true;
	}
}
