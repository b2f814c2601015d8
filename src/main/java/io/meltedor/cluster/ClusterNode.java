package io.meltedor.cluster;

import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Id;

/**
 * A node of the cluster as the cluster DB keeps it. The stats fields are written by the cluster store.
 */
@Entity("clusternode")
public class ClusterNode {

	/**
	 * The id is the Morphia document id of the node.
	 */
	@Id
	private String id;
	private String ip;
	private long lastUpdateTime;
	private String memory;
	private int cpu;
	private long dbQueryAveargeTimeMs;

	/**
	 * Morphia needs a no-argument constructor to build nodes read from the DB.
	 */
	public ClusterNode() {
	}

	public ClusterNode(String ip, String id) {
		this.ip = ip;
		this.id = id;
		// A new node counts as updated at the moment it is created.
		this.lastUpdateTime = System.currentTimeMillis();
	}

	public String getId() {
		return id;
	}

	public String getIp() {
		return ip;
	}

	public long getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(long lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}
}
