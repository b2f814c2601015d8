/*
 * Encodes PCM audio frames to AAC with FFmpeg and passes each produced packet to every registered
 * muxer. prepareCodecLocal must run first. It opens the codec context, allocates per-plane sample
 * buffers and the output frame, and registers the stream with each muxer before it sets running.
 * encode then reuses the single avpacket field on every call.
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

public class AACEncoder extends AudioEncoder {

	/**
	 * Static, so a value set through setSampleFormat applies to every instance that opens its
	 * codec afterwards; the default is planar float.
	 */
	private static int sampleFormat = avutil.AV_SAMPLE_FMT_FLTP;
	
	public AACEncoder(int bitrate) {
		super(bitrate);
	}

	@Override
	protected void prepareCodecLocal(int sampleRate, int channelLayout, int streamIndex) throws Exception {
		audioCodec  = avcodec.avcodec_find_encoder(AV_CODEC_ID_AAC);
		
		// A zero layout is treated as mono, so the channel count computed below is at least one.
		if (channelLayout == 0) {
			channelLayout = avutil.AV_CH_LAYOUT_MONO;
		}
		
		if (audioCodec == null) {
			throw new NullPointerException("Could not find encoder " + AV_CODEC_ID_AAC);
		}
		
		logger.info("name : {} ", audioCodec.name().getString());
		
		audioCodecContext = avcodec_alloc_context3(audioCodec);
		if (audioCodecContext == null) {
			throw new NullPointerException("Could not allocate codec context: AV_CODEC_ID_AAC");
		}

		audioCodecContext.sample_rate(sampleRate);
		audioCodecContext.channel_layout(channelLayout);
		audioCodecContext.channels(av_get_channel_layout_nb_channels(channelLayout));
		audioCodecContext.sample_fmt(sampleFormat);
		audioCodecContext.time_base().num(1);
		// A time base of 1/sampleRate makes one pts tick equal one sample.
		audioCodecContext.time_base().den(sampleRate);
		audioCodecContext.bit_rate(getBitrate());
	
		/* open it */
		int ret = avcodec_open2(audioCodecContext, audioCodec, (AVDictionary)null);
	
		// On a failed open the context is freed and nulled before throwing, with the FFmpeg error
		// text read into a 2048-byte buffer.
		if (ret < 0) {			
			avcodec_free_context(audioCodecContext);
			audioCodecContext = null;
			byte[] data = new byte[2048];
			av_strerror(ret, data, data.length);
			throw new IllegalStateException("Could not allocate codec context: AV_CODEC_ID_AAC. Error is " +new String (data, 0, data.length));
			
		}
		
		// This must follow avcodec_open2, which fills in frame_size; planar formats keep each
		// channel in its own buffer, so the total is split per plane.
		int planes = av_sample_fmt_is_planar(audioCodecContext.sample_fmt()) != 0 ? audioCodecContext.channels() : 1;
		// Example: frame_size 1024, two channels and 4-byte float samples give 1024*2*4 = 8192
		// bytes, or 4096 per plane.
		int data_size = av_samples_get_buffer_size((IntPointer) null, audioCodecContext.channels(), audioCodecContext.frame_size(),	audioCodecContext.sample_fmt(), 1) / planes;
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
		
		for (Muxer muxer : muxerList) 
		{	
			muxer.addStream(audioCodec, audioCodecContext, streamIndex);
		}
		
		running.set(true);
		
	}

	@Override
	public boolean encode(AVFrame frame, int streamIndex, long timestampMS) throws Exception {
		// The packet is emptied so the encoder supplies its own payload; it is unreferenced on
		// both the error and normal paths.
		av_init_packet(avpacket);
		avpacket.data(null);
		avpacket.size(0);
		int[] gotOutput = new int[1];
		int ret = avcodec_encode_audio2(audioCodecContext, avpacket, frame, gotOutput);
		if (ret < 0) {
			av_packet_unref(avpacket);
			throw new IllegalStateException("Cannot encode audio frame");
		} 
		
		boolean result = false;
		// The encoder may hold input back and return no packet yet, in which case false only means
		// nothing was written.
		if (gotOutput[0] != 0) 
		{
			avpacket.stream_index(streamIndex);
			for (Muxer muxer : muxerList) 
			{
				muxer.writePacket(avpacket);
			}
			
			result = true;
		}
		av_packet_unref(avpacket);
		
		return result;
	}
	
	public int getSampleFormat() {
		return sampleFormat;
	}
	
	public void setSampleFormat(int format) {
		sampleFormat = format;
	}

	
}
