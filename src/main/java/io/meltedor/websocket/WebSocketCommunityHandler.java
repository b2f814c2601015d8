package io.meltedor.websocket;

import java.io.IOException;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

import io.meltedor.AppSettings;
import jakarta.websocket.Session;

/**
 * The signalling of one WebSocket session: the base of the application's handler. It keeps the session and
 * the application context, and sends the signalling messages ({command, definition, streamId, ...}) as JSON
 * text over a session.
 */
public abstract class WebSocketCommunityHandler {

	/** Session user property the endpoint fills with the client's User-Agent header */
	public static final String USER_AGENT_PROPERTY = "user-agent";
	/** Session user property the endpoint fills with the client's IP address */
	public static final String CLIENT_IP_PROPERTY = "clientIP";

	private static final Logger logger = LoggerFactory.getLogger(WebSocketCommunityHandler.class);

	private final ApplicationContext appContext;

	/**
	 * The room messages (joinedTheRoom, roomInformation, roomNotActive) always go to this session.
	 * The other senders take a session argument.
	 */
	protected Session session;
	protected AppSettings appSettings;
	protected String clientIP;
	protected String userAgent;

	protected WebSocketCommunityHandler(ApplicationContext appContext, Session session) {
		this.appContext = appContext;
		this.session = session;
		// A null session is allowed and leaves clientIP and userAgent null.
		if (session != null) {
			// The endpoint fills these properties before building the handler. A missing property
			// stays null.
			clientIP = (String) session.getUserProperties().get(CLIENT_IP_PROPERTY);
			userAgent = (String) session.getUserProperties().get(USER_AGENT_PROPERTY);
		}
	}

	public abstract void onMessage(Session session, String message);

	public abstract void onClose(Session session);

	public abstract void onError(Session session, Throwable throwable);

	public ApplicationContext getAppContext() {
		return appContext;
	}

	/**
	 * Sends the message as JSON text. Sends on one session do not overlap (the container refuses that).
	 */
	public void sendMessage(JSONObject message, Session session) {
		// A null or closed session drops the message with a warning and does not throw.
		if (session == null || !session.isOpen()) {
			logger.warn("Message is not sent because the session is not open: {}", message.toJSONString());
			return;
		}
		// getBasicRemote().sendText blocks, and the container refuses a second send on the same
		// session while one is running. Every sender must lock this same session object.
		synchronized (session) {
			try {
				session.getBasicRemote().sendText(message.toJSONString());
			}
			catch (IOException | IllegalStateException e) {
				logger.warn("Message could not be sent to session:{}: {}", session.getId(), e.getMessage());
			}
		}
	}

	/**
	 * A null definition or streamId leaves the key out instead of sending JSON null. For example,
	 * message("pong", null, null) gives {"command":"pong"}.
	 */
	private static JSONObject message(String command, String definition, String streamId) {
		JSONObject json = new JSONObject();
		json.put("command", command);
		if (definition != null) {
			json.put("definition", definition);
		}
		if (streamId != null) {
			json.put("streamId", streamId);
		}
		return json;
	}

	private static void putIfNotNull(JSONObject json, String key, Object value) {
		if (value != null) {
			json.put(key, value);
		}
	}

	public void sendNoStreamIdSpecifiedError(Session session) {
		// Clients get the definition string exactly as written here, even where it differs from
		// the method name.
		sendMessage(message("error", "noStreamNameSpecified", null), session);
	}

	public void sendInvalidStreamNameError(String streamId, Session session) {
		sendMessage(message("error", "invalidStreamName", streamId), session);
	}

	public void sendPongMessage(Session session) {
		sendMessage(message("pong", null, null), session);
	}

	public void sendNotFoundJSON(String streamId, String definition, Session session) {
		sendMessage(message("error", definition, streamId), session);
	}

	public void sendNotFoundJSON(String streamId, Session session) {
		// "no_stream_exist" is the default definition.
		sendNotFoundJSON(streamId, "no_stream_exist", session);
	}

	public void sendStreamingStartsSoonMessage(String streamId, Session session) {
		sendMessage(message("notification", "streaming_starts_soon", streamId), session);
	}

	public void sendStreamIdInUse(String streamId, Session session) {
		sendMessage(message("error", "streamIdInUse", streamId), session);
	}

	/**
	 * Tells this session it joined the room, with the other streams in the room
	 * @param streamNames stream id to name of the other streams, may be null
	 * @param streamMetaData stream id to meta data of the other streams, may be null
	 */
	public void sendJoinedRoomMessage(String room, String streamId, Map<String, String> streamNames, Map<String, String> streamMetaData) {
		// Goes to this handler's own session.
		JSONObject json = message("notification", "joinedTheRoom", streamId);
		json.put("room", room);
		putStreams(json, streamNames, streamMetaData);
		sendMessage(json, session);
	}

	public void sendRoomInformation(Map<String, String> streamNames, String room) {
		JSONObject json = message("roomInformation", null, null);
		json.put("room", room);
		putStreams(json, streamNames, null);
		sendMessage(json, session);
	}

	public void sendRoomNotActiveInformation(String room) {
		JSONObject json = message("notification", "roomNotActive", null);
		json.put("room", room);
		sendMessage(json, session);
	}

	private static void putStreams(JSONObject json, Map<String, String> streamNames, Map<String, String> streamMetaData) {
		// "streams" holds just the ids, and "streamList" holds one object per stream. Both are
		// always sent and are empty when streamNames is null.
		JSONArray streams = new JSONArray();
		JSONArray streamList = new JSONArray();
		if (streamNames != null) {
			for (Map.Entry<String, String> entry : streamNames.entrySet()) {
				streams.add(entry.getKey());
				JSONObject stream = new JSONObject();
				stream.put("streamId", entry.getKey());
				putIfNotNull(stream, "streamName", entry.getValue());
				// Metadata is looked up by stream id. Streams that appear only in streamMetaData
				// are left out.
				putIfNotNull(stream, "metaData", streamMetaData != null ? streamMetaData.get(entry.getKey()) : null);
				streamList.add(stream);
			}
		}
		json.put("streams", streams);
		json.put("streamList", streamList);
	}

	/**
	 * Sends an ICE candidate; the fields are the ones a takeCandidate command carries
	 */
	public void sendTakeCandidateMessage(long sdpMLineIndex, String sdpMid, String candidate, String streamId, Session session,
			String linkedSession, String subscriberId) {
		JSONObject json = message("takeCandidate", null, streamId);
		// The wire keys are "label" for the m-line index and "id" for the mid.
		json.put("label", sdpMLineIndex);
		json.put("id", sdpMid);
		json.put("candidate", candidate);
		// The key is "linkSession", which differs from the parameter name.
		putIfNotNull(json, "linkSession", linkedSession);
		putIfNotNull(json, "subscriberId", subscriberId);
		sendMessage(json, session);
	}

	/**
	 * Sends an SDP; the fields are the ones a takeConfiguration command carries
	 * @param midSidMap the transceivers' mid to sender id, may be null
	 */
	public void sendSDPConfiguration(String sdp, String type, String streamId, Session session, Map<String, String> midSidMap,
			String linkedSession, String subscriberId) {
		JSONObject json = message("takeConfiguration", null, streamId);
		json.put("type", type);
		json.put("sdp", sdp);
		if (midSidMap != null) {
			// Sent only when the map is given. Otherwise the key is absent.
			json.put("idMapping", new JSONObject(midSidMap));
		}
		putIfNotNull(json, "linkSession", linkedSession);
		putIfNotNull(json, "subscriberId", subscriberId);
		sendMessage(json, session);
	}

	public void sendPublishStartedMessage(String streamId, Session session, String subscriberId) {
		sendWithSubscriber("notification", "publish_started", streamId, subscriberId, session);
	}

	public void sendPublishFinishedMessage(String streamId, Session session, String subscriberId) {
		sendWithSubscriber("notification", "publish_finished", streamId, subscriberId, session);
	}

	public void sendRemoteDescriptionSetFailure(Session session, String streamId, String subscriberId) {
		sendWithSubscriber("error", "notSetRemoteDescription", streamId, subscriberId, session);
	}

	public void sendLocalDescriptionSetFailure(Session session, String streamId, String subscriberId) {
		sendWithSubscriber("error", "notSetLocalDescription", streamId, subscriberId, session);
	}

	/**
	 * The subscriberId key is left out when it is null.
	 */
	private void sendWithSubscriber(String command, String definition, String streamId, String subscriberId, Session session) {
		JSONObject json = message(command, definition, streamId);
		putIfNotNull(json, "subscriberId", subscriberId);
		sendMessage(json, session);
	}
}
