package io.meltedor.enterprise.adaptive.base;

import io.meltedor.AppSettings;
import io.meltedor.muxer.Muxer;
import io.meltedor.webrtc.VideoCodec;

import java.nio.ByteBuffer;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.ffmpeg.global.swscale;
import org.bytedeco.ffmpeg.swscale.SwsContext;
import org.bytedeco.javacpp.DoublePointer;

/**
 * Video encoder base: the subclass prepares and opens its codec context with the helpers here; this class
 * scales each frame to the encoder's size and pixel format, encodes it and hands the packets to the muxers.
 */
public abstract class VideoEncoder extends Encoder {

	protected AVCodec codec;
	protected AVCodecContext videoCodecContext;
	/** the frame the input is scaled into */
	protected AVFrame picture;
	protected int resolutionWidth;
	protected int resolutionHeight;
	protected double ratio;
	protected AVRational videoCodecTimebase;
	protected AVRational sampleAspectRatio;
	protected AVRational initialTimeBase = new AVRational();
	protected int gopSize;
	protected int streamIndex;
	protected int osType;
	protected boolean isAVC;
	protected AVCodecParameters codecpar;
	protected String codecName;
	protected long totalVideoEncoderTime;
	protected AppSettings appSettings;

	private SwsContext swsContext;

	// what prepareCodec got, to open the encoder again when the source size changes
	private int sourceWidth;
	private int sourceHeight;
	private AVRational sourceTimebase;
	private AVRational sourceSampleAspectRatio;

	protected VideoEncoder(int resolutionHeight, int bitrate, String streamId) {
		super(bitrate, streamId);
		this.resolutionHeight = resolutionHeight;
	}

	protected abstract void prepareCodecLocal(int width, int height, AVRational videoCodecTimebase,
			AVRational sampleAspectRatio, int gopSize, int streamIndex, boolean isAVC, AVCodecParameters codecpar)
			throws Exception;

	public abstract VideoCodec getCodec();

	/**
	 * Opens the encoder for a source of width x height. The time base and sample aspect ratio are copied,
	 * so the caller may free its own.
	 */
	public void prepareCodec(int width, int height, AVRational videoCodecTimebase, AVRational sampleAspectRatio,
			int gopSize, int streamIndex, boolean isAVC, AVCodecParameters codecpar) throws Exception {
		// Stores the size this encoder is opened for, so reinitializeCodecIfRequires compares
		// frames against the latest one.
		sourceWidth = width;
		sourceHeight = height;
		// On a reopen, sourceTimebase is passed back in and copied again, so the stored value
		// stays valid.
		sourceTimebase = copy(videoCodecTimebase);
		sourceSampleAspectRatio = copy(sampleAspectRatio);
		this.gopSize = gopSize;
		this.streamIndex = streamIndex;
		this.isAVC = isAVC;
		this.codecpar = codecpar;
		prepareCodecLocal(width, height, sourceTimebase, sourceSampleAspectRatio, gopSize, streamIndex, isAVC, codecpar);
	}

	private static AVRational copy(AVRational rational) {
		// Null stays null.
		return rational == null ? null : avutil.av_make_q(rational.num(), rational.den());
	}

	@Override
	public boolean writeFrame(AVFrame frame, int streamIndex, long captureTimeMs) throws Exception {
		return writeFrameInternal(frame, streamIndex, captureTimeMs);
	}

	public boolean writeFrameInternal(AVFrame frame, int streamIndex, long captureTimeMs) throws Exception {
		if (!running.get()) {
			return false;
		}
		// The measured time includes any reopen and scaling.
		long entranceTime = System.nanoTime();
		// Reopening happens before scaling so the scaler targets the new context's size. The
		// hardware scaler reset runs after the reopen.
		reinitializeCodecIfRequires(frame);
		resetHardwareScalerIfRequires(frame);
		AVFrame tmpFrame = scaleVideoIfRequired(frame);
		initPacket();

		// Packets are received only if the frame was accepted. A null frame reaches the encoder as
		// null and starts flushing.
		boolean result = sendPacket2Encoder(streamIndex, tmpFrame) >= 0 && receiveAndWritePacket(streamIndex);
		// A flush with no output is not logged.
		if (!result && frame != null) {
			logEncoderSpecificErrorMessage();
		}
		avcodec.av_packet_unref(avpacket);
		totalProcessingTime += System.nanoTime() - entranceTime;
		// Every call is counted, including flushes and failed ones, so the logged average is per
		// call.
		encodedPacketCount++;
		return result;
	}

	/**
	 * Opens the encoder again when the source size changes
	 */
	protected void reinitializeCodecIfRequires(AVFrame frame) throws Exception {
		// Only a size change reopens the encoder; a pixel format change is handled by the scaler.
		// A null frame never reopens it.
		if (frame != null && (frame.width() != sourceWidth || frame.height() != sourceHeight)) {
			logger.info("Source size changed from {}x{} to {}x{}, opening the {} encoder again for stream:{}", sourceWidth,
					sourceHeight, frame.width(), frame.height(), getCodecName(), streamId);
			prepareCodec(frame.width(), frame.height(), sourceTimebase, sourceSampleAspectRatio, gopSize, streamIndex,
					isAVC, codecpar);
		}
	}

	/** Encoders with a hardware scaler reset it when the source size changes */
	public void resetHardwareScalerIfRequires(AVFrame frame) {
	}

	/** Encoders that may drop frames say why */
	public void logEncoderSpecificErrorMessage() {
		logger.debug("No output from the {} encoder for this frame for stream:{}", getCodecName(), streamId);
	}

	public int getTargetPixelFormat() {
		return videoCodecContext.pix_fmt();
	}

	/**
	 * Converts the frame to the encoder's size and pixel format with swscale, unless it has them already
	 */
	public AVFrame scaleVideoIfRequired(AVFrame frame) {
		if (frame == null) {
			return null;
		}
		int format = getTargetPixelFormat();
		int width = videoCodecContext.width();
		int height = videoCodecContext.height();
		// A frame that already matches is passed through. Otherwise the shared picture is returned
		// and overwritten by the next call.
		if (frame.width() == width && frame.height() == height && frame.format() == format) {
			return frame;
		}
		// The cached context is reused when the parameters are unchanged; otherwise it is
		// replaced.
		swsContext = swscale.sws_getCachedContext(swsContext, frame.width(), frame.height(), frame.format(), width, height,
				format, swscale.SWS_BICUBIC, null, null, (DoublePointer) null);
		// The encoder may still reference picture's buffers from the last frame; if so, this gives
		// picture new buffers before scaling writes into them.
		avutil.av_frame_make_writable(picture);
		swscale.sws_scale(swsContext, frame.data(), frame.linesize(), 0, frame.height(), picture.data(),
				picture.linesize());
		// Only pts is carried over from the source frame.
		picture.pts(frame.pts());
		return picture;
	}

	protected void initPacket() {
		avcodec.av_packet_unref(avpacket);
		avpacket.data(null);
		avpacket.size(0);
	}

	/**
	 * Allocates the codec context of the named encoder with the given size, time base, aspect ratio, gop size
	 * and pixel format. It is opened by openEncoder.
	 */
	public boolean getVideoCodecContext(String name, int width, int height, AVRational timeBase,
			AVRational sampleAspectRatio, int gopSize, int pixelFormat) {
		codec = avcodec.avcodec_find_encoder_by_name(name);
		if (codec == null) {
			logger.warn("Encoder {} is not available for stream:{}", name, streamId);
			return false;
		}
		// The previous context is freed so a reopen does not leak it.
		if (videoCodecContext != null) {
			avcodec.avcodec_free_context(videoCodecContext);
		}
		videoCodecContext = avcodec.avcodec_alloc_context3(codec);
		if (videoCodecContext == null) {
			return false;
		}
		codecName = name;
		videoCodecContext.width(width);
		videoCodecContext.height(height);
		videoCodecContext.pix_fmt(pixelFormat);
		videoCodecContext.time_base(timeBase);
		// The frame rate is the inverse of the time base: 1/30 gives 30/1.
		videoCodecContext.framerate(avutil.av_inv_q(timeBase));
		videoCodecContext.gop_size(gopSize);
		// An aspect ratio with a non-positive part leaves the context's default in place.
		if (sampleAspectRatio != null && sampleAspectRatio.num() > 0 && sampleAspectRatio.den() > 0) {
			videoCodecContext.sample_aspect_ratio(sampleAspectRatio);
		}
		return true;
	}

	public boolean openEncoder(AVDictionary options) {
		// On failure the context is freed and set to null, so allocating a new one with
		// getVideoCodecContext must come before any retry.
		int ret = avcodec.avcodec_open2(videoCodecContext, codec, options);
		if (ret < 0) {
			logger.warn("Cannot open {} encoder for stream:{} error:{}", codecName, streamId, getErrorDefinition(ret));
			avcodec.avcodec_free_context(videoCodecContext);
			videoCodecContext = null;
			return false;
		}
		return true;
	}

	/** Allocates the frame the input is scaled into */
	protected void prepareFrame() {
		picture = avutil.av_frame_alloc();
		picture.format(getTargetPixelFormat());
		picture.width(videoCodecContext.width());
		picture.height(videoCodecContext.height());
		// Buffers are aligned to 32 bytes.
		avutil.av_frame_get_buffer(picture, 32);
	}

	/** Registers the stream with the muxers the first time the encoder opens */
	protected void add2Muxers(int streamIndex, boolean isAlreadyRunning) {
		// A call with isAlreadyRunning true adds no stream, so no muxer gets the stream twice.
		if (!isAlreadyRunning) {
			synchronized (lock) {
				for (Muxer muxer : muxerList) {
					muxer.addStream(codec, videoCodecContext, streamIndex);
				}
			}
		}
	}

	/**
	 * Target size that keeps the source's aspect ratio exactly: both sides even, the width rounded rather than cut
	 */
	protected void calculateAspectRatioResolution(int width, int height) {
		// An odd height is rounded up, so 721 becomes 722. Halving, rounding and doubling keeps
		// the width even: 1366x768 at 720 gives 1280.625, then 640, then 1280.
		resolutionHeight += resolutionHeight % 2;
		resolutionWidth = (int) Math.round((double) width * resolutionHeight / height / 2) * 2;
		ratio = (double) resolutionWidth / resolutionHeight;
	}

	/** Puts the user's value of key for this encoder (settings' encoderParameters), else the default if any */
	protected void putEncoderParameter(Map<String, String> encoderParameters, Map<String, String> options, String key,
			String defaultValue) {
		String value = encoderParameters != null ? encoderParameters.get(key) : null;
		// A blank user value counts as missing, so the default is used instead.
		if (StringUtils.isNotBlank(value)) {
			options.put(key, value);
		} else if (defaultValue != null) {
			options.put(key, defaultValue);
		}
	}

	/** Adds every parameter the settings give for this encoder */
	protected void fillEncoderSpecificParameters(String encoderName, Map<String, String> options) {
		Map<String, String> encoderParameters = appSettings.getEncoderParameters().get(encoderName);
		if (encoderParameters != null) {
			// There is no default, so each key gets its own value and blank values are skipped.
			encoderParameters.forEach((key, value) -> putEncoderParameter(encoderParameters, options, key, null));
		}
	}

	/** FourCC as FFmpeg's MKTAG */
	protected int getTag(String fourCC) {
		// The first character is the lowest byte. Only the first four characters are used, and a
		// shorter string throws.
		return fourCC.charAt(0) | (fourCC.charAt(1) << 8) | (fourCC.charAt(2) << 16) | (fourCC.charAt(3) << 24);
	}

	/**
	 * Hands an already encoded frame (e.g. an ingested packet) to the muxers
	 */
	public void writeVideoBuffer(ByteBuffer encodedVideoFrame, long dts, int frameRotation, int streamIndex,
			boolean isKeyFrame, long firstFrameTimeStamp, long pts) {
		Muxer.VideoBuffer videoBuffer = new Muxer.VideoBuffer();
		videoBuffer.setEncodedVideoFrame(encodedVideoFrame);
		videoBuffer.setTimeStamps(dts, pts, firstFrameTimeStamp, pts);
		videoBuffer.setFrameRotation(frameRotation);
		videoBuffer.setKeyFrame(isKeyFrame);
		videoBuffer.setStreamIndex(streamIndex);
		writeVideoBuffer(videoBuffer);
	}

	public void writeVideoBuffer(Muxer.VideoBuffer videoBuffer) {
		synchronized (lock) {
			for (Muxer muxer : muxerList) {
				muxer.writeVideoBuffer(videoBuffer);
			}
		}
	}

	@Override
	public void writeTrailer() {
		// The muxers write their trailers before the encoder's resources are freed.
		super.writeTrailer();
		freeEncoderRelatedResources();
	}

	protected void freeEncoderRelatedResources() {
		if (videoCodecContext != null) {
			avcodec.avcodec_free_context(videoCodecContext);
			videoCodecContext = null;
		}
		if (picture != null) {
			avutil.av_frame_free(picture);
			picture = null;
		}
		if (avpacket != null) {
			// The packet is unreferenced before close so its data is released first.
			avcodec.av_packet_unref(avpacket);
			avpacket.close();
			avpacket = null;
		}
		if (swsContext != null) {
			swscale.sws_freeContext(swsContext);
			swsContext = null;
		}
	}

	@Override
	public String getCodecName() {
		return codecName;
	}

	@Override
	protected AVCodecContext encoderContext() {
		return videoCodecContext;
	}

	public int getResolutionHeight() {
		return resolutionHeight;
	}

	public void setAppSettings(AppSettings appSettings) {
		this.appSettings = appSettings;
	}
}
