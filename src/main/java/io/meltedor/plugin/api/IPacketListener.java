package io.meltedor.plugin.api;

import org.bytedeco.ffmpeg.avcodec.AVPacket;

/**
 * A plugin that gets the encoded packets of a stream.
 */
public interface IPacketListener {

	/**
	 * The packet's bytes are valid only during the call.
	 */
	AVPacket onVideoPacket(String streamId, AVPacket packet);

	AVPacket onAudioPacket(String streamId, AVPacket packet);

	void setVideoStreamInfo(String streamId, StreamParametersInfo videoStreamInfo);

	void setAudioStreamInfo(String streamId, StreamParametersInfo audioStreamInfo);
}
