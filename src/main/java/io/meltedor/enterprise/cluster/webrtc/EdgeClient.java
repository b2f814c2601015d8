/*
 * Pulls one stream from an origin node over up to three TCP connections (video, audio and data
 * channel) and feeds what arrives into a WebRTC muxer for local viewers. start opens each enabled
 * connection. Each successful connect installs a packet handler, sends a serialized registration
 * packet carrying a one-minute JWT, and calls checkAndNotifyConnection, which tells the listener
 * once every enabled socket exists. A socket close reconnects unless stop was called or the
 * datastore no longer lists the stream, and the stop paths notify disconnection at most once.
 * Viewer data channel messages are queued until the data channel socket is registered, and
 * setWebRTCAdaptor, createMuxer and setDataChannelRouter must run before start, because the timer,
 * handlers and router use them.
 */
package io.meltedor.enterprise.cluster.webrtc;

import io.meltedor.datastore.db.DataStore;
import io.meltedor.datastore.db.types.StreamInfo;
import io.meltedor.enterprise.IOperationListener;
import io.meltedor.enterprise.webrtc.WebRTCMuxer;
import io.meltedor.enterprise.webrtc.datachannel.DataChannelRouter;
import io.meltedor.filter.JWTFilter;
import io.meltedor.webrtc.api.IWebRTCAdaptor;
import io.meltedor.webrtc.datachannel.IDataChannelMessagePublisher;
import io.meltedor.webrtc.datachannel.event.ControlEvent;
import io.vertx.core.Vertx;
import io.vertx.core.net.NetClient;
import io.vertx.core.net.NetClientOptions;
import io.vertx.core.net.NetSocket;

import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webrtc.DataChannel;

public class EdgeClient implements IDataChannelMessagePublisher  {

	/**
	 * Each registration token expires at the current time plus 60000 ms, so it is valid for one
	 * minute after the connect succeeds.
	 */
	private static final int JWT_TOKEN_TIMEOUT_MS = 60000;
	private StreamInfo streamInfo;
	private Vertx vertx;
	private IWebRTCAdaptor webRTCAdaptor;
	private static Logger logger = LoggerFactory.getLogger(EdgeClient.class);

	private IOperationListener connectionListener;
	private  NetClient videoClient;
	private NetClient audioClient;
	private NetClient dataChannelClient;
	private NetSocket socketVideo;
	private NetSocket socketAudio;
	private NetSocket socketDataChannel;
	
	private WebRTCMuxer muxer;
	/**
	 * Send buffer sizes in bytes: video uses 300000 and audio uses 100000, and the data channel
	 * client keeps the default options.
	 */
	public static final int VIDEO_BUFFER_SIZE = 300000;
	public static final int AUDIO_BUFFER_SIZE = 100000;
	/**
	 * Set only by stop. The close handlers read it to choose between reconnecting and giving up,
	 * and it is never reset, so a stopped client does not reconnect.
	 */
	private boolean intentionalClose = false;
	private DataStore dataStore;
	
	private ClusterPacketHandler.IPacketReceiveListener audioHandler;
	private ClusterPacketHandler.IPacketReceiveListener videoHandler;

	private DataChannelRouter dataChannelRouter;
	
	/**
	 * Set once by checkAndNotifyConnection, so later reconnections never call
	 * connectionEstablishCompleted again.
	 */
	private boolean initialized = false;
	private boolean connectingVideo = false;
	private boolean connectingAudio = false;
	private boolean connectingDataChannel = false;
	/**
	 * True only after the data channel registration packet has been sent. While it is false,
	 * sendMessageViaDataChannel queues messages instead of writing them.
	 */
	private boolean dataChannelReady = false;
	private boolean checkViewerCount = true;
	// 2 seconds
	private int idleTimeout = 2;
	private boolean streamStopped = false;
	/**
	 * Ensures connectionListener.connectionClosed is called at most once for the life of this
	 * client.
	 */
	private boolean connectionClosed = false;
	
	private String jwtSecretKey;

	private String appName;

	/**
	 * Concurrent queue because viewer messages can arrive on other threads; it is drained in FIFO
	 * order once the data channel connects.
	 */
	private Queue<DataMessage> pendingDataMessages = new ConcurrentLinkedQueue<>();

	public EdgeClient(StreamInfo streamInfo, Vertx vertx, DataStore dataStore, String jwtSecretKey, String appName) {
		this.streamInfo = streamInfo;
		this.vertx = vertx;
		this.dataStore = dataStore;
		this.jwtSecretKey = jwtSecretKey;
		this.appName = appName;

	}
	
	/**
	 * The listener is stored first because the connect callbacks call checkAndNotifyConnection.
	 * Video and audio retry the connect up to 10 times at 2000 ms intervals before the failure
	 * branch runs, while the data channel gets no retries. All three connect to the same host and
	 * port and are told apart by the type field of their registration packet.
	 */
	public void start(IOperationListener listener) {
		this.connectionListener = listener;
		
		if (streamInfo.isVideoEnabled()) 
		{
			NetClientOptions options = new NetClientOptions()
					.setTcpNoDelay(true).setSendBufferSize(VIDEO_BUFFER_SIZE)
					.setIdleTimeout(idleTimeout)
					.setReconnectAttempts(10).setReconnectInterval(2000);
			
			videoClient = vertx.createNetClient(options);
			
			connectVideo();
		}
		
		if (streamInfo.isAudioEnabled()) 
		{
			NetClientOptions audioOptions = new NetClientOptions()
					.setTcpNoDelay(true).setSendBufferSize(AUDIO_BUFFER_SIZE)
					.setIdleTimeout(idleTimeout)
					.setReconnectAttempts(10).setReconnectInterval(2000);
			audioClient = vertx.createNetClient(audioOptions);
			connectAudio();
		}
		
		if (streamInfo.isDataChannelEnabled()) 
		{
			
			dataChannelClient = vertx.createNetClient(new NetClientOptions());
			connectDataChannel();
			
		}
		
		if (checkViewerCount) {
			//if the player stops pulling the stream from origin, it means that we can stop edge as well
			vertx.setPeriodic(5000, timerId -> {
				int viewerCount = webRTCAdaptor.getNumberOfViewers(streamInfo.getStreamId());
				
				if (viewerCount <= 0) {
					logger.info("Edge client-{}p for stream {} is closed " 
							+ " because no active player.", streamInfo.getVideoHeight(), streamInfo.getStreamId());
					stop();
					vertx.cancelTimer(timerId);
				}
			});
		}
	}

	public void connectVideo() {
		logger.info("Edge client-{}p for stream {} connect video on port {} for node group:{}", 
				streamInfo.getVideoHeight(), streamInfo.getStreamId(), streamInfo.getOriginPort(),
				streamInfo.getNodeGroup());
		// Cleared so checkAndNotifyConnection treats video as not connected until this attempt's
		// callback stores the new socket.
		socketVideo = null;
		connectingVideo = true;
		
		videoClient.connect(streamInfo.getOriginPort(), 
				streamInfo.getHost(), 
				res -> {
					connectingVideo = false;
					if (res.succeeded())
					{
						logger.info("Edge client-{}p for stream {} is connected video on port {} to host:{} for node group:{}", streamInfo.getVideoHeight(), streamInfo.getStreamId(), streamInfo.getOriginPort(), streamInfo.getHost(), streamInfo.getNodeGroup());
						
						socketVideo = res.result();
						
						// The handler is created once and reused across reconnections, so its
						// stats accumulate. It captures the muxer field at creation, so
						// createMuxer must have run before the first successful connect.
						if (videoHandler == null) {
							videoHandler = new PacketHandler(muxer, streamInfo.getStreamId());
						}
						
						socketVideo.handler(new ClusterPacketHandler(videoHandler));
						//it's called when socket client closes
						socketVideo.closeHandler(handler -> {
							videoSocketClosed();
						});
						
						socketVideo.exceptionHandler(e -> {
							logger.error("Socket exception for stream:{}, trace:{}", streamInfo.getStreamId(), ExceptionUtils.getStackTrace(e));
						});
						
						String jwtToken = JWTFilter
								.generateJwtToken(jwtSecretKey, System.currentTimeMillis() + JWT_TOKEN_TIMEOUT_MS);
						
						// Registration tells the origin which stream, codec, height, bitrates and
						// app this socket is for; type 0 marks the video socket.
						byte[] rawData = SerializationUtils
								.serialize(new RegistrationMessagePacket(streamInfo.getStreamId(), 0,
										streamInfo.getVideoCodec(), streamInfo.getVideoHeight(), 
										streamInfo.getVideoBitrate(),streamInfo.getAudioBitrate(), 
										jwtToken, appName));
						ClusterPacketHandler.sendPacket(rawData, socketVideo);
						
						// Notifies the listener only if this was the last enabled socket still
						// missing.
						checkAndNotifyConnection();
					}
					else {
						// Reached after the client's own reconnect attempts are used up; closes
						// the client, writes the muxer trailer and may notify disconnection.
						stopVideo();
						logger.error("Cannot connect to origin server({}) video port({}) for stream: {} height: {}cause is: {}", streamInfo.getHost(), streamInfo.getOriginPort(), streamInfo.getStreamId(), streamInfo.getVideoHeight(),  res.cause().getMessage());
					}
		});
	}
	
	public void connectAudio() {
		logger.info("Edge client-{} for stream {} connect audio on port {} to host:{} for node group: {}", 
				streamInfo.getVideoHeight(), streamInfo.getStreamId(), streamInfo.getOriginPort(), streamInfo.getHost(), streamInfo.getNodeGroup());
		socketAudio = null;
		connectingAudio = true;
		
		audioClient.connect(streamInfo.getOriginPort(), 
				streamInfo.getHost(), 
				res -> {
					connectingAudio = false;
			if (res.succeeded()) 
			{
				logger.info("Edge client-{} for stream {} is connected audio on port {} to host: {}", 
						streamInfo.getVideoHeight(), streamInfo.getStreamId(), streamInfo.getOriginPort(), streamInfo.getHost());
				
				socketAudio = res.result();
				//its called when socket client sends the packet to this server
				if (audioHandler == null) {
					audioHandler = new PacketHandler(muxer, streamInfo.getStreamId());
				}
				
				socketAudio.handler(new ClusterPacketHandler(audioHandler));
				
				socketAudio.closeHandler(handler -> {
					audioSocketClosed();
				});
				
				socketAudio.exceptionHandler(e -> {
					logger.error("Socket exception for stream:{}, trace:{}", streamInfo.getStreamId(), ExceptionUtils.getStackTrace(e));
				});
				

				String jwtToken = JWTFilter
						.generateJwtToken(jwtSecretKey, System.currentTimeMillis() + JWT_TOKEN_TIMEOUT_MS);
				
				// Same registration as video but with type 1, marking the audio socket.
				byte[] rawData = SerializationUtils
						.serialize(new RegistrationMessagePacket(streamInfo.getStreamId(), 1,
								streamInfo.getVideoCodec(), streamInfo.getVideoHeight(), 
								streamInfo.getVideoBitrate(),streamInfo.getAudioBitrate(), 
								jwtToken, appName));
				ClusterPacketHandler.sendPacket(rawData, socketAudio);
										
				checkAndNotifyConnection();
			}
			else {
				// The failure path closes the audio client and writes the trailer, which also ends
				// video output on the shared muxer.
				stopAudio();
				logger.error("Cannot connect to origin server({}) audio port({}) for stream: {} height: {}", streamInfo.getHost(), streamInfo.getOriginPort(), streamInfo.getStreamId(), streamInfo.getVideoHeight());
			}
		});
	}
	
	
	private void connectDataChannel() {

		logger.info("Edge client-{} for stream {} connect data channel on port {} to host:{} for node group:{}", 
				streamInfo.getVideoHeight(), streamInfo.getStreamId(), streamInfo.getOriginPort(), streamInfo.getHost(),
				streamInfo.getNodeGroup());

		if (streamInfo.isDataChannelEnabled()) {

			socketDataChannel = null;
			connectingDataChannel = true;
			dataChannelClient.connect(streamInfo.getOriginPort(), streamInfo.getHost(), res -> {
				connectingDataChannel = false;
				if (res.succeeded()) {
					logger.info("Edge client-{} for stream {} is connected datachannel on port {} to host: {}", streamInfo.getVideoHeight(), streamInfo.getStreamId(), streamInfo.getOriginPort(), streamInfo.getHost());
					socketDataChannel = res.result();
	
					// Each framed packet is deserialized. DataChannelPacket payloads go to the
					// router as publisher messages, ControlEvent objects go to the router as
					// control events, and any other type is silently dropped.
					socketDataChannel.handler(new ClusterPacketHandler(packet->{
						Object object = SerializationUtils.deserialize(packet);
	
						if (object instanceof DataChannelPacket dataPacket) {
							if (!dataPacket.binary) 
							{
								// Text payloads are decoded with the platform default charset, for
								// logging only.
								logger.debug("Data channel message received for stream: {} data:{}", streamInfo.getStreamId(), new String(dataPacket.data));
							}
	
							getDataChannelRouter().publisherMessageReceived(streamInfo.getStreamId(),
									dataPacket.data, dataPacket.binary);
	
						} else if (object instanceof ControlEvent controlEvent) {
	
							getDataChannelRouter().sendControlEventFromPublisher(controlEvent);
						} 
	
					}));
	
					socketDataChannel.closeHandler(handler -> {
						dataChannelSocketClosed();
					});
	
					socketDataChannel.exceptionHandler(e -> {
						logger.error("Socket exception for stream:{}, trace:{}", streamInfo.getStreamId(),
								ExceptionUtils.getStackTrace(e));
					});
					
					String jwtToken = JWTFilter
							.generateJwtToken(jwtSecretKey, System.currentTimeMillis() + JWT_TOKEN_TIMEOUT_MS);
					
					// Type 2 marks this socket as the data channel.
					byte[] rawData = SerializationUtils
							.serialize(new RegistrationMessagePacket(streamInfo.getStreamId(), 2,
									streamInfo.getVideoCodec(), streamInfo.getVideoHeight(), 
									streamInfo.getVideoBitrate(),streamInfo.getAudioBitrate(), 
									jwtToken, appName));
					ClusterPacketHandler.sendPacket(rawData, socketDataChannel);
											
					checkAndNotifyConnection();
					// Set only after the registration packet is written, so queued messages always
					// follow registration on the socket.
					dataChannelReady = true;
					
					
					// Send pending data messages if there are any
					DataMessage dataMessage = null; 
					// Drains messages that viewers sent while the socket was down, in arrival
					// order, through the same send path as live messages.
					while ((dataMessage = pendingDataMessages.poll()) != null) {
						logger.info("Sending pending data channel message for stream: {} data:{}", streamInfo.getStreamId(), new String(dataMessage.data));
						sendDataChannelMessage(dataMessage.data, dataMessage.binary);
					}
				} else {
					stopDataChannel();
					logger.error("Cannot connect to origin server({}) for stream: {} height: {}",
							streamInfo.getOriginPort(), streamInfo.getStreamId(), streamInfo.getVideoHeight());
				}
			});
	
			// The client registers as publisher right away, before the connect completes, so
			// viewer messages reach sendMessageViaDataChannel and are queued. The router must
			// already be set, since no null check is made here.
			getDataChannelRouter().addPublisher(streamInfo.getStreamId(), this);
		}
	}
	
	/**
	 * The stream counts as stopped when the datastore returns no stream info entries for its id;
	 * the close handlers use this to decide against reconnecting.
	 */
	public synchronized boolean isStreamStopped() {
		return dataStore.getStreamInfoList(streamInfo.getStreamId()).isEmpty();

	}

	/**
	 * Runs when the video socket closes, including idle timeouts. It reconnects if the close was
	 * neither intentional nor caused by a removed stream, stops video if the stream is gone, and
	 * does nothing more after an intentional stop.
	 */
	public void videoSocketClosed() {
		//socket is closed at client side
		logger.info("Edge client-{}p for stream {} video socket closed with intention: {}. {}", streamInfo.getVideoHeight(), streamInfo.getStreamId(), intentionalClose, !intentionalClose ? "Reason may be idle timeout(" + idleTimeout + "secs)": "");

		if (videoHandler instanceof PacketHandler) {
			((PacketHandler) videoHandler).logVideoStats();
		}
		
		// Stored in the shared field because checkAndNotifyDisconnection reads it to decide
		// whether to notify the listener.
		streamStopped = isStreamStopped();
		
		if (!intentionalClose && !streamStopped) {
			connectVideo();
		}
		else if (streamStopped){
			stopVideo();
		}
	}
	
	public void audioSocketClosed() {
		logger.info("Edge client-{} for stream {} audio socket closed with intention: {}.{}", streamInfo.getVideoHeight(), streamInfo.getStreamId(), intentionalClose, !intentionalClose ? "Reason may be idle timeout(" + idleTimeout + "secs)": "");

		if (audioHandler instanceof PacketHandler) {
			((PacketHandler) audioHandler).logAudioStats();
		}

		streamStopped = isStreamStopped();
		
		if (!intentionalClose && !streamStopped) {
			connectAudio();
		}
		else if (streamStopped){
			stopAudio();
		}
	}
	
	private void dataChannelSocketClosed() {
		logger.info("Edge client-{} for stream {} datachannel socket closed with intention: {}.", streamInfo.getVideoHeight(), streamInfo.getStreamId(), intentionalClose);
		// Cleared before reconnecting so messages sent during the gap are queued rather than
		// written to a dead socket.
		dataChannelReady = false;

		streamStopped = isStreamStopped();
		
		if (!intentionalClose && !streamStopped) {
			connectDataChannel();
		}
		else if (streamStopped){
			stopDataChannel();
		}
	}

	/**
	 * Synchronized because the three connect callbacks may finish in any order. Example: with
	 * video and audio enabled and no data channel, the first callback sees socketAudio null and
	 * returns. The second sees both sockets, sets initialized and notifies with true.
	 */
	private synchronized void checkAndNotifyConnection() {
		
		if (initialized) {
			logger.info("It's already initialized for stream:{}", streamInfo.getStreamId());
			return;
		}
		
		boolean status = true;
		if (streamInfo.isVideoEnabled()) {
			status &= (socketVideo != null);
		}
		if (streamInfo.isAudioEnabled()) {
			status &= (socketAudio != null);
		}
		if (streamInfo.isDataChannelEnabled()) {
			status &= (socketDataChannel != null);
		}
		
		if (status) {
			initialized = true;
			if (connectionListener != null) {
				connectionListener.connectionEstablishCompleted(status, "");
			}		
		}
	}
	
	/**
	 * Notifies only when the close is intentional or the stream is gone from the datastore. A
	 * plain connect failure on a live stream passes false, leaves streamStopped false and sends no
	 * notification.
	 */
	private synchronized void checkAndNotifyDisconnection(boolean intenationalClose) {
		
		if ((intenationalClose || streamStopped) && !connectionClosed) {
			connectionClosed  = true;
			if (connectionListener != null) {
				connectionListener.connectionClosed();
			}
		}
	}

	/**
	 * Builds the muxer from the stream info and stores it in the field that PacketHandler
	 * instances capture. Each timebase is 1 over the stream's value; for example, a value of 90000
	 * gives 1/90000.
	 */
	public WebRTCMuxer createMuxer() {
		muxer = new WebRTCMuxer(webRTCAdaptor);
		muxer.init(null, streamInfo.getStreamId(), streamInfo.getVideoHeight(), null, streamInfo.getVideoBitrate());
		muxer.setCodec(streamInfo.getVideoCodec());
		
		muxer.setWidth(streamInfo.getVideoWidth());
		muxer.setHeight(streamInfo.getVideoHeight());
		muxer.setVideoBitrate(streamInfo.getVideoBitrate());
		
		try (AVRational videoTimebase = new AVRational()) {
			videoTimebase.num(1).den(streamInfo.getVideoRTimebase());
			muxer.setVideoTimebase(videoTimebase);
		}
		
		try (AVRational audioTimebase = new AVRational()) {
			audioTimebase.num(1).den(streamInfo.getAudioRTimebase());
			muxer.setAudioTimebase(audioTimebase);
		}
		muxer.setAudioBitrate(streamInfo.getAudioBitrate());

		muxer.prepareIO();
		
		return muxer;
	}

	public void stop() {
		
		// Set before the clients are closed, so close handlers fired by those closes see the flag
		// and do not reconnect.
		intentionalClose = true;
		
		if (streamInfo.isVideoEnabled()) {
			stopVideo();
		}
		if (streamInfo.isAudioEnabled()) {
			stopAudio();
		}
		if (streamInfo.isDataChannelEnabled()) {
			stopDataChannel();
		}
		
		// Passing true guarantees that the listener hears connectionClosed exactly once, even if
		// no stream was removed.
		checkAndNotifyDisconnection(true);
	}
	
	private void stopVideo() {
		logger.info("Video connection to origin ({}) is closed for stream:{}", streamInfo.getHost(), streamInfo.getStreamId());
		// Both stopVideo and stopAudio write the trailer, so stopping a stream with both tracks
		// calls muxer.writeTrailer twice.
		writeTrailer();
		if (videoClient != null) {
			videoClient.close();

		}
		// Reset so checkAndNotifyConnection and getSocketVideo see no socket after a stop.
		socketVideo = null;
		connectingVideo = false;
		
		checkAndNotifyDisconnection(false);
	}

	private void writeTrailer() {
		if (muxer != null) {
			muxer.writeTrailer();
		}
	}
	
	private void stopAudio() {
		logger.info("Audio connection to origin ({}) is closed for stream:{}", streamInfo.getHost(), streamInfo.getStreamId());
		writeTrailer();
		if (audioClient != null) {
			audioClient.close();
		}
		socketAudio = null;
		connectingAudio = false;
		
		checkAndNotifyDisconnection(false);
	}
	
	private void stopDataChannel() {
		logger.info("data channel connection to origin ({}) is closed for stream:{}", streamInfo.getHost(), streamInfo.getStreamId());
		if (dataChannelClient != null) {
			dataChannelClient.close();
		}
		socketDataChannel = null;
		connectingDataChannel = false;
		dataChannelReady = false;
		
		checkAndNotifyDisconnection(false);

		// Unlike connectDataChannel, this path checks the router for null before unregistering.
		var router = getDataChannelRouter();

		if (router != null) {
			router.removePublisher(streamInfo.getStreamId(), this);
		}
	}

	public void setWebRTCAdaptor(IWebRTCAdaptor webRTCAdaptor) {
		this.webRTCAdaptor = webRTCAdaptor;
	}

	public IWebRTCAdaptor getWebRTCAdaptor() {
		return webRTCAdaptor;
	}

	/**
	 * Checks if there is an active client on the muxer
	 * @return true is active client otherwise false
	 */
	public boolean isThereAnyConnectedClient() {
		// Throws if createMuxer has not been called yet.
		return muxer.getClientCount() > 0;
	}

	public NetSocket getSocketVideo() {
		return socketVideo;
	}
	
	public NetSocket getSocketAudio() {
		return socketAudio;
	}
	
	public NetSocket getSocketDataChannel() {
		return socketDataChannel;
	}
	
	


	@Override
	public void sendControlEvent(ControlEvent controlEvent) {

		// Control events are serialized as they are, not wrapped in DataChannelPacket; the
		// receiving side tells them apart by type, just as the handler in connectDataChannel does.
		byte[] rawData = SerializationUtils.serialize(controlEvent);
		ClusterPacketHandler.sendPacket(rawData, socketDataChannel);
	}

	@Override
	public void sendMessageViaDataChannel(DataChannel.Buffer buffer) {
		logger.debug("sendMessageViaDataChannel called for stream: {}", streamInfo.getStreamId());
		// The array is sized to the buffer's capacity and filled with a relative get, which
		// advances the buffer's position.
		byte[] data = new byte[buffer.data.capacity()];
		buffer.data.get(data);
		boolean binary = buffer.binary;
		 
		if (!dataChannelReady) {
			logger.warn("Data channel is not ready for stream: {}. Message is added to pending messages.", 
				streamInfo.getStreamId());
		    // Queued messages are sent in order by the drain loop in connectDataChannel once the
		    // socket registers.
		    pendingDataMessages.add(new DataMessage(data, binary));
		    return;
		}
		
		sendDataChannelMessage(data, binary);
	}
	
	private void sendDataChannelMessage(byte[] data, boolean binary) {
		try {
			// The payload is wrapped with the stream id. Any exception is logged and not rethrown,
			// so a failed send drops that message.
			byte[] rawData = SerializationUtils.serialize(new DataChannelPacket(data,  binary, streamInfo.getStreamId()));
			ClusterPacketHandler.sendPacket(rawData, socketDataChannel);
	    }
	    catch (Exception e) {
	    	logger.error("Error while sending message via data channel for stream: {}. Cause: {}", streamInfo.getStreamId(), e.getMessage());
			logger.error(ExceptionUtils.getStackTrace(e));
		}
	}

	public DataChannelRouter getDataChannelRouter() {
		return dataChannelRouter;
	}
	public void setDataChannelRouter(DataChannelRouter dataChannelRouter) {
		this.dataChannelRouter = dataChannelRouter;
	}

	@Override
	public void sendMessageToDataChannelWebHook(DataChannel.Buffer buffer) {
		// not supported by the edge client
	}
	
	public boolean isIntentionalClose() {
		return intentionalClose;
	}

	public boolean isConnectingAudio() {
		return connectingAudio;
	}
	
	

	public boolean isConnectingVideo() {
		return connectingVideo;
	}
	public boolean isConnectingDataChannel() {
		return connectingDataChannel;
	}
	
	public void setConnectingAudio(boolean connectingAudio) {
		this.connectingAudio = connectingAudio;
	}
	

	public void setConnectingVideo(boolean connectingVideo) {
		this.connectingVideo = connectingVideo;
	}
	
	public void setConnectingDataChannel(boolean connectingDataChannel) {
		this.connectingDataChannel = connectingDataChannel;
	}

	public void setVideoHandler(ClusterPacketHandler.IPacketReceiveListener videoHandler) {
		this.videoHandler = videoHandler;
	}
	
	public ClusterPacketHandler.IPacketReceiveListener getVideoHandler() {
		return videoHandler;
	}

	public void setAudioHandler(ClusterPacketHandler.IPacketReceiveListener audioHandler) {
		this.audioHandler = audioHandler;
	}
	
	public ClusterPacketHandler.IPacketReceiveListener getAudioHandler() {
		return audioHandler;
	}

	public void setCheckViewerCount(boolean checkViewerCount) {
		this.checkViewerCount = checkViewerCount;
	}

	public int getIdleTimeout() {
		return idleTimeout;
	}

	public void setIdleTimeout(int idleTimeout) {
		this.idleTimeout = idleTimeout;
	}
	
	/**
	 * Holds one queued data channel payload together with its binary flag until the data channel
	 * connects.
	 */
	public static class DataMessage {
	    public byte[] data;
	    public boolean binary;

	    public DataMessage(byte[] data, boolean binary) {
	        this.data = data;
	        this.binary = binary;
	    }
	}



	
	/**
	 * Deserializes each packet as a DataPacket and routes it by type: 0 goes to the muxer as
	 * video, 1 as audio, and any other type is ignored. It keeps per-track timing totals that the
	 * log methods average when a socket closes.
	 */
	public final static class PacketHandler implements ClusterPacketHandler.IPacketReceiveListener {
		
		private final WebRTCMuxer muxer;
		private long audioPacketCount;
		private long videoPacketCount;
		private long lastSendVideoPacketCallTime;
		private long totalSendVideoPacketCallInterval;
		private long totalAudioProcessingTime;
		private long lastSendAudioPacketCallTime;
		private long totalSendAudioPacketCallInterval;
		private long totalVideoProcessingTime;
		private String streamId;

		public PacketHandler(WebRTCMuxer muxer, String streamId) {
			this.muxer = muxer;
			this.streamId = streamId;
		}
		
		public void logAudioStats() {
			// Integer division: a total interval of 2000 ms over 100 packets logs 20 ms, and the
			// count check prevents division by zero.
			if (audioPacketCount > 0) {
				logger.info("Average write packet call interval: {}ms average audio processing time: {}ms  audio packet count: {} for stream:{}", 
						(totalSendAudioPacketCallInterval / audioPacketCount),
						(totalAudioProcessingTime / audioPacketCount) ,audioPacketCount, streamId);
			}
		}

		public void logVideoStats() {
			if (videoPacketCount > 0) {
				logger.info("Average write packet call interval for video {}ms average video packet processing time {}ms video packet count: {} for stream:{}",
						(totalSendVideoPacketCallInterval /videoPacketCount),
						(totalVideoProcessingTime / videoPacketCount),
						videoPacketCount, streamId);
			}
		}

		@Override
		public void packetReceived(byte[] packet) {
			DataPacket dataPacket = SerializationUtils.deserialize(packet);
			
			sendPacket(muxer, dataPacket);
		}

		public void sendPacket(WebRTCMuxer muxer, DataPacket dataPacket) {
			
			// One timestamp taken before the buffer copy, so the processing time includes
			// allocation, copying and the muxer call.
			long now = System.currentTimeMillis();
			
			if (dataPacket.type == 0) 
			{
				ByteBuffer buffer = ByteBuffer.allocateDirect(dataPacket.data.length);
				buffer.put(dataPacket.data);
				// Video timestamps are divided by 1000000 before they reach the muxer (3000000000
				// becomes 3000), while audio timestamps are passed unchanged.
				muxer.sendVideoPacketInternal(buffer, dataPacket.keyframe, dataPacket.timestamp / 1000000, dataPacket.frameRotation, dataPacket.trackId);
				
				// The first packet adds no interval because the last-call time starts at 0, yet it
				// is still counted, so with 3 packets 100 ms apart the average is 200 divided by
				// 3, which is 66 ms.
				totalSendVideoPacketCallInterval += (lastSendVideoPacketCallTime != 0) ? (now - lastSendVideoPacketCallTime) : 0; 
				videoPacketCount++;
				
				totalVideoProcessingTime += (System.currentTimeMillis() - now);
				lastSendVideoPacketCallTime = now;
				
			}
			else if (dataPacket.type == 1) 
			{
				ByteBuffer buffer = ByteBuffer.allocateDirect(dataPacket.data.length);
				buffer.put(dataPacket.data);
				muxer.sendTrackAudioPacket(buffer, dataPacket.timestamp, dataPacket.trackId);
				
				// The audio interval is tracked the same way as video, so the first audio packet
				// also contributes zero.
				totalSendAudioPacketCallInterval += (lastSendAudioPacketCallTime != 0) ? (now - lastSendAudioPacketCallTime) : 0; 
				audioPacketCount++;
				
				totalAudioProcessingTime += (System.currentTimeMillis() - now);
				lastSendAudioPacketCallTime = now;
				
			} 
		}
	}
}
