package io.meltedor.enterprise.webrtc;

import static io.meltedor.enterprise.webrtc.SignallingTest.PUBLISH_OFFER;
import static io.meltedor.enterprise.webrtc.SignallingTest.answerTo;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.webrtc.BuiltinAudioDecoderFactoryFactory;
import org.webrtc.DataChannel;
import org.webrtc.PeerConnection;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.eatthepath.pushy.apns.ApnsPushNotification;
import com.eatthepath.pushy.apns.server.MockApnsServer;

import io.meltedor.enterprise.adaptive.WebRTCEncoderAdaptor;
import io.meltedor.enterprise.pushnotification.PushNotificationServiceTest;
import io.meltedor.enterprise.webrtc.trackcontrol.AudioTrackAllocation;
import io.meltedor.enterprise.webrtc.trackcontrol.VideoTrackAllocation;

import io.meltedor.websocket.SignallingClient;

/**
 * Conference rooms, multitrack play, the data channel and push notifications over the signalling WebSocket of the
 * running server
 */
public class ConferenceTest {

	static int port;

	/** the running server of SignallingTest's start, with data channels on and one audio track per player */
	@BeforeAll
	static void start() throws Exception {
		SignallingTest.start();
		port = SignallingTest.port;
		app().getAppSettings().setDataChannelEnabled(true);
		app().getAppSettings().setMaxAudioTrackCount(1);
	}

	@AfterAll
	static void stop() throws Exception {
		SignallingTest.stop();
	}

	static WebRTCApplication app() {
		return SignallingTest.app();
	}

	static void publish(SignallingClient client, String streamId, String mainTrack) throws Exception {
		client.send("command", "publish", "streamId", streamId, "mainTrack", mainTrack);
		client.await("start");
		client.send("command", "takeConfiguration", "streamId", streamId, "type", "offer", "sdp", PUBLISH_OFFER);
		client.await("publish_started");
	}

	static WebRTCClient player(String streamId, int index) {
		return (WebRTCClient) app().getWebRTCClientsMap().values().stream().flatMap(Queue::stream)
				.filter(c -> c.getStreamId().equals(streamId)).skip(index).findFirst().get();
	}

	static WebRTCEncoderAdaptor publisher(String streamId) {
		return app().getPublisherAdaptorList().values().stream().filter(a -> a.getStreamId().equals(streamId)).findFirst().get();
	}

	/** the data channel messages sent through the connection, as the engine's stats report them */
	static long sent(PeerConnection peerConnection) throws Exception {
		CompletableFuture<Long> sent = new CompletableFuture<>();
		peerConnection.getStats(report -> sent.complete(report.getStatsMap().values().stream().filter(s -> "data-channel".equals(s.getType()))
				.mapToLong(s -> (Long) s.getMembers().get("messagesSent")).sum()));
		return sent.get(10, TimeUnit.SECONDS);
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "condition not met in 10 s");
			Thread.sleep(50);
		}
	}

	/** the count once the messages the server sends on its own (e.g. track list updates) are out */
	static long settled(PeerConnection peerConnection) throws Exception {
		long before;
		long after = sent(peerConnection);
		do {
			before = after;
			Thread.sleep(300);
			after = sent(peerConnection);
		}
		while (after != before);
		return after;
	}

	static void awaitSent(PeerConnection peerConnection, long count) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (sent(peerConnection) != count && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals(count, sent(peerConnection));
	}

	static DataChannel.Buffer text(String text) {
		return new DataChannel.Buffer(ByteBuffer.wrap(text.getBytes()), false);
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

	@Test
	void multitrackPlayAssignmentsAndLoudestAudio() throws Exception {
		try (SignallingClient p1 = new SignallingClient(port); SignallingClient p2 = new SignallingClient(port);
				SignallingClient p3 = new SignallingClient(port); SignallingClient player = new SignallingClient(port)) {
			publish(p1, "m1", "room2");
			publish(p2, "m2", "room2");
			publish(p3, "m3", "room2");
			player.send("command", "play", "streamId", "room2", "trackList", List.of("!m3"));
			answer(player, "room2");
			player.await("play_started");
			// the tracks come one by one, each with a new offer
			String sdp = (String) player.await("takeConfiguration").get("sdp");
			assertEquals(2, sdp.split("m=video").length - 1);
			assertEquals(1, sdp.split("m=audio").length - 1);
			player.send("command", "takeConfiguration", "streamId", "room2", "type", "answer", "sdp", answerTo(sdp));

			WebRTCClient client = player("room2", 0);
			var videoTracks = client.getTrackAllocationControllerForTest().getVideoTrackAssignments();
			assertEquals(Set.of("m1", "m2"), videoTracks.stream().map(VideoTrackAllocation::getAssignedStreamId).collect(Collectors.toSet()));
			String firstLabel = videoTracks.getFirst().getLabel();
			String firstStream = videoTracks.getFirst().getAssignedStreamId();
			String otherStream = firstStream.equals("m1") ? "m2" : "m1";
			player.send("command", "assignVideoTrackCommand", "streamId", otherStream, "videoTrackId", firstLabel, "enabled", true);
			player.send("command", "ping");
			player.await("pong");
			assertEquals(otherStream, videoTracks.getFirst().getAssignedStreamId());
			assertEquals("", videoTracks.getLast().getAssignedStreamId());
			player.send("command", "setMaxVideoTrackCountCommand", "streamId", "room2", "maxTrackCount", 1L);
			answer(player, "room2");
			assertEquals(List.of(otherStream), videoTracks.stream().map(VideoTrackAllocation::getAssignedStreamId).toList());
			player.send("command", "updateVideoTrackAssignmentsCommand", "streamId", "room2", "offset", 0L, "size", 1L);
			player.send("command", "ping");
			player.await("pong");
			String page0 = videoTracks.getFirst().getAssignedStreamId();
			player.send("command", "updateVideoTrackAssignmentsCommand", "streamId", "room2", "offset", 1L, "size", 1L);
			player.send("command", "ping");
			player.await("pong");
			assertEquals(Set.of("m1", "m2"), Set.of(page0, videoTracks.getFirst().getAssignedStreamId()));
			long sent = settled(client.peerConnection);
			player.send("command", "getVideoTrackAssignmentsCommand", "streamId", "room2");
			awaitSent(client.peerConnection, sent + 1);

			// the engine reports the publishers' audio levels (dBov: lower is louder) with their Opus packets
			AudioTrackAllocation audioTrack = client.getTrackAllocationControllerForTest().getAudioTrackAssignments().getFirst();
			String quiet = audioTrack.getAssignedStreamId();
			String loud = quiet.equals("m1") ? "m2" : "m1";
			sendAudio(quiet, 60);
			await(() -> audioTrack.getCurrentLevel() == 60);
			sendAudio(loud, 10);
			await(() -> loud.equals(audioTrack.getAssignedStreamId()));
		}
	}

	static void sendAudio(String streamId, int audioLevel) {
		BuiltinAudioDecoderFactoryFactory.AudioPacketListener engine = ((BuiltinAudioDecoderFactoryFactory) publisher(streamId)
				.getAudioDecoderFactoryFactory()).getAudioPacketListener();
		for (int i = 0; i < 15; i++) {
			engine.onAudioPacket(ByteBuffer.wrap(new byte[] { (byte) 0xfc, 1, 2, 3 }), 960L * i, audioLevel, true, true);
		}
	}

	@Test
	void dataChannelMessages() throws Exception {
		try (SignallingClient publisher = new SignallingClient(port); SignallingClient player1 = new SignallingClient(port);
				SignallingClient player2 = new SignallingClient(port)) {
			publisher.send("command", "publish", "streamId", "d1");
			publisher.await("start");
			publisher.send("command", "takeConfiguration", "streamId", "d1", "type", "offer", "sdp",
					PUBLISH_OFFER + "m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\nc=IN IP4 0.0.0.0\r\na=mid:2\r\n");
			publisher.await("publish_started");
			for (SignallingClient player : List.of(player1, player2)) {
				player.send("command", "play", "streamId", "d1");
				answer(player, "d1");
				player.await("play_started");
			}
			WebRTCEncoderAdaptor adaptor = publisher("d1");
			Field field = WebRTCEncoderAdaptor.class.getDeclaredField("dataChannel");
			field.setAccessible(true);
			DataChannel publisherChannel = (DataChannel) field.get(adaptor);
			WebRTCClient client1 = player("d1", 0);
			WebRTCClient client2 = player("d1", 1);

			long sent1 = settled(client1.peerConnection);
			long sent2 = settled(client2.peerConnection);
			long sentPublisher = settled(adaptor.getPeerConnection());
			publisherChannel.receive(text("from the publisher"));
			awaitSent(client1.peerConnection, sent1 + 1);
			awaitSent(client2.peerConnection, sent2 + 1);

			app().getAppSettings().setDataChannelPlayerDistribution("publisher");
			client1.dataChannel.receive(text("to the publisher"));
			awaitSent(adaptor.getPeerConnection(), sentPublisher + 1);
			app().getAppSettings().setDataChannelPlayerDistribution("all");
			client1.dataChannel.receive(text("to all"));
			awaitSent(adaptor.getPeerConnection(), sentPublisher + 2);
			awaitSent(client2.peerConnection, sent2 + 2);
			assertEquals(sent1 + 1, sent(client1.peerConnection));
		}
	}

	@Test
	void roleUpdateOnlyForOwnStream() throws Exception {
		try (SignallingClient p1 = new SignallingClient(port); SignallingClient p2 = new SignallingClient(port)) {
			p1.send("command", "publish", "streamId", "role1", "mainTrack", "room5");
			p1.await("start");
			p1.send("command", "takeConfiguration", "streamId", "role1", "type", "offer", "sdp",
					PUBLISH_OFFER + "m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\nc=IN IP4 0.0.0.0\r\na=mid:2\r\n");
			p1.await("publish_started");
			publish(p2, "role2", "room5");
			Field field = WebRTCEncoderAdaptor.class.getDeclaredField("dataChannel");
			field.setAccessible(true);
			DataChannel channel = (DataChannel) field.get(publisher("role1"));
			channel.receive(text("{\"eventType\":\"UPDATE_PARTICIPANT_ROLE\",\"streamId\":\"role2\",\"role\":\"host\"}"));
			channel.receive(text("{\"eventType\":\"UPDATE_PARTICIPANT_ROLE\",\"streamId\":\"role1\",\"role\":\"host\"}"));
			// the messages are handled in order
			await(() -> "host".equals(app().getDataStore().get("role1").getRole()));
			assertEquals("default", app().getDataStore().get("role2").getRole());
		}
	}

	@Test
	void pushNotificationsOverWebSocket() throws Exception {
		BlockingQueue<ApnsPushNotification> received = new LinkedBlockingQueue<>();
		MockApnsServer apnsServer = PushNotificationServiceTest.startMockApns(received);
		PushNotificationServiceTest.setApnsSettings(app().getAppSettings());
		app().getAppSettings().setSubscriberAuthenticationKey("subscriber-key-of-32-characters!");
		String jwt = JWT.create().withClaim("subscriberId", "sub1").sign(Algorithm.HMAC256("subscriber-key-of-32-characters!"));
		String deviceToken = "d4".repeat(32);
		try (SignallingClient client = new SignallingClient(port)) {
			client.send("command", "registerPushNotificationToken", "subscriberId", "sub1", "token", jwt,
					"pnsRegistrationToken", deviceToken, "pnsType", "apn");
			assertEquals(true, client.await("notification").get("success"));
			assertTrue(app().getDataStore().getSubscriberMetaData("sub1").getPushNotificationTokens().containsKey(deviceToken));

			client.send("command", "sendPushNotification", "subscriberId", "sub1", "token", jwt, "subscriberIdsToNotify", List.of("sub1"),
					"pushNotificationContent", new JSONObject(Map.of("title", "t", "body", "b", "apn-topic", "io.meltedor.app")));
			assertEquals(true, client.await("notification").get("success"));
			assertEquals(deviceToken, received.poll(20, TimeUnit.SECONDS).getToken());

			client.send("command", "sendPushNotification", "subscriberId", "sub1", "token", jwt + "x", "subscriberIdsToNotify", List.of("sub1"));
			client.await("authenticationTokenNotValid");
			client.send("command", "registerPushNotificationToken", "subscriberId", "sub1", "token", jwt);
			client.await("missingParameter");
		}
		finally {
			apnsServer.shutdown().get();
			List.of("javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType").forEach(System::clearProperty);
		}
	}
}
