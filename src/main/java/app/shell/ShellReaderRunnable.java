package app.shell;

import android.util.Log;

import app.terminal.TerminalFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Posts the shell's output line by line to the terminal's output handler, until the reader thread is
 * interrupted (the app paused). The shell's output is a piped stream, which fails its writer (and so
 * closes the shell) once the thread that last read it has ended: one pipe thread reads it for the
 * fragment's whole life and keeps the lines that come while no reader thread runs.
 */
public final class ShellReaderRunnable implements Runnable {
	public final TerminalFragment fragment;
	private final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
	private Thread pipeThread;

	public ShellReaderRunnable(TerminalFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void run() {
		startPipeThread();
		try {
			while (!Thread.currentThread().isInterrupted()) {
				fragment.outputHandler.obtainMessage(0, lines.take()).sendToTarget();
			}
		} catch (InterruptedException e) {
			Log.v("RASPMANAGER", "Shell reader stopped");
		}
	}

	private synchronized void startPipeThread() {
		if (pipeThread != null) {
			return;
		}
		pipeThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					// Reads the shell then current (a reconnect builds a new one), and only once output has
					// come, so a shell replaced before it connected does not hold the thread
					BufferedReader reader = fragment.reader;
					String line = null;
					try {
						line = reader != null && reader.ready() ? reader.readLine() : null;
					} catch (IOException e) {
						Log.v("RASPMANAGER", "Shell output ended: " + e.getMessage());
					}
					if (line != null) {
						lines.add(line);
					} else {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							return;
						}
					}
				}
			}
		});
		pipeThread.setDaemon(true);
		pipeThread.start();
	}
}
