package io.meltedor.websocket;

import java.util.List;

import org.apache.tomcat.util.net.SocketWrapperBase;
import org.springframework.context.ApplicationContext;

import io.meltedor.enterprise.webrtc.WebRTCAdaptor;
import io.meltedor.enterprise.webrtc.WebSocketEnterpriseHandler;
import jakarta.websocket.CloseReason;
import jakarta.websocket.Endpoint;
import jakarta.websocket.EndpointConfig;
import jakarta.websocket.HandshakeResponse;
import jakarta.websocket.Session;
import jakarta.websocket.server.HandshakeRequest;
import jakarta.websocket.server.ServerEndpointConfig;

/**
 * The application's WebSocket signalling endpoint (at /websocket in the application's context): each session gets
 * one WebSocketEnterpriseHandler, which gets the session's messages, its close and its errors. The session's
 * user properties carry what the handler reads of the connection: the client's IP address, User-Agent and Origin.
 */
public class WebSocketEndpoint extends Endpoint {

	public static final String PATH = "/websocket";

	/**
	 * Key of the application context in the endpoint config's user properties. The class name
	 * keeps it apart from the header properties.
	 */
	private static final String APP_CONTEXT = ApplicationContext.class.getName();

	private WebSocketEnterpriseHandler handler;

	/**
	 * @return the endpoint's configuration for the host's WebSocket container; its sessions' handlers get their
	 * beans from the application context
	 */
	public static ServerEndpointConfig config(ApplicationContext appContext) {
		// The default instance creation is not overridden, so the container makes one endpoint,
		// and thus one handler, per session.
		ServerEndpointConfig config = ServerEndpointConfig.Builder.create(WebSocketEndpoint.class, PATH)
				.configurator(new HandshakeHeaders()).build();
		// The container creates the endpoint instances, so the context travels through the config
		// and is read back in onOpen.
		config.getUserProperties().put(APP_CONTEXT, appContext);
		return config;
	}

	@Override
	public void onOpen(Session session, EndpointConfig config) {
		// Must come before the handler is built, because the handler's constructor reads
		// CLIENT_IP_PROPERTY.
		session.getUserProperties().put(WebSocketCommunityHandler.CLIENT_IP_PROPERTY, clientIP(session));
		handler = new WebSocketEnterpriseHandler((ApplicationContext) config.getUserProperties().get(APP_CONTEXT), session);
		// Only text messages have a handler.
		session.addMessageHandler(String.class, message -> handler.onMessage(session, message));
	}

	@Override
	public void onClose(Session session, CloseReason closeReason) {
		// handler was set in onOpen, which the container calls first for this instance.
		handler.onClose(session);
	}

	@Override
	public void onError(Session session, Throwable throwable) {
		handler.onError(session, throwable);
	}

	/**
	 * The remote address of the connection, read from the Tomcat socket under the session (null elsewhere)
	 */
	private static String clientIP(Session session) {
		// Reads the socket by reflection through the async remote. Anything other than a Tomcat
		// SocketWrapperBase gives null.
		Object socket = WebRTCAdaptor.getFieldInstance(session.getAsyncRemote(), "base#socketWrapper");
		return socket instanceof SocketWrapperBase<?> socketWrapper ? socketWrapper.getRemoteAddr() : null;
	}

	/**
	 * Copies the handshake's User-Agent and Origin headers to the session's user properties
	 */
	static class HandshakeHeaders extends ServerEndpointConfig.Configurator {

		@Override
		public void modifyHandshake(ServerEndpointConfig config, HandshakeRequest request, HandshakeResponse response) {
			copyHeader(config, request, "User-Agent", WebSocketCommunityHandler.USER_AGENT_PROPERTY);
			copyHeader(config, request, "Origin", WebSocketEnterpriseHandler.ORIGIN_HTTP_HEADER);
		}

		/**
		 * Only the first value of a header is kept. A missing or empty header sets nothing, so the
		 * handler reads null.
		 */
		private static void copyHeader(ServerEndpointConfig config, HandshakeRequest request, String header, String property) {
			List<String> values = request.getHeaders().get(header);
			if (values != null && !values.isEmpty()) {
				config.getUserProperties().put(property, values.get(0));
			}
		}
	}
}
