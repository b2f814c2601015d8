/*
 * Encodes audio frames to Opus with the libopus encoder, which the constructor looks up by name,
 * and hands the packets to muxers. prepareCodecLocal forces mono or stereo and opens the codec
 * with packed 16-bit samples at encoderSampleRate, which is 48000 unless setEncoderSampleRate is
 * called first. It then allocates buffers and the output frame, registers streams on the listed
 * muxers and sets running, which addMuxer checks under lock. encode sends one frame, writes a
 * received packet only if the send succeeded, and adds the elapsed time to the base timing
 * counters.
 */
package io.meltedor.enterprise.adaptive.audio;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avutil.*;

import io.meltedor.enterprise.adaptive.base.AudioEncoder;
import io.meltedor.muxer.Muxer;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVChannelLayout;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.PointerPointer;

public class OpusEncoder extends AudioEncoder {
	private static final int SAMPLE_RATE = 48000;
	private long entranceTime;
	private int streamIndex;
	private int encoderSampleRate;
	
	
	public OpusEncoder(int bitrate, String streamId) {
		super(bitrate, streamId);
		// If libopus is not available this is null, and the failure is only reported later when
		// prepareCodecLocal throws.
		audioCodec = getLibOpusCodec();
		this.encoderSampleRate = SAMPLE_RATE;
	}

	public void setEncoderSampleRate(int sampleRate) {
		this.encoderSampleRate = sampleRate;
	}
	
	@Override
	protected void prepareCodecLocal(int sampleRate, AVChannelLayout channelLayout, int streamIndex) throws IllegalStateException {
		this.streamIndex = streamIndex;
		
		//check channel layout
		if(channelLayout.nb_channels() != 2 && channelLayout.nb_channels() != 1) 
		{
			logger.warn("Channel layout({}) is not compatible with Opus so that stereo will be used for stream:{}", channelLayout, this.streamId);
			channelLayout = new AVChannelLayout();
			av_channel_layout_default(channelLayout, 2);
		}

		/* check the encoder */
		if (audioCodec == null) {
			throw new IllegalStateException("Could not find encoder " + getCodecId());
		}
		
		logger.info("encoder name {} source sample rate {}, channel layout {}", audioCodec.name().getString(), sampleRate, channelLayout);
		
		audioCodecContext = avcodec_alloc_context3(audioCodec);
		if (audioCodecContext == null) {
			throw new IllegalStateException("Could not allocate codec context: " + "AV_CODEC_ID_OPUS");
		}

		// The incoming rate is only logged; the codec always runs at encoderSampleRate. The time
		// base of 1 over that rate makes pts count samples, so at 48000 one second is 48000 ticks.
		sampleRate = this.encoderSampleRate;
		audioCodecContext.sample_rate(sampleRate); //use the configured encoder sample rate
		audioCodecContext.ch_layout(channelLayout);
		audioCodecContext.sample_fmt(AV_SAMPLE_FMT_S16);

		audioCodecContext.time_base().num(1);
		audioCodecContext.time_base().den(audioCodecContext.sample_rate());

		audioCodecContext.bit_rate(getBitrate()); 

        /* open it */
        int ret = avcodec_open2(audioCodecContext, audioCodec, (AVDictionary) null);
        if (ret < 0)  {
        	avcodec_free_context(audioCodecContext); 
 		   	audioCodecContext = null;
            throw new IllegalStateException("Could not allocate codec context: " +"libopus" +". Error is " + getErrorDefinition(ret));
        }
         
        
        // S16 is a packed format, so this branch is skipped and one buffer holds all channels
        // interleaved. For example, stereo with a frame_size of 960 gives 960 × 2 channels × 2
        // bytes = 3840 bytes.
        int bufferWriteSize = 1;
        if (av_sample_fmt_is_planar(audioCodecContext.sample_fmt()) !=0 ) 
        {
     	   //if planar note the buffer for each samples. "For packed samples, the data pointer is an array with only the first “pointer” having a valid value. For planar samples, the data pointer is an array with as many valid pointers as there are channels in the stream. nb_samples."
     	   bufferWriteSize = audioCodecContext.ch_layout().nb_channels();
        }            
      
        //maximum buffer size
        int bufferWriteTotalBytes = av_samples_get_buffer_size((IntPointer)null, audioCodecContext.ch_layout().nb_channels(), audioCodecContext.frame_size(), audioCodecContext.sample_fmt(), 1);
 	   
        samplesOut = new BytePointer[bufferWriteSize];
        
        //initialize bytepointers
        for (int j = 0; j < samplesOut.length; j++) 
        {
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
    		
    	running.set(true);
	}

	@Override
	public boolean encode(AVFrame audioFrame, int streamIndex, long captureTimestampMS) throws Exception {
		entranceTime = System.nanoTime();	
		int ret = 0;

		boolean result = false;
		
		av_init_packet(avpacket);

		avpacket.data(null);
		avpacket.size(0);

		ret = sendPacket2Encoder(streamIndex, audioFrame);
		
		// A negative send result skips the receive step, and encode returns false.
		if (ret >= 0) {
			result = receiveAndWritePacket(streamIndex);
		}

		av_packet_unref(avpacket);
		// Every call is timed and counted, including calls where the send fails, so
		// totalProcessingTime divided by encodedPacketCount gives the average time per call in
		// nanoseconds.
		totalProcessingTime += (System.nanoTime() - entranceTime);
		encodedPacketCount++;
		
		return result;
	}
	
	@Override
	public void addMuxer(Muxer muxer) {
		// This follows the same late-registration rule as prepareCodecLocal: a muxer added after
		// running is set gets its stream here.
		synchronized (lock) {
			if(running.get()) {
				muxer.addStream(audioCodec, audioCodecContext, streamIndex);
			}
			super.addMuxer(muxer);
		}

	}
	
	
	public AVCodec getLibOpusCodec() {
		return avcodec_find_encoder_by_name("libopus");
	}
	
	
	@Override
	public int getCodecId() {
		return AV_CODEC_ID_OPUS;
	}

}
