package io.meltedor.enterprise.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.Map;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.red5.server.Launcher;

import io.meltedor.datastore.db.DataStore;
import io.meltedor.datastore.db.DataStoreFactory;
import io.meltedor.datastore.db.types.Subscriber;
import io.meltedor.datastore.db.types.Token;
import io.meltedor.security.ITokenService;

/**
 * The token checks of the token service bean, as the application context wires it
 */
class TokenServiceTest {

	static final Map<String, String> SETTINGS = Map.of("http.port", "0", "jwtStreamSecretKey", "jwt-secret-for-test",
			"tokenHashSecret", "hash-secret", "publishTokenControlEnabled", "true", "timeTokenPeriod", "30");

	static Launcher launcher = new Launcher();
	static TokenService tokenService;
	static DataStore dataStore;

	@BeforeAll
	static void start() throws Exception {
		SETTINGS.forEach(System::setProperty);
		launcher.launch();
		tokenService = (TokenService) launcher.getAppContext().getBean(ITokenService.BeanName.TOKEN_SERVICE.toString());
		dataStore = ((DataStoreFactory) launcher.getAppContext().getBean("dataStoreFactory")).getDataStore();
	}

	@AfterAll
	static void stop() throws Exception {
		launcher.stop();
		SETTINGS.keySet().forEach(System::clearProperty);
	}

	@Test
	void jwtTokenIsValidOnlyForItsStreamTypeAndTime() {
		long inAMinute = System.currentTimeMillis() + 60_000;
		String playToken = TokenService.generateJwtToken("jwt-secret-for-test", "stream1", inAMinute, "play");

		assertTrue(tokenService.checkJwtToken(playToken, "stream1", "session", "play"));
		assertFalse(tokenService.checkJwtToken(playToken, "stream1", "session", "publish"));
		assertFalse(tokenService.checkJwtToken(playToken, "stream2", "session", "play"));
		assertFalse(tokenService.checkJwtToken(TokenService.generateJwtToken("jwt-secret-for-test", "stream1",
				System.currentTimeMillis() - 1000, "play"), "stream1", "session", "play"));
		assertFalse(tokenService.checkJwtToken(TokenService.generateJwtToken("other-secret", "stream1", inAMinute, "play"),
				"stream1", "session", "play"));
		assertFalse(tokenService.checkJwtToken(null, "stream1", "session", "play"));
	}

	@Test
	void hashTokenIsTheStreamsTypesHash() {
		String playHash = DigestUtils.sha256Hex("stream1" + "play" + "hash-secret");

		assertTrue(tokenService.checkHash(playHash, "stream1", "session", "play"));
		assertFalse(tokenService.checkHash(playHash, "stream1", "session", "publish"));
		assertFalse(tokenService.checkHash(null, "stream1", "session", "play"));
	}

	@Test
	void publishNeedsAStoredPublishTokenThatHasNotExpired() {
		long now = Instant.now().getEpochSecond();
		saveToken("valid", "stream1", "publish", now + 60);
		saveToken("expired", "stream1", "publish", now - 1);
		saveToken("play", "stream1", "play", now + 60);

		assertTrue(tokenService.isPublishAllowed(null, "stream1", "live", Map.of(), null, "valid", null, null));
		assertFalse(tokenService.isPublishAllowed(null, "stream2", "live", Map.of(), null, "valid", null, null));
		assertFalse(tokenService.isPublishAllowed(null, "stream1", "live", Map.of(), null, "expired", null, null));
		assertFalse(tokenService.isPublishAllowed(null, "stream1", "live", Map.of(), null, "play", null, null));
		assertFalse(tokenService.isPublishAllowed(null, "stream1", "live", Map.of(), null, null, null, null));
	}

	@Test
	void timeBasedSubscriberNeedsItsCurrentCodeAndType() {
		byte[] secret = "12345678901234567890".getBytes();
		// RFC 6238 appendix B: SHA1 at T = 59 s (time step 1 of 30 s) gives 94287082, of which 6 digits are 287082
		assertEquals("287082", TokenService.totp(secret, 1));

		Subscriber subscriber = new Subscriber();
		subscriber.setSubscriberId("sub1");
		subscriber.setType("play");
		subscriber.setB32Secret(new Base32().encodeAsString(secret));
		dataStore.addSubscriber("stream3", subscriber);
		String code = TokenService.totp(secret, System.currentTimeMillis() / 1000 / 30);

		assertTrue(tokenService.checkTimeBasedSubscriber("sub1", "stream3", "session", code, "play"));
		assertFalse(tokenService.checkTimeBasedSubscriber("sub1", "stream3", "session", code, "publish"));
		assertFalse(tokenService.checkTimeBasedSubscriber("sub1", "stream3", "session", "000000".equals(code) ? "111111" : "000000", "play"));
		assertFalse(tokenService.checkTimeBasedSubscriber("sub2", "stream3", "session", code, "play"));
	}

	private static void saveToken(String tokenId, String streamId, String type, long expireDate) {
		Token token = new Token();
		token.setTokenId(tokenId);
		token.setStreamId(streamId);
		token.setType(type);
		token.setExpireDate(expireDate);
		dataStore.saveToken(token);
	}
}
