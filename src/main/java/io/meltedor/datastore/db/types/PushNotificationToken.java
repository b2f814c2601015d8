package io.meltedor.datastore.db.types;

/**
 * A device's push notification token and the service (pnsType) it belongs to
 */
public class PushNotificationToken {

	private String token;
	private String serviceName;

	public PushNotificationToken(String token, String serviceName) {
		this.token = token;
		this.serviceName = serviceName;
	}

	public String getToken() {
		return token;
	}

	public String getServiceName() {
		return serviceName;
	}
}
