/*
 * Builds one JSON object from the query parameters and the publish request's fields, posts it to
 * the configured URL with short timeouts, and turns the reply into yes or no. Any answer other
 * than 200, and any I/O failure, counts as no.
 */
package io.meltedor.security;

import java.io.IOException;
import java.util.Map;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.red5.server.api.scope.IScope;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.gson.JsonObject;

import io.meltedor.AppSettings;

/**
 * Asks the publish webhook (webhookAuthenticateURL) whether a stream may be published: it posts the request
 * as JSON and allows the stream only if the webhook answers 200.
 */
public class AcceptOnlyStreamsWithWebhook {

	private static final Logger logger = LoggerFactory.getLogger(AcceptOnlyStreamsWithWebhook.class);

	private AppSettings appSettings;

	public boolean isPublishAllowed(IScope scope, String name, String mode, Map<String, String> queryParams, String metaData,
			String token, String subscriberId, String subscriberCode) {
		JsonObject payload = new JsonObject();
		if (queryParams != null) {
			// Query parameters go in first, so the fixed keys written after them replace any
			// parameter of the same name; a query streamId=x is overwritten by name.
			queryParams.forEach(payload::addProperty);
		}
		payload.addProperty("streamId", name);
		payload.addProperty("mode", mode);
		payload.addProperty("appName", scope.getName());
		addIfNotNull(payload, "metaData", metaData);
		addIfNotNull(payload, "token", token);
		addIfNotNull(payload, "subscriberId", subscriberId);
		addIfNotNull(payload, "subscriberCode", subscriberCode);

		HttpPost post = new HttpPost(appSettings.getWebhookAuthenticateURL());
		// Allows at most 2 s to connect and 5 s between received bytes; a timeout surfaces as an
		// IOException and so denies the stream.
		post.setConfig(RequestConfig.custom().setConnectTimeout(2000).setSocketTimeout(5000).build());
		post.setEntity(new StringEntity(payload.toString(), ContentType.APPLICATION_JSON));

		try (CloseableHttpClient client = HttpClients.createDefault();
				CloseableHttpResponse response = client.execute(post)) {
			int statusCode = response.getStatusLine().getStatusCode();
			logger.info("Publish webhook answered {} for stream:{}", statusCode, name);
			// Only exactly 200 allows publishing; 201 or 204 deny it.
			return statusCode == 200;
		}
		catch (IOException e) {
			logger.error("Publish webhook request failed for stream:{}: {}", name, e.getMessage());
			return false;
		}
	}

	/**
	 * Leaves optional fields out rather than sending them as JSON null.
	 */
	private static void addIfNotNull(JsonObject payload, String key, String value) {
		if (value != null) {
			payload.addProperty(key, value);
		}
	}

	/**
	 * Must be set before isPublishAllowed, which reads the webhook URL from it.
	 */
	public void setAppSettings(AppSettings appSettings) {
		this.appSettings = appSettings;
	}
}
