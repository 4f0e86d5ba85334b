package app.shell;

import android.util.Log;

import app.terminal.TerminalFragment;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * Reads the shell's output line by line and posts each line to the terminal's output handler,
 * until the reader thread is interrupted. While the current shell has no output (none yet, or its
 * stream has ended) it waits and looks again, at the shell then current (a reconnect builds a new one).
 */
public final class ShellReaderRunnable implements Runnable {
	public final TerminalFragment fragment;

	public ShellReaderRunnable(TerminalFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void run() {
		try {
			while (!Thread.currentThread().isInterrupted()) {
				BufferedReader reader = fragment.reader;
				// Reads only once output has come, so a shell replaced before it connected does not hold the thread
				String line = reader != null && reader.ready() ? reader.readLine() : null;
				if (line != null) {
					fragment.outputHandler.obtainMessage(0, line).sendToTarget();
				} else {
					Thread.sleep(100);
				}
			}
		} catch (InterruptedException | IOException e) {
			Log.v("RASPMANAGER", "Shell reader stopped: " + e.getMessage());
		}
	}
}
