/*
 * Integration tests that run against the server SignallingTest launches, sharing its Launcher and
 * port. Most tests drive the server through SignallingClient WebSocket sessions and check the
 * commands it sends back. One test calls WhipSignalingHandler directly. Another adds its own
 * endpoint to the server's WebSocket container and connects a WebSocketClientEndpoint to it,
 * collecting what arrives in a static queue. The play-token test switches a flag on the live
 * AppSettings and always switches it back, because the other test classes share the same running
 * application.
 */
package io.meltedor.enterprise.webrtc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.time.Instant;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.red5.server.Launcher;

import io.meltedor.AppSettings;
import io.meltedor.datastore.db.DataStoreFactory;
import io.meltedor.datastore.db.types.Token;
import io.meltedor.rest.model.Result;
import io.meltedor.webrtc.PublishParameters;
import io.meltedor.websocket.SignallingClient;
import jakarta.websocket.ClientEndpointConfig;
import jakarta.websocket.ContainerProvider;
import jakarta.websocket.Endpoint;
import jakarta.websocket.EndpointConfig;
import jakarta.websocket.MessageHandler;
import jakarta.websocket.Session;
import jakarta.websocket.server.ServerContainer;
import jakarta.websocket.server.ServerEndpointConfig;

/**
 * Peer-to-peer relay, play tokens, WHIP and the origin-side client, through the running server
 */
public class SignallingRulesTest {

	/** the running server of SignallingTest, started the same way */
	static Launcher launcher = SignallingTest.launcher;
	/**
	 * Copied from SignallingTest after the launch, because the server binds a port the system
	 * chooses.
	 */
	static int port;

	@BeforeAll
	static void start() throws Exception {
		// Delegating the launch keeps both classes on the one Launcher instance that the launcher
		// field already points to.
		SignallingTest.start();
		port = SignallingTest.port;
	}

	@AfterAll
	static void stop() throws Exception {
		// Stops the shared launcher, so each test class starts it and stops it around its own
		// tests.
		SignallingTest.stop();
	}

	@Test
	void peersJoinRelayAndLeave() throws Exception {
		// Both clients join the same stream id "p1" as peers. The second join makes the server
		// send "start" to the first client, which then makes the offer.
		try (SignallingClient first = new SignallingClient(port); SignallingClient second = new SignallingClient(port)) {
			first.send("command", "join", "streamId", "p1");
			first.await("joined");
			second.send("command", "join", "streamId", "p1");
			second.await("joined");
			first.await("start");

			// The server passes takeConfiguration on to the other peer, so the sdp sent by one
			// client arrives unchanged at the other.
			first.send("command", "takeConfiguration", "streamId", "p1", "type", "offer", "sdp", "offer-sdp");
			assertEquals("offer-sdp", second.await("takeConfiguration").get("sdp"));
			second.send("command", "takeConfiguration", "streamId", "p1", "type", "answer", "sdp", "answer-sdp");
			assertEquals("answer-sdp", first.await("takeConfiguration").get("sdp"));
			// The label goes out as a JSON number, not a string.
			first.send("command", "takeCandidate", "streamId", "p1", "id", "0", "label", 0L, "candidate", "candidate:1");
			assertEquals("candidate:1", second.await("takeCandidate").get("candidate"));
			second.send("command", "peerMessageCommand", "streamId", "p1", "data", "hello");
			assertEquals("hello", first.await("peerMessageCommand").get("data"));

			// A leave from one peer sends "stop" to both peers, and the client that left also gets
			// "leaved".
			first.send("command", "leave", "streamId", "p1");
			first.await("stop");
			first.await("leaved");
			second.await("stop");
		}
	}

	@Test
	void peerMessageForAStreamWithoutPeers() throws Exception {
		try (SignallingClient client = new SignallingClient(port)) {
			// No reply is expected here. The ping and its pong show that the session still answers
			// after a peer message for a stream that has no peers.
			client.send("command", "peerMessageCommand", "streamId", "nopeers", "data", "hello");
			client.send("command", "ping");
			client.await("pong");
		}
	}

	@Test
	void playTokenControl() throws Exception {
		// The settings bean of the running app is changed in place, so the finally block must turn
		// token control off again for the other tests.
		AppSettings settings = (AppSettings) launcher.getAppContext().getBean("app.settings");
		settings.setPlayTokenControlEnabled(true);
		try (SignallingClient publisher = new SignallingClient(port); SignallingClient player = new SignallingClient(port)) {
			// The stream is published first. That way, the refusals below come from the token,
			// because a play of a stream that isn't there is refused for a different reason.
			publisher.send("command", "publish", "streamId", "t1");
			publisher.await("start");
			publisher.send("command", "takeConfiguration", "streamId", "t1", "type", "offer", "sdp", SignallingTest.PUBLISH_OFFER);
			publisher.await("publish_started");

			// No token, then a token whose expiry is 10 seconds in the past, both get
			// unauthorized_access. Only the token that expires 600 seconds ahead gets the server's
			// offer.
			player.send("command", "play", "streamId", "t1");
			player.await("unauthorized_access");
			saveToken("expired", "t1", Instant.now().getEpochSecond() - 10);
			player.send("command", "play", "streamId", "t1", "token", "expired");
			player.await("unauthorized_access");
			saveToken("valid", "t1", Instant.now().getEpochSecond() + 600);
			player.send("command", "play", "streamId", "t1", "token", "valid");
			assertEquals("offer", player.await("takeConfiguration").get("type"));
		}
		finally {
			settings.setPlayTokenControlEnabled(false);
		}
	}

	/**
	 * Stores a play token for the stream in the app's data store, with its expiry given in epoch
	 * seconds.
	 */
	static void saveToken(String id, String streamId, long expireDate) {
		Token token = new Token();
		token.setTokenId(id);
		token.setStreamId(streamId);
		token.setType("play");
		token.setExpireDate(expireDate);
		((DataStoreFactory) launcher.getAppContext().getBean("dataStoreFactory")).getDataStore().saveToken(token);
	}

	/**
	 * The handler's start returns a future of a Result. On success the message carries the answer
	 * SDP, so the answer must accept the offer's H.264 payload type 96.
	 */
	@Test
	void whipAnswersOrRefusesTheCodec() throws Exception {
		WhipSignalingHandler handler = new WhipSignalingHandler(launcher.getAppContext(), null);
		Result result = handler.start(new PublishParameters("w1"), SignallingTest.PUBLISH_OFFER, "whip-1").get(10, TimeUnit.SECONDS);
		assertTrue(result.isSuccess(), result.getMessage());
		assertTrue(result.getMessage().contains("a=rtpmap:96 H264/90000"), result.getMessage());
		// Stops w1 so its publisher doesn't remain on the shared server.
		handler.stopPublisherOperations("w1", true);

		// Renaming H264 to VP8 leaves the video section with a VP8 payload only. The handler
		// refuses it, and its message contains CODEC_MISMATCH_ERROR.
		String vp8Offer = SignallingTest.PUBLISH_OFFER.replace("H264", "VP8");
		result = new WhipSignalingHandler(launcher.getAppContext(), null).start(new PublishParameters("w2"), vp8Offer, "whip-2")
				.get(10, TimeUnit.SECONDS);
		assertFalse(result.isSuccess());
		assertTrue(result.getMessage().contains(WhipSignalingHandler.CODEC_MISMATCH_ERROR), result.getMessage());
	}

	/** What the test's signalling server gets from the origin */
	static final BlockingQueue<String> ORIGIN_MESSAGES = new LinkedBlockingQueue<>();

	/** The test's signalling server: it pings each origin that connects */
	public static class SignallingServer extends Endpoint {
		/**
		 * Every text message from the origin goes into ORIGIN_MESSAGES. The ping sent right after
		 * opening means the origin's second message should be a pong.
		 */
		@Override
		public void onOpen(Session session, EndpointConfig config) {
			// The cast to MessageHandler.Whole picks the overload that delivers whole text
			// messages.
			session.addMessageHandler(String.class, (MessageHandler.Whole<String>) ORIGIN_MESSAGES::add);
			session.getAsyncRemote().sendText("{\"command\":\"ping\"}");
		}
	}

	/**
	 * Registers SignallingServer at /signalling on the running server's own WebSocket container,
	 * then connects the origin-side client to it. The expected order is the registration first and
	 * then the reply to the ping.
	 */
	@Test
	void originClientRegistersAndServesCommands() throws Exception {
		((ServerContainer) launcher.getAppContext().getServletContext().getAttribute(ServerContainer.class.getName()))
				.addEndpoint(ServerEndpointConfig.Builder.create(SignallingServer.class, "/signalling").build());
		// The URL includes the application's context path, WebRTCAppEE, before /signalling.
		String url = "ws://127.0.0.1:" + port + "/WebRTCAppEE/signalling";
		WebSocketClientEndpoint origin = new WebSocketClientEndpoint(url, ((WebRTCApplication) launcher.getAppContext().getBean("web.handler")).getScope());
		try (Session session = ContainerProvider.getWebSocketContainer().connectToServer(origin, ClientEndpointConfig.Builder.create().build(),
				URI.create(url))) {
			// Poll waits up to 10 seconds and returns null on timeout, which then fails the
			// comparison.
			assertEquals("{\"command\":\"registerOriginServer\"}", ORIGIN_MESSAGES.poll(10, TimeUnit.SECONDS));
			assertEquals("{\"command\":\"pong\"}", ORIGIN_MESSAGES.poll(10, TimeUnit.SECONDS));
		}
	}
}
