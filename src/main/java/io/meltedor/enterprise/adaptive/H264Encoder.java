/*
 * Encodes raw video frames to H.264 and writes the packets to every registered muxer.
 * prepareCodecLocal derives the output width from the target height. findEncoder then picks a
 * configured or NVIDIA encoder and falls back to libx264, using testEncoder to open each candidate
 * with options from getOptions. writeFrameInternal rescales any frame whose size or pixel format
 * differs from the codec context into the preallocated picture before encoding it. setAppSettings
 * has to be called before preparation, because findEncoder and getOptions read appSettings without
 * a null check.
 */
package io.meltedor.enterprise.adaptive;

import static org.bytedeco.javacpp.avcodec.*;
import static org.bytedeco.javacpp.avutil.*;
import static org.bytedeco.javacpp.swscale.*;

import io.meltedor.AppSettings;
import io.meltedor.enterprise.adaptive.base.VideoEncoder;
import io.meltedor.muxer.Muxer;
import io.meltedor.statistic.GPUUtils;

import java.util.HashMap;
import java.util.Map;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.DoublePointer;
import org.bytedeco.javacpp.PointerPointer;
import org.bytedeco.javacpp.avcodec;
import org.bytedeco.javacpp.avutil;
import org.bytedeco.javacpp.swscale;

public class H264Encoder extends VideoEncoder{
	public static final String SW_ENCODER_NAME = "libx264";
	public static final String HW_MACOS_ENCODER_NAME = "h264_videotoolbox";
	public static final String HW_NVIDIA_ENCODER_NAME = "h264_nvenc";
	/**
	 * Compared with 1 and 2 in findEncoder to allow the NVIDIA encoder.
	 */
	private int osType;

	private static final String ERROR_ENCODER_DOES_CREATE_OUTPUT_FOR_LOW_LATENCY = "ERROR_ENCODER_DOES_CREATE_OUTPUT_FOR_LOW_LATENCY";

	/**
	 * True by default and not changed in this class; it turns a missing packet for a real frame
	 * into an error.
	 */
	private boolean lowLatencyEnabled = true;
	private long entranceTime;
	private String codecName;
	
	/**
	 * Shared by all instances and advanced under the class lock, so successive encoders rotate
	 * over the GPUs; starting at -1 makes the first pick 0.
	 */
	private static int gpuCounter = -1;
	private int gpuDeviceCount;

	private AppSettings appSettings;


	public H264Encoder(int resolutionHeight, int bitrate, int osType) {
		super(resolutionHeight, bitrate);
		this.osType = osType;

		// The GPU count is read once, at construction.
		setGpuDeviceCount(GPUUtils.getInstance().getDeviceCount());

	}

	@Override
	protected void prepareCodecLocal(int width, int height, AVRational videoCodecTimebase, AVRational sampleAspectRatio, 
			int gopSize, int streamIndex, boolean isAVC, AVCodecParameters codecpar) throws Exception {
		
		// Keeps the source aspect ratio at the target height using integer division. Example:
		// 1280x720 scaled to height 480 gives 1280*480/720 = 853, which the odd check raises to
		// 854.
		resolutionWidth = width * resolutionHeight / height;
		
		if ((resolutionWidth % 2) == 1)  {
			resolutionWidth++;
		}

		boolean result = findEncoder(resolutionWidth, resolutionHeight, videoCodecTimebase, sampleAspectRatio, 
				gopSize, getBitrate());

		if (!result) {
			throw new IllegalArgumentException("Could not find encoder AV_CODEC_ID_H264");
		}
		// The picture frame is the scaling target in writeFrameInternal; its buffer is sized and
		// laid out with 32-byte alignment for the opened context's width, height and pixel format.
		picture = av_frame_alloc();
		int size = av_image_get_buffer_size(videoCodecContext.pix_fmt(), videoCodecContext.width(),
				videoCodecContext.height(), 32);
		picture_bufptr = new BytePointer[] { new BytePointer(av_malloc(size)).capacity(size) };
		av_image_fill_arrays(new PointerPointer(picture), picture.linesize(), picture_bufptr[0], videoCodecContext.pix_fmt(),
				videoCodecContext.width(), videoCodecContext.height(), 32);

		picture.format(videoCodecContext.pix_fmt());
		picture.width(videoCodecContext.width());
		picture.height(videoCodecContext.height());

		avpacket = new AVPacket();
		
		// Muxers receive the opened context, whose extradata holds the global header.
		for (Muxer muxer : muxerList) 
		{
			muxer.addStream(codec, videoCodecContext, streamIndex);
		}
		
		this.running.set(true);
	}


	@Override
	public boolean writeFrameInternal(AVFrame frame,int streamIndex, long captureTimestampMS) throws Exception 
	{
		// Start time for the processing total that is added near the end of this method.
		entranceTime = System.nanoTime();
		
		if (!this.running.get()) 
		{
			logger.warn("Encoder is not running right now for stream index {}", streamIndex);
			return false;
		}
		AVFrame tmpFrame = frame;
		// A null frame skips scaling and goes straight to the encoder, which then drains buffered
		// output.
		if (frame != null && (frame.width () != videoCodecContext.width() 
				|| frame.height() != videoCodecContext.height() 
				|| frame.format() != videoCodecContext.pix_fmt() )) {
			
			// The cached context is reused while the source size and format stay the same, and
			// rebuilt when they change.
			sws_ctx = swscale.sws_getCachedContext(
					sws_ctx, 
					frame.width(), 
					frame.height(), 
					frame.format(),
					videoCodecContext.width(), 
					videoCodecContext.height(), 
					videoCodecContext.pix_fmt(), 
					SWS_BILINEAR, // flags
					null, // srcFilter
					null, // dstFilter
					(DoublePointer) null // param
			);
			
			swscale.sws_scale(sws_ctx, new PointerPointer<>(frame), frame.linesize(), 0, frame.height(),
					new PointerPointer<>(picture), picture.linesize());
			// sws_scale copies only pixels, so the pts is carried over by hand.
			picture.pts(frame.pts());
			tmpFrame = picture;
		}		
		
		av_init_packet(avpacket);
		avpacket.data(null);
		avpacket.size(0);
		
		boolean result = false;
		int ret;
		int[] gotOutput = new int[1];
		ret = avcodec_encode_video2(videoCodecContext, avpacket, tmpFrame, gotOutput);

		// Unlike the audio encoders, an encoding error is logged and reported as false instead of
		// thrown; the timing counters are not updated on this path.
		if (ret < 0) {
			av_packet_unref(avpacket);
			byte[] data = new byte[2048];
			av_strerror(ret, data, data.length);
			if (logger.isErrorEnabled()) {
				logger.error("Cannot encode video frame for stream index {} error is {}", streamIndex, new String(data, 0, data.length));
			}
			return result;
		}
		
		if (gotOutput[0] != 0) 
		{
			avpacket.stream_index(streamIndex);
			for (Muxer muxer : muxerList) 
			{
				muxer.writePacket(avpacket);
			}
			result = true;
		}
		else {
			logger.warn("There is no video output at this time for stream index {} ", streamIndex);
			// A real frame that yields no packet is flagged through setError; a null frame never
			// sets it.
			if (lowLatencyEnabled) 
			{
				if (frame != null) {
					setError(ERROR_ENCODER_DOES_CREATE_OUTPUT_FOR_LOW_LATENCY);
				}
			}
		}
		av_packet_unref(avpacket);
		
		totalProcessingTime += System.nanoTime()-entranceTime;
		encodedPacketCount++;
		
		return result;
	}

	public boolean findEncoder(
			int width, 
			int height, 
			AVRational timeBase, 
			AVRational sampleAspectRatio, 
			int gopSize, 
			int bitrate) 
	{
		String encoderName = null;
		// A non-empty configured name takes precedence over hardware detection.
		if (appSettings.getEncoderName() != null && !appSettings.getEncoderName().isEmpty()) 
		{
			encoderName = appSettings.getEncoderName();
		}
		
		// os types 1 and 2 support the nvidia hardware encoder
		if (encoderName == null && getGpuDeviceCount() > 0 && (osType == 1 || osType == 2)) {
			encoderName = HW_NVIDIA_ENCODER_NAME;
		}
		else if (osType == 0){
		}
		
		// If the chosen encoder cannot be opened, libx264 is tried next; when no name was chosen,
		// libx264 is the only attempt.
		boolean result = false;
		if (encoderName != null) {
			result = testEncoder(encoderName, width, height, timeBase, sampleAspectRatio, gopSize, bitrate);
		}
		
		if (!result) 
		{
			result = testEncoder(SW_ENCODER_NAME, width, height, timeBase, sampleAspectRatio, gopSize, bitrate);
		}
		
		if (result) {
			logger.info("encoder name: {}", codec.name().getString());
		}		
		
		return result;
	}

	/**
	 * Looks up the encoder by name, configures a fresh context and opens it, leaving codec and
	 * videoCodecContext set for the caller. It returns true only when avcodec_open2 returns 0. A
	 * failed open frees and nulls the context, so the next attempt starts over.
	 */
	public boolean testEncoder(String name, int width, int height, AVRational timeBase, AVRational sampleAspectRatio, int gopSize, int bitrate) 
	{

		codec  = avcodec.avcodec_find_encoder_by_name(name);
		if (codec == null) 
		{
			logger.error("codec({}) cannot be find ",name);
			return false;
		}

		codecName = codec.name().getString();
		videoCodecContext = avcodec_alloc_context3(codec);
		if (videoCodecContext == null) 
		{
			logger.info("Video codec context ({}) cannot be allocated",name);
			return false;
		}				

		videoCodecContext.width(width);
		videoCodecContext.height(height);
		videoCodecContext.time_base(timeBase);
		videoCodecContext.pix_fmt(AV_PIX_FMT_YUV420P);
		videoCodecContext.sample_aspect_ratio(sampleAspectRatio);
		if(gopSize > 100) {
			//ensure that gop size is not too long
			gopSize = 100;
		}
		videoCodecContext.gop_size(gopSize);
		// Sets the constrained baseline profile on the context; getOptions may also pass a profile
		// option.
		videoCodecContext.profile(FF_PROFILE_H264_CONSTRAINED_BASELINE);

		avutil.AVDictionary dict = new avutil.AVDictionary(null);
		
		Map<String, String> options = getOptions(name);
		
		// For libx264 the peak rate and VBV buffer are twice the average. Example: 1,000,000 bps
		// gives 2,000,000 for both.
		if (name.equals(SW_ENCODER_NAME)) {
			int targetMaxRate = bitrate * 2;
			videoCodecContext.rc_max_rate(targetMaxRate);
			videoCodecContext.rc_buffer_size(targetMaxRate);
		}
		
		videoCodecContext.bit_rate(bitrate);
		videoCodecContext.strict_std_compliance(0);
		
		if (options != null) {
			for (Map.Entry<String, String> entry : options.entrySet()) {
				// Options are written into the encoder's private data one at a time, so the
				// dictionary passed to avcodec_open2 stays empty.
				avutil.av_opt_set(videoCodecContext.priv_data(), entry.getKey(), entry.getValue(), 0);
			}
		}	
		
		// The global header flag places the SPS and PPS in extradata for the muxers.
		videoCodecContext.flags(videoCodecContext.flags() | AV_CODEC_FLAG_GLOBAL_HEADER);

		int ret = -1;
		ret = avcodec_open2(videoCodecContext, codec, dict);
		if (ret < 0) 
		{
			avcodec_free_context(videoCodecContext);
			
			if (logger.isWarnEnabled()) {
				byte[] data = new byte[2048];
				av_strerror(ret, data, data.length);
				logger.warn("Codec cannot be opened for {} reason: {}", codecName, new String(data, 0, data.length));
			}
			
			videoCodecContext = null;
		}
		else {
			logger.info("Video codec context gop size: {}  keyint mint {} extradata size: {} video codec timebase: {}/{}  codecName: {}", 
					videoCodecContext.gop_size(),
					videoCodecContext.keyint_min(),
					videoCodecContext.extradata_size(),
					videoCodecContext.time_base().num(),
					videoCodecContext.time_base().den(),
					codecName
				);
		}

		av_dict_free(dict);

		return ret == 0;
	}

	/**
	 * Round-robin over the devices. gpuDeviceCount must be above zero, as getOptions checks, or
	 * the modulo throws ArithmeticException. Example: with two GPUs, successive calls return 0, 1,
	 * 0.
	 */
	public int getNextGPUNo() {
		synchronized (H264Encoder.class) {
			gpuCounter = (gpuCounter + 1) % getGpuDeviceCount();
			
			return gpuCounter;
		}
	}

	@Override
	public String getCodecName() {
		return codecName;
	}

	public int getGpuDeviceCount() {
		return gpuDeviceCount;
	}

	public void setGpuDeviceCount(int gpuDeviceCount) {
		this.gpuDeviceCount = gpuDeviceCount;
	}
	
	public void setAppSettings(AppSettings appSettings) {
		this.appSettings = appSettings;
	}
	
	/**
	 * Builds the private options for libx264 or h264_nvenc, and returns an empty map for any other
	 * name. A non-empty app setting overrides each default, while level and x264-params are set
	 * only when configured.
	 */
	public Map<String, String> getOptions(String encoderName) {
		Map<String, String> options = new HashMap<>();
		if (encoderName.equals(SW_ENCODER_NAME)) {
			options.put("crf", "23");
			if (appSettings.getEncoderProfile() != null && !appSettings.getEncoderProfile().isEmpty()) {
				options.put("profile", appSettings.getEncoderProfile());
			}
			else {
				options.put("profile", "baseline");
			}
			
			if (appSettings.getEncoderPreset() != null && !appSettings.getEncoderPreset().isEmpty()) {
				options.put("preset", appSettings.getEncoderPreset());
			}
			else {
				options.put("preset", "veryfast");
			}
			if (appSettings.getEncoderLevel() != null && !appSettings.getEncoderLevel().isEmpty()) {
				options.put("level", appSettings.getEncoderLevel());
			}
			if (appSettings.getEncoderSpecific() != null && !appSettings.getEncoderSpecific().isEmpty()) {
				options.put("x264-params", appSettings.getEncoderSpecific());
			}
			

			//it removes b-frames, it prevents out of order encoding and less cpu usage.
			options.put("tune", "zerolatency");
		}
		else if (encoderName.equals(H264Encoder.HW_NVIDIA_ENCODER_NAME)) {
			
			if (appSettings.getEncoderPreset() != null && !appSettings.getEncoderPreset().isEmpty()) {
				options.put("preset", appSettings.getEncoderPreset());
			}
			else {
				options.put("preset", "ll");
			}
			
			if (appSettings.getEncoderProfile() != null && !appSettings.getEncoderProfile().isEmpty()) {
				options.put("profile", appSettings.getEncoderProfile());
			}
			else {
				options.put("profile", "baseline");
			}
			
			if (appSettings.getEncoderRc() != null && !appSettings.getEncoderRc().isEmpty()) {
				options.put("rc", appSettings.getEncoderRc());
			}
			else {
				options.put("rc", "cbr");
			}
			
			if (appSettings.getEncoderLevel() != null && !appSettings.getEncoderLevel().isEmpty()) {
				options.put("level", appSettings.getEncoderLevel());
			}
			
			options.put("cbr", "true");
			
			// Each call for the NVIDIA name takes the next GPU, so every open attempt advances the
			// shared counter.
			if (getGpuDeviceCount() > 0) {
				options.put("gpu", getNextGPUNo() + "");
			}
		}
		return options;
	}

}
