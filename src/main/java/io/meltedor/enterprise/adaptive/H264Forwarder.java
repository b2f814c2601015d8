/*
 * Passes an already encoded H.264 stream through without encoding it. prepareCodecLocal keeps the
 * source dimensions, registers a video stream built from the given codec parameters with every
 * muxer and then notifies the listener. writeFrameInternal returns false for every frame.
 */
package io.meltedor.enterprise.adaptive;

import static org.bytedeco.javacpp.avcodec.*;
import static org.bytedeco.javacpp.avutil.*;

import io.meltedor.enterprise.adaptive.base.VideoEncoder;
import io.meltedor.muxer.Muxer;

public class H264Forwarder extends VideoEncoder {

	private IEncoderListener encoderListener;

	public H264Forwarder(int resolutionHeight, int bitrate, IEncoderListener encoderListener) {
		super(resolutionHeight, bitrate);
		this.encoderListener = encoderListener;
	}

	@Override
	protected void prepareCodecLocal(int sourceWidth, int sourceHeight, AVRational videoCodecTimebase,
			AVRational sampleAspectRatio, int gopSize, int streamIndex, boolean isAVC, AVCodecParameters codecpar) throws Exception {
		resolutionWidth  = sourceWidth;
		resolutionHeight = sourceHeight;

		for (Muxer muxer : muxerList) {
			muxer.addVideoStream(resolutionWidth, resolutionHeight, videoCodecTimebase, AV_CODEC_ID_H264, streamIndex, isAVC, codecpar);
		}
		
		// The listener is optional; with null, no notification is sent.
		if (encoderListener != null) {
			encoderListener.encoderIsReady();
		}
	}

	@Override
	public boolean writeFrameInternal(AVFrame frame, int streamIndex, long captureTimeMS) throws Exception {
		return false;
	}

	@Override
	public String getCodecName() {
		return this.getClass().getSimpleName();
	}
	

}
