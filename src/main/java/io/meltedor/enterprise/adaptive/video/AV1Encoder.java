/*
 * Sets up an AV1 software encoder for one output rendition and connects it to muxers.
 * prepareCodecLocal stops the encoder, frees the old codec state and derives the output width from
 * the target height. It then calls findEncoder, which builds the codec context, applies the
 * realtime options from getOptions and opens it. running turns true again only after the frame,
 * packet and muxer streams are ready.
 */
package io.meltedor.enterprise.adaptive.video;

import io.meltedor.enterprise.adaptive.base.VideoEncoder;
import io.meltedor.muxer.Muxer;
import io.meltedor.webrtc.VideoCodec;

import java.util.HashMap;
import java.util.Map;

import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;

public class AV1Encoder extends VideoEncoder {
	
	/**
	 * Every codec context in this class is opened with this name, and getOptions receives it too.
	 */
	private String encoderName = "libaom-av1";
	

	public AV1Encoder( int resolutionHeight, int bitrate, int osType, String streamId) {
		super(resolutionHeight, bitrate, streamId);
		this.osType = osType;
	}


	@Override
	public synchronized void prepareCodecLocal(int width, int height, AVRational videoCodecTimebase, AVRational sampleAspectRatio, int gopSize, int streamIndex, boolean isAVC, AVCodecParameters codecpar) throws Exception {
		
		// Read before running is cleared, so add2Muxers is told whether this call reconfigures an
		// encoder that was already live.
		boolean isAlreadyRunning = running.get();
		
		// Cleared first so the flag reads false while the old codec resources are released and
		// rebuilt.
		running.set(false);
		
		super.freeEncoderRelatedResources();
		
		this.streamIndex = streamIndex;
		this.sampleAspectRatio = sampleAspectRatio;
		// Copies num and den into a new AVRational instead of keeping the caller's object, so
		// later changes to the caller's struct do not alter this encoder's timebase.
		this.videoCodecTimebase = new AVRational();
		this.videoCodecTimebase.num(videoCodecTimebase.num());
		this.videoCodecTimebase.den(videoCodecTimebase.den());
		this.gopSize = gopSize;
		
		if (appSettings.isForceAspectRatioInTranscoding()) {
			calculateAspectRatioResolution(width, height);
		}
		else {
			// Keeps the source aspect ratio at the target height and rounds an odd width up to
			// even. A 1366x768 source at height 480 gives 655680/768 = 853, bumped to 854, a ratio
			// of about 1.779. A source height of 0 throws ArithmeticException.
			resolutionWidth = (width* resolutionHeight) / height;

			if (resolutionWidth % 2 == 1) {
				resolutionWidth++;
			}
			ratio = (double)resolutionWidth/(double)resolutionHeight;
		}
		
		logger.info("incoming width x height: {}x{}, aspect ratio:{} video codec timebase:{}/{} sample aspect ratio {}/{}",  
				width, height, ratio, videoCodecTimebase.num(), videoCodecTimebase.den(), 
				sampleAspectRatio.num(), sampleAspectRatio.den());
		
		// On failure running stays false, since it was cleared above and is only set again at the
		// end.
		boolean result = findEncoder(resolutionWidth, resolutionHeight, videoCodecTimebase, sampleAspectRatio, gopSize, getBitrate());
		if(!result)  {
			throw new IllegalArgumentException("Could not open video encoder for ");
		}

		prepareFrame();

		avpacket = new AVPacket();

		add2Muxers(streamIndex, isAlreadyRunning);
		
		
		running.set(true);
	}
	
	public boolean findEncoder(int width, int height, AVRational timeBase, AVRational sampleAspectRatio, int gopSize, int bitrate ) 
	{
		logger.info("finding encoder for stream:{} width/height:{}/{} timebase:{}/{} sampleAspectRatio:{}/{} gopSize:{} bitrate:{}", 
				streamId, width, height, (timeBase != null) ? timeBase.num() : null, (timeBase != null)  ? timeBase.den(): null, 
				(sampleAspectRatio != null) ? sampleAspectRatio.num() : null, (sampleAspectRatio != null) ? sampleAspectRatio.den(): null, gopSize, bitrate);

		boolean result;
		
		result = getVideoCodecContext(encoderName, width, height, timeBase, sampleAspectRatio, gopSize, avutil.AV_PIX_FMT_YUV420P);

		if (!result) {
			logger.warn("video codec context cannot be initialized for stream Id:{} width:{} height:{}", streamId, width, height);
			return false;
		}


		AVDictionary dict = new AVDictionary(null);
		
		
		Map<String, String> options = getOptions(encoderName);
		
		if (options != null ) {
			for (Map.Entry<String, String> entry : options.entrySet()) {
				// Options go into priv_data, the encoder-private settings, and are set before
				// openEncoder so they apply when the encoder opens.
				avutil.av_opt_set(videoCodecContext.priv_data(), entry.getKey(), entry.getValue(), 0);
			}
		}
		
		// let the encoder choose the thread count
		videoCodecContext.thread_count(0);
		videoCodecContext.bit_rate(bitrate);
				
		// With the global header flag the encoder puts its sequence header in the context
		// extradata rather than in each keyframe.
		videoCodecContext.flags(videoCodecContext.flags() | avcodec.AV_CODEC_FLAG_GLOBAL_HEADER);
		
		logger.info("encoder name: {} for stream:{}", encoderName, streamId);

		return openEncoder( dict);
		
	}
	
	public Map<String, String> getOptions(String encoderName) {


		// Realtime defaults for libaom are a cpu-used speed of 8, row-based multithreading and
		// realtime usage. fillEncoderSpecificParameters receives the map afterwards, so any value
		// it puts under one of these keys replaces the default.
		Map<String, String> options = new HashMap<>();
		options.put("cpu-used", "8");
		options.put("row-mt", "1");
		options.put("usage", "realtime");		
		
		fillEncoderSpecificParameters(encoderName, options);
		
		return options;
	}
	
	@Override
	public VideoCodec getCodec() {
		return VideoCodec.AV1;
	}
	
	@Override
	public int getCodecId() {
		return avcodec.AV_CODEC_ID_AV1;
	}
	
	@Override
	public void addMuxer(Muxer muxer) {
		synchronized (lock) {
			// A muxer added while the encoder runs gets the AV1 stream at once from the open codec
			// context. Before that, it is only stored through super.addMuxer.
			if (isRunning()) {
				muxer.addStream(codec, videoCodecContext, streamIndex);
			}
			super.addMuxer(muxer);
		}
	}

}
