package io.meltedor;

public class AppSettings {

	/**
	 * Where a player's data channel message goes: "all" (the publisher and the other players),
	 * "publisher" (only the publisher) or "none".
	 */
	private String dataChannelPlayerDistribution = "all";

	/**
	 * Firebase service account key (JSON) for Firebase Cloud Messaging; blank: FCM is off
	 */
	private String firebaseAccountKeyJSON;

	/**
	 * Apple Push Notification service: team id, key id, the .p8 private key (PEM) and the server's host name
	 * (api.push.apple.com or api.sandbox.push.apple.com, port 443); APNs is off while one is blank
	 */
	private String apnTeamId;
	private String apnKeyId;
	private String apnPrivateKey;
	private String apnsServer;

	public String getDataChannelPlayerDistribution() {
		return dataChannelPlayerDistribution;
	}

	public void setDataChannelPlayerDistribution(String dataChannelPlayerDistribution) {
		this.dataChannelPlayerDistribution = dataChannelPlayerDistribution;
	}

	public String getFirebaseAccountKeyJSON() {
		return firebaseAccountKeyJSON;
	}

	public void setFirebaseAccountKeyJSON(String firebaseAccountKeyJSON) {
		this.firebaseAccountKeyJSON = firebaseAccountKeyJSON;
	}

	public String getApnTeamId() {
		return apnTeamId;
	}

	public void setApnTeamId(String apnTeamId) {
		this.apnTeamId = apnTeamId;
	}

	public String getApnKeyId() {
		return apnKeyId;
	}

	public void setApnKeyId(String apnKeyId) {
		this.apnKeyId = apnKeyId;
	}

	public String getApnPrivateKey() {
		return apnPrivateKey;
	}

	public void setApnPrivateKey(String apnPrivateKey) {
		this.apnPrivateKey = apnPrivateKey;
	}

	public String getApnsServer() {
		return apnsServer;
	}

	public void setApnsServer(String apnsServer) {
		this.apnsServer = apnsServer;
	}
}
