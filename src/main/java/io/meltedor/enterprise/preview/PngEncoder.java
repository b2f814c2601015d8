/*
 * Encodes occasional key frames of a video stream as PNG still images for previews.
 * prepareCodecLocal stops the encoder, frees its resources, opens a PNG encoder sized from the
 * source and registers with muxers, then sets the running flag again. writeFrameInternal skips
 * frames that are null or not key frames, skips any frame that arrives before the encoder runs or
 * before previewCreatePeriod has passed since the last preview, and otherwise scales, encodes and
 * writes one packet. The running flag and lastPreviewCreateTime are the state that ties the two
 * paths together.
 */
package io.meltedor.enterprise.preview;

import io.meltedor.enterprise.adaptive.base.VideoEncoder;
import io.meltedor.webrtc.VideoCodec;

import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;

public class PngEncoder extends VideoEncoder {
	
	/**
	 * Minimum gap in milliseconds between two previews; the constructor always replaces this
	 * default.
	 */
	private long previewCreatePeriod = 5000;
	/**
	 * Zero means no preview has been made yet, so the first key frame always passes the period
	 * check.
	 */
	private long lastPreviewCreateTime = 0;
	
	private int width = 0;
	private int height = 0;
	/**
	 * Height divided by width of the source; it is only logged.
	 */
	private double ratio = 0;
	
	public PngEncoder(int resolutionHeight, int bitrate, long previewCreatePeriod, String streamId) {
		super(resolutionHeight, bitrate, streamId);
		this.previewCreatePeriod = previewCreatePeriod;
	}

	protected void openVideoEncoder(int sourceWidth, int sourceHeight, AVRational videoCodecTimebase) {
		
		width = sourceWidth;
		height = sourceHeight;
		// For example, a 1280x720 source gives 720/1280 = 0.5625; the cast keeps the fraction
		// instead of integer division.
		ratio = (double)sourceHeight/sourceWidth;
		
		logger.info("PNG incoming widthxheight:{}x{} initial aspect ratio: {}", width, height, ratio);
		codec = avcodec.avcodec_find_encoder(avcodec.AV_CODEC_ID_PNG);
		
		if (codec == null) {
			throw new NullPointerException("Could not find encoder AV_CODEC_ID_PNG for stream");
		}

		codecName = codec.name().getString();

		videoCodecContext = avcodec.avcodec_alloc_context3(codec);
		if (videoCodecContext == null) {
			throw new NullPointerException("Could not allocate video codec context");
		}

		// we need even width and height
		
		int resolutionWidth = (sourceWidth * resolutionHeight / sourceHeight);
		// The width keeps the source aspect at the requested height, with multiplication before
		// integer division: 1280x720 at height 360 gives 640, while 854x480 at height 240 gives
		// 427, which is rounded up to 428 to keep it even.
		if (resolutionWidth % 2 == 1) {
			resolutionWidth++;
		}

		videoCodecContext.width(resolutionWidth);
		videoCodecContext.height(resolutionHeight);
		
		// The caller's numerator and denominator are copied into a new AVRational held by this
		// encoder rather than storing the caller's object.
		this.videoCodecTimebase = new AVRational();		
		this.videoCodecTimebase.num(videoCodecTimebase.num());
		this.videoCodecTimebase.den(videoCodecTimebase.den());

		
		logger.info("preparing codec for stream: {} source wxh:{}x{} target wxh:{}x{} aspect ratio: {}", 
				streamId, sourceWidth, sourceHeight,resolutionWidth, resolutionHeight, ratio );
		
		videoCodecContext.time_base(this.videoCodecTimebase);
		// The PNG encoder is opened for RGB24 input.
		videoCodecContext.pix_fmt(avutil.AV_PIX_FMT_RGB24);

		
		int ret = avcodec.avcodec_open2(videoCodecContext, codec, (AVDictionary) null);
		// On failure the context is freed and nulled before throwing, so a later free of encoder
		// resources does not see a half-opened context.
		if (ret < 0) {
			logger.error("Codec cannot be opened for stream: {}", streamId);
			avcodec.avcodec_free_context(videoCodecContext);
			videoCodecContext = null;
			throw new IllegalArgumentException("Codec could not be opened for stream: " + streamId);
		}


		prepareFrame();

		avpacket = new AVPacket();

	}
	
	@Override
	protected void prepareCodecLocal(int width, int height, AVRational videoCodecTimebaseReq,
			AVRational sampleAspectRatio, int gopSize, int streamIndex,  boolean isAVC, AVCodecParameters codecpar) throws Exception {
		// The previous state is captured before clearing the flag; clearing it first makes
		// writeFrameInternal return early while the codec is freed and reopened.
		boolean isAlreadyRunning = running.get();
		running.set(false);
		freeEncoderRelatedResources();
		openVideoEncoder(width, height, videoCodecTimebaseReq);
		add2Muxers(streamIndex, isAlreadyRunning);
		running.set(true);
		logger.info("leaving prepare codec for stream: {}", streamId );
	}
	

	@Override
	public boolean writeFrameInternal(AVFrame frame, int streamIndex, long captureTimeMS)  throws Exception
	{

		boolean result = false;
		
		// only key frames are turned into previews
		if (frame == null || frame.key_frame() == 0) 
		{
			return result;
		}
		
		long entranceTime = System.nanoTime();
		
		// Frames that arrive during prepareCodecLocal, or before it is first called, are dropped
		// with a warning.
		if (!running.get()) {
			logger.warn("video codec context is not initialized on png encoder: {} for stream: {}", this.hashCode(), streamId);
			return result;
		}
		
		// With a 5000 ms period and the last preview at time T, key frames before T+5000 are
		// dropped, and one at exactly T+5000 is encoded.
		if(lastPreviewCreateTime != 0 && (lastPreviewCreateTime + previewCreatePeriod) > System.currentTimeMillis())
			return false;
		
		// This runs before the debug log because the log reads the codec context's size and
		// format.
		reinitializeCodecIfRequires(frame);
		
		logger.debug("write frame internal incoming frame widthxheight:{}x{} target frame widthxheight:{}x{} incoming frame format: {} target format:{} incoming frame linesize: {} target linesize:{}", 
				frame.width(), frame.height(), videoCodecContext.width(), videoCodecContext.height(), 
				frame.format(), videoCodecContext.pix_fmt(), frame.linesize().get(), picture.linesize().get());
		
		AVFrame tmpFrame = scaleVideoIfRequired(frame);
		
		initPacket();


		int ret = sendPacket2Encoder(streamIndex, tmpFrame);
		if (ret >= 0) {
			result = receiveAndWritePacket(streamIndex);
		}

		// The packet is unreferenced on every pass, whether or not sending or receiving succeeded.
		avcodec.av_packet_unref(avpacket);
		
		totalProcessingTime += (System.nanoTime()-entranceTime);
		encodedPacketCount++;
		
		// The throttle timestamp advances after any encode attempt, even one whose send to the
		// encoder failed.
		lastPreviewCreateTime = System.currentTimeMillis();

		return result;
	}
	
	@Override
	public String getCodecName() {
		return codecName;
	}

	@Override
	public VideoCodec getCodec() {
		return VideoCodec.PNG;
	}

}
