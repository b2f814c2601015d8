/*
 * Receives a WebRTC publisher's already-encoded video and Opus audio and passes them on to WebRTC
 * viewers and to recording and streaming muxers, decoding and re-encoding only audio, and only
 * when AAC output is required. The class is its own VideoDecoderFactory, so the peer connection
 * decodes through VirtualVideoDecoder. Its decode copies each frame, fixes its timestamp and
 * queues it, then schedules writeVideoBuffer on a worker thread, which drains the queue to
 * packetFeeder and sfuForwarder. buildEncoders or buildOnlyAudioEncoders wires webRTCMuxer,
 * sfuForwarder, opusForwarder and an optional AAC chain into a StreamAdaptor. Each one ends by
 * calling enableWebRTCAudioSender, which replaces the no-op audio sender used by sendAudioFrame.
 */
package io.meltedor.enterprise.adaptive;

import io.meltedor.AppSettings;
import io.meltedor.analytic.model.KeyFrameStatsEvent;
import io.meltedor.enterprise.adaptive.audio.AACEncoder;
import io.meltedor.enterprise.adaptive.audio.OpusForwarder;
import io.meltedor.enterprise.adaptive.base.AudioEncoder;
import io.meltedor.enterprise.adaptive.base.VideoEncoder;
import io.meltedor.enterprise.adaptive.video.SFUForwarder;
import io.meltedor.enterprise.cluster.TcpCluster;
import io.meltedor.enterprise.webrtc.WebRTCMuxer;
import io.meltedor.enterprise.webrtc.codec.VirtualVideoEncoderFactory;
import io.meltedor.logger.LoggerUtils;
import io.meltedor.muxer.Muxer;
import io.meltedor.plugin.FrameFeeder;
import io.meltedor.webrtc.VideoCodec;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.red5.server.stream.ClientBroadcastStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webrtc.EncodedImage;
import org.webrtc.H264Utils;
import org.webrtc.Logging;
import org.webrtc.MediaStream;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCodecInfo;
import org.webrtc.VideoCodecStatus;
import org.webrtc.VideoCodecType;
import org.webrtc.VideoDecoder;
import org.webrtc.VideoDecoderFactory;

public class WebRTCVideoForwarder extends WebRTCEncoderAdaptor implements VideoDecoderFactory{

	/**
	 * Assigned only by buildEncoders, so it stays null after buildOnlyAudioEncoders;
	 * getVideoCodecParameters checks for that null.
	 */
	private SFUForwarder sfuForwarder;
	/**
	 * One instance is handed out by createDecoder for every codec request, so timestamp and
	 * key-frame state carry across decoder creations.
	 */
	private VirtualVideoDecoder virtualVideoDecoder;
	
	private static Logger logger = LoggerFactory.getLogger(WebRTCVideoForwarder.class);
	private List<VideoCodec> videoCodecList;
	private WebRTCMuxer webRTCMuxer;
	private AudioEncoder opusForwarder;
	private IAudioSender webRTCAudioSender;

	/**
	 * Filled by VirtualVideoDecoder.decode on the WebRTC thread and drained by writeVideoBuffer on
	 * a worker thread; the concurrent queue lets both threads touch it without locking.
	 */
	private ConcurrentLinkedQueue<Muxer.VideoBuffer> encodedVideoFrameQueue = new ConcurrentLinkedQueue<>();
	
	/**
	 * Lets only one drain run at a time; a caller that finds it set returns at once, and the
	 * running drain still picks up that caller's frame because it polls until the queue is empty.
	 */
	private AtomicBoolean writeVideoBufferRunning = new AtomicBoolean(false);

	private AACEncoder aacEncoder;

	/**
	 * Frames leave in arrival order, going to packetFeeder first and then to sfuForwarder, so
	 * every muxer sees them in the same order.
	 */
	public void writeVideoBuffer() {

		if (writeVideoBufferRunning.compareAndSet(false, true)) {
			try {
				Muxer.VideoBuffer encodedFrame = null;
				while ((encodedFrame = encodedVideoFrameQueue.poll()) != null) {
					// send frame to muxers
					packetFeeder.writeVideoBuffer(encodedFrame);
					sfuForwarder.writeVideoBuffer(encodedFrame);

				}
			} catch (Exception e) {
				logger.error(ExceptionUtils.getStackTrace(e));
			} finally {
				// Reset in finally so an exception from a muxer can't leave the flag set and block
				// every later drain; frames still queued after such an exception wait for the next
				// call.
				writeVideoBufferRunning.compareAndSet(true, false);
			}
		}
	
	}

	/**
	 * The lambda installed here is what sendAudioFrame calls for every Opus frame;
	 * enableWebRTCAudioSender picks which implementation is used.
	 */
	public interface IAudioSender {
		
		/**
		 * Send audio to WebRTC viewer
		 * @param data
		 * @param streamIndex
		 * @param timestamp
		 */
		void sendAudio(ByteBuffer data, int streamIndex, long timestamp);
	}
	
	public WebRTCVideoForwarder(ClientBroadcastStream clientBroadcastStream, TcpCluster clusterNotifier, AppSettings appSettings, Logging.Severity severityLevel) {
		super(clientBroadcastStream, clusterNotifier, severityLevel);
		
		// The super constructor takes no settings, so they are stored here before any build method
		// reads them.
		this.appSettings = appSettings;
		/**
		 * Audio sender is overwritten in the constructor, audio might not be sent to
		 * the WebRTC viewers until enableWebRTCAudioSender() is called
		 */
		this.webRTCAudioSender = (audioPacket, streamIndex, timestampInAudioTimebase) -> {};

	}	
	
	@Override
	public VideoDecoderFactory getVideoDecoderFactory() {
		// Returning this makes the peer connection call getSupportedCodecs and createDecoder on
		// this adaptor.
		return this;
	}


	@Override
	public void buildOnlyAudioEncoders(boolean encode) {

		StreamAdaptor streamAdaptor = new StreamAdaptor(true, vertx, streamId, appSettings.getEncodingQueueSize());

		// When AAC is needed, Opus is decoded and re-encoded to AAC for MP4, HLS, DASH and RTMP;
		// these muxers get a null video encoder because this path carries no video.
		if (isAACEncodingRequired()) {
			aacEncoder = new AACEncoder(appSettings.getAudioBitrateSFU(), streamId);
			// Setting opusDecoder here is what makes enableWebRTCAudioSender choose the decoding
			// sender later in this method.
			this.opusDecoder = initOpusDecoder();

			//Register mp4 muxer
			initMp4Muxer(0, null, aacEncoder, streamId);
			initHLSMuxer(0, null, aacEncoder);
			initDASHMuxer(0, null, aacEncoder);
			initRTMPPlayMuxer(0, null, aacEncoder);
			streamAdaptor.addAudioEncoder(aacEncoder);
		}
		
		//Register webrtc muxer
		webRTCMuxer = getWebRTCMuxer(0, encode);
		// The WebRTC muxer is told there is no video, and only opusForwarder writes to it.
		webRTCMuxer.setCodec(VideoCodec.NOVIDEO);
		webRTCMuxer.init(scope, streamId, 0, getSubfolder(getBroadcast(), getAppSettings()), 0);
		opusForwarder = getOpusForwarder();
		
		opusForwarder.addMuxer(webRTCMuxer);
		initWebMMuxer(0, null, opusForwarder);
		streamAdaptor.addAudioEncoder(opusForwarder);

		// getVideoEncoderFactory passes this list to VirtualVideoEncoderFactory, so H264 is
		// offered even on this audio-only path.
		videoCodecList = new ArrayList<VideoCodec>();
		videoCodecList.add(VideoCodec.H264);

		streamAdaptorList.add(streamAdaptor);

		streamAdaptor.start();
		
		// Called last, after the muxers, forwarders and opusDecoder exist, because the sender it
		// installs writes to them.
		enableWebRTCAudioSender();
	}
	
	private AudioEncoder getOpusForwarder() {
		logger.info("Opus audio packets will be forwarded without transcoding for streamId:{}", streamId);
		return new OpusForwarder(appSettings.getAudioBitrateSFU(), streamId);
	}

	@Override
	public void buildEncoders(int sourceHeight, boolean transcodeVideo) {

		try {
			// Matches VirtualVideoDecoder.VIDEO_STREAM_INDEX; decode stamps every VideoBuffer with
			// getVideoStreamIndex().
			setVideoStreamIndex(1);
			sfuForwarder = new SFUForwarder(0, 0, this::startIOandNotify, streamId);

			// The decoder prepares and feeds this forwarder, so the forwarder must exist before
			// the peer connection asks for a decoder.
			virtualVideoDecoder = new VirtualVideoDecoder(sfuForwarder);
			opusForwarder = getOpusForwarder();
			webRTCMuxer = getWebRTCMuxer(0, false);

			webRTCMuxer.init(scope, streamId, 0, getSubfolder(getBroadcast(), getAppSettings()), 0);
			sfuForwarder.addMuxer(webRTCMuxer);
			opusForwarder.addMuxer(webRTCMuxer);

			StreamAdaptor streamAdaptor = new StreamAdaptor(true, vertx, streamId, appSettings.getEncodingQueueSize());
			videoCodecList = new ArrayList<VideoCodec>();

			// The first match wins, in the order H264, VP8, AV1, using a plain substring test on
			// the remote SDP plus the matching setting. For example, an SDP offering only VP8 with
			// VP8 enabled gives VP8; if VP8 is disabled and AV1 is absent, the H265 branch is
			// taken without checking the SDP or any setting.
			if(getRemoteDescription().description.contains(VideoCodec.H264.toString()) && getAppSettings().isH264Enabled()) {
				webRTCMuxer.setCodec(VideoCodec.H264);
				sfuForwarder.setVideoCodec(VideoCodec.H264);	
				
				// Only the H264 and H265 branches build the AAC chain; the VP8 and AV1 branches
				// write Opus and video straight into WebM.
				if (isAACEncodingRequired()) {
					aacEncoder = new AACEncoder(appSettings.getAudioBitrateSFU(), streamId);
					this.opusDecoder = initOpusDecoder();

					//Register mp4 muxer
					initMp4Muxer(0, sfuForwarder, aacEncoder, streamId);
					initHLSMuxer(0, sfuForwarder, aacEncoder);
					initDASHMuxer(0, sfuForwarder, aacEncoder);
					initRTMPPlayMuxer(0, sfuForwarder, aacEncoder);
					streamAdaptor.addAudioEncoder(aacEncoder);
				}
				videoCodecList.add(VideoCodec.H264);

			}
			else if(getRemoteDescription().description.contains(VideoCodec.VP8.toString()) && getAppSettings().isVp8Enabled()) {				
				webRTCMuxer.setCodec(VideoCodec.VP8);
				sfuForwarder.setVideoCodec(VideoCodec.VP8);			
				videoCodecList.add(VideoCodec.VP8);
				
				// The WebM muxer takes the forwarded video and Opus audio without re-encoding
				// either.
				initWebMMuxer(0, sfuForwarder, opusForwarder);
			}
			else if (getRemoteDescription().description.contains(VideoCodec.AV1.toString()) && getAppSettings().isAv1Enabled()) {
				webRTCMuxer.setCodec(VideoCodec.AV1);
				sfuForwarder.setVideoCodec(VideoCodec.AV1);			
				videoCodecList.add(VideoCodec.AV1);
				
				initWebMMuxer(0, sfuForwarder, opusForwarder);
			}
			else {
				webRTCMuxer.setCodec(VideoCodec.H265);
				sfuForwarder.setVideoCodec(VideoCodec.H265);
				videoCodecList.add(VideoCodec.H265);

				if (isAACEncodingRequired()) {
					aacEncoder = new AACEncoder(appSettings.getAudioBitrateSFU(), streamId);
					this.opusDecoder = initOpusDecoder();

					//Register mp4 muxer
					initMp4Muxer(0, sfuForwarder, aacEncoder, streamId);
					initHLSMuxer(0, sfuForwarder, aacEncoder);
					initDASHMuxer(0, sfuForwarder, aacEncoder);
					initRTMPPlayMuxer(0, sfuForwarder, aacEncoder);
					streamAdaptor.addAudioEncoder(aacEncoder);
				}	
			}

			// The adaptor now holds the forwarder for video, opusForwarder for audio and, if the
			// branch created it, the AAC encoder.
			streamAdaptor.addVideoEncoder(sfuForwarder);
			streamAdaptor.addAudioEncoder(opusForwarder);

			streamAdaptorList.add(streamAdaptor);

			streamAdaptor.start();
			
			enableWebRTCAudioSender();
		} catch (Exception e) {
			logger.error(ExceptionUtils.getStackTrace(e));
		}
		
	}

	@Override
	public void onAddStream(MediaStream stream) {
		logger.info("onAddStream for streamId {}", streamId);
	}
	
	/**
	 * The codec info is only logged; every codec gets the same VirtualVideoDecoder.
	 */
	public VideoDecoder createDecoder(VideoCodecInfo info) {
		logger.info("create decoder for name:{} and params: {}", info.name, info.params);
		return virtualVideoDecoder;
	}

	@Override
	public VideoCodecInfo[] getSupportedCodecs() {
		// Uses the same order and tests as buildEncoders but has no H265 fallback; when nothing
		// matches, it returns an empty array.
		List<VideoCodecInfo> supportedCodecInfos = new ArrayList<VideoCodecInfo>();
		if(getRemoteDescription().description.contains(VideoCodec.H264.toString()) && appSettings.isH264Enabled()) {
			logger.info("Adding H264 Encoder to the supported codecs streamId:{}", streamId);
			supportedCodecInfos.add(new VideoCodecInfo(VideoCodecType.H264.name(), H264Utils.getDefaultH264Params(false)));
		}
		else if(getRemoteDescription().description.contains(VideoCodec.VP8.toString()) && appSettings.isVp8Enabled()) {
			logger.info("Adding VP8 Encoder to the supported codecs streamId:{}", streamId);
			supportedCodecInfos.add(new VideoCodecInfo(VideoCodecType.VP8.name(), new HashMap<>()));
		}
		else if (getRemoteDescription().description.contains(VideoCodec.AV1.toString()) && appSettings.isAv1Enabled()) {
			logger.info("Adding AV1 Encoder to the supported codecs streamId:{}", streamId);
			supportedCodecInfos.add(new VideoCodecInfo(VideoCodecType.AV1.name(), new HashMap<>()));
		} else {
			logger.warn("No decoder info added for streamId:{} ", streamId);
		}
		return supportedCodecInfos.toArray(new VideoCodecInfo[supportedCodecInfos.size()]);
	}

	@Override 
	public VirtualVideoEncoderFactory getVideoEncoderFactory() {
		// A new factory is built on each call from the videoCodecList set by the last build
		// method.
		return new VirtualVideoEncoderFactory(streamId, new ArrayList<>(), videoCodecList, getAppSettings());
	}
	
	public class VirtualVideoDecoder implements VideoDecoder {
				
		private VideoEncoder videoEncoder;
		//Make this 0 to request the first video the key frame
		private long lastKeyFrameRequestTimeMs = 0;
		/**
		 * Starts at -1, so a first frame with videoTimeMs 0 passes the strictly-increasing check.
		 */
		private long lastFrameTimeMs = -1;
		private VideoCodecInfo codecInfo;
		/**
		 * Volatile; set when a frame is dropped and cleared by the next key frame. While it is
		 * set, every non-key frame is dropped and each decode asks for a key frame.
		 */
		private volatile boolean dropVideoFrameUntilKeyFrame = false;

		public static final int VIDEO_STREAM_INDEX = 1;
		private int dropVideoFrameLogCounter = 0;
		
		private long lastKeyFrameTimeMs = 0;
		/**
		 * Wall-clock gap in ms between the two latest key frames, reported in the per-minute stats
		 * event.
		 */
		private long lastKeyFrameInterval;
		
		
		public VirtualVideoDecoder(VideoEncoder videoEncoder) {
			this.videoEncoder = videoEncoder;
		}
		
		@Override
		public VideoCodecStatus initDecode(Settings settings, Callback decodeCallback) {
			logger.info("initDecode width:{} height:{} ", settings.width, settings.height);

			// Skipped once ready is set or the adaptor is restored, so a repeated initDecode
			// doesn't prepare the forwarder again.
			if(!ready.get() && !isRestored()) {
				try {
					setWidth(settings.width);
					setHeight(settings.height);
					videoEncoder.prepareCodec(settings.width, settings.height, null, null, 0, getVideoStreamIndex(), false, null);
				} catch (Exception e) {
					logger.error(ExceptionUtils.getStackTrace(e));
				}
			}
			
			// OK is returned even when prepareCodec threw, so WebRTC keeps calling decode.
			return VideoCodecStatus.OK;
		}

		@Override
		public VideoCodecStatus release() {
			logger.info("release decode {}", this);
			return VideoCodecStatus.OK;
		}

		@Override
		public VideoCodecStatus decode(EncodedImage frame, DecodeInfo info) 
		{
			try {
				if (isStopped.get()) {
					logger.info("Returning before processing video packet because it's stopped for streamId:{}", streamId);
					return VideoCodecStatus.OK;
				}

				videoFrameCount++;
				// An encodedWidth or encodedHeight of 0 leaves the stored size alone; only a
				// nonzero value that differs replaces it.
				if (frame.encodedWidth != 0 && frame.encodedWidth != getWidth()) {
					logger.info("Width is changed from {} to {} for streamId:{}", getWidth(), frame.encodedWidth, streamId);
					setWidth(frame.encodedWidth);
				}

				if (frame.encodedHeight != 0 && frame.encodedHeight != getHeight()) {
					logger.info("Height is changed from {} to {} for streamId:{}", getHeight(), frame.encodedHeight, streamId);
					setHeight(frame.encodedHeight);
				}
				// Convert from ns to ms
				long captureTimeMs = correctOverflow(frame.captureTimeNs / NUM_NANO_SEC_IN_MS);
				initializeVideoPacketTime(captureTimeMs);

				// Made relative to firstVideoTimestampMs; for example, a capture at 10500 ms with
				// a first timestamp of 10000 gives 500.
				long frameTimestampMs = captureTimeMs - firstVideoTimestampMs;

				// Cleared before the ordering check so the key frame that ends a drop run can
				// itself be accepted.
				if (dropVideoFrameUntilKeyFrame && frame.frameType == EncodedImage.FrameType.VideoFrameKey) {
					dropVideoFrameUntilKeyFrame = false;
				}

				// Wall-clock time, used only for key-frame statistics and request pacing, never
				// for frame timestamps.
				long tmpNow = System.currentTimeMillis();
				long videoTimeMs = getVideoTimeMs(frameTimestampMs);
				logger.trace("Video capture timeNS:{} in MS:{} frame normalized timestamp:{} streamId:{} overflowCount:{} videoTimeMs:{}", frame.captureTimeNs, frame.captureTimeMs, frameTimestampMs, streamId, overflowCount, videoTimeMs);

				// A timestamp at or up to 19 ms below the last one is bumped to last+1. With
				// last=1000, both 985 and 1000 become 1001 and pass, while 980 is left as is and
				// the frame is dropped.
				if(videoTimeMs > lastFrameTimeMs - 20 && videoTimeMs <= lastFrameTimeMs) {
					//correct it if previous timestamp is very close to this one
					videoTimeMs = lastFrameTimeMs +  1;
				}

				// Frames are accepted only with strictly increasing timestamps and only when no
				// key frame is awaited.
				if (videoTimeMs > lastFrameTimeMs && !dropVideoFrameUntilKeyFrame) {

					logger.trace("video time:{} incoming frameTimestampMs:{} lastframeTimesampMs:{} audio frame count:{} video frame type: {}", 
							videoTimeMs, frameTimestampMs, lastFrameTimeMs, audioFrameCount, frame.frameType);

					lastFrameTimeMs = videoTimeMs;

					boolean isKeyFrame = frame.frameType == EncodedImage.FrameType.VideoFrameKey;

					// Rewinding first makes the copy cover the whole payload up to limit; the new
					// direct buffer gives the queued VideoBuffer its own bytes, apart from
					// frame.buffer.
					frame.buffer.rewind();
					ByteBuffer directBuffer = ByteBuffer.allocateDirect(frame.buffer.limit());
					directBuffer.put(frame.buffer);
					directBuffer.rewind();
					
					Muxer.VideoBuffer videoBuffer = new Muxer.VideoBuffer();
					videoBuffer.setEncodedVideoFrame(directBuffer);
					// Decode and presentation timestamps are both set to the corrected
					// videoTimeMs.
					videoBuffer.setTimeStamps(videoTimeMs, videoTimeMs, firstVideoTimestampMs, frameTimestampMs);
					videoBuffer.setFrameRotation(frame.rotation);
					videoBuffer.setKeyFrame(isKeyFrame);
					videoBuffer.setStreamIndex(getVideoStreamIndex());
					encodedVideoFrameQueue.add(videoBuffer);
					// With ordered=false, drains can start in parallel on the worker pool; the
					// writeVideoBufferRunning flag keeps only one actually draining.
					webRTCVertx.executeBlocking(() -> { 
						writeVideoBuffer(); 
						return null; 
					}, 
					false);
			
					

					if(isKeyFrame) {
						keyFramePerMin++;

						lastKeyFrameInterval = tmpNow - lastKeyFrameTimeMs;
						lastKeyFrameTimeMs = tmpNow;
					}

					if (lastKeyFrameStatsTimeMs == -1) {
						//initialize for the first time
						lastKeyFrameStatsTimeMs = tmpNow;
					}


					// keyFramePerMin counts key frames since the last event; for example, 30 key
					// frames seen by the first frame after more than 60 s produce an event with
					// 30, and the counter then restarts from 0.
					if (tmpNow - lastKeyFrameStatsTimeMs > 60000) { //inform the stats approximately every minute
						KeyFrameStatsEvent keyFrameStatsEvent = new KeyFrameStatsEvent();
						keyFrameStatsEvent.setStreamId(streamId);
						keyFrameStatsEvent.setApp(scope.getName());
						keyFrameStatsEvent.setKeyFramesInLastMinute(keyFramePerMin);
						keyFrameStatsEvent.setKeyFrameIntervalMs((int) lastKeyFrameInterval);
						LoggerUtils.logAnalyticsFromServer(keyFrameStatsEvent);

						keyFramePerMin = 0;
						lastKeyFrameStatsTimeMs = tmpNow;
					}
				}
				else
				{
					// Reached for a non-increasing timestamp or while waiting for a key frame;
					// setting the flag below makes every following frame drop until a key frame
					// comes.
					droppedVideoFrameCount++;
					dropVideoFrameLogCounter++;
					// Only every 20th dropped frame is logged, to limit log volume on long drop
					// runs.
					if (dropVideoFrameLogCounter % 20 == 0)
					{
						dropVideoFrameLogCounter = 0;

						logger.info("Dropping video frame for stream:{}. Video/audio enabled:{}/{} frameTimestampMs:{} videoTimeMs:{} audio duration:{} total frame drop count:{} total video frame count:{} dropVideoFrameUntilKeyFrame:{}", 
								streamId, enableVideo, enableAudio, frameTimestampMs, videoTimeMs, getAudioDurationMs(), droppedVideoFrameCount, videoFrameCount, dropVideoFrameUntilKeyFrame);
					}
					dropVideoFrameUntilKeyFrame = true;
					droppedInputPacketCount++;
				}

				// A key frame is requested once webRTCKeyframeTime has passed since the last
				// request, or on every frame while dropping. Because the last request time starts
				// at 0, the first frame always requests one; for example, with 2000 ms and a last
				// request at 10000, a frame at 12001 requests again.
				if (((tmpNow - lastKeyFrameRequestTimeMs > appSettings.getWebRTCKeyframeTime()) || dropVideoFrameUntilKeyFrame)) {
					logger.trace("requesting key frame for {}", this);
					lastKeyFrameRequestTimeMs = tmpNow;
					return VideoCodecStatus.REQUEST_KEY_FRAME;
				}

			} catch (Exception e) {
				// An exception loses only this frame; OK is still returned.
				logger.error(ExceptionUtils.getStackTrace(e));
			}

			return VideoCodecStatus.OK;
		}

		@Override
		public String getImplementationName() {
			return this.getClass().getSimpleName();
		}

		public void setCodecInfo(VideoCodecInfo info) {
			this.codecInfo = info;
		}

		public VideoCodecInfo getCodecInfo() {
			return codecInfo;
		}
	}

	public VirtualVideoDecoder getVirtualVideoDecoder() {
		return virtualVideoDecoder;
	}

	public SFUForwarder getSfuForwarder() {
		return sfuForwarder;
	}


	@Override
	protected boolean isSFU() {
		// Counts as SFU only when no AAC chain is needed, that is, when audio is forwarded and not
		// transcoded.
		return !isAACEncodingRequired();
	}


	@Override
	protected void sendAudioFrame(EncodedAudioFrame encodedAudioFrame) {
		
		// If another sendAudioFrame is running, this frame is written neither to packetFeeder nor
		// to the WebRTC sender.
		if (writeAudioBufferRunning.compareAndSet(false, true)) 
		{
			try {
				packetFeeder.writeAudioBuffer(encodedAudioFrame.buffer, getAudioStreamIndex(), encodedAudioFrame.timestamp);
				webRTCAudioSender.sendAudio(encodedAudioFrame.buffer, getAudioStreamIndex(), encodedAudioFrame.timestamp);
			}
			catch (Exception e) {
				logger.error(ExceptionUtils.getStackTrace(e));
			} finally {
				writeAudioBufferRunning.compareAndSet(true, false);	
			}
		}
	}


	public void enableWebRTCAudioSender() {
		
		// opusDecoder is non-null only when a build method ran initOpusDecoder before this call,
		// so this method must run after that setup.
		if (opusDecoder != null) {
			//if opus decoder is available, send opus packets to decoder as well
			this.webRTCAudioSender = (audioPacket, streamIndex, timestampInAudioTimebase) -> {
				
				// Every packet is still forwarded as Opus before being decoded for the AAC path.
				opusForwarder.writeAudioBuffer(audioPacket, streamIndex, timestampInAudioTimebase);
				logger.debug("Sending audio packet to opus decoder incoming packet pts:{}", timestampInAudioTimebase);
				AVFrame decodeAudioFrame = opusDecoder.decode(audioPacket, timestampInAudioTimebase, AUDIO_SAMPLE_RATE_TIMEBASE);
				if (decodeAudioFrame != null) {
					logger.debug("Audio frame decoded:{}", (decodeAudioFrame.pts()));
					
					try {
						FrameFeeder feeder = getPreQueueFrameFeeder();
						if (feeder != null) {
							feeder.onAudioFrame(decodeAudioFrame);
						}
						
						// Converts the packet timestamp from the audio sample-rate time base to
						// ms; for example, with a 1/48000 base, 96000 becomes 2000 ms.
						long timestampMs = avutil.av_rescale_q(timestampInAudioTimebase, AUDIO_SAMPLE_RATE_TIMEBASE, TIME_BASE_FOR_MS);
						// aacEncoder is assigned right before initOpusDecoder in every build
						// branch that sets opusDecoder, so it exists whenever this sender is
						// installed.
						aacEncoder.writeFrame(decodeAudioFrame, 0, timestampMs);
					}
					catch (Exception e) {
						logger.error(ExceptionUtils.getStackTrace(e));
					}
				}
				else {
					logger.warn("Audio cannot be decoded");
				}
			};
		}
		else {
			//otherwise, send opus packets directly
			this.webRTCAudioSender = (audioPacket, streamIndex, timestamp) -> 
			{
				opusForwarder.writeAudioBuffer(audioPacket, streamIndex, timestamp);
			};
		}
		
	}


	public AudioEncoder getSfuAudioForwarder() {
		return opusForwarder;
	}
	/**
	 * Both sender lambdas read this field at call time, so a replacement takes effect from the
	 * next packet.
	 */
	public void setSfuAudioForwarder(OpusForwarder opusForwarder) {
		this.opusForwarder = opusForwarder;
	}


	public void setWebRTCMuxer(WebRTCMuxer webRTCMuxer) {
		this.webRTCMuxer = webRTCMuxer;		
	}


	@Override
	public AVCodecParameters getVideoCodecParameters() {
		SessionDescription remoteDescription = getRemoteDescription();
		// Callers get null, not parameters, until a remote description exists.
		if(remoteDescription == null) {
			logger.warn("Remote description is null while getting the VideoCodecParameters. It's not supposed to be happen. User may connect/disconnect frequently streamId:{}", streamId);
			return null;
		}
		// the codec buildEncoders chose for the forwarded frames
		int codecId = sfuForwarder != null ? sfuForwarder.getCodecId() : avcodec.AV_CODEC_ID_H264;

		// Width and height come from initDecode or from the latest size change seen in decode; the
		// pixel format is always YUV420P.
		AVCodecParameters codecParameters = new AVCodecParameters();
		codecParameters.width(getWidth());
		codecParameters.height(getHeight());
		codecParameters.format(avutil.AV_PIX_FMT_YUV420P);
		codecParameters.codec_tag(0);
		codecParameters.codec_id(codecId);

		return codecParameters;
	}


	@Override
	public AVRational getVideoTimeBase() {
		
		// Millisecond time base, matching the ms timestamps that decode puts on each VideoBuffer.
		return getTimeBaseForMs();
	}

	/**
	 * Exposes the live queue shared between decode and writeVideoBuffer, not a copy.
	 */
	public Queue<Muxer.VideoBuffer> getEncodedVideoFrameQueue() {
		return encodedVideoFrameQueue;
	}

	/**
	 * Exposes the live drain flag, so outside code can see or change whether a drain is marked as
	 * running.
	 */
	public AtomicBoolean getWriteVideoBufferRunning() {
		return writeVideoBufferRunning;
	}
}
