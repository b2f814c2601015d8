package io.meltedor.enterprise.webrtc;

import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.red5.server.api.scope.IScope;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import io.meltedor.MelteDorApplicationAdapter;
import io.meltedor.datastore.db.types.Broadcast;
import io.meltedor.enterprise.adaptive.WebRTCEncoderAdaptor;
import io.meltedor.enterprise.cluster.TcpCluster;
import io.meltedor.enterprise.plugin.ClusterStreamFetcher;
import io.meltedor.enterprise.webrtc.datachannel.DataChannelRouter;
import io.meltedor.plugin.api.IClusterStreamFetcher;
import io.meltedor.rest.model.Result;
import io.meltedor.shutdown.AMSShutdownManager;
import io.meltedor.shutdown.IShutdownListener;
import io.meltedor.track.ISubtrackPoller;
import io.meltedor.track.SubtrackPoller;
import io.meltedor.webrtc.api.IWebRTCAdaptor;
import io.meltedor.webrtc.api.IWebRTCClient;
import io.meltedor.websocket.WebSocketCommunityHandler;
import io.vertx.core.Vertx;
import jakarta.websocket.Session;

public class WebRTCApplication extends MelteDorApplicationAdapter implements IShutdownListener {

	private static final Logger logger = LoggerFactory.getLogger(WebRTCApplication.class);

	/** How often the players of main tracks get the list of active subtracks */
	private static final long SUBTRACK_POLL_PERIOD_MS = 1000;

	private DataChannelRouter dataChannelRouter;

	private IWebRTCAdaptor webRTCAdaptor;

	private ISubtrackPoller subtrackPoller;

	/**
	 * Set only in serverShuttingdown and never reset. It is read without a lock, so it is
	 * volatile.
	 */
	private volatile boolean serverShuttingDown;

	/** WebSocket session id to the WebRTC players of the session */
	private final Map<String, Queue<IWebRTCClient>> webRTCClientsMap = new ConcurrentHashMap<>();

	/** stream id to the WebSocket sessions of the peer-to-peer pair on it */
	private final Map<String, List<Session>> signallingConnections = new ConcurrentHashMap<>();

	/** stream id to the handlers whose play request waits for the stream to start */
	private final Map<String, Queue<WebSocketCommunityHandler>> waitingList = new ConcurrentHashMap<>();

	/** WebSocket session id to the WebRTC publisher of the session */
	private final Map<String, WebRTCEncoderAdaptor> publisherAdaptorList = new ConcurrentHashMap<>();

	/** stream id to a publisher whose session ended, kept a while so that a new session restores it */
	private final Map<String, WebRTCEncoderAdaptor> publisherListToBeStopped = new ConcurrentHashMap<>();

	/** room (main track) id to the streams that joined it */
	private final Map<String, Set<String>> roomStreams = new ConcurrentHashMap<>();

	@Override
	public boolean appStart(IScope app) {
		// The router is built before super.appStart runs. The poller is built after it, whatever
		// super.appStart returns.
		dataChannelRouter = new DataChannelRouter(getAppSettings());
		boolean started = super.appStart(app);
		subtrackPoller = new SubtrackPoller(getVertx(), getDataStore(), SUBTRACK_POLL_PERIOD_MS);
		// The application subscribes to shutdown even when super.appStart returned false; that
		// result is passed on unchanged.
		AMSShutdownManager.getInstance().subscribe(this);
		return started;
	}

	@Override
	public void serverShuttingdown() {
		logger.info("Server is shutting down: {} takes no new signalling", getScope().getName());
		serverShuttingDown = true;
	}

	public boolean isServerShuttingDown() {
		return serverShuttingDown;
	}

	public DataChannelRouter getDataChannelRouter() {
		return dataChannelRouter;
	}

	public Vertx getVertx() {
		// Looked up in the application context on every call, not cached.
		return (Vertx) getScope().getContext().getApplicationContext().getBean("vertxCore");
	}

	public IWebRTCAdaptor getWebRTCAdaptor() {
		return webRTCAdaptor;
	}

	public void setWebRTCAdaptor(IWebRTCAdaptor webRTCAdaptor) {
		this.webRTCAdaptor = webRTCAdaptor;
	}

	/**
	 * For plugins: gets them the packets of streams published on other nodes of the cluster
	 */
	public IClusterStreamFetcher createClusterStreamFetcher() {
		// Each call makes a new fetcher bound to this application.
		return new ClusterStreamFetcher(this);
	}

	public Map<String, Queue<IWebRTCClient>> getWebRTCClientsMap() {
		return webRTCClientsMap;
	}

	public Map<String, List<Session>> getSignallingConnections() {
		return signallingConnections;
	}

	public void addToWaitingList(String streamId, WebSocketCommunityHandler handler) {
		// computeIfAbsent makes the queue once per stream id. Adding the same handler twice queues
		// it twice.
		waitingList.computeIfAbsent(streamId, id -> new ConcurrentLinkedQueue<>()).add(handler);
	}

	public void removeFromWaitingList(String streamId, WebSocketCommunityHandler handler) {
		// Queue.remove drops one occurrence of the handler. Returning null removes the key, so a
		// stream with no waiting handler keeps no empty queue.
		waitingList.computeIfPresent(streamId, (id, handlers) -> {
			handlers.remove(handler);
			return handlers.isEmpty() ? null : handlers;
		});
	}

	public void joinedTheRoom(String roomId, String streamId) {
		// The set ignores a stream that already joined the room, so a double join keeps one entry.
		roomStreams.computeIfAbsent(roomId, id -> ConcurrentHashMap.newKeySet()).add(streamId);
		logger.info("Stream {} joined the room {}", streamId, roomId);
	}

	public void leftTheRoom(String roomId, String streamId) {
		// When the last stream leaves, the room's key is removed. Leaving a room that is not in
		// the map changes nothing but is still logged.
		roomStreams.computeIfPresent(roomId, (id, streams) -> {
			streams.remove(streamId);
			return streams.isEmpty() ? null : streams;
		});
		logger.info("Stream {} left the room {}", streamId, roomId);
	}

	/**
	 * The first subtrack of a main track (room) is active
	 */
	public void notifyFirstActiveSubtrackInMainTrack(Broadcast mainTrack, String subtrackId) {
		// Only logs; nothing else reacts here.
		logger.info("First active subtrack {} in main track {}", subtrackId, mainTrack.getStreamId());
	}

	/**
	 * Starts a stream that starts when a player asks for it (IP camera, stream source, VoD, playlist). This build
	 * has no stream fetcher or file player, so such a stream is not started.
	 */
	public Result startStreaming(Broadcast broadcast) {
		// Always fails: the Result is false, and its message names the broadcast type.
		logger.warn("Stream {} of type {} is not started: no stream fetcher or player for it in this server", broadcast.getStreamId(), broadcast.getType());
		return new Result(false, "No stream fetcher or player for type " + broadcast.getType());
	}

	public ISubtrackPoller getSubtrackPoller() {
		return subtrackPoller;
	}

	/**
	 * @return the cluster agent in cluster mode, else null
	 */
	public TcpCluster getCluster() {
		// The bean is checked in the application context but fetched from the scope context.
		// Callers must handle null outside cluster mode.
		return getScope().getContext().getApplicationContext().containsBean("tomcat.cluster")
				? (TcpCluster) getScope().getContext().getBean("tomcat.cluster") : null;
	}

	/**
	 * @return a new HTTP client; the caller closes it
	 */
	public CloseableHttpClient getHttpClient() {
		// A new client on every call, so each caller owns and closes its own.
		return HttpClients.createDefault();
	}

	public Map<String, WebRTCEncoderAdaptor> getPublisherAdaptorList() {
		// The live map, not a copy; callers add and remove entries directly.
		return publisherAdaptorList;
	}

	public Map<String, WebRTCEncoderAdaptor> getPublisherListToBeStopped() {
		return publisherListToBeStopped;
	}
}
