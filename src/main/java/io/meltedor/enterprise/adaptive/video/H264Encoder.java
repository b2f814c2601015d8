/*
 * Opens an FFmpeg H.264 encoder for one stream and feeds it frames, picking a configured encoder
 * name, else the NVIDIA encoder on a GPU whose encoder utilization is below 80 percent, else
 * libopenh264 as the software fallback. prepareCodecLocal is the entry point: it frees earlier
 * resources and derives the output width from the target height. It can build a CUDA scaling
 * filter graph, then runs findEncoder, testEncoder and getVideoCodecContext, and adds the stream
 * to muxers. For each frame, scaleVideoIfRequired passes input through the filter graph into a
 * reused scaledFrame, and sendPacket2Encoder uploads to QSV surfaces when needed. A static
 * round-robin GPU cursor is shared by all instances under gpuIndexLock, while filter and frame
 * state is guarded by the inherited lock.
 */
package io.meltedor.enterprise.adaptive.video;

import io.meltedor.enterprise.adaptive.base.VideoEncoder;
import io.meltedor.muxer.Muxer;
import io.meltedor.statistic.GPUUtils;
import io.meltedor.webrtc.VideoCodec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avfilter.AVFilterContext;
import org.bytedeco.ffmpeg.avfilter.AVFilterGraph;
import org.bytedeco.ffmpeg.avfilter.AVFilterInOut;
import org.bytedeco.ffmpeg.avutil.AVBufferRef;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.avutil.AVHWFramesContext;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avfilter;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacpp.BytePointer;

public class H264Encoder extends VideoEncoder {
	/**
	 * FFmpeg encoder names, compared with equals against the chosen name to pick options, pixel
	 * format and hardware setup.
	 */
	public static final String SW_ENCODER_NAME = "libx264";
	public static final String HW_QSV_ENCODER_NAME = "h264_qsv";
	public static final String SW_LIBOPENH264_NAME = "libopenh264";
	public static final String HW_MACOS_ENCODER_NAME = "h264_videotoolbox";
	public static final String HW_NVIDIA_ENCODER_NAME = "h264_nvenc";
	
	/**
	 * Name chosen by the last findEncoder call and read by the option builders and
	 * logEncoderSpecificErrorMessage; it is a separate field from the inherited codecName checked
	 * in getTargetPixelFormat and sendPacket2Encoder.
	 */
	private String encoderName;
	
	protected int osType;
	
	private static final String ERROR_ENCODER_DOES_CREATE_OUTPUT_FOR_LOW_LATENCY = "ERROR_ENCODER_DOES_CREATE_OUTPUT_FOR_LOW_LATENCY";
	/**
	 * Keys looked up in the per-encoder parameter map from app settings; the resulting values
	 * reach the encoder through av_opt_set.
	 */
	private static final String PRESET = "preset";
	private static final String PROFILE = "profile";
	private static final String RC_MODE = "rc_mode";
	private static final String LEVEL = "level";
	private static final String X264_PARAMS = "x264-params";
	
	/**
	 * The entrance time of encoders for each session
	 */
	private long entranceTime;
	
	
	/**
	 * Round-robin cursor shared by every instance; starting at -1 makes the first getNextGPUIndex
	 * return 0. testEncoder also passes it as the gpu index when no GPU was selected.
	 */
	private static int gpuIndexStatic = -1;
	
	/**
	 * Sampled once in the constructor; zero turns off GPU selection, hardware scaling and
	 * round-robin device naming.
	 */
	private int gpuDeviceCount;
	
	/**
	 * GPU found available for this encoder, -1 if none was checked
	 */
	private int availableGPUIndex = -1;
	
	/**
	 * Device context from av_hwdevice_ctx_create, unreferenced when replaced in
	 * createHardwareDevice and in writeTrailer.
	 */
	private AVBufferRef hardwareDeviceContext;
	
	/**
	 * The local reference is dropped right after the codec context takes its own through
	 * av_buffer_ref.
	 */
	private AVBufferRef hardwaresFramesContextReference;
	
	/**
	 * this is the setting to use hardware and don't fallback to software encoder
	 */
	public static final String USE_ONLY_GPU = "only_gpu";
	
	/**
	 * This is the setting to try hardware acceleration but if it doesn't work use software encoding
	 */
	public static final String USE_GPU_AND_CPU = "gpu_and_cpu";
	
	private static final Object gpuIndexLock = new Object();
	
	/**
	 * A new pair of label pointers is made on each initHWScaleFilter call, and each pair is also
	 * appended to the static labels list.
	 */
	private BytePointer inLabelPointer;
	
	private BytePointer outLabelPointer;
	
	private AVFilterContext bufferSource;
	
	private AVFilterContext bufferSink;
	
	private AVFilterGraph filterGraph;
	
	/**
	 * True once the CUDA filter graph is built; findEncoder clears it when the first encoder
	 * attempt fails, so a software fallback gets frames through the superclass path.
	 */
	private boolean hwScaleActive = false;
	
	/**
	 * Input pixel format from codecpar, 0 until one is given; it is used as the buffer source
	 * pix_fmt and as sw_format of hardware frame contexts.
	 */
	private int softwarePixelFormat = 0;
	
	/**
	 * Output frame of the filter graph, reused on every call and returned by scaleVideoIfRequired.
	 */
	private AVFrame scaledFrame;
	
	/**
	 * Set in getVideoCodecContext and later written as the format of a new hardware frames
	 * context.
	 */
	private int pixelFormat;
	
	/**
	 * Input size the filter graph was built for; resetHardwareScalerIfRequires compares each frame
	 * against it.
	 */
	private int initialWidth;

	private int initialHeight;
	
	private static ArrayList<BytePointer> labels = new ArrayList<>();
	
	/**
	 * A 1/1 ratio written to every frame fed to the filter and placed in the buffer source
	 * arguments.
	 */
	private static final AVRational ASPECT_RATIO_ONE = new AVRational();
	
	static {
		ASPECT_RATIO_ONE.num(1);
		ASPECT_RATIO_ONE.den(1);
	}
	
	
	/**
	 * 
	 * @param resolutionHeight
	 * @param bitrate
	 * @param osType
	 * @param streamId
	 */
	public H264Encoder(int resolutionHeight, int bitrate, int osType, String streamId) {
		super(resolutionHeight, bitrate, streamId);
		this.osType = osType;		
		setGpuDeviceCount(GPUUtils.getInstance().getDeviceCount());
		// Allocated up front so the scaling path has an output frame before any reset.
		scaledFrame = avutil.av_frame_alloc();
	}
	
	@Override
	protected synchronized void prepareCodecLocal(int width, int height, AVRational videoCodecTimebase, AVRational sampleAspectRatio, int gopSize, int streamIndex, boolean isAVC, AVCodecParameters codecpar) throws Exception {

		// The earlier running state is kept so add2Muxers receives it after the restart.
		boolean isAlreadyRunning = running.get();
		running.set(false); //stop and free all resources of encoder and muxers
		
		// Calls the superclass version directly, so this class's override, which also frees
		// scaledFrame and the filter graph, does not run here.
		super.freeEncoderRelatedResources();
		
		this.streamIndex = streamIndex;
		
		this.sampleAspectRatio = sampleAspectRatio;
		
		//clone videoCodecTimebase
		this.videoCodecTimebase = new AVRational();
		this.videoCodecTimebase.num(videoCodecTimebase.num());
		this.videoCodecTimebase.den(videoCodecTimebase.den());
		
		this.gopSize = gopSize;
		
		initialWidth = width;
		initialHeight = height;
		
		// Kept so resetFilterParams can rebuild the graph with the same time base.
		initialTimeBase.num(videoCodecTimebase.num());
		initialTimeBase.den(videoCodecTimebase.den());
		
		if (appSettings.isForceAspectRatioInTranscoding()) {
			calculateAspectRatioResolution(width, height);
		}
		else {
			// Width follows the input aspect ratio at the target height using integer division,
			// then is made even: 710x400 input at height 360 gives 255600/400 = 639, bumped to
			// 640.
			resolutionWidth = width * resolutionHeight / height;
			
			if (resolutionWidth % 2 == 1) {
				resolutionWidth++;
			}
			ratio = (double) resolutionWidth / (double) resolutionHeight;
		}
		logger.info("incoming width x height: {}x{}, aspect ratio:{} video codec timebase:{}/{} sample aspect ratio {}/{}", width, height, ratio,
				videoCodecTimebase.num(), videoCodecTimebase.den(), sampleAspectRatio.num(), sampleAspectRatio.den());
	
		// Without codecpar the format keeps its previous value, which is 0 on first use.
		if (codecpar != null) {
			softwarePixelFormat = codecpar.format();
		}
		
		// Built before findEncoder because getVideoCodecContext checks hwScaleActive to choose
		// CUDA frames and the sink's frames context.
		if(getGpuDeviceCount() > 0 && appSettings.isHwScalingEnabled()) {
			 hwScaleActive = initHWScaleFilter(width, height, softwarePixelFormat, videoCodecTimebase);
		}
		
		// The encoder opens at the derived output size, not the input size.
		boolean result = findEncoder(resolutionWidth, resolutionHeight, videoCodecTimebase, sampleAspectRatio, gopSize, getBitrate());

		if (!result) {
			throw new IllegalArgumentException("Could not open video encoder for ");
		}

		prepareFrame();

		avpacket = new AVPacket();

		add2Muxers(streamIndex, isAlreadyRunning);

		running.set(true);
	}
	
	@Override
	public void resetHardwareScalerIfRequires(AVFrame frame) {
		// Rebuilds only when the frame size differs from the size the graph was built for; the
		// output size stays resolutionWidth x resolutionHeight, so a 1280x720 graph that receives
		// a 1920x1080 frame is rebuilt to scale 1920x1080 instead.
		if ( hwScaleActive && frame != null && (initialWidth != frame.width() || initialHeight != frame.height())) {
			resetFilterParams(frame.width(), frame.height());
			initialWidth = frame.width();
			initialHeight = frame.height();
		}
	}
	
	public int getEncoderUtilization(int deviceIndex) {
		return GPUUtils.getInstance().getEncoderUtilization(deviceIndex);
	}

	/**
	 * Probes at most gpuDeviceCount indices from the shared cursor and returns the first with
	 * utilization below 80, or -1 when every probe is at 80 or more. Each probe advances the
	 * shared cursor, including busy ones.
	 */
	public int getNextAvailableGPU(){
		int encoderUtilization = 0;
		boolean gpuAvailable = false;
		int gpulocalIndex = 0;
		for(int i=0; i<getGpuDeviceCount(); i++){
			
			gpulocalIndex = getNextGPUIndex();
			
			encoderUtilization = getEncoderUtilization(gpulocalIndex);
			
			if(encoderUtilization < 80) {
				gpuAvailable = true;
				logger.info("GPU:{} is available with {}% utilization. It is tried to open encoder on this GPU for stream:{}",gpulocalIndex, encoderUtilization, streamId);
				break;
			}else {
				logger.info("GPU:{} is busy with {}% utilization. It is not tried to open encoder on this GPU for stream:{}",gpulocalIndex, encoderUtilization, streamId);
			}
		}
		
		if(gpuAvailable) {
			return gpulocalIndex;
		}
		return -1;
	}
	
	public boolean findEncoder(int width, int height,  AVRational timeBase, AVRational sampleAspectRatio, int gopSize, int bitrate) {
		// Both are reset so a selection from an earlier call does not carry into this attempt.
		encoderName = null;
		availableGPUIndex = -1;
		logger.info("finding encoder for stream:{} width/height:{}/{} timebase:{}/{} sampleAspectRatio:{}/{} gopSize:{} bitrate:{}", 
				streamId, width, height, timeBase != null ? timeBase.num(): null, timeBase != null ? timeBase.den(): null, sampleAspectRatio != null ? sampleAspectRatio.num() : null, sampleAspectRatio != null ? sampleAspectRatio.den() : null, gopSize, bitrate);
		// A configured name skips GPU selection, so availableGPUIndex stays -1 and testEncoder is
		// given the static cursor value.
		if (appSettings.getEncoderName() != null && !appSettings.getEncoderName().isEmpty()) {
			encoderName = appSettings.getEncoderName();
		}

		// os types 1 and 2 may use the hardware encoder
		if (encoderName == null && getGpuDeviceCount() > 0 && (osType == 1 || osType == 2)) {
			availableGPUIndex=getNextAvailableGPU();
			if(availableGPUIndex != -1) {
				encoderName = getHardwareCodecName();
			} else {
				logger.info("All GPU are busy to open encoder for stream:{} ",this.streamId);
			}
		}
		else if (osType == 0) {
		}

		boolean result = false;
		if (encoderName != null) {
			result = testEncoder(encoderName, width, height, timeBase, sampleAspectRatio, gopSize, bitrate, availableGPUIndex != -1 ? availableGPUIndex : gpuIndexStatic);
		}

		// Any failed first attempt turns off hardware scaling so the retry uses plain YUV420P
		// frames; with the only_gpu preference no software attempt is made and false is returned.
		if (!result) {
			hwScaleActive = false;
			if(!USE_ONLY_GPU.equals(appSettings.getEncoderSelectionPreference())){
				// Set before testing because the option helpers read the field to look up the
				// software encoder's parameters.
				encoderName = getSoftwareCodecName();
				result = testEncoder(getSoftwareCodecName(), width, height, timeBase, sampleAspectRatio, gopSize, bitrate, gpuIndexStatic);
			} else {
				logger.info("Software encoder is not being tried to open because setting is only use GPU for stream:{} ",this.streamId);
			}
		}
		if (result) {
			logger.info("encoder name: {} for stream:{}", getOpenedCodecName(),this.streamId);
		}
		
		return result;
	}

	public String getOpenedCodecName() {
		return codec.name().getString();
	}
	
	@Override
	public void addMuxer(Muxer muxer) {
		// Under lock, a muxer attached while running gets the stream at once; otherwise it is only
		// registered with the superclass.
		synchronized (lock) {
			if(running.get()){
				muxer.addStream(codec, videoCodecContext, streamIndex);
			}
			super.addMuxer(muxer);
		}
		
	}
	
	public boolean testEncoder(String name, int width, int height,  AVRational timeBase, AVRational sampleAspectRatio, int gopSize, int bitrate, int gpuIndex) {

		// Creates the context and any hardware frames setup, then sets baseline profile,
		// threading, bitrate and private options before opening with an empty dictionary.
		boolean result = getVideoCodecContext(name, width, height, timeBase, sampleAspectRatio, gopSize);
		if(!result) {
			logger.warn("video codec context cannot be initialized for stream Id:{} width:{} height:{}", streamId, width, height);
			return false;
		}
		
		videoCodecContext.profile(avcodec.AV_PROFILE_H264_BASELINE);
		AVDictionary dict = new AVDictionary(null);
		
		Map<String, String> options = getOptions(name, gpuIndex);
		
		// Only libx264 gets a rate cap; max rate and buffer size both equal the bitrate, so
		// 2000000 sets both to 2000000.
		if (name.equals(SW_ENCODER_NAME)) {
			int targetMaxRate = bitrate;
			videoCodecContext.rc_max_rate(targetMaxRate);
			videoCodecContext.rc_buffer_size(targetMaxRate);
		}
		
		videoCodecContext.thread_count(appSettings.getEncoderThreadCount());
		videoCodecContext.thread_type(appSettings.getEncoderThreadType());
		videoCodecContext.bit_rate(bitrate);
		videoCodecContext.strict_std_compliance(0);

		if (options != null) {

			for (Map.Entry<String, String> entry : options.entrySet()) {
				avutil.av_opt_set(videoCodecContext.priv_data(), entry.getKey(), entry.getValue(), 0);
			}
		}

		// Places the global headers in extradata instead of only in the stream.
		videoCodecContext.flags(videoCodecContext.flags() | avcodec.AV_CODEC_FLAG_GLOBAL_HEADER);

		return openEncoder(dict);
	}

	/**
	 *
	 * @return next GPU index in round robin order.
	 */
	public int getNextGPUIndex(){
		// The shared cursor is advanced under a lock that spans all instances; with 2 GPUs and a
		// start of -1, calls return 0, 1, 0, 1. The modulo requires a nonzero device count.
		synchronized (gpuIndexLock){
			gpuIndexStatic = (gpuIndexStatic + 1) % getGpuDeviceCount();
			return gpuIndexStatic;
		}
	}
	
	public int getGpuDeviceCount() {
		return gpuDeviceCount;
	}

	public void setGpuDeviceCount(int gpuDeviceCount) {
		this.gpuDeviceCount = gpuDeviceCount;
	}

	/**
	 * Encoder defaults are filled first, then the profile (baseline, or main for openh264), then
	 * fillEncoderSpecificParameters. Each putEncoderParameter call gets the configured map for
	 * that encoder, a key and a default.
	 */
	public Map<String, String> getOptions(String encoderName, int gpuIndex) {
		Map<String, String> options = new HashMap<>();

		String defaultProfile = "baseline";
		if (encoderName.equals(SW_ENCODER_NAME)) { // Software encoder
			addLibx264Parameters(options);
		}
		else if (encoderName.equals(HW_NVIDIA_ENCODER_NAME)) {
			addNvidiaEncoderParameters(options, gpuIndex);
		}
		else if (SW_LIBOPENH264_NAME.equals(encoderName)) {
			defaultProfile = addOpenH264Parameters(options);
		}
		else if (HW_QSV_ENCODER_NAME.equals(encoderName)) {
			// QSV gets only a preset, with medium as the default.
			Map<String, String> encoderParameters = appSettings.getEncoderParameters().get(encoderName);

			putEncoderParameter(encoderParameters, options, PRESET, "medium");

		}
		Map<String, String> encoderParameters = appSettings.getEncoderParameters().get(encoderName);
		putEncoderParameter(encoderParameters, options, PROFILE, defaultProfile);

		fillEncoderSpecificParameters(encoderName, options);
		
		return options;
	}

	/**
	 * Uses quality rate control unless a non-blank rc_mode is configured; bitrate mode also sets
	 * allow_skip_frames, which logEncoderSpecificErrorMessage warns about. NAL size is capped at
	 * 1500 and main becomes the default profile.
	 */
	private String addOpenH264Parameters(Map<String, String> options) {
		String defaultProfile;
		defaultProfile = "main";
		String rateControlMode = "quality";

		Map<String, String> encoderParameters = appSettings.getEncoderParameters().get(encoderName);

		if(encoderParameters != null && StringUtils.isNotBlank(encoderParameters.get(RC_MODE))) {
			rateControlMode = encoderParameters.get(RC_MODE);
		}
		
		// getOptions can run with no context yet, so the single-slice setting is applied only when
		// one exists.
		if (videoCodecContext != null) {
			/**
			 * Set number of slices for openh264 to 1
			 */
			videoCodecContext.slices(1);
		}
		
		options.put("max_nal_size", "1500");
		options.put("rc_mode", rateControlMode);
		
		if(rateControlMode.equals("bitrate")) {
			options.put("allow_skip_frames", "true");
		}

		return defaultProfile;
	}

	/**
	 * Defaults are preset ll and constant bitrate, while level has no default. The gpu option is
	 * set only when hardware scaling is disabled in settings, whether or not scaling is active.
	 */
	private void addNvidiaEncoderParameters(Map<String, String> options, int gpuIndex) {
		Map<String, String> encoderParameters = appSettings.getEncoderParameters().get(encoderName);

		putEncoderParameter(encoderParameters, options, PRESET, "ll");
		putEncoderParameter(encoderParameters, options, "rc", "cbr");
		putEncoderParameter(encoderParameters, options, LEVEL, null);
		putEncoderParameter(encoderParameters, options, "cbr", Boolean.TRUE.toString());

		if(getGpuDeviceCount() > 0 && !appSettings.isHwScalingEnabled()) {
			options.put("gpu", gpuIndex+"");
		}
	}

	private void addLibx264Parameters(Map<String, String> options) {
		Map<String, String> encoderParameters = appSettings.getEncoderParameters().get(encoderName);

		// Defaults are crf 23, preset faster and tune zerolatency; level and x264-params come only
		// from settings.
		putEncoderParameter(encoderParameters, options, "crf", "23");  
		putEncoderParameter(encoderParameters, options, PRESET, "faster");
		putEncoderParameter(encoderParameters, options, LEVEL, null);
		putEncoderParameter(encoderParameters, options, X264_PARAMS, null);  //-x264-params "scenecut=0:open_gop=0:min-keyint=72:keyint=72" ( for gop size 72)
		putEncoderParameter(encoderParameters, options, "tune", "zerolatency");
	}
	


	
	public static int getGpuIndex() {
		return gpuIndexStatic;
	}
	
	/**
	 * Moves the shared cursor for every instance, so the next getNextGPUIndex starts from here.
	 */
	public static void setGPUIndex(int gpuIndex) {
		gpuIndexStatic = gpuIndex;
	}

	@Override
	public VideoCodec getCodec() {
		return VideoCodec.H264;
	}

	/**
	 * The software fallback is libopenh264, not libx264.
	 */
	public String getSoftwareCodecName() {
		return SW_LIBOPENH264_NAME;
	}

	public String getHardwareCodecName() {
		return HW_NVIDIA_ENCODER_NAME;
	}

	@Override
	public int getTargetPixelFormat() {

		// QSV takes NV12 input, which sendPacket2Encoder uploads into QSV surfaces.
		if (HW_QSV_ENCODER_NAME.equals(codecName)) {
			return avutil.AV_PIX_FMT_NV12;
		}
		return super.getTargetPixelFormat();
	}

	public boolean getVideoCodecContext(String name, int width, int height, AVRational timeBase,
			AVRational sampleAspectRatio, int gopSize) {
		// The format is QSV surfaces for h264_qsv, CUDA frames for the NVIDIA encoder behind the
		// scaling graph, and YUV420P otherwise; only the first two also get a hardware frames
		// context.
		pixelFormat = avutil.AV_PIX_FMT_YUV420P;
		if (HW_QSV_ENCODER_NAME.equals(name)) {
			pixelFormat = avutil.AV_PIX_FMT_QSV;
		}
		else if (hwScaleActive && getHardwareCodecName().equals(name)) {
			pixelFormat = avutil.AV_PIX_FMT_CUDA;
		}
		
		boolean contextCreated = getVideoCodecContext(name, width, height, timeBase, sampleAspectRatio, gopSize, pixelFormat);
		
		boolean hardwareInitialized = true;
		if (contextCreated && HW_QSV_ENCODER_NAME.equals(name)) {
			hardwareInitialized = initializeHardware(width, height, avutil.AV_HWDEVICE_TYPE_QSV);
		}
		else if(contextCreated && hwScaleActive && getHardwareCodecName().equals(name)) {
			hardwareInitialized = initializeHardware(width, height, avutil.AV_HWDEVICE_TYPE_CUDA);
		}
		return contextCreated && hardwareInitialized;
	}

	/**
	 * With scaling active, the codec takes a reference to the sink's CUDA frames context and
	 * returns true. Otherwise a new frames context is allocated on the device and initialised, and
	 * the codec references it.
	 */
	public boolean initializeHardware(int width, int height, int deviceType) {

		boolean hardwareInitialized = false;
		
		if (createHardwareDevice(deviceType)) {
			
			if(hwScaleActive) {
				
				AVBufferRef framesRef = getFilterHWFramesContext();
				videoCodecContext.hw_frames_ctx(avutil.av_buffer_ref(framesRef));
				return true;
			}
			
			hardwaresFramesContextReference = allocateHwFrameContext(hardwareDeviceContext);	
			
			if (initHardwareFrameContext(hardwaresFramesContextReference, width, height)) {

				videoCodecContext.hw_frames_ctx(avutil.av_buffer_ref(hardwaresFramesContextReference));		
				hardwareInitialized = true;
			}

			// Dropped whether or not initialisation succeeded, leaving the codec's reference as
			// the only one.
			avutil.av_buffer_unref(hardwaresFramesContextReference);
		}
		return hardwareInitialized;
	}

	public AVBufferRef allocateHwFrameContext(AVBufferRef hwDeviceContext) {
		return avutil.av_hwframe_ctx_alloc(hwDeviceContext);
	}
	
	public AVBufferRef getFilterHWFramesContext() {
		return avfilter.av_buffersink_get_hw_frames_ctx(bufferSink);
	}

	
	/**
	 * The device string is the GPU chosen by getNextAvailableGPU, else the next round-robin index
	 * if GPUs exist, else auto. With availableGPUIndex -1, 2 GPUs and the cursor at 0, it is 1. On
	 * failure the field is set back to null.
	 */
	public boolean createHardwareDevice(int deviceType) {
		if (hardwareDeviceContext != null) {
			avutil.av_buffer_unref(hardwareDeviceContext);
		}
		hardwareDeviceContext = new AVBufferRef();
						
		String device = availableGPUIndex != -1 ? String.valueOf(availableGPUIndex) : gpuDeviceCount > 0 ? String.valueOf(getNextGPUIndex()) : "auto";
		int result = avHwDeviceCtxCreate(hardwareDeviceContext, deviceType, device);
		if (result < 0) {
			logger.error("Failed to create a hardware device({}). Error code: {}", deviceType, getErrorDefinition(result));
			hardwareDeviceContext = null;
			return false;
		}
		
		return true;
	}

	/**
	 * Public wrapper, so a subclass can override it to replace the native call.
	 */
	public int avHwDeviceCtxCreate(AVBufferRef bufferReference, int deviceType, String device) {
		return avutil.av_hwdevice_ctx_create(bufferReference, deviceType, device, null, 0);
	}

	public boolean initHardwareFrameContext(AVBufferRef frameReference, int width, int height) {
		
		// Views the buffer's data as AVHWFramesContext; format, sw_format, size and a pool of 32
		// frames must be set before av_hwframe_ctx_init.
		AVHWFramesContext framesContext = new AVHWFramesContext(frameReference.data());
		
		framesContext.format(pixelFormat);
		framesContext.sw_format(softwarePixelFormat);
		framesContext.width(width);
		framesContext.height(height);
		framesContext.initial_pool_size(32);
		
		int err = 0;	
		err = avHWFrameCtxInit(frameReference);

		if (err < 0) {
			logger.error("Failed to initialize HW frame context Error code: {}", getErrorDefinition(err));
			return false;
		}
		
		return true;
	}

	public int avHWFrameCtxInit(AVBufferRef frameReference) {
		return avutil.av_hwframe_ctx_init(frameReference);
	}
	
	@Override
	public void writeTrailer() {
		super.writeTrailer();
		// The device context is released after the superclass trailer is written.
		if (hardwareDeviceContext != null) {
			avutil.av_buffer_unref(hardwareDeviceContext);	
			hardwareDeviceContext = null;
		}
	}
	
	@Override
	public int sendPacket2Encoder(int streamIndex, AVFrame tmpFrame) {

		AVFrame hardwareFrame = null;
		// For QSV, each frame is copied into a hardware surface first, and a failed upload returns
		// -1 without sending. A null frame goes straight to the encoder.
		if (HW_QSV_ENCODER_NAME.equals(codecName) &&
				tmpFrame != null) {
			
			hardwareFrame = getHardwareFrame(tmpFrame);
			if (hardwareFrame == null) {
				return -1;
			}
			tmpFrame = hardwareFrame;
		}

		int ret = avCodecSendFrame(tmpFrame);
		if (ret < 0) {
			logger.error("Cannot encode video frame for stream index {} error is {} for stream:{}",  streamIndex, getErrorDefinition(ret), streamId);
		}

		// The temporary surface is freed after sending; with scaling active the sent frame is also
		// unreferenced.
		freeFrame(hardwareFrame);	
		
		if(hwScaleActive) {
			avutil.av_frame_unref(tmpFrame);		
		}
		
		return ret;
	}

	public int avCodecSendFrame(AVFrame frame) {
		return avcodec.avcodec_send_frame(videoCodecContext, frame);
	}
	

	public void freeFrame(AVFrame frame) {
		
		if (frame != null) {
			avutil.av_frame_free(frame);
		}
	}

	/**
	 * Takes a surface from the codec's frames pool, copies the pixels, then copies pts so the
	 * encoder sees the input timestamp. The surface is freed on either failure.
	 */
	public AVFrame getHardwareFrame(AVFrame tmpFrame) {
		AVFrame hardwareFrame;
		hardwareFrame = avutil.av_frame_alloc();
		int err = avHWFrameGetBuffer(hardwareFrame);

		if (err < 0) {
			logger.info("Cannot get av_hwframe_get_buffer. Error is {} for stream:{} ", getErrorDefinition(err),streamId);
			freeFrame(hardwareFrame);
			return null;
		}
		
		err = avHwFrameTransferData(hardwareFrame, tmpFrame);
		if (err < 0) {
			logger.info("Error while transferring frame data to surface Error code: {} ", getErrorDefinition(err));
			freeFrame(hardwareFrame);
			return null;
		}
		hardwareFrame.pts(tmpFrame.pts());
		
		return hardwareFrame;
	}

	public int avHWFrameGetBuffer(AVFrame frame) {
		return avutil.av_hwframe_get_buffer(videoCodecContext.hw_frames_ctx(), frame, 0);
	}

	public int avHwFrameTransferData(AVFrame hardwareFrame, AVFrame tmpFrame) {
		return avutil.av_hwframe_transfer_data(hardwareFrame, tmpFrame, 0);
	}
	
	/**
	 * Under lock, frees the graph and output frame, allocates a new output frame and rebuilds for
	 * the new input size with the original time base; false leaves the label pointers allocated.
	 */
	public void resetFilterParams(int width, int height) {
		synchronized (lock) {
			freeFilterResources(false);
			scaledFrame = avutil.av_frame_alloc();
			initHWScaleFilter(width, height, softwarePixelFormat, initialTimeBase);
		}
	}
	
	/**
	 * Builds the chain buffer, hwupload_cuda, scale_npp, buffersink, scaling to resolutionWidth x
	 * resolutionHeight. It returns false if a filter cannot be created, parsed or configured.
	 */
	public synchronized boolean initHWScaleFilter(int width, int height, int pixelFormat, AVRational videoCodecTimebase) {

		bufferSource = new AVFilterContext();
		bufferSink = new AVFilterContext();

		inLabelPointer =  new BytePointer("in");
		outLabelPointer =  new BytePointer("out");

		if (filterGraph != null) {
			avfilter.avfilter_graph_free(filterGraph);
		}
		filterGraph = avfilter.avfilter_graph_alloc();
		synchronized (labels) {
			labels.add(inLabelPointer);
			labels.add(outLabelPointer);
		}

		// For example video_size=1920x1080:pix_fmt=N:time_base=1/90000:pixel_aspect=1/1, where N
		// is the numeric input format.
		String args = "video_size=" + width + "x" + height + ":" + "pix_fmt=" + pixelFormat + ":time_base=" + videoCodecTimebase.num() + "/" + videoCodecTimebase.den()
		+ ":pixel_aspect=" + ASPECT_RATIO_ONE.num() + "/" + ASPECT_RATIO_ONE.den();

		logger.info("HW Scale filter buffer args:{}", args);
		if (avfilter.avfilter_graph_create_filter(bufferSource, avfilter.avfilter_get_by_name("buffer"),"in", args, null, filterGraph) < 0) {
			logger.error("Source filter cannot be created");
			return false;
		}

		if (avfilter.avfilter_graph_create_filter(bufferSink, avfilter.avfilter_get_by_name("buffersink"), "out", null, null, filterGraph) < 0) {
			logger.error("Sink filter filter cannot be created");
			return false;
		}

		// The sink labelled out goes in as the open input of the parsed text and the source
		// labelled in as its open output, matching the labels in filterText.
		AVFilterInOut filterSink = avfilter.avfilter_inout_alloc();
		filterSink.name(outLabelPointer);
		filterSink.filter_ctx(bufferSink);
		filterSink.pad_idx(0);
		filterSink.next(null);

		AVFilterInOut filterSource = avfilter.avfilter_inout_alloc();
		filterSource.name(inLabelPointer);
		filterSource.filter_ctx(bufferSource);
		filterSource.pad_idx(0);
		filterSource.next(null);
		
		// For a 1280-wide, 720-high target this gives [in]hwupload_cuda,scale_npp=1280:720[out].
		String filterText = "[in]hwupload_cuda,scale_npp=" + resolutionWidth +":" + resolutionHeight +"[out]";
		
		logger.info("Scale filter text:{}", filterText);
		return createAndConfigFilterGraph(filterSink, filterSource, filterText);
	}

	public boolean createAndConfigFilterGraph(AVFilterInOut filterSink, AVFilterInOut filterSource, String filterText) {
		if (avfilter.avfilter_graph_parse(filterGraph, filterText, filterSink, filterSource, null) < 0) {
			logger.error("Avfilter graph cannot be parsed for stream:{}", streamId);
			return false;
		}

		// Configuration has to succeed before getFilterHWFramesContext has a sink frames context
		// to return.
		int ret = avfilter.avfilter_graph_config(filterGraph, null);

		if (ret < 0) {
			logger.error("Avfilter graph cannot be configured for stream:{}", streamId);
			return false;
		}

		return true;
	}

	
	@Override
	public void logEncoderSpecificErrorMessage() {
		if (SW_LIBOPENH264_NAME.equals(encoderName)) {
			logger.info("Encoder may be dropping to control the bitrate for streamIndex:{} streamId:{}. You can either increase bitrate or you can change rate control to quality (settings.encoding.rc=quality) for openh264 ", streamIndex, streamId);
		}
	}

	@Override
	public AVFrame scaleVideoIfRequired(AVFrame frame) {
		
		if (hwScaleActive && frame != null && !frame.isNull()) {
			
			synchronized (lock) {			
				setSampleAspectRatio(frame);
				
				AVFrame tempFrame = getCloneFrame(frame); //get clone of the frame
				int ret = addFrame2BufferSrc(tempFrame);
				avutil.av_frame_free(tempFrame);
				
				if (ret < 0) {
					logger.warn("Frame could not be added to buffer source and its not touched for stream:{}", streamId);
				}
				
				getScaledFrameFromBufferSink(scaledFrame);
			}
			
			return scaledFrame;	
		}
		
		return super.scaleVideoIfRequired(frame);
	}

	public void setSampleAspectRatio(AVFrame frame) {
		frame.sample_aspect_ratio(ASPECT_RATIO_ONE);
	}

	public AVFrame getCloneFrame(AVFrame frame) {
		return avutil.av_frame_clone(frame);
	}

	
	public int addFrame2BufferSrc(AVFrame frame) {
		
		if (frame!= null && !frame.isNull()) {
			return avfilter.av_buffersrc_add_frame(bufferSource, frame);	
		}
		else {
			logger.warn("Frame is not and cannot be added to buffer source for stream:{}", streamId);
			return -1;
		}
	}

	public void getScaledFrameFromBufferSink(AVFrame frame) {
		avfilter.av_buffersink_get_frame(bufferSink, frame);
	}

	@Override
	protected void freeEncoderRelatedResources() {
		
		super.freeEncoderRelatedResources();
		
		if (hwScaleActive) {		
			synchronized (lock) {
				freeFilterResources(false);
			}
		}
		else {
			synchronized (lock) {
				if (scaledFrame != null) {
					avutil.av_frame_free(scaledFrame);
					scaledFrame = null;
				}
				
			}
		}
	}


	/**
	 * Frees the output frame and graph, then deallocates the filter context wrappers; deleteLabels
	 * also releases the label pointers. Each field is nulled, so repeated calls skip parts already
	 * freed.
	 */
	public void freeFilterResources(boolean deleteLabels) {
		
		if (scaledFrame != null) {
			avutil.av_frame_free(scaledFrame);
			scaledFrame = null;
		}
		
		if (filterGraph != null) {
			avfilter.avfilter_graph_free(filterGraph);
			filterGraph = null;
		}
		if (bufferSource != null) {
			bufferSource.deallocate();
			bufferSource = null;
		}
		
		if (bufferSink != null) {
			bufferSink.deallocate();
			bufferSink = null;
		}
		
		if (deleteLabels) {
			if (inLabelPointer != null) {
				inLabelPointer.deallocate();
				inLabelPointer = null;
			}
			
			if (outLabelPointer != null) {
				outLabelPointer.deallocate();
				outLabelPointer = null;
			}
		}
	}
	
	public boolean isHwScaleActive() {
		return hwScaleActive;
	}

	/*
	 * this method is publicly added for test purposes
	 */
	public void setHwScaleActiveForTest(boolean hwScaleActive) {
		this.hwScaleActive = hwScaleActive;
	}
	
	public int getInitialHeight() {
		return initialHeight;
	}
	
	public int getInitialWidth() {
		return initialWidth;
	}

	/**
	 * Same name that getSoftwareCodecName returns for the fallback.
	 */
	public static String getDefaultSoftEncoder() {
		return SW_LIBOPENH264_NAME;
	}
	
	@Override
	public int getCodecId() {
		return avcodec.AV_CODEC_ID_H264;
	}
	
	public AVFrame getScaledFrame() {
		return scaledFrame;
	}
	
}
