package io.meltedor.track;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import io.meltedor.datastore.db.DataStore;
import io.vertx.core.Vertx;

/**
 * Reads the active subtracks of the registered main tracks from the data store every period and gives each
 * listener the list (onSubTracks: it adds the new ones and removes the ones gone). The timer runs while some
 * listener is registered.
 */
public class SubtrackPoller implements ISubtrackPoller {

	private static final Logger logger = LoggerFactory.getLogger(SubtrackPoller.class);

	private final Vertx vertx;
	private final DataStore dataStore;
	private final long periodMs;

	/**
	 * Main track id to its listeners. Concurrent because poll runs on the Vert.x timer without
	 * this object's lock while register and unRegister change the map.
	 */
	private final Map<String, Queue<SubtrackListener>> listeners = new ConcurrentHashMap<>();
	/**
	 * -1 means no timer is running. It is only changed under this object's lock.
	 */
	private long timerId = -1;

	public SubtrackPoller(Vertx vertx, DataStore dataStore, long periodMs) {
		this.vertx = vertx;
		this.dataStore = dataStore;
		this.periodMs = periodMs;
	}

	@Override
	public synchronized void register(String mainTrackId, SubtrackListener listener) {
		listeners.computeIfAbsent(mainTrackId, id -> new ConcurrentLinkedQueue<>()).add(listener);
		// Only the first registration starts the timer, so all main tracks share one periodic
		// poll.
		if (timerId == -1) {
			timerId = vertx.setPeriodic(periodMs, id -> poll());
		}
	}

	@Override
	public synchronized void unRegister(String mainTrackId, SubtrackListener listener) {
		Queue<SubtrackListener> mainTrackListeners = listeners.get(mainTrackId);
		if (mainTrackListeners != null) {
			mainTrackListeners.remove(listener);
			// Empty queues are dropped so that listeners.isEmpty() below can stop the timer.
			if (mainTrackListeners.isEmpty()) {
				listeners.remove(mainTrackId);
			}
		}
		if (listeners.isEmpty() && timerId != -1) {
			vertx.cancelTimer(timerId);
			timerId = -1;
		}
	}

	private void poll() {
		listeners.forEach((mainTrackId, mainTrackListeners) -> {
			// One data store read per main track each period, shared by all of its listeners.
			var subtracks = dataStore.getActiveSubtracks(mainTrackId, null);
			for (SubtrackListener listener : mainTrackListeners) {
				// A failing listener is logged, and the other listeners and later polls still run.
				try {
					listener.onSubTracks(subtracks);
				}
				catch (Exception e) {
					logger.error("Subtrack listener of {} failed: {}", mainTrackId, e.getMessage());
				}
			}
		});
	}
}
