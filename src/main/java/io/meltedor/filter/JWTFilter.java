/*
 * Signs and checks JSON Web Tokens with a shared HMAC-SHA256 secret. Every check reports failure
 * as false and logs the reason at debug level instead of throwing.
 */
package io.meltedor.filter;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;

public class JWTFilter {

	private static Logger logger = LoggerFactory.getLogger(JWTFilter.class);

	private JWTFilter() {
	}

	/**
	 * Checks the signature (HMAC256 with the secret) and the expiry of the token
	 */
	public static boolean isJWTTokenValid(String jwtSecretKey, String jwtString) {
		try {
			// A null secret makes HMAC256 throw IllegalArgumentException, which is caught below.
			// The expiry is checked only when the token carries an exp claim.
			JWT.require(Algorithm.HMAC256(jwtSecretKey)).build().verify(jwtString);
			return true;
		}
		catch (JWTVerificationException | IllegalArgumentException e) {
			logger.debug("JWT token is not valid: {}", e.getMessage());
			return false;
		}
	}

	/**
	 * Checks the signature, the expiry and that the token's claim has the given value
	 */
	public static boolean isJWTTokenValid(String jwtSecretKey, String jwtString, String claimName, String claimValue) {
		try {
			// The token must hold the claim with exactly this string value. A token without the
			// claim fails.
			JWT.require(Algorithm.HMAC256(jwtSecretKey)).withClaim(claimName, claimValue).build().verify(jwtString);
			return true;
		}
		catch (JWTVerificationException | IllegalArgumentException e) {
			logger.debug("JWT token is not valid for {}={}: {}", claimName, claimValue, e.getMessage());
			return false;
		}
	}

	/**
	 * The expiry is in milliseconds since the epoch. exp is the only claim set, so the token
	 * passes only the first check, not the claim check.
	 */
	public static String generateJwtToken(String jwtSecretKey, long expireDateUnixTimeStampMs) {
		return JWT.create().withExpiresAt(new Date(expireDateUnixTimeStampMs)).sign(Algorithm.HMAC256(jwtSecretKey));
	}
}
