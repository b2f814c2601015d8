package io.meltedor.enterprise.adaptive.base;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decodes audio packets to frames with the FFmpeg decoder of the codec in the given parameters
 */
public class AudioDecoder {

	protected Logger logger = LoggerFactory.getLogger(AudioDecoder.class);

	protected String streamId;

	private AVCodecContext decoderContext;

	private AVFrame decodedFrame;

	/**
	 * Returns false when no decoder exists for the codec id or it cannot be opened; the frame is
	 * allocated only after a successful open.
	 */
	public boolean prepareAudioDecoder(AVCodecParameters codecParameters) {
		AVCodec codec = avcodec.avcodec_find_decoder(codecParameters.codec_id());
		if (codec == null) {
			logger.error("No decoder for codec id:{} stream:{}", codecParameters.codec_id(), streamId);
			return false;
		}
		decoderContext = avcodec.avcodec_alloc_context3(codec);
		// Copies the stream's parameters (sample rate, channel layout, extradata) into the
		// context, so this must happen before avcodec_open2.
		avcodec.avcodec_parameters_to_context(decoderContext, codecParameters);
		int ret = avcodec.avcodec_open2(decoderContext, codec, (AVDictionary) null);
		if (ret < 0) {
			logger.error("Cannot open audio decoder {} for stream:{} error:{}", codec.name().getString(), streamId, ret);
			avcodec.avcodec_free_context(decoderContext);
			decoderContext = null;
			return false;
		}
		decodedFrame = avutil.av_frame_alloc();
		return true;
	}

	/** Sends a packet whose timestamps are in timeBase to the decoder */
	public int sendAudioPacket(AVRational timeBase, AVPacket packet) {
		// A null time base keeps whatever pkt_timebase the context already had.
		if (timeBase != null) {
			decoderContext.pkt_timebase(timeBase);
		}
		int ret = avcodec.avcodec_send_packet(decoderContext, packet);
		if (ret < 0) {
			logger.warn("Cannot send audio packet to decoder for stream:{} error:{}", streamId, ret);
		}
		return ret;
	}

	/** The next decoded frame (owned by the decoder, valid until the next call), or null if none is ready */
	public AVFrame receiveAudioPacket() {
		// Releases the previous frame's buffers before reuse, so a frame returned earlier is no
		// longer valid after this call.
		avutil.av_frame_unref(decodedFrame);
		// Every negative result (EAGAIN, EOF or a real error) gives null, so callers cannot tell
		// them apart.
		return avcodec.avcodec_receive_frame(decoderContext, decodedFrame) < 0 ? null : decodedFrame;
	}

	public void stop() {
		// Both fields are nulled after freeing, so calling stop again does nothing.
		if (decoderContext != null) {
			avcodec.avcodec_free_context(decoderContext);
			decoderContext = null;
		}
		if (decodedFrame != null) {
			avutil.av_frame_free(decodedFrame);
			decodedFrame = null;
		}
	}
}
