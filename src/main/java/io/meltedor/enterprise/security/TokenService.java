package io.meltedor.enterprise.security;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Date;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.codec.digest.DigestUtils;
import org.red5.server.api.scope.IScope;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;

import io.meltedor.AppSettings;
import io.meltedor.datastore.db.DataStoreFactory;
import io.meltedor.datastore.db.types.Subscriber;
import io.meltedor.datastore.db.types.Token;
import io.meltedor.security.ITokenService;

/**
 * Checks the tokens of publish and play requests: tokens in the data store, hash tokens, JWTs and the
 * time-based codes (TOTP) of registered subscribers.
 */
public class TokenService implements ITokenService {

	private static final Logger logger = LoggerFactory.getLogger(TokenService.class);

	private static final String CLAIM_STREAM_ID = "streamId";
	private static final String CLAIM_TYPE = "type";
	private static final int TOTP_DIGITS = 6;

	private AppSettings appSettings;
	private DataStoreFactory dataStoreFactory;

	/**
	 * @return true if a subscriber of the stream with this type is registered and the code is its current
	 * time-based code
	 */
	public boolean checkTimeBasedSubscriber(String subscriberId, String streamId, String sessionId, String subscriberCode, String type) {
		Subscriber subscriber = dataStoreFactory.getDataStore().getSubscriber(streamId, subscriberId);
		// A registered subscriber of the other type fails like a missing one.
		if (subscriber == null || subscriber.getB32Secret() == null || subscriberCode == null || !type.equals(subscriber.getType())) {
			logger.info("No {} subscriber:{} with a secret for stream:{} session:{}", type, subscriberId, streamId, sessionId);
			return false;
		}
		// Whole periods since the epoch: with a 30 s period, 1_000_000_000_000 ms gives step
		// 33_333_333. Only the current step's code is accepted, not those of the steps before or
		// after.
		long timeStep = System.currentTimeMillis() / 1000 / appSettings.getTimeTokenPeriod();
		String code = totp(new Base32().decode(subscriber.getB32Secret()), timeStep);
		// isEqual compares every byte instead of stopping at the first difference.
		return MessageDigest.isEqual(code.getBytes(), subscriberCode.getBytes());
	}

	/**
	 * @return true if the token is sha256(streamId + type + tokenHashSecret) in hex
	 */
	public boolean checkHash(String tokenId, String streamId, String sessionId, String type) {
		String secret = appSettings.getTokenHashSecret();
		if (tokenId == null || secret == null || secret.isEmpty()) {
			logger.info("No hash token or no secret for stream:{} session:{}", streamId, sessionId);
			return false;
		}
		// sha256Hex gives lowercase hex and the comparison is case-sensitive. For stream "s1" and
		// type "play" the token is the hash of "s1play" followed by the secret.
		String expected = DigestUtils.sha256Hex(streamId + type + secret);
		return MessageDigest.isEqual(expected.getBytes(), tokenId.getBytes());
	}

	/**
	 * @return true if the token is a JWT signed with jwtStreamSecretKey, not expired, for this stream and type
	 */
	public boolean checkJwtToken(String jwtTokenId, String streamId, String sessionId, String type) {
		try {
			// A null secret makes HMAC256 throw IllegalArgumentException, which counts as not
			// valid. The exp claim is checked when the token has one.
			JWT.require(Algorithm.HMAC256(appSettings.getJwtStreamSecretKey()))
					.withClaim(CLAIM_STREAM_ID, streamId)
					.withClaim(CLAIM_TYPE, type)
					.build().verify(jwtTokenId);
			return true;
		}
		catch (JWTVerificationException | IllegalArgumentException e) {
			logger.info("JWT token is not valid for stream:{} type:{} session:{}: {}", streamId, type, sessionId, e.getMessage());
			return false;
		}
	}

	public static String generateJwtToken(String jwtSecretKey, String streamId, long expireDateUnixTimeStampMs, String type) {
		return JWT.create().withClaim(CLAIM_STREAM_ID, streamId).withClaim(CLAIM_TYPE, type)
				.withExpiresAt(new Date(expireDateUnixTimeStampMs)).sign(Algorithm.HMAC256(jwtSecretKey));
	}

	/**
	 * Runs the publish checks the settings turn on: data store token, JWT, hash and time-based subscriber code
	 */
	public boolean isPublishAllowed(IScope scope, String name, String mode, Map<String, String> queryParams, String metaData,
			String tokenId, String subscriberId, String subscriberCode) {
		// The session id is only used in the log lines.
		String sessionId = queryParams != null ? queryParams.get("SESSION_ID") : null;

		if (appSettings.isPublishTokenControlEnabled()) {
			Token token = new Token();
			token.setTokenId(tokenId);
			token.setStreamId(name);
			token.setType("publish");
			// The same tokenId goes to the data store, JWT and hash checks, so with several
			// enabled it must pass each one.
			if (tokenId == null || dataStoreFactory.getDataStore().validateToken(token) == null) {
				logger.info("Publish token is not valid for stream:{}", name);
				return false;
			}
		}
		if (appSettings.isPublishJwtControlEnabled() && !checkJwtToken(tokenId, name, sessionId, "publish")) {
			return false;
		}
		if (appSettings.isHashControlPublishEnabled() && !checkHash(tokenId, name, sessionId, "publish")) {
			return false;
		}
		return !appSettings.isEnableTimeTokenForPublish()
				|| checkTimeBasedSubscriber(subscriberId, name, sessionId, subscriberCode, "publish");
	}

	/**
	 * The time-based one-time password of RFC 6238 (HMAC-SHA1, 6 digits) for the given time step
	 */
	static String totp(byte[] key, long timeStep) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key, "HmacSHA1"));
			byte[] hash = mac.doFinal(ByteBuffer.allocate(Long.BYTES).putLong(timeStep).array());
			// The offset is 0 to 15, so the 4 bytes read stay within the 20-byte SHA-1 hash. The
			// mask clears the sign bit, and a value of 42 is padded to "000042".
			int offset = hash[hash.length - 1] & 0xf;
			int binary = ByteBuffer.wrap(hash, offset, Integer.BYTES).getInt() & 0x7fffffff;
			return String.format("%0" + TOTP_DIGITS + "d", binary % 1_000_000);
		}
		catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public void setAppSettings(AppSettings appSettings) {
		this.appSettings = appSettings;
	}

	public void setDataStoreFactory(DataStoreFactory dataStoreFactory) {
		this.dataStoreFactory = dataStoreFactory;
	}
}
