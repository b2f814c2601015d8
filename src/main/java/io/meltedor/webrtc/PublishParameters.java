/*
 * Holds what a publish request carries: a stream id fixed at construction, optional strings set
 * afterwards through setters, and two media flags. Only streamId is final, so it is the one value
 * that cannot change after the object is made. Every other field can be reset at any time, and the
 * strings stay null until a setter is called.
 */
package io.meltedor.webrtc;

/**
 * What a publish request (WebSocket or WHIP) carries.
 */
public class PublishParameters {

	/**
	 * Set only by the constructor and has no setter.
	 */
	private final String streamId;
	private String token;
	private String subscriberId;
	private String subscriberCode;
	private String streamName;
	private String mainTrack;
	private String metaData;
	private String linkedSessionForSignaling;
	private String role;
	/**
	 * Both flags start true, so a request that never calls a setter keeps video and audio on.
	 */
	private boolean enableVideo = true;
	private boolean enableAudio = true;

	public PublishParameters(String streamId) {
		this.streamId = streamId;
	}

	public String getStreamId() {
		return streamId;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getSubscriberId() {
		return subscriberId;
	}

	public void setSubscriberId(String subscriberId) {
		this.subscriberId = subscriberId;
	}

	public String getSubscriberCode() {
		return subscriberCode;
	}

	public void setSubscriberCode(String subscriberCode) {
		this.subscriberCode = subscriberCode;
	}

	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	public String getMainTrack() {
		return mainTrack;
	}

	public void setMainTrack(String mainTrack) {
		this.mainTrack = mainTrack;
	}

	public String getMetaData() {
		return metaData;
	}

	public void setMetaData(String metaData) {
		this.metaData = metaData;
	}

	public String getLinkedSessionForSignaling() {
		return linkedSessionForSignaling;
	}

	public void setLinkedSessionForSignaling(String linkedSessionForSignaling) {
		this.linkedSessionForSignaling = linkedSessionForSignaling;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public boolean isEnableVideo() {
		return enableVideo;
	}

	public void setEnableVideo(boolean enableVideo) {
		this.enableVideo = enableVideo;
	}

	public boolean isEnableAudio() {
		return enableAudio;
	}

	public void setEnableAudio(boolean enableAudio) {
		this.enableAudio = enableAudio;
	}
}
