/*
 * Encodes audio frames into AAC and hands the packets to muxers. prepareCodecLocal must run first:
 * it finds the encoder for getCodecId, fits the channel layout to a fixed list of candidates,
 * opens the codec context, allocates the sample buffers and the output frame, registers a stream
 * on each listed muxer and then sets running. addMuxer holds lock and uses that flag to decide
 * whether a muxer that arrives late needs its stream registered at once. encode pushes one frame
 * per call through the reusable avpacket and releases the packet's payload before it returns.
 */
package io.meltedor.enterprise.adaptive.audio;

import static java.lang.Math.abs;
import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avutil.*;

import io.meltedor.enterprise.adaptive.base.AudioEncoder;
import io.meltedor.muxer.Muxer;

import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVChannelLayout;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.PointerPointer;

public class AACEncoder extends AudioEncoder {

	/**
	 * Planar float is the default. A new value only takes effect if it is set before
	 * prepareCodecLocal, which copies it into the codec context.
	 */
	private int sampleFormat = avutil.AV_SAMPLE_FMT_FLTP;
	private int streamIndex;
	
	public AACEncoder(int bitrate, String streamId) {
		super(bitrate, streamId);
	}
	
	@Override
	public void addMuxer(Muxer muxer) {
		// Once running is set, prepareCodecLocal has already registered streams for the muxers it
		// knew about, so this muxer gets its stream here under the saved streamIndex. Before that,
		// the muxer is only handed to the base class and gets its stream when the codec is
		// prepared. Holding lock keeps the check and the hand-off together.
		synchronized (lock) {
			if(running.get()) {
				muxer.addStream(audioCodec, audioCodecContext, streamIndex);
			}
			super.addMuxer(muxer);
		}
	}
	

	/**
	 * Prepare encoder to be muxed to Muxer
	 * Not thread safe
	 */
	@Override
	protected void prepareCodecLocal(int sampleRate, AVChannelLayout channelLayout, int streamIndex) throws IllegalStateException {
		/* find the encoder */
		audioCodec = avcodec_find_encoder(getCodecId());
		this.streamIndex = streamIndex;
		
		if(channelLayout != null && channelLayout.nb_channels() != 0) 
		{
			//layouts without PCE
			long[] channelLayoutWithoutPCE = {0x00000004, 0x00000003, 0x00000007, 0x00000107, 0x00000037, 0x0000003F, 0x0000063F};
			boolean isInLayout = false;
			int closestLayout = 0;
			// Each candidate is first compared exactly. If none matches, the candidate with the
			// smallest difference in channel count is used. Because the test is strictly
			// greater-than, the earliest candidate wins a tie: if two candidates are each one
			// channel away, closestLayout stays on the lower index.
			long change = Integer.MAX_VALUE;

			for (int i = 0; i < channelLayoutWithoutPCE.length; i++)
			{
				AVChannelLayout channelLayoutTmp = new AVChannelLayout();
				av_channel_layout_from_string(channelLayoutTmp, String.valueOf(channelLayoutWithoutPCE[i]));
				if(av_channel_layout_compare(channelLayout, channelLayoutTmp) == 0) {
					//It is in the list of channelLayout. So it is supported without PCE
					isInLayout = true;
					break;
				}

				long diff = abs(channelLayoutTmp.nb_channels() - channelLayout.nb_channels());
				if (change > diff) 
				{
					change = diff;
					closestLayout = i;
				}
			}
			if (!isInLayout) 
			{
				channelLayout = new AVChannelLayout();
				av_channel_layout_from_string(channelLayout, String.valueOf(channelLayoutWithoutPCE[closestLayout]));
			}
		}
		else 
		{
			channelLayout = new AVChannelLayout();
			av_channel_layout_default(channelLayout, 1);
		}
		

		if (audioCodec == null) {
			throw new NullPointerException("Could not find encoder " + getCodecId());
		}
		
		BytePointer namePointer = audioCodec.name();
		logger.info("Audio encoder name:{} streamId:{} sampleRate:{} bitrate:{} channel layout:{}", namePointer.getString(), streamId, sampleRate, getBitrate(), channelLayout.nb_channels());
		namePointer.close();
		
		audioCodecContext = avcodec_alloc_context3(audioCodec);
		
		if (audioCodecContext == null) {
			throw new NullPointerException("Could not allocate codec context: AV_CODEC_ID_AAC");
		}
		
		audioCodecContext.sample_rate(sampleRate);
		audioCodecContext.ch_layout(channelLayout);
		audioCodecContext.sample_fmt(sampleFormat);
		
		audioCodecContext.time_base().num(1);	
		audioCodecContext.time_base().den(sampleRate);
		audioCodecContext.bit_rate(getBitrate());

        /* open it */
       int ret = avcodec_open2(audioCodecContext, audioCodec, (AVDictionary) null);
       // On failure the context is freed and nulled before the throw, so no half-opened context
       // stays on the encoder.
       if (ret < 0) {
    	   avcodec_free_context(audioCodecContext);
    	   audioCodecContext.close();
    	   audioCodecContext = null;
    	   throw new IllegalStateException("Could not allocate codec context: AV_CODEC_ID_AAC. Error is " + getErrorDefinition(ret));
       }
       
       int bufferWriteSize = 1;  
       if (av_sample_fmt_is_planar(audioCodecContext.sample_fmt()) != 0) {
    	   //if planar note the buffer for each samples. "For packed samples, the data pointer is an array with only the first “pointer” having a valid value. For planar samples, the data pointer is an array with as many valid pointers as there are channels in the stream. nb_samples."
    	   bufferWriteSize = audioCodecContext.ch_layout().nb_channels();
       }
	   
       //maximum buffer size
       int bufferWriteTotalBytes = av_samples_get_buffer_size((IntPointer)null, audioCodecContext.ch_layout().nb_channels(), audioCodecContext.frame_size(), audioCodecContext.sample_fmt(), 1);
	   
       // With the planar default there is one buffer per channel, and each holds an equal share of
       // the unpadded total. For example, 2 channels and a frame_size of 1024 with 4-byte float
       // samples give 8192 bytes, split into two buffers of 4096 bytes.
       samplesOut = new BytePointer[bufferWriteSize];
       
       //initialize bytepointers
       for (int j = 0; j < samplesOut.length; j++) {
    	   samplesOut[j] = new BytePointer(av_malloc(bufferWriteTotalBytes/bufferWriteSize)).capacity(bufferWriteTotalBytes/bufferWriteSize);
   		}

   		samplesIn = new Pointer[8];

		samplesInPtr = new PointerPointer<>((long) samplesIn.length);

		samplesOutPtr = new PointerPointer<>((long) samplesIn.length);

   		outputFrame = av_frame_alloc();
   		outputFrame.pts(0);
   		avpacket = new AVPacket();	  	
   		
   		for(Muxer muxer : muxerList) {
   			muxer.addStream(audioCodec, audioCodecContext, streamIndex);
   		}
   		
   		// This is set last, so addMuxer only sees the encoder as running after the context is open
   		// and the listed muxers have their streams.
   		running.set(true);

	}

	@Override
	public boolean encode(AVFrame frame, int streamIndex, long timestampMS) throws Exception {
		boolean result;

		
		// The packet is reset to empty on each call so the encoder can fill it. Unreferencing it
		// after the write releases that payload before the next frame.
		av_init_packet(avpacket);

		avpacket.data(null);
		avpacket.size(0);

		logger.trace("Sending frame to encoder with pts:{} streamId:{}", (frame != null) ? frame.pts() : "null", streamId);
		sendPacket2Encoder(streamIndex, frame);
		result = receiveAndWritePacket(streamIndex);

		av_packet_unref(avpacket);

		return result;
	}

	public int getSampleFormat() {
		return sampleFormat;
	}
	
	public void setSampleFormat(int sampleFormat) {
		this.sampleFormat = sampleFormat;
	}
	
	@Override
	public int getCodecId() {
		return AV_CODEC_ID_AAC;
	}
}
