package io.meltedor.pushnotification;

import java.util.List;

import org.json.simple.JSONObject;

import io.meltedor.rest.model.Result;

public interface IPushNotificationService {

	/**
	 * The push services; the name is the pnsType a client registers its token with
	 */
	public enum PushNotificationServiceTypes {
		/**
		 * toString gives the short pnsType ("fcm", "apn"), not the constant name, so comparisons
		 * must use toString().
		 */
		FIREBASE_CLOUD_MESSAGING("fcm"),
		APPLE_PUSH_NOTIFICATION("apn");

		private String name;

		PushNotificationServiceTypes(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * Sends to all tokens of the subscribers, each through its own service
	 */
	public Result sendNotification(List<String> subscriberIds, JSONObject jsonMessage);

	/**
	 * Sends to the subscribers' tokens of one service
	 */
	public Result sendNotification(List<String> subscriberIds, JSONObject jsonMessage, String serviceName);

	/**
	 * Sends to a topic
	 */
	public Result sendNotification(String topic, JSONObject jsonMessage);

	public boolean isFcmEnabled();

	public boolean isAPNEnabled();
}
