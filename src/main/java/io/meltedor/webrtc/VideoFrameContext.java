package io.meltedor.webrtc;

import org.webrtc.VideoFrame;

/**
 * A received video frame waiting to be encoded, with its time relative to the start of the stream
 */
public class VideoFrameContext {

	public final VideoFrame videoFrame;
	/**
	 * Milliseconds from the start of the stream, not wall-clock time.
	 */
	public final long timestampMS;

	public VideoFrameContext(VideoFrame videoFrame, long timestampMS) {
		this.videoFrame = videoFrame;
		this.timestampMS = timestampMS;
	}
}
