package io.meltedor.datastore.db.types;

import java.util.Map;

/**
 * What is kept about a subscriber: its push notification tokens by token
 */
public class SubscriberMetadata {

	private String subscriberId;
	private Map<String, PushNotificationToken> pushNotificationTokens;

	public void setSubscriberId(String subscriberId) {
		this.subscriberId = subscriberId;
	}

	public Map<String, PushNotificationToken> getPushNotificationTokens() {
		return pushNotificationTokens;
	}

	public void setPushNotificationTokens(Map<String, PushNotificationToken> pushNotificationTokens) {
		this.pushNotificationTokens = pushNotificationTokens;
	}
}
