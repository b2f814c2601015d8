/*
 * Encodes audio frames with libopus and writes each produced packet to every registered muxer.
 * prepareCodecLocal looks up the codec by name, limits the sample rate to the accepted set, opens
 * the context and allocates the sample buffers and output frame. It then registers the stream with
 * each muxer and sets running last. encode reuses the avpacket field and adds its duration to the
 * processing statistics.
 */
package io.meltedor.enterprise.adaptive;

import static org.bytedeco.javacpp.avcodec.*;
import static org.bytedeco.javacpp.avutil.*;

import io.meltedor.enterprise.adaptive.base.AudioEncoder;
import io.meltedor.muxer.Muxer;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.PointerPointer;
import org.bytedeco.javacpp.avcodec;
import org.bytedeco.javacpp.avutil;

public class OpusEncoder extends AudioEncoder {

	/**
	 * Start time of the current encode call, in nanoseconds.
	 */
	private long entranceTime;
	private static final int SAMPLE_RATE = 48000;
	
	public OpusEncoder(int bitrate) {
		super(bitrate);
	}

	@Override
	protected void prepareCodecLocal(int sampleRate, int channelLayout, int streamIndex) throws Exception {
		audioCodec  = getLibOpusCodec();
		
		if (channelLayout == 0) {
			// Set the default channel to 3, indicating AV_CH_LAYOUT_STEREO
	        channelLayout = avutil.AV_CH_LAYOUT_STEREO; 
		}
		
		if (audioCodec == null) {
			throw new Exception("Could not find encoder 86076");
		}
		
		logger.info("encoder name {} source sample rate {}, channel layout {}", audioCodec.name().getString(), sampleRate, channelLayout);

		audioCodecContext = avcodec_alloc_context3(audioCodec);
		if (audioCodecContext == null) {
			throw new Exception("Could not allocate codec context: AV_CODEC_ID_OPUS");
		}

		// Any rate outside the five listed falls back to 48000; for example, 44100 becomes 48000.
		// Only the codec context changes, and no input is resampled here.
		switch (sampleRate) {
		case 48000:
			break;
		case 24000:
			break;
		case 16000:
			break;
		case 12000:
			break;
		case 8000:
			break;
		default:
			sampleRate = SAMPLE_RATE;
		}
		audioCodecContext.sample_rate(sampleRate);
		audioCodecContext.channel_layout(channelLayout);
		// The channel count comes from the stored layout, so a zero input layout yields two
		// channels through the stereo default.
		audioCodecContext.channels(av_get_channel_layout_nb_channels(audioCodecContext.channel_layout()));
		audioCodecContext.sample_fmt(AV_SAMPLE_FMT_S16);
		audioCodecContext.time_base().num(1);
		// The time base uses the rate after the fallback, so pts counts samples.
		audioCodecContext.time_base().den(audioCodecContext.sample_rate());
		audioCodecContext.bit_rate(getBitrate());

		/* open it */
		int ret = avcodec_open2(audioCodecContext, audioCodec, (AVDictionary) null);

		if (ret < 0) {
			avcodec_free_context(audioCodecContext);
			audioCodecContext = null;
			byte[] data = new byte[2048];
			av_strerror(ret, data, data.length);
			throw new Exception(
					"Could not allocate codec context: libopus. Error is " + new String(data, 0, data.length));
		}

		// Signed 16-bit samples are interleaved, so a single plane holds all channels, and
		// frame_size is known only after avcodec_open2. Example: frame_size 960 in stereo gives
		// 960*2*2 = 3840 bytes.
		int planes = av_sample_fmt_is_planar(audioCodecContext.sample_fmt()) != 0 ? audioCodecContext.channels() : 1;
		int data_size = av_samples_get_buffer_size((IntPointer) null, audioCodecContext.channels(),
				audioCodecContext.frame_size(), audioCodecContext.sample_fmt(), 1) / planes;
		samplesOut = new BytePointer[planes];
		for (int j = 0; j < samplesOut.length; j++) {
			samplesOut[j] = new BytePointer(av_malloc(data_size)).capacity(data_size);
		}
		samplesIn = new Pointer[8];
		samplesInPtr = new PointerPointer(8);
		samplesOutPtr = new PointerPointer(8);

		outputFrame = av_frame_alloc();
		outputFrame.pts(0);

		avpacket = new AVPacket();

		for (Muxer muxer : muxerList) {
			muxer.addStream(audioCodec, audioCodecContext, streamIndex);
		}

		running.set(true);
	}

	@Override
	public boolean encode(AVFrame audioFrame, int streamIndex, long captureTimestampMS) throws Exception {
		entranceTime = System.nanoTime();
		boolean result = false;

		av_init_packet(avpacket);
		avpacket.data(null);
		avpacket.size(0);

		int[] got_output = new int[1];

		int ret = avcodec_encode_audio2(audioCodecContext, avpacket, audioFrame, got_output);
		// An encoding error unreferences the packet and throws, skipping the statistics.
		if (ret < 0) {
			av_packet_unref(avpacket);
			throw new Exception("Cannot encode audio frame");
		}

		if (got_output[0] != 0) {
			avpacket.stream_index(streamIndex);
			for (Muxer muxer : muxerList) {
				muxer.writePacket(avpacket);
			}
			result = true;
		}

		av_packet_unref(avpacket);
		// The statistics count every successful call, including calls that produced no packet.
		totalProcessingTime += System.nanoTime() - entranceTime;
		encodedPacketCount++;

		return result;
	}

	/**
	 * Lookup is by name, so the result is null when no encoder of that name is registered, and
	 * prepareCodecLocal throws in that case.
	 */
	public AVCodec getLibOpusCodec() {
		return avcodec.avcodec_find_encoder_by_name("libopus");
	}

}
