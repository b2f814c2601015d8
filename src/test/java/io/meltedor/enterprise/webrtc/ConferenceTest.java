package io.meltedor.enterprise.webrtc;

import static io.meltedor.enterprise.webrtc.SignallingTest.PUBLISH_OFFER;
import static io.meltedor.enterprise.webrtc.SignallingTest.answerTo;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.red5.server.Launcher;

import io.meltedor.websocket.SignallingClient;

/**
 * Conference rooms, multitrack play, the data channel and push notifications over the signalling WebSocket of the
 * running server
 */
public class ConferenceTest {

	static Launcher launcher = new Launcher();
	static int port;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("http.port", "0");
		System.setProperty("server.cpu_limit", "101");
		port = launcher.launch().getConnector().getLocalPort();
	}

	@AfterAll
	static void stop() throws Exception {
		launcher.stop();
	}

	static WebRTCApplication app() {
		return (WebRTCApplication) launcher.getAppContext().getBean("web.handler");
	}

	static void publish(SignallingClient client, String streamId, String mainTrack) throws Exception {
		client.send("command", "publish", "streamId", streamId, "mainTrack", mainTrack);
		client.await("start");
		client.send("command", "takeConfiguration", "streamId", streamId, "type", "offer", "sdp", PUBLISH_OFFER);
		client.await("publish_started");
	}

	/** answers the server's next offer to the player */
	static void answer(SignallingClient player, String streamId) throws Exception {
		JSONObject offer = player.await("takeConfiguration");
		player.send("command", "takeConfiguration", "streamId", streamId, "type", "answer", "sdp", answerTo((String) offer.get("sdp")));
	}

	@Test
	void roomJoinPublishInfoAndLeave() throws Exception {
		try (SignallingClient p1 = new SignallingClient(port); SignallingClient p2 = new SignallingClient(port);
				SignallingClient player = new SignallingClient(port)) {
			p1.send("command", "joinRoom", "room", "room1", "streamId", "p1");
			assertEquals(0, ((JSONArray) p1.await("joinedTheRoom").get("streams")).size());
			publish(p1, "p1", "room1");
			p2.send("command", "joinRoom", "room", "room1", "streamId", "p2");
			assertEquals(List.of("p1"), p2.await("joinedTheRoom").get("streams"));

			player.send("command", "play", "streamId", "room1");
			answer(player, "room1");
			player.await("play_started");
			publish(p2, "p2", "room1");
			assertEquals("p2", player.await("subtrackAdded").get("trackId"));

			p1.send("command", "getRoomInfo", "streamId", "p1", "room", "room1");
			assertEquals(List.of("p2"), p1.await("roomInformation").get("streams"));
			p1.send("command", "getTrackList", "streamId", "room1");
			assertEquals(2, ((JSONArray) p1.await("trackList").get("trackList")).size());
			p1.send("command", "getSubtracks", "streamId", "room1", "offset", 0L, "size", 10L);
			assertEquals(2, ((JSONArray) p1.await("subtrackList").get("subtrackList")).size());
			p1.send("command", "getSubtracksCount", "streamId", "room1");
			assertEquals(2L, p1.await("subtrackCount").get("count"));
			p1.send("command", "joinRoom", "room", "");
			p1.await("no_room_specified");

			p2.send("command", "leaveFromRoom", "room", "room1", "streamId", "p2");
			p2.await("leavedFromRoom");
			p1.send("command", "getTrackList", "streamId", "room1");
			assertEquals(List.of("p1"), p1.await("trackList").get("trackList"));
		}
	}
}
