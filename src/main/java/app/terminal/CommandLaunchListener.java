/*
 * Handles clicks for two buttons, chosen by kind: kind 0 sends the input field's text through the
 * fragment with the flag true, and every other kind opens CommandsActivity, whose result comes
 * back to the fragment's onActivityResult under that request code.
 */
package app.terminal;

import android.content.Intent;
import android.view.View;

import com.pelnenia.raspmanager.command.customcmds.CommandsActivity;

public final class CommandLaunchListener implements View.OnClickListener {
	public final TerminalFragment fragment;
	public final int kind;


	public CommandLaunchListener(TerminalFragment fragment, int kind) {
		this.fragment = fragment;
		this.kind = kind;
	}

	@Override
	public final void onClick(View view) {
		switch (this.kind) {
			case 0:
				fragment.sendCommand(this.fragment.inputText.getText().toString(), true);
				return;
			default:
				Intent intent = new Intent(fragment.rootView.getContext(), CommandsActivity.class);
				// Opens the commands screen with request code 30.
				fragment.startActivityForResult(intent, 30);
				return;
		}
	}
}
