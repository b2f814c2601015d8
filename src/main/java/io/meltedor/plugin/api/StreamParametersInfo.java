/*
 * Holds a stream's codec parameters and time base, plus two flags: whether that media is enabled,
 * and whether the stream is hosted on another node. These are plain fields with no checks, and a
 * null parameter or time base is stored as given.
 */
package io.meltedor.plugin.api;

import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avutil.AVRational;

/**
 * The codec parameters and the time base of a stream's video or audio, as a plugin gets them.
 */
public class StreamParametersInfo {

	private AVCodecParameters codecParameters;
	/**
	 * The unit of the packet timestamps the plugin receives for this media.
	 */
	private AVRational timeBase;
	private boolean enabled;
	private boolean hostedInOtherNode;

	public AVCodecParameters getCodecParameters() {
		return codecParameters;
	}

	public void setCodecParameters(AVCodecParameters codecParameters) {
		this.codecParameters = codecParameters;
	}

	public AVRational getTimeBase() {
		return timeBase;
	}

	public void setTimeBase(AVRational timeBase) {
		this.timeBase = timeBase;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isHostedInOtherNode() {
		return hostedInOtherNode;
	}

	public void setHostedInOtherNode(boolean hostedInOtherNode) {
		this.hostedInOtherNode = hostedInOtherNode;
	}
}
