/*
 * Relays one stream's media from this node to edge servers over raw TCP sockets, acting as a
 * WebRTC client that the muxer feeds packets to. Sockets are grouped into video, audio and
 * data-channel queues by register(), which the endpoint calls once an edge's registration matches
 * this stream. Each outgoing video, audio or data-channel message is serialized once and written
 * to every socket in the matching queue. Data-channel sockets also carry messages back from edges,
 * which are handed to the DataChannelRouter. stop() detaches from the endpoint, closes all
 * sockets, leaves the muxer and drops out of the router.
 */
package io.meltedor.enterprise.cluster.webrtc;

import io.meltedor.datastore.db.types.StreamInfo;
import io.meltedor.enterprise.webrtc.datachannel.DataChannelRouter;
import io.meltedor.statistic.type.WebRTCAudioSendStats;
import io.meltedor.statistic.type.WebRTCVideoSendStats;
import io.meltedor.webrtc.api.IWebRTCAdaptor;
import io.meltedor.webrtc.api.IWebRTCClient;
import io.meltedor.webrtc.api.IWebRTCMuxer;
import io.meltedor.webrtc.datachannel.IDataChannelMessageSender;
import io.meltedor.webrtc.datachannel.event.ControlEvent;
import io.vertx.core.net.NetSocket;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.lang3.SerializationException;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.NaluIndex;
import org.webrtc.SessionDescription;

/**
 * Origin Server to communicate with Edge servers.
 *
 */
public class OriginServer implements IWebRTCClient, IDataChannelMessageSender {
	
	private static Logger logger = LoggerFactory.getLogger(OriginServer.class);
	
	/**
	 * Deserialization accepts only classes in this package, VideoCodec and java.lang types; "!*"
	 * rejects every other class in the stream.
	 */
	private static final ObjectInputFilter CLUSTER_PACKET_FILTER = ObjectInputFilter.Config.createFilter(
			"io.meltedor.enterprise.cluster.webrtc.*;io.meltedor.webrtc.VideoCodec;java.lang.*;!*");
	
	/**
	 * Concurrent queues because edges register and disconnect on socket callbacks while the muxer
	 * iterates the same queues to send.
	 */
	Queue<NetSocket> videoConnections = new ConcurrentLinkedQueue<>();
	
	Queue<NetSocket> audioConnections = new ConcurrentLinkedQueue<>();
	
	Queue<NetSocket> dataChannelConnections = new ConcurrentLinkedQueue<>();
	
	/**
	 * Largest serialized packet seen so far, updated and logged only when debug logging is on.
	 */
	private int debugMaxVideoLength = 0;
	private int debugMaxAudioLength = 0;
	
	private IWebRTCMuxer webRTCMuxer;
	private long lastVideoPacketSentTime = 0;

	/** 
	 * total video packet interval in ms
	 */
	private long totalVideoFrameInterval;
	private int numberOfVideoPacketSent = 0;
	private int numberOfAudioPacketSent = 0;
	private long lastAudioPacketSentTime = 0;
	private long totalAudioFrameInterval = 0;

	private DataChannelRouter dataChannelRouter;

	private boolean dataChannelEnabled;

	private OriginServerEndpoint endpoint;

	private StreamInfo streamInfo;

	private String appName;

	private String jwtSecretKey;

	public OriginServer(StreamInfo streamInfo, OriginServerEndpoint osEndpoint, String appName, String appClusterCommunicationJWTKey) {
		this.endpoint = osEndpoint;
		setStreamInfo(streamInfo);
		this.appName = appName;
		this.jwtSecretKey = appClusterCommunicationJWTKey;
		this.endpoint.addOriginServer(this);
	}

	
	public void setWebRTCAdaptor(IWebRTCAdaptor webrtcAdaptor) {
	}


	/**
	 * Adds to the interval stats, then serializes one DataPacket tagged type 0 and writes the same
	 * bytes to every video socket.
	 */
	@Override
	public void sendVideoPacket(ByteBuffer videoPacket, boolean isKeyFrame,
			long timestamp, int frameRotation, List<NaluIndex> naluIndice, String trackId) {
		
		long now = System.currentTimeMillis();
		long diff = now - lastVideoPacketSentTime;
		
		// The first packet adds nothing because there is no previous time yet. Packets at 1000,
		// 1033 and 1066 ms give a total of 66 over a count of 3.
		totalVideoFrameInterval += (lastVideoPacketSentTime != 0) ? diff : 0;
		
		numberOfVideoPacketSent ++;
		
		lastVideoPacketSentTime = now;
		// A duplicate has its own position, so rewinding it in getByteArray leaves the caller's
		// buffer position untouched.
		ByteBuffer bufferDuplicate = duplicateBuffer(videoPacket);
		
		DataPacket packet = new DataPacket(getByteArray(bufferDuplicate), 0, isKeyFrame, timestamp, null, videoPacket.limit(), frameRotation, trackId);
		byte[] rawData = SerializationUtils.serialize(packet);
		
		if (logger.isDebugEnabled() && rawData.length > debugMaxVideoLength) {
			debugMaxVideoLength = rawData.length;
			
			logger.debug("latest max video packet size {}", debugMaxVideoLength);
		}
		
		for (NetSocket netSocket : videoConnections) {
			
			// Locking on the socket keeps writes from other threads on the same socket from
			// interleaving with this packet's bytes.
			synchronized (netSocket) {
				ClusterPacketHandler.sendPacket(rawData, netSocket);
			}
		}
		
		
	}

	/**
	 * Same flow as video, tagged type 1, with no key-frame flag and zero rotation.
	 */
	@Override
	public void sendAudioPacket(ByteBuffer audioPacket, long timestamp, String trackId) {
		long now = System.currentTimeMillis();
		
		numberOfAudioPacketSent ++;
		
		long diff = now - lastAudioPacketSentTime;
		
		totalAudioFrameInterval += (lastAudioPacketSentTime != 0) ? diff : 0;
		
		lastAudioPacketSentTime = now;
		ByteBuffer bufferDuplicate = duplicateBuffer(audioPacket);
		
		DataPacket packet = new DataPacket(getByteArray(bufferDuplicate), 1, false, timestamp, null, audioPacket.limit(), 0, trackId);

		byte[] rawData = SerializationUtils.serialize(packet);
		
		if (logger.isDebugEnabled() && rawData.length > debugMaxAudioLength) {
			debugMaxAudioLength = rawData.length;
			
			logger.debug("latest max audio packet size {}", debugMaxAudioLength);
		}
		
		
		for (NetSocket netSocket : audioConnections) {
			
			synchronized (netSocket) {
				ClusterPacketHandler.sendPacket(rawData, netSocket);	
			}
		}
		
	}
	
	/**
	 * Rewinds first, so it copies from index 0 up to the limit whatever the current position is,
	 * and it moves the given buffer's position to the limit.
	 */
	public byte[] getByteArray(ByteBuffer buffer) {
		buffer.rewind();
		byte[] data = new byte[buffer.limit()];
		
		buffer.get(data);
		
		return data;
		
	}


	@Override
	public int getTargetBitrate() {
		return 0;
	}

	public void start() {
		
	}

	/**
	 * The type codes match the DataPacket tags used when sending: 0 for video, 1 for audio.
	 */
	public void register(int dataType, NetSocket socket) {
		
		Queue<NetSocket> edgeConnections;
		
		// 0: video, 1: audio, otherwise data channel
		if (dataType == 0) {
			edgeConnections = videoConnections;
		}
		else if (dataType == 1) {
			edgeConnections = audioConnections;
		}
		else {
			
			edgeConnections= dataChannelConnections;
			
			//handle incoming datachannel messages
			socket.handler(new ClusterPacketHandler(packet -> {
				DataChannelPacket dataPacket = deserializePacket(packet);
				getDataChannelRouter().playerMessageReceived(null, streamInfo.getStreamId(), dataPacket.data, dataPacket.binary);
			}));
		}
		edgeConnections.add(socket);
		
		
		logger.info("Edge {} is registered to stream {} for packet type {}",
				socket.remoteAddress(), streamInfo.getStreamId(), dataType);

		// Removing the socket on close keeps the send loops from writing to a closed connection.
		socket.closeHandler(v -> {
			edgeConnections.remove(socket);
			
			logger.info("Edge {} is unregistered to stream {} for packet type {}", 
					socket.remoteAddress(), streamInfo.getStreamId(), dataType);
		});
		
		socket.exceptionHandler(throwable -> {
			logger.error("Socket exception for stream:{}, trace:{}", streamInfo.getStreamId(), ExceptionUtils.getStackTrace(throwable));
		});
	}


	/**
	 * Filtered the same way as the endpoint's reader; a bad or rejected stream becomes an
	 * unchecked SerializationException.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T deserializePacket(byte[] data) {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
			in.setObjectInputFilter(CLUSTER_PACKET_FILTER);
			return (T) in.readObject();
		} catch (ClassNotFoundException | IOException e) {
			throw new SerializationException(e);
		}
	}


	@Override
	public void setRemoteDescription(SessionDescription answerSdp) {
		
	}


	@Override
	public void addIceCandidate(IceCandidate iceCandidate) {
		// ignore
	}

	@Override
	public void setVideoResolution(int width,int height) {
		//ignored
	}

	@Override
	public IWebRTCMuxer getWebRTCMuxer(String sdp) {
		return webRTCMuxer;
	}

	/**
	 * Leaving the endpoint first means later edge registrations no longer match this stream while
	 * its sockets are being closed.
	 */
	@Override
	public void stop() {

		logger.info("Stoping Origin Server for streamId:{} for node group:{}", streamInfo.getStreamId(), streamInfo.getNodeGroup());
		//remove the stream from the endpoint
		this.endpoint.removeOriginServer(this);
		
		closeEdgeSockets();
		
		if (webRTCMuxer != null) {
			this.webRTCMuxer.unRegisterWebRTCClient(this);
		}
		
		// The router is only left if data channels were enabled and a router was set.
		if (isDataChannelEnabled() && getDataChannelRouter() != null) {
			getDataChannelRouter().removePlayer(streamInfo.getStreamId(), this);
		}

		logger.info("Origin server is stopped for streamId:{} for node group:{}", streamInfo.getStreamId(), streamInfo.getNodeGroup());

	}

	/**
	 * Each queue is cleared after its sockets are closed, so a close callback that arrives later
	 * finds nothing left to remove.
	 */
	public void closeEdgeSockets() {
		for (NetSocket netSocket : videoConnections) {
			netSocket.close();
		}

		videoConnections.clear();

		for (NetSocket netSocket : audioConnections) {
			netSocket.close();
		}

		audioConnections.clear();

		for (NetSocket netSocket : dataChannelConnections) {
			netSocket.close();
		}
		dataChannelConnections.clear();
	}
	

	public long getTimeToStartStreaming() {
		return 0;
	}

	public long getTimeToStop() {
		return 0;
	}
	
	/**
	 * Average milliseconds between video packets, divided by the call count; 66 ms over 3 calls
	 * gives 22. It returns 0 before any packet, which avoids dividing by zero.
	 */
	@Override
	public float getVideoFrameSentPeriod() {
		float period = 0;
		if (numberOfVideoPacketSent > 0) {
			period = (float) totalVideoFrameInterval / numberOfVideoPacketSent;
		}
		return period;
	}

	@Override
	public float getAudioFrameSentPeriod() {
		float period = 0;
		if (numberOfAudioPacketSent > 0) {
			period = (float) totalAudioFrameInterval / numberOfAudioPacketSent;
		}
		return period;
	}

	@Override
	public long getSendVideoPacketCallCount() {
		return numberOfVideoPacketSent;
	}

	@Override
	public long getSendAudioPacketCallCount() {
		return numberOfAudioPacketSent;
	}
	

	@Override
	public WebRTCVideoSendStats getVideoStats() {
		return null;
	}

	@Override
	public WebRTCAudioSendStats getAudioStats() {
		return null;
	}

	@Override
	public int getExcessiveBandwidthCount() {
		return 0;
	}

	@Override
	public void increaseExcessiveBandwidthCount() {
	}

	@Override
	public void resetExcessiveBandwidthCount() {
	}

	@Override
	public void cacheChannelParameters() {
	}

	@Override
	public int getCachedPacketLoss() {
		return 0;
	}

	@Override
	public int getRttMeasurement() {
		return 0;
	}

	@Override
	public int getPacketLoss() {
		return 0;
	}

	@Override
	public void setTryCountBeforeSwitchBack(int tryCountBeforeSwitchback) {
		//not implemented
	}

	@Override
	public int getTryCountBeforeSwitchBack() {
		return 0;
	}

	@Override
	public int getCachedRttMeasurement() {
		return 0;
	}


	/**
	 * Control events go to every data-channel socket, serialized as-is without a DataChannelPacket
	 * wrapper.
	 */
	@Override
	public void sendControlEvent(ControlEvent controlEvent) {
		byte[] rawData = SerializationUtils.serialize(controlEvent);
		for (NetSocket netSocket : dataChannelConnections) {
			synchronized (netSocket) {
				ClusterPacketHandler.sendPacket(rawData, netSocket);
			}
		}
	}


	/**
	 * Wraps the payload, binary flag and stream id in a DataChannelPacket so the edge can tell
	 * which stream the message belongs to.
	 */
	@Override
	public void sendMessageViaDataChannel(DataChannel.Buffer buffer) {
		ByteBuffer bufferDuplicate = duplicateBuffer(buffer.data);
		byte[] rawData = SerializationUtils.serialize(new DataChannelPacket(getByteArray(bufferDuplicate), buffer.binary, streamInfo.getStreamId()));
		
		logger.debug("sendMessageViaDataChannel length: {}", rawData.length);
		
		for (NetSocket netSocket : dataChannelConnections) {
			synchronized (netSocket) {
				ClusterPacketHandler.sendPacket(rawData, netSocket);
			}
		}
		
	}


	public DataChannelRouter getDataChannelRouter() {
		return dataChannelRouter;
	}


	/**
	 * Registers this server as a player under the stream id right away, so passing null throws a
	 * NullPointerException.
	 */
	public void setDataChannelRouter(DataChannelRouter dataChannelRouter) {
		this.dataChannelRouter = dataChannelRouter;
		dataChannelRouter.addPlayer(streamInfo.getStreamId(), this);
	}


	public boolean isDataChannelEnabled() {
		return dataChannelEnabled;
	}


	public void setDataChannelEnabled(boolean dataChannelEnabled) {
		this.dataChannelEnabled = dataChannelEnabled;
	}
	
	public int getForceStreamHeight(String streamId) {
		return 0;
	}

	@Override
	public boolean forceStreamQuality(int streamHeight, String subtrackId) {
		return false;
	}


	@Override
	public String getClientInfo() {
		return "";
	}

	public void removeTracksOnTheFly(String subtrackId) {

	}

	@Override
	public void addWebRTCMuxer(IWebRTCMuxer webrtcMuxer) {
		this.webRTCMuxer = webrtcMuxer;
	}

	/**
	 * Losing the muxer ends the relay, and stop() then unregisters this client from the same
	 * muxer.
	 */
	@Override
	public void removeWebRTCMuxer(IWebRTCMuxer webrtcMuxer) {
		stop();
	}


	@Override
	public void notifyWebRTCClientAboutChangeInResolution(int targetResolutionHeight, String trackId) {
		
	}


	@Override
	public String getRemoteIpAddress() {
		return "get from other node";
	}


	/**
	 * The duplicate shares content with the original but keeps its own position and limit.
	 */
	public ByteBuffer duplicateBuffer(ByteBuffer buffer) {
		return buffer.duplicate();
	}


	public StreamInfo getStreamInfo() {
		return streamInfo;
	}


	public void setStreamInfo(StreamInfo streamInfo) {
		this.streamInfo = streamInfo;
	}


	public Queue<NetSocket> getVideoConnections() {
		return videoConnections;
	}


	public void setVideoConnections(Queue<NetSocket> videoConnections) {
		this.videoConnections = videoConnections;
	}


	public Queue<NetSocket> getAudioConnections() {
		return audioConnections;
	}


	public void setAudioConnections(Queue<NetSocket> audioConnections) {
		this.audioConnections = audioConnections;
	}


	public Queue<NetSocket> getDataChannelConnections() {
		return dataChannelConnections;
	}


	public void setDataChannelConnections(Queue<NetSocket> dataChannelConnections) {
		this.dataChannelConnections = dataChannelConnections;
	}


	@Override
	public String getStreamId() {
		return streamInfo.getStreamId();
	}


	public String getAppName() {
		return appName;
	}

	public String getJwtSecretKey() {
		return jwtSecretKey;
	}

}
