/*
 * Two application nodes run in one JVM, bound to different loopback addresses on a shared port.
 * The tests check the cross-node signalling endpoints under /rest/v2/acm. Peers join a stream over
 * WebSocket on either node. Form posts to node A are sent from node B's address, so node A treats
 * them as coming from that node. The tests then read node A's signalling connections and its P2P
 * connection record. In both tests, join must come before post, because the posted message needs a
 * local peer of the stream on node A to deliver to.
 */
package io.meltedor.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.red5.server.Launcher;

import io.meltedor.datastore.db.types.P2PConnection;
import io.meltedor.enterprise.webrtc.WebRTCApplication;
import jakarta.websocket.Session;

/**
 * Two nodes (127.0.0.2, 127.0.0.3) on one port; a peer of a stream on each, and the peers' signalling going
 * between the nodes through /rest/v2/acm.
 */
public class ACMRestServiceV2Test {

	static int port;
	static Launcher nodeA;
	static Launcher nodeB;

	@BeforeAll
	static void start() throws Exception {
		// Binding to port 0 and closing again yields a free port, which both nodes then share,
		// each on its own address.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		System.setProperty("http.port", String.valueOf(port));
		nodeA = launch("127.0.0.2");
		nodeB = launch("127.0.0.3");
		// The property is cleared once both nodes are up, so it does not carry over to other
		// launches.
		System.clearProperty("http.port");
	}

	static Launcher launch(String host) throws Exception {
		// Each launch reads the address in turn; it is set just before the launch and cleared just
		// after, so the two nodes get different ones.
		System.setProperty("host.address", host);
		Launcher launcher = new Launcher();
		launcher.launch();
		System.clearProperty("host.address");
		return launcher;
	}

	@AfterAll
	static void stop() throws Exception {
		nodeA.stop();
		nodeB.stop();
	}

	@Test
	void signallingFromAnotherNodeReachesTheLocalPeerAndTheAnswerGoesBack() throws Exception {
		Peer peerA = join("127.0.0.2", "p2p1");
		Peer peerB = join("127.0.0.3", "p2p1");

		String offer = "{\"command\":\"takeConfiguration\",\"streamId\":\"p2p1\",\"type\":\"offer\",\"sdp\":\"v=0 offer\"}";
		post("signalling", "p2p1", offer);
		// The offer posted from node B's address reaches the local peer on node A as the same
		// JSON.
		assertEquals(new JSONParser().parse(offer), next(peerA.received, "takeConfiguration"));
		List<Session> sessions = app(nodeA).getSignallingConnections().get("p2p1");
		assertEquals(2, sessions.size());
		// The first session is node A's own peer. The second is the proxy for node B, whose URL is
		// built from node B's address and the shared port.
		assertEquals("http://127.0.0.3:" + port + "/WebRTCAppEE/rest/v2/acm/signalling", ((WSProxySession) sessions.get(1)).getSignallingUrl());

		// the answer of the peer on node A goes through the proxy session to the peer on node B
		peerA.socket.sendText("{\"command\":\"takeConfiguration\",\"streamId\":\"p2p1\",\"type\":\"answer\",\"sdp\":\"v=0 answer\"}", true);
		JSONObject answer = next(peerB.received, "takeConfiguration");
		assertEquals("answer", answer.get("type"));
		assertEquals("v=0 answer", answer.get("sdp"));
	}

	@Test
	void peerLeavedRemovesTheProxyAndRecordsThisNodeAsOrigin() throws Exception {
		join("127.0.0.2", "p2p2");
		// The record names node B as origin before the peer leaves.
		app(nodeA).getDataStore().createP2PConnection(new P2PConnection("p2p2", "127.0.0.3"));
		// A signalling post gives node A a proxy session for node B, which the leave below then
		// has to remove.
		post("signalling", "p2p2", "{\"command\":\"ping\"}");

		post("peerleaved", "p2p2");
		List<Session> sessions = app(nodeA).getSignallingConnections().get("p2p2");
		assertEquals(1, sessions.size());
		assertFalse(sessions.get(0) instanceof WSProxySession);
		// Once the remote peer has left, node A records itself as the connection's origin.
		assertEquals("127.0.0.2", app(nodeA).getDataStore().getP2PConnection("p2p2").getOriginNode());
	}

	record Peer(WebSocket socket, BlockingQueue<JSONObject> received) {
	}

	/** A WebSocket client that joins the stream on the node */
	static Peer join(String host, String streamId) throws Exception {
		BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
		// Text may arrive in several frames, so it is gathered until the last one and then parsed
		// as a single JSON message.
		WebSocket socket = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(new URI("ws://" + host + ":" + port + "/WebRTCAppEE/websocket"), new WebSocket.Listener() {
			StringBuilder text = new StringBuilder();

			public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
				text.append(data);
				if (last) {
					try {
						received.add((JSONObject) new JSONParser().parse(text.toString()));
					}
					catch (Exception e) {
						throw new IllegalStateException(e);
					}
					text = new StringBuilder();
				}
				// The java.net.http WebSocket delivers further messages only after request is
				// called, so each message asks for the next one.
				webSocket.request(1);
				return null;
			}
		}).get(10, TimeUnit.SECONDS);
		socket.sendText("{\"command\":\"join\",\"streamId\":\"" + streamId + "\"}", true).get();
		// join does not return until the node confirms with a "joined" notification.
		assertEquals("joined", next(received, "notification").get("definition"));
		return new Peer(socket, received);
	}

	static JSONObject next(BlockingQueue<JSONObject> received, String command) throws InterruptedException {
		JSONObject message;
		do {
			// Each wait is up to 20 s. Messages with other commands are dropped along the way and
			// are gone for later calls.
			message = received.poll(20, TimeUnit.SECONDS);
			assertNotNull(message, "no " + command + " message");
		} while (!command.equals(message.get("command")));
		return message;
	}

	/** A form POST (streamId, message) to /WebRTCAppEE/rest/v2/acm/{path} of node A, sent from node B's address */
	static void post(String path, String streamId, String... message) throws Exception {
		HttpPost post = new HttpPost("http://127.0.0.2:" + port + "/WebRTCAppEE/rest/v2/acm/" + path);
		post.setConfig(RequestConfig.custom().setLocalAddress(InetAddress.getByName("127.0.0.3")).build());
		List<BasicNameValuePair> form = new ArrayList<>(List.of(new BasicNameValuePair("streamId", streamId)));
		for (String text : message) {
			form.add(new BasicNameValuePair("message", text));
		}
		post.setEntity(new UrlEncodedFormEntity(form));
		try (CloseableHttpClient client = HttpClients.createDefault()) {
			// Both acm endpoints are expected to answer 204, with no body.
			assertEquals(204, client.execute(post).getStatusLine().getStatusCode());
		}
	}

	static WebRTCApplication app(Launcher launcher) {
		return (WebRTCApplication) launcher.getAppContext().getBean("web.handler");
	}
}
