package io.meltedor.enterprise.cluster;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.vertx.core.Vertx;

/**
 * Deletes the live stream files an edge fetched from the origin once nobody asked for them for a while.
 */
public class HLSFileDeletionManager {

	private Map<String, Long> lastRequestTimes = new ConcurrentHashMap<>();

	public HLSFileDeletionManager(Vertx vertx) {
		// Checking every third of the wait delay removes a file between one and four thirds of the
		// delay after its last request: with 30 s, 30 to 40 s.
		vertx.setPeriodic(TcpCluster.DELETE_HLS_FILES_WAIT_DELAY / 3, id -> deleteUnusedFiles());
	}

	public void addNewFile(String requestURI) {
		// Each request overwrites the time, so a file that is still asked for stays.
		lastRequestTimes.put(requestURI, System.currentTimeMillis());
	}

	private void deleteUnusedFiles() {
		long limit = System.currentTimeMillis() - TcpCluster.DELETE_HLS_FILES_WAIT_DELAY;
		lastRequestTimes.entrySet().removeIf(entry -> {
			if (entry.getValue() < limit) {
				new File("webapps" + entry.getKey()).delete();
				return true;
			}
			return false;
		});
	}
}
