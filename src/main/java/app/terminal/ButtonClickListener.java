/*
 * Handles clicks for two terminal buttons, chosen by kind: kind 0 sends the current input text
 * with a tab appended, and every other kind starts a connection only when the fragment's SSH
 * session is missing or not connected.
 */
package app.terminal;

import android.view.View;

import com.jcraft.jsch.Session;

import app.ui.ConnectionCallbacks;

public final class ButtonClickListener implements View.OnClickListener {
	public final TerminalFragment fragment;
	public final int kind;


	public ButtonClickListener(TerminalFragment fragment, int kind) {
		this.fragment = fragment;
		this.kind = kind;
	}

	@Override
	public final void onClick(View view) {
		switch (this.kind) {
			case 0:
				fragment.sendCommand(fragment.inputText.getText().toString() + '\t', false);
				return;
			default:
				Session session = fragment.connection.session;
				// A null session counts as disconnected, so the first click before any session
				// exists also connects; a live session makes this click do nothing.
				boolean connected = session != null && session.isConnected();
				if(!connected) {
					ConnectionCallbacks connectionCallbacks = new ConnectionCallbacks(fragment);
					fragment.connection.connect(connectionCallbacks);
				}
				return;
		}
	}
}
