package io.meltedor.enterprise.webrtc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.red5.server.Launcher;

import io.meltedor.websocket.SignallingClient;

public class SignallingTest {

	/** what a browser offers when it publishes H.264 video and Opus audio */
	static final String PUBLISH_OFFER = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
			+ "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:0\r\na=sendonly\r\na=msid:stream audio0\r\na=rtpmap:111 opus/48000/2\r\n"
			+ "m=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\na=mid:1\r\na=sendonly\r\na=msid:stream video0\r\na=rtpmap:96 H264/90000\r\n";

	static Launcher launcher = new Launcher();
	static int port;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("http.port", "0");
		// the build machine's CPU is busy: no CPU limit for these runs
		System.setProperty("server.cpu_limit", "101");
		port = launcher.launch().getConnector().getLocalPort();
	}

	@AfterAll
	static void stop() throws Exception {
		launcher.stop();
	}

	/** A browser's answer to the server's offer: each media section taken, receive only */
	static String answerTo(String offer) {
		StringBuilder answer = new StringBuilder("v=0\r\no=- 2 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
		for (String line : offer.split("\r\n")) {
			if (line.startsWith("m=") || line.startsWith("c=") || line.startsWith("a=mid:") || line.startsWith("a=rtpmap:")) {
				answer.append(line).append("\r\n");
			}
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
			assertEquals("answer", publisher.await("takeConfiguration").get("type"));
			publisher.await("takeCandidate");
			publisher.await("publish_started");
			publisher.send("command", "getBroadcastObject", "streamId", "s1");
			String broadcast = (String) publisher.await("broadcastObject").get("broadcast");
			assertTrue(broadcast.contains("\"status\":\"broadcasting\""));

			player.send("command", "play", "streamId", "s1");
			JSONObject offer = player.await("takeConfiguration");
			assertEquals("offer", offer.get("type"));
			player.await("takeCandidate");
			player.send("command", "takeConfiguration", "streamId", "s1", "type", "answer", "sdp", answerTo((String) offer.get("sdp")));
			player.await("play_started");
			player.send("command", "stop", "streamId", "s1");
			player.await("play_finished");

			publisher.send("command", "stop", "streamId", "s1");
			publisher.await("publish_finished");
			publisher.send("command", "getBroadcastObject", "streamId", "s1");
			assertTrue(((String) publisher.await("broadcastObject").get("broadcast")).contains("\"status\":\"finished\""));
		}
	}
}
