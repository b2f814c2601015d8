package io.meltedor.enterprise.security;

import java.util.Date;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

/**
 * The tokens of the application.
 */
public class TokenService {

	/**
	 * A JWT (HMAC256 with the key) for the stream and the type ("play" or "publish") that expires at expireDateMs
	 */
	public static String generateJwtToken(String jwtSecretKey, String streamId, long expireDateMs, String type) {
		return JWT.create().withClaim("streamId", streamId).withClaim("type", type).withExpiresAt(new Date(expireDateMs))
				.sign(Algorithm.HMAC256(jwtSecretKey));
	}
}
