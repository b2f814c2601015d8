package io.meltedor.enterprise.webrtc;

import java.util.List;

import io.meltedor.datastore.db.DataStore;
import io.meltedor.enterprise.adaptive.WebRTCEncoderAdaptor;
import io.meltedor.settings.ServerSettings;

/**
 * The listener of a WebRTC publisher: tells the publishing session when its streams start and stop, and hands
 * the answer to the WHIP request once ICE gathering ends.
 */
public class WebRTCPublishStreamInfoListener extends WebRTCStreamInfoListener {

	private WhipSignalingHandler httpSignalingHandler;

	public WebRTCPublishStreamInfoListener(DataStore dataStore, WebSocketEnterpriseHandler websocketHandler, String mainTrackId,
			ServerSettings serverSettings) {
		// subscriberId stays null until setSubscriberId runs. Until then no subscriber state is
		// written to the data store.
		super(dataStore, websocketHandler);
	}

	/**
	 * @param streamIds the streams of the publisher that started
	 */
	@Override
	public void streamingStarted(String mainTrackId, List<String> streamIds) {
		for (String streamId : streamIds) {
			if (subscriberId != null) {
				dataStore.updateSubscriberConnected(streamId, subscriberId, "publish", true);
			}
			websocketHandler.sendPublishStartedMessage(streamId, websocketHandler.getSession(), subscriberId);
		}
	}

	/**
	 * @param streamIds the streams of the publisher that stopped for good
	 */
	@Override
	public void streamingStopped(String mainTrackId, List<String> streamIds) {
		String sessionId = websocketHandler.getSessionId();
		for (String streamId : streamIds) {
			// Dropped from the to-be-stopped list, so no later session restores a publisher that
			// stopped for good.
			websocketHandler.removePublisherToBeStopped(streamId);
			WebRTCEncoderAdaptor sessionPublisher = websocketHandler.getApplicationAdaptor().getPublisherAdaptorList().get(sessionId);
			// The session's entry is removed only when it holds this stream, so another stream of
			// the same session keeps its entry.
			if (sessionPublisher != null && streamId.equals(sessionPublisher.getStreamId())) {
				websocketHandler.removePublisherFromSessionAdaptorList(sessionId);
			}
			if (subscriberId != null) {
				dataStore.updateSubscriberConnected(streamId, subscriberId, "publish", false);
			}
			websocketHandler.sendPublishFinishedMessage(streamId, websocketHandler.getSession(), subscriberId);
		}
	}

	/**
	 * A WHIP publisher gets the answer with all candidates in it
	 */
	@Override
	public void iceGatheringCompleted(String sdp) {
		// Null for WebSocket publishers, which got their candidates one by one. Nothing is sent
		// then, and the base class's debug log is skipped.
		if (httpSignalingHandler != null) {
			httpSignalingHandler.onIceGatheringCompleted(sdp);
		}
	}

	public void setSubscriberId(String subscriberId) {
		this.subscriberId = subscriberId;
	}

	public void setHttpSignalingHandler(WhipSignalingHandler httpSignalingHandler) {
		this.httpSignalingHandler = httpSignalingHandler;
	}
}
