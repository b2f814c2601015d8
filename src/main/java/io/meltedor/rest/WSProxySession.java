/*
 * Stands in for a peer's WebSocket session when that session lives on another node, so it can be
 * handed to code that sends to a Session. Only getBasicRemote().sendText(String) does real work.
 * It reads remoteHost, httpPort and streamId, which are fixed at construction, and turns each
 * message into one HTTP POST to getSignallingUrl(). Every other member returns a fixed value,
 * ignores its argument or throws UnsupportedOperationException, and nothing changes after
 * construction apart from the user properties map.
 */
package io.meltedor.rest;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.springframework.context.ApplicationContext;

import jakarta.websocket.CloseReason;
import jakarta.websocket.EncodeException;
import jakarta.websocket.Extension;
import jakarta.websocket.MessageHandler;
import jakarta.websocket.MessageHandler.Partial;
import jakarta.websocket.MessageHandler.Whole;
import jakarta.websocket.RemoteEndpoint;
import jakarta.websocket.Session;
import jakarta.websocket.WebSocketContainer;

/**
 * The session of a peer that is connected to another node of the cluster: the text sent to it goes to that node's
 * /rest/v2/acm/signalling, which hands it to the peer's own WebSocket session there.
 */
public class WSProxySession implements Session {

	/**
	 * Generated once per instance, so two proxies for the same stream still have different ids.
	 */
	private final String id = UUID.randomUUID().toString();
	/**
	 * Thread-safe attribute map; as a ConcurrentHashMap it throws NullPointerException on null
	 * keys or values.
	 */
	private final Map<String, Object> userProperties = new ConcurrentHashMap<>();
	private final String remoteHost;
	private final String streamId;
	private final int httpPort;
	/**
	 * One ProxyRemote per session, returned by every getBasicRemote call; it keeps no state of its
	 * own and reads the outer fields on each send.
	 */
	private final RemoteEndpoint.Basic basicRemote = new ProxyRemote();

	public WSProxySession(ApplicationContext appContext, String remoteHost, String streamId, int httpPort) {
		this.remoteHost = remoteHost;
		this.streamId = streamId;
		this.httpPort = httpPort;
	}

	/**
	 * Built anew on each call from remoteHost and httpPort, with plain http and a fixed path, so
	 * sendText always targets the node given at construction.
	 */
	public String getSignallingUrl() {
		return "http://" + remoteHost + ":" + httpPort + "/WebRTCAppEE/rest/v2/acm/signalling";
	}

	private class ProxyRemote implements RemoteEndpoint.Basic {

		@Override
		public void sendText(String text) throws IOException {
			HttpPost post = new HttpPost(getSignallingUrl());
			// Sent as a URL-encoded form with the fields streamId and message; UTF-8 makes
			// non-ASCII text arrive as percent-encoded UTF-8 bytes.
			post.setEntity(new UrlEncodedFormEntity(List.of(new BasicNameValuePair("streamId", streamId),
					new BasicNameValuePair("message", text)), StandardCharsets.UTF_8));
			// A new client per message, closed together with the response by try-with-resources; a
			// failure to connect comes out of execute as an IOException to the caller.
			try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse response = client.execute(post)) {
				int status = response.getStatusLine().getStatusCode();
				// Integer division keeps only the status class: 200 through 299 pass, while 302
				// gives 3 and 404 gives 4, and both are thrown as IOException.
				if (status / 100 != 2) {
					throw new IOException("Signalling message is not taken by " + remoteHost + ": " + status);
				}
			}
		}

		@Override
		public void sendBinary(ByteBuffer data) {
			// Only whole text messages can be forwarded; binary, partial, stream, writer, object,
			// ping and pong sends all throw.
			throw new UnsupportedOperationException();
		}

		@Override
		public void sendText(String partialMessage, boolean isLast) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void sendBinary(ByteBuffer partialByte, boolean isLast) {
			throw new UnsupportedOperationException();
		}

		@Override
		public OutputStream getSendStream() {
			throw new UnsupportedOperationException();
		}

		@Override
		public Writer getSendWriter() {
			throw new UnsupportedOperationException();
		}

		@Override
		public void sendObject(Object data) throws EncodeException {
			throw new UnsupportedOperationException();
		}

		@Override
		public void setBatchingAllowed(boolean allowed) {
			// nothing is batched
		}

		@Override
		public boolean getBatchingAllowed() {
			return false;
		}

		@Override
		public void flushBatch() {
			// nothing is batched
		}

		@Override
		public void sendPing(ByteBuffer applicationData) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void sendPong(ByteBuffer applicationData) {
			throw new UnsupportedOperationException();
		}
	}

	@Override
	public RemoteEndpoint.Basic getBasicRemote() {
		return basicRemote;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public Map<String, Object> getUserProperties() {
		return userProperties;
	}

	@Override
	public boolean isOpen() {
		// Always true: there is no connection to lose, so a dead node shows up only as an
		// IOException from sendText.
		return true;
	}

	@Override
	public WebSocketContainer getContainer() {
		return null;
	}

	@Override
	public void addMessageHandler(MessageHandler handler) {
		throw new UnsupportedOperationException();
	}

	@Override
	public <T> void addMessageHandler(Class<T> clazz, Whole<T> handler) {
		throw new UnsupportedOperationException();
	}

	@Override
	public <T> void addMessageHandler(Class<T> clazz, Partial<T> handler) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Set<MessageHandler> getMessageHandlers() {
		// Empty because each addMessageHandler overload throws, so no handler can be added.
		return Set.of();
	}

	@Override
	public void removeMessageHandler(MessageHandler handler) {
		// none are added
	}

	@Override
	public String getProtocolVersion() {
		return null;
	}

	@Override
	public String getNegotiatedSubprotocol() {
		return null;
	}

	@Override
	public List<Extension> getNegotiatedExtensions() {
		return List.of();
	}

	@Override
	public boolean isSecure() {
		return false;
	}

	@Override
	public long getMaxIdleTimeout() {
		// Fixed at 0, and the setter ignores its value; the buffer size getters and setters below
		// behave the same way.
		return 0;
	}

	@Override
	public void setMaxIdleTimeout(long milliseconds) {
		// the node is reached per message
	}

	@Override
	public void setMaxBinaryMessageBufferSize(int length) {
		// no binary messages
	}

	@Override
	public int getMaxBinaryMessageBufferSize() {
		return 0;
	}

	@Override
	public void setMaxTextMessageBufferSize(int length) {
		// the node takes any length
	}

	@Override
	public int getMaxTextMessageBufferSize() {
		return 0;
	}

	@Override
	public RemoteEndpoint.Async getAsyncRemote() {
		// No asynchronous sending; callers must use getBasicRemote.
		throw new UnsupportedOperationException();
	}

	@Override
	public void close() {
		// the peer leaves through /rest/v2/acm/peerleaved
	}

	@Override
	public void close(CloseReason closeReason) {
		// the peer leaves through /rest/v2/acm/peerleaved
	}

	@Override
	public URI getRequestURI() {
		return null;
	}

	@Override
	public Map<String, List<String>> getRequestParameterMap() {
		return Map.of();
	}

	@Override
	public String getQueryString() {
		return null;
	}

	@Override
	public Map<String, String> getPathParameters() {
		return Map.of();
	}

	@Override
	public Principal getUserPrincipal() {
		return null;
	}

	@Override
	public Set<Session> getOpenSessions() {
		// Holds only this proxy, in an immutable set.
		return Set.of(this);
	}
}
