/*
 * A plain bean that describes one rendition offered by an origin node.
 * EncoderAdaptor.startOriginIfRequired builds one for each WebRTC muxer, saves it to the data
 * store and hands it to an OriginServer. The host, the port and the node group tell a reader where
 * the rendition can be pulled. The codec, the size and the bitrates tell it what the stream
 * carries.
 */
package io.meltedor.datastore.db.types;

import io.meltedor.cluster.IStreamInfo;
import io.meltedor.webrtc.VideoCodec;

/**
 * One rendition of a stream as its origin node offers it to the edges: where to pull it and what it carries.
 */
public class StreamInfo implements IStreamInfo {

	private String streamId;
	private boolean videoEnabled;
	private boolean audioEnabled;
	private boolean dataChannelEnabled;
	/**
	 * Written through setHeight, not setVideoHeight. The width works the same way through
	 * setWidth.
	 */
	private int videoHeight;
	private int videoWidth;
	private VideoCodec videoCodec;
	private int videoBitrate;
	private int audioBitrate;
	/**
	 * A clock rate per track. startOriginIfRequired always writes 1000 for video and 48000 for
	 * audio.
	 */
	private int videoRTimebase;
	private int audioRTimebase;
	/**
	 * The address of the offering node. startOriginIfRequired fills it from the server settings'
	 * host address.
	 */
	private String host;
	/**
	 * The port of the origin server on that host, taken from the server settings.
	 */
	private int originPort;
	/**
	 * Stays "default" until setNodeGroup is called. startOriginIfRequired always overwrites it
	 * with the server's node group.
	 */
	private String nodeGroup = "default";

	public String getStreamId() {
		return streamId;
	}

	public void setStreamId(String streamId) {
		this.streamId = streamId;
	}

	public boolean isVideoEnabled() {
		return videoEnabled;
	}

	public void setVideoEnabled(boolean videoEnabled) {
		this.videoEnabled = videoEnabled;
	}

	public boolean isAudioEnabled() {
		return audioEnabled;
	}

	public void setAudioEnabled(boolean audioEnabled) {
		this.audioEnabled = audioEnabled;
	}

	public boolean isDataChannelEnabled() {
		return dataChannelEnabled;
	}

	public void setDataChannelEnabled(boolean dataChannelEnabled) {
		this.dataChannelEnabled = dataChannelEnabled;
	}

	public int getVideoHeight() {
		return videoHeight;
	}

	/**
	 * The setter name differs from the getter getVideoHeight, so callers must use setHeight.
	 */
	public void setHeight(int videoHeight) {
		this.videoHeight = videoHeight;
	}

	public int getVideoWidth() {
		return videoWidth;
	}

	public void setWidth(int videoWidth) {
		this.videoWidth = videoWidth;
	}

	public VideoCodec getVideoCodec() {
		return videoCodec;
	}

	public void setVideoCodec(VideoCodec videoCodec) {
		this.videoCodec = videoCodec;
	}

	public int getVideoBitrate() {
		return videoBitrate;
	}

	public void setVideoBitrate(int videoBitrate) {
		this.videoBitrate = videoBitrate;
	}

	public int getAudioBitrate() {
		return audioBitrate;
	}

	public void setAudioBitrate(int audioBitrate) {
		this.audioBitrate = audioBitrate;
	}

	public int getVideoRTimebase() {
		return videoRTimebase;
	}

	public void setVideoRTimebase(int videoRTimebase) {
		this.videoRTimebase = videoRTimebase;
	}

	public int getAudioRTimebase() {
		return audioRTimebase;
	}

	public void setAudioRTimebase(int audioRTimebase) {
		this.audioRTimebase = audioRTimebase;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getOriginPort() {
		return originPort;
	}

	public void setOriginPort(int originPort) {
		this.originPort = originPort;
	}

	public String getNodeGroup() {
		return nodeGroup;
	}

	public void setNodeGroup(String nodeGroup) {
		this.nodeGroup = nodeGroup;
	}

	/** Offered by the global origin group: nodes of other groups pull it from there */
	private boolean globalHost;

	public boolean isGlobalHost() {
		return globalHost;
	}

	public void setGlobalHost(boolean globalHost) {
		this.globalHost = globalHost;
	}
}
