package app.ui;

import com.pelnenia.raspmanager.MainActivity;

import app.event.EventData;
import app.event.EventListener;

/**
 * Ignores every event. It holds no state, so the single INSTANCE can be shared.
 */
public final class NoOpEventListener implements EventListener {

    public static final NoOpEventListener INSTANCE = new NoOpEventListener();

    @Override
    public final void onEvent(EventData data) {
        int ignored = MainActivity.ZERO;
    }
}
