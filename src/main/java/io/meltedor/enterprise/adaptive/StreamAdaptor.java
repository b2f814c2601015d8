/*
 * Per-stream work queue that separates producers from encoders. Producers take FFmpeg references
 * to frames and packets, or pass metadata strings, into pooled AVFrame/AVPacket shells and enqueue
 * them. start() schedules a 10 ms Vert.x timer that runs execute() on a blocking worker. execute()
 * drains the queue, dispatches each item by type to the video or audio encoders, and returns the
 * shells to the pools. stop() only raises a flag. The next run drains, cancels the timer, flushes,
 * writes trailers and frees the pools. Video items are dropped once the counted queue reaches
 * maxQueueSize.
 */
package io.meltedor.enterprise.adaptive;

import io.meltedor.enterprise.adaptive.base.AudioEncoder;
import io.meltedor.enterprise.adaptive.base.Encoder;
import io.meltedor.enterprise.adaptive.base.VideoEncoder;
import io.vertx.core.Vertx;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamAdaptor {

	private static final String QUEUE_SIZE_IS_EXCEEDING_SO_DROPPING_FRAME = "Queue size({}) is exceeding {} so dropping frame for stream: {}";
	private static final String STREAM_ADAPTOR_QUEUE_SIZE = "Stream adaptor queue size: {} for stream: {}";

	private static final Logger logger = LoggerFactory.getLogger(StreamAdaptor.class);

	/**
	 * queueSize counts entries alongside frameQueue. It is raised by dropFrame or addMetaData
	 * before each offer and lowered once per poll in execute.
	 */
	ConcurrentLinkedQueue<Frame> frameQueue = new ConcurrentLinkedQueue<>();
	protected AtomicInteger queueSize = new AtomicInteger(0);

	List<VideoEncoder> videoEncoderList = new ArrayList<>();
	List<AudioEncoder> audioEncoderList = new ArrayList<>();

	/**
	 * Guard that lets only one execute() call drain the queue at a time, since timer ticks may
	 * overlap.
	 */
	protected AtomicBoolean isJobRunning = new AtomicBoolean(false);

	/**
	 * Vert.x timer id from start(); set to -1 once cancelled during shutdown.
	 */
	private long scheduledJobId;

	/**
	 * One queued item. Depending on type, it carries either avFrame, packet or data, never more
	 * than one of them.
	 */
	public static class Frame {
		PacketType type;

		AVFrame avFrame;

		AVPacket packet;

		int streamIndex;

		long captureTimeMS;

		String data;

		public Frame(PacketType type, AVFrame frame, int streamIndex, long captureTimeMS) {
			this.type = type;
			this.avFrame = frame;
			this.streamIndex = streamIndex;
			this.captureTimeMS = captureTimeMS;
		}

		public Frame(PacketType type, AVPacket packet, int streamIndex, long captureTimeMS) {
			this.type = type;
			this.packet = packet;
			this.streamIndex = streamIndex;
			this.captureTimeMS = captureTimeMS;
		}

		public Frame(PacketType type, String data, int streamIndex, long captureTimeMS) {
			this.type = type;
			this.data = data;
			this.captureTimeMS = captureTimeMS;
		}
	}

	/**
	 * Volatile because stop() is called from another thread than the worker running execute().
	 */
	private volatile boolean stopRequest = false;

	/**
	 * Last stream indexes seen in execute(); reused when sending flush calls to the encoders.
	 */
	private int videoIndex, audioIndex;

	private boolean recording;

	/**
	 * Pools of unreferenced shells reused by getAVFrame/getAVPacket; nulled by the release methods
	 * at shutdown.
	 */
	ConcurrentLinkedQueue<AVFrame> availableFrames = new ConcurrentLinkedQueue<>();

	ConcurrentLinkedQueue<AVPacket> availablePackets = new ConcurrentLinkedQueue<>();

	/**
	 * Producer call counter; a queue-size line is logged every 1000 calls and the counter
	 * restarts.
	 */
	int logCounter = 0;

	private boolean streamable;

	/**
	 * Milliseconds spent in encoder calls and the counts of frames encoded, used by logStats for
	 * averages.
	 */
	private long totalVideoEncodeTime;
	private long videoPacketCount;
	private long totalAudioEncodeTime;
	private long audioPacketCount;

	/**
	 * Stats on how often and at what interval execute() is entered.
	 */
	private long numberOfThreadEntrance;
	private long lastEnteredTime;
	private long totalThreadEnterInterval;

	private Vertx vertx;
	private String streamId;

	private int maxQueueSize;
	private int droppedFrameCount;

	public enum PacketType {
		VIDEO_FRAME, AUDIO_FRAME, VIDEO_PACKET, META_DATA
	}

	public StreamAdaptor(boolean streamable, Vertx vertx, String streamId, int maxQueueSize) {
		this.streamable = streamable;
		this.vertx = vertx;
		this.streamId = streamId;
		this.maxQueueSize = maxQueueSize;
	}

	public void addVideoEncoder(VideoEncoder videoEncoder) {
		videoEncoderList.add(videoEncoder);
	}

	public void addAudioEncoder(AudioEncoder audioEncoder) {
		audioEncoderList.add(audioEncoder);
	}

	public List<VideoEncoder> getVideoEncoderList() {
		return videoEncoderList;
	}

	public List<AudioEncoder> getAudioEncoderList() {
		return audioEncoderList;
	}

	/*
	 * This is used in encoderAdaptor to add the frame into the frame queue while it
	 * is being converted from java frame to avframe
	 */
	public void addQueue(AVFrame frame, int streamIndex, PacketType streamType, long captureTimeMS) {
		logCounter++;
		if (logCounter % 1000 == 0) {
			logger.info(STREAM_ADAPTOR_QUEUE_SIZE, queueSize.get(), streamId);
			logCounter = 0;
		}
		// av_frame_ref makes dstFrame hold its own reference to the caller's buffers, so the
		// caller may unref its frame afterwards. dropFrame has already counted the entry.
		if (!dropFrame(streamType)) {
			AVFrame dstFrame = getAVFrame();
			avutil.av_frame_ref(dstFrame, frame);

			frameQueue.offer(new Frame(streamType, dstFrame, streamIndex, captureTimeMS));

		}

	}

	/**
	 * Metadata skips dropFrame, so it is never dropped and must count itself.
	 */
	public void addMetaData(String data, long dts) {
		queueSize.incrementAndGet();
		frameQueue.offer(new Frame(PacketType.META_DATA, data, 0, dts));
	}

	public void addPacket2Queue(AVPacket avpacket, int streamIndex, PacketType streamType, long captureTimeMs) {
		logCounter++;
		if (logCounter % 1000 == 0) {
			logger.info(STREAM_ADAPTOR_QUEUE_SIZE, queueSize.get(), streamId);
			logCounter = 0;
		}
		// Same as addQueue, but av_packet_ref references the packet into a pooled AVPacket.
		if (!dropFrame(streamType)) {
			AVPacket pkt = getAVPacket();
			avcodec.av_packet_ref(pkt, avpacket);

			frameQueue.offer(new Frame(streamType, pkt, streamIndex, captureTimeMs));
		}
	}

	/**
	 * Returns true only for video when the queue is full; otherwise it counts the entry. With
	 * maxQueueSize 100 and queueSize 100, a VIDEO_FRAME is dropped, while an AUDIO_FRAME is
	 * accepted and raises queueSize to 101.
	 */
	private boolean dropFrame(PacketType streamType) {
		if (queueSize.get() >= maxQueueSize
				&& (streamType == PacketType.VIDEO_PACKET || streamType == PacketType.VIDEO_FRAME)) {
			logger.info(QUEUE_SIZE_IS_EXCEEDING_SO_DROPPING_FRAME, queueSize.get(), maxQueueSize, streamId);
			droppedFrameCount++;
			return true;
		} else {
			queueSize.incrementAndGet();
		}

		return false;

	}

	public int getEncodingQueueSize() {
		return queueSize.get();
	}

	/**
	 * executeBlocking with ordered=false allows concurrent worker runs, which isJobRunning
	 * serializes. Exceptions are logged so later ticks still fire. recording=true enables the
	 * shutdown branch in execute().
	 */
	public void start() {
		scheduledJobId = vertx.setPeriodic(10, id -> {
			vertx.executeBlocking(() -> {
				try {
					execute();
				}catch (Exception e) {
					logger.error(ExceptionUtils.getStackTrace(e));
				}
				return null;
			}, false);

		});

		logger.info("Stream adaptor scheduled job id {} stream adaptor:{} for stream:{}", 
				scheduledJobId, this.hashCode(), streamId);

		recording = true;
	}

	/**
	 * Teardown happens later on the worker, in the first execute() run that has emptied the queue.
	 */
	public void stop() {

		stopRequest = true;

	}

	/**
	 * Interval stats are updated even when the guard is busy; entries at 1000 and 1012 ms add 12.
	 */
	public void execute() {
		numberOfThreadEntrance++;
		long now = System.currentTimeMillis();

		totalThreadEnterInterval += lastEnteredTime != 0 ? now - lastEnteredTime : 0;
		lastEnteredTime = now;

		Frame frame = null;
		// If another run holds the guard, this tick does nothing; that run or a later tick drains
		// the queue.
		if (isJobRunning.compareAndSet(false, true)) {

			try {

				// The loop keeps draining items that producers add while it runs.
				while (!frameQueue.isEmpty()) {
					frame = frameQueue.poll();
					queueSize.decrementAndGet();
					if (frame != null) {
						// A failure on one item is logged, and its frame or packet is still
						// pooled, so the loop goes on. Metadata items hold neither.
						try {
							if ((frame.type == PacketType.VIDEO_FRAME)) {
								videoIndex = frame.streamIndex;

								long refTime = System.currentTimeMillis();

								write2VideoEncoders(frame);

								videoPacketCount++;
								totalVideoEncodeTime += (System.currentTimeMillis() - refTime);

								// The frame is unreferenced and pooled right after all video
								// encoders return.
								addFrame2Pool(frame);
								
							} else if ((frame.type == PacketType.AUDIO_FRAME)) {
								audioIndex = frame.streamIndex;

								long refTime = System.currentTimeMillis();

								write2AudioEncoders(frame);

								audioPacketCount++;
								totalAudioEncodeTime += (System.currentTimeMillis() - refTime);

								addFrame2Pool(frame);
								
							} else if ((frame.type == PacketType.VIDEO_PACKET)) {
								videoIndex = frame.streamIndex;
								write2VideoEncoderBuffer(frame);

								addPacket2Pool(frame);

							} else if ((frame.type == PacketType.META_DATA)) {
								// Metadata goes to every audio encoder when any exist, otherwise
								// to every video encoder, never to both.
								if (getAudioEncoderList().size() > 0) {
									List<AudioEncoder> encoderList = getAudioEncoderList();
									for (AudioEncoder audioEncoder : encoderList) {
										audioEncoder.writeMetaData(frame.data, frame.captureTimeMS);
									}
								} else if (getVideoEncoderList().size() > 0) {
									List<VideoEncoder> encoderList = getVideoEncoderList();
									for (VideoEncoder videoEncoder : encoderList) {
										videoEncoder.writeMetaData(frame.data, frame.captureTimeMS);
									}
								} else {
									logger.warn("No encoder is available to write meta data for stream: {}", streamId);
								}
							}
						} catch (Exception e) {
							logger.error(ExceptionUtils.getStackTrace(e));
							if (frame.avFrame != null) {
								addFrame2Pool(frame);
							}
							else if (frame.packet != null) {
								addPacket2Pool(frame);
							}
						}
					}
				}

				// Shutdown order: cancel the timer, flush video then audio, write trailers after
				// flushing, then free the pools. recording=false keeps this from running twice.
				if (stopRequest) {
					if (recording) {
						logger.info("Recording set to false in streamadaptor: {} for stream: {} stopping scheduler job id: {}", this.hashCode(), streamId, scheduledJobId);
						vertx.cancelTimer(scheduledJobId);
						scheduledJobId = -1;
						long refTime = System.currentTimeMillis();

						flushVideoEncoders();

						totalVideoEncodeTime += (System.currentTimeMillis() - refTime);

						refTime = System.currentTimeMillis();

						flushAudioEncoders();

						totalAudioEncodeTime += (System.currentTimeMillis() - refTime);

						writeEncodeTrailers();
						releaseFrames();
						releasePackets();
						recording = false;
						logStats();
						logger.info("Leaving streamadaptor: {} for stream: {}", this.hashCode(), streamId);
						
					}

				}
			} catch (Exception e) {

				logger.error(ExceptionUtils.getStackTrace(e));
			} finally {

				// Releases the guard even after an exception, so later ticks can drain.
				isJobRunning.compareAndSet(true, false);
			}

		}
	}

	/**
	 * Each encoder gets its own direct buffer copied from the packet payload; position(0) resets
	 * the pointer before the copy.
	 */
	private void write2VideoEncoderBuffer(Frame frame) {
		for (VideoEncoder videoEncoder : videoEncoderList) {
			frame.packet.position(0);
			byte[] data = new byte[frame.packet.size()];
			frame.packet.data().get(data);

			ByteBuffer byteBuffer = ByteBuffer.allocateDirect(data.length);
			byteBuffer.put(data);

			// Flags 5 & AV_PKT_FLAG_KEY (1) gives 1, which equals the flag, so the packet is
			// treated as a keyframe.
			int keyFrame = frame.packet.flags() & avcodec.AV_PKT_FLAG_KEY;

			videoEncoder.writeVideoBuffer(byteBuffer, frame.packet.dts(), 0, frame.streamIndex, keyFrame == avcodec.AV_PKT_FLAG_KEY, 0,
					frame.packet.pts());
		}
	}

	/**
	 * An exception from one encoder skips the rest for this frame; execute() catches it.
	 */
	public void write2AudioEncoders(Frame frame) throws Exception {
		for (AudioEncoder audioEncoder : audioEncoderList) {
			audioEncoder.writeFrame(frame.avFrame, frame.streamIndex, frame.captureTimeMS);
		}
	}

	public void write2VideoEncoders(Frame frame) throws Exception {
		for (VideoEncoder videoEncoder : videoEncoderList) {
			videoEncoder.writeFrame(frame.avFrame, frame.streamIndex, frame.captureTimeMS);
		}
	}

	/**
	 * Unref releases the payload reference; only the empty shell goes back to the pool.
	 */
	private void addPacket2Pool(Frame frame) {
		avcodec.av_packet_unref(frame.packet);
		availablePackets.offer(frame.packet);
	}

	public void addFrame2Pool(Frame frame) {
		avutil.av_frame_unref(frame.avFrame);
		availableFrames.offer(frame.avFrame);
	}

	/**
	 * Passing null asks the encoder to drain; it repeats while writeFrame returns true. Each
	 * encoder's errors are caught, so the others still flush.
	 */
	public void flushAudioEncoders() {
		for (AudioEncoder encoder : audioEncoderList) {
			try {
				while (encoder.writeFrame(null, audioIndex, System.currentTimeMillis())) {
				}
				logger.info("Flushing audio encoder:{} for stream adaptor:{} stream id:{}", encoder.getCodecName(),
						this.hashCode(), streamId);
			} catch (Exception e) {
				logger.error(ExceptionUtils.getStackTrace(e));
			}
		}
	}

	public void flushVideoEncoders() {
		for (VideoEncoder encoder : videoEncoderList) {
			try {
				while (encoder.writeFrame(null, videoIndex, System.currentTimeMillis())) {
				}
				logger.info("Flushing video encoder:{} for stream adaptor:{} stream id:{}", encoder.getCodecName(),
						this.hashCode(), streamId);
			} catch (Exception e) {
				logger.error(ExceptionUtils.getStackTrace(e));
			}
		}

	}

	/**
	 * Integer averages, so 500 ms over 100 video packets logs 5. The encode line needs both counts
	 * to be non-zero.
	 */
	public void logStats() {
         	
		if (videoPacketCount > 0 && audioPacketCount > 0) {

			long averageVideoEncodeTime = totalVideoEncodeTime / videoPacketCount;
			long averageAudioEncodeTime = totalAudioEncodeTime / audioPacketCount;

			logger.info(
					"Average video encode time {}ms video packet count: {} Average audio encode time {}ms audio packet count: {} for stream: {}",
					averageVideoEncodeTime, videoPacketCount, averageAudioEncodeTime, audioPacketCount, streamId);
		}
		
		if(numberOfThreadEntrance > 0) {
			long averageThreadEntranceIntervalTime = totalThreadEnterInterval / numberOfThreadEntrance;
			logger.info("Average thread entrance interval {}ms for stream: {}", averageThreadEntranceIntervalTime,
					streamId);
			
		}
	}

	/**
	 * Nulls the pool, so this must run only after the last pool use, as in execute()'s shutdown
	 * branch.
	 */
	public void releaseFrames() {
		for (AVFrame avFrame : availableFrames) {
			avutil.av_frame_unref(avFrame);
			avFrame.close();
		}
		availableFrames = null;

	}

	public void releasePackets() {
		for (AVPacket pkt : availablePackets) {
			avcodec.av_packet_unref(pkt);
			pkt.close();
		}
		availablePackets = null;

	}

	public void writeEncodeTrailers() {
		for (Encoder encoder : videoEncoderList) {
			encoder.writeTrailer();
		}
		for (Encoder encoder : audioEncoderList) {
			encoder.writeTrailer();
		}
	}

	public boolean isRecording() {
		return recording;
	}

	/**
	 * Reuses a pooled shell when one exists, otherwise allocates a new AVFrame.
	 */
	public AVFrame getAVFrame() {
		AVFrame frame = availableFrames.poll();
		if (frame == null) {
			frame = new AVFrame();
		}
		return frame;
	}

	private AVPacket getAVPacket() {
		AVPacket pkt = availablePackets.poll();
		if (pkt == null) {
			pkt = new AVPacket();
		}

		return pkt;

	}

	public boolean isStreamable() {
		return streamable;
	}

	public void setStreamable(boolean streamable) {
		this.streamable = streamable;
	}

	/**
	 * Returns the live counter, so changes made through it affect drop decisions.
	 */
	public AtomicInteger getQueueSize() {
		return queueSize;
	}

	public int getDroppedFrameCount() {
		return droppedFrameCount;
	}

}
