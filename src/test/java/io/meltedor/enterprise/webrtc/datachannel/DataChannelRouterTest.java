/*
 * These tests check how the application's DataChannelRouter moves data-channel traffic between the
 * publisher and players of a stream. A single launch of the application provides the router, which
 * is taken from the web.handler bean. Each Peer records text and control events in messages, and
 * webhook copies in webhook, so every test can check what each side received. One test covers
 * fan-out from a publisher. The other covers player messages under each setting of the
 * application's player distribution, which it changes on the shared settings.
 */
package io.meltedor.enterprise.webrtc.datachannel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.red5.server.Launcher;
import org.webrtc.DataChannel;

import io.meltedor.enterprise.webrtc.WebRTCApplication;
import io.meltedor.webrtc.datachannel.IDataChannelMessagePublisher;
import io.meltedor.webrtc.datachannel.event.ControlEvent;

public class DataChannelRouterTest {

	static Launcher launcher = new Launcher();
	static WebRTCApplication app;

	/** Collects what the router hands to a peer. */
	static class Peer implements IDataChannelMessagePublisher {
		List<String> messages = new ArrayList<>();
		List<String> webhook = new ArrayList<>();

		public void sendMessageViaDataChannel(DataChannel.Buffer buffer) {
			// The buffer's bytes are read as UTF-8 text, so a message sent as "hello".getBytes()
			// appears as "hello".
			messages.add(StandardCharsets.UTF_8.decode(buffer.data).toString());
		}
		public void sendControlEvent(ControlEvent controlEvent) {
			// A control event is recorded by its stream id, with a prefix, so it can be ordered in
			// the same list as text messages.
			messages.add("event:" + controlEvent.getStreamId());
		}
		public void sendMessageToDataChannelWebHook(DataChannel.Buffer buffer) {
			webhook.add(StandardCharsets.UTF_8.decode(buffer.data).toString());
		}
	}

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("http.port", "0");
		launcher.launch();
		app = (WebRTCApplication) launcher.getAppContext().getBean("web.handler");
	}

	@AfterAll
	static void stop() throws Exception {
		launcher.stop();
	}

	@Test
	void publisherMessageReachesPlayersAndWebhook() {
		DataChannelRouter router = app.getDataChannelRouter();
		Peer publisher = new Peer(), player1 = new Peer(), player2 = new Peer(), other = new Peer();
		router.addPublisher("s1", publisher);
		router.addPlayer("s1", player1);
		router.addPlayer("s1", player2);
		router.addPlayer("s2", other);

		// The publisher's own message does not come back in its messages list; it gets the webhook
		// copy instead.
		router.publisherMessageReceived("s1", "hello".getBytes(), false);
		router.sendControlEventFromPublisher(new ControlEvent("s1"));

		assertEquals(List.of("hello", "event:s1"), player1.messages);
		assertEquals(List.of("hello", "event:s1"), player2.messages);
		assertEquals(List.of("hello"), publisher.webhook);
		// A player of another stream, s2, receives nothing from s1.
		assertEquals(List.of(), other.messages);

		router.removePlayer("s1", player2);
		router.publisherMessageReceived("s1", "again".getBytes(), false);
		// player2 still has only the two messages it had before removal, so "again" did not reach
		// it.
		assertEquals(2, player2.messages.size());
	}

	@Test
	void playerMessageGoesWhereTheDistributionSays() {
		DataChannelRouter router = app.getDataChannelRouter();
		Peer publisher = new Peer(), player1 = new Peer(), player2 = new Peer();
		router.addPublisher("s3", publisher);
		router.addPlayer("s3", player1);
		router.addPlayer("s3", player2);

		app.getAppSettings().setDataChannelPlayerDistribution("publisher");
		router.playerMessageReceived(player1, "s3", "p".getBytes(), false);
		app.getAppSettings().setDataChannelPlayerDistribution("none");
		// With "none", the message goes nowhere.
		router.playerMessageReceived(player1, "s3", "n".getBytes(), false);
		app.getAppSettings().setDataChannelPlayerDistribution("all");
		router.playerMessageReceived(player1, "s3", "x".getBytes(), false);

		// With "publisher", only the publisher gets the message. With "all", the publisher and the
		// other players get it, but the sender does not. The setting is left at "all" on the
		// shared application.
		assertEquals(List.of("p", "x"), publisher.messages);
		assertEquals(List.of(), player1.messages);
		assertEquals(List.of("x"), player2.messages);
	}
}
