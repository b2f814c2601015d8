/*
 * Takes the place of an encoder for audio that is already Opus, so it never encodes anything. It
 * registers an Opus audio stream at a fixed 48000 Hz on each muxer, either in prepareCodecLocal
 * or, once running, in addMuxer under lock. encode only reports whether a frame was given.
 * writeTrailer releases the time base and the copied channel layout after the base trailer runs.
 */
package io.meltedor.enterprise.adaptive.audio;

import static org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_OPUS;

import io.meltedor.enterprise.adaptive.base.AudioEncoder;
import io.meltedor.muxer.Muxer;

import org.bytedeco.ffmpeg.avutil.AVChannelLayout;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.bytedeco.ffmpeg.global.avutil;

public class OpusForwarder extends AudioEncoder{
	private int streamIndex;
	private int sampleRate;
	private static final int SAMPLE_RATE = 48000;
	private AVChannelLayout channelLayout = new AVChannelLayout();
	private AVRational timebase = new AVRational();

	
	public OpusForwarder(int bitrate, String streamId) {
		super(bitrate, streamId);
		this.timebase.num(1).den(SAMPLE_RATE);
	}
	
	@Override
	protected void prepareCodecLocal(int sampleRate, AVChannelLayout channelLayout, int streamIndex) throws IllegalStateException 
	{
		this.sampleRate = SAMPLE_RATE;
		// The layout is copied into this object's own struct so addMuxer can still use it after
		// the caller's layout is gone. The sampleRate argument is ignored.
		avutil.av_channel_layout_copy(this.channelLayout, channelLayout);
		this.streamIndex = streamIndex;
		
		for(Muxer muxer : muxerList) {  
			muxer.addAudioStream(SAMPLE_RATE, channelLayout, AV_CODEC_ID_OPUS, streamIndex);
		}
		running.set(true);
	}

	@Override
	public boolean encode(AVFrame audioFrame, int streamIndex, long captureTimestampMS) throws Exception {
		// No packet is produced here; true only means that a frame was passed in.
		return audioFrame != null;
	}
	
	@Override
	public void addMuxer(Muxer muxer) {
		synchronized (lock) {
			if(running.get()) {
				muxer.addAudioStream(SAMPLE_RATE, channelLayout, AV_CODEC_ID_OPUS, streamIndex);
			}
			super.addMuxer(muxer);
		}
	}
	
	@Override
	public String getCodecName() {
		return "opusforwarder";
	}
    
	@Override
	public int getCodecId() {
		return AV_CODEC_ID_OPUS;
	}
	
	
	
	public int getStreamIndex() {
		return streamIndex;
	}
	
	/**
	 * Time base of the forwarded Opus stream (1/48000)
	 */
	@Override
	public AVRational getTimebase() {
		return timebase;
	}
    
    /**
     * Write trailer and remove the write related properties
     */
    @Override
    public void writeTrailer() {
    	super.writeTrailer();
    	
    	timebase.close();
    	
    	if (channelLayout != null) 
    	{
    		avutil.av_channel_layout_uninit(channelLayout);
    		channelLayout.close();
    		channelLayout = null;
        }
    }
}
