/*
 * Gathers the media ports of one origin stream as they are reported one at a time, and once every
 * enabled track has a usable port, registers the stream with the WebRTC adaptor and saves its
 * StreamInfo a single time. Each port callback writes its port into the shared StreamInfo and then
 * calls saveAndRegister, so the callbacks may arrive in any order. The portsReady flag turns every
 * call after the first successful one into a no-op.
 */
package io.meltedor.enterprise.cluster.webrtc;

import io.meltedor.datastore.db.DataStore;
import io.meltedor.datastore.db.types.StreamInfo;
import io.meltedor.webrtc.api.IWebRTCAdaptor;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OriginServerStatusListener implements IOriginServerStatusListener {

	private IWebRTCAdaptor webRTCAdaptor;
	private DataStore dataStore;
	private StreamInfo streamInfo;
	private OriginServer originServer;
	/**
	 * Stays false until all enabled ports are positive. Once true, later port callbacks still
	 * update StreamInfo, but nothing is registered or saved again.
	 */
	private AtomicBoolean portsReady = new AtomicBoolean(false);
	private static Logger logger = LoggerFactory.getLogger(OriginServerStatusListener.class);

	public OriginServerStatusListener(IWebRTCAdaptor webRTCAdaptor, DataStore dataStore, StreamInfo streamInfo,
			OriginServer originServer) {
		this.webRTCAdaptor = webRTCAdaptor;
		this.dataStore = dataStore;
		this.streamInfo = streamInfo;
		this.originServer = originServer;
	}

	/**
	 * Synchronized so two port callbacks on different threads cannot both pass the readiness test
	 * and register the stream twice.
	 */
	public synchronized void saveAndRegister() {
		if (portsReady.get()) {
			return;
		}
		// A port of zero or less counts as not yet assigned, and disabled tracks are ignored. For
		// example, with video and audio enabled and data off, a video port of 5000 alone still
		// fails here because the audio port is 0.
		if ((streamInfo.isVideoEnabled() && streamInfo.getVideoPort() <= 0)
				|| (streamInfo.isAudioEnabled() && streamInfo.getAudioPort() <= 0)
				|| (streamInfo.isDataChannelEnabled() && streamInfo.getDataChannelPort() <= 0)) {
			logger.warn("OriginServer not ready. Current video:{} audio:{} data:{} for stream: {} - codec:{}",
					streamInfo.getVideoPort(), streamInfo.getAudioPort(), streamInfo.getDataChannelPort(),
					streamInfo.getStreamId(), streamInfo.getVideoCodec());
		} else {
			// Set before registering and saving, so it stays set even if either call throws.
			portsReady.set(true);
			logger.info(
					"OriginServer ready now. Video enabled/port:{}/{} Audio enabled/port:{}/{} Data Channel enabled/port:{}/{} for stream {} with height: {} codec:{}",
					streamInfo.isVideoEnabled(), streamInfo.getVideoPort(), streamInfo.isAudioEnabled(),
					streamInfo.getAudioPort(), streamInfo.isDataChannelEnabled(), streamInfo.getDataChannelPort(),
					streamInfo.getStreamId(), streamInfo.getVideoHeight(), streamInfo.getVideoCodec());

			webRTCAdaptor.registerWebRTCClient(streamInfo.getStreamId(), originServer, streamInfo.getVideoHeight(),
					streamInfo.getVideoCodec());
			dataStore.saveStreamInfo(streamInfo);
		}
	}

	@Override
	public void videoPortReady(int videoPort) {
		logger.info("video port({}) for origin stream {}", videoPort, streamInfo.getStreamId());
		streamInfo.setVideoPort(videoPort);
		saveAndRegister();
	}

	@Override
	public void audioPortReady(int audioPort) {
		logger.info("audio port({}) for origin stream {}", audioPort, streamInfo.getStreamId());
		streamInfo.setAudioPort(audioPort);
		saveAndRegister();
	}

	@Override
	public void dataChannelPortReady(int dataChannelPort) {
		logger.info("data channel port({}) for origin stream {}", dataChannelPort, streamInfo.getStreamId());
		streamInfo.setDataChannelPort(dataChannelPort);
		saveAndRegister();
	}


}
