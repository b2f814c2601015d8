/*
 * Called by AMSShutdownManager.notifyShutdown once per subscription.
 */
package io.meltedor.shutdown;

public interface IShutdownListener {

	void serverShuttingdown();
}
