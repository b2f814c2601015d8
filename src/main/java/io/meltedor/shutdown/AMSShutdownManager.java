/*
 * Process-wide singleton holding shutdown listeners in a concurrent queue. notifyShutdown drains
 * the queue in subscription order, so each subscription is called once, and later subscriptions
 * wait for the next notify.
 */
package io.meltedor.shutdown;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tells the parts that subscribed that the server (this process) is shutting down.
 */
public class AMSShutdownManager {

	private static Logger logger = LoggerFactory.getLogger(AMSShutdownManager.class);

	private static final AMSShutdownManager instance = new AMSShutdownManager();

	private Queue<IShutdownListener> listeners = new ConcurrentLinkedQueue<>();

	public static AMSShutdownManager getInstance() {
		return instance;
	}

	public void subscribe(IShutdownListener listener) {
		listeners.add(listener);
	}

	public void notifyShutdown() {
		IShutdownListener listener;
		while ((listener = listeners.poll()) != null) {
			try {
				listener.serverShuttingdown();
			}
			catch (Exception e) {
				logger.error("Shutdown listener failed: {}", e.getMessage());
			}
		}
	}
}
