/*
 * Sends push notifications through Firebase Cloud Messaging and the Apple Push Notification
 * service, either to the stored tokens of given subscribers or, for Firebase only, to a topic.
 * Subscriber sends look up each subscriber's metadata in the data store, sort its tokens by
 * service name, and pass each list to sendPushNotification, which builds one multicast Firebase
 * message or one APNs notification per token from the same JSON. Whether a service is usable is
 * decided lazily by isFcmEnabled and isAPNEnabled, which reread the settings on each call and
 * create or tear down the Firebase app or the APNs client when credentials appear or are cleared.
 * setApplicationContext must run first, because it fills the settings and data store that the send
 * and enablement methods read.
 */
package io.meltedor.enterprise.pushnotification;

import com.eatthepath.pushy.apns.ApnsClient;
import com.eatthepath.pushy.apns.ApnsClientBuilder;
import com.eatthepath.pushy.apns.DeliveryPriority;
import com.eatthepath.pushy.apns.PushNotificationResponse;
import com.eatthepath.pushy.apns.PushType;
import com.eatthepath.pushy.apns.auth.ApnsSigningKey;
import com.eatthepath.pushy.apns.util.ApnsPayloadBuilder;
import com.eatthepath.pushy.apns.util.SimpleApnsPayloadBuilder;
import com.eatthepath.pushy.apns.util.SimpleApnsPushNotification;
import com.eatthepath.pushy.apns.util.TokenUtil;
import com.eatthepath.pushy.apns.util.concurrent.PushNotificationFuture;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.BatchResponse;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingException;
import com.google.firebase.messaging.Message;
import com.google.firebase.messaging.MulticastMessage;
import com.google.firebase.messaging.Notification;

import io.meltedor.AppSettings;
import io.meltedor.datastore.db.DataStore;
import io.meltedor.datastore.db.IDataStoreFactory;
import io.meltedor.datastore.db.types.PushNotificationToken;
import io.meltedor.datastore.db.types.SubscriberMetadata;
import io.meltedor.pushnotification.IPushNotificationService;
import io.meltedor.rest.model.Result;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class PushNotificationService implements IPushNotificationService, ApplicationContextAware{

	private static final String APN_DOES_NOT_SUPPORT_PUSHING_TOPIC_MESSAGES_TO_MULTIUSERS_USE_SEND_PUSH_NOTIFICATION_TO_ONLY_SPECIFIC_USERS = "APN does not support pushing topic messages to multiusers. Use send push notification to only specific users";
	private static final String FIREBASE_CLOUD_MESSAGING_IS_NOT_ENABLED_TO_SEND_PUSH_NOTIFICATIONS = "Firebase Cloud Messaging is not enabled to send push notifications";
	private static final String APPLE_PUSH_NOTIFICATION_IS_NOT_ENABLED_TO_SEND_PUSH_NOTIFICATIONS = "Apple Push Notification is not enabled to send push notifications";
	private static Logger logger = LoggerFactory.getLogger(PushNotificationService.class);
	/**
	 * True only after isFcmEnabled has initialized the default FirebaseApp; reset when the account
	 * key becomes blank.
	 */
	private boolean fcmEnabled = false;
	/**
	 * True while apnsClient holds a client built from the current APN settings.
	 */
	private boolean apnEnabled = false;
	private DataStore dataStore;
	private AppSettings appSettings;
	/**
	 * Stays null until isAPNEnabled first succeeds; after settings are cleared it still references
	 * the closed client until a new one is built.
	 */
	private ApnsClient apnsClient;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		// The beans are fetched by name, so other methods fail with a NullPointerException if this
		// has not run.
		this.appSettings = (AppSettings) applicationContext.getBean("app.settings");
		IDataStoreFactory dataStoreFactory = (IDataStoreFactory) applicationContext.getBean("dataStoreFactory");
		this.dataStore = dataStoreFactory.getDataStore();
	}

	/**
	 * Collects both services' tokens for all subscribers and sends each non-empty group. If no
	 * subscriber has a token, the initial Result(false) is returned without a message.
	 */
	@Override
	public Result sendNotification(List<String> subscriberIds, JSONObject jsonMessage) {
		List<String> fcmTokens = new ArrayList<>();
		List<String> apnTokens = new ArrayList<>();
		String message;
		Result result = new Result(false);
		// Subscribers without metadata are skipped without any error.
		for (int i = 0; i < subscriberIds.size(); i++) {
			SubscriberMetadata subscriberMetaData = dataStore.getSubscriberMetaData(subscriberIds.get(i));
			if(subscriberMetaData != null) 
			{
				Map<String, PushNotificationToken> userPushTokens = subscriberMetaData.getPushNotificationTokens();
				addToProperList(fcmTokens, apnTokens, userPushTokens);
			}
		}
		//iterate tokens  if there is any push notification token 
		if(!fcmTokens.isEmpty()) {
			result = sendPushNotification(fcmTokens, jsonMessage, PushNotificationServiceTypes.FIREBASE_CLOUD_MESSAGING.toString());
		}
		if(!apnTokens.isEmpty()) {
			Result result2 = sendPushNotification(apnTokens, jsonMessage, PushNotificationServiceTypes.APPLE_PUSH_NOTIFICATION.toString());
			boolean endResult = result2.isSuccess();
			message = result2.getMessage();
			// With both groups sent, success is the AND of both results and the messages are
			// joined with a space; with only APN tokens, the APN values are copied onto the fresh
			// Result(false).
			if(!fcmTokens.isEmpty()) {
				endResult &= result.isSuccess();
				message  = result.getMessage() + " " + result2.getMessage();
			}
			result.setSuccess(endResult);
			result.setMessage(message);
		}

		return result;
	}

	/**
	 * Tokens are appended as found, with no de-duplication, and tokens whose service name matches
	 * neither service are dropped; a null map adds nothing.
	 */
	public void addToProperList(List<String> fcmTokens, List<String> apnTokens,
			Map<String, PushNotificationToken> userPushTokens) {
		if(userPushTokens != null) 
		{
			for (PushNotificationToken pushNotificationToken : userPushTokens.values()) {
				if(pushNotificationToken.getServiceName().equals(PushNotificationServiceTypes.FIREBASE_CLOUD_MESSAGING.toString())) {
					fcmTokens.add(pushNotificationToken.getToken());
				}else if(pushNotificationToken.getServiceName().equals(PushNotificationServiceTypes.APPLE_PUSH_NOTIFICATION.toString())) {
					apnTokens.add(pushNotificationToken.getToken());
				}
			}
		}
	}

	/**
	 * Unlike the two-service variant, an empty token list yields a failed Result with an
	 * explanatory message instead of an empty one.
	 */
	@Override
	public Result sendNotification(List<String> subscriberIds, JSONObject jsonMessage, String serviceName) {
		List<String> registrationTokens = new ArrayList<>();
		Result result = new Result(false);
		for (int i = 0; i < subscriberIds.size(); i++) {
			SubscriberMetadata subscriberMetaData = dataStore.getSubscriberMetaData(subscriberIds.get(i));
			if(subscriberMetaData != null) 
			{
				Map<String, PushNotificationToken> userPushTokens = subscriberMetaData.getPushNotificationTokens();
				addToListIfMatches(serviceName, registrationTokens, userPushTokens);
			}
		}
		//iterate tokens  if there is any push notification token 
		if(!registrationTokens.isEmpty()) {
			result = sendPushNotification(registrationTokens, jsonMessage, serviceName);
		}else {
			result.setMessage("There is no push notification token found for the subscribers");
		}
		return result;
	}

	/**
	 * Only exact, case-sensitive matches on the service name are kept.
	 */
	public void addToListIfMatches(String serviceName, List<String> registrationTokens, 
			Map<String, PushNotificationToken> userPushTokens) {
		if(userPushTokens != null) {
			for (PushNotificationToken pushNotificationToken : userPushTokens.values()) {
				if(pushNotificationToken.getServiceName().equals(serviceName)) {
					registrationTokens.add(pushNotificationToken.getToken());
				}
			}
		}
	}

	/**
	 * An unknown serviceName falls through both branches and returns Result(false) with no
	 * message.
	 */
	public Result sendPushNotification(List<String> registrationTokens, JSONObject jsObject, String serviceName) {
		Result result = new Result(false);
		if(PushNotificationServiceTypes.FIREBASE_CLOUD_MESSAGING.toString().equals(serviceName)) {
			if(isFcmEnabled()) {
				try {
					// All tokens go in one multicast request; success requires zero failures, e.g.
					// 10 tokens with 2 failures gives "Notification cannot be sent to 2 users for
					// " plus the service name.
					MulticastMessage.Builder messageBuilder = MulticastMessage.builder().addAllTokens(registrationTokens);
					messageBuilder.setNotification(getNotification(jsObject));

					//add other values to data
					Set<String> keySet = jsObject.keySet();
					// Every key, including title and body, is also copied into the data map;
					// String.valueOf turns a null value into the text "null".
					for (String key : keySet) {
						messageBuilder.putData(key, String.valueOf(jsObject.get(key)));
					}

					BatchResponse response  = FirebaseMessaging.getInstance().sendEachForMulticast(messageBuilder.build());
					if (response.getFailureCount() == 0) {
						result.setSuccess(true);
						result.setMessage("Notification is sent successfully");
					} 
					else {
						result.setMessage("Notification cannot be sent to "+response.getFailureCount()+" users for "+ serviceName);
					}

				} catch (FirebaseMessagingException e) {
					logger.error(ExceptionUtils.getStackTrace(e));
					result.setMessage(e.getMessage());
				}
			}else{
				logger.info(FIREBASE_CLOUD_MESSAGING_IS_NOT_ENABLED_TO_SEND_PUSH_NOTIFICATIONS);
				result.setMessage(FIREBASE_CLOUD_MESSAGING_IS_NOT_ENABLED_TO_SEND_PUSH_NOTIFICATIONS);
			}

		}else if(PushNotificationServiceTypes.APPLE_PUSH_NOTIFICATION.toString().equals(serviceName)){
			if(isAPNEnabled()) 
			{
				try 
				{
					String topic = (String) jsObject.get("apn-topic");
					// A missing apn-topic is reported through the IllegalArgumentException handler
					// below as a failed Result carrying this message.
					if(topic == null) {
						throw new IllegalArgumentException("apn-topic field is missing. Please set apn-topic in json");
					}
					
					ApnsPayloadBuilder payloadBuilder = new SimpleApnsPayloadBuilder();
					payloadBuilder.setAlertTitle((String) jsObject.get("title"));
					payloadBuilder.setAlertSubtitle((String) jsObject.get("subtitle"));
					payloadBuilder.setAlertBody((String) jsObject.get("body"));
					payloadBuilder.setSound((String) jsObject.get("sound"));
					
					String pushTypeString = (String) jsObject.get("push-type");
					PushType pushType = null;
					// A blank or absent push-type leaves pushType null, which is passed as is to
					// each notification.
					if(StringUtils.isNotBlank(pushTypeString)) {
						pushType = PushType.getFromHeaderValue(pushTypeString);
					}
					//add other values as custom properties
					Set<String> keySet = jsObject.keySet();
					// All keys, including apn-topic and the alert fields, are also added as custom
					// payload properties.
					for (String key : keySet) {
						payloadBuilder.addCustomProperty(key, jsObject.get(key));
					}

					// The payload is built once and shared by every token.
					String payload = payloadBuilder.build();
					for (String registrationToken : registrationTokens) {
						String token = TokenUtil.sanitizeTokenString(registrationToken);

						// Each notification expires at now plus the library's default period and
						// is sent at immediate priority.
						PushNotificationFuture<SimpleApnsPushNotification, PushNotificationResponse<SimpleApnsPushNotification>> sendNotificationFuture =
								apnsClient.sendNotification(new SimpleApnsPushNotification(token, topic, payload, 
										Instant.now().plus(SimpleApnsPushNotification.DEFAULT_EXPIRATION_PERIOD), DeliveryPriority.IMMEDIATE, pushType ));
						// Completion is handled asynchronously: rejections and failures are only
						// logged with the sanitized token, and this method does not wait for them.
						sendNotificationFuture.whenCompleteAsync((response, cause) -> {
							if (response != null) {
								if (!response.isAccepted()) {
									logger.error("APN push notification cannot be sent to {} because {}", token, response.getRejectionReason());
								}							
							} else {
								logger.error("APN push notification cannot be sent to {} because {}", token, cause.getMessage());
							}
						});
					}

					// Success here means every notification was handed to the client, not that any
					// was delivered.
					result.setSuccess(true);
				}
				catch(IllegalArgumentException e) 
				{
					result.setMessage(e.getMessage());
				}
	
			}else {
				logger.info(APPLE_PUSH_NOTIFICATION_IS_NOT_ENABLED_TO_SEND_PUSH_NOTIFICATIONS);
				result.setMessage(APPLE_PUSH_NOTIFICATION_IS_NOT_ENABLED_TO_SEND_PUSH_NOTIFICATIONS);
			}
		}
		return result;
	}

	/**
	 * Absent keys leave the matching notification field null.
	 */
	private Notification getNotification(JSONObject jsObject) {
		Notification.Builder notificationBuilder = Notification.builder();
		notificationBuilder.setTitle((String) jsObject.get("title"));
		notificationBuilder.setBody((String) jsObject.get("body"));
		notificationBuilder.setImage((String) jsObject.get("image"));
		return notificationBuilder.build();
	}
	
	/**
	 * Only Firebase is tried for topics: with FCM off and APN on, the result is Result(false, "").
	 */
	@Override
	public Result sendNotification(String topic, JSONObject jsonMessage) {
		// Starting from an empty string keeps the concatenation below from producing "null".
		String message = "";
		boolean endResult = false;
		// Each enablement check may initialize or tear down a service as a side effect, and FCM is
		// checked again inside the three-argument overload.
		if(!isFcmEnabled() && !isAPNEnabled()) 
		{
			message = "Neither Google FCM or Apple APN is configured";
		}
		else if(isFcmEnabled()) {
			Result result = sendNotification(topic, jsonMessage, PushNotificationServiceTypes.FIREBASE_CLOUD_MESSAGING.toString());
			message += result.getMessage();
			endResult = result.isSuccess();
		} 
	
		return new Result(endResult, message);
	}

	public Result sendNotification(String topic, JSONObject jsObject, String serviceName) {
		Result result = new Result(false);
		if(PushNotificationServiceTypes.FIREBASE_CLOUD_MESSAGING.toString().equals(serviceName)) {
			if(isFcmEnabled()) {
				try {
					// One message to the topic; the ID returned by Firebase is stored as the
					// result's data ID.
					Message.Builder messageBuilder = Message.builder().setTopic(topic);
					messageBuilder.setNotification(getNotification(jsObject));

					//add other values to data
					Set<String> keySet = jsObject.keySet();
					for (String key : keySet) {
						messageBuilder.putData(key, String.valueOf(jsObject.get(key)));
					}

					String response = FirebaseMessaging.getInstance().send(messageBuilder.build());
					result.setSuccess(true);
					result.setMessage("Message is sent for topic: "+ topic);
					result.setDataId(response);
				} catch (FirebaseMessagingException e) {
					logger.error(ExceptionUtils.getStackTrace(e));
					result.setMessage(e.getMessage());
				}
			}else{
				logger.info(FIREBASE_CLOUD_MESSAGING_IS_NOT_ENABLED_TO_SEND_PUSH_NOTIFICATIONS);
				result.setMessage(FIREBASE_CLOUD_MESSAGING_IS_NOT_ENABLED_TO_SEND_PUSH_NOTIFICATIONS);
			}

		}else if(PushNotificationServiceTypes.APPLE_PUSH_NOTIFICATION.toString().equals(serviceName)){
			// Topic sends through APN always fail with this message.
			logger.info(APN_DOES_NOT_SUPPORT_PUSHING_TOPIC_MESSAGES_TO_MULTIUSERS_USE_SEND_PUSH_NOTIFICATION_TO_ONLY_SPECIFIC_USERS);
			result.setMessage(APN_DOES_NOT_SUPPORT_PUSHING_TOPIC_MESSAGES_TO_MULTIUSERS_USE_SEND_PUSH_NOTIFICATION_TO_ONLY_SPECIFIC_USERS);
		}
		return result;
	}

	/**
	 * Disabled with a non-blank key, it initializes Firebase and, on an IOException, logs and
	 * stays disabled so the next call retries. Enabled with a blank key, it deletes the default
	 * app. While enabled, a non-blank key is not re-read, so the app keeps its first credentials
	 * until the key is cleared.
	 */
	@Override
	public boolean isFcmEnabled() {
		String firebaseAccountKeyJSON = appSettings.getFirebaseAccountKeyJSON();
		if(!fcmEnabled) {
			if(StringUtils.isNotBlank(firebaseAccountKeyJSON)) 
			{
				try {
					// Connect and read timeouts are both 5000 milliseconds; credentials are parsed
					// from the key JSON held in the settings.
					FirebaseOptions options = FirebaseOptions.builder()
							.setConnectTimeout(5000)
							.setReadTimeout(5000)
							.setCredentials(GoogleCredentials.fromStream(new ByteArrayInputStream(firebaseAccountKeyJSON.getBytes(StandardCharsets.UTF_8))))
							.build();
					// This creates the default app, which FirebaseMessaging.getInstance uses in
					// both send paths.
					FirebaseApp.initializeApp(options);
					fcmEnabled = true;

				} catch (IOException e) {
					logger.error(ExceptionUtils.getStackTrace(e));
				}
			}
		}
		else if(StringUtils.isBlank(firebaseAccountKeyJSON)) 
		{
			try {
				// getInstance throws IllegalStateException when no default app exists; that case
				// is ignored, and the finally block clears the flag either way.
				FirebaseApp.getInstance().delete();
			}
			catch(IllegalStateException e) {
				//no need to print this error
			}
			finally {
				fcmEnabled = false;
			}
			
		}

		return fcmEnabled;
	}

	/**
	 * Enabling needs all four settings non-blank; the private key text is loaded as the signing
	 * key together with the team and key IDs. Load errors are logged and leave the flag false, so
	 * the next call tries again. While enabled, changed values are not re-read; once any one of
	 * them is blank, the client is closed.
	 */
	@Override
	public boolean isAPNEnabled() {
		String apnTeamId = appSettings.getApnTeamId();
		String  privateKey= appSettings.getApnPrivateKey();
		String keyId = appSettings.getApnKeyId();
		String apnsServer = appSettings.getApnsServer();


		if(!apnEnabled) {
			if(StringUtils.isNoneBlank(apnTeamId,privateKey,keyId, apnsServer)) 
			{
				try {
					ApnsSigningKey signingKey = ApnsSigningKey.loadFromInputStream(new ByteArrayInputStream(privateKey.getBytes(StandardCharsets.UTF_8)), apnTeamId, keyId);
					apnsClient = new ApnsClientBuilder().setApnsServer(apnsServer).setSigningKey(signingKey).build();
					apnEnabled = true;
				} 
				catch (InvalidKeyException | NoSuchAlgorithmException | IOException e) 
				{
					logger.error(ExceptionUtils.getStackTrace(e));
				}

			}
		}
		else if(StringUtils.isAnyBlank(apnTeamId,privateKey,keyId, apnsServer)) 
		{
				// The close is started but not awaited before the flag is cleared.
				apnsClient.close();
				apnEnabled = false;
		}

		return apnEnabled;
	}

}
