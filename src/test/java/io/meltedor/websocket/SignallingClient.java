/*
 * A WebSocket client for the signalling endpoint on the given host and port. It connects when
 * constructed, and the container then calls onOpen. onOpen registers a handler that parses each
 * whole text message as JSON into a queue. send builds one JSON object from alternating keys and
 * values. await takes messages off the queue until one matches, within 10 s in total. Messages
 * passed over by await are gone for later calls.
 */
package io.meltedor.websocket;

import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import jakarta.websocket.ClientEndpointConfig;
import jakarta.websocket.ContainerProvider;
import jakarta.websocket.Endpoint;
import jakarta.websocket.EndpointConfig;
import jakarta.websocket.MessageHandler;
import jakarta.websocket.Session;

/**
 * A WebSocket client of the signalling endpoint, for the tests: it keeps what the server sends
 */
public class SignallingClient extends Endpoint implements AutoCloseable {

	private final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
	private final Session session;

	public SignallingClient(int port) throws Exception {
		// With only a port given, the client connects to 127.0.0.1.
		this("127.0.0.1", port);
	}

	public SignallingClient(String host, int port) throws Exception {
		// The client itself is the endpoint, so the container calls its onOpen with the new
		// session.
		session = ContainerProvider.getWebSocketContainer().connectToServer(this, ClientEndpointConfig.Builder.create().build(),
				URI.create("ws://" + host + ":" + port + "/WebRTCAppEE/websocket"));
	}

	@Override
	public void onOpen(Session session, EndpointConfig config) {
		session.addMessageHandler(String.class, (MessageHandler.Whole<String>) message -> {
			try {
				received.add((JSONObject) new JSONParser().parse(message));
			}
			catch (Exception e) {
				// A message that is not a JSON object fails in the handler and is not queued.
				throw new IllegalStateException(e);
			}
		});
	}

	@SuppressWarnings("unchecked")
	public void send(Object... keyValues) throws Exception {
		JSONObject message = new JSONObject();
		// Arguments go in key, value order; an odd count fails on the missing value.
		for (int i = 0; i < keyValues.length; i += 2) {
			message.put(keyValues[i], keyValues[i + 1]);
		}
		session.getBasicRemote().sendText(message.toJSONString());
	}

	/**
	 * The next message whose command (or, for notifications and errors, definition) is the given one; the ones
	 * before it are passed over
	 */
	public JSONObject await(String commandOrDefinition) throws InterruptedException {
		// One deadline covers every poll. Once it has passed, poll no longer waits and returns
		// null if the queue is empty.
		long end = System.currentTimeMillis() + 10000;
		JSONObject message;
		while ((message = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
			if (commandOrDefinition.equals(message.get("command")) || commandOrDefinition.equals(message.get("definition"))) {
				return message;
			}
		}
		// Thrown when 10 s pass without a matching message, or when the queue runs dry after the
		// deadline.
		throw new AssertionError("No " + commandOrDefinition + " came");
	}

	@Override
	public void close() throws Exception {
		session.close();
	}
}
