/*
 * Builds HEVC encoders on the H.264 encoder base, with libx265 as the software name and NVENC as
 * the hardware name. testEncoder creates the codec context, defaults the profile to Main and
 * applies rate control and threading from the app settings. It then writes the map from getOptions
 * into the encoder's private options and opens the encoder with the hvc1 tag. getOptions merges
 * per-encoder defaults with the configured parameters and, for libx265, always forces the keyframe
 * interval to the GOP size.
 */
package io.meltedor.enterprise.adaptive.video;

import io.meltedor.webrtc.VideoCodec;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;

public class H265Encoder extends H264Encoder {
	

	public static final String SW_HEVC_ENCODER_NAME = "libx265";
	public static final String HW_MACOS_ENCODER_NAME = "h265_videotoolbox";
	public static final String HW_NVIDIA_HEVC_ENCODER_NAME = "hevc_nvenc";
	public static final String ERROR_ENCODER_DOES_CREATE_OUTPUT_FOR_LOW_LATENCY = "ERROR_ENCODER_DOES_CREATE_OUTPUT_FOR_LOW_LATENCY";

    private static final String PROFILE = "profile";
    private static final String PRESET = "preset";
    private static final String LEVEL = "level";
    
    private static final String X265_PARAMS = "x265-params";
    
    /**
     * Prefixes for the x265-params string. With a GOP of 60 they produce keyint=60:min-keyint=60,
     * which pins keyframes to a fixed interval.
     */
    private static final String KEYINT = "keyint=";
    private static final String MIN_KEYINT = ":min-keyint=";
    


	
	public H265Encoder(int resolutionHeight, int bitrate, int osType, String streamId) {
		super(resolutionHeight, bitrate, osType, streamId);
	}
	
	public Map<String, String> getOptions(String encoderName, int gopSize, int gpuIndex) {
		
		Map<String, String> options = new HashMap<>();

		// Null when nothing is configured for this encoder name; the x265-params checks below test
		// for that.
		Map<String, String> encoderParameters = appSettings.getEncoderParameters().get(encoderName);

		if (encoderName.equals(SW_HEVC_ENCODER_NAME)) 
		{
			// Each default is handed to putEncoderParameter together with the configured
			// parameters. Level is given no default value.
			putEncoderParameter(encoderParameters, options, "crf", "23");
			putEncoderParameter(encoderParameters, options, "profile", "main");
			putEncoderParameter(encoderParameters, options, "preset", "veryfast");
			putEncoderParameter(encoderParameters, options, "level", null);

			// Configured x265-params are appended after the keyint prefix. A GOP of 60 with
			// bframes=0 configured gives keyint=60:min-keyint=60:bframes=0.
			if(encoderParameters != null && StringUtils.isNotBlank(encoderParameters.get(X265_PARAMS))) {
				options.put(X265_PARAMS, KEYINT + gopSize + MIN_KEYINT + gopSize + ":" + encoderParameters.get(X265_PARAMS));
			}
			else {
				options.put(X265_PARAMS, KEYINT + gopSize + MIN_KEYINT + gopSize);
			}
			
			putEncoderParameter(encoderParameters, options, "tune", "zerolatency");
			
		}
		else if (encoderName.equals(HW_NVIDIA_HEVC_ENCODER_NAME)) 
		{
			// NVENC defaults are the ll preset, Main profile and constant-bitrate rate control.
			putEncoderParameter(encoderParameters, options, "preset", "ll");
			putEncoderParameter(encoderParameters, options, "profile", "main");
			putEncoderParameter(encoderParameters, options, "rc", "cbr");
			putEncoderParameter(encoderParameters, options, "level", null);
			putEncoderParameter(encoderParameters, options, "cbr", "true");
			
			// The GPU index is passed only when at least one GPU is counted and hardware scaling
			// is off.
			if (getGpuDeviceCount() > 0 && !appSettings.isHwScalingEnabled()) {
				options.put("gpu", gpuIndex +"");
			}
			
			
		}
		
		// Any other name, such as the VideoToolbox one, reaches this call with an empty map.
		fillEncoderSpecificParameters(encoderName, options);
		
		if (encoderName.equals(SW_HEVC_ENCODER_NAME)) 
		{
			// Rebuilt after fillEncoderSpecificParameters, so libx265 ends up with the keyint
			// prefix whatever that call put under x265-params.
			if(encoderParameters != null && StringUtils.isNotBlank(encoderParameters.get(X265_PARAMS))) {
				options.put(X265_PARAMS, KEYINT + gopSize + MIN_KEYINT + gopSize + ":" + encoderParameters.get(X265_PARAMS));
			}
			else {
				options.put(X265_PARAMS, KEYINT + gopSize + MIN_KEYINT + gopSize);
			}
		}
		
		return options;
	}
	
	@Override
	public boolean testEncoder(String name, int width, int height, AVRational timeBase, AVRational sampleAspectRatio, int gopSize, int bitrate, int gpuIndex) 
	{
		
		boolean result;
	
		// Uses the overload without a pixel format argument, unlike the VP8 and AV1 encoders.
		result = getVideoCodecContext(name, width, height, timeBase, sampleAspectRatio, gopSize);
	
		if (!result) {
			logger.warn("video codec context cannot be initialized for stream Id:{} width:{} height:{}", streamId, width, height);
			return false;
		}
		
		Map<String, String> encoderParameters = appSettings.getEncoderParameters().get(name);

		// Main profile is set on the context only when no non-blank profile is configured for this
		// encoder.
		if(encoderParameters == null || StringUtils.isBlank(encoderParameters.get(PROFILE))) {
			videoCodecContext.profile(avcodec.AV_PROFILE_HEVC_MAIN);
		}
		
		
		AVDictionary dict = new AVDictionary(null);
		
		Map<String, String> options = getOptions(name, gopSize, gpuIndex);
				
		if (name.equals(getSoftwareCodecName())) 
		{
			// For libx265 the peak rate and the VBV buffer both equal the target. At 2,000,000
			// bit/s the buffer holds one second of video.
			int targetMaxRate = bitrate;
			videoCodecContext.rc_max_rate(targetMaxRate);
			
			videoCodecContext.rc_buffer_size(targetMaxRate);
		}
		
		videoCodecContext.thread_count(appSettings.getEncoderThreadCount());
		//pass the registered threadType to codecContext
		videoCodecContext.thread_type(appSettings.getEncoderThreadType());
		videoCodecContext.bit_rate(bitrate);
		
		// 0 is FFmpeg's normal compliance level.
		videoCodecContext.strict_std_compliance(0);
				
		if (options != null ) {
			for (Map.Entry<String, String> entry : options.entrySet()) {
				avutil.av_opt_set(videoCodecContext.priv_data(), entry.getKey(), entry.getValue(), 0);
			}
		}
		videoCodecContext.codec_tag(bitrate);
		
		
		// hvc1 is the four-character code for HEVC in MP4-style containers.
		videoCodecContext.codec_tag(getTag("hvc1"));
		
		// Asks the encoder to put its sequence headers in the context extradata instead of in
		// every keyframe.
		videoCodecContext.flags(videoCodecContext.flags() | avcodec.AV_CODEC_FLAG_GLOBAL_HEADER);
		
		return openEncoder(dict);
	}
	
	@Override
	public VideoCodec getCodec() {
		return VideoCodec.H265;
	}
	
	@Override
	public String getSoftwareCodecName() {
		return SW_HEVC_ENCODER_NAME;
	}
	
	@Override
	public String getHardwareCodecName() {
		return HW_NVIDIA_HEVC_ENCODER_NAME;
	}

}
