/*
 * Ingests one WebRTC publisher stream and turns its media into raw frames for the encoder stream
 * adaptors inherited from the base class. It holds at most one PeerConnection, answers the remote
 * offer, and feeds ICE candidates and the local description back through the info listener.
 * Decoded video frames are stamped and queued by VideoSinkCallback, then a 10 ms periodic task
 * drains the queue through encodeVideoRunner into YUV420P AVFrames. Opus packets from the audio
 * decoder factory go through onOpusPacket, where their timestamps are rebased, put back in order
 * in a small priority queue and padded with generated frames before they are decoded and written
 * as raw audio. Signalling work is posted to signallingContext. stop either tears everything down
 * at once or waits for the session to be restored, and it carries the audio and video durations
 * forward so that timestamps keep growing across sessions.
 */
package io.meltedor.enterprise.adaptive;

import io.meltedor.analytic.model.PublishStatsEvent;
import io.meltedor.datastore.db.types.BroadcastUpdate;
import io.meltedor.datastore.db.types.Endpoint;
import io.meltedor.enterprise.adaptive.audio.AACEncoder;
import io.meltedor.enterprise.adaptive.audio.OpusDecoder;
import io.meltedor.enterprise.adaptive.base.AudioEncoder;
import io.meltedor.enterprise.adaptive.base.VideoEncoder;
import io.meltedor.enterprise.adaptive.video.H264Encoder;
import io.meltedor.enterprise.adaptive.video.SFUForwarder;
import io.meltedor.enterprise.cluster.TcpCluster;
import io.meltedor.enterprise.webrtc.WebRTCClient;
import io.meltedor.enterprise.webrtc.WebRTCStreamInfoListener;
import io.meltedor.enterprise.webrtc.WebRTCStreamInfoListener.ErrorCode;
import io.meltedor.enterprise.webrtc.codec.VirtualVideoEncoderFactory;
import io.meltedor.enterprise.webrtc.datachannel.DataChannelRouter;
import io.meltedor.logger.LoggerUtils;
import io.meltedor.muxer.EndpointMuxer;
import io.meltedor.muxer.Muxer;
import io.meltedor.plugin.PacketFeeder;
import io.meltedor.statistic.type.WebRTCAudioReceiveStats;
import io.meltedor.statistic.type.WebRTCVideoReceiveStats;
import io.meltedor.webrtc.VideoCodec;
import io.meltedor.webrtc.VideoFrameContext;
import io.meltedor.webrtc.WebRTCUtils;
import io.meltedor.webrtc.api.IAudioTrackListener;
import io.meltedor.webrtc.datachannel.event.AudioLevelEvent;
import io.meltedor.webrtc.datachannel.event.ControlEvent;
import io.meltedor.webrtc.datachannel.event.RoleEvent;
import io.vertx.core.Context;
import io.vertx.core.Vertx;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avutil.AVChannelLayout;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.PointerPointer;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.red5.server.api.scope.IScope;
import org.red5.server.stream.ClientBroadcastStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webrtc.AudioDecoderFactoryFactory;
import org.webrtc.BuiltinAudioDecoderFactoryFactory;
import org.webrtc.DataChannel;
import org.webrtc.DataChannel.Buffer;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.Logging.Severity;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnection.BundlePolicy;
import org.webrtc.PeerConnection.ContinualGatheringPolicy;
import org.webrtc.PeerConnection.IceConnectionState;
import org.webrtc.PeerConnection.IceGatheringState;
import org.webrtc.PeerConnection.IceServer;
import org.webrtc.PeerConnection.KeyType;
import org.webrtc.PeerConnection.RTCConfiguration;
import org.webrtc.PeerConnection.RtcpMuxPolicy;
import org.webrtc.PeerConnection.SdpSemantics;
import org.webrtc.PeerConnection.SignalingState;
import org.webrtc.PeerConnection.TcpCandidatePolicy;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.PeerConnectionFactory.Options;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;
import org.webrtc.WrappedNativeI420Buffer;
import org.webrtc.audio.JavaAudioDeviceModule;
import org.webrtc.audio.WebRtcAudioTrack;

/**
 * Serves as both the PeerConnection observer and the SdpObserver used for the remote description,
 * so native WebRTC callbacks land directly on this instance. onSetSuccess and onSetFailure here
 * therefore refer to the remote description. setLocalDescription installs its own anonymous
 * observer, and onCreateSuccess receives the answer that onSetSuccess requested.
 */
public class WebRTCEncoderAdaptor extends DecodedStreamsEncoderAdaptor implements PeerConnection.Observer, SdpObserver{

	/**
	 * Type and member names looked up in RTCStats entries by getWebRTCPublisherStats. They must
	 * match the keys of the native stats report exactly, because a missing member yields null and
	 * the unboxing casts there would then throw.
	 */
	private static final String KIND = "kind";
	private static final String AUDIO = "audio";
	private static final String FRAMES_RECEIVED = "framesReceived";
	private static final String TRACK = "track";
	private static final String NACK_COUNT = "nackCount";
	private static final String PLI_COUNT = "pliCount";
	private static final String FIR_COUNT = "firCount";
	private static final String VIDEO = "video";
	private static final String FRACTION_LOST = "fractionLost";
	private static final String JITTER = "jitter";
	private static final String PACKETS_LOST = "packetsLost";
	private static final String BYTES_RECEIVED = "bytesReceived";
	private static final String PACKETS_RECEIVED = "packetsReceived";
	private static final String MEDIA_TYPE = "mediaType";
	private static final String INBOUND_RTP = "inbound-rtp";
	private static final String TRANSPORT = "transport";
	private static final String CANDIDATE_PAIR = "candidate-pair";
	private static final String SELECTED_CANDIDATE_PAIR_ID = "selectedCandidatePairId";
	private static final String REMOTE_CANDIDATE_ID = "remoteCandidateId";

	public static final long MAX_CAPTURE_TIME_MS = 47721858; // 2^32/90, rtp time is composed from 32 bits and time base is 90

	/**
	 * Taken from the audio device module when the factory is created and cleared when
	 * shutdownInternalPeerConnection releases that module.
	 */
	protected WebRtcAudioTrack webRtcAudioTrack;
	private PeerConnectionFactory peerConnectionFactory;
	private PeerConnection peerConnection;

	private MediaConstraints sdpMediaConstraints;
	protected static Logger logger = LoggerFactory.getLogger(WebRTCEncoderAdaptor.class);

	/**
	 * Receives decoded frames from the remote video track. It only stamps and queues them and
	 * leaves encoding to encodeVideoRunner, so the WebRTC thread that calls it is held up as
	 * little as possible. Every queued frame is retained here and must be released by whichever
	 * side later takes it out of videoFrameQueue.
	 */
	public class VideoSinkCallback implements VideoSink{
		private int videoFrameLogCounter = 0;
		@Override
		public void onFrame(VideoFrame frame) {
			if(isStopped.get()) {
				logger.info("renderFrame returning because encoder adaptor is stopped {}", streamId);
				return;
			}
			// getTimestampNs is in nanoseconds, so 5,000,000,000 ns becomes 5,000 ms before
			// correctOverflow adds MAX_CAPTURE_TIME_MS once for each wraparound already seen.
			long captureTimeMs = correctOverflow(frame.getTimestampNs() / NUM_NANO_SEC_IN_MS);
			// Acts only on the first frame after start or after a stop has reset the video origin.
			// Every later frame reuses the same firstVideoTimestampMs.
			initializeVideoPacketTime(captureTimeMs);
			pendingVideoFrameCount.incrementAndGet();
			videoFrameLogCounter++;
			receivedVideoFrameCount++;
			long incomingFrameTimestampInMS = captureTimeMs;

			// Relative to the first frame, which was shifted back by any head start of audio. The
			// first frame therefore lands at 0, or at the wall-clock delay it had behind the first
			// audio packet.
			long timestampMS = incomingFrameTimestampInMS - firstVideoTimestampMs;

			logger.trace("on frame get timestamp: {} relative timestamp: {} streamId:{}", incomingFrameTimestampInMS, timestampMS, streamId);
			
			// Once every 100 frames the received rate is estimated as total frames over whole
			// elapsed seconds; 600 frames at timestampMS 20,500 gives 600 / 20 = 30 fps. The
			// counts are logged only when more than two frames are pending or when the rate falls
			// below 75% of the configured frame rate, which is under 22.5 fps at 30.
			if(videoFrameLogCounter % 100 == 0)
			{
				long receivedFps = 0L;
				if (timestampMS > 1000 ) {
					receivedFps = receivedVideoFrameCount / (timestampMS/1000);
				}

				if(pendingVideoFrameCount.get() > 2 || receivedFps < (getFrameRate() * 0.75)) {

					logger.info("Number of video frames pending in the queue: {}, received total video frames: {}  received fps: {} for stream {}", pendingVideoFrameCount, receivedVideoFrameCount, receivedFps, streamId);
				}

				videoFrameLogCounter = 0;
			}
			
		

			// retain keeps the native buffer alive after onFrame returns. The matching release
			// happens when encodeVideoRunner polls the frame, or in the overflow branch below.
			frame.retain();
			VideoFrameContext videoFrameContext = new VideoFrameContext(frame, timestampMS);
			videoFrameQueue.offer(videoFrameContext);
			// The queue is bounded by maxQueueVideoFrameSize, which prepare sets to the frame
			// rate, so it holds about one second of frames. On overflow the oldest frame is
			// released instead of the newest, so the most recent picture is kept and both counters
			// stay in step.
			if (pendingVideoFrameCount.get() > maxQueueVideoFrameSize) {
				logger.warn("VideoFramePending:{} is more than maxQueueVideoFrameSize:{} dropping the oldest frame for stream: {}", pendingVideoFrameCount.get(), maxQueueVideoFrameSize, streamId);
				VideoFrameContext frameInQueue = videoFrameQueue.poll();
				if (frameInQueue != null) {
					frameInQueue.videoFrame.release();
				}
				droppedInputPacketCount ++;
				pendingVideoFrameCount.decrementAndGet();
			}

		}
	}

	/**
	 * Limit on pending input frames. It is checked by the sink after every offer.
	 */
	private int maxQueueVideoFrameSize;
	/**
	 * Passed along with every local ICE candidate so the listener can route it to the linked
	 * signalling session.
	 */
	private String linkedSessionForSignaling;
	/**
	 * Held around the start notification in writeRawVideo and the stop notification in
	 * shutdownAdaptorMuxersAndNotify, so a stop that races with the first frame cannot send
	 * streamingStopped in the middle of a start.
	 */
	private Object lock = new Object();
	private Severity webrtcLogLevel = Severity.LS_WARNING;
	/**
	 * Runs only while firstVideoPacketReceivedTime is 0. If audio was already flowing, the
	 * wall-clock gap is subtracted so video starts at the same relative time. Example: audio first
	 * arrives at wall time 10,000 and video at 10,300 with capture time 50,000, which gives
	 * firstVideoTimestampMs 49,700, so that first frame maps to 300 ms.
	 */
	protected void initializeVideoPacketTime(long timestampMs) {
		if (firstVideoPacketReceivedTime == 0) {
			firstVideoPacketReceivedTime = System.currentTimeMillis();

			long videoTimeOffsetMS = 0;
			if (firstVideoPacketReceivedTime > firstAudioPacketReceivedTime && firstAudioPacketReceivedTime > 0) {
				//make the absolute value of diff between video and audio time
				videoTimeOffsetMS = firstVideoPacketReceivedTime - firstAudioPacketReceivedTime;
			}

			firstVideoTimestampMs = timestampMs - videoTimeOffsetMS;
			logger.info("firstVideoPacketReceivedTime:{}ms, firstVideoTimestampMs:{}ms timeoffset:{} and incoming video timestampMs:{} for stream: {}", firstVideoPacketReceivedTime, firstVideoTimestampMs, videoTimeOffsetMS, timestampMs, streamId);
		}
	}

	/**
	 * Detects a wraparound of the 32-bit RTP-derived capture time. A backward jump larger than
	 * 23,860,929 ms, half of MAX_CAPTURE_TIME_MS, counts as an overflow, while smaller backward
	 * jumps are treated as reordering and returned unchanged. Example: last 47,721,000 and now 500
	 * raises overflowCount to 1 and returns 500 + 47,721,858 = 47,722,358. lastVideoCaptureTimeMs
	 * keeps the uncorrected value so the next comparison works in raw terms.
	 */
	public long correctOverflow(long captureTimeMs) {

		if (lastVideoCaptureTimeMs - captureTimeMs > 23860929) {
			logger.info("Overflow detected lastVideoCaptureTimeMs:{}ms captureTimeMs:{}ms  for streamId:{}", lastVideoCaptureTimeMs, captureTimeMs, streamId);
			overflowCount++;
		}
		lastVideoCaptureTimeMs = captureTimeMs;
		return captureTimeMs + overflowCount * MAX_CAPTURE_TIME_MS;
	}


	/**
	 * Counter shared by the sink (increment) and by the runner and overflow drop (decrement). It
	 * is also reported as the input queue size in the publish stats.
	 */
	public AtomicInteger getPendingVideoFrameCount() {
		return pendingVideoFrameCount;
	}

	public void setMaxQueueVideoFrameSize(int maxQueueVideoFrameSize) {
		this.maxQueueVideoFrameSize = maxQueueVideoFrameSize;
	}
	private long dropVideoFrameLogCounter = 0;
	
	/**
	 * Logs only every 20th dropped frame, so that a steady stream of drops does not flood the log.
	 */
	private void logDropVideoFrameInfo(long frameNumber) {
		dropVideoFrameLogCounter++;
		if(dropVideoFrameLogCounter % 20 == 0) {
			logger.info("Dropping video frame. Pending Frame:{}, Frame number: {} Last Frame Number: {} Max Frame Queue Size: {} Received Audio Frame Count: {} video frame count:{} Drop video frame count: {} audio timestamp:{} video timestamp:{} for stream: {}",
					pendingVideoFrameCount.get(), frameNumber, lastFrameNumber, maxQueueVideoFrameSize, audioFrameCount, videoFrameCount, droppedVideoFrameCount, getAudioDurationMs(), getVideoDurationMs(), streamId);
		}
	}

	/**
	 * Hand-off between the sink thread and the encoder runner. It is a non-blocking concurrent
	 * queue, so offer in onFrame never waits on the runner.
	 */
	private ConcurrentLinkedQueue<VideoFrameContext> videoFrameQueue = new ConcurrentLinkedQueue<>();
	/**
	 * Lets only one encodeVideoRunner drain the queue at a time. The 10 ms periodic task can
	 * submit overlapping unordered blocking jobs, and every extra job returns at once.
	 */
	private AtomicBoolean videoEncoderRunning = new AtomicBoolean(false);
	
	/**
	 * Drains every queued frame in arrival order. When the adaptor is stopped, frames are still
	 * released and counted, so retained native buffers do not pile up after stop. Otherwise each
	 * frame is turned into a frame number at the configured rate, and only a number strictly
	 * greater than the last one is encoded; repeats and backward numbers are dropped, which keeps
	 * pts strictly increasing for the encoders.
	 */
	public void encodeVideoRunner() {

		if (videoEncoderRunning.compareAndSet(false, true)) {
			try {
				VideoFrameContext videoFrameContext = null;
				while ((videoFrameContext = videoFrameQueue.poll()) != null) {

					if(!isStopped.get())
					{
						long frameNumber = getVideoFrameNumber(videoFrameContext.timestampMS, 0);
						// With audio enabled, getVideoTimeMs caps video time at the audio
						// duration, so consecutive frames can collapse onto one frame number.
						// Example at 30 fps with lastFrameNumber 30: a capped time of 1,030 ms
						// gives 30 and would be dropped, while 1,050 ms with the offset gives 31
						// and is encoded.
						if (frameNumber == lastFrameNumber && enableAudio) {
							//there is a problem because audio timestamp is not forwarding
							//that's why we need to forward the timestamp
							// there are 50 audio packets in a second, so shift it by one audio packet time (20ms)
							frameNumber = getVideoFrameNumber(videoFrameContext.timestampMS, 20);
						}

						// Dropped frames still reach the release and the videoFrameCount increment
						// below. videoFrameCount therefore counts processed frames, not encoded
						// ones.
						if (frameNumber > lastFrameNumber) 
						{
							lastFrameNumber = frameNumber;
							VideoFrame.Buffer buffer = videoFrameContext.videoFrame.getBuffer();

							long startTime = System.currentTimeMillis();
							prepareAndEncodeBuffer(videoFrameContext.timestampMS, frameNumber, buffer);
							// The accumulated wall time is divided by videoFrameCount in
							// shutdownInternalPeerConnection to log an average encode time.
							totalVideoEncoderTime += (System.currentTimeMillis() - startTime);
						}
						else {
							logDropVideoFrameInfo(frameNumber);
							droppedVideoFrameCount++;
							droppedInputPacketCount ++;
						}
					}

					videoFrameContext.videoFrame.release();
					pendingVideoFrameCount.decrementAndGet();
					videoFrameCount++;
				}
			} catch (Exception e) {
				logger.error(ExceptionUtils.getStackTrace(e));

			} finally {
				// Cleared in finally so that an exception in one frame does not lock every later
				// runner out of the queue.
				videoEncoderRunning.compareAndSet(true, false);
			}
		}
	}
	
	/**
	 * The rebased time of the last audio packet, set by getAudioPacketTimeMs. It serves as the
	 * ceiling for video time and as the audio progress checked by checkIfPacketsAreBeingReceived.
	 */
	public long getAudioDurationMs() {
		return currentAudioTimeStampMs.get();
	}


	public void setCurrentAudioTimeStampMs(long currentAudioTimeStampMs) {
		this.currentAudioTimeStampMs.set(currentAudioTimeStampMs);
	}
	/**
	 * Integer arithmetic truncates toward zero: at 30 fps, 1,234 ms with offset 0 gives 37,020 /
	 * 1,000 = 37. The call also updates the current video duration as a side effect of
	 * getVideoTimeMs.
	 */
	public long getVideoFrameNumber(long timestampMS, long offset) {
		return ((getVideoTimeMs(timestampMS) + offset) * getFrameRate()) / 1000;
	}

	/**
	 * With audio enabled, the result is the smaller of the carried-over video time and the current
	 * audio duration, so video never runs ahead of audio. Example: 2,000 ms of video against 1,900
	 * ms of audio returns 1,900. Without audio, the carried-over video time is used as is. The
	 * result is also stored as the current video duration, which the no-packet check and the
	 * publish log read.
	 */
	public long getVideoTimeMs(long timestampMS) 
	{
		long currentVideoDurationMsLocal = 0;
		
		//timestampMS + lastKnownVideoDurationMs  ----> 
		//ensures that there are no gaps in videotime between stream publishing in multiple times
		long tmpTimestampMs = timestampMS + lastKnownVideoDurationMs; 
		if(enableAudio) 
		{
			currentVideoDurationMsLocal = getAudioDurationMs();

			if (tmpTimestampMs < currentVideoDurationMsLocal) {
				logger.debug("Incoming video timestamp:{}ms is less than current audio duration:{}ms, using the incoming video timestamp for streamId:{}", tmpTimestampMs, currentVideoDurationMsLocal, streamId);
				currentVideoDurationMsLocal = tmpTimestampMs;
			} 
		}
		else {
			currentVideoDurationMsLocal = tmpTimestampMs;
		}

		// Used only in the trace log below.
		long elapsedTimeMs = System.currentTimeMillis() - streamingStartTimeMs;
		
		logger.trace("audio duration:{}ms video duration:{}ms, Diff  between video - audio:{}ms elapsed time:{}ms returning videoTime:{} streamId:{}", getAudioDurationMs(), timestampMS, (timestampMS - getAudioDurationMs()), elapsedTimeMs, currentVideoDurationMsLocal, streamId);
		setCurrentVideoDurationMs(currentVideoDurationMsLocal);
		return currentVideoDurationMsLocal;
	}
	public void setCurrentVideoDurationMs(long currentVideoDurationMs) {
		this.currentVideoDurationMs.set(currentVideoDurationMs);
	}
	
	public long getVideoDurationMs() {
		return currentVideoDurationMs.get();
	}


	/**
	 * Only WrappedNativeI420Buffer is handled; its three planes and strides are passed on
	 * unchanged. Any other buffer type is logged and the frame is not written, although
	 * lastFrameNumber has already moved forward.
	 */
	public void prepareAndEncodeBuffer(long timestampMS, long frameNumber, VideoFrame.Buffer buffer) {
		try {
			if (buffer instanceof WrappedNativeI420Buffer) {
				WrappedNativeI420Buffer wrappedBuffer = (WrappedNativeI420Buffer) buffer;
				ByteBuffer[] yuvPlanes = new ByteBuffer[3];

				yuvPlanes[0] = wrappedBuffer.getDataY();
				yuvPlanes[1] = wrappedBuffer.getDataU();
				yuvPlanes[2] = wrappedBuffer.getDataV();

				int[] yuvStrides = new int[3];
				yuvStrides[0] = wrappedBuffer.getStrideY();
				yuvStrides[1] = wrappedBuffer.getStrideU();
				yuvStrides[2] = wrappedBuffer.getStrideV();

				writeYuvPlanes(yuvPlanes, yuvStrides, buffer.getWidth(), buffer.getHeight(), frameNumber, timestampMS);

			} else {
				logger.error(
						"Incoming buffer is not instanceof WrappedNativeI420Buffer. It will cause problems in encoding for streamId:{}", streamId);
			}
		} catch (Exception e) {
			logger.error(ExceptionUtils.getStackTrace(e));
		}
	}


	/**
	 * Scratch buffer reused across frames. It only grows, so it can be longer than the current
	 * frame, and only the first totalSize bytes hold data. Sharing it depends on
	 * videoEncoderRunning letting a single runner reach writeYuvPlanes at a time.
	 */
	private byte[] frameData;
	public void writeYuvPlanes(ByteBuffer[] yuvPlanes, int[] yuvStrides, int width, int height,
			long frameNumber, long captureTimeMS)
	{

		// The planes are packed back to back as Y, U, V, keeping their strides, which is the
		// layout av_image_fill_pointers computes in createVideoFrame. Example at 640x480 with
		// strides 640, 320, 320 and plane limits 307,200, 76,800, 76,800: the total is 460,800
		// bytes, with U starting at 307,200 and V at 384,000.
		int totalSize = yuvPlanes[0].limit() + yuvPlanes[1].limit() + yuvPlanes[2].limit();
		if(frameData == null || frameData.length < totalSize) {
			frameData = new byte[totalSize];
		}

		yuvPlanes[0].get(frameData, 0, yuvPlanes[0].limit());
		int pos = yuvPlanes[0].limit();
		yuvPlanes[1].get(frameData, pos, yuvPlanes[1].limit());
		pos += yuvPlanes[1].limit();
		yuvPlanes[2].get(frameData, pos, yuvPlanes[2].limit());

		writeRawVideo(frameData, yuvStrides, totalSize, width, height, frameNumber, captureTimeMS);

	}


	/**
	 * Set once by stop and cleared by start. Every entry point (sink, runners, audio path,
	 * signalling tasks) checks it, so callbacks that arrive late do nothing.
	 */
	protected AtomicBoolean isStopped = new AtomicBoolean(false);
	/**
	 * Null until the first stop. It records whether that stop was complete, so that a later
	 * complete stop can cut a pending delayed shutdown short.
	 */
	protected AtomicBoolean isStopCompletely;
	/**
	 * Wall-clock time of the first audio packet. 0 means none has arrived yet, and both alignment
	 * methods rely on that.
	 */
	private long firstAudioPacketReceivedTime = 0;

	/**
	 * Must be set before start, which throws otherwise. Nearly every lifecycle event is reported
	 * to it.
	 */
	protected WebRTCStreamInfoListener infoListener;
	/**
	 * Origin of the audio timeline, already shifted back by any head start of video. It is reset
	 * to 0 on stop.
	 */
	protected long firstAudioTimeStampMs = 0;

	/**
	 * Size of the last frame built by createVideoFrame. getVideoCodecParameters reports it, and it
	 * stays 0 until the first frame.
	 */
	private int rawVideoWidth;

	private int rawVideoHeight;

	private AVRational videoTimeBase;

	private AVRational audioTimeBase;
	/**
	 * Opus over WebRTC is handled at 48 kHz. AUDIO_SAMPLE_RATE_TIMEBASE (1/48000) is the unit of
	 * packet timestamps, decoder input and the audio time base.
	 */
	public static final int WEBRTC_AUDIO_SAMPLE_RATE = 48000;
	public static final AVRational AUDIO_SAMPLE_RATE_TIMEBASE = new AVRational();	
	static {
		AUDIO_SAMPLE_RATE_TIMEBASE.num(1);
		AUDIO_SAMPLE_RATE_TIMEBASE.den(WEBRTC_AUDIO_SAMPLE_RATE);
	}

	/**
	 * Divisor that turns VideoFrame nanosecond timestamps into milliseconds.
	 */
	public static final long NUM_NANO_SEC_IN_MS = 1000000;

	private String userAgent;
	/**
	 * Timer ids. -1 means that no timer is pending, and the cancel paths test for that value.
	 */
	private long shutdownCompletelyTimer = -1;
	private long disconnectTimer = -1;

	/**
	 * Atomic because the audio and video jobs write these while the signalling context reads them
	 * for the no-packet check and the stats.
	 */
	private AtomicLong currentAudioTimeStampMs = new AtomicLong();
	private AtomicLong currentVideoDurationMs = new AtomicLong();

	/**
	 * Audio and video start enabled until setTrackEnable changes them. The WebRTC native log level
	 * given here is applied each time a peer connection is created.
	 */
	public WebRTCEncoderAdaptor(ClientBroadcastStream clientBroadcastStream, TcpCluster clusterNotifier, Severity logLevel) {
		super(clientBroadcastStream);
		this.enableVideo = true;
		this.enableAudio = true;
		this.setDirectMuxingSupported(false);
		this.webrtcLogLevel = logLevel;
	}
	/**
	 * Audio is discarded until ready, that is until the first video frame has prepared the
	 * encoders or an audio-only prepare has started IO. addFrame2StreamAdaptors receives the
	 * current wall-clock time as its time argument.
	 */
	public void writeRawAudio(AVFrame frame, long audioTimestampMs) {

		if(!ready.get()) {
			logger.info("writeRawAudio returning because encoder adaptor is not ready {}", streamId);
			return;
		}
		
		if (!isStopped()) 
		{
			// A false result from the pre-queue feeder ends processing of this frame here.
			if(!applyPreQueueFeeder(frame, false)) {
				return;
			}

			
			addFrame2StreamAdaptors(System.currentTimeMillis(), frame, getAudioStreamIndex(), StreamAdaptor.PacketType.AUDIO_FRAME);
		}
		else {
			logger.info("writeRawAudio returning because encoder adaptor is stopped {}", streamId);
		}
		avutil.av_frame_unref(frame);

	}
	/**
	 * Reuses an AVFrame struct that writeRawVideo returned to the pool and allocates a new one
	 * only when the pool is empty. The pool is closed and emptied in shutdownAdaptorsAndMuxers.
	 */
	public AVFrame getAVFrame()
	{
		AVFrame frame = availableFrames.poll();

		if (frame == null) {
			frame = new AVFrame();
		}
		return frame;
	}

	/**
	 * Filled only by writeRawVideo after each frame has been unreferenced.
	 */
	ConcurrentLinkedQueue<AVFrame> availableFrames = new ConcurrentLinkedQueue<>();

	/**
	 * The first frame, when the adaptor is neither ready nor restored, opens every video encoder
	 * with that frame's size. It then starts IO and notifies the listener under lock, unless a
	 * stop has arrived in the meantime. Encoder preparation is serialised across all instances
	 * through staticLock. Later frames go straight to the stream adaptors.
	 */
	public void writeRawVideo(byte[] frameData, int[] yuvStrides, int size, int width, int height,
			long frameNumber, long captureTimeMS) {

		try {
			AVFrame frame = createVideoFrame(frameData, size, yuvStrides, width, height, frameNumber);

			// A restored session keeps its encoders and is marked ready in setRemoteDescription,
			// so this branch is skipped for it.
			if (!ready.get() && !restored.get()) 
			{
				if(isStopped.get()) {
					logger.info("Streaming has stopped before it's prepared for stream: {}", streamId);
					return;
				}
				logger.info("preparing video encoder for stream {}", streamId);
				synchronized(staticLock) {
					prepareVideoEncoders(width, height);
				}
				synchronized (lock) {
					//synchronize this in case of stopping is called after if condition
					if(!isStopped.get()) {
						startIOandNotify();
					}
				}
			}

			
			if (!isStopped()) 
			{
				if(!applyPreQueueFeeder(frame, true)) {
					return;
				}

				addFrame2StreamAdaptors(captureTimeMS, frame, getVideoStreamIndex(), StreamAdaptor.PacketType.VIDEO_FRAME);
			}
			else {
				logger.info("writeRawVideo returning because encoder adaptor is stopped {}", streamId);
			}

			// Resets the frame's fields before the struct goes back to the pool; createVideoFrame
			// allocates a new data buffer for every frame.
			avutil.av_frame_unref(frame);
			availableFrames.offer(frame);
		} catch (Exception e) {
			logger.error(ExceptionUtils.getStackTrace(e));
		}
	}
	
	

	/**
	 * True once encoders are prepared and IO has started, or once a restored session resumes.
	 * Until then audio is dropped and isStreamingActive counts towards its timeout.
	 */
	protected AtomicBoolean ready = new AtomicBoolean(false);

	/**
	 * Builds a YUV420P AVFrame over a newly allocated native buffer of size bytes. Linesizes are
	 * copied from the WebRTC strides, av_image_fill_pointers derives the three plane pointers from
	 * them and the height, and frameData is copied in last. pts is the frame number, which matches
	 * the 1/frameRate video time base, and every frame is flagged as a key frame. The frame size
	 * is also recorded for getVideoCodecParameters.
	 */
	public synchronized AVFrame createVideoFrame(byte[] frameData, int size, int[] yuvStrides, int width,
			int height, long frameNumber) throws Exception {
		AVFrame rawVideoFrame = getAVFrame();

		BytePointer rawVideoBuffer = new BytePointer(size);
		rawVideoFrame.linesize(0, yuvStrides[0]);
		rawVideoFrame.linesize(1, yuvStrides[1]);
		rawVideoFrame.linesize(2, yuvStrides[2]);

		// With strides 640, 320, 320 and height 480, the plane pointers land at offsets 0, 307,200
		// and 384,000, which is where writeYuvPlanes placed the U and V bytes.
		avutil.av_image_fill_pointers(new PointerPointer<>(rawVideoFrame), avutil.AV_PIX_FMT_YUV420P, height,
				rawVideoBuffer, rawVideoFrame.linesize());

		rawVideoWidth = width;
		rawVideoHeight = height;

		rawVideoFrame.width(width);
		rawVideoFrame.height(height);

		rawVideoFrame.format(avutil.AV_PIX_FMT_YUV420P);
		// mark as key frame
		rawVideoFrame.flags(rawVideoFrame.flags() | AVFrame.AV_FRAME_FLAG_KEY);
		rawVideoFrame.pts(frameNumber);

		rawVideoBuffer.position(0);
		rawVideoBuffer.put(frameData, 0, size);
		return rawVideoFrame;
	}

	/**
	 * Called from setRemoteDescription before any peer connection exists. Both encoder builders
	 * also create the Opus decoder through the overrides below. Video encoders wait in
	 * writeRawVideo for the size of the first frame, so only the audio-only case starts IO and
	 * notifies here. The stream handler is told about the adaptor in both cases.
	 */
	@Override
	public boolean prepare() throws Exception {
		setFrameRateAndQueueSizes();
		if( !enableVideo ) {
			buildOnlyAudioEncoders(true);
		}
		else {
			buildEncoders(0, true);
		}
		setupRtmpEndpoints();
		prepareAudioEncoder();
		if( !enableVideo ) {
			startIOandNotify();
		}
		getStreamHandler().muxAdaptorAdded(this);
		

		return true;
	}

	/**
	 * The queue limit equals the frame rate, so at 30 fps up to 30 frames, about one second, may
	 * wait before the oldest is dropped.
	 */
	private void setFrameRateAndQueueSizes() {
		frameRate = getAppSettings().getWebRTCFrameRate();
		maxQueueVideoFrameSize = frameRate;
	}

	private int receivedVideoFrameCount = 0;
	protected int droppedVideoFrameCount = 0;
	private int droppedAudioFrameCount = 0;
	/**
	 * Starts at -1 so that frame number 0 is accepted. It is never reset, so frame numbers keep
	 * rising across restored sessions through lastKnownVideoDurationMs.
	 */
	private long lastFrameNumber = -1;
	private VideoTrack videoTrack;
	private AtomicInteger pendingVideoFrameCount = new AtomicInteger(0);
	/**
	 * Used only when the settings give an empty STUN URI.
	 */
	private String stunServerUri = "stun:stun1.l.google.com:19302";
	private List<Endpoint> rtmpEndpointList;
	/**
	 * Id of the 10 ms video runner timer. Its value guards onAddStream against scheduling a second
	 * runner.
	 */
	private long videoEncoderExecutorSchedule = -1;

	private long streamingStopTimeMs = -1;
	/**
	 * Set in startIOandNotify. It is the base for the bitrate in recordStatsToDB and for the
	 * no-packet check.
	 */
	private long streamingStartTimeMs;


	/**
	 * Until onSetSuccess sets this, addIceCandidate queues candidates instead of adding them.
	 */
	private boolean remoteDescriptionSet = false;
	private Queue<IceCandidate> iceCandidateQueue = new ConcurrentLinkedQueue<>();
	private VideoSink videoSink;

	protected boolean localDescriptionSet = false;
	/**
	 * Shared by every instance, so only one adaptor in the process prepares video encoders at a
	 * time.
	 */
	private static Object staticLock = new Object();

	/**
	 * Converted to a packet count in isStreamingActive at 50 audio packets per second.
	 */
	protected int readyTimeoutSeconds = 20;

	/**
	 * Cumulative counters from the previous stats report. Subtracting them turns the running
	 * totals into per-interval figures.
	 */
	private BigInteger lastKnownAudioBytesReceived = BigInteger.ZERO;
	private long lastKnownAudioPacketsReceived;

	private long lastKnownVideoPacketsReceived;
	private BigInteger lastKnownVideoBytesReceived = BigInteger.ZERO;
	private long lastKnownVideoFramesReceived;
	/**
	 * Timestamp of the previous report in ms. A report less than one whole second after it is
	 * ignored.
	 */
	private double lastKnownStatsTimeStampMs = 0;

	private WebRTCAudioReceiveStats audioReceivedStats = new WebRTCAudioReceiveStats();
	private WebRTCVideoReceiveStats videoReceivedStats = new WebRTCVideoReceiveStats();
	private JavaAudioDeviceModule adm;
	private boolean replaceCandidateAddressWithServerAddress = false;
	private String serverAddress;
	/**
	 * Address of the remote candidate on the selected pair, taken from the stats. It is null until
	 * a report with a transport entry has been parsed.
	 */
	private String remoteIp;

	private long totalVideoEncoderTime;

	protected DataChannel dataChannel;

	private DataChannelRouter dataChannelRouter;

	private SessionDescription remoteDescription;

	protected Context signallingContext;

	/**
	 * Id of the 10 s periodic stats task. -1 means none, so setRemoteDescription schedules it only
	 * once.
	 */
	private long statTimer = -1;

	private double roundTripTimeSec;
	/**
	 * Builds fresh audio and video stats from one report. inbound-rtp entries give packets, bytes,
	 * loss and jitter per media type; track entries give frame counts; the transport entry leads
	 * through its selected candidate pair to the remote candidate's IP; a succeeded candidate pair
	 * gives the round-trip time. Rates divide the change since the previous report by whole
	 * elapsed seconds, so 1,500 more packets over 10,400 ms gives 1,500 / 10 = 150 per second.
	 * Both stats objects are then swapped in and the listener receives the byte rates.
	 */
	protected void getWebRTCPublisherStats(RTCStatsReport report) {

		WebRTCAudioReceiveStats tmpAudioStats = new WebRTCAudioReceiveStats();
		WebRTCVideoReceiveStats tmpVideoStats = new WebRTCVideoReceiveStats();
		double timeMs = 0;

		Map<String, RTCStats> statsMap = report.getStatsMap();

		for (Map.Entry<String, RTCStats> entry : statsMap.entrySet()) {
			RTCStats value = entry.getValue();
			if (INBOUND_RTP.equals(value.getType())) 
			{
				timeMs = value.getTimestampUs() / 1000;
				long timeDiffSeconds = (long)((timeMs - lastKnownStatsTimeStampMs) / 1000);
				// Below one whole second the divisors would be 0, so the whole report is abandoned
				// without replacing the stats or moving lastKnownStatsTimeStampMs.
				if(timeDiffSeconds == 0) {
					logger.error("Time difference in stats collecting is 0 in seconds and time difference {} in ms", timeMs - lastKnownStatsTimeStampMs);
					return;
				}
				if (AUDIO.equals(value.getMembers().get(MEDIA_TYPE))) 
				{

					// The casts assume each member's boxed type (Long, BigInteger, Integer,
					// Double). A different type throws ClassCastException, and that propagates out
					// of this method into the stats callback.
					long packetsReceived = (Long) value.getMembers().get(PACKETS_RECEIVED);
					long packetsReceivedDiff = packetsReceived - lastKnownAudioPacketsReceived;
					tmpAudioStats.setAudioPacketsReceived(packetsReceivedDiff);
					tmpAudioStats.setAudioPacketsReceivedPerSecond(packetsReceivedDiff / timeDiffSeconds );
					lastKnownAudioPacketsReceived = packetsReceived;


					BigInteger bytesReceived = (BigInteger) value.getMembers().get(BYTES_RECEIVED);
					BigInteger bytesReceivedDiff = bytesReceived.subtract(lastKnownAudioBytesReceived);
					tmpAudioStats.setAudioBytesReceived(bytesReceived);
					tmpAudioStats.setAudioBytesReceivedPerSecond(bytesReceivedDiff.divide(BigInteger.valueOf(timeDiffSeconds)));
					lastKnownAudioBytesReceived = bytesReceived;

					int packetsLost = (Integer) value.getMembers().get(PACKETS_LOST);
					tmpAudioStats.setAudioPacketsLost(packetsLost);
					
					double jitter = (Double)value.getMembers().get(JITTER);
					tmpAudioStats.setAudioJitter(jitter);
					
					logger.debug("audio stats: {}", value);
				}
				else if (VIDEO.equals(value.getMembers().get(MEDIA_TYPE))) 
				{
					long firCount = (Long) value.getMembers().get(FIR_COUNT);
					tmpVideoStats.setVideoFirCount(firCount);

					long pliCount = (Long) value.getMembers().get(PLI_COUNT);
					tmpVideoStats.setVideoPliCount(pliCount);

					long nackCount = (Long) value.getMembers().get(NACK_COUNT);
					tmpVideoStats.setVideoNackCount(nackCount);

					long packetsReceived = (Long) value.getMembers().get(PACKETS_RECEIVED);
					long packetsReceivedDiff = packetsReceived - lastKnownVideoPacketsReceived;
					tmpVideoStats.setVideoPacketsReceived(packetsReceived);
					tmpVideoStats.setVideoPacketsReceivedPerSecond(packetsReceivedDiff / timeDiffSeconds );
					lastKnownVideoPacketsReceived = packetsReceived;

					BigInteger bytesReceived = (BigInteger) value.getMembers().get(BYTES_RECEIVED);
					BigInteger bytesReceivedDiff = bytesReceived.subtract(lastKnownVideoBytesReceived);
					tmpVideoStats.setVideoBytesReceived(bytesReceived);
					tmpVideoStats.setVideoBytesReceivedPerSecond(bytesReceivedDiff.divide(BigInteger.valueOf(timeDiffSeconds)));
					lastKnownVideoBytesReceived = bytesReceived;

					int packetsLost = (Integer) value.getMembers().get(PACKETS_LOST);
					tmpVideoStats.setVideoPacketsLost(packetsLost);
					
					tmpVideoStats.setJitter((Double)value.getMembers().get(JITTER));
					logger.debug("video stats: {}", value);
				}

			}
			else if (TRACK.equals(value.getType())) {
				if (VIDEO.equals(value.getMembers().get(KIND))) {

					timeMs = value.getTimestampUs() / 1000;
					long timeDiffSeconds =(long)((timeMs - lastKnownStatsTimeStampMs) / 1000);
					long framesReceived = (Long) value.getMembers().get(FRAMES_RECEIVED);

					long frameReceivedDiff = framesReceived - lastKnownVideoFramesReceived;
					tmpVideoStats.setVideoFrameReceived(framesReceived);

					// Unlike the inbound-rtp branch, a zero interval here only skips the frame
					// rate, and the frame totals are still stored.
					if(timeDiffSeconds > 0) {

						tmpVideoStats.setVideoFrameReceivedPerSecond(frameReceivedDiff / timeDiffSeconds);
					}		
					lastKnownVideoFramesReceived = framesReceived;
				}
			}
			else if (TRANSPORT.equals(value.getType())) {
				// Each step of the chain from transport to selected pair to remote candidate is
				// null-checked, so a report without a selected pair leaves remoteIp at its
				// previous value.
				String selectedCandidatePairId = (String)value.getMembers().get(SELECTED_CANDIDATE_PAIR_ID);
				if(selectedCandidatePairId != null) {
					RTCStats selectedPair = statsMap.get(selectedCandidatePairId);
					if(selectedPair != null) {
						String remoteCandidateId = (String)selectedPair.getMembers().get(REMOTE_CANDIDATE_ID);
						if(remoteCandidateId != null) {
							RTCStats remoteCandidate = statsMap.get(remoteCandidateId);
							if(remoteCandidate != null) {
								remoteIp = (String)remoteCandidate.getMembers().get("ip");
							}
						}
					}
				}
			}
			else if (CANDIDATE_PAIR.equals(value.getType())){
				// String.valueOf turns a missing state into "null", which simply does not match.
				String state = String.valueOf(value.getMembers().get("state"));
				if("succeeded".equals(state)) {
					roundTripTimeSec = (double)value.getMembers().get("currentRoundTripTime");
					logger.debug("candidate-pair rtt:{}", roundTripTimeSec);
				}
			}
		}
		
		// Both references are replaced at once, so recordStatsToDB reads one report's figures
		// rather than a mix of partly updated ones.
		videoReceivedStats = tmpVideoStats;
		audioReceivedStats = tmpAudioStats;

		this.lastKnownStatsTimeStampMs = timeMs;

		infoListener.avgBitrateMeasurement(streamId, tmpVideoStats.getVideoBytesReceivedPerSecond(), tmpAudioStats.getAudioBytesReceivedPerSecond());
	}



	/**
	 * Order matters: IO is prepared and the start time stamped before listeners hear
	 * streamingStarted, and ready is set last, so audio stays dropped until HLS and the origin
	 * have been started.
	 */
	public void startIOandNotify() {

		prepareIO();

		streamingStartTimeMs = System.currentTimeMillis();

		infoListener.streamingStarted(mainTrackId, Arrays.asList(getStreamId()));

		startAdaptiveHLS();

		startOriginIfRequired();

		ready.set(true);
	}

	/**
	 * The bitrate is bits over whole seconds since start: 1,250,000 bytes over 10,500 ms gives
	 * 10,000,000 / 10 = 1,000,000 bps, which is logged as 1,000 kbps. Byte totals come from the
	 * last parsed report, and byteTransferred is the growth since the previous call. The loss
	 * ratio is set only when packets were received, which avoids dividing by zero. Failures are
	 * logged and leave lastTotalBytes unchanged.
	 */
	public void recordStatsToDB() 
	{
		try {
			long now = System.currentTimeMillis();
			long duration = now - streamingStartTimeMs;

			long totalByte = this.lastKnownVideoBytesReceived.longValue() + this.lastKnownAudioBytesReceived.longValue();
			long bitrate = 0;
			if (duration > 1000) {
				bitrate = (totalByte * 8) / (duration/1000);
			}

			logger.info("Publish Stats streamId: {} transferedByte: {} stream duration: {} bitrate: {}kbps source IP: {} user-Agent: {} audio time:{}ms video time:{}ms", 
					streamId, totalByte, duration, bitrate/1000, remoteIp, userAgent, getAudioDurationMs(), getVideoDurationMs());

			PublishStatsEvent publishStatsEvent = new PublishStatsEvent();
			publishStatsEvent.setStreamId(streamId);

			publishStatsEvent.setApp(scope.getName());
			publishStatsEvent.setTotalByteReceived(totalByte);
			publishStatsEvent.setDurationMs(duration);
			publishStatsEvent.setByteTransferred(totalByte - lastTotalBytes);
			publishStatsEvent.setEncodingQueueSize(getEncodingQueueSize());
			publishStatsEvent.setDroppedFrameCountInEncoding(getDroppedFrameCountInEncoding());
			publishStatsEvent.setDroppedPacketCountInIngestion(this.getDroppedPacketCountInIngestion());
			publishStatsEvent.setInputQueueSize(pendingVideoFrameCount.get());
			publishStatsEvent.setRoundTripTimeMs((int) (roundTripTimeSec*1000));

			WebRTCVideoReceiveStats localVideoStats = videoReceivedStats;
			int packetsLost = 0, packetsReceived = 0;
			double jitter = 0;
			if(localVideoStats != null) {
				packetsLost += localVideoStats.getVideoPacketsLost(); 
				packetsReceived += localVideoStats.getVideoPacketsReceived();
				jitter += localVideoStats.getJitter();
			}
			WebRTCAudioReceiveStats localAudioReceivedStats = this.audioReceivedStats;
			if(localAudioReceivedStats != null) {
				packetsLost += localAudioReceivedStats.getAudioPacketsLost(); 
				packetsReceived += localAudioReceivedStats.getAudioPacketsReceived();
				jitter += localAudioReceivedStats.getAudioJitter();
			}
			if(packetsReceived > 0) {
				double packetLostRatio = (double)packetsLost / packetsReceived;
				publishStatsEvent.setPacketLostRatio(packetLostRatio);
			}
			publishStatsEvent.setPacketsLost(packetsLost);
			// Audio and video jitter, in seconds, are summed, halved and converted to ms: 0.010 +
			// 0.020 gives 15 ms.
			publishStatsEvent.setJitterMs((int) (jitter*1000/2));

			AVCodecParameters videoCodecParameters = getVideoCodecParameters();
			if(videoCodecParameters != null) {
				publishStatsEvent.setWidth(videoCodecParameters.width());
				publishStatsEvent.setHeight(videoCodecParameters.height());
			}

			publishStatsEvent.setRemoteIp(remoteIp);
			publishStatsEvent.setUserAgent(userAgent);
			LoggerUtils.logAnalyticsFromServer(publishStatsEvent);


			this.lastTotalBytes = totalByte;
			
			getStreamHandler().setQualityParameters(streamId, publishStatsEvent, now);
		}
		catch(Exception e) {
			logger.error(ExceptionUtils.getStackTrace(e));
		}
	}




	/**
	 * Does nothing without configured endpoints. Otherwise the muxers attach to the H264 stream
	 * adaptor returned by getStreamAdaptor; when there is none, only a warning is logged.
	 */
	public void setupRtmpEndpoints() {
		if(rtmpEndpointList == null || rtmpEndpointList.isEmpty()) {
			return;
		}


		StreamAdaptor rtmpStreamAdaptor = getStreamAdaptor(VideoCodec.H264, 0);
		if(rtmpStreamAdaptor != null) {		
			addRtmpMuxer2Encoders(rtmpStreamAdaptor);
		}
		else {		
			logger.warn("Rtmp endpoint cannot be added to stream:{}", streamId);
		}

	}




	/**
	 * Picks the first H264Encoder, or the first SFUForwarder whose codec is H264, and the first
	 * AACEncoder. Either can remain null, in which case addRtmpEndpoints attaches to the other
	 * only.
	 */
	public void addRtmpMuxer2Encoders(StreamAdaptor rtmpStreamAdaptor) 
	{
		VideoEncoder selectedVideoEncoder = null;
		for (VideoEncoder videoEncoder : rtmpStreamAdaptor.getVideoEncoderList()) {
			if (videoEncoder instanceof H264Encoder 
					||(videoEncoder instanceof SFUForwarder && videoEncoder.getCodec() == VideoCodec.H264)) {
				selectedVideoEncoder = videoEncoder;
				break;
			} 
		}

		AudioEncoder selectedAudioEncoder = null;
		for (AudioEncoder audioEncoder : rtmpStreamAdaptor.getAudioEncoderList()) {
			if (audioEncoder instanceof AACEncoder)  {
				selectedAudioEncoder = audioEncoder;
				break;
			} 
		}


		addRtmpEndpoints(selectedVideoEncoder, selectedAudioEncoder);
	}

	/**
	 * Creates one EndpointMuxer per endpoint and registers that same instance with both selected
	 * encoders, so it receives video and audio packets. Muxer status reports come back to this
	 * adaptor as its status listener. The encoder's height and bitrate are passed to init, with 0
	 * for each when there is no video encoder.
	 */
	public void addRtmpEndpoints(VideoEncoder videoEncoder, AudioEncoder audioEncoder) 
	{
		logger.info("Adding rtmp endpoints to stream {} video encoder: {} audio encoder:{}", streamId, videoEncoder != null ? videoEncoder.getCodecName(): null, audioEncoder != null ? audioEncoder.getCodecName() : null);
		for (Endpoint endpoint : rtmpEndpointList) {

			EndpointMuxer endpointMuxer = new EndpointMuxer(endpoint.getEndpointUrl(), vertx);

			endpointMuxer.setStatusListener(this);

			endpointMuxer.init(scope, streamId, videoEncoder != null ? videoEncoder.getResolutionHeight() : 0, getSubfolder(getBroadcast(),  getAppSettings()), videoEncoder != null ? videoEncoder.getBitrate() : 0);

			if (videoEncoder != null) 
			{
				List<Muxer> muxerList = videoEncoder.getMuxerList();
				// When the list is an ArrayList that already holds two or more muxers, the
				// endpoint is inserted at index 1; otherwise addMuxer appends it.
				if (muxerList instanceof ArrayList && muxerList.size() >= 2) {
					//add to the second index
					muxerList.add(1, endpointMuxer);
				} 
				else {
					videoEncoder.addMuxer(endpointMuxer);
				}
			}

			if (audioEncoder != null) {
				List<Muxer> muxerList = audioEncoder.getMuxerList();
				if (muxerList instanceof ArrayList && muxerList.size() >= 2) 
				{
					//add to the second index
					muxerList.add(1, endpointMuxer);
				} else {
					audioEncoder.addMuxer(endpointMuxer);
				}
			}
		}
	}

	/**
	 * Opens every video encoder of every stream adaptor with the source size, a 1/frameRate time
	 * base, a GOP of frameRate frames (one second at the configured rate) and an unset 0/0 aspect
	 * ratio. Video is stream index 1. The AVRationals are closed when each prepareCodec call
	 * returns. Any failure reports encoderNotOpenedError and stops completely.
	 */
	private void prepareVideoEncoders(int width, int height) {
		logger.info("prepare video encoders with source width:{} source height:{}", width, height);
		try 
		{
			for (StreamAdaptor streamAdaptor : streamAdaptorList) 
			{
				for (VideoEncoder encoder : streamAdaptor.getVideoEncoderList()) 
				{
					try (AVRational videoCodecTimebase = new AVRational()) {

						videoCodecTimebase.num(1);
						videoCodecTimebase.den(getFrameRate());

						int gopSize = getFrameRate();

						setVideoStreamIndex(1);

						try(AVRational sampleAspectRatio = new AVRational()){
							sampleAspectRatio.num(0);
							sampleAspectRatio.den(0);

							encoder.prepareCodec(width, height, videoCodecTimebase, sampleAspectRatio,
									gopSize, getVideoStreamIndex(), false, null);

						}
					}
				}
			}

		} catch (Exception e) {
			infoListener.encoderNotOpenedError(streamId);
			stop(true);
			logger.error(ExceptionUtils.getStackTrace(e));
		}
	}

	/**
	 * Audio is stream index 0, and every audio encoder is opened for 48 kHz with the default
	 * two-channel layout. A failing encoder is logged and skipped, and the stream is not stopped
	 * as it is for video.
	 */
	protected void prepareAudioEncoder() {

		for (StreamAdaptor streamAdaptor : streamAdaptorList) 
		{
			for (AudioEncoder encoder : streamAdaptor.getAudioEncoderList()) {
				try {


					setAudioStreamIndex(0);

					AVChannelLayout chLayout = new AVChannelLayout();
					avutil.av_channel_layout_default(chLayout, 2);
					encoder.prepareCodec(WEBRTC_AUDIO_SAMPLE_RATE, chLayout, getAudioStreamIndex());

				} catch (Exception e) {
					logger.error(ExceptionUtils.getStackTrace(e));
				}
			}
		}
	}

	/**
	 * Creates the packet feeder and stores scope and stream id before the setup steps that read
	 * settings. It always returns true.
	 */
	@Override
	public boolean init(IScope scope, String streamId, boolean isAppend) {
		super.packetFeeder = new PacketFeeder(streamId);
		this.scope = scope;
		setStreamId(streamId);	
		enableSettings();
		initStorageClient();
		enableMp4Setting();
		initServerSettings();
		return true;

	}

	public VideoDecoderFactory getVideoDecoderFactory() {
		return null;
	}

	/**
	 * Builds a new factory on every call, with an empty list as its second argument.
	 */
	public VirtualVideoEncoderFactory getVideoEncoderFactory() {
		return new VirtualVideoEncoderFactory(streamId, new ArrayList<>(), getAppSettings());
	}

	/**
	 * Initialises the native library, then builds a factory whose audio decoder factory diverts
	 * Opus packets into onOpusPacket. The audio device module is created with hardware echo
	 * cancelling and noise suppression turned off. That module and its audio track are kept so
	 * that shutdownInternalPeerConnection can release them.
	 */
	public PeerConnectionFactory createPeerConnectionFactory() {


		PeerConnectionFactory.initialize(
				PeerConnectionFactory.InitializationOptions.builder().setFieldTrials(null).createInitializationOptions());

		VideoEncoderFactory encoderFactory = getVideoEncoderFactory();

		VideoDecoderFactory decoderFactory = getVideoDecoderFactory();
		AudioDecoderFactoryFactory audioDecoderFactoryFactory = getAudioDecoderFactoryFactory();
		Options options = new PeerConnectionFactory.Options();
		
		options.disableNetworkMonitor = true;
		options.networkIgnoreMask = 1<<4;


		adm = JavaAudioDeviceModule.builder(null)
				.setUseHardwareAcousticEchoCanceler(false)
				.setUseHardwareNoiseSuppressor(false)	                        
				.setAudioRecordErrorCallback(null)
				.setAudioTrackErrorCallback(null)
				.setAudioTrackListener(new IAudioTrackListener() {	
					@Override
					public void playoutStarted() {
						logger.info("starting playout for stream {}", streamId);						
					}

					@Override
					public void playoutStopped() {
						logger.info("stopping playout for stream {}", streamId);
					}
				})

				.createAudioDeviceModule();


		webRtcAudioTrack = adm.getAudioTrack();
		PeerConnectionFactory factory = PeerConnectionFactory.builder()
				.setOptions(options)
				.setAudioDeviceModule(adm)
				.setAudioDecoderFactoryFactory(audioDecoderFactoryFactory)
				.setVideoEncoderFactory(encoderFactory)
				.setVideoDecoderFactory(decoderFactory)
				.createPeerConnectionFactory();

		return factory;
	}

	protected boolean isSFU() {
		return false;
	}




	/**
	 * Opus packet with two timestamps for the same instant. timestamp is in the 1/48000 audio time
	 * base and orders audioFrameQueue and feeds the decoder; timestampMs is in milliseconds and is
	 * used for the gap and ordering checks.
	 */
	public static class EncodedAudioFrame {
		public final ByteBuffer buffer;
		public final long timestamp;
		public final long timestampMs;
		public final int audioLevel;
		public final boolean voiceActivity;

		public EncodedAudioFrame(ByteBuffer buffer, long ts, long captureTimeMs, int audioLevel, boolean voiceActivity) {
			this.buffer = buffer;
			this.timestamp = ts;
			this.timestampMs = captureTimeMs;
			this.audioLevel = audioLevel;
			this.voiceActivity = voiceActivity;
		}
	}

	//We input the timestamp rescaled to 1/1000  = (1ms)
	public long getAudioPacketTimeMs(long timestampMs) {
		logger.trace("audioPacketTimeMS:{} for streamId:{}", timestampMs, streamId);
		
		// Rebases to the first audio packet and adds the duration carried over from earlier
		// sessions. First 10,000 ms, now 12,000 ms and 5,000 ms carried over gives 7,000 ms. The
		// result becomes the current audio duration, which also caps video time.
		long audioPacketTimeMs = (timestampMs - firstAudioTimeStampMs) + lastKnownAudioDurationMs;

		currentAudioTimeStampMs.set(audioPacketTimeMs);
		return audioPacketTimeMs;
	}


	/**
	 * Each packet is copied out of the native-owned buffer on the calling thread and then
	 * processed in an ordered blocking job. Vert.x runs ordered jobs of the same context one after
	 * another, so onOpusPacket sees packets in the order they arrived.
	 */
	public AudioDecoderFactoryFactory getAudioDecoderFactoryFactory() 
	{
		BuiltinAudioDecoderFactoryFactory antFactoryFactory = new BuiltinAudioDecoderFactoryFactory();

		antFactoryFactory.setCustomDecoder(true);


		antFactoryFactory.setAudioPacketListener(( data, timestamp, audioLevel, voiceActivity, hasAudioLevel) ->
		{

			ByteBuffer audioBuffer = ByteBuffer.allocate(data.capacity());

			// Rewinding before the copy makes it start at byte 0 whatever the native side left,
			// and rewinding afterwards hands the buffer back at position 0.
			data.rewind();

			audioBuffer.put(data);

			data.rewind();

			audioBuffer.flip();

			webRTCVertx.executeBlocking(() -> {
				onOpusPacket(audioBuffer, timestamp, audioLevel, voiceActivity, hasAudioLevel);
				return null;
			}, true);



		});

		return antFactoryFactory;
	}

	/**
	 * Describes the incoming audio as 48 kHz, two-channel Opus with planar float samples and opens
	 * a decoder for it. The parameters and layout are also stored in the inherited fields
	 * audioCodecParameters and channelLayout.
	 */
	public OpusDecoder initOpusDecoder() 
	{
		OpusDecoder opusDecoder = new OpusDecoder(streamId);

		audioCodecParameters = new AVCodecParameters();
		audioCodecParameters.sample_rate(WEBRTC_AUDIO_SAMPLE_RATE);
		audioCodecParameters.codec_id(avcodec.AV_CODEC_ID_OPUS);
		audioCodecParameters.codec_type(avutil.AVMEDIA_TYPE_AUDIO);

		channelLayout = new AVChannelLayout();
		avutil.av_channel_layout_default(channelLayout, 2); 

		audioCodecParameters.ch_layout(channelLayout);
		audioCodecParameters.format(avutil.AV_SAMPLE_FMT_FLTP);

		opusDecoder.prepareAudioDecoder(audioCodecParameters);

		return opusDecoder;
	}


	/**
	 * Counts packets while the adaptor is not ready, so readyTimeoutSeconds of 20 allows 1,000
	 * packets; past that it reports a publish timeout and stops completely. The counter is never
	 * reset, so the limit covers the total number of packets since creation.
	 */
	public boolean isStreamingActive() {
		if (isStopped.get()) {
			logger.info("onOpusPacket is returning because encoder adaptor is stopped for {}",streamId);
			return false;
		}

		audioFrameLogCounter++;

		if (!ready.get()) {

			logWaitingForEncoder(audioFrameLogCounter);
			//wait until encoder is opened
			//there are 50 audio packets in a second
			if (audioFrameLogCounter > readyTimeoutSeconds * 50) {

				infoListener.publishTimeoutError(streamId);
				logger.warn("It's stopping publish due to timeout. It's likely no video received or encoder is not opened for stream: {}", streamId);
				stop(true);
				return false;
			}
		}
		return true;
	}

	private int audioLevelReceivedCounter;
	private int audioLevelSum;
	
	/**
	 * Averages every 15 levels with integer division (a sum of 450 gives 30) and sends the mean to
	 * the data channel router in an unordered blocking job. The sum and counter are then reset, so
	 * each event covers a fresh block of 15 packets.
	 */
	public void sendAudioLevel(int audioLevel) {
		audioLevelReceivedCounter++;
		audioLevelSum+=audioLevel;
		if(audioLevelReceivedCounter % 15 == 0) {
			int averageAudioLevel = audioLevelSum / 15;
			AudioLevelEvent audioLevelEvent = new AudioLevelEvent(streamId);
			audioLevelEvent.setAudioLevel(averageAudioLevel);

			webRTCVertx.executeBlocking(() -> {
				try {
					
					getDataChannelRouter().sendControlEventFromPublisher(audioLevelEvent);
				}
				catch (Exception e) {
					logger.error(ExceptionUtils.getStackTrace(e));
				}
				return null;
			}, false);
			audioLevelReceivedCounter = 0;
			audioLevelSum = 0;

		}
	}
	
	private long lastTotalBytes;

	/**
	 * Raw ms time of the previous audio packet before overflow correction, and the number of
	 * wraparounds seen so far.
	 */
	private long lastAudioCaptureTimeMs = 0;
	private int audioOverflowCount = 0;
	public static final long OPUS_TIMESTAMP_TICK = Math.round(8.94784853125E07);
	/**
	 * Added once for every detected audio wraparound. Half of it is the size of backward jump that
	 * counts as a wraparound.
	 */
	public static final long OPUS_OVERFLOW_TIMESTAMP_BOUNDARY_TICK = Math.round(8.94784853125E07);

	/**
	 * Same scheme as correctOverflow for video: with boundary B, a previous value of B − 1,000
	 * followed by 200 is a backward jump of more than B/2, so the count becomes 1 and the method
	 * returns 200 + B. Synchronized because tests and the audio job both read and set the shared
	 * fields.
	 */
	public synchronized long correctOpusTimestampOverflow(long captureTimeMs) {
		
		logger.trace("incoming captureTimeMs:{} lastCaptureTimeMs:{} audioOverflowCount:{} for streamId:{}", captureTimeMs, lastAudioCaptureTimeMs, audioOverflowCount, streamId);
		if (lastAudioCaptureTimeMs - captureTimeMs > (OPUS_OVERFLOW_TIMESTAMP_BOUNDARY_TICK/2)) {
			logger.info("Audio timestamp overflow detected for stream:{} lastCaptureTimeMs:{} currentCaptureTimeMs:{}", streamId, lastAudioCaptureTimeMs, captureTimeMs);
			audioOverflowCount ++;
		}
		lastAudioCaptureTimeMs = captureTimeMs;
		return captureTimeMs + audioOverflowCount * OPUS_OVERFLOW_TIMESTAMP_BOUNDARY_TICK;
	}

	/**
	 * Mirror of initializeVideoPacketTime. Example: video first arrived at wall time 20,000, audio
	 * at 20,250 with a first timestamp of 5,000, which gives firstAudioTimeStampMs 4,750, so that
	 * first packet maps to 250 ms. It runs again after stop, because
	 * shutdownInternalPeerConnection resets firstAudioPacketReceivedTime to 0.
	 */
	public void initializeAudioPacketTimeMS(long timestampMs) {
		if (firstAudioPacketReceivedTime == 0) {
			firstAudioPacketReceivedTime = System.currentTimeMillis();

			firstAudioTimeStampMs = timestampMs;

			//make the absolute value of diff between video and audio time

			long timeOffsetMs = 0;
			if (firstAudioPacketReceivedTime > firstVideoPacketReceivedTime && firstVideoPacketReceivedTime != 0) {
				timeOffsetMs = firstAudioPacketReceivedTime - firstVideoPacketReceivedTime;
			}
			firstAudioTimeStampMs = firstAudioTimeStampMs - timeOffsetMs;
			logger.info("firstAudioPacketReceivedTime:{}ms and firstAudioTimeStampMs:{}ms timeOffsetMs:{} for stream: {}", firstAudioPacketReceivedTime, firstAudioTimeStampMs, timeOffsetMs, streamId);
		}
	}
	/**
	 * Durations reached before the last shutdownInternalPeerConnection. They are added to the
	 * rebased timestamps so that a restored session continues where the previous one stopped
	 * instead of restarting at 0.
	 */
	protected long lastKnownAudioDurationMs = 0;


	protected long lastKnownVideoDurationMs = 0;
	/**
	 * The stereo payload is what onOpusPacket injects for missing 20 ms slots.
	 */
	public static final byte[] SILENT_OPUS_AUDIO_FRAME_STEREO = new byte[] { (byte) 0xFC, (byte) 0xFF, (byte) 0xFE }; //stereo
	public static final byte[] SILENT_OPUS_AUDIO_FRAME_MONO = new byte[] { (byte) 0xF8, (byte) 0xFF, (byte) 0xFE };
	/**
	 * Time in ms of the last frame passed on, whether real or injected. Stop sets it to the
	 * carried audio duration, so gap filling resumes from there.
	 */
	long lastSentAudioFrameTimestampMs = 0;

	private long injectedSilentAudioFrameCount = 0;

	private long audioFrameLogCounter;

	/**
	 * Video wraparound count used by correctOverflow; it is reset on stop.
	 */
	protected int overflowCount = 0;
	/**
	 * Writes the encoded packet to the packet feeder, decodes it to PCM in the 1/48000 base and
	 * passes the result to writeRawAudio. While another call is inside, a second call returns at
	 * once without processing its frame.
	 */
	protected void sendAudioFrame(EncodedAudioFrame encodedAudioFrame) {

		if (writeAudioBufferRunning.compareAndSet(false, true)) {
			try {
				packetFeeder.writeAudioBuffer(encodedAudioFrame.buffer, getAudioStreamIndex(), encodedAudioFrame.timestamp);
				AVFrame decodeAudioFrame = this.opusDecoder.decode(encodedAudioFrame.buffer, encodedAudioFrame.timestamp, AUDIO_SAMPLE_RATE_TIMEBASE);
				if (decodeAudioFrame != null) {
					logger.debug("Audio frame decoded:{} for streamId:{} format:{}", decodeAudioFrame.pts(), streamId, decodeAudioFrame.format());
					
					try {
						writeRawAudio(decodeAudioFrame, encodedAudioFrame.timestampMs);	
					}
					catch(Exception e) {
						logger.error(ExceptionUtils.getStackTrace(e));
					}

				} else {
					logger.warn("Audio cannot be decoded for stream:{}", streamId);
				}
			} catch (Exception e) {
				logger.error(ExceptionUtils.getStackTrace(e));
			} finally {
				writeAudioBufferRunning.compareAndSet(true, false);
			}
		}
	}


	protected AtomicBoolean writeAudioBufferRunning = new AtomicBoolean(false);
	/**
	 * Ordered by the 1/48000 timestamp, so the packet polled first is the earliest even when
	 * packets arrived out of order. It is unbounded; onOpusPacket keeps it below five entries.
	 */
	protected PriorityBlockingQueue<EncodedAudioFrame> audioFrameQueue = new PriorityBlockingQueue<>(10, new Comparator<EncodedAudioFrame>() {
		public int compare(EncodedAudioFrame o1, EncodedAudioFrame o2) {
			return Long.compare(o1.timestamp, o2.timestamp);
		}
	});

	/**
	 * Only logs; the frame is still sent, and lastSentAudioFrameTimestampMs then moves backwards
	 * to it.
	 */
	protected void logIfOutOfOrder(long currentAudioFrameTimestampMs) {
		if (lastSentAudioFrameTimestampMs > currentAudioFrameTimestampMs) {
			logger.warn(
					"Audio frame is received out of order for stream:{} lastFrameTimestamp:{} currentFrameTimestamp:{} timeDiff:{}",
					streamId, lastSentAudioFrameTimestampMs, currentAudioFrameTimestampMs,
					(currentAudioFrameTimestampMs - lastSentAudioFrameTimestampMs));
		}
	}

	/**
	 * Rebuilding the encoders always creates a new Opus decoder as well, so the decoder's life
	 * matches that of the encoders, which shutdownAdaptorsAndMuxers stops together.
	 */
	@Override
	public void buildEncoders(int sourceHeight, boolean encodeVideo) {
		super.buildEncoders(sourceHeight, encodeVideo);
		this.opusDecoder = initOpusDecoder();
	}
	
	@Override
	public void buildOnlyAudioEncoders(boolean encode) {
		super.buildOnlyAudioEncoders(encode);
		this.opusDecoder = initOpusDecoder();
	}

	/**
	 * Set by the encoder builders and stopped and nulled in shutdownAdaptorsAndMuxers.
	 * sendAudioFrame catches the exception when it is used while null.
	 */
	protected OpusDecoder opusDecoder ;

	public void setOpusDecoder(OpusDecoder opusDecoder) {
		this.opusDecoder = opusDecoder;
	}
	public static final int AUDIO_VIDEO_SYNCH_MARGIN_MS = 500;
	private long debugStartFunctionCalledTime;
	private long publishTimeoutTimerId = -1;
	/**
	 * Needs infoListener set. It clears ready and stopped, acknowledges the request on the
	 * signalling context, and arms a timer: if the adaptor is not ready within
	 * WebRTCClientStartTimeoutMs, a publish timeout is reported and the stream stops completely.
	 * stopTimers cancels that timer.
	 */
	public void start() {
		if(infoListener == null) {
			throw new IllegalStateException("Do not start with null infoListener");
		}

		debugStartFunctionCalledTime = System.currentTimeMillis();
		
		ready.set(false);
		isStopped.set(false);

		executeOnSignallingThread(() ->infoListener.requestAccepted(getStreamId()));

		publishTimeoutTimerId = webRTCVertx.setTimer(getAppSettings().getWebRTCClientStartTimeoutMs(), timerId -> {
			publishTimeoutTimerId = -1;
			if (!ready.get()) {
				logger.warn("WebRTC ingest is not started. So publish timeout is firing for stream: {}", streamId);
				infoListener.publishTimeoutError(streamId);
				stop(true);
			}
		});
	}

	/**
	 * Does nothing while a connection exists. It builds one ICE server from the configured or
	 * default STUN URI, with TURN credentials only when they are non-empty, then reuses or creates
	 * the factory and applies the port range, TCP candidate policy, max-bundle, required RTCP mux,
	 * continual gathering and ECDSA keys. Any WebRTCSdpSemantics value other than exactly
	 * "unifiedPlan" selects Plan B. Errors are logged and leave peerConnection null.
	 */
	public void initPeerConnection() {
		try {
			if(peerConnection != null) {
				logger.info("Peerconnection is already initialized, it's not creating a new peer connection for streamId:{}", streamId);
				return;
			}


			MediaConstraints mediaConstraints = new MediaConstraints();
			setSdpMediaConstraints(mediaConstraints);

			List<IceServer> iceServers = new ArrayList<IceServer>();

			if(!getAppSettings().getStunServerURI().isEmpty()) {
				stunServerUri = getAppSettings().getStunServerURI();
			}
			
			IceServer.Builder iceBuilder = IceServer.builder(stunServerUri);
			String turnServerUsername = getAppSettings().getTurnServerUsername();
			if(turnServerUsername != null && !turnServerUsername.isEmpty()) {
				iceBuilder.setUsername(turnServerUsername);
			}
			String turnServerCredential = getAppSettings().getTurnServerCredential();
			if(turnServerCredential != null && !turnServerCredential.isEmpty()) {
				iceBuilder.setPassword(turnServerCredential);
			}

			IceServer iceServer = iceBuilder.createIceServer();

			iceServers.add(iceServer);

			RTCConfiguration rtcConfig = new RTCConfiguration(iceServers);
			rtcConfig.disableIpv6 = getAppSettings().isDisableIPv6Candidates();

			rtcConfig.enableCpuOveruseDetection = false;
			if(peerConnectionFactory == null) {
				peerConnectionFactory = createPeerConnectionFactory();
			}
			rtcConfig.minPort = getAppSettings().getWebRTCPortRangeMin();
			rtcConfig.maxPort = getAppSettings().getWebRTCPortRangeMax();
			rtcConfig.tcpCandidatePolicy = getAppSettings().isWebRTCTcpCandidatesEnabled() ? TcpCandidatePolicy.ENABLED : TcpCandidatePolicy.DISABLED;
			rtcConfig.portAllocatorFlags = getAppSettings().getPortAllocatorFlags();
			rtcConfig.bundlePolicy = BundlePolicy.MAXBUNDLE;
			rtcConfig.rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
			rtcConfig.continualGatheringPolicy = ContinualGatheringPolicy.GATHER_CONTINUALLY;
			rtcConfig.keyType = KeyType.ECDSA;

			if(getAppSettings().getWebRTCSdpSemantics().equals("unifiedPlan")) {
				rtcConfig.sdpSemantics = SdpSemantics.UNIFIED_PLAN;
			}
			else {
				rtcConfig.sdpSemantics = SdpSemantics.PLAN_B;
			}

			peerConnection = peerConnectionFactory.createPeerConnection(rtcConfig, this);
			Logging.enableLogToDebugOutput(webrtcLogLevel);
		}
		catch (Exception e) {
			logger.error(ExceptionUtils.getStackTrace(e));
		}

	}

	@Override
	public void onSignalingChange(SignalingState newState) {
		logger.debug("onSignalingChange new state: {}",
				newState);
	}

	/**
	 * CONNECTED cancels a pending disconnect timer and takes the publisher off the list of streams
	 * to stop. DISCONNECTED starts a single 3-second grace timer, which repeated events do not
	 * restart, and a non-complete stop follows if the connection does not recover. FAILED and
	 * CLOSED stop at once, also non-completely, which leaves room for a session restore.
	 */
	@Override
	public void onIceConnectionChange(IceConnectionState newState) {
		logger.info("onIceConnectionChange {} for streamId: {} hash:{}",
				newState, streamId, this.hashCode());

		if(newState == PeerConnection.IceConnectionState.CONNECTED) {

			if(disconnectTimer != -1) {
				webRTCVertx.cancelTimer(disconnectTimer);
				disconnectTimer = -1;
			}
			//If it switches from disconnected to connected 
			//then it removes from the stop list
			infoListener.getWebsocketHandler().removePublisherToBeStopped(streamId);
		}
		else if(newState == PeerConnection.IceConnectionState.DISCONNECTED) {
			if(disconnectTimer == -1) {
				infoListener.streamingBeingStop(streamId, this);
				disconnectTimer = webRTCVertx.setTimer(3000, timerId -> {
					logger.info("Ice connection disconnect timeout. Running stop unexpectedly for streamId: {} hash:{}", streamId, this.hashCode());
					disconnectTimer = -1;
					stop(false);
				});
			}
		}
		else if (newState == PeerConnection.IceConnectionState.FAILED || newState == PeerConnection.IceConnectionState.CLOSED) {
			stop(false);
		}
	}

	public long getDisconnectTimer() {
		return disconnectTimer;
	}

	@Override
	public void onIceConnectionReceivingChange(boolean receiving) {
		logger.debug("onIceConnectionReceivingChange new state: {}",
				receiving);
	}

	@Override
	public void onIceGatheringChange(IceGatheringState newState) {
		logger.info(" onIceGatheringChange new state: {}",
				newState);
	}

	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	/**
	 * Matches the first dotted group of four numbers, so only IPv4 addresses are ever rewritten.
	 */
	public static final String IPV4_REGEX = "\\b\\d+\\.\\d+\\.\\d+\\.\\d+\\b";

	private long iceGatheringTimeoutTimerId = -1;

	public void setIceGatheringTimeoutId(long timeoutId) {
		this.iceGatheringTimeoutTimerId = timeoutId;
	}

	public void setReplaceCandidateAddressWithServerAddress(boolean replaceCandidateAddressWithServerAddress) {
		this.replaceCandidateAddressWithServerAddress = replaceCandidateAddressWithServerAddress;
	}

	@Override
	public void onIceCandidate(IceCandidate candidate) {
		String sdp = candidate.sdp;
		if (!sdp.contains("127.0.0.1") && !sdp.contains("::1")) {
			IceCandidate candidateTmp = getCandidate(candidate,
					replaceCandidateAddressWithServerAddress, serverAddress, logger);
			logger.info("onIceCandidate: {} stream id: {}",
					candidateTmp, streamId);
			executeOnSignallingThread(() ->infoListener.iceCandidateReceived(candidateTmp, getStreamId(), linkedSessionForSignaling));
		}
		if(iceGatheringTimeoutTimerId == -1) {
			iceGatheringTimeoutTimerId = vertx.setTimer(getAppSettings().getIceGatheringTimeoutMs(), timerId -> {
				logger.info("Ice gathering timeout is fired for stream:{}", streamId);
				executeOnSignallingThread(() -> {
					if (peerConnection != null && peerConnection.getLocalDescription() != null) {
						infoListener.iceGatheringCompleted(peerConnection.getLocalDescription().description);
					} else {
						logger.info("IceGatheringCompleted is not called because peerConnection is null for streamId:{}", streamId); 
					}
				});
				iceGatheringTimeoutTimerId = -1;
			});
		}
	}

	/**
	 * Returns the candidate unchanged unless replacement is on and a server address is set. In
	 * that case a new candidate carries the same sdpMid and line index, with the first IPv4 group
	 * in its SDP replaced by serverAddress.
	 */
	public static IceCandidate getCandidate(IceCandidate candidate,
			boolean replaceCandidateAddressWithServerAddress, String serverAddress, Logger logger) {
		if (replaceCandidateAddressWithServerAddress) {
			if (serverAddress != null && !serverAddress.isEmpty()) {
				String sdp = candidate.sdp.replaceFirst(IPV4_REGEX, serverAddress);
				return new IceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, sdp);
			} else {
				logger.warn(
						"Candidate address should be replaces with Server addr but there is no server address. Set in conf/red5.properties");
			}
		}
		return candidate;
	}

	@Override
	public void onIceCandidatesRemoved(IceCandidate[] candidates) {
		logger.info("onIceCandidatesRemoved: {}",
				candidates);
	}


	/**
	 * Logs every 50th packet, roughly once per second of audio.
	 */
	private void logWaitingForEncoder(long audioFrameLogCounter) {
		if(audioFrameLogCounter % 50 == 0) {
			logger.info("Waiting for encoder to be ready for {} hash:{}", streamId, this.hashCode());
		}
	}

	/**
	 * One parser instance shared by every data channel message, so checkDataChannelMessage
	 * serialises parsing on it.
	 */
	private final JSONParser jsonParser = new JSONParser();
	/**
	 * Pipeline: count the packet, send the audio level, rescale to ms, correct wraparound, set the
	 * origin on first use, rebase and convert back to 1/48000, then queue. Example: 960,000 ticks
	 * gives 20,000 ms; with an origin of 19,000 and nothing carried over this becomes 1,000 ms,
	 * which is 48,000 ticks. Frames are released oldest first once five are queued, which delays
	 * audio by about 100 ms but lets late packets slot back into order. Synchronized, so the queue
	 * and the last-sent time change under one lock.
	 */
	public synchronized void onOpusPacket(ByteBuffer data, long timestamp, int audioLevel, boolean voiceActivity, boolean hasAudioLevel) {

		if (!isStreamingActive()) {
			return;
		}
		
		++audioFrameCount;
		
		sendAudioLevel(audioLevel);
		//here, timestamp is in the time base of 1/48000

		//convert to the timeBase of {1/1000}
		long timestampMs = avutil.av_rescale_q ( timestamp, AUDIO_SAMPLE_RATE_TIMEBASE, TIME_BASE_FOR_MS );

		//apply fix for opus overflow timestamp
		timestampMs = correctOpusTimestampOverflow(timestampMs);
		
		initializeAudioPacketTimeMS(timestampMs);
		
		//input is in millisecond (1/1000)
		long audioTimestampMs = getAudioPacketTimeMs(timestampMs);
		
		//convert it to default audio sample rate which is 1/48000
		long audioTimeStampInAudioTimeBase =  avutil.av_rescale_q(audioTimestampMs, TIME_BASE_FOR_MS, AUDIO_SAMPLE_RATE_TIMEBASE);
		
		// add to the queue to have in correct order
		audioFrameQueue.add(new EncodedAudioFrame(data, audioTimeStampInAudioTimeBase, audioTimestampMs, audioLevel, false));

		// Here we write the audio frames some delay
		// we control the timestamp order of the audio frames here
		// becuase sometimes there may be timestamp orders in webrtc source
		while (audioFrameQueue.size() >= 5)
		{
			// we keep 5 packets queue
			// it's like 100ms delay

			EncodedAudioFrame encodedAudioFrame = audioFrameQueue.poll();

			logIfOutOfOrder(encodedAudioFrame.timestampMs);

			// Gaps are filled only when video is enabled and has started; otherwise audio passes
			// on with its gaps. Each missing 20 ms slot gets a generated frame. Example: last sent
			// 1,000 and next 1,070 inserts frames at 1,020, 1,040 and 1,060 before the real one.
			boolean injectSilentAudioForAVSync = isEnableVideo() && firstVideoPacketReceivedTime > 0;
			while (injectSilentAudioForAVSync && encodedAudioFrame.timestampMs
					- lastSentAudioFrameTimestampMs > 20) {
				/*
				 * send silent audio frames for absent audio frames
				 */

				ByteBuffer buffer = ByteBuffer.allocateDirect(3);

				// A new direct buffer for each injected frame, rewound to 0 so that the feeder and
				// the decoder read all three bytes.
				buffer.position(0).put(SILENT_OPUS_AUDIO_FRAME_STEREO).position(0);

				lastSentAudioFrameTimestampMs += 20;
				injectedSilentAudioFrameCount++;

				//lastSentFrameTimestampMs + OPUS 1 frame size audio time base
				long lastTimeStampAudioTimebase =  avutil.av_rescale_q(lastSentAudioFrameTimestampMs,TIME_BASE_FOR_MS, AUDIO_SAMPLE_RATE_TIMEBASE);

				sendAudioFrame(new EncodedAudioFrame(buffer, lastTimeStampAudioTimebase, lastSentAudioFrameTimestampMs, 127, false));
				logger.debug("Inject silent audio for {}ms. Audio duration:{}ms video duration:{}ms elapsed time:{}ms and injected audio frame count:{} for streamId:{}", lastSentAudioFrameTimestampMs, getAudioDurationMs(), getVideoDurationMs(), System.currentTimeMillis() - firstAudioPacketReceivedTime, injectedSilentAudioFrameCount, streamId);

			}
			sendAudioFrame(encodedAudioFrame);

			// Takes the real frame's time even when it is earlier than an injected one, which is
			// the case logIfOutOfOrder reports.
			lastSentAudioFrameTimestampMs = encodedAudioFrame.timestampMs;

		}
	}

	/**
	 * Attaches the sink to the first video track only and starts a 10 ms periodic timer that
	 * submits encodeVideoRunner as an unordered blocking job. A second call while a runner is
	 * scheduled does nothing, and streams without video tracks start no runner. Timer ticks after
	 * stop return without submitting work.
	 */
	@Override
	public void onAddStream(MediaStream stream) {
		logger.info("onAddStream for streamId {}",
				streamId);

		if (videoEncoderExecutorSchedule != -1) {
			logger.warn("Video encoder is already scheduled for stream: {}", streamId);
			return;
		}
		if (!stream.videoTracks.isEmpty()) {
			videoTrack = stream.videoTracks.get(0);
			if(videoTrack != null) {
				videoTrack.addSink(getVideoSink());
				videoEncoderExecutorSchedule = webRTCVertx.setPeriodic(10, timerId -> {

					if (isStopped.get()) {
						logger.info("Encode video runner is returning because encoder adaptor is stopped for {}",streamId);
						return;
					}			


					webRTCVertx.executeBlocking(() -> {					
						try {
							encodeVideoRunner();
						} catch (Exception e) {
							logger.error(ExceptionUtils.getStackTrace(e));
						}
						
						return null;		
					}, false);
					
				});
			}
		}
	}

	/**
	 * Created lazily once. setVideoSink can supply a different sink before the first call, and
	 * shutdownInternalPeerConnection drops it.
	 */
	public VideoSink getVideoSink() {
		if (videoSink == null) {
			videoSink = new VideoSinkCallback();
		}
		return videoSink;
	}

	@Override
	public void onRemoveStream(MediaStream stream) {
		logger.info("onRemoveStream for stream Id {}",
				streamId);
	}

	/**
	 * With data channels enabled, the channel is kept and this adaptor registers as a publisher
	 * with the router. Incoming messages are handled on the signalling context: text that
	 * checkDataChannelMessage turns into a role event is sent as a control event, and everything
	 * else is relayed as a publisher message. When data channels are disabled, the channel is
	 * closed and disposed immediately.
	 */
	@Override
	public void onDataChannel(DataChannel dataChannel) {
		logger.info("onDataChannel for stream Id {}",
				streamId);
		if(getAppSettings().isDataChannelEnabled()) {
			this.dataChannel = dataChannel;
			getDataChannelRouter().addPublisher(streamId, this);
			dataChannel.registerObserver(new DataChannel.Observer()
			{

				@Override
				public void onStateChange() 
				{
					logger.info("DataChannel State Change to {} for stream Id {}", WebRTCEncoderAdaptor.this.dataChannel.state() ,streamId);	
				}

				@Override
				public void onMessage(Buffer buffer) 
				{
					logger.debug("DataChannel message received stream Id {}", streamId);

					// The bytes are copied on the callback thread, so the job on the signalling
					// context works on its own array.
					byte[] data = new byte[buffer.data.capacity()];
					buffer.data.get(data);
					boolean binary = buffer.binary;

					signallingContext.runOnContext(v -> {
						try {
							ControlEvent controlEvent = checkDataChannelMessage(data, binary);


							if(controlEvent == null) {
								getDataChannelRouter().publisherMessageReceived(streamId, data, binary);
							}
							else {
								getDataChannelRouter().sendControlEventFromPublisher(controlEvent);
							}
						}
						catch (Exception e) 
						{
							logger.error(ExceptionUtils.getStackTrace(e));
						}
					});	
				}

				@Override
				public void onBufferedAmountChange(long previousAmount) 
				{
					logger.debug("DataChannel Buffered Amount has changed from {} for streamId: {}", previousAmount, streamId);

				}	        	

			});
		}		
		else {
			logger.warn("DataChannel is closed because it is not enabled");
			dataChannel.close();
			dataChannel.dispose();
		}
	}

	@Override
	public void onRenegotiationNeeded() {
		logger.info("onRenegotiationNeeded for stream Id {}", streamId);
	}

	@Override
	public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
		logger.info("onAddTrack for streamId {}",
				streamId);
	}

	/**
	 * Safe to call repeatedly because of the -1 check; stop calls it both on its own thread and on
	 * the signalling context.
	 */
	public void cancelShutdownCompletelyTimer() {
		if(shutdownCompletelyTimer != -1) {
			logger.info("Cancelling shutdown completely timer for {}", streamId);
			webRTCVertx.cancelTimer(shutdownCompletelyTimer);
			shutdownCompletelyTimer = -1;
		}
	}

	/**
	 * First rejects an SDP whose listed video codecs are all disabled, reporting a failure and
	 * stopping completely. A new session then runs prepare and marks recording; a restored session
	 * skips prepare because its encoders were kept, becomes ready, consumes the restored flag and
	 * cancels its pending complete shutdown. Finally, on the signalling context, the peer
	 * connection is created, the SDP is applied if its payloads validate, and the 10-second
	 * periodic tasks are scheduled once.
	 */
	public void setRemoteDescription(SessionDescription sdp) 
	{
		try {

			if(sdp != null && !isCodecsCompatible(sdp)) {
				logger.warn("Codecs in SDP and enabled Codecs in settings are incompatible for {}", streamId);
				infoListener.remoteDescriptionFailure(streamId);
				stop(true);
				return;
			}

			remoteDescription = sdp;
			logger.info("before prepare for {} hash: {}",getStreamId(), this.hashCode());
			if(!restored.get()){
				if(prepare()) {
					isRecording.set(true);
					logger.info("after prepare for {} hash:{}",getStreamId(), this.hashCode());
				}
			}
			else {
				logger.info("Session is restored for stream:{} current recording:{}(it should be true) lastKnownVideoDurationMs:{} lastKnownAudioDurationMs:{}", 
						streamId, isRecording.get(), lastKnownVideoDurationMs, lastKnownAudioDurationMs);
				ready.set(true);
				restored.set(false);
				executeOnSignallingThread(() -> {
					cancelShutdownCompletelyTimer();
					infoListener.streamingSessionRestored(getStreamId());
				});
			}


			if (remoteDescription != null) {
				executeOnSignallingThread(() -> {
					if (isStopped.get()) {
						logger.warn("Broadcasting is stopped before it's started for {}",streamId);
						return;
					}
					initPeerConnection();

					if (WebRTCUtils.validateSdpMediaPayloads(sdp.description)) {
						peerConnection.setRemoteDescription(WebRTCEncoderAdaptor.this, sdp);
					}

					if (statTimer == -1) {				
						statTimer = scheduleAtFixedRateOnSignallingThread(this::makePeriodicTasks, 10000);
					}
					else {
						logger.info("Stat timer is already active for streamId:{}", streamId);
					}
				});
			}
			else {
				logger.error("remote description is null for stream:{}", streamId);
			}

		}catch(Exception e) {
			logger.error(ExceptionUtils.getStackTrace(e));
		}
	}

	/**
	 * Plain substring checks. The SDP is compatible if any codec among H264, VP8 and AV1 appears
	 * in it and is enabled, or if none of them appears at all. An SDP listing only VP8 with VP8
	 * disabled gives false; one listing H264 and VP8 with only H264 enabled gives true.
	 */
	public boolean isCodecsCompatible(SessionDescription sdp) {

		return (sdp.description.contains(VideoCodec.H264.toString()) && getAppSettings().isH264Enabled()) ||
				(sdp.description.contains(VideoCodec.VP8.toString()) && getAppSettings().isVp8Enabled()) ||
				(sdp.description.contains(VideoCodec.AV1.toString()) && getAppSettings().isAv1Enabled()) ||
				(!sdp.description.contains(VideoCodec.H264.toString()) && !sdp.description.contains(VideoCodec.VP8.toString()) && !sdp.description.contains(VideoCodec.AV1.toString()));
	}

	/**
	 * Runs every 10 s on the signalling context. The stats request is asynchronous, and its
	 * callback parses the report and then records it, while the no-packet check runs at once
	 * without waiting for the stats.
	 */
	public void makePeriodicTasks(){
		if (isStopped.get()) {
			logger.error("Get stats called after WebRTC Encoder is stopped for streamId:{} client:{} isStopped:{} isNull:{}",
					getStreamId(), this.hashCode(), isStopped.get(), peerConnection == null);
		} else {				
			peerConnection.getStats(report ->
			{
				if (report == null) {
					return;
				}

				getWebRTCPublisherStats(report);

				recordStatsToDB();
				
			});
			
			checkIfPacketsAreBeingReceived();
		}
	}
	
	/**
	 * Compares the wall time since start with the progress of each enabled track. With a 10,000 ms
	 * timeout, 60,000 ms since start and audio at 45,000 ms, the audio lag is 15,000 ms, so an
	 * error is reported and the stream stops completely. Video progress is capped by audio, so
	 * stalled audio can also trip the video condition.
	 */
	public void checkIfPacketsAreBeingReceived() {
		
		if(appSettings.isDropWebRTCIngestIfNoPacketReceived()) {
			long duration = System.currentTimeMillis() - streamingStartTimeMs;
			
			boolean audioNotReceivedForTimeout = enableAudio 
					&& duration - getAudioDurationMs() > appSettings.getWebRTCClientStartTimeoutMs();
					
			boolean videoNotReceivedForTimeout = enableVideo 
					&& (duration - currentVideoDurationMs.get() > appSettings.getWebRTCClientStartTimeoutMs());
			
			if(audioNotReceivedForTimeout || videoNotReceivedForTimeout) {
				logger.info("Packet not received for timeout duration audioNotReceived:{} streamId:{}", 
						audioNotReceivedForTimeout, streamId);
				infoListener.errorOccured(streamId, ErrorCode.NO_PACKET_RECEIVED_FOR_TIMEOUT_DURATION);
				stop(true);
			}
		}
	}
	
    /**
     * Splits on \n only and appends \n after every kept line. A CRLF SDP keeps its \r characters,
     * and the result always ends with a newline.
     */
    public static String removeLineContaining(String text, String substring) {
        StringBuilder sb = new StringBuilder();
        String[] lines = text.split("\n");
        
        for (String line : lines) {
            if (!line.contains(substring)) {
                sb.append(line).append("\n");
            }
        }
        
        return sb.toString();
    }

	/**
	 * Every line that mentions the video orientation extension is removed from the created answer
	 * before it is set locally, so the local description does not carry that extension.
	 */
	@Override
	public void onCreateSuccess(SessionDescription sdpOriginal) 
	{
       	String sdpDescription = removeLineContaining(sdpOriginal.description, "urn:3gpp:video-orientation");
       	SessionDescription sdp = new SessionDescription(sdpOriginal.type, sdpDescription);
       	
		setLocalDescription(sdp);
	}

	/**
	 * On success the listener receives the SDP with type "answer" or "offer" and
	 * localDescriptionSet becomes true; on failure it receives localDescriptionFailure. The call
	 * is posted to the signalling context, so peerConnection is read when the job runs.
	 */
	public void setLocalDescription(SessionDescription sdp) 
	{
		executeOnSignallingThread(() -> peerConnection.setLocalDescription(new SdpObserver() 
		{
			@Override
			public void onCreateSuccess(SessionDescription sdp) {}

			@Override
			public void onSetSuccess() 
			{
				String type;
				if(sdp.type == SessionDescription.Type.ANSWER) {
					type = "answer";
				}
				else {
					type = "offer";
				}
				
				infoListener.localDescriptionSet(sdp.description, type, getStreamId(), null, null);

				
				localDescriptionSet = true;
			}

			@Override
			public void onCreateFailure(String s) {

			}

			@Override
			public void onSetFailure(String s) {
				logger.error("Cannot set local description for {} error: {}", getStreamId(), s);

				infoListener.localDescriptionFailure(getStreamId());
			}

		}, sdp));
	}

	/**
	 * The remote description has been applied. The flag is set immediately, so candidates that
	 * arrive from now on are added directly. On the signalling context, queued candidates are then
	 * added in arrival order and removed even when adding fails, and the answer is created with
	 * this as observer, which leads to onCreateSuccess.
	 */
	@Override
	public void onSetSuccess() {
		logger.debug("onSetSuccess for {}", streamId);

		remoteDescriptionSet = true;
		executeOnSignallingThread(() -> {
			
			logger.info("onSetSuccess signalling thread for {} ice candidate queue size: {}", streamId, iceCandidateQueue.size());

			if(isStopped.get()) {
				logger.warn("onSetSuccess is called after WebRTC Encoder is stopped for {} client:{} isStopped:{} isNull:{}",
						getStreamId(), this.hashCode(), isStopped.get(), peerConnection == null);
				return;
			}

			Iterator<IceCandidate> iterator = iceCandidateQueue.iterator();
			while (iterator.hasNext()) 
			{
				IceCandidate iceCandidate = iterator.next();
				logger.debug("onSetSuccess iceCandidateQueue for {}", streamId);
				if(!peerConnection.addIceCandidate(iceCandidate)) {
					logger.warn("Ice canddidate cannot be added for stream:{} candidate:{}", streamId, iceCandidate);						
				}
				iterator.remove();
			}
			peerConnection.createAnswer(this, getSdpMediaConstraints());
		});
	}

	/**
	 * Set to an empty MediaConstraints in initPeerConnection and used when creating the answer.
	 */
	public MediaConstraints getSdpMediaConstraints() {
		return sdpMediaConstraints;
	}

	public void setSdpMediaConstraints(MediaConstraints sdpMediaConstraints) {
		this.sdpMediaConstraints = sdpMediaConstraints;
	}


	@Override
	public void onCreateFailure(String s) {
		logger.info("onCreateFailure: {} ", s);
	}

	/**
	 * Reached when the remote description cannot be applied; only the listener is told, and the
	 * stream is not stopped here.
	 */
	@Override
	public void onSetFailure(String s) {
		logger.info("onSetFailure: {}", s);
		infoListener.remoteDescriptionFailure(getStreamId());
	}

	/**
	 * Candidates without sdpMid or sdp are rejected at once. Others are handled on the signalling
	 * context: they are added directly once a connection and a remote description exist, and
	 * queued for onSetSuccess otherwise. Direct adds after stop are skipped.
	 */
	public void addIceCandidate(IceCandidate iceCandidate) {
		logger.debug("addIceCandidate: {}", iceCandidate);
		if(iceCandidate.sdpMid != null && iceCandidate.sdp != null) {
			executeOnSignallingThread(() -> {
				
				if(peerConnection != null && remoteDescriptionSet) {
					if(isStopped.get()) {
						logger.warn("addIceCandidate is called after stream is stopped {}", streamId);
						return ;
					}
					peerConnection.addIceCandidate(iceCandidate);
				}
				else {
					iceCandidateQueue.add(iceCandidate);
					if(peerConnection == null) {
						logger.warn("Ice candidate will be added later for stream Id {}. PeerConnection null. Ice candidate:{}", streamId, iceCandidate.sdp);
					}
					else {
						logger.warn("Ice candidate will be added later for stream Id {}. Remote Description not set. Ice candidate:{}", streamId, iceCandidate.sdp);
					}
				}
			});
		}
		else {
			logger.error("It does not add ICE Candidate because sdpMid or sdp are null. Check the values sdpMid:{} ,sdp:{}", iceCandidate.sdpMid, iceCandidate.sdp);
		}
	}

	/**
	 * Guarded by isRecording, so the teardown runs once and a repeated call returns false. It
	 * detaches from the data channel router, stops adaptive HLS, unregisters from the stream
	 * handler, stops every stream adaptor, stops the Opus decoder and frees every pooled AVFrame,
	 * then records the stop time.
	 */
	public synchronized boolean shutdownAdaptorsAndMuxers() {
		if (!isRecording.get()) {
			logger.info("WebRTCEncoderAdaptor recording is already stopped for stream:{} hashcode:{}", streamId, this.hashCode());
			return false;
		}
		logger.info("Shutting down adaptors and muxers for stream:{}", streamId);
		isRecording.set(false);
		if (dataChannelRouter != null) {
			getDataChannelRouter().removePublisher(streamId, this);
		}

		stopAdaptiveHLS();
		getStreamHandler().muxAdaptorRemoved(this);

		for (StreamAdaptor streamAdaptor : streamAdaptorList) {
			streamAdaptor.stop();
		}

		//release the object because it hold a reference
		if(opusDecoder != null) {
			opusDecoder.stop();
			opusDecoder = null;
		}
		for(AVFrame avFrame:availableFrames) {
			avutil.av_frame_unref(avFrame);
			avFrame.close();
		}
		availableFrames.clear();

		streamingStopTimeMs = System.currentTimeMillis();
		return true;
	}


	/**
	 * The first call wins: it sets isStopped and remembers stopCompletely. The peer connection is
	 * always torn down on the signalling context. A complete stop then shuts down adaptors and
	 * notifies; a non-complete stop waits WebRTCClientStartTimeoutMs and shuts down only if the
	 * session has not been restored by then. A later complete stop, arriving while a non-complete
	 * one is pending, cancels that timer and shuts down at once.
	 */
	public void stop(boolean stopCompletely) {		
		
		logger.info("entering stop() for {} stopCompetely:{} hashCode:{}", streamId, stopCompletely, this.hashCode());
		if(isStopped.get()) {
			logger.info("Encoder is already stopped, returning for {}", streamId);
			if(stopCompletely && isStopCompletely != null && !isStopCompletely.get()) {
				logger.info("It's detected that this stop request is stopCompletely:true and previous stop request is stopCompletely:false. So it's stopping immediately now for {}", streamId);
				cancelShutdownCompletelyTimer();
				executeOnSignallingThread(() -> {
					cancelShutdownCompletelyTimer();
					shutdownAdaptorMuxersAndNotify();
				});
			}
			return;
		}
		isStopped.set(true);
		isStopCompletely  = new AtomicBoolean(stopCompletely);
		if(!stopCompletely) {
			// Only non-complete stops send streamingBeingStop here; complete ones lead straight to
			// streamingStopped.
			infoListener.streamingBeingStop(streamId, this);
		}

		executeOnSignallingThread(() -> {

			logger.info("Entering the releasing resources for streamId: {}", streamId);
			shutdownInternalPeerConnection();

			if (stopCompletely) {
				shutdownAdaptorMuxersAndNotify();
			} else {
				shutdownCompletelyTimer = webRTCVertx.setTimer(getAppSettings().getWebRTCClientStartTimeoutMs(), timerId -> {
					executeOnSignallingThread(() -> {
						if (!isRestored()) {
							logger.info("Session is not restored and runnning shutdownAdaptorsAndMuxer and listener for streamId:{} hashcode:{} ", streamId, this.hashCode());
							shutdownAdaptorMuxersAndNotify();
						}
					});
				});
			}
		});
	}
	
	/**
	 * The listener hears streamingStopped under lock whatever shutdownAdaptorsAndMuxers returns.
	 */
	public void shutdownAdaptorMuxersAndNotify() {
		shutdownAdaptorsAndMuxers();
		synchronized(lock) {
			infoListener.streamingStopped(mainTrackId, Arrays.asList(getStreamId()));
		}
	}
	
	public void setStoppedForTest(boolean value) {
		isStopped.set(value);
	}

	/**
	 * Logs average encode times and records final stats, then carries the media durations forward
	 * and resets the timestamp origins, so that a restored session re-aligns on its first packets.
	 * It then disposes the data channel, the connection and the factory, cancels timers, drops the
	 * sink and releases the audio device module. Example: 30,000 ms of audio becomes
	 * lastKnownAudioDurationMs, and the next session's first packet maps to 30,000.
	 */
	public void shutdownInternalPeerConnection() {
		logger.info("shutdownInternalPeerConnection for stream: {} ", streamId);

		try {

			logger.info(
					"Running stop operations in executor for stream: {} Received audio frame: {} Received video frame: {}  Processed video frame: {} audio duration:{}ms video duration:{}ms",
					streamId, audioFrameCount, receivedVideoFrameCount, videoFrameCount, getAudioDurationMs(), getVideoDurationMs());

			if (videoFrameCount > 0) {
				long averageVideoEncoderTime = totalVideoEncoderTime / videoFrameCount;
				logger.info("Total video encode time {}ms, average video encode time {}ms for stream: {}",
						totalVideoEncoderTime, averageVideoEncoderTime, streamId);
			}

			if (audioFrameCount > 0) {
				long averageAudioEncoderTime = totalAudioEncoderTime / audioFrameCount;
				logger.info("Total audio encode time {}ms, average audio encode time {}ms for stream: {} ",
						totalAudioEncoderTime, averageAudioEncoderTime, streamId);
			}

			recordStatsToDB();

			// Must be read before setCurrentAudioTimeStampMs(0) below, which would otherwise carry
			// 0 forward.
			lastKnownAudioDurationMs = getAudioDurationMs();
			firstAudioTimeStampMs = 0;
			firstAudioPacketReceivedTime = 0;
			lastAudioCaptureTimeMs = 0;
			lastSentAudioFrameTimestampMs = lastKnownAudioDurationMs; 
			setCurrentAudioTimeStampMs(0);
			
			// Read before setCurrentVideoDurationMs(0) for the same reason; getVideoTimeMs adds
			// this to every later frame.
			lastKnownVideoDurationMs = getVideoDurationMs();


			logger.info("lastKnownAudioDurationMs:{} lastKnownVideoDurationMs:{} streamId:{}", lastKnownAudioDurationMs, lastKnownVideoDurationMs, streamId);
			

			firstVideoPacketReceivedTime = 0;
			firstVideoTimestampMs = 0;
			lastVideoCaptureTimeMs = 0;

			setCurrentVideoDurationMs(0);
			overflowCount = 0;
			
			if (this.dataChannel != null) {
				this.dataChannel.unregisterObserver();
				this.dataChannel.close();
				this.dataChannel.dispose();
				this.dataChannel = null;
			}
			if (peerConnection != null) {
				peerConnection.dispose();
				peerConnection = null;
			}

			if (peerConnectionFactory != null) {
				peerConnectionFactory.dispose();
				peerConnectionFactory = null;
			}

			stopTimers();
			
			videoSink = null;
			if (adm != null) {
				adm.release();
				adm = null;
				webRtcAudioTrack = null;
			}

			logger.info("leaving stop() for {}", getStreamId());

		} catch (Exception e) {
			logger.error(ExceptionUtils.getStackTrace(e));
		}
	}

	/**
	 * Cancels the video runner, the publish timeout, the ICE gathering timeout (on vertx, where it
	 * was set) and the stats timer, resetting each id to -1. The disconnect and complete-shutdown
	 * timers are handled elsewhere.
	 */
	public void stopTimers() {
		if (videoEncoderExecutorSchedule != -1 ) {
			webRTCVertx.cancelTimer(videoEncoderExecutorSchedule);
			videoEncoderExecutorSchedule = -1;
		}
		
		if (publishTimeoutTimerId != -1) {
			webRTCVertx.cancelTimer(publishTimeoutTimerId);
			publishTimeoutTimerId = -1;
		}
		
		if (iceGatheringTimeoutTimerId != -1) {
			vertx.cancelTimer(iceGatheringTimeoutTimerId);
			iceGatheringTimeoutTimerId = -1;
		}
		
		cancelStatTimer();
	}

	/**
	 * Returns whether Vert.x found and cancelled the timer; the id is reset to -1 either way.
	 */
	public boolean cancelStatTimer() {
		boolean result = false;
		if (statTimer != -1) {
			result = webRTCVertx.cancelTimer(statTimer);
			if(!result) {
				logger.warn("Stats timer is not cancelled for streamId:{} ", streamId);
			}
			statTimer = -1;
		}
		return result;
	}

	public PeerConnectionFactory getPeerConnectionFactory() {
		return peerConnectionFactory;
	}

	public void setPeerConnectionFactory(PeerConnectionFactory peerConnectionFactory) {
		this.peerConnectionFactory = peerConnectionFactory;
	}

	/**
	 * prepare reads enableVideo to choose between audio-only and full encoders, and both flags
	 * steer the timing paths.
	 */
	public void setTrackEnable(boolean enableVideo, boolean enableAudio) {
		this.enableVideo = enableVideo;
		this.enableAudio = enableAudio;
	}

	public void setLinkedSessionForSignaling(String linkedSessionForSignaling) {
		this.linkedSessionForSignaling = linkedSessionForSignaling;
	}

	public void setVideoSink(VideoSink videoSink) {
		this.videoSink = videoSink;
	}	
	public long getDebugStartFunctionCalledTime() {
		return debugStartFunctionCalledTime;
	}
	public void setDebugStartFunctionCalledTime(long debugStartFunctionCalledTime) {
		this.debugStartFunctionCalledTime = debugStartFunctionCalledTime;
	}
	/**
	 * Returns the wall-clock time of the first video frame.
	 */
	public long getFirstPacketReceivedTime() {
		return firstVideoPacketReceivedTime;
	}
	public void setFirstPacketReceivedTime(long firstPacketReceivedTime) {
		this.firstVideoPacketReceivedTime = firstPacketReceivedTime;
	}
	public int getDroppedVideoFrameCount() {
		return droppedVideoFrameCount;
	}
	public int getDroppedAudioFrameCount() {
		return droppedAudioFrameCount;
	}
	public AtomicBoolean getReady() {
		return ready;
	}
	public void setReady(AtomicBoolean ready) {
		this.ready = ready;
	}
	public WebRTCStreamInfoListener getInfoListener() {
		return infoListener;
	}
	public void setInfoListener(WebRTCStreamInfoListener infoListener) {
		this.infoListener = infoListener;
	}

	public void setRtmpEndpointList(List<Endpoint> endPointList) {
		this.rtmpEndpointList = endPointList;
	}

	public VideoTrack getVideoTrack() {
		return videoTrack;
	}

	public long getStreamingStopTimeMs() {
		return streamingStopTimeMs;
	}
	public long getStreamingStartTimeMs() {
		return streamingStartTimeMs;
	}

	public int getFrameRate() {
		return frameRate;
	}

	public void setFrameRate(int frameRate) {
		this.frameRate = frameRate;
	}

	public Queue<IceCandidate> getIceCandidateQueue() {
		return iceCandidateQueue;
	}

	public boolean isRemoteDescriptionSet() {
		return remoteDescriptionSet;
	}

	public void setRemoteDescriptionSetForTest(boolean remoteDescriptionSet) {
		this.remoteDescriptionSet = remoteDescriptionSet;
	}

	public boolean isLocalDescriptionSet() {
		return localDescriptionSet;
	}	

	/**
	 * Runs the command later on signallingContext, so peer connection calls from different threads
	 * pass through that one context. Exceptions are logged and never reach the caller.
	 */
	protected void executeOnSignallingThread(Runnable command) {
		signallingContext.runOnContext(v -> {
			try {
				command.run();
			}
			catch (Exception e) 
			{
				logger.error(ExceptionUtils.getStackTrace(e));
			}	
		});

	}

	/**
	 * The timer lives on webRTCVertx while the work hops onto signallingContext. The returned id
	 * is what cancelStatTimer cancels.
	 */
	public long scheduleAtFixedRateOnSignallingThread(Runnable command, long delay) 
	{
		return webRTCVertx.setPeriodic(delay, timerId -> 
		{
			signallingContext.runOnContext(v -> 
			{
				try {
					command.run();
				}
				catch (Exception e) 
				{
					logger.error(ExceptionUtils.getStackTrace(e));
				}	
			});
		});
	}

	public void setWebRtcAudioTrack(WebRtcAudioTrack webRtcAudioTrack) {
		this.webRtcAudioTrack = webRtcAudioTrack;
	}

	public boolean isStopped() {
		return isStopped.get();
	}

	public void setReadyTimeoutSeconds(int readyTimeoutSeconds) {
		this.readyTimeoutSeconds = readyTimeoutSeconds;
	}
	
	public int getReadyTimeoutSeconds() {
		return readyTimeoutSeconds;
	}

	public WebRTCVideoReceiveStats getVideoReceivedStats() {
		return this.videoReceivedStats;
	}

	public WebRTCAudioReceiveStats getAudioReceivedStats() {
		return audioReceivedStats;
	}

	public PeerConnection getPeerConnection() {
		return peerConnection;
	}

	/**
	 * A no-op for this publisher.
	 */
	@Override
	public void sendControlEvent(ControlEvent controlEvent) {
		//do nothing
	}

	/**
	 * Runs the base behaviour first, then sends on the signalling context if a channel is still
	 * open.
	 */
	@Override
	public void sendMessageViaDataChannel(Buffer buffer) {
		super.sendMessageViaDataChannel(buffer);
		executeOnSignallingThread(() -> {
			if(dataChannel != null) {
				dataChannel.send(buffer);
			}
			else {
				logger.warn("Data channel is null for streamId: {} and mainTrackId:{}. Cannot send message via data channel", streamId, mainTrackId);
			}
		});
	}

	public DataChannelRouter getDataChannelRouter() {
		return dataChannelRouter;
	}

	public void setDataChannelRouter(DataChannelRouter dataChannelRouter) {
		this.dataChannelRouter = dataChannelRouter;
	}

	public SessionDescription getRemoteDescription() {
		return remoteDescription;
	}
	
	public void setPeerConnectionForTest(PeerConnection peerConnection) {
		this.peerConnection = peerConnection;
		
	}
	/**
	 * Also derives signallingContext from this Vert.x instance; a later setSignallingContext
	 * overrides it.
	 */
	public void setWebRTCVertx(Vertx webRTCVertx) {
		this.webRTCVertx = webRTCVertx;
		this.signallingContext = webRTCVertx.getOrCreateContext(); 
	}
	
	public long getVideoEncoderExecutorSchedule() {
		return videoEncoderExecutorSchedule;
	}
	
	public Vertx getWebRTCVertx() {
		return webRTCVertx;
	}

	public Context getSignallingContext() {
		return signallingContext;
	}
	
	public void setSignallingContext(Context ctx) {
		this.signallingContext = ctx;
	}
	
	public boolean isRestored() {
		return restored.get();
	}
	
	public void setRestored(boolean restored) {
		this.restored.set(restored);
	}
	
	/**
	 * Set when a stopped session is resumed. setRemoteDescription consumes and clears it, and the
	 * delayed complete shutdown is skipped while it is true.
	 */
	private AtomicBoolean restored = new AtomicBoolean(false);

	/**
	 * Builds fresh parameters on every call and replaces the inherited channelLayout field as a
	 * side effect.
	 */
	@Override
	public AVCodecParameters getAudioCodecParameters() {
		AVCodecParameters audioCodecParameters = new AVCodecParameters();
		audioCodecParameters.sample_rate(WEBRTC_AUDIO_SAMPLE_RATE);
		audioCodecParameters.codec_id(avcodec.AV_CODEC_ID_OPUS);
		audioCodecParameters.codec_type(avutil.AVMEDIA_TYPE_AUDIO);

		channelLayout = new AVChannelLayout();
		avutil.av_channel_layout_default(channelLayout, 2); 

		audioCodecParameters.ch_layout(channelLayout);
		audioCodecParameters.format(avutil.AV_SAMPLE_FMT_FLTP);
		
		return audioCodecParameters;

	}

	/**
	 * Reports the size of the last frame created, which is 0 before the first one, and copies it
	 * into the inherited width and height.
	 */
	@Override
	public AVCodecParameters getVideoCodecParameters() 
	{
		AVCodecParameters videoCodecParameters = new AVCodecParameters();
		videoCodecParameters.width(rawVideoWidth);
		videoCodecParameters.height(rawVideoHeight);
		videoCodecParameters.format(avutil.AV_PIX_FMT_YUV420P);
		videoCodecParameters.codec_tag(0);
		
		setWidth(rawVideoWidth);
		setHeight(rawVideoHeight);
		
		return videoCodecParameters;
	}


	/**
	 * Cached on the first call, so the frame rate at that moment stays in the time base
	 * afterwards.
	 */
	@Override
	public AVRational getVideoTimeBase() {
		if(videoTimeBase == null) {
			videoTimeBase = new AVRational();
			videoTimeBase.num(1);
			videoTimeBase.den(getFrameRate());
		} 
		return videoTimeBase;
	}

	@Override
	public AVRational getAudioTimeBase() {
		if(audioTimeBase == null) {
			audioTimeBase = new AVRational();
			audioTimeBase.num(1);
			audioTimeBase.den(WEBRTC_AUDIO_SAMPLE_RATE);
		} 
		return audioTimeBase;
	}
	
	/**
	 * Receives every role event that a publisher message produces.
	 */
	private WebRTCClient playerClient;
	
	public void setPlayerClient(WebRTCClient webRTCClient) 
	{
		this.playerClient = webRTCClient;
	}

	/**
	 * Binary messages return null. Text is decoded with the platform default charset and parsed as
	 * JSON, and only an UPDATE_PARTICIPANT_ROLE event naming this stream with a non-blank role
	 * yields a result. The role is stored when a data store exists, and a RoleEvent is sent to
	 * playerClient and returned. Parse errors and other exceptions are logged at info level, and a
	 * message that is not an event returns null, so the caller relays it unchanged.
	 */
	public ControlEvent checkDataChannelMessage(byte[] data, boolean binary) 
	{
		ControlEvent controlEvent = null;
		String jsonString = null;
		try 
		{
			if(binary) {
				// binary messages are not control events
				return controlEvent;
			}
			
			jsonString = new String(data);

			synchronized (jsonParser) {

				JSONObject jsonObject = (JSONObject) jsonParser.parse(jsonString);
				String eventType = (String) jsonObject.get("eventType");
				logger.debug("checkDataChannelMessage: {}", jsonString);
				if ("UPDATE_PARTICIPANT_ROLE".equals(eventType)) 
				{
					String streamIdInMessage = (String) jsonObject.get("streamId");
					String roleInMessage = (String) jsonObject.get("role");

					// a publisher updates only its own role
					if (!StringUtils.isAnyBlank(roleInMessage, streamIdInMessage) && streamIdInMessage.equals(getStreamId())) 
					{
						logger.info("Update participant role for streamId: {} role: {}", streamIdInMessage, roleInMessage);

						if (this.getDataStore() != null) 
						{
							BroadcastUpdate broadcastUpdate = new BroadcastUpdate();
							broadcastUpdate.setRole(roleInMessage);
							this.getDataStore().updateBroadcastFields(streamIdInMessage, broadcastUpdate);
						}

						RoleEvent roleEvent = new RoleEvent(streamIdInMessage);
						roleEvent.setRole(roleInMessage);
						controlEvent = roleEvent;

						playerClient.sendControlEvent(roleEvent);
					}
				}
			}

		} catch (ParseException e) {
			logger.info( " Content that is not parsed: {}. Exception is {}",  jsonString, ExceptionUtils.getMessage(e));
		}
		catch(Exception e) {
			logger.info("Exception {}" , ExceptionUtils.getMessage(e));
		}
		return controlEvent;
	}


	public String getUserAgent() {
		return userAgent;
	}


	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public void setStreamingStartTimeMs(long streamingStartTimeMs) {
		this.streamingStartTimeMs = streamingStartTimeMs;
	}

	public long getStatTimer() {
		return statTimer;
	}

	public void setStatTimer(long statTimer) {
		this.statTimer = statTimer;
	}

	public int getAudioOverflowCount() {
		return audioOverflowCount;
	}

	public long getPreviousCaptureTimeMs() {
		return lastAudioCaptureTimeMs;
	}
	public long getPublishTimeoutTimerId() {
		return publishTimeoutTimerId;
	}
	
	public long getLastKnownAudioDurationMs() {
		return lastKnownAudioDurationMs;
	}
	
	public void setFirstAudioPacketReceivedTime(long firstAudioPacketReceivedTime) {
		this.firstAudioPacketReceivedTime = firstAudioPacketReceivedTime;
	}
	
	public long getFirstAudioPacketReceivedTime() {
		return firstAudioPacketReceivedTime;
	}
	
	public void setLastAudioCaptureTimeMs(long capturetimeMs) {
		this.lastAudioCaptureTimeMs = capturetimeMs;
	}
	
	public long getLastAudioCaptureTimeMs() {
		return this.lastAudioCaptureTimeMs;
	}
	
	public long getLastKnownVideoDurationMs() {
		return lastKnownVideoDurationMs;
	}
	
	public void setLastKnownVideoDurationMs(long lastKnownVideoDurationMs) {
		this.lastKnownVideoDurationMs = lastKnownVideoDurationMs;
	}
	
	public void setLastKnownAudioDurationMs(long lastKnownAudioDurationMs) {
		this.lastKnownAudioDurationMs = lastKnownAudioDurationMs;
	}

	public long getFirstVideoPacketReceivedTime() {
		return firstVideoPacketReceivedTime;
	}

	public void setFirstVideoPacketReceivedTime(long firstVideoPacketReceivedTime) {
		this.firstVideoPacketReceivedTime= firstVideoPacketReceivedTime;
	}
	
	public long getLastVideoCaptureTimeMs() {
		return lastVideoCaptureTimeMs;
	}
	
	public void setLastVideoCaptureTimeMs(long lastVideoCaptureTimeMs) {
		this.lastVideoCaptureTimeMs = lastVideoCaptureTimeMs;
	}
	
	public long getInjectedSilentAudioFrameCount() {
		return injectedSilentAudioFrameCount;
	}
	
	
	protected long firstVideoTimestampMs;
	protected long firstVideoPacketReceivedTime;
	protected long lastVideoCaptureTimeMs = 0;
	
	/**
	 * Passed with the stream id in the streamingStarted and streamingStopped notifications.
	 */
	private String mainTrackId;
	
	public void setMainTrackId(String mainTrackId) {
		this.mainTrackId = mainTrackId;
	}
	
	public String getMainTrackId() {
		return mainTrackId;
	}
}
