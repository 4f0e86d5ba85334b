package app.shell;

import android.util.Log;

import app.terminal.TerminalFragment;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * Reads the shell's output line by line and posts each line to the terminal's output handler,
 * until the reader thread is interrupted. While there is no shell reader yet, or its stream has
 * ended, it waits for the next one (a reconnect builds a new shell).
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
				String line = reader != null ? reader.readLine() : null;
				if (line != null) {
					fragment.outputHandler.obtainMessage(0, line).sendToTarget();
				} else {
					Thread.sleep(200);
				}
			}
		} catch (InterruptedException | IOException e) {
			Log.v("RASPMANAGER", "Shell reader stopped: " + e.getMessage());
		}
	}
}
