/*
 * This test checks the application's publish webhook check against a loopback HttpServer that
 * records each request body. The server answers 200 only when the streamId is "allowed" and 403
 * otherwise. The application is launched with webhookAuthenticateURL pointing at that server. The
 * test checks the fields the check sends, a refusal on 403, and a refusal once the webhook is
 * stopped. The finally block stops the launcher and the server and clears the URL property,
 * whether the assertions pass or not.
 */
package io.meltedor.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.red5.server.Launcher;
import org.red5.server.api.scope.IScope;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

/**
 * The publish webhook check of the application's bean, against a webhook on loopback
 */
class AcceptOnlyStreamsWithWebhookTest {

	@Test
	void publishIsAllowedOnlyWhenTheWebhookAnswers200() throws Exception {
		// A one-element array lets the handler lambda store the last body where the test can read
		// it.
		JsonObject[] received = new JsonObject[1];
		HttpServer webhook = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		webhook.createContext("/auth", exchange -> {
			received[0] = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
			// A length of -1 sends the status with no response body.
			exchange.sendResponseHeaders("allowed".equals(received[0].get("streamId").getAsString()) ? 200 : 403, -1);
			exchange.close();
		});
		webhook.start();
		System.setProperty("http.port", "0");
		System.setProperty("webhookAuthenticateURL", "http://127.0.0.1:" + webhook.getAddress().getPort() + "/auth");
		Launcher launcher = new Launcher();
		try {
			launcher.launch();
			AcceptOnlyStreamsWithWebhook check = (AcceptOnlyStreamsWithWebhook) launcher.getAppContext().getBean("acceptOnlyStreamsWithWebhook");
			IScope scope = ((io.meltedor.MelteDorApplicationAdapter) launcher.getAppContext().getBean("web.handler")).getScope();

			assertTrue(check.isPublishAllowed(scope, "allowed", "live", Map.of("subscriberCode", "123"), "meta", "tok", "sub1", "123"));
			// The body names the application by its scope name and passes the token and subscriber
			// id that were given.
			assertEquals("WebRTCAppEE", received[0].get("appName").getAsString());
			assertEquals("tok", received[0].get("token").getAsString());
			assertEquals("sub1", received[0].get("subscriberId").getAsString());
			assertFalse(check.isPublishAllowed(scope, "refused", "live", Map.of(), null, null, null, null));

			webhook.stop(0);
			// With the webhook stopped, even the stream it would allow is refused.
			assertFalse(check.isPublishAllowed(scope, "allowed", "live", Map.of(), null, null, null, null));
		}
		finally {
			launcher.stop();
			webhook.stop(0);
			System.clearProperty("webhookAuthenticateURL");
		}
	}
}
