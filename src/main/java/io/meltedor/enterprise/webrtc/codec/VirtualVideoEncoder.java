/*
 * Plays the engine's video encoder for frames that arrive already encoded. The engine calls
 * initEncode, which stores its callback and starting bitrate; setEncodedFrameBuffer then wraps
 * each frame as an EncodedImage and passes it through that callback; release clears the callback
 * so later frames are dropped. setRateAllocation keeps the engine's current bitrate readable
 * through getAdjustedBitrate.
 */
package io.meltedor.enterprise.webrtc.codec;

import java.nio.ByteBuffer;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webrtc.EncodedImage;
import org.webrtc.NaluIndex;
import org.webrtc.VideoCodecStatus;
import org.webrtc.VideoEncoder;

/**
 * An encoder whose frames come encoded: it hands each one to the engine, which sends it
 */
public class VirtualVideoEncoder implements VideoEncoder {

	private static Logger logger = LoggerFactory.getLogger(VirtualVideoEncoder.class);

	private final String streamId;
	private volatile Callback callback;
	/** the engine's bandwidth estimate, bps */
	private volatile int adjustedBitrate;

	public VirtualVideoEncoder(String streamId) {
		this.streamId = streamId;
	}

	@Override
	public VideoCodecStatus initEncode(Settings settings, Callback encodeCallback) {
		// startBitrate is in kbps, so it is scaled to bps. For example, 300 becomes 300000.
		this.adjustedBitrate = settings.startBitrate * 1000;
		this.callback = encodeCallback;
		return VideoCodecStatus.OK;
	}

	@Override
	public VideoCodecStatus release() {
		callback = null;
		return VideoCodecStatus.OK;
	}

	@Override
	public VideoCodecStatus setRateAllocation(BitrateAllocation allocation, int framerate) {
		// The allocation sum is already in bps, so it replaces the value as is.
		this.adjustedBitrate = allocation.getSum();
		return VideoCodecStatus.OK;
	}

	public void setEncodedFrameBuffer(ByteBuffer data, boolean isKeyFrame, long timestampNs, int frameRotation, List<NaluIndex> naluIndices, String trackId) {
		// The volatile callback is read once, so a release() between the null check and the call
		// cannot null it mid-use.
		Callback encodeCallback = callback;
		if (encodeCallback == null) {
			// Frames arriving before initEncode or after release are dropped, not queued.
			logger.debug("Engine has not started the encoder of track:{} for stream:{} yet", trackId, streamId);
			return;
		}
		// Width and height are given as 0; the engine receives only the bytes, the timestamp, the
		// frame type and the rotation.
		encodeCallback.onEncodedFrame(new EncodedImage(data, 0, 0, timestampNs,
				isKeyFrame ? EncodedImage.FrameType.VideoFrameKey : EncodedImage.FrameType.VideoFrameDelta, frameRotation));
	}

	public int getAdjustedBitrate() {
		return adjustedBitrate;
	}

	/** the engine reports no loss and no round trip time: there is no network here */
	public int getPacketLossAverage() {
		return 0;
	}

	public int getRttMeasurementsAverage() {
		return 0;
	}
}
