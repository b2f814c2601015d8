package io.meltedor.enterprise.pushnotification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.red5.server.Launcher;

import com.eatthepath.pushy.apns.ApnsPushNotification;
import com.eatthepath.pushy.apns.server.AcceptAllPushNotificationHandlerFactory;
import com.eatthepath.pushy.apns.server.MockApnsServer;
import com.eatthepath.pushy.apns.server.MockApnsServerBuilder;
import com.eatthepath.pushy.apns.server.ParsingMockApnsServerListenerAdapter;
import com.eatthepath.pushy.apns.server.RejectionReason;

import io.meltedor.AppSettings;
import io.meltedor.datastore.db.DataStore;
import io.meltedor.datastore.db.IDataStoreFactory;
import io.meltedor.datastore.db.types.PushNotificationToken;
import io.meltedor.datastore.db.types.SubscriberMetadata;
import io.meltedor.rest.model.Result;

/**
 * The push notification service of the running program (application context of the Launcher): APNs through
 * pushy's MockApnsServer on 127.0.0.1 port 443 (the port the apnsServer host name is reached on), FCM up to the SDK call.
 */
public class PushNotificationServiceTest {

	static final String STORE_PASSWORD = "changeit";

	static Launcher launcher = new Launcher();
	static MockApnsServer apnsServer;
	static BlockingQueue<ApnsPushNotification> received = new LinkedBlockingQueue<>();
	static PushNotificationService service;
	static AppSettings appSettings;
	static DataStore dataStore;

	@BeforeAll
	static void start() throws Exception {
		apnsServer = startMockApns(received);
		System.setProperty("http.port", "0");
		launcher.launch();
		service = (PushNotificationService) launcher.getAppContext().getBean("push.notification.service");
		appSettings = (AppSettings) launcher.getAppContext().getBean("app.settings");
		dataStore = ((IDataStoreFactory) launcher.getAppContext().getBean("dataStoreFactory")).getDataStore();
		setApnsSettings(appSettings);
	}

	/** pushy's mock APNs server on 127.0.0.1:443, trusted by this JVM; what it accepts goes to received */
	public static MockApnsServer startMockApns(BlockingQueue<ApnsPushNotification> received) throws Exception {
		// the mock's TLS key and certificate for 127.0.0.1, made now; the JVM's trust store trusts it
		Path dir = Files.createTempDirectory("apns");
		Path keyStoreFile = dir.resolve("server.p12");
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
				"-alias", "apns", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
				"-validity", "1", "-storetype", "PKCS12", "-keystore", keyStoreFile.toString(), "-storepass", STORE_PASSWORD)
				.inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keyStoreFile.toFile())) {
			keyStore.load(in, STORE_PASSWORD.toCharArray());
		}
		X509Certificate certificate = (X509Certificate) keyStore.getCertificate("apns");
		KeyStore trustStore = KeyStore.getInstance("PKCS12");
		trustStore.load(null, null);
		trustStore.setCertificateEntry("apns", certificate);
		Path trustStoreFile = dir.resolve("trust.p12");
		try (FileOutputStream out = new FileOutputStream(trustStoreFile.toFile())) {
			trustStore.store(out, STORE_PASSWORD.toCharArray());
		}
		System.setProperty("javax.net.ssl.trustStore", trustStoreFile.toString());
		System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

		MockApnsServer apnsServer = new MockApnsServerBuilder()
				.setServerCredentials(new X509Certificate[] { certificate }, (PrivateKey) keyStore.getKey("apns", STORE_PASSWORD.toCharArray()), null)
				.setHandlerFactory(new AcceptAllPushNotificationHandlerFactory())
				.setListener(new ParsingMockApnsServerListenerAdapter() {
					@Override
					public void handlePushNotificationAccepted(ApnsPushNotification pushNotification) {
						received.add(pushNotification);
					}

					@Override
					public void handlePushNotificationRejected(ApnsPushNotification pushNotification, RejectionReason rejectionReason, java.time.Instant deviceTokenExpirationTimestamp) {
					}
				})
				.build();
		apnsServer.start(443).get();
		return apnsServer;
	}

	/** the APNs signing key (.p8) of the settings, made now, and the mock server's host */
	public static void setApnsSettings(AppSettings appSettings) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(new ECGenParameterSpec("secp256r1"));
		appSettings.setApnPrivateKey(pem(generator.generateKeyPair().getPrivate().getEncoded()));
		appSettings.setApnTeamId("TEAMID1234");
		appSettings.setApnKeyId("KEYID12345");
		appSettings.setApnsServer("127.0.0.1");
	}

	@AfterAll
	static void stop() throws Exception {
		appSettings.setFirebaseAccountKeyJSON(null);
		service.isFcmEnabled();
		launcher.stop();
		apnsServer.shutdown().get();
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStorePassword");
		System.clearProperty("javax.net.ssl.trustStoreType");
	}

	static String pem(byte[] pkcs8) {
		return "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(pkcs8) + "\n-----END PRIVATE KEY-----\n";
	}

	static void register(String subscriberId, String token) {
		SubscriberMetadata metadata = new SubscriberMetadata();
		metadata.setSubscriberId(subscriberId);
		metadata.setPushNotificationTokens(Map.of(token, new PushNotificationToken(token, "apn")));
		dataStore.putSubscriberMetaData(subscriberId, metadata);
	}

	@SuppressWarnings("unchecked")
	static JSONObject message(String... keyValues) {
		JSONObject message = new JSONObject();
		for (int i = 0; i < keyValues.length; i += 2) {
			message.put(keyValues[i], keyValues[i + 1]);
		}
		return message;
	}

	@Test
	void apnsTokensOfTwoSubscribersGetTheNotification() throws Exception {
		String token1 = "a1".repeat(32);
		String token2 = "b2".repeat(32);
		register("subscriber1", token1);
		register("subscriber2", token2);

		Result result = service.sendNotification(List.of("subscriber1", "subscriber2"),
				message("title", "Stream started", "body", "stream1 is live", "apn-topic", "io.meltedor.app"));
		assertTrue(result.isSuccess());

		Set<String> tokens = new HashSet<>();
		for (int i = 0; i < 2; i++) {
			ApnsPushNotification notification = received.poll(20, TimeUnit.SECONDS);
			assertNotNull(notification);
			tokens.add(notification.getToken());
			assertEquals("io.meltedor.app", notification.getTopic());
			JSONObject alert = (JSONObject) ((JSONObject) ((JSONObject) JSONValue.parse(notification.getPayload())).get("aps")).get("alert");
			assertEquals("Stream started", alert.get("title"));
			assertEquals("stream1 is live", alert.get("body"));
		}
		assertEquals(Set.of(token1, token2), tokens);
	}

	@Test
	void apnsMessageWithoutTopicFails() {
		register("subscriber3", "c3".repeat(32));
		Result result = service.sendNotification(List.of("subscriber3"), message("title", "t", "body", "b"));
		assertFalse(result.isSuccess());
		assertEquals("apn-topic field is missing. Please set apn-topic in json", result.getMessage());
	}

	@Test
	void topicPushGoesToFirebaseCloudMessaging() throws Exception {
		// a service account whose token endpoint is a closed port on this machine: the SDK can get no access token
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		JSONObject account = message("type", "service_account", "project_id", "meltedor-test", "private_key_id", "key1",
				"private_key", pem(generator.generateKeyPair().getPrivate().getEncoded()),
				"client_email", "push@meltedor-test.iam.gserviceaccount.com", "client_id", "1",
				"token_uri", "http://127.0.0.1:" + closedPort + "/token");
		appSettings.setFirebaseAccountKeyJSON(account.toJSONString());

		Result result = service.sendNotification("news", message("title", "t", "body", "b"));
		assertFalse(result.isSuccess());
		assertTrue(result.getMessage().contains("Error getting access token for service account"), result.getMessage());
	}
}
