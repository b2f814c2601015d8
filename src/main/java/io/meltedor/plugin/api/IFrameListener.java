package io.meltedor.plugin.api;

import org.bytedeco.ffmpeg.avutil.AVFrame;

/**
 * A plugin that gets the decoded frames of a stream, or gives frames of its own.
 */
public interface IFrameListener {

	/** @return a frame to go on instead of the given one, or null to let the given one go on */
	AVFrame onAudioFrame(String streamId, AVFrame audioFrame);

	/** @return a frame to go on instead of the given one, or null to let the given one go on */
	AVFrame onVideoFrame(String streamId, AVFrame videoFrame);

	/**
	 * The stream's video codec parameters and time base, for the given stream id.
	 */
	void setVideoStreamInfo(String streamId, StreamParametersInfo videoStreamInfo);

	void setAudioStreamInfo(String streamId, StreamParametersInfo audioStreamInfo);
}
