package io.meltedor.cluster;

import java.util.List;

import io.meltedor.AppSettings;
import io.meltedor.statistic.StatsCollector;

/**
 * The cluster DB: the nodes of the cluster and the cluster-wide settings of the applications.
 */
public interface IClusterStore {

	long getNodeCount();

	/**
	 * Returns a page of the nodes: it starts at offset and holds at most size nodes.
	 */
	List<ClusterNode> getClusterNodes(int offset, int size);

	ClusterNode getClusterNode(String nodeId);

	ClusterNode getClusterNodeFromIP(String ipAddress);

	boolean deleteNode(String id);

	boolean addOrUpdate(ClusterNode clusterNode);

	boolean saveSettings(AppSettings settings);

	long deleteAppSettings(String appName);

	AppSettings getSettings(String appName);

	List<AppSettings> getAllSettings();

	void setStatsCollector(StatsCollector statsCollector);
}
