/*
 * Sends the input field's text to the fragment on every editor action, whatever the action id or
 * key event, then returns false so the text view still runs its own handling for that action.
 */
package app.terminal;

import android.view.KeyEvent;
import android.widget.TextView;

public final class EditorActionListener
	implements TextView.OnEditorActionListener {
	public final TerminalFragment fragment;


	public EditorActionListener(TerminalFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		fragment.sendCommand(fragment.inputText.getText().toString(), true);

		return false;
	}
}
