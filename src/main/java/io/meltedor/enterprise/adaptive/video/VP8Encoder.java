/*
 * Runs libvpx VP8 encoding for one rendition. prepareCodecLocal stops the encoder, frees its old
 * state and sizes the output from the target height. With a non-null timebase it opens libvpx
 * through testEncoder, allocates the frame and packet, adds streams to the muxers and sets running
 * again. writeFrameInternal then handles each frame: it reinitializes or scales as needed, sends
 * the frame, writes any resulting packet and records timing, doing nothing while running is false.
 */
package io.meltedor.enterprise.adaptive.video;

import com.nimbusds.oauth2.sdk.util.StringUtils;

import io.meltedor.AppSettings;
import io.meltedor.enterprise.adaptive.base.VideoEncoder;
import io.meltedor.muxer.Muxer;
import io.meltedor.webrtc.VideoCodec;

import java.util.HashMap;
import java.util.Map;

import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;

public class VP8Encoder extends VideoEncoder {

	public static final String SW_ENCODER_NAME = "libvpx";
	
	private static final String ERROR_ENCODER_DOES_CREATE_OUTPUT_FOR_LOW_LATENCY = "ERROR_ENCODER_DOES_CREATE_OUTPUT_FOR_LOW_LATENCY";
	private static final String DEADLINE = "deadline";
	private static final String SPEED = "speed";
	
	public VP8Encoder(int resolutionHeight, int bitrate, int osType, String streamId) {
		super(resolutionHeight, bitrate, streamId);
	}



	@Override
	protected void prepareCodecLocal(int width, int height, AVRational videoCodecTimebase, AVRational sampleAspectRatio,
			int gopSize, int streamIndex, boolean isAVC, AVCodecParameters codecpar) throws Exception {
		
		// Read before clearing, so add2Muxers is told whether the encoder was live before this
		// reconfiguration.
		boolean isAlreadyRunning = running.get();
		
		// running stays false if the timebase is null or the encoder fails to open, so
		// writeFrameInternal drops frames until a later successful call.
		running.set(false);
		
		super.freeEncoderRelatedResources();
		
		this.streamIndex = streamIndex;
		
		if (appSettings.isForceAspectRatioInTranscoding()) 
		{
			calculateAspectRatioResolution(width, height);
		}
		else {
			// Width follows the source aspect ratio at the target height, rounded up to even.
			// 1280x720 at height 360 gives 640; 1366x768 at 480 gives 853, then 854.
			resolutionWidth = (width* resolutionHeight) / height;

			if (resolutionWidth % 2 == 1) {
				resolutionWidth++;
			}
			ratio = (double)resolutionWidth/(double)resolutionHeight;
		}
		
		if (videoCodecTimebase != null) {
			
			logger.info("finding encoder for stream:{} width/height:{}/{} timebase:{}/{} sampleAspectRatio:{}/{} gopSize:{} bitrate:{}", 
					streamId, width, height, videoCodecTimebase.num(), videoCodecTimebase.den(), 
					(sampleAspectRatio != null) ? sampleAspectRatio.num() : null, (sampleAspectRatio != null) ? sampleAspectRatio.den(): null, gopSize, getBitrate());
			
			// A copy is stored for the encoder's own use, while testEncoder below still receives
			// the caller's object.
			this.videoCodecTimebase = new AVRational();
			this.videoCodecTimebase.num(videoCodecTimebase.num());
			this.videoCodecTimebase.den(videoCodecTimebase.den());
		
			boolean result = testEncoder(SW_ENCODER_NAME, resolutionWidth, resolutionHeight, videoCodecTimebase, sampleAspectRatio, gopSize, getBitrate());
			if(!result)  {
				throw new IllegalArgumentException("Could not open video encoder for ");
			}
			
			
			logger.info("encoder name: {} for stream:{}", codec.name().getString(), streamId);
			
			prepareFrame();
			
			avpacket = new AVPacket();
			
			add2Muxers(streamIndex, isAlreadyRunning);
			
			running.set(true);
			
		}
		else {
			logger.warn("Video codec time base is null and it's not opening the encoder for stream:{}",streamId);
		}
		
	}

	@Override
	public void addMuxer(Muxer muxer) {
		synchronized (lock) {
			if (running.get()) {
				muxer.addStream(codec, videoCodecContext, streamIndex);
			}
			super.addMuxer(muxer);
		}
	}
	
	@Override
	public boolean writeFrameInternal(AVFrame frame, int streamIndex, long captureTimestampMS) throws Exception {
		long entranceTime = System.nanoTime();
		if (running.get()) {

			// The context may be rebuilt for the incoming frame before scaling, and the packet is
			// reset before the frame is sent.
			reinitializeCodecIfRequires(frame);
				
			AVFrame tmpFrame = scaleVideoIfRequired(frame);
	
			initPacket();
	
			int ret = sendPacket2Encoder(streamIndex, tmpFrame);	
			
			// Adds wall-clock milliseconds from capture to now, so captureTimestampMS has to be on
			// the System.currentTimeMillis clock. totalProcessingTime below is in nanoseconds.
			totalVideoEncoderTime += (System.currentTimeMillis() - captureTimestampMS);
			
			totalProcessingTime += (System.nanoTime() - entranceTime);
			
			boolean result = false;
			
			// A packet is read only when the send succeeded. A negative return skips it, and the
			// call reports no output.
			if (ret >= 0) {
				result = receiveAndWritePacket(streamIndex);
				
			}
			if (!result) {
				logger.warn("There is no video output at this time for stream index {} for stream:{}", streamIndex, streamId);
				// The low-latency error is set only for a real frame; a null frame leaves the
				// error state as it was.
				if (frame != null) {
					setError(ERROR_ENCODER_DOES_CREATE_OUTPUT_FOR_LOW_LATENCY);
				}
			}
			
			// Unreferenced on every call so the single avpacket can be reused for the next frame.
			avcodec.av_packet_unref(avpacket);
			
			// Counted on each running call, whether or not a packet came out.
			encodedPacketCount++;
			return result;
		}
		else {
			logger.warn("Encoder is not running right now for stream index {} for stream:{}", streamIndex, streamId);
		}
		return false;
	}
	
	public boolean testEncoder(String name, int width, int height, AVRational timeBase, 
			AVRational sampleAspectRatio, int gopSize, int bitrate ) 
	{
		boolean result;
		
		result = getVideoCodecContext(name, width, height, timeBase, sampleAspectRatio, gopSize, avutil.AV_PIX_FMT_YUV420P);

		if (!result) {
			logger.warn("video codec context cannot be initialized for stream Id:{} width:{} height:{}", streamId, width, height);
			return false;
		}
		
		AVDictionary dict = new AVDictionary(null);
		
		Map<String, String> encoderParameters = appSettings.getEncoderParameters().get(name);
		
		// crf is taken from the configuration when it is not blank, otherwise it is 23.
		if (encoderParameters != null && StringUtils.isNotBlank(encoderParameters.get("crf"))) {
			//it's for crf ratefactor constant
			avutil.av_opt_set(videoCodecContext.priv_data(), "crf", encoderParameters.get("crf"), 0);
		}
		else {
			avutil.av_opt_set(videoCodecContext.priv_data(), "crf", "23", 0);
		}
		
		
		if (name.equals(SW_ENCODER_NAME)) {
			int targetMaxRate = bitrate * 2; //max rate is twice the target bitrate
			// At 1,000,000 bit/s the peak rate and the buffer size are both 2,000,000 bits.
			videoCodecContext.rc_max_rate(targetMaxRate);
			
			videoCodecContext.rc_buffer_size(targetMaxRate);
		}
		
		videoCodecContext.bit_rate(bitrate);
				
		// VP8 uses its own thread count setting, separate from the general encoder thread count.
		videoCodecContext.thread_count(appSettings.getVp8EncoderThreadCount());
		
		// The defaults are the realtime deadline and speed 4 when nothing non-blank is configured.
		if (encoderParameters != null && StringUtils.isNotBlank(encoderParameters.get(DEADLINE))) 
		{
			avutil.av_opt_set(videoCodecContext.priv_data(), DEADLINE, encoderParameters.get(DEADLINE), 0);
		}
		else {
			avutil.av_opt_set(videoCodecContext.priv_data(), DEADLINE, "realtime", 0);
		}
		
		if (encoderParameters != null && StringUtils.isNotBlank(encoderParameters.get(SPEED))) {
			avutil.av_opt_set(videoCodecContext.priv_data(), SPEED, encoderParameters.get(SPEED), 0);
		}
		else {
			avutil.av_opt_set(videoCodecContext.priv_data(), SPEED, "4", 0);
		}
		

		Map<String, String> options = getOptions(name);
		
		// Applied last, so an option that fillEncoderSpecificParameters puts under crf, deadline
		// or speed replaces the value set above.
		for (Map.Entry<String, String> entry : options.entrySet()) {
			avutil.av_opt_set(videoCodecContext.priv_data(), entry.getKey(), entry.getValue(), 0);
		}
		
		
		
		return openEncoder(dict);
		
	}
	
	public Map<String, String> getOptions(String name) {
		Map<String, String> options = new HashMap<>();
		
		fillEncoderSpecificParameters(name, options);
		
		return options;
	}
	
	@Override
	public String getCodecName() {
		return codecName;
	}
	
	@Override
	public void setAppSettings(AppSettings appSettings) {
		this.appSettings = appSettings;
	}
	
	@Override
	public VideoCodec getCodec() {
		return VideoCodec.VP8;
	}
	
	@Override
	public int getCodecId() {
		return avcodec.AV_CODEC_ID_VP8;
	}
}
