/*
 * Forwards already-encoded video without transcoding. prepareCodecLocal keeps the source size,
 * timebase and codec parameters, adds a video stream with them to every registered muxer, then
 * notifies the listener and marks itself running. Muxers that join later get the same stream in
 * addMuxer. The codec id comes from setVideoCodec or setCodecId and has to be set before
 * prepareCodecLocal, or muxers receive -1.
 */
package io.meltedor.enterprise.adaptive.video;

import io.meltedor.enterprise.adaptive.IEncoderListener;
import io.meltedor.enterprise.adaptive.base.VideoEncoder;
import io.meltedor.muxer.Muxer;
import io.meltedor.webrtc.VideoCodec;

import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.bytedeco.ffmpeg.global.avcodec;

public class SFUForwarder extends VideoEncoder {

	private IEncoderListener encoderListener;

	/**
	 * -1 means no codec has been chosen yet.
	 */
	int codecId = -1;
	
	private VideoCodec videoCodec;

	public SFUForwarder(int height, int videoBitrate, IEncoderListener encoderListener, String streamId) {
		super(height, videoBitrate, streamId);
		
		this.encoderListener = encoderListener;
	}
	
	@Override
	protected void prepareCodecLocal(int sourceWidth, int sourceHeight, AVRational videoCodecTimebase,
			AVRational sampleAspectRatio, int gopSize, int streamIndex, boolean isAVC, AVCodecParameters codecpar) throws Exception {
		
		this.streamIndex = streamIndex;
		
		resolutionWidth = sourceWidth;
		resolutionHeight = sourceHeight;
		
		// Kept by reference here, not copied into a new AVRational.
		this.videoCodecTimebase = videoCodecTimebase;
		this.isAVC = isAVC;
		this.codecpar = codecpar;
		
		for (Muxer muxer : muxerList) {
			muxer.addVideoStream(resolutionWidth, resolutionHeight, videoCodecTimebase, codecId, streamIndex, isAVC, codecpar);
		}
		
		if (encoderListener != null) {
			encoderListener.encoderIsReady();
		}
		
		running.set(true);
		
	}
	
	@Override
	public void addMuxer(Muxer muxer) {
		synchronized (lock) {
			if (running.get()) {
				muxer.addVideoStream(resolutionWidth, resolutionHeight, videoCodecTimebase, codecId, streamIndex, isAVC, codecpar);
			}
			super.addMuxer(muxer);
		}
	}
	
	/**
	 * No frame is encoded here; each call only counts and reports no output.
	 */
	@Override
	public boolean writeFrameInternal(AVFrame frame, int streamIndex, long captureTimeMS) throws Exception {
		encodedPacketCount++;
		return false;
	}
	
	@Override
	public String getCodecName() {
		// Returns SFUForwarder, the simple class name.
		return this.getClass().getSimpleName();
	}
	
	@Override
	public int getCodecId() {
		return codecId;
	}
	
	public void setCodecId(int codecId) {
		this.codecId = codecId;
	}
	
	@Override
	public VideoCodec getCodec() {
		return videoCodec;
	}
	
	public void setVideoCodec(VideoCodec codec) {
		this.videoCodec = codec;
		
		// An unsupported codec is still stored in videoCodec, but codecId keeps its previous
		// value.
		if (codec == VideoCodec.H264) {
			codecId = avcodec.AV_CODEC_ID_H264;
		}
		else if (codec == VideoCodec.VP8) {
			codecId = avcodec.AV_CODEC_ID_VP8;
		}
		else if (codec == VideoCodec.AV1) {
			codecId = avcodec.AV_CODEC_ID_AV1;
		}
		else if (codec == VideoCodec.H265) {
			codecId = avcodec.AV_CODEC_ID_HEVC;
		}
		else {
			logger.error("Unsupported codec({}) is set", codec);
		}
		
	}
	
}
