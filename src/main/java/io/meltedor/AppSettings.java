package io.meltedor;

import org.bson.types.ObjectId;

import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Id;

/**
 * The settings of an application (bean "app.settings"); in cluster mode the cluster DB keeps one record per application.
 */
@Entity("AppSettings")
public class AppSettings {

	@Id
	private ObjectId dbId;

	private String appName;

	/** "installed" or "deleted": the cluster nodes create or delete the application accordingly */
	private String appStatus = "installed";

	private boolean pullWarFile;

	private long appInstallationTime;

	private String warFileOriginServerAddress;

	/** The secret of the JWTs that the nodes of the cluster give each other */
	private String clusterCommunicationKey;

	/**
	 * Where a player's data channel message goes: "all" (the publisher and the other players),
	 * "publisher" (only the publisher) or "none".
	 */
	private String dataChannelPlayerDistribution = "all";

	public String getDataChannelPlayerDistribution() {
		return dataChannelPlayerDistribution;
	}

	public void setDataChannelPlayerDistribution(String dataChannelPlayerDistribution) {
		this.dataChannelPlayerDistribution = dataChannelPlayerDistribution;
	}

	public ObjectId getDbId() {
		return dbId;
	}

	public void setDbId(ObjectId dbId) {
		this.dbId = dbId;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppStatus() {
		return appStatus;
	}

	public void setAppStatus(String appStatus) {
		this.appStatus = appStatus;
	}

	public boolean isPullWarFile() {
		return pullWarFile;
	}

	public void setPullWarFile(boolean pullWarFile) {
		this.pullWarFile = pullWarFile;
	}

	public long getAppInstallationTime() {
		return appInstallationTime;
	}

	public void setAppInstallationTime(long appInstallationTime) {
		this.appInstallationTime = appInstallationTime;
	}

	public String getWarFileOriginServerAddress() {
		return warFileOriginServerAddress;
	}

	public void setWarFileOriginServerAddress(String warFileOriginServerAddress) {
		this.warFileOriginServerAddress = warFileOriginServerAddress;
	}

	public String getClusterCommunicationKey() {
		return clusterCommunicationKey;
	}

	public void setClusterCommunicationKey(String clusterCommunicationKey) {
		this.clusterCommunicationKey = clusterCommunicationKey;
	}
}
