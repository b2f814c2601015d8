/*
 * Serves one WebSocket connection for WebRTC signalling. onMessage parses each JSON command and
 * hands it to a handler for publishing, playing, conference rooms, two-peer signalling, track
 * control, push notifications or queries, and the reply goes back as JSON on the same session.
 * State is kept in the application adaptor in shared maps: publisher adaptors keyed by session id,
 * queues of player clients keyed by session id, signalling sessions keyed by stream id, and a
 * waiting list of handlers whose stream is not live yet. Publish and play each pass a chain of
 * resource, authorization and datastore checks before an encoder adaptor or a WebRTCClient is
 * created. In cluster mode a player may pull streams from other nodes through edge clients and
 * register this node as a local origin. onClose undoes this session's state.
 */
package io.meltedor.enterprise.webrtc;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import io.meltedor.MelteDorApplicationAdapter;
import io.meltedor.AppSettings;
import io.meltedor.EncoderSettings;
import io.meltedor.StreamIdValidator;
import io.meltedor.cluster.IStreamInfo;
import io.meltedor.datastore.db.DataStore;
import io.meltedor.datastore.db.DataStoreFactory;
import io.meltedor.datastore.db.types.Broadcast;
import io.meltedor.datastore.db.types.BroadcastUpdate;
import io.meltedor.datastore.db.types.Endpoint;
import io.meltedor.datastore.db.types.P2PConnection;
import io.meltedor.datastore.db.types.PushNotificationToken;
import io.meltedor.datastore.db.types.StreamInfo;
import io.meltedor.datastore.db.types.Subscriber;
import io.meltedor.datastore.db.types.SubscriberMetadata;
import io.meltedor.datastore.db.types.Token;
import io.meltedor.enterprise.adaptive.WebRTCEncoderAdaptor;
import io.meltedor.enterprise.adaptive.WebRTCVideoForwarder;
import io.meltedor.enterprise.cluster.TcpCluster;
import io.meltedor.enterprise.cluster.webrtc.EdgeClient;
import io.meltedor.enterprise.cluster.webrtc.OriginServer;
import io.meltedor.enterprise.pushnotification.PushNotificationService;
import io.meltedor.enterprise.security.TokenService;
import io.meltedor.enterprise.webrtc.codec.VirtualVideoEncoderFactory;
import io.meltedor.filter.JWTFilter;
import io.meltedor.licence.ILicenceService;
import io.meltedor.rest.RestServiceBase;
import io.meltedor.rest.model.Result;
import io.meltedor.security.AcceptOnlyStreamsWithWebhook;
import io.meltedor.security.ITokenService;
import io.meltedor.settings.ServerSettings;
import io.meltedor.statistic.IStatsCollector;
import io.meltedor.track.ISubtrackPoller;
import io.meltedor.webrtc.PublishParameters;
import io.meltedor.webrtc.api.IWebRTCClient;
import io.meltedor.websocket.WebSocketCommunityHandler;
import io.vertx.core.Vertx;

import jakarta.annotation.Nullable;
import jakarta.websocket.CloseReason;
import jakarta.websocket.Session;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.red5.server.api.scope.IScope;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCodecInfo;

/**
 * One handler exists per WebSocket session. The constructor captures the session id, and the
 * handler uses it to find this connection's publisher and players in the maps that all handlers
 * share through the application adaptor.
 */
public class WebSocketEnterpriseHandler extends WebSocketCommunityHandler {
	/**
	 * Error definition sent when forceStreamQuality finds no player for the stream in this
	 * session, or when the player reports that it cannot switch to the requested height.
	 */
	private static final String RESOLUTION_CANNOT_BE_SET = "RESOLUTION_CANNOT_BE_SET";

	/**
	 * Payload key under which buildPlayWebhookAuthPayload puts the client's remote IP.
	 */
	public static final String IP_ADDRESS_FIELD = "ipAddress";

	/**
	 * Keys in the session's user properties. processJoinRoomCommand writes them, and onClose reads
	 * them back to leave the room. processPublishCommand falls back to MAINTRACK_ID when the
	 * publish request names no main track.
	 */
	public static final String USER_STREAM_ID = "USER_STREAM_ID";
	public static final String MAINTRACK_ID = "MAINTRACK_ID";

	/**
	 * Used two ways: as the key for the request origin in the session's user properties, and as
	 * the field name that carries that origin in the play webhook payload.
	 */
	public static final String ORIGIN_HTTP_HEADER = "origin";

	private static final Logger logger = LoggerFactory.getLogger(WebSocketEnterpriseHandler.class);
	/**
	 * Static, so one monitor is shared by every handler instance in the JVM. handleMainTrack holds
	 * it while it reads a main track and then creates or updates it, so concurrent publishers into
	 * the same room do this one at a time.
	 */
	private static final Object lock = new Object();
	/**
	 * Serializes Broadcast and Subscriber objects into JSON strings, which are then embedded as
	 * string values inside the reply objects.
	 */
	private final Gson gson;

	/**
	 * The application adaptor is the owner of the cross-session maps (publishers, players,
	 * signalling connections, waiting list) that this handler reads and mutates.
	 */
	protected WebRTCApplication applicationAdaptor;

	private DataStore datastore;

	private Vertx vertx;

	protected TokenService tokenService;

	private IStatsCollector statsCollector;

	private WebRTCAdaptor webRTCAdaptor;

	protected ServerSettings serverSettings;

	/**
	 * A second Vert.x instance, separate from the one returned by getVertx. It is given to both
	 * the player clients and the encoder adaptors.
	 */
	protected Vertx webRTCVertx;

	private ILicenceService licenceService;

	private PushNotificationService pushNotificationService;
	/**
	 * Close reason sent along with TRY_AGAIN_LATER when the stats collector reports too little CPU
	 * or memory for a new publisher or player.
	 */
	public static final String HIGH_USAGE_EXPLANATION = "Cpu/Memory usage is on limit or more. Server does not accept new request. Try again later";
	/**
	 * Key for this connection in the shared publisher and player maps. It stays null when the
	 * handler is built with a null session, until setSessionId is called.
	 */
	protected String sessionId;

	/**
	 * The one stream this handler currently waits on to go live. addToWaitingList swaps it, and
	 * onClose removes it from the application adaptor's waiting list.
	 */
	private String streamIdWaitingToBeLive = null;


	/**
	 * Collaborators are looked up by bean name in the Spring context. A missing required bean
	 * makes getBean throw, and a bean of another type fails the cast, so construction fails in
	 * both cases.
	 */
	public WebSocketEnterpriseHandler(ApplicationContext appContext, Session session) {
		super(appContext, session);
		applicationAdaptor = (WebRTCApplication) appContext.getBean("web.handler");

		appSettings = (AppSettings) getAppContext().getBean("app.settings");

		DataStoreFactory dataStoreFactory = (DataStoreFactory) getAppContext().getBean("dataStoreFactory");
		setDatastore(dataStoreFactory.getDataStore());

		tokenService = (TokenService) appContext.getBean(ITokenService.BeanName.TOKEN_SERVICE.toString());

		setStatsCollector((IStatsCollector) appContext.getBean("statsCollector"));
		setVertx((Vertx) appContext.getBean("vertxCore"));
		setWebRTCAdaptor((WebRTCAdaptor) appContext.getBean("webrtc.adaptor"));

		serverSettings = (ServerSettings) appContext.getBean("ant.media.server.settings");

		webRTCVertx = (Vertx) appContext.getBean("webRTCVertx");

		licenceService = (ILicenceService) appContext.getBean(ILicenceService.BeanName.LICENCE_SERVICE.toString());

		// The push notification service is optional. When it is absent the field stays null and
		// processSendPushNotification answers pushNotificationServiceNotAvailable.
		if(appContext.containsBean("push.notification.service")) {
			pushNotificationService = (PushNotificationService) appContext.getBean("push.notification.service");
		}
		else {
			logger.warn("PushNotificationService is not defined in the context for app:{} ", 
					applicationAdaptor.getScope().getName());
		}
		// The Gson instance uses default settings. processGetSubscribersList,
		// processGetSubtracksCommand and processGetBroadcastCommand use it to turn stored objects
		// into JSON text.
		final GsonBuilder builder = new GsonBuilder();
		gson = builder.create();		

		// A null session is tolerated here, but most send methods later use the session field, so
		// one must be set before commands are handled.
		if (session != null) {
			sessionId = session.getId();
		}
	}

	@Override
	public void onClose(Session session) {

		// Drops this handler from the waiting list first. Otherwise the application adaptor would
		// keep a reference to a closed handler and could try to start playback for it when the
		// stream goes live.
		if (StringUtils.isNotBlank(streamIdWaitingToBeLive)) {
			applicationAdaptor.removeFromWaitingList(streamIdWaitingToBeLive, this);
		}

		// Both values are present only if joinRoom ran on this session. Without them the room
		// cleanup in processStopEverything is skipped, while players and the publisher are still
		// stopped.
		String roomId = (String) session.getUserProperties().get(MAINTRACK_ID);
		String streamId = (String) session.getUserProperties().get(USER_STREAM_ID);
		// shutdownCompletely is false here, unlike leaveFromRoom, and the flag is passed on to the
		// publisher's stop.
		processStopEverything(session, roomId, false, streamId);
		// Runs after the media cleanup, so peers in a two-peer signalling pair get a stop message
		// for this stream.
		signallingDisconnected(session);

	}


	@Override
	public void onError(Session session, Throwable throwable) {
		// Broken pipes and EOF errors typically arise when a client drops the socket, so just
		// their root cause message is logged. Other errors get a full stack trace. No session
		// state is cleaned up here; that happens in onClose.
		String rootCauseMessage = ExceptionUtils.getRootCauseMessage(throwable);
		if (logger.isErrorEnabled()) {
			logger.error("Error: {}", 
					(rootCauseMessage.contains("Broken") || rootCauseMessage.contains("EOFException")) ? 
							rootCauseMessage: ExceptionUtils.getStackTrace(throwable));
		}
	}




	/**
	 * Entry point for every text frame. Guards run first (null message, server shutting down,
	 * datastore unavailable). Then the JSON is parsed, the command and stream id are checked, and
	 * a long if-else chain dispatches on the command string. Fields are read straight from the
	 * parsed object, and json-simple gives Long for integers and Boolean for true or false, which
	 * explains the casts below.
	 */
	@Override
	public void onMessage(Session session, String message) {

		JSONParser jsonParser = new JSONParser();

		// A null frame is logged and dropped without any reply to the client.
		if (message == null) {
			logger.error("Received message null for session id: {}", sessionId);
			return;
		}

		// These checks run before parsing, so every command, ping included, gets server_will_stop
		// or data_store_not_available while those states last.
		if (applicationAdaptor.isServerShuttingDown()) {
			sendServerWillCloseMessage(session);
			return;
		}
		if (!getDatastore().isAvailable()) {
			sendDataStoreNotAvailable(session);
			return;
		}

		try {
			logger.debug("Received message: {} session id: {}", message, sessionId);
			// A malformed frame raises ParseException, which the catch at the end logs without
			// closing the connection.
			JSONObject jsonObject = (JSONObject) jsonParser.parse(message);
			String cmd = (String) jsonObject.get("command");
			// A frame without a command field is logged and ignored, and the client gets no reply.
			if (cmd == null) {
				logger.error("Received message does not contain any command for session id: {}, message:{}", sessionId, message);
				return;
			}
			String streamId = (String) jsonObject.get("streamId");

			// Six commands may arrive without a stream id: joinRoom, leaveFromRoom, ping,
			// registerPushNotificationToken, sendPushNotification and getIceServerConfig. Any
			// other command with a null or empty streamId gets a no-stream-id error.
			if ((streamId == null || streamId.isEmpty()) && !cmd.equals("joinRoom") 
					&& !cmd.equals("leaveFromRoom") && !cmd.equals("ping") 
					&& !cmd.equals("registerPushNotificationToken") && !cmd.equals("sendPushNotification")
					&& !cmd.equals("getIceServerConfig") ) {

				sendNoStreamIdSpecifiedError(session);
				return;
			}

			if(!StreamIdValidator.isStreamIdValid(streamId)) {
				sendInvalidStreamNameError(streamId, session);
				return;
			}


			// "join" starts two-peer signalling, where the server only relays SDP and candidates
			// between the two sessions of the stream.
			if (cmd.equals("join")) {
				// When multi peer is enabled and a peer is already connected, a new id is created for the joining peer
				boolean multiPeer = false;
				if(jsonObject.containsKey("multiPeer")) {
					// multiPeer defaults to false. When it is true and one peer is already
					// waiting, processSignallingJoin hands out a fresh stream id instead of
					// pairing the two peers.
					multiPeer = (boolean) jsonObject.get("multiPeer");
				}

				// The mode is stored in the session's user properties by processSignallingJoin.
				// When a pair is complete, the start command goes to the first peer whose mode is
				// not "play".
				String mode = "both"; // publish-play both;
				if(jsonObject.containsKey("mode")) {
					mode = (String) jsonObject.get("mode");
				}
				processSignallingJoin(streamId, multiPeer, mode);
			}
			else if (cmd.equals("ping")) {
				sendPongMessage(session);
			}
			else if (cmd.equals("toggleAudio")) {
				// An absent trackId is passed on as null, and an absent "enabled" means enable.
				// setAudioStatus applies the change on this session's player for streamId; if
				// there is no such player, nothing happens.
				String trackId = null;
				if(jsonObject.containsKey("trackId")) {
					trackId = (String) jsonObject.get("trackId");
				}

				boolean enabled = true;
				if(jsonObject.containsKey("enabled")) {
					enabled = (boolean) jsonObject.get("enabled");
					logger.info("received track id :{} , enabled : {}",trackId,enabled);
				}
				setAudioStatus(streamId,trackId,enabled);
			}
			else if (cmd.equals("toggleVideo")) {

				// Same parsing rules as toggleAudio, applied to the video track through
				// setVideoStatus.
				String trackId = null;
				if(jsonObject.containsKey("trackId")) {
					trackId = (String) jsonObject.get("trackId");
				}

				boolean enabled = true;
				if(jsonObject.containsKey("enabled")) {
					enabled = (boolean) jsonObject.get("enabled");
					logger.info("received track id :{} , enabled : {}",trackId,enabled);
				}
				setVideoStatus(streamId,trackId,enabled);
			}


			else if (cmd.equals("takeConfiguration")) {
				// Routes an SDP offer to this session's publisher, or an answer to its player for
				// streamId, and relays it to a signalling peer if one exists.
				processTakeConfigurationCommand(jsonObject, sessionId, streamId);
			}
			else if (cmd.equals("takeCandidate")) {
				// The ICE candidate goes to the publisher, the matching player and the signalling
				// peer, in the same way as takeConfiguration.
				processTakeCandidateCommand(jsonObject, sessionId, streamId);

			}

			else if (cmd.equals("leave")) {
				// Leaves two-peer signalling for the stream and sends stop to the sessions in that
				// pair.
				processSignallingLeave(streamId);

			} else if (cmd.equals("stop")) {
				// Stops this session's players for streamId and, if it is publishing that stream,
				// its publisher.
				processStopCommand(streamId);
			}

			else if (cmd.equals("getBroadcastObject")) {
				// Replies with the stored Broadcast serialized as a JSON string, or without a
				// broadcast field when none exists.
				processGetBroadcastCommand(streamId);
			}

			else if (cmd.equals("getVideoTrackAssignmentsCommand")){
				// Acts on this session's first player, whatever stream id is in the frame.
				processGetVideoTrackAssignmentsCommand();
			}

			else if (cmd.equals("publish")) {

				//license status check is performed here
				if (licenceService.isLicenceSuspended()) 
				{
					sendLicenseSuspended(session);
					return;
				}

				// Booleans default to true and blank text fields become null, as done in
				// getPublishParameters.
				PublishParameters publishParams = getPublishParameters(jsonObject);

				processPublishCommand(publishParams);

			} else if (cmd.equals("getRoomInfo")) {

				String roomId = null;
				// The room id is required for getRoomInfo. Without it the client gets
				// no_room_specified and no lookup is made.
				if (jsonObject.get("room") != null) {
					roomId = (String) jsonObject.get("room");

					processGetRoomInfoCommand(roomId, streamId);

				} else {
					sendNoRoomSpecifiedError(session); 
				}

			}

			else if (cmd.equals("getStreamInfo")) {
				processGetStreamInfoCommand(streamId);

			} else if (cmd.equals("forceStreamQuality")) {
				// streamHeight arrives as a Long from json-simple and is narrowed to int. trackId
				// becomes an empty string when the field is absent.
				long streamResolution = (long) jsonObject.get("streamHeight");
				String subtrackId = jsonObject.get("trackId") != null ? (String) jsonObject.get("trackId") : "";
				processSetStreamResolutionCommand(streamId, subtrackId,(int) streamResolution);
			}

			else if (cmd.equals("play")) {
				// A linked session id lets one socket do signalling for a player tied to another
				// session, and it also bypasses the once-per-session check below.
				String linkedSessionForSignaling = null;
				if(jsonObject.containsKey("linkSession")) {
					linkedSessionForSignaling = (String) jsonObject.get("linkSession");
					logger.info("Linked session :{}",linkedSessionForSignaling);
				}

				// With WebRTC play disabled in the app settings, the client gets
				// webrtc_not_enabled and no database lookup is made.
				if (!appSettings.isWebRTCEnabled()) {
					sendNotFoundJSON(streamId, "webrtc_not_enabled", session);
					return;
				}

				// With the once-per-session setting on, a second play of the same stream on the
				// same socket is refused with already_playing, unless the request carries
				// linkSession.
				if (appSettings.isPlayWebRTCStreamOnceForEachSession() && (isWebRTCClientExist(sessionId, streamId) && linkedSessionForSignaling == null)) {
					logger.info("WebRTC Client already exists for stream id: {} and session id:{}", streamId, sessionId);
					sendAlreadyPlaying(session, streamId);
					return;
				}

				// A main track counts as playable even when it is not itself streaming, because
				// its media comes from subtracks. The viewer limit check below applies to it as
				// well.
				Broadcast broadcast = getDatastore().get(streamId);
				boolean isMainTrack = RestServiceBase.isMainTrack(streamId, getDatastore());

				// The per-broadcast viewer limit applies when the stream is live or is a main
				// track; -1 means no limit. Example: limit 10 with 9 viewers passes, and with 10
				// viewers the client gets viewerLimitReached.
				if (broadcast != null && (MelteDorApplicationAdapter.isStreaming(broadcast.getStatus()) || isMainTrack)) {
					//check if player limit is reached for streamId
					if (broadcast.getWebRTCViewerLimit() != -1 && (broadcast.getWebRTCViewerCount() >= broadcast.getWebRTCViewerLimit())) {
						sendViewerLimitReached(streamId, session);
						return;
					}
				} 
				else if (broadcast == null || !broadcast.isAutoStartStopEnabled()) {
					// Reached when the stream is neither live nor a main track and there is no
					// broadcast or auto start/stop is off. A broadcast with auto start/stop on
					// goes on to play, where handleStreamNotFound can start it. So from here on
					// broadcast is not null.
					sendNotFoundJSON(streamId, "stream_not_exist_or_not_streaming", session);
					// Add the playing request to the waiting list, when the broadcast starts
					// It will start playing
					addToWaitingList(streamId);
					logger.info("Sending broadcast not found or not active response for streamId:{} broadcast is {}", streamId, broadcast);
					return;
				}

				//check if player limit is reached for server
				int webRTCViewersCount = getDatastore().getTotalWebRTCViewersCount();
				if (appSettings.getWebRTCViewerLimit() == -1 || webRTCViewersCount < appSettings.getWebRTCViewerLimit()) 
				{

					// Optional play fields. Absent ones stay null, except viewerInfo, which
					// defaults to an empty string, role, which defaults to "default", and
					// disableTracksByDefault, which defaults to false.
					String tokenId = null;
					String subscriberId = null;
					String subscriberCodeText = null;
					String subscriberName = null;
					String viewerInfo  = "";
					String role  = null;
					String userPublishId = null;
					boolean disableTracksByDefault = false;
					
					if(jsonObject.containsKey("token")) {
						tokenId = (String) jsonObject.get("token");
					}

					// getSubscriberId turns a present but blank subscriberId into null.
					subscriberId = getSubscriberId(jsonObject, subscriberId);

					if (jsonObject.containsKey("subscriberName")) {
						subscriberName = (String) jsonObject.get("subscriberName");
					}

					if (jsonObject.containsKey("subscriberCode")) {
						subscriberCodeText = (String) jsonObject.get("subscriberCode");
					}

					// Track ids the client asked for. A leading "!" marks a track to disable, and
					// initWebRTCClient applies these entries after the active subtracks.
					ArrayList<String> enabledTracks = new ArrayList<>();
					if(jsonObject.containsKey("trackList")) {
						JSONArray jArray = (JSONArray) jsonObject.get("trackList");
						for (int i = 0; i < jArray.size(); i++) {
							enabledTracks.add((String)jArray.get(i));  
						}
					}

					if(jsonObject.containsKey("viewerInfo"))
					{
						viewerInfo = (String) jsonObject.get("viewerInfo");
						if (StringUtils.isNotBlank(viewerInfo)) {
							logger.info("viewer info :{} for streamId:{}", viewerInfo, streamId);
						}
					}

					if(jsonObject.containsKey("role")) {
						role = (String) jsonObject.get("role");
					}
					// A blank role, present or not, becomes "default" so the track selection
					// matrix always has a role key.
					if(StringUtils.isBlank(role)) {
						role = "default";
					}

					if(jsonObject.containsKey("userPublishId"))
					{
						userPublishId = (String) jsonObject.get("userPublishId");
					}

					if(jsonObject.containsKey("disableTracksByDefault")) {
						disableTracksByDefault = (boolean)jsonObject.get("disableTracksByDefault");
					}
					
					// The "room" field may be null; it matters only when play token control is on
					// and the token is bound to a room. Token and time-token flags are copied from
					// the app settings at this moment.
					processPlayCommand(new PlayParameters(streamId, broadcast, tokenId, appSettings.isPlayTokenControlEnabled(),
							(String) jsonObject.get("room"), enabledTracks, appSettings.isEnableTimeTokenForPlay(), 
							subscriberId, subscriberName, subscriberCodeText, viewerInfo, linkedSessionForSignaling, 
							role, isMainTrack, userPublishId, disableTracksByDefault));

				} 
				else {
					// Reached when the server-wide viewer limit is hit.
					sendViewerLimitReached(streamId, session);
				}
			}
			else if (cmd.equals("joinRoom")) {

				// joinRoom defaults to "multitrack" mode. The mode is logged and passed to
				// processJoinRoomCommand.
				String mode = "multitrack";
				if(jsonObject.containsKey("mode")) {
					mode = (String) jsonObject.get("mode");
				}

				String streamName = null;
				if(jsonObject.containsKey("streamName")) {
					streamName = (String) jsonObject.get("streamName");
				}

				String role = null;
				if(jsonObject.containsKey("role")) {
					role = (String) jsonObject.get("role");
				}

				String metadata = null;
				if(jsonObject.containsKey("metaData")) {
					metadata = (String) jsonObject.get("metaData");
				}
				logger.info("Conference mode: {}", mode);	

				// "mainTrack" takes precedence, and "room" is read only when mainTrack is blank.
				String mainTrackId = (String) jsonObject.get("mainTrack");
				if (StringUtils.isBlank(mainTrackId)) {
					mainTrackId = (String) jsonObject.get("room");
				}
				processJoinRoomCommand(mainTrackId, streamId, mode, streamName, role, metadata);				
			}

			else if (cmd.equals("leaveFromRoom")) {
				// Same mainTrack-then-room fallback as joinRoom. A missing id still stops players
				// and the publisher but skips room cleanup.
				String mainTrackId = (String) jsonObject.get("mainTrack");
				if (StringUtils.isBlank(mainTrackId)) {
					mainTrackId = (String) jsonObject.get("room");
				}
				// Passes shutdownCompletely=true to the publisher's stop, unlike onClose.
				processStopEverything(session, mainTrackId, true, streamId);
			}

			else if(cmd.equals("enableTrack")) {
				String trackId = (String) jsonObject.get("trackId");
				// Both fields are mandatory here; an absent "enabled" fails the unboxing cast.
				boolean enabled = (boolean) jsonObject.get("enabled");
				processEnableTrackCommand(streamId, trackId, enabled);
			}

			else if(cmd.equals("getTrackList")) {
				String tokenId = null;
				if(jsonObject.containsKey("token")) {
					tokenId = (String) jsonObject.get("token");
				}
				// The token is read but processGetTrackListCommand replies with the active
				// subtracks of the stream without checking it.
				processGetTrackListCommand(streamId, tokenId);
			}
			else if(cmd.equals("peerMessageCommand")) {
				// Relays the whole received JSON object, command field included, to the other
				// signalling sessions of this stream.
				processPeerMessageCommand(streamId, jsonObject);
			}
			else if(cmd.equals("updateStreamMetaData")){
				String metaData = "";

				// The stored metadata becomes an empty string when the field is absent or empty,
				// so the update overwrites the current value with "".
				if(jsonObject.containsKey("metaData") && !((String) jsonObject.get("metaData")).isEmpty()) {
					metaData = (String) jsonObject.get("metaData");
					logger.info("received metaData:{}", metaData);
				}
				processUpdateStreamMetaDataCommand(streamId, metaData);
			}

			else if(cmd.equals("assignVideoTrackCommand")) {
				// Changes the video track assignment on this session's first player; streamId here
				// names the target of the assignment.
				String videoTrackId = (String) jsonObject.get("videoTrackId");
				boolean enabled = (boolean) jsonObject.get("enabled");
				processAssignVideoTrackCommand(videoTrackId, streamId, enabled);
			}

			else if(cmd.equals("updateVideoTrackAssignmentsCommand")) {

				// offset and size are mandatory Longs, narrowed to int for paging the player's
				// video track assignments.
				long offset = (long)jsonObject.get("offset");
				long size = (long)jsonObject.get("size");

				processUpdateVideoTrackAssignmentsCommand((int)offset, (int)size);
			}

			else if(cmd.equals("setMaxVideoTrackCountCommand")) {
				// Caps the number of video tracks on this session's first player.
				long maxVideoTrackCount = (long)jsonObject.get("maxTrackCount");
				processSetMaxVideoTrackCount((int)maxVideoTrackCount);
			}
			else if(cmd.equals("getDebugInfo")) {
				processGetDebugInfo();
			}

			else if (cmd.equals("registerPushNotificationToken")) {

				// This path has no stream id; the subscriber's JWT in "token" is the
				// authorization.
				String subscriberId = (String) jsonObject.get("subscriberId");
				String authToken = (String) jsonObject.get("token");
				String pnsRegistrationToken = (String) jsonObject.get("pnsRegistrationToken");
				String pnsType = (String) jsonObject.get("pnsType");

				processRegisterPushNotificationToken(session, subscriberId, authToken, pnsRegistrationToken, pnsType);
			}
			else if (cmd.equals("sendPushNotification")) {

				String subscriberId = (String) jsonObject.get("subscriberId");
				String authToken = (String) jsonObject.get("token");

				String topic = (String) jsonObject.get("pushNotificationTopic");

				// The notification content object is passed through unchanged to the push
				// notification service.
				JSONObject pushNotificationContent = (JSONObject) jsonObject.get("pushNotificationContent");

				// Ids in the list are turned to text with toString, so numeric ids are accepted
				// too. An absent list leaves subscriberIdList empty.
				JSONArray subscriberIdArray = (JSONArray) jsonObject.get("subscriberIdsToNotify");
				List<String> subscriberIdList = new ArrayList<>();

				if (subscriberIdArray != null) {
					for (int i = 0; i < subscriberIdArray.size(); i++) {
						subscriberIdList.add(subscriberIdArray.get(i).toString());
					}
				}

				processSendPushNotification(session, subscriberId, authToken, topic, pushNotificationContent, subscriberIdList);
			}
			else if(cmd.equals("getSubtracks")) {

				// Paging fields offset and size are mandatory; role, status, sortBy, orderBy and
				// search are optional filters passed through as null when absent.
				String role = jsonObject.containsKey("role") ? (String) jsonObject.get("role") : null;

				long offset = (long)jsonObject.get("offset");
				long size = (long)jsonObject.get("size");

				String status = null;
				if(jsonObject.containsKey("status")) {
					status = (String) jsonObject.get("status");
				}

				String sortBy = null;
				if(jsonObject.containsKey("sortBy")) {
					sortBy = (String) jsonObject.get("sortBy");
				}

				String orderBy = null;
				if(jsonObject.containsKey("orderBy")) {
					orderBy = (String) jsonObject.get("orderBy");
				}

				String search  = null;
				if(jsonObject.containsKey("search")) {
					search = (String) jsonObject.get("search");
				}
				processGetSubtracksCommand(streamId, (int)offset, (int)size, role, status, sortBy , orderBy, search);
			}
			else if(cmd.equals("getSubtracksCount")) {
				// Counts subtracks of the main track streamId, filtered by role and status when
				// they are given.
				String role = jsonObject.containsKey("role") ? (String) jsonObject.get("role") : null;
				String status = jsonObject.containsKey("status") ? (String) jsonObject.get("status") : null;
				processGetSubtrackCountCommand(streamId, role, status);
			}
			else if (cmd.equals("getIceServerConfig")) {
				// Sends STUN/TURN settings when a STUN URI is configured; otherwise there is no
				// reply.
				processGetIceServerConfig();
			}
			else if(cmd.equals("getSubscriberCount")) {
				// Replies with the number of connected subscribers of the stream.
				processGetSubscribersListSize(streamId);
			}
			else if(cmd.equals("getSubscribers")) {
				// Pages through the connected subscribers; offset and size are mandatory Longs.
				long offset = (long)jsonObject.get("offset");
				long size = (long)jsonObject.get("size");
				processGetSubscribersList(streamId, (int)offset, (int)size);
			}
			else {
				// An unknown command is logged with its full message, and the client gets no
				// reply.
				logger.info("Unprocessed message: {} ", message);
			}

		} catch (ParseException e) {

			// The connection stays open after a parse failure so a client can send the next frame.
			logger.info("Received message: {} session id: {}", message, sessionId);
			logger.error(ExceptionUtils.getStackTrace(e));
			//do not close connection
			return;
		}

	}


	/**
	 * Builds publish settings from the frame. video and audio default to true. streamName,
	 * mainTrack and metaData become null when blank. token, subscriberCode, linkSession and role
	 * are kept as given, and processPublishCommand later turns a blank role into "default".
	 */
	public PublishParameters getPublishParameters(JSONObject jsonObject) {

		PublishParameters publishParameters = new PublishParameters(getStringOrNull(jsonObject, "streamId"));

		publishParameters.setToken(getStringOrNull(jsonObject, "token"));

		publishParameters.setEnableVideo(jsonObject.containsKey("video") ? 
				(boolean) jsonObject.get("video") : true);
		publishParameters.setEnableAudio(jsonObject.containsKey("audio") ? 
				(boolean) jsonObject.get("audio") : true);

		publishParameters.setSubscriberId(getSubscriberId(jsonObject, null));
		publishParameters.setSubscriberCode(getStringOrNull(jsonObject, "subscriberCode"));
		publishParameters.setStreamName(getStringOrNullNotEmpty(jsonObject, "streamName"));

		publishParameters.setMainTrack(getStringOrNullNotEmpty(jsonObject, "mainTrack"));
		publishParameters.setMetaData(getStringOrNullNotEmpty(jsonObject, "metaData"));

		publishParameters.setLinkedSessionForSignaling(getStringOrNull(jsonObject, "linkSession"));

		publishParameters.setRole(getStringOrNull(jsonObject, "role"));

		return publishParameters;
	}

	/**
	 * Replies only when a STUN URI is configured. TURN username and credential are added when both
	 * are non-empty, so a username without a credential is left out.
	 */
	private void processGetIceServerConfig() {

		String stunServerURI = appSettings.getStunServerURI();
		if (stunServerURI != null && !stunServerURI.isEmpty()) {
			JSONObject jsonResponse = new JSONObject();
			jsonResponse.put("command", "iceServerConfig");
			jsonResponse.put("stunServerUri", stunServerURI);

			String turnServerUsername = appSettings.getTurnServerUsername();
			String turnServerCredential = appSettings.getTurnServerCredential();

			if (turnServerUsername != null && !turnServerUsername.isEmpty() && turnServerCredential != null && !turnServerCredential.isEmpty()) {
				jsonResponse.put("turnServerUsername", turnServerUsername);
				jsonResponse.put("turnServerCredential", turnServerCredential);
			}
			sendMessage(jsonResponse, session);
		}
	}


	/**
	 * Each subscriber is serialized to a JSON string and added as a string element, so clients
	 * must parse every array entry again. Null entries from the datastore are skipped.
	 */
	private void processGetSubscribersList(String streamId, int offset, int size) {

		JSONObject jsonResponse = new JSONObject();
		List<Subscriber> subscribers = datastore.getConnectedSubscribers(streamId, offset, size);
		jsonResponse.put("command", "notification");
		jsonResponse.put("definition", "subscriberList");
		jsonResponse.put("streamId", streamId);

		JSONArray subscriberArray = new JSONArray();

		for (Subscriber subscriber : subscribers) {
			if(subscriber != null) {
				String subscriberJson = gson.toJson(subscriber);
				subscriberArray.add(subscriberJson);
			}
		}

		jsonResponse.put("subscriberList", subscriberArray);
		sendMessage(jsonResponse, session);

	}

	/**
	 * Replies with the connected subscriber count for the stream as "count".
	 */
	private void processGetSubscribersListSize(String streamId) {	

		long subscriberCount = datastore.getConnectedSubscriberCount(streamId);

		JSONObject jsonResponse = new JSONObject();

		jsonResponse.put("command", "notification");
		jsonResponse.put("definition", "subscriberCount");
		jsonResponse.put("streamId", streamId);
		jsonResponse.put("count", subscriberCount);
		sendMessage(jsonResponse, session);
	}



	/**
	 * Returns the value cast to String when the key exists. A key present with JSON null also
	 * gives null.
	 */
	private String getStringOrNull(JSONObject jsonObject, String key) {
		return jsonObject.containsKey(key) ? (String) jsonObject.get(key) : null;
	}

	/**
	 * Blank values become null. Example: "  " becomes null, while " x " is returned unchanged.
	 */
	private String getStringOrNullNotEmpty(JSONObject jsonObject, String key) {
		String value = getStringOrNull(jsonObject, key);
		return StringUtils.isNotBlank(value) ? value: null;
	}


	/**
	 * The filter values role and status are echoed back beside the count, including when they are
	 * null.
	 */
	private void processGetSubtrackCountCommand(String roomName, String role, String status) {

		long count = getDatastore().getSubtrackCount(roomName, role, status);

		JSONObject jsonResponse = new JSONObject();
		jsonResponse.put("command", "notification");
		jsonResponse.put("definition", "subtrackCount");

		jsonResponse.put("mainTrack", roomName);
		jsonResponse.put("role", role);
		jsonResponse.put("status", status);
		jsonResponse.put("count", count);

		sendMessage(jsonResponse, session);

	}

	/**
	 * Same format as the subscriber list: each non-null Broadcast becomes a JSON string element of
	 * subtrackList.
	 */
	private void processGetSubtracksCommand(String streamId, int offset, int size, String role, String status, String sortBy , String orderBy, String search) {
		List<Broadcast> broadcasts = getDatastore().getSubtracks(streamId, offset, size, role, status, sortBy, orderBy, search);
		JSONObject jsonResponse = new JSONObject();

		jsonResponse.put("command", "notification");
		jsonResponse.put("definition", "subtrackList");
		jsonResponse.put("streamId", streamId);

		JSONArray broadcastArray = new JSONArray();
		synchronized (this) {
			for (Broadcast broadcast : broadcasts) {
				if(broadcast != null) {
					String broadcastJson = gson.toJson(broadcast);
					broadcastArray.add(broadcastJson);
				}
			}
		}
		jsonResponse.put("subtrackList", broadcastArray);
		sendMessage(jsonResponse, session);

	}



	/**
	 * The auth token must be a valid JWT, signed with the subscriber authentication key, whose
	 * subscriberId claim matches the given subscriber. After that, a non-blank topic wins over the
	 * subscriber list; if neither is present the reply is missingParameter with an explanation.
	 */
	public void processSendPushNotification(Session session, String subscriberId, String authToken, String topic, JSONObject pushNotificationContent, List<String> subscriberIdList)	{
		boolean authTokenValid = JWTFilter.isJWTTokenValid(appSettings.getSubscriberAuthenticationKey(), authToken, "subscriberId", subscriberId);
		if (authTokenValid) {
			if (pushNotificationService == null) {
				sendOperationResult(session, false, "pushNotificationServiceNotAvailable");
			}
			else if (StringUtils.isNotBlank(topic)) {
				// The service's result success flag and message are sent back as the operation
				// result.
				Result result = pushNotificationService.sendNotification(topic, pushNotificationContent);
				sendOperationResult(session, result.isSuccess(), result.getMessage());
			}
			else if (subscriberIdList!= null && !subscriberIdList.isEmpty()) {
				Result result = pushNotificationService.sendNotification(subscriberIdList, pushNotificationContent);
				sendOperationResult(session, result.isSuccess(), result.getMessage());
			}
			else {
				sendOperationResult(session, false, "missingParameter", "There is no topic or subscriberIdList");
			}
		}
		else {
			sendOperationResult(session, false, "authenticationTokenNotValid");
		}
	}



	/**
	 * subscriberId, the auth token and the registration token must all be non-blank; pnsType may
	 * be blank. The token is merged into any stored subscriber metadata. Tokens are keyed by the
	 * registration token, so registering the same token again replaces its entry instead of adding
	 * one.
	 */
	public void processRegisterPushNotificationToken(Session session, String subscriberId, String authToken, String pnsRegistrationToken, String pnsType) {
		if (StringUtils.isNoneBlank(subscriberId, authToken, pnsRegistrationToken)) {
			boolean authTokenValid = JWTFilter.isJWTTokenValid(appSettings.getSubscriberAuthenticationKey(), authToken, "subscriberId", subscriberId);
			if(authTokenValid){
				PushNotificationToken pushNotificationToken = new PushNotificationToken(pnsRegistrationToken, pnsType);

				// Existing metadata is loaded so tokens registered before are kept. Absent
				// metadata starts from a new object.
				SubscriberMetadata subscriberMetaData = getDatastore().getSubscriberMetaData(subscriberId);

				if (subscriberMetaData == null) {
					subscriberMetaData = new SubscriberMetadata();
				}

				subscriberMetaData.setSubscriberId(subscriberId);

				Map<String, PushNotificationToken> pushNotificationTokens = subscriberMetaData.getPushNotificationTokens();

				if (pushNotificationTokens == null) {
					pushNotificationTokens = new ConcurrentHashMap<>();
				}
				pushNotificationTokens.put(pnsRegistrationToken, pushNotificationToken);
				subscriberMetaData.setPushNotificationTokens(pushNotificationTokens);

				// A datastore failure is reported to the client with the exception message and
				// success=false.
				try {
					getDatastore().putSubscriberMetaData(subscriberId, subscriberMetaData);
					sendOperationResult(session, true, null);
				} catch (Exception e) {
					logger.error(ExceptionUtils.getStackTrace(e));
					sendOperationResult(session, false, e.getMessage());
				}
			}
			else{
				sendOperationResult(session, false, "authenticationTokenNotValid");
			}
		}
		else {
			sendOperationResult(session, false, "missingParameter");
		}
	}

	/**
	 * Closing does nothing on a null session, and an IOException from close is logged, not thrown.
	 */
	public void closeSession(@Nullable Session session, CloseReason.CloseCodes code, String reason) {
		try {
			if (session != null) {
				session.close(new CloseReason(code, reason));
			}
		} catch (IOException e) {
			logger.error(ExceptionUtils.getStackTrace(e));
		}
	}


	/**
	 * The second argument is returned when the key is absent. When the key is present, a blank
	 * value gives null instead of the default. Example: {"subscriberId":""} gives null, and {}
	 * gives the passed default.
	 */
	private String getSubscriberId(JSONObject jsonObject, String subscriberId) {
		if(jsonObject.containsKey("subscriberId")) {
			subscriberId = (String) jsonObject.get("subscriberId");
			logger.debug("received subscriber id :{} and is null:{}",subscriberId, subscriberId == null);
			if(StringUtils.isBlank(subscriberId)) {
				subscriberId = null;
			}
		}
		return subscriberId;
	}

	/**
	 * This and the four methods after it act on the first player in this session's queue, whatever
	 * stream it plays, and do nothing when the session has no player.
	 */
	private void processAssignVideoTrackCommand(String videoTrackId, String streamId,boolean enabled) {

		WebRTCClient webRTCClient = getFirstWebRTCClient();
		if (webRTCClient != null) {
			webRTCClient.assignVideoTrackTo(videoTrackId,streamId,enabled);
		}
	}

	private void processUpdateVideoTrackAssignmentsCommand(int offset, int size) {

		WebRTCClient webRTCClient = getFirstWebRTCClient();
		if (webRTCClient != null) {
			webRTCClient.updateVideoTrackAssignments(offset, size);		
		}
	}

	private void processSetMaxVideoTrackCount(int maxVideoTrackCount) {

		WebRTCClient webRTCClient = getFirstWebRTCClient();
		if (webRTCClient != null) {
			webRTCClient.setMaxVideoTrackCount(maxVideoTrackCount);		
		}
	}

	private void processGetDebugInfo() {

		WebRTCClient webRTCClient = getFirstWebRTCClient();
		if (webRTCClient != null) {
			webRTCClient.sendDebugInfo();		
		}
	}

	private void processGetVideoTrackAssignmentsCommand() {
		WebRTCClient webRTCClient = getFirstWebRTCClient();
		if (webRTCClient != null) {
			webRTCClient.sendVideoTrackAssignments();
		}
	}

	/**
	 * Writes the metadata straight to the datastore without checking whether the stream exists.
	 */
	private void processUpdateStreamMetaDataCommand(String streamId, String metaData) {
		getDatastore().updateStreamMetaData(streamId, metaData);
	}

	
	/**
	 * Looks up this session's player for streamId and toggles video for trackId. Without a
	 * matching player the call is just logged.
	 */
	public void setVideoStatus(String streamId, String trackId, boolean enabled){
		logger.info("setVideoStatus called with streamId = "+streamId+" trackId = "+trackId+" enabled = "+enabled);
		
		WebRTCClient webRTCClient = getWebRTCClient(streamId);
		if (webRTCClient != null) {
			webRTCClient.setVideoTrackEnablement(trackId, enabled);
		}
	}

	/**
	 * Audio counterpart of setVideoStatus, with the same lookup.
	 */
	public void setAudioStatus(String streamId, String trackId, boolean enabled){
		
		logger.info("setAudioStatus called with streamId = "+streamId+" trackId = "+trackId+" enabled = "+enabled);
		WebRTCClient webRTCClient = getWebRTCClient(streamId);
		if (webRTCClient != null) {
			webRTCClient.setAudioTrackEnablement(trackId, enabled);
		}
	}

	/** The first WebRTC client of this session, null if it has none */
	private WebRTCClient getFirstWebRTCClient() {
		Queue<IWebRTCClient> webRTCClientList = applicationAdaptor.getWebRTCClientsMap().get(sessionId);
		// peek reads the head of the queue without removing it. The head is the oldest client
		// still in the queue, because putWebRTCClientMap appends to the tail.
		return webRTCClientList != null ? (WebRTCClient) webRTCClientList.peek() : null;
	}

	/**
	 * Returns the first player of this session whose stream id matches, in insertion order, or
	 * null.
	 */
	private WebRTCClient getWebRTCClient(String streamId) {
		Map<String, Queue<IWebRTCClient>> webRTCClientsMap = applicationAdaptor.getWebRTCClientsMap();
		Queue<IWebRTCClient> webRTCClientList = webRTCClientsMap.get(sessionId);
		if (webRTCClientList != null) {
			for (IWebRTCClient webRTCClient : webRTCClientList) {
				if (webRTCClient.getStreamId().equals(streamId)) {
					return (WebRTCClient)webRTCClient;
				}
			}
		}
		return null;
	}

	/**
	 * Sent from onMessage when the licence service reports suspension; publishing is refused, play
	 * is not checked.
	 */
	private void sendLicenseSuspended(Session session) {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("command", "error");
		jsonObject.put("definition", "license_suspended_please_renew_license");
		sendMessage(jsonObject, session);
	}

	/**
	 * Check stream date time is valid for stream
	 * 
	 * @param broadcast a conference room or broadcast
	 * @return true if given broadcast is in it's planned date
	 */
	public static boolean isValidStreamDate(Broadcast broadcast) {
		logger.info("Checking if stream date time is valid for stream: {} ", broadcast != null ? broadcast.getStreamId() : null );

		// A null broadcast passes, and so does one missing either planned date, since the window
		// is enforced when both values are non-zero. Dates are compared in epoch seconds.
		if (broadcast != null) {
			// If planned start and end date exists

			if(broadcast.getPlannedStartDate() != 0 && broadcast.getPlannedEndDate() != 0)
			{
				// Example: start 1000, end 2000. A current time of 1500 passes, while 999 or 2001
				// fails; both bounds are inclusive.
				long now = Instant.now().getEpochSecond();

				// If current date is earlier than planned start date or later than planned end date, then return false.
				if(now <  broadcast.getPlannedStartDate() || now > broadcast.getPlannedEndDate()) {
					return false;
				}	
			}
		}
		return true;
	}

	/**
	 * A command counts as two-peer signalling if it is join or leave, or if the stream already has
	 * signalling connections.
	 */
	private boolean isP2PCommand(String cmd, String streamId) {
		boolean isP2PCmd = cmd.equals("join") || cmd.equals("leave");
		isP2PCmd = isP2PCmd || getApplicationAdaptor().getSignallingConnections().containsKey(streamId);

		return isP2PCmd;
	}

	/**
	 * Validates the room, creates a zombi virtual room if the room is unknown and allowed, then
	 * creates or updates the joining subtrack's broadcast. It records the room and stream in the
	 * session and replies with the other active streams. It returns false after sending an error
	 * when the room is blank, not registered while registration is required, outside its date
	 * window, or when the stream is unregistered while registration is required.
	 */
	public boolean processJoinRoomCommand(String mainTrackId, String streamId, String mode, String streamName, String role, String metadata) {
		String newStreamId = null;

		if (StringUtils.isBlank(mainTrackId)) {
			logger.warn("Sending no room specified error. Stream: {} room:{} ", streamId, mainTrackId);
			sendNoRoomSpecifiedError(session);
			return false;
		}
		// When acceptOnlyRoomsInDataStore is set, the room must already exist in the datastore.
		Broadcast broadcastMainTrack = getDatastore().get(mainTrackId);
		if (appSettings.isAcceptOnlyRoomsInDataStore() && broadcastMainTrack == null) {
			logger.warn("Sending not_allowed_unregistered_streams error. Stream: {} room:{} ", streamId,  mainTrackId);
			sendNoAllowUnRegisteredStream(streamId, session);
			return false;
		}
		// A blank or literal "null" stream id from the client is replaced by a random id, and that
		// id is what the client receives in the joined message.
		newStreamId = generateStreamIdIfNotValid(streamId);
		HashMap<String, String> streamDetailsMap = null;
		HashMap<String, String> streamMetaDataMap = null;
		List<String> roomStreamList = new ArrayList<>();

		if (broadcastMainTrack != null) {
			// The planned window is checked only for a room that already exists;
			// checkConferenceDate sends room_not_active_or_expired itself.
			if (!isConferenceDatesValid(broadcastMainTrack)) {
				return false;
			}

			// Active subtracks give the names and metadata that the joined message reports for the
			// other participants.
			List<Broadcast> activeSubtracksList  = getDatastore().getActiveSubtracks(mainTrackId, null);
			if (activeSubtracksList != null) {
				for (Broadcast broadcast : activeSubtracksList) {
					roomStreamList.add(broadcast.getStreamId());

				}

				streamDetailsMap = new HashMap<>();
				streamMetaDataMap = new HashMap<>();
				for (Broadcast broadcast: activeSubtracksList) {
					streamDetailsMap.put(broadcast.getStreamId(), broadcast.getName());
					streamMetaDataMap.put(broadcast.getStreamId(), broadcast.getMetaData());
				}

				// The joiner's own id is removed so the reply lists only the other participants.
				streamDetailsMap.remove(newStreamId);
				streamMetaDataMap.remove(newStreamId);
			}
		}
		else {
			// A new room is saved as a zombi virtual broadcast with this host as origin.
			// deleteConferenceRoom later removes such rooms once no subtrack is active. Both maps
			// stay null in this case.
			broadcastMainTrack = createBroadcastRoom(true, newStreamId, mainTrackId);
		}

		Broadcast broadcast = getDatastore().get(newStreamId);
		if (broadcast == null) {
			// acceptOnlyStreamsInDataStore refuses unregistered subtracks, although the room may
			// already have been created above.
			if (appSettings.isAcceptOnlyStreamsInDataStore()) {
				logger.warn("Sending not_allowed_unregistered_streams error. Stream: {} ", newStreamId);
				sendNoAllowUnRegisteredStream(streamId, session);
				return false;
			}
			// A new subtrack broadcast is saved with status "created", linked to the room, with
			// the given name, metadata and role.
			MelteDorApplicationAdapter.saveUndefinedBroadcast(newStreamId, streamName, getApplicationAdaptor(), "created", 0, null, mainTrackId, metadata, role);

		}
		else {
			// For an existing subtrack, only non-blank fields that differ from the stored values
			// are collected, and the datastore is written once when at least one changed.
			boolean updateRequired = false;
			BroadcastUpdate broadcastUpdate = new BroadcastUpdate();

			if (StringUtils.isNotBlank(mainTrackId) && !mainTrackId.equals(broadcast.getMainTrackStreamId())) {
				broadcastUpdate.setMainTrackStreamId(mainTrackId);
				updateRequired = true;
			}

			if (StringUtils.isNotBlank(streamName) && !streamName.equals(broadcast.getName())) {
				broadcastUpdate.setName(streamName);
				updateRequired = true;
			}

			if (StringUtils.isNotBlank(role) && !role.equals(broadcast.getRole())) {
				broadcastUpdate.setRole(role);
				updateRequired = true;
			}

			if (StringUtils.isNotBlank(metadata) && !metadata.equals(broadcast.getMetaData())) {
				broadcastUpdate.setMetaData(metadata);
				updateRequired = true;
			}

			if (updateRequired) {
				getDatastore().updateBroadcastFields(newStreamId, broadcastUpdate);
			}
		}

		// The application adaptor is told about the join with the room broadcast's id, which
		// equals mainTrackId in both branches above.
		applicationAdaptor.joinedTheRoom(broadcastMainTrack.getStreamId(), newStreamId);
		// These properties let onClose and a later publish find the room without the client
		// repeating it.
		session.getUserProperties().put(USER_STREAM_ID, newStreamId);
		session.getUserProperties().put(MAINTRACK_ID, mainTrackId);

		sendJoinedRoomMessage(mainTrackId, newStreamId, streamDetailsMap, streamMetaDataMap);
		return true;
	}

	/**
	 * Replaces a blank or "null" id with 16 random letters; any other id is returned unchanged.
	 */
	private String generateStreamIdIfNotValid(String streamId) {
		if (StringUtils.isEmpty(streamId) || streamId.equals("null")) {
			//generate a stream id
			RandomStringUtils.secureStrong();
			streamId = RandomStringUtils.randomAlphabetic(16);
		}
		return streamId;
	}

	/**
	 * Builds a virtual room broadcast owned by this host. A save failure is logged, and the
	 * unsaved object is still returned, so the join goes on with the room's id.
	 */
	private Broadcast createBroadcastRoom(boolean isZombi, String newStreamId, String roomId) {
		Broadcast broadcastRoom = new Broadcast();
		broadcastRoom.setZombi(isZombi);
		broadcastRoom.setOriginAdress(serverSettings.getHostAddress());
		broadcastRoom.setVirtual(true);

		try {
			broadcastRoom.setStreamId(roomId);
			getDatastore().save(broadcastRoom);
		} catch (Exception e) {
			logger.error(ExceptionUtils.getStackTrace(e));
		}
		return  broadcastRoom;
	}

	/**
	 * Dates are enforced only when both planned start and end are non-zero. Otherwise
	 * checkConferenceDate runs and may send an error to the client.
	 */
	private boolean isConferenceDatesValid(Broadcast broadcastRoom) {
		return broadcastRoom.getPlannedStartDate() == 0 || broadcastRoom.getPlannedEndDate() == 0 || checkConferenceDate(broadcastRoom);
	}

	/**
	 * Example: start 100, end 200. A current time of 150 returns true; 250 sends
	 * room_not_active_or_expired and returns false. Both bounds are inclusive.
	 */
	public boolean checkConferenceDate(Broadcast dbRoom) {
		long now = Instant.now().getEpochSecond();
		if (now < dbRoom.getPlannedStartDate() || now > dbRoom.getPlannedEndDate()) {
			sendRoomTimeError(session);
			return false;
		}
		return true;
	}


	/**
	 * Sent by processStopEverything after the subtrack has been removed from the room.
	 */
	public void sendLeftFromRoomMessage(Session session, String roomName) {
		JSONObject jsonResponse = new JSONObject();
		jsonResponse.put("command", "notification");
		jsonResponse.put("definition", "leavedFromRoom");
		jsonResponse.put("ATTR_ROOM_NAME", roomName);
		sendMessage(jsonResponse, session);
	}

	private void sendNoRoomSpecifiedError(Session session) {
		JSONObject jsonResponse = new JSONObject();
		jsonResponse.put("command", "error");
		jsonResponse.put("definition", "no_room_specified");
		sendMessage(jsonResponse, session);
	}

	/**
	 * Blank definition or information fields are left out of the reply, while success is always
	 * included.
	 */
	public void sendOperationResult(Session session, boolean isSuccess, String definition, String information) {

		JSONObject jsonResponse = new JSONObject();
		jsonResponse.put("command", "notification");
		jsonResponse.put("success", isSuccess);

		if (StringUtils.isNotBlank(definition)) {
			jsonResponse.put("definition", definition);
		}

		if (StringUtils.isNotBlank(information)) {
			jsonResponse.put("information", information);
		}
		sendMessage(jsonResponse, session);
	}

	public void sendOperationResult(Session session, boolean isSuccess, String definition) {
		sendOperationResult(session, isSuccess, definition, null);
	}

	private void sendRoomTimeError(Session session) {
		JSONObject jsonResponse = new JSONObject();
		jsonResponse.put("command", "error");
		jsonResponse.put("definition", "room_not_active_or_expired");
		sendMessage(jsonResponse, session);
	}

	/**
	 * final, so subclasses cannot change the reply that onMessage sends when the datastore is
	 * unavailable.
	 */
	public final void sendDataStoreNotAvailable(Session session) {
		JSONObject jsonResponse = new JSONObject();
		jsonResponse.put("command", "error");
		jsonResponse.put("definition", "data_store_not_available");
		sendMessage(jsonResponse, session);
	}

	public void sendStreamTimeError(String streamId, Session session) {
		JSONObject jsonResponse = new JSONObject();
		jsonResponse.put("command", "error");
		jsonResponse.put("definition", "stream_not_active_or_expired");
		jsonResponse.put("streamId", streamId);
		sendMessage(jsonResponse, session);
	}

	/**
	 * The token is echoed back only when the request carried one.
	 */
	public void sendUnauthorizedError(String streamId, String tokenId, Session session) {
		JSONObject jsonResponse = new JSONObject();
		jsonResponse.put("command", "error");
		jsonResponse.put("definition", "unauthorized_access");
		jsonResponse.put("streamId", streamId);
		if (tokenId != null) {
			jsonResponse.put("token", tokenId);
		}
		sendMessage(jsonResponse, session);
	}

	/**
	 * Unlike sendUnauthorizedError, the token field is written even when it is null, which
	 * json-simple renders as JSON null.
	 */
	public void sendBlockedUserError(String streamId, String tokenId, Session session) {
		JSONObject jsonResponse = new JSONObject();
		jsonResponse.put("command", "error");
		jsonResponse.put("definition", "user_blocked");
		jsonResponse.put("streamId", streamId);
		jsonResponse.put("token", tokenId);
		sendMessage(jsonResponse, session);
	}


	/**
	 * Runs the play checks in a fixed order: resources, play webhook, time-based subscriber,
	 * stored play token, hash, JWT, blocked subscriber. The first failure sends its error and
	 * returns. Only the resource failure also closes the socket. When every check passes, play
	 * chooses between local and cluster playback.
	 */
	public void processPlayCommand(PlayParameters playParams) 
	{

		// The stream id comes from the broadcast, which onMessage ensures is not null before
		// building the parameters.
		String streamId = playParams.broadcast.getStreamId();
		//check resources
		if (!getStatsCollector().enoughResource()) {
			// Resource shortage is the one failure here that also closes the WebSocket, with
			// TRY_AGAIN_LATER.
			sendHighResourceUsage(session);
			logger.warn("Sending high resource usage for playing stream:{}. Playing request is not accepted", streamId);
			closeSession(session, CloseReason.CloseCodes.TRY_AGAIN_LATER, HIGH_USAGE_EXPLANATION);
			return;
		}

		// Returns true right away when webhook play auth is disabled; otherwise an HTTP 200 from
		// the webhook is needed.
		if (!isWebhookPlayAuthAllowed(playParams.broadcast, playParams.tokenId, playParams.subscriberId, playParams.subscriberCodeText, playParams.viewerInfo)) {
			sendUnauthorizedError(streamId, playParams.tokenId, session);
			return;
		}

		// The time-based subscriber check runs when either the parameters' subscriberOnly flag or
		// the time-token setting is on, with "play" as the requested type.
		if ((playParams.subscriberOnly || appSettings.isEnableTimeTokenForPlay()) && !tokenService.checkTimeBasedSubscriber(playParams.subscriberId, streamId, sessionId, playParams.subscriberCodeText, "play")) {
			sendUnauthorizedError(streamId, playParams.tokenId, session);
			return;
		}

		if (playParams.playTokenControlEnabled) {
			//check if token is valid
			Token token = new Token();
			// The token to validate is built from the request's token id and stream with type
			// "play". The stored token decides whether a room id is added.
			token.setTokenId(playParams.tokenId);
			token.setStreamId(streamId);
			token.setType("play");
			Token dbToken = getDatastore().getToken(playParams.tokenId);

			// If the stored token is bound to a room and the request names that same room, the
			// token is checked with the room id. That check happens only when the room exists and
			// is this broadcast's main track; otherwise the request is rejected. Example: token
			// room r1, request room r1, broadcast main track r1 goes to validation; main track r2
			// is unauthorized.
			if (dbToken != null && dbToken.getRoomId() != null && !dbToken.getRoomId().isEmpty()) {	

				if (playParams.roomId != null && dbToken.getRoomId().equals(playParams.roomId)) {
					token.setRoomId(playParams.roomId);
					Broadcast conferenceRoom = getDatastore().get(playParams.roomId);

						if (conferenceRoom != null && playParams.roomId.equals(playParams.broadcast.getMainTrackStreamId())) {
							if (getDatastore().validateToken(token) == null) {
								sendUnauthorizedError(streamId, playParams.tokenId, session);
								return;
							}

						}
						else {
							sendUnauthorizedError(streamId, playParams.tokenId, session);
							return;
						}
				}
				else if (getDatastore().validateToken(token) == null) {
					// The token has a room, but the request names another room or none, so the
					// token is validated as a plain stream token.
					sendUnauthorizedError(streamId, playParams.tokenId, session);
					return;
				}
			}
			else if (getDatastore().validateToken(token) == null) {
				// A token without a room, or one not found in the datastore, is validated as a
				// plain stream token.
				sendUnauthorizedError(streamId, playParams.tokenId, session);
				return;
			}
		}

		// A hash made for "publish" is accepted for play too, so a publisher's hash also lets it
		// watch.
		if (appSettings.isHashControlPlayEnabled()) {
			if (!tokenService.checkHash(playParams.tokenId, streamId, sessionId, "play") && 
					!tokenService.checkHash(playParams.tokenId, streamId, sessionId, "publish")) {
				sendUnauthorizedError(streamId, playParams.tokenId, session);
				return;
			}
		}

		// As with the hash, a JWT with either a play or a publish claim is accepted.
		if (appSettings.isPlayJwtControlEnabled()) {
			if (!tokenService.checkJwtToken(playParams.tokenId, streamId, sessionId, "play") && 
					!tokenService.checkJwtToken(playParams.tokenId, streamId, sessionId, "publish")) {
				sendUnauthorizedError(streamId, playParams.tokenId, session);
				return;
			}
		}

		// The blocked-subscriber check runs last, so blocked users pass the token checks before
		// they are refused with user_blocked.
		if (MelteDorApplicationAdapter.isSubscriberBlocked(getDatastore(), streamId, playParams.subscriberId, "play")) {
			sendBlockedUserError(streamId, playParams.tokenId, session);
			return;
		}

		play(playParams);
	}

	public boolean isWebRTCClientExist(String sessionId, String streamId) {
		Map<String, Queue<IWebRTCClient>> webRTCClientsMap = applicationAdaptor.getWebRTCClientsMap();
		Queue<IWebRTCClient> list = webRTCClientsMap.get(sessionId);
		return list != null ? list.stream().anyMatch(webRTCClient -> webRTCClient.getStreamId().equals(streamId)) : false;
	}

	/**
	 * Plays from this node when the stream exists in the WebRTC adaptor, or when it is a main
	 * track outside cluster mode. In cluster mode handleClusterPlay is tried. When nothing is
	 * found, handleStreamNotFound may start an auto start/stop source or sends not found.
	 */
	public void play(PlayParameters playParams) 
	{

		boolean streamExists = getWebRTCAdaptor().streamExists(playParams.streamId);

		logger.debug("Stream {} exists -> {}", playParams.streamId, streamExists);
		if (streamExists || (playParams.isMainTrack && !isClusterMode())) 
		{
			handleLocalPlay(playParams);
			// Set so the not-found branch below is skipped after a local start.
			streamExists = true;
		}
		else
		{
			// Outside cluster mode a stream that is not local stays not found.
			if (isClusterMode()) {
				streamExists = handleClusterPlay(playParams);
			}
		}

		if (!streamExists) 
		{
			handleStreamNotFound(playParams.broadcast, playParams.streamId);
		}
	}

	/**
	 * The client is put into the session map before start, so takeConfiguration and takeCandidate
	 * frames for this stream can find it.
	 */
	private void handleLocalPlay(PlayParameters playParams) 
	{
		WebRTCClient webRTCClient = initWebRTCClient(playParams);
		// The IP and user agent come from the base handler's fields.
		webRTCClient.setRemoteIpAddress(clientIP);
		putWebRTCClientMap(sessionId, webRTCClient);

		logger.info("Starting webrtc stream viewer local for stream id: {} viewer hashcode:{} user-agent: {}", playParams.streamId, webRTCClient.hashCode(), userAgent);
		webRTCClient.start();
	}

	/**
	 * Returns true and starts cluster playback when the datastore lists the stream on some node or
	 * when it is a main track. The && binds tighter than ||, so a main track is accepted even with
	 * no stream info.
	 */
	private boolean handleClusterPlay(PlayParameters playParams) 
	{
		List<StreamInfo> streamInfoList = getDatastore().getStreamInfoList(playParams.streamId);
		if (streamInfoList != null && !streamInfoList.isEmpty() || playParams.isMainTrack) {
			startWebRTCStreamInCluster(playParams, streamInfoList);
			return true;
		}
		return false;
	}

	/**
	 * Auto start/stop broadcasts of the types in isAutoStartStopStreamType are started, and this
	 * handler waits in the waiting list for the stream to come up. Any other broadcast gets a
	 * plain not-found reply.
	 */
	private void handleStreamNotFound(Broadcast broadcast, String streamId) {
		if (broadcast.isAutoStartStopEnabled() && isAutoStartStopStreamType(broadcast.getType())) {
			// Start the stream 
			logger.info("Start streaming for stream:{} because auto start/stop is enabled", streamId);
			applicationAdaptor.startStreaming(broadcast);

			// Add the playing request to the waiting list, when the broadcast starts
			// It will start playing
			addToWaitingList(streamId);

			sendStreamingStartsSoonMessage(streamId, session);
		} 
		else {
			sendNotFoundJSON(streamId, session);
		}
	}

	/**
	 * A handler waits on at most one stream. An earlier entry is removed before the new one is
	 * added, so the application adaptor never holds this handler under two streams.
	 */
	public void addToWaitingList(String streamId) {

		if (StringUtils.isNotBlank(streamIdWaitingToBeLive)) {
			applicationAdaptor.removeFromWaitingList(streamIdWaitingToBeLive, this);
		}

		streamIdWaitingToBeLive = streamId;

		applicationAdaptor.addToWaitingList(streamId, this);
	}

	/**
	 * Cluster mode is decided by whether the "tomcat.cluster" bean is defined in the application
	 * context.
	 */
	public boolean isClusterMode() {
		return getAppContext().containsBean("tomcat.cluster");
	}

	/**
	 * The participant visibility matrix from the app settings, passed to each player as its track
	 * selection mode.
	 */
	public Map<String, List<String>> getTrackSelectionMode() {
		return appSettings.getParticipantVisibilityMatrix();
	}

	/**
	 * Builds and configures a player but does not start it or put it into the session map; callers
	 * do both. Track enablement runs in layers: the stream itself, then every active subtrack,
	 * then the client's trackList, so later calls override earlier ones.
	 */
	public WebRTCClient initWebRTCClient(PlayParameters playParams) {
		
		WebRTCClient webRTCClient = new WebRTCClient(playParams.streamId,
				getVertx(), serverSettings.getWebRTCLogLevel(), 
				getDatastore(), 
				playParams.linkedSessionForSignaling,
				playParams.userPublishId,
				playParams.disableTracksByDefault);


		webRTCClient.setClientInfo(playParams.viewerInfo);


		Map<String, List<String>> trackSelectionMode = getTrackSelectionMode();
		webRTCClient.setTrackSelectionMode(trackSelectionMode);

		// A main track's own id is enabled with audio and video off, and a normal stream's id with
		// both on. Multi-track mode is set for main tracks.
		webRTCClient.enableTrack(playParams.streamId, !playParams.isMainTrack, !playParams.isMainTrack, playParams.role);
		webRTCClient.setMultiTrackStreaming(playParams.isMainTrack);


		// Each active subtrack is enabled with its stored role before the client's explicit list
		// is applied.
		List<Broadcast> subtracks = getDatastore().getActiveSubtracks(playParams.streamId, null);
		for (Broadcast subtrack : subtracks) {
			webRTCClient.enableTrack(subtrack.getStreamId(), true, true, subtrack.getRole());
		}

		for(String trackId : playParams.enabledTracks) {

			// A track missing from the datastore keeps the role "default".
			String subTrackRole = "default";
			Broadcast broadcastTemp = getDatastore().get(trackId);

			if (broadcastTemp != null) {
				subTrackRole = broadcastTemp.getRole();
			} 

			// A "!" prefix disables the track and its data channel. Example: trackList ["a","!b"]
			// leaves a enabled and turns off media and data channel for b, even when b was enabled
			// as an active subtrack above.
			if (trackId.startsWith("!")) {
				String realTrackId = trackId.replaceFirst("!", "");
				webRTCClient.enableTrack(realTrackId, false, false, subTrackRole);
				webRTCClient.enableDataChannel(realTrackId, false);
			}
			else {
				webRTCClient.enableTrack(trackId, true, true, subTrackRole);
			}
		}

		// TURN username and credential are passed with the STUN URI, even when they are empty.
		String stunServerURI = appSettings.getStunServerURI();
		if (stunServerURI !=  null && !stunServerURI.isEmpty()) {
			webRTCClient.setStunServerUri(appSettings.getStunServerURI(), appSettings.getTurnServerUsername(), appSettings.getTurnServerCredential());
		}
		webRTCClient.setWebRTCAdaptor(webRTCAdaptor);

		// The port range, IPv6 candidate policy and allocator flags all come from the app
		// settings.
		webRTCClient.setPortRange(getAppSettings().getWebRTCPortRangeMin(), getAppSettings().getWebRTCPortRangeMax());
		webRTCClient.setDisableIpv6(getAppSettings().isDisableIPv6Candidates());
		webRTCClient.setPortAllocatorFlags(getAppSettings().getPortAllocatorFlags());

		//Add stream info listener
		WebRTCPlayStreamInfoListener infoStreamer = new WebRTCPlayStreamInfoListener(applicationAdaptor.getDataStore(),
				this,
				serverSettings,
				playParams.subscriberId, 
				playParams.subscriberName,
				webRTCClient,
				playParams.viewerInfo);


		// The listener is linked to this handler, so it can send play notifications back on this
		// socket.
		webRTCClient.setStreamInfoListener(infoStreamer);


		webRTCClient.setReplaceCandidateAddressWithServerAddress(appSettings.isReplaceCandidateAddrWithServerAddr());
		webRTCClient.setServerAddress(serverSettings.getServerName());

		webRTCClient.setAppSettings(appSettings);
		webRTCClient.setDataChannelRouter(applicationAdaptor.getDataChannelRouter());
		webRTCClient.setWebRTCVertx(webRTCVertx);
		
		webRTCClient.setRole(playParams.role);
		
		webRTCClient.setSubtrackPoller(applicationAdaptor.getSubtrackPoller());
		
		// For a main track, a listener from createSubtrackListener is registered with the subtrack
		// poller under this stream id, so subtracks that appear or leave later are added to or
		// removed from the player.
		if (playParams.isMainTrack) {

			ISubtrackPoller.SubtrackListener clusterListener = createSubtrackListener(webRTCClient);

			applicationAdaptor.getSubtrackPoller().register(playParams.streamId, clusterListener);
			webRTCClient.setSubtrackListener(clusterListener);
		}
		
		// If this session also publishes, the player learns its self track id and takes the role
		// of the publisher's broadcast, which overrides the role set above. The publisher also
		// gets a reference to this player.
		Map<String, WebRTCEncoderAdaptor> publisherAdaptorList = applicationAdaptor.getPublisherAdaptorList();
		WebRTCEncoderAdaptor webRTCEncoderAdaptor = publisherAdaptorList.get(sessionId);
		if(webRTCEncoderAdaptor != null) {
			webRTCClient.setSelfTrackId(webRTCEncoderAdaptor.getStreamId());

			String selfRole = datastore.get(webRTCEncoderAdaptor.getStreamId()).getRole();
			webRTCClient.setRole(selfRole);

			webRTCEncoderAdaptor.setPlayerClient(webRTCClient);
		}
		
		webRTCClient.setSubscriberId(playParams.subscriberId);
		webRTCClient.setScopeName(applicationAdaptor.getScope().getName());

		logger.info("WebRTC Client {} is created for stream {} and self track {} over session {}", webRTCClient.hashCode(), playParams.streamId, webRTCClient.getSelfTrackId(), sessionId);

		return webRTCClient;
	}

	/**
	 * Cluster variant of handleLocalPlay. The player is mapped first; then, for a main track, edge
	 * clients pull subtracks that are not local but have stream info; then the main stream's edge
	 * client is set up and the player starts. An exception is logged, but the client stays in the
	 * session map.
	 */
	public void startWebRTCStreamInCluster(PlayParameters playParams, List<StreamInfo> streamInfoList) {
		try {

			WebRTCClient webRTCClient = initWebRTCClient(playParams);
			putWebRTCClientMap(sessionId, webRTCClient);

			if (playParams.isMainTrack) {
				List<Broadcast> subtracks = getDatastore().getActiveSubtracks(playParams.streamId, null);

				for(Broadcast subtrack : subtracks) {

					// Subtracks already present in the WebRTC adaptor are served locally, and no
					// edge client is made for them.
					if (!getWebRTCAdaptor().streamExists(subtrack.getStreamId())) {
						List<StreamInfo> trackStreamInfoList = getDatastore().getStreamInfoList(subtrack.getStreamId());

						if(trackStreamInfoList != null && !trackStreamInfoList.isEmpty())
						{

							initEdgeClient(subtrack.getStreamId(), webRTCAdaptor, trackStreamInfoList);
						}
						else {
							logger.info("TrackId:{} streamInfo is not available so it's not pulling from other node", subtrack.getStreamId());
						}

					}
					else {
						logger.info("TrackId:{} is already available in webrtc adaptor no need to pull other node", subtrack.getStreamId());
					}
				}	

			}
			// Initiate Edge Client after WebRTC Client
			initEdgeClient(playParams.streamId, webRTCAdaptor, streamInfoList);

			webRTCClient.start();
		}
		catch (Exception e) {

			logger.error(ExceptionUtils.getStackTrace(e));
		}
	}

	/**
	 * The listener keeps the player's set of subtracks in step with the subtrack poller. The
	 * synchronized methods lock on the listener object, so a snapshot and a single add for the
	 * same player do not run at once.
	 */
	public ISubtrackPoller.SubtrackListener createSubtrackListener(WebRTCClient webRTCClient) {
		return new ISubtrackPoller.SubtrackListener() {

			@Override
			public synchronized void onNewSubTrack(String subTrackStreamId, String role) {

				// For a new subtrack, an edge client is created first when needed, so the media
				// source exists before the track is added to the player.
				if(!webRTCClient.getAddedTracks().contains(subTrackStreamId)) {

					checkAndCreateEdgeClient(subTrackStreamId);
					webRTCClient.addTrackOnTheFly(subTrackStreamId, role);
				}
				else 
				{
					// For a track already added, it is registered again with the muxer if
					// registration did not happen, and its role is updated when a non-blank new
					// role differs from the stored one.
					SubtrackState subtrackState = webRTCClient.getMapSubtrackState().get(subTrackStreamId);

					//it's checking if it's registered to muxer
					if (subtrackState != null) {
						if (!subtrackState.isRegistered()) {

							logger.info("TrackId:{} is not registered to muxer so it's registering for selfTrackId:{} client:{}", subTrackStreamId, webRTCClient.getSelfTrackId(), webRTCClient.hashCode());
							checkAndCreateEdgeClient(subTrackStreamId);
							webRTCClient.registerToSubtrackMuxer(subTrackStreamId);
						}

						//if it's not blank(if it has a new role) and new role is not equal to the current role
						if(StringUtils.isNotBlank(role) && !role.equals(subtrackState.getRole())) {

							logger.info("TrackId:{} role is updated to {} for selfTrackId:{} client:{}", subTrackStreamId, role, webRTCClient.getSelfTrackId(), webRTCClient.hashCode());

							webRTCClient.updateTrackRole(subTrackStreamId,role,subtrackState);

						}
					}
					else 
					{
						logger.warn("TrackId:{} is not registered to muxer and not in the mapSubtrackState for selfTrackId:{} client:{}", subTrackStreamId, webRTCClient.getSelfTrackId(), webRTCClient.hashCode());
					}
				}
			}

			@Override
			public void onSubTrackRemoved(String subTrackStreamId, String role) {
				// Removal needs no lock and does not touch edge clients.
				webRTCClient.removeTrackByRequest(subTrackStreamId);
			}

			// Takes a full snapshot: subtracks in the list are added or refreshed, and current
			// tracks missing from the list are removed. The player's own stream id is kept.
			// Example: current {main, a, b} and snapshot [b, c] add c, remove a and keep main.
			@Override
			public synchronized void onSubTracks(List<Broadcast> subTracks) 
			{
				//add new ones and remove old ones
				List<String> subTrackStreamIds = new ArrayList<>();
				for (Broadcast subtrack : subTracks) 
				{			
					onNewSubTrack(subtrack.getStreamId(), subtrack.getRole());
					subTrackStreamIds.add(subtrack.getStreamId());
				}

				for (String trackId: webRTCClient.getCurrentSubtracks()) 
				{
					if(!subTrackStreamIds.contains(trackId) && !trackId.equals(webRTCClient.getStreamId())) {
						webRTCClient.removeTrackByRequest(trackId);
					}
				}
			}
		};
	}

	/**
	 * Pulls a track from another node when it is not local and the cluster lists it. Outside
	 * cluster mode this does nothing.
	 */
	private void checkAndCreateEdgeClient(String trackId) {
		if (!webRTCAdaptor.streamExists(trackId) && isClusterMode()) {
			List<StreamInfo> trackStreamInfoList = getDatastore().getStreamInfoList(trackId);

			if(trackStreamInfoList != null && !trackStreamInfoList.isEmpty())
			{
				logger.info("TrackId:{} is not available in webrtc adaptor so it's pulling from other node", trackId);
				initEdgeClient(trackId, webRTCAdaptor, trackStreamInfoList);
			}
		}
	}

	/**
	 * Synchronized on this handler, and it returns an empty list if the stream already exists
	 * locally. The global origin group is the group of the first stream info marked global, or
	 * "default". If this node is in that group, it connects to the global-group nodes. Otherwise
	 * it connects to nodes in its own group when any exist; if none do, it connects to the global
	 * group and then becomes a local origin.
	 */
	public synchronized List<EdgeClient> initEdgeClient(String streamId, WebRTCAdaptor webRTCAdaptor, List<StreamInfo> streamInfoList) 
	{
		List<EdgeClient> edgeClientList = new ArrayList<>();

		if(webRTCAdaptor.streamExists(streamId)) {
			return edgeClientList;
		}

		// Example: this node is in "eu" and the stream info lists only "us" as global. Then "us"
		// is the global group, no "eu" entry exists, so becomeLocalOrigin is true, edge clients
		// connect to the "us" nodes and this node registers itself as origin for "eu".
		boolean connectGlobalOrigin = false;

		boolean becomeLocalOrigin = true;

		String globalOriginGroup = findTheGlobalOriginGroup(streamInfoList);

		if (serverSettings.getNodeGroup().equals(globalOriginGroup)) {
			connectGlobalOrigin = true;
			becomeLocalOrigin = false;
		}
		else {
			becomeLocalOrigin = shouldBecomeLocalOrigin(streamInfoList); 
			connectGlobalOrigin = becomeLocalOrigin; 
		}

		for (StreamInfo streamInfo : streamInfoList) 
		{				
			// One edge client is created for every stream info entry in the chosen group, so two
			// origin nodes in that group give two edge clients.
			if((connectGlobalOrigin && streamInfo.getNodeGroup().equals(globalOriginGroup))
					|| 
					(!connectGlobalOrigin && streamInfo.getNodeGroup().equals(serverSettings.getNodeGroup()))) 
			{
				EdgeClient edgeClient = new EdgeClient(streamInfo, getVertx(),
						getDatastore(), appSettings.getClusterCommunicationKey(), 
						appSettings.getAppName());

				edgeClient.setIdleTimeout(appSettings.getOriginEdgeIdleTimeout());

				edgeClient.setWebRTCAdaptor(webRTCAdaptor);
				// The muxer is created before the data channel router is set and before start, as
				// the edge client expects.
				edgeClient.createMuxer();
				edgeClient.setDataChannelRouter(applicationAdaptor.getDataChannelRouter());
				
				edgeClient.start(null);

				edgeClientList.add(edgeClient);
			}
		}

		if (becomeLocalOrigin) {
			becomeLocalOrigin(streamId, webRTCAdaptor, streamInfoList, globalOriginGroup);
		}
		return edgeClientList;
	}

	/**
	 * The first stream info flagged as global host decides the group. Without such an entry the
	 * group is "default".
	 */
	private String findTheGlobalOriginGroup(List<StreamInfo> streamInfoList) {
		for (StreamInfo streamInfo : streamInfoList) {
			if (streamInfo.isGlobalHost()) {
				return streamInfo.getNodeGroup();
			}
		}
		return "default";
	}

	/**
	 * Returns true when no stream info is in this node's group; an empty list also gives true.
	 */
	public boolean shouldBecomeLocalOrigin(List<StreamInfo> streamInfoList) {
		boolean becomeLocalOrigin = true;
		for (StreamInfo streamInfo : streamInfoList) {
			if (streamInfo.getNodeGroup().equals(serverSettings.getNodeGroup())) {
				becomeLocalOrigin = false;
				break;
			}
		}
		return becomeLocalOrigin;
	}

	/**
	 * Needs the "tomcat.cluster" bean in the context. For each global-group entry it saves a copy
	 * of the stream info that points at this host, origin port and group, so other nodes in this
	 * group find this node. It then starts an OriginServer with the copied media settings and
	 * registers it with the WebRTC adaptor under the entry's stream id, height and codec.
	 */
	public void becomeLocalOrigin(String streamId, WebRTCAdaptor webRTCAdaptor, List<StreamInfo> streamInfoList, String globalOriginGroup) {
		for (StreamInfo streamInfo : streamInfoList) {
			if (streamInfo.getNodeGroup().equals(globalOriginGroup)) {
				StreamInfo si = new StreamInfo();

				si.setVideoEnabled(streamInfo.isVideoEnabled());
				si.setHeight(streamInfo.getVideoHeight());
				si.setWidth(streamInfo.getVideoWidth());
				si.setVideoBitrate(streamInfo.getVideoBitrate());

				si.setAudioEnabled(streamInfo.isAudioEnabled());
				si.setAudioBitrate(streamInfo.getAudioBitrate());

				si.setVideoRTimebase(streamInfo.getVideoRTimebase());
				si.setAudioRTimebase(streamInfo.getAudioRTimebase());
				si.setVideoCodec(streamInfo.getVideoCodec());
				// The saved copy uses the caller's stream id, while the adaptor registration below
				// uses the id from the source entry.
				si.setStreamId(streamId);
				// set data channel enabled or disabled
				si.setDataChannelEnabled(streamInfo.isDataChannelEnabled());

				si.setHost(serverSettings.getHostAddress());
				si.setOriginPort(serverSettings.getOriginServerPort());
				si.setNodeGroup(serverSettings.getNodeGroup());

				datastore.saveStreamInfo(si);
				TcpCluster tcpCluster = (TcpCluster) getAppContext().getBean("tomcat.cluster");

				OriginServer originServer = new OriginServer(si, tcpCluster.getOriginServerEndpoint(), 
						appSettings.getAppName(), appSettings.getClusterCommunicationKey());

				originServer.setDataChannelEnabled(si.isDataChannelEnabled());
				// A data channel router is set on the origin server only when the source stream
				// has data channels enabled.
				if (si.isDataChannelEnabled()) {
					originServer.setDataChannelRouter(getApplicationAdaptor().getDataChannelRouter());
				}
				originServer.start();

				boolean result = webRTCAdaptor.registerWebRTCClient(streamInfo.getStreamId(), originServer, streamInfo.getVideoHeight(),
						streamInfo.getVideoCodec());

				// A failed registration is logged, and the origin server started above is left
				// running.
				if (result) {
					logger.info("Local origin is registered to WebRTCAdaptor  for streamId:{} height:{} codec:{}", streamInfo.getStreamId(), streamInfo.getVideoHeight(), streamInfo.getVideoCodec());
				}
				else {
					logger.warn("Local origin cannot be registered to WebRTCAdaptor for streamId:{} height:{} codec:{}", streamInfo.getStreamId(), streamInfo.getVideoHeight(), streamInfo.getVideoCodec());

				}
			}	
		}
	}

	//add the WebRTC client to the session's list, replacing the one with the same stream id
	public void putWebRTCClientMap(String sessionId, WebRTCClient webRTCClient) {
		// A replaced client is only taken out of the queue; this method does not stop it. At most
		// one entry with the same stream id is removed, because the loop breaks after the first
		// match.
		Map<String, Queue<IWebRTCClient>> webRTCClientsMap = applicationAdaptor.getWebRTCClientsMap();
		Queue<IWebRTCClient> list = webRTCClientsMap.get(sessionId);
		if(list == null) { 
			list = new ConcurrentLinkedQueue<>();
		} 
		else {
			Iterator<IWebRTCClient> iterator = list.iterator();
			while (iterator.hasNext()) {

				IWebRTCClient existingWebRTCClient = iterator.next();

				if (existingWebRTCClient.getStreamId().equals(webRTCClient.getStreamId())) {					
					iterator.remove();
					break;
				}
			}
		}
		list.add(webRTCClient);
		// The queue is put back into the map even when it was already there, which is a no-op for
		// an existing entry.
		webRTCClientsMap.put(sessionId, list);
	}

	/**
	 * Lists the local stream variants. When there are none and the cluster is on, it uses the
	 * datastore's stream info instead. The fallback is taken only for null, not for an empty list.
	 */
	private void processGetStreamInfoCommand(String streamId) {
		List<IStreamInfo> streamOptions = getWebRTCAdaptor().getStreamInfo(streamId);
		if (streamOptions == null && isClusterMode()) 
		{
			List<? extends IStreamInfo> streamInfoList = getDatastore().getStreamInfoList(streamId);
			streamOptions = (List<IStreamInfo>) streamInfoList;
		}

		if (streamOptions != null && !streamOptions.isEmpty()) {	
			JSONObject jsonResponse = new JSONObject();
			jsonResponse.put("command", "streamInformation");
			jsonResponse.put("streamId", streamId);

			JSONArray jsonArray = new JSONArray();

			for (IStreamInfo iStreamInfo : streamOptions) {
				JSONObject streamJSON = new JSONObject();

				streamJSON.put("streamWidth", iStreamInfo.getVideoWidth());
				streamJSON.put("streamHeight", iStreamInfo.getVideoHeight());
				streamJSON.put("videoBitrate", iStreamInfo.getVideoBitrate());
				streamJSON.put("audioBitrate", iStreamInfo.getAudioBitrate());
				// Every variant must report a video codec, since toString is called on it.
				streamJSON.put("videoCodec", iStreamInfo.getVideoCodec().toString());

				jsonArray.add(streamJSON);
			}

			jsonResponse.put("streamInfo", jsonArray);
			sendMessage(jsonResponse, session);
		} 
		else {		
			// An empty or absent list gives a not-found reply.
			sendNotFoundJSON(streamId, session);
		}
	}


	/**
	 * Replies even for an unknown stream; the broadcast field is then left out.
	 */
	private void processGetBroadcastCommand(String streamId) {

		Broadcast broadcast = getDatastore().get(streamId);
		JSONObject jsonResponse = new JSONObject();
		jsonResponse.put("command", "notification");
		jsonResponse.put("definition", "broadcastObject");
		jsonResponse.put("streamId", streamId);

		synchronized (this) {
			if(broadcast != null) {
				String broadcastJson = gson.toJson(broadcast);
				jsonResponse.put("broadcast", broadcastJson);
			}
		}
		sendMessage(jsonResponse, session);
	}

	/**
	 * Applies to the first player of this session whose stream id matches. That player's
	 * forceStreamQuality result decides success, and with no match the result stays false, so the
	 * client gets RESOLUTION_CANNOT_BE_SET.
	 */
	private void processSetStreamResolutionCommand(String streamId, String subtrackId, int streamHeight) 
	{
		logger.info("Force/set stream resolution for streamId:{} subtrackId:{} and height:{}", streamId, subtrackId,streamHeight);

		Map<String, Queue<IWebRTCClient>> webRTCClientsMap = applicationAdaptor.getWebRTCClientsMap();
		Queue<IWebRTCClient> webRTCClientList = webRTCClientsMap.get(sessionId);	

		boolean result = false;
		if (webRTCClientList != null) {
			for (IWebRTCClient webRTCClient: webRTCClientList) 
			{
				if(webRTCClient.getStreamId().equals(streamId)) 
				{	
					result = webRTCClient.forceStreamQuality(streamHeight, subtrackId);	
					break;
				}
			}
		}

		if (!result) {
			logger.info("Send info to the user that resolution cannot be forced to set error for"
					+ " streamId:{} subtrackId:{} and height:{}", streamId, subtrackId,streamHeight);

			sendResolutionCannotBeSet(streamId, subtrackId, streamHeight, session);
		}
	}

	/**
	 * Sends the information of the streams in the room
	 * @param roomId
	 * @param streamId
	 */
	void processGetRoomInfoCommand(String roomId, String streamId) {

		// The room's stream map is built with the caller's stream id, and a null or empty map is
		// reported as the room not being active.
		Map<String, String> streamDetailsMap = RestServiceBase.getRoomInfoFromConference(getDatastore().get(roomId), streamId, getDatastore());

		if(streamDetailsMap == null || streamDetailsMap.isEmpty()) {
			logger.warn("There is no room or there is no active stream in the room with id:{}", roomId);
			sendRoomNotActiveInformation(roomId);
		}
		else {
			sendRoomInformation(streamDetailsMap, roomId);
		}
	}

	/**
	 * Check if given parameters are ok to publish
	 * It checks the token service and, if configured, the publish webhook
	 * 
	 * @param applicationAdaptor
	 * @param subscriberId
	 * @param streamId
	 * @param subscriberCodeText
	 * @param tokenId
	 * @param sessionId
	 * @param metaData
	 * @param mainTrackId
	 * @param publishParameters extra parameters sent to the webhook, can be null
	 * @return true if publishing is OK
	 */
	public static boolean isAllowedToPublish(MelteDorApplicationAdapter applicationAdaptor, String subscriberId,
			String streamId, String subscriberCodeText, String tokenId, String sessionId, String metaData, String mainTrackId, Map<String, String> publishParameters) 
	{
		// Runs in two stages. First the token service must allow the stream, or, failing that, its
		// main track. Then, when a publish webhook URL is set, the webhook's answer is final.
		// Example: a token valid for room r1 but not for subtrack s still allows s to publish with
		// mainTrackId r1.
		AppSettings appSettings = applicationAdaptor.getAppSettings();
		IScope scope = applicationAdaptor.getScope();
				

		TokenService tokenService = (TokenService) applicationAdaptor.getContext().getBean(ITokenService.BeanName.TOKEN_SERVICE.toString());
		
		Map<String, String> queryParams = new HashMap<>();
		queryParams.put("subscriberId", subscriberId);
		queryParams.put("subscriberCode", subscriberCodeText);
		queryParams.put("SESSION_ID", sessionId);
		// SKIP_CACHED_TOKENS is passed as "true", so the token service is asked to bypass its
		// cache for this check.
		queryParams.put("SKIP_CACHED_TOKENS", "true");
		
		boolean result = tokenService.isPublishAllowed(scope, streamId, "live", queryParams, metaData, tokenId, subscriberId, subscriberCodeText);
		if  (!result) {
			// A blank main track id means there is no fallback, and the first refusal is final.
			if (StringUtils.isBlank(mainTrackId) || !tokenService.isPublishAllowed(scope, mainTrackId, "live", queryParams, metaData, tokenId, subscriberId, subscriberCodeText)) {
				return false;
			}
		}
		
		String publishWebhookAuthURL = appSettings.getWebhookAuthenticateURL();

		if (publishWebhookAuthURL != null && !publishWebhookAuthURL.isEmpty()) {
			
			// The webhook parameters start from the stream id, and the caller's extra parameters
			// may overwrite it because putAll runs afterwards.
			Map<String, String> params = new HashMap<>();
			params.put("streamId", streamId);
			
			if (publishParameters != null) {
				params.putAll(publishParameters);
			}

			AcceptOnlyStreamsWithWebhook securityHandler = (AcceptOnlyStreamsWithWebhook)scope.getContext().getBean("acceptOnlyStreamsWithWebhook");
			boolean allowed = securityHandler.isPublishAllowed(scope, streamId, "live", params, 
					metaData,tokenId,subscriberId, subscriberCodeText);
			

			logger.info("Is publish allowed through Webhook Authentication: {}", allowed);
			return allowed;
		}

		// No webhook configured, so the token service verdict alone decides.
		return true;
	}


	/**
	 * Checks, in order: resources, enabled codecs, blocked subscriber, publish permission, a
	 * cached publisher that can be restored, an existing publisher on this session, the main
	 * track, and the broadcast's status and dates. It then saves or updates the broadcast,
	 * creates, registers and starts an encoder adaptor, and links it to this session's player. It
	 * returns the adaptor, or null after sending an error.
	 */
	public WebRTCEncoderAdaptor processPublishCommand(PublishParameters publishParams) 
	{
		String streamId = publishParams.getStreamId();
		boolean enableVideo = publishParams.isEnableVideo();
		boolean enableAudio = publishParams.isEnableAudio();
		String tokenId = publishParams.getToken();
		String subscriberId = publishParams.getSubscriberId();
		String subscriberCodeText = publishParams.getSubscriberCode();
		String streamName = publishParams.getStreamName();
		String metaData = publishParams.getMetaData();
		String linkedSessionForSignaling = publishParams.getLinkedSessionForSignaling();
		String role = publishParams.getRole();
		if(StringUtils.isBlank(role)) {
			role = "default";
		}

		// Resource shortage closes the socket, as it does in processPlayCommand.
		if (!getStatsCollector().enoughResource()) {
			sendHighResourceUsage(session);
			logger.warn("Sending high resource usage for publishing stream:{}. Stream is not accepted", streamId);
			closeSession(session, CloseReason.CloseCodes.TRY_AGAIN_LATER, HIGH_USAGE_EXPLANATION);
			return null;
		}

		String mainTrackId = publishParams.getMainTrack();

		// Falls back to the room stored by joinRoom, so clients that joined a room can publish
		// without repeating mainTrack.
		if (StringUtils.isBlank(mainTrackId) && session != null) {
			mainTrackId = (String) session.getUserProperties().get(MAINTRACK_ID);
		}

		List<VideoCodecInfo> enabledCodecList = VirtualVideoEncoderFactory.getEnabledCodecList(appSettings);
		if(enabledCodecList.isEmpty()) {
			sendNoCodecEnabled(streamId, session);
			return null;
		}


		// A subscriber blocked on the stream or on its main track is refused.
		if (MelteDorApplicationAdapter.isSubscriberBlocked(getDatastore(), streamId, subscriberId, "publish") 
				|| MelteDorApplicationAdapter.isSubscriberBlocked(getDatastore(), mainTrackId, subscriberId, "publish")) {
			sendBlockedUserError(streamId, tokenId, session);
			return null;
		}

		if (!isAllowedToPublish(applicationAdaptor, subscriberId, streamId, subscriberCodeText, tokenId, sessionId, metaData, mainTrackId, null)) {
			sendUnauthorizedError(streamId, tokenId, session);
			return null;
		}

		// A publisher from the to-be-stopped cache is restored when it is still recording: it is
		// bound to this session and this handler and started again, without creating a new
		// broadcast. If it is not recording, it is finished as stopped and a new publish goes
		// ahead below.
		if (applicationAdaptor.getPublisherListToBeStopped().containsKey(streamId)) 
		{
			logger.info("There is a publisher in the cache to restore for stream: {} "
					+ "coming request video enabled:{} audio enabled:{}", streamId, enableVideo, enableAudio);
			WebRTCEncoderAdaptor encoderAdaptor = applicationAdaptor.getPublisherListToBeStopped().get(streamId);
			encoderAdaptor.setRestored(true);
			if (encoderAdaptor.isRecording()) 
			{
				applicationAdaptor.getPublisherAdaptorList().put(sessionId, encoderAdaptor);
				encoderAdaptor.getInfoListener().setWebsocketHandler(this);
				encoderAdaptor.start();
				WebRTCClient webRTCClient = checkAndSetSelfTrackId(streamId, sessionId);
				
				if(webRTCClient != null) {
					encoderAdaptor.setPlayerClient(webRTCClient);
				}

				return encoderAdaptor;
			}
			else 
			{
				logger.warn("Publisher is in the cache but it's not restored because its not in recording state for streamId:{} mainTrackId:{} hashcode:{}", streamId, mainTrackId,encoderAdaptor);
				encoderAdaptor.cancelShutdownCompletelyTimer();
				encoderAdaptor.getInfoListener().streamingStopped(mainTrackId, Arrays.asList(streamId));
			}
		} 

		// A session may have one publisher, so a second publish on the same socket gets
		// already_publishing.
		WebRTCEncoderAdaptor tmpAdaptor = applicationAdaptor.getPublisherAdaptorList().get(sessionId);
		if (tmpAdaptor != null) {
			logger.warn("It's already publishing for streamId:{}", streamId);
			sendAlreadyPublishing(streamId, session);
			return null;
		}

		//get the broadcast object here
		Broadcast broadcast = getDatastore().get(streamId);

		// Runs before the broadcast is touched, so a full or expired room refuses the publish
		// without changing the subtrack's record.
		Result result = handleMainTrack(mainTrackId, streamId, broadcast);
		if (!result.isSuccess()) {
			logger.error("Main track:{} operation failed for stream:{} session:{}", mainTrackId, streamId, sessionId);
			sendMainTrackError(streamId, mainTrackId, result.getMessage(), session);
			return null;
		}

		List<EncoderSettings> broadcastEncoderSettingsList = null;
		List<Endpoint> endpointList = null;

		if (broadcast != null) {
			// A live broadcast whose origin node is still alive, or one outside its planned window
			// while not in a room, stops the publish; the helper sends the error.
			if (!isStreamStatusAndDateValid(broadcast, mainTrackId, streamId, sessionId)) {
				logger.error("Stream status or date is not valid for stream:{} session:{}", streamId, sessionId);
				return null;
			}
			// The existing broadcast moves to "preparing" with the new name, main track, metadata,
			// role and update time. Its encoder settings and RTMP endpoints, read from the stored
			// object, configure the adaptor.
			long now = System.currentTimeMillis();
			BroadcastUpdate updateBroadcast = new BroadcastUpdate();	
			updateBroadcast.setStatus("preparing");
			updateBroadcast.setName(streamName);
			updateBroadcast.setMainTrackStreamId(mainTrackId);
			updateBroadcast.setMetaData(metaData);
			updateBroadcast.setRole(role);
			updateBroadcast.setUpdateTime(now);

			getDatastore().updateBroadcastFields(streamId, updateBroadcast);
			broadcastEncoderSettingsList = broadcast.getEncoderSettingsList();
			endpointList = broadcast.getEndPointList();
		}
		else {
			// An unknown stream is refused when registration is required; otherwise it is saved as
			// "preparing", and a failed save is logged while publishing goes on.
			if (appSettings.isAcceptOnlyStreamsInDataStore()) {
				sendNoAllowUnRegisteredStream(streamId, session);
				return null;
			}
			Broadcast saveBroadcast = MelteDorApplicationAdapter.saveUndefinedBroadcast(streamId, streamName, getApplicationAdaptor(), "preparing", 0, null, mainTrackId, metaData, role);
			
			logIfNotSaved(streamId, saveBroadcast);
		}

		logger.info("WebRTC publish is starting enable audio {} enable video {} for stream:{} and mainTrack:{} to session:{}", enableAudio, enableVideo, streamId, mainTrackId, sessionId);
		if (session != null) {
			// This name is also read by signallingDisconnected, but that method acts only for
			// sessions flagged as signalling connections.
			session.getUserProperties().put("ATTR_STREAM_NAME", streamId);
		}

		// getNewWebRTCEncoderAdaptor chooses a forwarder or an encoder adaptor depending on
		// whether any encoder settings exist.
		WebRTCEncoderAdaptor encoderAdaptor = getNewWebRTCEncoderAdaptor(broadcastEncoderSettingsList);
		encoderAdaptor.setLinkedSessionForSignaling(linkedSessionForSignaling);

		encoderAdaptor.setReplaceCandidateAddressWithServerAddress(appSettings.isReplaceCandidateAddrWithServerAddr());
		encoderAdaptor.setServerAddress(serverSettings.getServerName());

		encoderAdaptor.setVertx(getVertx());
		encoderAdaptor.setWebRTCAdaptor(getWebRTCAdaptor());
		encoderAdaptor.setDataStore(getDatastore());
		encoderAdaptor.setDataChannelRouter(applicationAdaptor.getDataChannelRouter());
		encoderAdaptor.setUserAgent(userAgent);
		encoderAdaptor.setMainTrackId(mainTrackId);
		encoderAdaptor.setRtmpEndpointList(endpointList);
		encoderAdaptor.setTrackEnable(enableVideo, enableAudio);

		// Registering under the session id lets takeConfiguration and takeCandidate find this
		// publisher, and it makes the already-publishing check above refuse a second publish.
		applicationAdaptor.getPublisherAdaptorList().put(sessionId, encoderAdaptor);
		encoderAdaptor.setWebRTCVertx(webRTCVertx);

		WebRTCPublishStreamInfoListener infoListener = new WebRTCPublishStreamInfoListener(getDatastore(),
				this, 
				mainTrackId, 
				serverSettings);

		infoListener.setSubscriberId(subscriberId);

		encoderAdaptor.setInfoListener(infoListener);

		// init comes before start, and the player link is set after start.
		encoderAdaptor.init(applicationAdaptor.getScope(), streamId, false);
		encoderAdaptor.start();
		
		WebRTCClient webRTCClient = checkAndSetSelfTrackId(streamId, sessionId);
		if(webRTCClient != null) {
			encoderAdaptor.setPlayerClient(webRTCClient);
		}
		
		return encoderAdaptor;
	}
	
	/**
	 * If this session already has a player, the published stream becomes that player's self track.
	 * The first player in the queue is used and returned, otherwise null.
	 */
	public WebRTCClient checkAndSetSelfTrackId(String streamId, String sessionId) {
		
		Map<String, Queue<IWebRTCClient>> webRTCClientsMap = applicationAdaptor.getWebRTCClientsMap();
		Queue<IWebRTCClient> webRTCClientList = webRTCClientsMap.get(sessionId);
		
		if(webRTCClientList != null && !webRTCClientList.isEmpty()) {
			//set the self track id if a player exists in the same connection
			WebRTCClient webRTCClient = (WebRTCClient)webRTCClientList.peek();
			webRTCClient.setSelfTrackId(streamId);
			logger.info("Self track id is set to {} for session {}", streamId, sessionId);
			return webRTCClient;
		}
		
		return null;
	}

	private boolean isStreamStatusAndDateValid(Broadcast broadcast, String roomId, String streamId, String sessionId) {
		// A stream counts as in use when it is live and its recorded origin instance still
		// answers. A broadcast stuck in a live status from a dead node can therefore be published
		// again.
		if (MelteDorApplicationAdapter.isStreaming(broadcast.getStatus()) && MelteDorApplicationAdapter.isInstanceAlive(broadcast.getOriginAdress(), serverSettings.getHostAddress(), 
				serverSettings.getDefaultHttpPort(), getApplicationAdaptor().getScope().getName())) {
			logger.error("Sending stream id in use error for stream:{} session:{}", streamId, sessionId);
			sendStreamIdInUse(streamId, session);
			return false;
		}

		// The planned window applies to streams published outside a room, since a non-null room id
		// skips it.
		if (!isValidStreamDate(broadcast) && roomId == null) {
			sendStreamTimeError(streamId, session);
			return false;
		}
		return true;
	}


	/**
	 * A null main track succeeds with an empty message. Otherwise, under the shared lock: a
	 * missing main track is created; an existing one in its time window gets the subtrack limit
	 * check and, if that passes, is marked broadcasting; an expired one fails with
	 * room_not_active_or_expired.
	 */
	public Result handleMainTrack(String mainTrackId, String streamId, Broadcast subtrack) {
		boolean success = true;
		String message = "";
		if (mainTrackId != null) {
			synchronized (lock) {
				Broadcast mainBroadcast = getDatastore().get(mainTrackId);
				if (mainBroadcast == null) {
					success = createMainTrack(mainTrackId, streamId);
					if (!success) {
						message = "mainTrackDBOperationFailed";
					}
				} 
				else if (verifyMainTrackStartEndTime(mainBroadcast)) {
					if (addSubtrackToMainTrack(mainTrackId, streamId, mainBroadcast, subtrack)) {
						updateMainTrackState(mainTrackId, streamId, mainBroadcast);
					} 
					else {
						success = false;
						message = "mainTrackDBOperationFailed";
					}
				} 
				else {
					success = false;
					message = "room_not_active_or_expired";
				}
			}
		}
		return new Result(success, message);
	}

	/**
	 * Each bound is enforced on its own and ignored when zero, and both comparisons are strict.
	 * Example: start 100, end 0 and now 150 give true; start 150 with now 150 gives false.
	 */
	public boolean verifyMainTrackStartEndTime (Broadcast mainBroadcast) {
		long now = Instant.now().getEpochSecond();
		return (mainBroadcast.getPlannedStartDate() == 0 || mainBroadcast.getPlannedStartDate() < now) 
				&& (mainBroadcast.getPlannedEndDate() == 0 || mainBroadcast.getPlannedEndDate() > now);
	}

	private boolean createMainTrack(String mainTrackId, String streamId) {
		// If main track is not saved to the datastore yet, create it
		if (appSettings.isAcceptOnlyStreamsInDataStore()) {
			// Refused when registration is required, because the main track would have to be
			// created here.
			sendNoAllowUnRegisteredStream(streamId, mainTrackId, session);
			return false;
		}
		// After a successful save the application adaptor is told that the main track has its
		// first active subtrack.
		Broadcast mainBroadcast = MelteDorApplicationAdapter.saveMainBroadcast(streamId, mainTrackId, getDatastore());
		if (mainBroadcast != null) {
			getApplicationAdaptor().notifyFirstActiveSubtrackInMainTrack(mainBroadcast, streamId);
		} else {
			logger.error("Main track:{} cannot be saved to data store for stream:{}", mainTrackId, streamId);
		}
		return mainBroadcast != null;
	}

	private void updateMainTrackState(String mainTrackId, String streamId, Broadcast mainBroadcast) {
		// If main track is not started yet (not broadcasting), then set it
		if (!"broadcasting".equals(mainBroadcast.getStatus())) {
			// The in-memory copy is updated too, so the notification below sees "broadcasting".
			// The stored record is also marked virtual.
			mainBroadcast.setStatus("broadcasting");
			BroadcastUpdate mainBroadcastUpdate = new BroadcastUpdate();
			mainBroadcastUpdate.setStatus("broadcasting");
			mainBroadcastUpdate.setVirtual(true);
			getDatastore().updateBroadcastFields(mainTrackId, mainBroadcastUpdate);

			// Notify about the first active subtrack in the main track
			getApplicationAdaptor().notifyFirstActiveSubtrackInMainTrack(mainBroadcast, streamId);

		}
	}

	/**
	 * Only the subtrack limit is checked, and sendMaxTrackCountError reports a full room.
	 */
	private boolean addSubtrackToMainTrack(String mainTrackId, String streamId, Broadcast mainBroadcast, Broadcast subtrack) {
		if (isSubtrackLimitReached(mainBroadcast)) {
			sendMaxTrackCountError(streamId, mainTrackId, session);
			return false;
		}
		return true;
	}

	private void logIfNotSaved(String streamId, Broadcast saveBroadcast) {
		if (saveBroadcast == null) {
			logger.error("Not saved zombi stream {} to data store", streamId);
		}
	}

	private boolean isSubtrackLimitReached(Broadcast mainBroadcast) {
		// If there is an available subtracks place, then can add subtracks
		int subtrackLimit = mainBroadcast.getSubtracksLimit();
		// -1 means unlimited. Example: limit 3 with 3 active subtracks is reached, so a fourth
		// publisher is refused; with 2 active it can join.
		return subtrackLimit != -1 && getDatastore().getActiveSubtracksCount(mainBroadcast.getStreamId(), null) >= subtrackLimit;
	}


	private void sendNoCodecEnabled(String streamId, Session session) {
		JSONObject jsonResponse = new JSONObject();
		jsonResponse.put("command", "error");
		jsonResponse.put("definition", "no_codec_enabled_in_the_server");
		jsonResponse.put("streamId", streamId);
		sendMessage(jsonResponse, session);
	}

	/**
	 * A forwarder is used when neither the app nor the broadcast defines encoder settings;
	 * otherwise an encoder adaptor. App settings take precedence: with app settings present,
	 * broadcast settings are not checked here.
	 */
	public WebRTCEncoderAdaptor getNewWebRTCEncoderAdaptor(List<EncoderSettings> broadcastEncoderSettings) {
		WebRTCEncoderAdaptor webRTCEncoderAdaptor = null;
		List<EncoderSettings> adaptiveResolutionList = appSettings.getEncoderSettings();
		if (adaptiveResolutionList == null || adaptiveResolutionList.isEmpty()) {
			if (broadcastEncoderSettings == null || broadcastEncoderSettings.isEmpty()) {

				webRTCEncoderAdaptor = new WebRTCVideoForwarder(null, applicationAdaptor.getCluster(), 
						appSettings, serverSettings.getWebRTCLogLevel());
			}
			else {
				webRTCEncoderAdaptor = new WebRTCEncoderAdaptor(null, applicationAdaptor.getCluster(), serverSettings.getWebRTCLogLevel());
			}
		}
		else {
			webRTCEncoderAdaptor = new WebRTCEncoderAdaptor(null, applicationAdaptor.getCluster(), serverSettings.getWebRTCLogLevel());	
		}
		return webRTCEncoderAdaptor;

	}

	/**
	 * Sent by addSubtrackToMainTrack when the main track's subtrack limit is reached.
	 */
	public void sendMaxTrackCountError(String streamId, String mainTrackId, Session session) {
		JSONObject jsonResponse = new JSONObject();
		jsonResponse.put("command", "error");
		jsonResponse.put("definition", "main_track_has_max_subtrack_count__not_allowed_to_add_more_subtracks");
		jsonResponse.put("streamId", streamId);
		jsonResponse.put("mainTrack", mainTrackId);
		sendMessage(jsonResponse, session);
	}

	public void sendNoAllowUnRegisteredStream(String streamId, String mainTrackId, Session session) {
		JSONObject jsonResponse = new JSONObject();
		jsonResponse.put("command", "error");
		jsonResponse.put("definition", "not_allowed_unregistered_streams");
		jsonResponse.put("streamId", streamId);
		// The main track field is added only when known, so the two-argument overload gives a
		// reply without it.
		if (mainTrackId != null ) {
			jsonResponse.put("mainTrack", mainTrackId);
		}
		sendMessage(jsonResponse, session);
	}

	public void sendNoAllowUnRegisteredStream(String streamId, Session session) {
		sendNoAllowUnRegisteredStream(streamId, null, session);
	}


	/**
	 * Acts only for sessions that processSignallingJoin flagged. The closing session leaves the
	 * stream's list, and the other peers get a stop command but stay in the list. The stream key
	 * is removed when the list becomes empty.
	 */
	public void signallingDisconnected(Session session) {
		Boolean isSignallingConnection = (Boolean)session.getUserProperties().get("ATTR_SIGNALLING_CONNECTION");
		String streamId = (String) session.getUserProperties().get("ATTR_STREAM_NAME");
		if (isSignallingConnection != null && isSignallingConnection && streamId != null) {

			Map<String, List<Session>> signallingConnections = applicationAdaptor.getSignallingConnections();
			List<Session> list = signallingConnections.get(streamId);
			if (list != null) {
				Iterator<Session> iterator =  list.iterator();

				while (iterator.hasNext()) {
					Session webSocketSession = iterator.next();

					if (webSocketSession.getId().equals(sessionId)) {
						iterator.remove();
					}
					else {
						sendStopCommandJSON(streamId, webSocketSession);
					}
				}

				// Becomes empty only when the closing session was the last one, since other peers
				// are kept.
				if (list.isEmpty()) {
					logger.info("Removing {} from signalling connections", streamId);
					signallingConnections.remove(streamId);
				}
			}
		}
	}

	/**
	 * Stops the WebRTC clients and the publisher of this session and leaves the main track if it's given
	 * @param shutdownCompletely passed to the publisher's stop
	 */
	public void processStopEverything(Session session, String mainTrackId, boolean shutdownCompletely, String streamId) {
		logger.debug("Stop command received in session {}", sessionId);
		// Every player of this session is stopped, whatever the stream id, and passing null as the
		// stream id stops the publisher whatever stream it has.
		deleteWebrtcClients();
		stopPublisherOperations(null, shutdownCompletely);
		if (mainTrackId != null) {
			// Room cleanup runs after the media stops: the subtrack is removed from the main
			// track, the application adaptor is told, and the client is notified.
			RestServiceBase.removeSubTrack(mainTrackId, streamId, getDatastore());
			applicationAdaptor.leftTheRoom(mainTrackId, streamId);
			sendLeftFromRoomMessage(session, mainTrackId);

			if(StringUtils.isNotBlank(streamId)) {
				// A zombi subtrack broadcast, such as one saved on the fly by joinRoom or publish,
				// is deleted. A failed delete is logged.
				Broadcast broadcast = getDatastore().get(streamId);
				if(broadcast != null && broadcast.isZombi()) {
					boolean delete = getDatastore().delete(streamId);
					if(!delete) {
						logger.warn("Stream is not deleted from data store for streamId:{}", streamId);
					}
				}
			}
			// The room itself is deleted when it is a zombi with no active subtracks left.
			deleteConferenceRoom(mainTrackId);
		}
	}

	/**
	 * Stops each player before removing it from the queue, then drops the session key when the
	 * queue is empty.
	 */
	private void deleteWebrtcClients() {
		Map<String, Queue<IWebRTCClient>> webRTCClientsMap = applicationAdaptor.getWebRTCClientsMap();
		Queue<IWebRTCClient> webRTCClientList = webRTCClientsMap.get(sessionId);
		if (webRTCClientList != null) {
			Iterator<IWebRTCClient> iterator = webRTCClientList.iterator();
			while (iterator.hasNext()) {
				WebRTCClient webRTCClient = (WebRTCClient)iterator.next();
				webRTCClient.stop();
				iterator.remove();
			}
			if (webRTCClientList.isEmpty()) {
				webRTCClientsMap.remove(sessionId);
			}
		}
	}

	/**
	 * Rooms created on the fly are zombis and are deleted when empty; rooms registered in the
	 * datastore are kept.
	 */
	private void deleteConferenceRoom(String roomId) {
		Broadcast conferenceRoom = getDatastore().get(roomId);
		if (conferenceRoom != null && getDatastore().getActiveSubtracksCount(roomId, null) == 0) {
			if (conferenceRoom.isZombi()) {
				logger.info("Conference room:{} is being deleted because it's zombi and and not subtracks", roomId);
				getDatastore().delete(roomId);
			}
		} else if (conferenceRoom != null) {
			logger.info("Conferece room is not deleted. Conferece room:({}) and is not empty", roomId);
		}
	}


	/**
	 * A null stream id stops the session's publisher whatever it publishes. A non-null id stops it
	 * when the ids match. The session entry is removed after stop.
	 */
	public void stopPublisherOperations(String streamId, boolean shutdownCompletely) {
		Map<String, WebRTCEncoderAdaptor> publisherAdaptorList = applicationAdaptor.getPublisherAdaptorList();
		WebRTCEncoderAdaptor webRTCEncoderAdaptor = publisherAdaptorList.get(sessionId);
		logger.debug("webrtc encoder adaptor is {} for session {}", webRTCEncoderAdaptor != null ? webRTCEncoderAdaptor.hashCode() : "null", sessionId);
		if (webRTCEncoderAdaptor != null) {
			if (streamId == null || streamId.equals(webRTCEncoderAdaptor.getStreamId())) {
				webRTCEncoderAdaptor.stop(shutdownCompletely);
				logger.info("WebRTC Encoder adaptor stop stream Id {} for session {}", webRTCEncoderAdaptor.getStreamId(), sessionId);
				removePublisherFromSessionAdaptorList(sessionId);
			}
		}
	}

	/**
	 * Stops and removes this session's players for the stream, then stops the publisher with
	 * shutdownCompletely=true if it publishes that stream.
	 */
	public void processStopCommand(String streamId) {
		logger.trace("Stop command received for {} in session {}", streamId, sessionId);
		stopWebRTCClients(sessionId, streamId);
		removeWebRTCClientFromSessionMap(sessionId, streamId);
		stopPublisherOperations(streamId, true);
	}

	/**
	 * Stops matching players but leaves them in the queue; removeWebRTCClientFromSessionMap
	 * removes them afterwards.
	 */
	public void stopWebRTCClients(String sessionId, String streamId) {
		Queue<IWebRTCClient> webRTCClients = applicationAdaptor.getWebRTCClientsMap().get(sessionId);
		if(webRTCClients != null) {
			Iterator<IWebRTCClient> iterator = webRTCClients.iterator();
			while (iterator.hasNext()) {
				WebRTCClient webRTCClient = (WebRTCClient)iterator.next();
				if (webRTCClient.getStreamId().equals(streamId)) {
					webRTCClient.stop();
				}
			}
		}
	}

	/**
	 * Removes every player of the session with the given stream id and drops the session key when
	 * none are left.
	 */
	public void removeWebRTCClientFromSessionMap(String sessionId, String streamId) {
		Map<String, Queue<IWebRTCClient>> webRTCClientsMap = applicationAdaptor.getWebRTCClientsMap();
		Queue<IWebRTCClient> webRTCClients = applicationAdaptor.getWebRTCClientsMap().get(sessionId);
		if(webRTCClients != null) 
		{
			Iterator<IWebRTCClient> iterator = webRTCClients.iterator();
			while (iterator.hasNext()) {
				WebRTCClient webRTCClient = (WebRTCClient)iterator.next();
				if (webRTCClient.getStreamId().equals(streamId)) {
					iterator.remove();
				}
			}
			if (webRTCClients.isEmpty()) {
				webRTCClientsMap.remove(sessionId);
			}
		}
	}

	public void removePublisherFromSessionAdaptorList(String sessionId) {
		applicationAdaptor.getPublisherAdaptorList().remove(sessionId);
	}

	/**
	 * Cache of publishers waiting to be stopped, keyed by stream id. processPublishCommand checks
	 * it first, to restore a publisher when the same stream publishes again.
	 */
	public void addPublisherToBeStopped(String streamId, WebRTCEncoderAdaptor encoderAdaptor) {
		applicationAdaptor.getPublisherListToBeStopped().put(streamId, encoderAdaptor);
	}

	/**
	 * Removal happens when an entry exists; an absent id leaves the cache unchanged.
	 */
	public void removePublisherToBeStopped(String streamId) {
		if(applicationAdaptor.getPublisherListToBeStopped().get(streamId) != null) {
			applicationAdaptor.getPublisherListToBeStopped().remove(streamId);
		}
	}

	/**
	 * In signalling web sockets, there may be more than one sessions
	 * @param streamId
	 */
	public void processSignallingLeave(String streamId) {
		//get the web socket connection
		Map<String, List<Session>> signallingConnections = applicationAdaptor.getSignallingConnections();
		// Every session in the stream's signalling list, this one included, gets a stop command.
		// This session is then removed from the list, while the others stay.
		List<Session> webSocketConnections = signallingConnections.get(streamId);
		if (webSocketConnections != null) {

			Iterator<Session> iterator = webSocketConnections.iterator();
			while (iterator.hasNext()) {
				Session webSocketSession = iterator.next();
				sendStopCommandJSON(streamId, webSocketSession);
				if (webSocketSession.getId().equals(sessionId)) {
					iterator.remove();
				}
			}

			// With the list empty the stream key is dropped, and in cluster mode the P2P record is
			// deleted if this node owns it.
			if (webSocketConnections.isEmpty()) {
				signallingConnections.remove(streamId);
				if(isClusterMode())
				{
					P2PConnection conn = getDatastore().getP2PConnection(streamId);
					if(conn != null && conn.getOriginNode().contentEquals(serverSettings.getHostAddress())) {
						getDatastore().deleteP2PConnection(streamId);
					}
				}

			}

			// The leaver gets a "leaved" notification after the cleanup.
			JSONObject jsonResponseObject = new JSONObject();
			jsonResponseObject.put("command", "notification");
			jsonResponseObject.put("definition", "leaved");

			sendMessage(jsonResponseObject, session);
		}
		else {
			// A leave for a stream without signalling connections gets no_peer_associated_before.
			JSONObject jsonResponse = new JSONObject();
			jsonResponse.put("command", "error");
			jsonResponse.put("definition", "no_peer_associated_before");
			sendMessage(jsonResponse, session);
		}
	}

	public void sendStopCommandJSON(String streamId, Session session) {
		JSONObject jsonResponseObject = new JSONObject();
		jsonResponseObject.put("command", "stop");
		jsonResponseObject.put("streamId", streamId);
		sendMessage(jsonResponseObject, session);
	}

	/**
	 * A candidate can reach up to three targets: this session's publisher, whatever it publishes;
	 * the first player of this session playing streamId; and the other signalling peer of
	 * streamId.
	 */
	public void processTakeCandidateCommand(JSONObject jsonObject, String sessionId, String streamId) {
		String sdpMid = (String)jsonObject.get("id");
		String sdp = (String) jsonObject.get("candidate");
		// "label" is mandatory and becomes the m-line index. A missing "id" becomes "0" for the
		// local objects, while the raw id, possibly null, is relayed to the peer.
		long sdpMLineIndex = (long) jsonObject.get("label");
		String localSdpMid = sdpMid != null ? sdpMid : "0";

		//if it's publishing, pass the candidate to the publisher of this session
		Map<String, WebRTCEncoderAdaptor> publisherAdaptorList = applicationAdaptor.getPublisherAdaptorList();
		WebRTCEncoderAdaptor webRTCEncoderAdaptor = publisherAdaptorList.get(sessionId);
		if (webRTCEncoderAdaptor != null) 
		{
			// A new IceCandidate is built for each receiver instead of one being shared.
			IceCandidate iceCandidate = new IceCandidate(localSdpMid, (int)sdpMLineIndex, sdp);
			webRTCEncoderAdaptor.addIceCandidate(iceCandidate);
		}	

		//pass the candidate to the player of this session for the stream
		Map<String, Queue<IWebRTCClient>> webRTCClientsMap = applicationAdaptor.getWebRTCClientsMap();
		Queue<IWebRTCClient> webRTCClientList = webRTCClientsMap.get(sessionId);
		if (webRTCClientList != null) 
		{
			for (IWebRTCClient webRTCClient : webRTCClientList) 
			{
				if(webRTCClient.getStreamId().equals(streamId)) 
				{	
					IceCandidate iceCandidate = new IceCandidate(localSdpMid, (int)sdpMLineIndex, sdp);
					webRTCClient.addIceCandidate(iceCandidate);
					break;
				}
			}
		}

		Map<String, List<Session>> signallingConnections = applicationAdaptor.getSignallingConnections();
		List<Session> webSocketPeerConnections = signallingConnections.get(streamId);
		if (webSocketPeerConnections != null) 
		{
			// With a signalling list present, a list of any size other than two also makes the
			// sender receive no_peer_associated_before.
			processSignallingTakeCandidate(streamId, webSocketPeerConnections, sdpMLineIndex, sdpMid, sdp);	
		}
	}


	/**
	 * An "offer" (case-insensitive) goes to this session's publisher, and any other type counts as
	 * an answer for the player. The original type string and SDP are relayed to a signalling peer
	 * unchanged.
	 */
	public void processTakeConfigurationCommand(JSONObject jsonObject, String sessionId, String streamId) {
		SessionDescription.Type type;
		String typeString = (String)jsonObject.get("type");
		String sdpDescription = (String)jsonObject.get("sdp");						 				
		if (typeString.equalsIgnoreCase("offer")) {
			type = SessionDescription.Type.OFFER;
		}
		else {
			type = SessionDescription.Type.ANSWER;
		}
		if (type == SessionDescription.Type.OFFER) {
			logger.debug("received type: {} sdp: {}", type, sdpDescription);
			Map<String, WebRTCEncoderAdaptor> publisherAdaptorList = applicationAdaptor.getPublisherAdaptorList();
			WebRTCEncoderAdaptor webRTCEncoderAdaptor = publisherAdaptorList.get(sessionId);
			if (webRTCEncoderAdaptor != null) {
				SessionDescription sdp = new SessionDescription(type, sdpDescription);
				webRTCEncoderAdaptor.setRemoteDescription(sdp);
			}
			else {
				// An offer without a publisher on this session is logged, and the relay below
				// still runs.
				logger.warn("webRTCEncoder adaptor is not found in the session list for stream:{}",streamId);
			}
		}
		else 
		{
			Map<String, Queue<IWebRTCClient>> webRTCClientsMap = applicationAdaptor.getWebRTCClientsMap();
			Queue<IWebRTCClient> webRTCClientList = webRTCClientsMap.get(sessionId);
			if (webRTCClientList != null) {
				for (IWebRTCClient webRTCClient : webRTCClientList) 
				{
					// The first player of this session whose stream id matches gets the answer.
					if(webRTCClient.getStreamId().equals(streamId)) 
					{			
						SessionDescription sdp = new SessionDescription(type, sdpDescription);
						webRTCClient.setRemoteDescription(sdp);
						break;
					}
				}
			}
		}

		//send the configuration to the other peer in signalling mode
		Map<String, List<Session>> signallingConnections = applicationAdaptor.getSignallingConnections();
		List<Session> webSocketPeerConnections = signallingConnections.get(streamId);
		if (webSocketPeerConnections != null) 
		{
			processSignallingTakeConf(streamId, webSocketPeerConnections, typeString, sdpDescription);
		}
	}


	/**
	 * Send created candidate to the other peer
	 * @param streamId
	 * @param webSocketPeerConnections
	 * @param sdpMLineIndex
	 * @param sdpMid
	 * @param sdp
	 */
	public boolean processSignallingTakeCandidate(String streamId, @Nonnull List<Session> webSocketPeerConnections, long sdpMLineIndex, String sdpMid,
			String sdp) {

		// Relays when the stream has exactly two sessions; the candidate goes to the session whose
		// id is not this one. Any other size sends the sender an error, and false is returned.
		boolean result = false;

		if (webSocketPeerConnections.size() == 2) 
		{
			for (Session webSocketSession : webSocketPeerConnections) {
				if (!webSocketSession.getId().equals(sessionId)) {
					//signalling connections targets other websocket
					sendTakeCandidateMessage(sdpMLineIndex, sdpMid, sdp, streamId, webSocketSession, null, "");
					result = true;
				}
			}

		} else {
			JSONObject jsonResponse = new JSONObject();
			jsonResponse.put("command", "error");
			jsonResponse.put("definition", "no_peer_associated_before");
			sendMessage(jsonResponse, session);
		}

		return result;
	}

	/**
	 * Tells a signalling peer to start the offer exchange for the stream.
	 */
	public void sendStartJSON(String streamId, Session session) {
		JSONObject jsonResponse = new JSONObject();
		jsonResponse.put("command", "start");
		jsonResponse.put("streamId", streamId);
		sendMessage(jsonResponse, session);		
	}

	public void sendJoinedNotificationJSON(String streamId, Session session) {
		JSONObject jsonResponse = new JSONObject();
		jsonResponse.put("command", "notification");
		jsonResponse.put("definition", "joined");
		jsonResponse.put("streamId", streamId);
		sendMessage(jsonResponse, session);		
	}

	public void sendNoSpaceForNewPeer(String streamId, Session session) {
		JSONObject jsonResponse = new JSONObject();
		jsonResponse.put("command", "error");
		jsonResponse.put("definition", "NoSpaceForNewPeer");
		jsonResponse.put("streamId", streamId);
		sendMessage(jsonResponse, session);		
	}

	/**
	 * Given to the newcomer in multi-peer mode, together with the id it should use.
	 */
	public void sendTryWithNewId(String streamId, Session session) {
		JSONObject jsonResponse = new JSONObject();
		jsonResponse.put("command", "connectWithNewId");
		jsonResponse.put("streamId", streamId);
		sendMessage(jsonResponse, session);		
	}

	/**
	 * Given to the waiting peer in multi-peer mode, so it opens a second connection under the new
	 * id.
	 */
	public void sendStartNewP2PConnection(String streamId, Session session) {
		JSONObject jsonResponse = new JSONObject();
		jsonResponse.put("command", "startNewP2PConnection");
		jsonResponse.put("streamId", streamId);
		sendMessage(jsonResponse, session);		
	}

	/**
	 * Allows up to two sessions per stream. A session already in the list, in mode "both" and
	 * without multiPeer, is refused as already publishing. In cluster mode the first joiner
	 * records this node as the pair's origin. In multi-peer mode a second joiner is redirected to
	 * a fresh id instead of being added. Returns true when the session was added or redirected.
	 */
	public boolean processSignallingJoin(String streamId, boolean multiPeer, String mode) {
		boolean result = false;
		Map<String, List<Session>> signallingConnections = applicationAdaptor.getSignallingConnections();
		List<Session> webSocketConnections = signallingConnections.get(streamId);
		String sessionMode =  (String)(session.getUserProperties().get("mode"));

		if (webSocketConnections == null) {
			webSocketConnections = new ArrayList<>();
		}
		else if ((webSocketConnections.contains(session) && !multiPeer && sessionMode != null && sessionMode.contentEquals("both"))) {
			logger.info("WebRTC Peer already exists for stream id: {} and session id:{}", streamId, sessionId);
			sendAlreadyPublishing(streamId, session);
			return result;
		}

		if (webSocketConnections.size() < 2) {


			if (isClusterMode()) {
				// The first joiner creates the P2P record with this host; a later joiner on
				// another node only gets a warning logged.
				P2PConnection p2pConn = getDatastore().getP2PConnection(streamId);
				if (p2pConn == null) {
					P2PConnection conn = new P2PConnection(streamId, serverSettings.getHostAddress());
					getDatastore().createP2PConnection(conn);
				}
				else 
				{
					//warn if the pairs landed on different nodes
					if(!p2pConn.getOriginNode().contentEquals(serverSettings.getHostAddress())) {
						logger.warn("Pairs are not in the same server for stream id:{}. Please use server address directly not use load balancer.", 
								streamId);
					}
				}
			}


			if(webSocketConnections.size() == 1 
					&& multiPeer) 
			{
				// The new id is the stream id followed by the current time in milliseconds.
				// Example: stream s at time 123 gives s123. Neither session is added to the list
				// for the original stream.
				String newId = streamId + System.currentTimeMillis();
				Session masterSession = webSocketConnections.get(0);
				sendStartNewP2PConnection(newId, masterSession);
				sendTryWithNewId(newId, session);
				return true;
			}


			// These properties mark the session for signallingDisconnected and record its mode for
			// choosing the starter.
			session.getUserProperties().put("ATTR_STREAM_NAME", streamId);
			session.getUserProperties().put("ATTR_SIGNALLING_CONNECTION", true);
			session.getUserProperties().put("mode", mode);

			webSocketConnections.add(session);
			signallingConnections.put(streamId, webSocketConnections);

			sendJoinedNotificationJSON(streamId, session);
			// When the pair is complete, start goes to the first session in list order whose mode
			// is set and is not "play". Example: A joined with "play" and B with "both", so B gets
			// start.
			if(webSocketConnections.size() == 2) 
			{
				//send start command to the first peer that is not in play only mode
				for (Session webSocketSession : webSocketConnections) {

					sessionMode =  (String)(webSocketSession.getUserProperties().get("mode"));
					if(sessionMode != null && !sessionMode.contentEquals("play")) {
						sendStartJSON(streamId, webSocketSession);
						break;
					}
				}
			}
			result = true;
		}
		else {
			// A third session gets NoSpaceForNewPeer.
			sendNoSpaceForNewPeer(streamId, session);
		}
		return result;
	}


	/**
	 * Send created sdp to the other peer
	 */
	public boolean processSignallingTakeConf(String streamId, @Nonnull List<Session> webSocketSessions, String typeString, String sdpDescription) 
	{
		// Relays the SDP when the stream has exactly two signalling sessions, sending it to the
		// other one with the original type string. Any other size sends the sender
		// no_peer_associated_before and returns false.
		boolean result = false;

		if (webSocketSessions.size() == 2) 
		{
			for (Session sessionTmp : webSocketSessions) {
				if (!sessionTmp.getId().equals(sessionId)) {
					//signalling connections targets other websocket
					sendSDPConfiguration(sdpDescription, 
							typeString, 
							streamId, 
							sessionTmp, 
							null, 
							null, 
							"");
					result = true;
				}
			}
		} 
		else {
			JSONObject jsonResponse = new JSONObject();
			jsonResponse.put("command", "error");
			jsonResponse.put("definition", "no_peer_associated_before");
			sendMessage(jsonResponse, session);
		}
		return result;
	}

	/**
	 * Audio and video of the track are both set to the same flag, and a null role keeps the role
	 * already stored on the player.
	 */
	private void processEnableTrackCommand(String streamId, String trackId, boolean enabled) 
	{
		WebRTCClient webRTCClient = getWebRTCClient(streamId);
		if (webRTCClient != null) 
		{
			webRTCClient.enableTrack(trackId, enabled, enabled, null);
		}
	}

	/**
	 * Replies with the ids of the stream's active subtracks; the token argument is not used in the
	 * lookup.
	 */
	private void processGetTrackListCommand(String streamId, String tokenId)
	{
		List<String> subTracks = new ArrayList<>();
		if (getDatastore() != null) {
			List<Broadcast> activeSubtracks = getDatastore().getActiveSubtracks(streamId, null);
			for (Broadcast broadcast : activeSubtracks) {
				subTracks.add(broadcast.getStreamId());
			}

		}

		sendTrackListMessage(streamId, subTracks, session);
	}

	public void sendTrackListMessage(String streamId, List<String> subTracks, Session session) {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("command", "trackList");
		jsonObject.put("streamId", streamId);
		jsonObject.put("trackList", subTracks);
		sendMessage(jsonObject, session);
	}


	/**
	 * Exposes the WebSocket session; other classes use it to send on this connection.
	 */
	public Session getSession() {
		return session;
	}

	/**
	 * It's used to send peer messages. Peer messages are published to all peers except the sender
	 * @param streamId
	 * @param message
	 */
	private void processPeerMessageCommand(String streamId, JSONObject message){


		// Sessions are compared by reference, so the sender is skipped only if its own session
		// object is in the list.
		Map<String, List<Session>> signallingConnections = applicationAdaptor.getSignallingConnections();
		List<Session> webSocketConnections = signallingConnections.get(streamId);
		if (webSocketConnections != null) {
			for (Session session : webSocketConnections) {

				if(session != this.session) {
					sendMessage(message, session);
				}
			}
		}
	}

	/**
	 * Replaces the session used by the send methods; sessionId is not updated with it.
	 */
	public void setSession(Session session) {
		this.session = session;
	}



	public AppSettings getAppSettings() {
		return appSettings;
	}

	public void setAppSettings(AppSettings appSettings) {
		this.appSettings = appSettings;
	}


	public void setApplicationAdaptor(WebRTCApplication applicationAdaptor) {
		this.applicationAdaptor = applicationAdaptor;
	}


	/**
	 * Sent by processPlayCommand and processPublishCommand before they close the socket.
	 */
	public void sendHighResourceUsage(Session session) {
		JSONObject jsonResponse = new JSONObject();
		jsonResponse.put("command", "error");
		jsonResponse.put("definition", "highResourceUsage");
		sendMessage(jsonResponse, session);
	}

	public void sendViewerLimitReached(String streamId, Session session) {
		JSONObject jsonResponse = new JSONObject();
		jsonResponse.put("command", "error");
		jsonResponse.put("definition", "viewerLimitReached");
		jsonResponse.put("streamId", streamId);
		sendMessage(jsonResponse, session);
	}

	public void sendAlreadyPlaying(Session session, String streamId) {
		JSONObject jsonResponse = new JSONObject();
		jsonResponse.put("command", "error");
		jsonResponse.put("definition", "already_playing");
		jsonResponse.put("streamId", streamId);
		sendMessage(jsonResponse, session);

	}

	/**
	 * The definition is the message of handleMainTrack's result, such as
	 * mainTrackDBOperationFailed or room_not_active_or_expired.
	 */
	public void sendMainTrackError(String streamId, String mainTrackId, String definition, Session session) {
		JSONObject jsonResponse = new JSONObject();
		jsonResponse.put("command", "error");
		jsonResponse.put("definition", definition);
		jsonResponse.put("streamId", streamId);
		jsonResponse.put("mainTrack", mainTrackId);
		sendMessage(jsonResponse, session);
	}


	/**
	 * Sent when this session already publishes, and from processSignallingJoin for a duplicate
	 * peer.
	 */
	public void sendAlreadyPublishing(String streamId, Session session) {
		JSONObject jsonResponse = new JSONObject();
		jsonResponse.put("command", "error");
		jsonResponse.put("definition", "already_publishing");
		jsonResponse.put("streamId", streamId);
		sendMessage(jsonResponse, session);

	}

	public WebRTCApplication getApplicationAdaptor() {
		return applicationAdaptor;
	}


	/**
	 * Stream types that handleStreamNotFound may start when a viewer arrives and auto start/stop
	 * is enabled.
	 */
	protected boolean isAutoStartStopStreamType(String type) {
		return "ipCamera".equals(type)
				|| "streamSource".equals(type)
				|| "VoD".equals(type)
				|| "playlist".equals(type);
	}


	/**
	 * This send method and the ones after it write to this handler's own session, and subscriberId
	 * is included even when it is null.
	 */
	public void sendEncoderNotOpenedError(String streamId, String subscriberId) {
		JSONObject jsonResponse = new JSONObject();
		jsonResponse.put("command", "error");
		jsonResponse.put("definition", "encoderNotOpened");
		jsonResponse.put("streamId", streamId);
		jsonResponse.put("subscriberId", subscriberId);
		sendMessage(jsonResponse, session);
	}


	public void sendEncoderBlockedError(String streamId, String subscriberId) {
		JSONObject jsonResponse = new JSONObject();
		jsonResponse.put("command", "error");
		jsonResponse.put("definition", "encoderBlocked");
		jsonResponse.put("streamId", streamId);
		jsonResponse.put("subscriberId", subscriberId);
		sendMessage(jsonResponse, session);
	}


	public void sendPublishTimeoutError(String streamId, String subscriberId) {
		JSONObject jsonResponse = new JSONObject();
		jsonResponse.put("command", "error");
		jsonResponse.put("definition", "publishTimeoutError");
		jsonResponse.put("streamId", streamId);
		jsonResponse.put("subscriberId", subscriberId);
		sendMessage(jsonResponse, session);
	}


	public void sendPlayStartedMessage(String streamId, Session session, String subscriberId) {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("command", "notification");
		jsonObject.put("definition", "play_started");
		jsonObject.put("streamId", streamId);
		jsonObject.put("subscriberId", subscriberId);
		sendMessage(jsonObject, session);
	}


	public void sendPlayFinishedMessage(String streamId, Session session, String subscriberId)     {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("command", "notification");
		jsonObject.put("definition", "play_finished");
		jsonObject.put("streamId", streamId);
		jsonObject.put("subscriberId", subscriberId);
		sendMessage(jsonObject, session);
	}


	public void sendServerWillCloseMessage(Session session)
	{
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("command", "notification");
		jsonObject.put("definition", "server_will_stop");
		sendMessage(jsonObject, session);
	}

	/**
	 * Reports the target bitrate alongside the measured video and audio bitrates for the stream.
	 */
	public void sendBitrateMeasurement(String streamId, int targetBitrate, int videoBitrate, int audioBitrate, String subscriberId) {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("command", "notification");
		jsonObject.put("definition", "bitrateMeasurement");
		jsonObject.put("streamId", streamId);
		jsonObject.put("targetBitrate", targetBitrate);
		jsonObject.put("videoBitrate", videoBitrate);
		jsonObject.put("audioBitrate", audioBitrate);
		jsonObject.put("subscriberId", subscriberId);
		sendMessage(jsonObject, session);
	}

	public DataStore getDatastore() {
		return datastore;
	}

	public void setDatastore(DataStore datastore) {
		this.datastore = datastore;
	}

	public IStatsCollector getStatsCollector() {
		return statsCollector;
	}

	public void setStatsCollector(IStatsCollector statsCollector) {
		this.statsCollector = statsCollector;
	}

	public WebRTCAdaptor getWebRTCAdaptor() {
		return webRTCAdaptor;
	}

	public void setWebRTCAdaptor(WebRTCAdaptor webRTCAdaptor) {
		this.webRTCAdaptor = webRTCAdaptor;
	}

	public Vertx getVertx() {
		return vertx;
	}

	public void setVertx(Vertx vertx) {
		this.vertx = vertx;
	}

	public void setTokenService(TokenService tokenService) {
		this.tokenService = tokenService;
	}


	public void setServerSettings(ServerSettings serverSettings) {
		this.serverSettings = serverSettings;
	}

	public ILicenceService getLicenceService() {
		return licenceService;
	}

	public void setLicenceService(ILicenceService licenceService) {
		this.licenceService = licenceService;
	}

	public TokenService getTokenService() {
		return tokenService;
	}


	/**
	 * Tells the client that its publish was bound to a cached publisher again.
	 */
	public void sendStreamingSessionRestoredNotification(String streamId, String subscriberId) 
	{
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("command", "notification");
		jsonObject.put("definition", "session_restored");
		jsonObject.put("streamId", streamId);
		jsonObject.put("subscriberId", subscriberId);
		sendMessage(jsonObject, session);
	}

	public void sendResolutionChangeInformation(int streamHeight, String streamId) {
		JSONObject jsonResponse = new JSONObject();
		jsonResponse.put("command", "notification");
		jsonResponse.put("definition", "resolutionChangeInfo");
		jsonResponse.put("streamHeight", streamHeight);
		jsonResponse.put("streamId", streamId);
		sendMessage(jsonResponse, session);
	}

	public void sendDebugInfo(String debugInfo, String subscriberId) {
		JSONObject jsonResponse = new JSONObject();
		jsonResponse.put("command", "notification");
		jsonResponse.put("definition", "debugInfo");
		jsonResponse.put("debugInfo", debugInfo);
		jsonResponse.put("subscriberId", subscriberId);
		sendMessage(jsonResponse, session);
	}
	public void sendResolutionCannotBeSet(String streamId, String subtrackId, int streamHeight, Session session) {
		JSONObject jsonResponse = new JSONObject();
		jsonResponse.put("command", "error");
		jsonResponse.put("definition", RESOLUTION_CANNOT_BE_SET);
		jsonResponse.put("streamId", streamId);
		jsonResponse.put("trackId", subtrackId);
		jsonResponse.put("streamHeight", streamHeight);
		sendMessage(jsonResponse, session);
	}





	/**
	 * Returns true when the webhook is disabled. Otherwise it POSTs a JSON payload to the
	 * configured URL and allows play only for HTTP 200, so codes like 201 or 204 refuse it. An
	 * IOException, timeouts included, also refuses.
	 */
	public boolean isWebhookPlayAuthAllowed(Broadcast broadcast, String tokenId, String subscriberId, String subscriberCode, String viewerInfo) 
	{
		if (!appSettings.isWebhookPlayAuthEnabled()) {
			return true;
		}

		// try-with-resources closes the HTTP client that getHttpClient returns when the request
		// finishes.
		try (CloseableHttpClient client = getApplicationAdaptor().getHttpClient()) 
		{
			// The origin comes from the session's user properties and may be null, in which case
			// it is left out of the payload.
			String origin = (String) session.getUserProperties().get(ORIGIN_HTTP_HEADER);

			String streamId = broadcast.getStreamId();
			String metaData = broadcast.getMetaData();
			JsonObject webhookPayload = buildPlayWebhookAuthPayload(streamId, origin, tokenId, subscriberId, subscriberCode, metaData, viewerInfo);

			// The webhook gets 2 seconds to connect and 5 seconds of socket inactivity before the
			// request fails.
			RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(2000).setSocketTimeout(5000).build();

			HttpPost postRequest = new HttpPost(appSettings.getWebhookPlayAuthUrl());

			postRequest.setConfig(requestConfig);
			postRequest.setHeader("Content-Type", "application/json");

			StringEntity requestBody = new StringEntity(webhookPayload.toString());

			postRequest.setEntity(requestBody);

			HttpResponse response = client.execute(postRequest);
			int statusCode = response.getStatusLine().getStatusCode();

			logger.info("Response from play auth webhook is: {} for stream: {}", statusCode, streamId);

			return statusCode == 200;
		} 
		catch (IOException e) {
			logger.error("Error while executing webhook play authentication request: {}", e.getMessage());
			return false;
		}
	}
	/**
	 * Always sends streamId, mode "play" and the app name. Origin, token, subscriber id,
	 * subscriber code, metadata and viewer info are added only when non-null, and the client IP
	 * when the remote address is known.
	 */
	public JsonObject buildPlayWebhookAuthPayload(String streamId, String origin, String tokenId, String subscriberId, String subscriberCode, String metaData, String viewerInfo) 
	{
		JsonObject webhookPayload = new JsonObject();
		webhookPayload.addProperty("streamId", streamId);
		webhookPayload.addProperty("mode", "play");
		webhookPayload.addProperty("appName", getApplicationAdaptor().getScope().getName());

		if (origin != null) {
			webhookPayload.addProperty(ORIGIN_HTTP_HEADER, origin);
		}

		if (tokenId != null) {
			webhookPayload.addProperty("token", tokenId);
		}

		if (subscriberId != null) {
			webhookPayload.addProperty("subscriberId", subscriberId);
		}

		if (subscriberCode != null) {
			webhookPayload.addProperty("subscriberCode", subscriberCode);
		}

		if (metaData != null) {
			webhookPayload.addProperty("metaData", metaData);
		}

		if (viewerInfo != null) {
			webhookPayload.addProperty("viewerInfo", viewerInfo);
		}

		InetSocketAddress socketAddress = getWebsocketAddress();
		if (socketAddress != null) {
			// The IP is the textual address of the remote socket, without the port.
			String ipAddress = socketAddress.getAddress().getHostAddress();
			webhookPayload.addProperty(IP_ADDRESS_FIELD, ipAddress);
		}

		return webhookPayload;
	}
	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}


	/**
	 * Remote address of the WebSocket peer, as resolved by the WebRTC adaptor;
	 * buildPlayWebhookAuthPayload tolerates null.
	 */
	public InetSocketAddress getWebsocketAddress() {
		return WebRTCAdaptor.getRemoteAddress(session);
	}


	/**
	 * Reports that the stream received no packets for the timeout period.
	 */
	public void sendNoPacketReceivedTimeoutError(String streamId, String subscriberId) {
		JSONObject jsonResponse = new JSONObject();
		jsonResponse.put("command", "error");
		jsonResponse.put("definition", "noPacketReceivedForTimeoutDuration");
		jsonResponse.put("streamId", streamId);
		jsonResponse.put("subscriberId", subscriberId);
		sendMessage(jsonResponse, session);
	}

	/**
	 * Replaces the push notification service; setting null makes push requests answer
	 * pushNotificationServiceNotAvailable.
	 */
	public void setPushNotificationService(PushNotificationService pushNotificationService) {
		this.pushNotificationService = pushNotificationService;
	}

	/**
	 * Notifies this client that a track joined the main track; sendSubtrackRemoved below sends the
	 * matching departure.
	 */
	public void sendSubtrackAdded(String mainTrackId, String trackId) {	
		JSONObject jsonResponse = new JSONObject();
		jsonResponse.put("command", "notification");
		jsonResponse.put("definition", "subtrackAdded");
		jsonResponse.put("mainTrack", mainTrackId);
		jsonResponse.put("trackId", trackId);
		sendMessage(jsonResponse, session);
	}

	public void sendSubtrackRemoved(String mainTrackId, String trackId) {

		JSONObject jsonResponse = new JSONObject();
		jsonResponse.put("command", "notification");
		jsonResponse.put("definition", "subtrackRemoved");
		jsonResponse.put("mainTrack", mainTrackId);
		jsonResponse.put("trackId", trackId);
		sendMessage(jsonResponse, session);
	}
}
