/*
 * This test launches the server once on port 0 and reads the real port back from the connector. It
 * checks that the common and application contexts are wired to the WebRTCAppEE application, and
 * that an HTTP request to the application's root returns 404.
 */
package org.red5.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import io.meltedor.enterprise.webrtc.WebRTCApplication;

public class LauncherTest {

	static Launcher launcher = new Launcher();
	static int port;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("http.port", "0");
		// launch returns the server, whose connector reports the port actually bound in place of
		// 0.
		port = launcher.launch().getConnector().getLocalPort();
	}

	@AfterAll
	static void stop() throws Exception {
		launcher.stop();
	}

	@Test
	void startsBothContextsAndTheApplication() throws Exception {
		WebRTCApplication app = (WebRTCApplication) launcher.getAppContext().getBean("web.handler");
		assertEquals("WebRTCAppEE", app.getScope().getName());
		// The common context is the same object the application context exposes as the red5.common
		// bean.
		assertSame(launcher.getCommonContext(), launcher.getAppContext().getBean("red5.common"));
		assertSame(launcher.getAppContext(), app.getScope().getContext().getApplicationContext());

		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/WebRTCAppEE/").openConnection();
		// The application's root path serves nothing, so 404 is the expected answer.
		assertEquals(404, connection.getResponseCode());
	}
}
