/*
 * Launches one server on a free port for the class and drives WebRTC signalling through
 * SignallingClient WebSocket sessions. Each test sends JSON commands and waits for the named
 * reply. The tests cover a full publish, play and stop, the refusals, metadata and ICE settings,
 * and the refusal of a publish while the licence is suspended. The static launcher, port, start,
 * stop, app, PUBLISH_OFFER and answerTo are reused by the other test classes in this package. As a
 * result, those classes see the same running application and settings.
 */
package io.meltedor.enterprise.webrtc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.red5.server.Launcher;

import io.meltedor.enterprise.licence.LicenceService;
import io.meltedor.licence.ILicenceService;
import io.meltedor.websocket.SignallingClient;
import licenceserver.RefusingLicenceServer;

/**
 * Also serves as the holder of the server and SDP helpers that the other signalling and ingest
 * tests use.
 */
public class SignallingTest {

	/** what a browser offers when it publishes H.264 video and Opus audio */
	public static final String PUBLISH_OFFER = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
			+ "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:0\r\na=sendonly\r\na=msid:stream audio0\r\na=rtpmap:111 opus/48000/2\r\n"
			+ "m=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\na=mid:1\r\na=sendonly\r\na=msid:stream video0\r\na=rtpmap:96 H264/90000\r\n";

	/**
	 * One Launcher for the class. Other test classes read this field, so they start and stop the
	 * same server.
	 */
	static Launcher launcher = new Launcher();
	static int port;

	@BeforeAll
	static void start() throws Exception {
		// Setting http.port to 0 before the launch leaves the choice of port to the system. The
		// connector's local port then gives the one actually bound.
		System.setProperty("http.port", "0");
		port = launcher.launch().getConnector().getLocalPort();
	}

	@AfterAll
	static void stop() throws Exception {
		launcher.stop();
	}

	static WebRTCApplication app() {
		// The application handler is looked up by its bean name, "web.handler", in the running app
		// context.
		return (WebRTCApplication) launcher.getAppContext().getBean("web.handler");
	}

	/** A browser's answer to the server's offer: each media section taken, receive only */
	public static String answerTo(String offer) {
		// Builds a minimal answer. It has a fixed session header, then only the m=, c=, a=mid: and
		// a=rtpmap: lines of the offer, in their order. All other offer lines, such as ICE and
		// fingerprint lines, are dropped.
		StringBuilder answer = new StringBuilder("v=0\r\no=- 2 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
		for (String line : offer.split("\r\n")) {
			if (line.startsWith("m=") || line.startsWith("c=") || line.startsWith("a=mid:") || line.startsWith("a=rtpmap:")) {
				answer.append(line).append("\r\n");
			}
			// The recvonly line goes right after the mid line it belongs to. For PUBLISH_OFFER's
			// audio section this gives m=audio, c=, a=mid:0, a=recvonly and then a=rtpmap:111.
			if (line.startsWith("a=mid:")) {
				answer.append("a=recvonly\r\n");
			}
		}
		return answer.toString();
	}

	@Test
	void publishPlayAndStop() throws Exception {
		try (SignallingClient publisher = new SignallingClient(port); SignallingClient player = new SignallingClient(port)) {
			publisher.send("command", "publish", "streamId", "s1");
			publisher.await("start");
			publisher.send("command", "takeConfiguration", "streamId", "s1", "type", "offer", "sdp", PUBLISH_OFFER);
			// The publisher's offer gets a takeConfiguration of type "answer" back, and
			// publish_started follows it.
			assertEquals("answer", publisher.await("takeConfiguration").get("type"));
			publisher.await("publish_started");
			publisher.send("command", "getBroadcastObject", "streamId", "s1");
			String broadcast = (String) publisher.await("broadcastObject").get("broadcast");
			// The broadcast comes back as a JSON string, so its status is checked by substring.
			assertTrue(broadcast.contains("\"status\":\"broadcasting\""));

			player.send("command", "play", "streamId", "s1");
			JSONObject offer = player.await("takeConfiguration");
			assertEquals("offer", offer.get("type"));
			// At least one server candidate arrives before the answer is sent back.
			player.await("takeCandidate");
			player.send("command", "takeConfiguration", "streamId", "s1", "type", "answer", "sdp", answerTo((String) offer.get("sdp")));
			player.await("play_started");

			player.send("command", "getStreamInfo", "streamId", "s1");
			assertEquals(1, ((JSONArray) player.await("streamInformation").get("streamInfo")).size());
			player.send("command", "forceStreamQuality", "streamId", "s1", "streamHeight", 1080L);
			// Asking for a 1080-line height on this stream is refused with a
			// RESOLUTION_CANNOT_BE_SET reply.
			player.await("RESOLUTION_CANNOT_BE_SET");
			// Takes the first client of the first queue in the clients map. This relies on the
			// player being the only WebRTC client there at this point.
			WebRTCClient client = (WebRTCClient) app().getWebRTCClientsMap().values().iterator().next().peek();
			player.send("command", "toggleVideo", "streamId", "s1", "trackId", "s1", "enabled", false);
			player.send("command", "toggleAudio", "streamId", "s1", "trackId", "s1", "enabled", false);
			// The toggle commands send no reply, so the ping and pong serve as the wait before the
			// track state is read.
			player.send("command", "ping");
			player.await("pong");
			assertFalse(client.isVideoTrackEnabledFor("s1") || client.isAudioTrackEnabledFor("s1"));
			player.send("command", "enableTrack", "streamId", "s1", "trackId", "s1", "enabled", true);
			// enableTrack also sends no reply. Awaiting debugInfo is what lets the next assertion
			// see both tracks enabled again.
			player.send("command", "getDebugInfo", "streamId", "s1");
			player.await("debugInfo");
			assertTrue(client.isVideoTrackEnabledFor("s1") && client.isAudioTrackEnabledFor("s1"));

			// The player stops first, then the publisher. After the publisher stops, the stored
			// broadcast status reads "finished".
			player.send("command", "stop", "streamId", "s1");
			player.await("play_finished");

			publisher.send("command", "stop", "streamId", "s1");
			publisher.await("publish_finished");
			publisher.send("command", "getBroadcastObject", "streamId", "s1");
			assertTrue(((String) publisher.await("broadcastObject").get("broadcast")).contains("\"status\":\"finished\""));
		}
	}

	@Test
	void refusals() throws Exception {
		try (SignallingClient client = new SignallingClient(port)) {
			// The refusals in order are: no stream id, a stream id with a space, a play of an
			// unknown stream, and a second publish of a stream this session already publishes.
			client.send("command", "publish");
			client.await("noStreamNameSpecified");
			client.send("command", "publish", "streamId", "a b");
			client.await("invalidStreamName");
			client.send("command", "play", "streamId", "none");
			client.await("stream_not_exist_or_not_streaming");
			client.send("command", "publish", "streamId", "twice");
			client.await("start");
			client.send("command", "publish", "streamId", "twice");
			client.await("already_publishing");
		}
	}

	@Test
	void metadataSubscribersAndIceServers() throws Exception {
		// Changes the shared settings, so later tests on this server also see this STUN URI.
		app().getAppSettings().setStunServerURI("stun:127.0.0.1:3478");
		try (SignallingClient client = new SignallingClient(port)) {
			client.send("command", "publish", "streamId", "m1");
			client.await("start");
			// metaData is sent as a JSON string. There is no reply, so the broadcast read after it
			// is what waits for the update.
			client.send("command", "updateStreamMetaData", "streamId", "m1", "metaData", "{\"title\":\"t\"}");
			client.send("command", "getBroadcastObject", "streamId", "m1");
			assertTrue(((String) client.await("broadcastObject").get("broadcast")).contains("title"));
			client.send("command", "getSubscriberCount", "streamId", "m1");
			// json-simple parses whole numbers as Long, hence 0L.
			assertEquals(0L, client.await("subscriberCount").get("count"));
			client.send("command", "getSubscribers", "streamId", "m1", "offset", 0L, "size", 10L);
			assertEquals(0, ((JSONArray) client.await("subscriberList").get("subscriberList")).size());
			client.send("command", "getIceServerConfig");
			assertEquals("stun:127.0.0.1:3478", client.await("iceServerConfig").get("stunServerUri"));
		}
	}

	@Test
	void publishRefusedWhileLicenceIsSuspended() throws Exception {
		// A local licence server that refuses every check, started on a free port. The static
		// licence URL is pointed at it before the check.
		RefusingLicenceServer licenceServer = new RefusingLicenceServer();
		licenceServer.start(0);
		LicenceService licenceService = (LicenceService) launcher.getCommonContext().getBean(ILicenceService.BeanName.LICENCE_SERVICE.toString());
		LicenceService.setLicenseUrl(licenceServer.getCheckUrl());
		try (SignallingClient client = new SignallingClient(port)) {
			// Checking a bogus key against the refusing server leaves the service suspended, and
			// that is why the publish below is refused.
			licenceService.checkLicence("not-a-licence-key");
			client.send("command", "publish", "streamId", "l1");
			client.await("license_suspended_please_renew_license");
		}
		finally {
			// Cleanup restores a usable licence state for the other tests: it stops the server,
			// clears the active licence and deletes the suspended-marker file.
			licenceServer.stop();
			licenceService.setActiveLicence(null);
			Files.deleteIfExists(Path.of(LicenceService.SUSPENDED_FILE_PATH));
		}
	}
}
