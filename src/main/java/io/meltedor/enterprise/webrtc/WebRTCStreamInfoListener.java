package io.meltedor.enterprise.webrtc;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webrtc.IceCandidate;

import io.meltedor.datastore.db.DataStore;
import io.meltedor.enterprise.adaptive.WebRTCEncoderAdaptor;

/**
 * Takes the events of a server-side peer (a publisher's adaptor or a player's client) and relays them to the
 * signalling session of its WebSocket handler and to the data store.
 */
public abstract class WebRTCStreamInfoListener {

	private static final Logger logger = LoggerFactory.getLogger(WebRTCStreamInfoListener.class);

	public enum ErrorCode {
		NO_PACKET_RECEIVED_FOR_TIMEOUT_DURATION
	}

	protected final DataStore dataStore;
	/**
	 * Not final: setWebsocketHandler points later events at another handler and its session.
	 */
	protected WebSocketEnterpriseHandler websocketHandler;
	/**
	 * May be null. It is passed to each message as it stands.
	 */
	protected String subscriberId;

	protected WebRTCStreamInfoListener(DataStore dataStore, WebSocketEnterpriseHandler websocketHandler) {
		this.dataStore = dataStore;
		this.websocketHandler = websocketHandler;
	}

	public abstract void streamingStarted(String streamId, List<String> trackIds);

	public abstract void streamingStopped(String streamId, List<String> trackIds);

	public void iceCandidateReceived(IceCandidate candidate, String streamId, String linkedSession) {
		// Each candidate is sent as soon as it is found, tagged with the stream and the linked
		// session.
		websocketHandler.sendTakeCandidateMessage(candidate.sdpMLineIndex, candidate.sdpMid, candidate.sdp, streamId,
				websocketHandler.getSession(), linkedSession, subscriberId);
	}

	public void localDescriptionSet(String sdp, String type, String streamId, Map<String, String> midSidMap, String linkedSession) {
		websocketHandler.sendSDPConfiguration(sdp, type, streamId, websocketHandler.getSession(), midSidMap, linkedSession, subscriberId);
	}

	/**
	 * WebSocket signalling sends each candidate as it comes (trickle ICE), so it needs nothing when gathering ends
	 */
	public void iceGatheringCompleted(String sdp) {
		logger.debug("ICE gathering completed for subscriber:{}", subscriberId);
	}

	public void avgBitrateMeasurement(String streamId, BigInteger videoBytesPerSecond, BigInteger audioBytesPerSecond) {
		// Only logs. Nothing is sent or stored.
		logger.debug("Average bitrate of stream:{} video:{} B/s audio:{} B/s", streamId, videoBytesPerSecond, audioBytesPerSecond);
	}

	/**
	 * The client's publish request is accepted: it may send its offer
	 */
	public void requestAccepted(String streamId) {
		websocketHandler.sendStartJSON(streamId, websocketHandler.getSession());
	}

	public void encoderNotOpenedError(String streamId) {
		websocketHandler.sendEncoderNotOpenedError(streamId, subscriberId);
	}

	public void publishTimeoutError(String streamId) {
		websocketHandler.sendPublishTimeoutError(streamId, subscriberId);
	}

	public void errorOccured(String streamId, ErrorCode errorCode) {
		// Only this code is sent to the client. Any code added later sends nothing until it is
		// handled here.
		if (errorCode == ErrorCode.NO_PACKET_RECEIVED_FOR_TIMEOUT_DURATION) {
			websocketHandler.sendNoPacketReceivedTimeoutError(streamId, subscriberId);
		}
	}

	public void remoteDescriptionFailure(String streamId) {
		websocketHandler.sendRemoteDescriptionSetFailure(websocketHandler.getSession(), streamId, subscriberId);
	}

	public void localDescriptionFailure(String streamId) {
		websocketHandler.sendLocalDescriptionSetFailure(websocketHandler.getSession(), streamId, subscriberId);
	}

	/**
	 * The publisher lost its connection: it is kept for a while so that a new session can take it over
	 */
	public void streamingBeingStop(String streamId, WebRTCEncoderAdaptor encoderAdaptor) {
		// The handler keeps the adaptor in its to-be-stopped list, where a new session can restore
		// it.
		websocketHandler.addPublisherToBeStopped(streamId, encoderAdaptor);
	}

	public void streamingSessionRestored(String streamId) {
		// Taken off the to-be-stopped list before the client is told, so the restored publisher is
		// not treated as a leftover.
		websocketHandler.removePublisherToBeStopped(streamId);
		websocketHandler.sendStreamingSessionRestoredNotification(streamId, subscriberId);
	}

	public WebSocketEnterpriseHandler getWebsocketHandler() {
		return websocketHandler;
	}

	public void setWebsocketHandler(WebSocketEnterpriseHandler websocketHandler) {
		this.websocketHandler = websocketHandler;
	}
}
