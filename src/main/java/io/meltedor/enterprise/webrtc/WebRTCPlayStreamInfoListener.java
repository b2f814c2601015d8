package io.meltedor.enterprise.webrtc;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Set;

import org.webrtc.DataChannel;

import io.meltedor.datastore.db.DataStore;
import io.meltedor.enterprise.adaptive.WebRTCEncoderAdaptor;
import io.meltedor.settings.ServerSettings;

/**
 * The listener of a WebRTC player: tells the playing session when play starts and stops, about subtracks and
 * bitrates, keeps the stream's WebRTC viewer count and the subscriber's connection in the data store.
 */
public class WebRTCPlayStreamInfoListener extends WebRTCStreamInfoListener {

	private final WebRTCClient webRTCClient;
	/**
	 * Lets streamingStopped undo the viewer count and subscriber state only after a start. Guarded
	 * by the synchronized methods.
	 */
	private boolean started;

	public WebRTCPlayStreamInfoListener(DataStore dataStore, WebSocketEnterpriseHandler websocketHandler, ServerSettings serverSettings,
			String subscriberId, String subscriberName, WebRTCClient webRTCClient, String viewerInfo) {
		super(dataStore, websocketHandler);
		this.subscriberId = subscriberId;
		this.webRTCClient = webRTCClient;
	}

	@Override
	public synchronized void streamingStarted(String streamId, List<String> trackIds) {
		started = true;
		// Each start call adds one WebRTC viewer, even a second start with no stop between.
		dataStore.updateWebRTCViewerCount(streamId, true);
		if (subscriberId != null) {
			dataStore.updateSubscriberConnected(streamId, subscriberId, "play", true);
		}
		websocketHandler.sendPlayStartedMessage(streamId, websocketHandler.getSession(), subscriberId);
	}

	@Override
	public synchronized void streamingStopped(String streamId, List<String> trackIds) {
		if (started) {
			started = false;
			dataStore.updateWebRTCViewerCount(streamId, false);
			if (subscriberId != null) {
				dataStore.updateSubscriberConnected(streamId, subscriberId, "play", false);
			}
		}
		// Play-finished is sent even when play never started.
		websocketHandler.sendPlayFinishedMessage(streamId, websocketHandler.getSession(), subscriberId);
	}

	public void bitrateMeasurement(String streamId, int targetBitrate, int videoBitrate, int audioBitrate) {
		websocketHandler.sendBitrateMeasurement(streamId, targetBitrate, videoBitrate, audioBitrate, subscriberId);
	}

	public void sendSubtrackAdded(String mainTrackId, String trackId) {
		websocketHandler.sendSubtrackAdded(mainTrackId, trackId);
	}

	public void sendSubtrackRemoved(String mainTrackId, String trackId) {
		websocketHandler.sendSubtrackRemoved(mainTrackId, trackId);
	}

	public void sendDebugInfo(String debugInfo) {
		websocketHandler.sendDebugInfo(debugInfo, subscriberId);
	}

	/**
	 * A player of a virtual main track (a room) sent a data channel message: it goes to the publishers of the
	 * room's subtracks on this server, but not to the player's own track
	 */
	public void playerMessageReceivedForVirtualStream(String streamId, byte[] data, boolean binary) {
		if ("none".equals(websocketHandler.getAppSettings().getDataChannelPlayerDistribution())) {
			return;
		}
		// A live view of the client's subtrack map, so it reflects subtracks as they come and go.
		Set<String> subtrackIds = webRTCClient.getMapSubtrackState().keySet();
		// Only publishers in this server's publisher map get the message.
		for (WebRTCEncoderAdaptor publisher : websocketHandler.getApplicationAdaptor().getPublisherAdaptorList().values()) {
			String publisherStreamId = publisher.getStreamId();
			if (subtrackIds.contains(publisherStreamId) && !publisherStreamId.equals(streamId)
					&& !publisherStreamId.equals(webRTCClient.getSelfTrackId())) {
				// Each publisher gets its own copy of the bytes, so a change by one reaches
				// neither the others nor the caller's array.
				publisher.sendMessageViaDataChannel(new DataChannel.Buffer(ByteBuffer.wrap(data.clone()), binary));
			}
		}
	}
}
