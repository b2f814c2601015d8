/*
 * Turns one SRT connection's queued MPEG-TS messages into decoded frames for the encoder adaptor.
 * The receiving side calls add to queue messages and start to begin; every setter that run needs
 * (stream id, scope, Vert.x) must be called before start. run works on its own daemon thread,
 * where FFmpeg pulls bytes through the shared READ_PACKET callback, which finds this stream by the
 * address of its opaque pointer in readingStreams. stop only raises a flag; the read loop and the
 * decode loop both see it, and the finally block in run frees everything and reports the socket to
 * the listener.
 */
package io.meltedor.enterprise.srt;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avformat.*;
import static org.bytedeco.ffmpeg.global.avutil.*;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVIOContext;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.avformat.Read_packet_Pointer_BytePointer_int;
import org.bytedeco.ffmpeg.avformat.Seek_Pointer_long_int;
import org.bytedeco.ffmpeg.avformat.Write_packet_Pointer_BytePointer_int;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.PointerPointer;
import org.red5.server.api.scope.IScope;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import io.meltedor.EncoderSettings;
import io.meltedor.MelteDorApplicationAdapter;
import io.meltedor.datastore.db.DataStore;
import io.meltedor.datastore.db.types.Broadcast;
import io.meltedor.enterprise.adaptive.DecodedStreamsEncoderAdaptor;
import io.meltedor.enterprise.adaptive.StreamAdaptor;
import io.meltedor.webrtc.api.IWebRTCAdaptor;
import io.vertx.core.Vertx;

/**
 * One SRT publisher. The MPEG-TS bytes SRTAdaptor receives are demuxed with FFmpeg (a custom AVIOContext reads them
 * from a queue) and decoded; a DecodedStreamsEncoderAdaptor encodes the frames into the renditions whose WebRTC
 * muxers the WebRTC adaptor serves to players. The broadcast is broadcasting while it runs and finished after.
 */
public class SRTStream {

	private static Logger logger = LoggerFactory.getLogger(SRTStream.class);

	public static final String PUBLISH_TYPE = "SRT";
	public static final String BROADCAST_STATUS_FINISHED = "finished";

	/** SRT messages waiting to be demuxed (1316 bytes each) */
	private static final int QUEUE_CAPACITY = 2000;
	/**
	 * Size of the AVIO buffer, so FFmpeg asks read for at most this many bytes per call.
	 */
	private static final int IO_BUFFER_SIZE = 32768;
	/** the source's own rendition, made beside those the broadcast or the application names */
	private static final int DEFAULT_VIDEO_BITRATE = 1500000;
	private static final int DEFAULT_AUDIO_BITRATE = 64000;
	/**
	 * Time base of formatContext.start_time and of the intermediate timestamps in decode.
	 */
	private static final AVRational MICROSECONDS = av_make_q(1, AV_TIME_BASE);

	public interface IStatusListener {
		void streamStopped(int socket);
	}

	/** the streams whose demuxer reads now, by the address of their AVIOContext's opaque */
	private static final Map<Long, SRTStream> readingStreams = new ConcurrentHashMap<>();

	/** one callback for every stream: FFmpeg's read callbacks are few */
	private static final Read_packet_Pointer_BytePointer_int READ_PACKET = new Read_packet_Pointer_BytePointer_int() {
		@Override
		public int call(Pointer opaque, BytePointer buffer, int size) {
			// A stream that has left the map, or was never added, reads as end of file.
			SRTStream stream = readingStreams.get(opaque.address());
			return stream == null ? AVERROR_EOF : stream.read(buffer, size);
		}
	};

	private final int socket;
	private final IStatusListener statusListener;
	/**
	 * Capacity bounds the backlog to about 2.6 MB; once it is full, add refuses data instead of
	 * blocking the network side.
	 */
	private final BlockingQueue<byte[]> queue = new LinkedBlockingQueue<>(QUEUE_CAPACITY);
	private final AtomicBoolean stopRequested = new AtomicBoolean(false);
	/**
	 * The message being copied out and how far it has been read; only read touches them, on the
	 * demux thread.
	 */
	private byte[] current;
	private int currentOffset;

	private Vertx vertx;
	private String streamId;
	private String mainTrackId;
	private IScope scope;
	private String subscriberId;
	private Map<String, String> queryParams;
	private DecodedStreamsEncoderAdaptor encoderAdaptor;

	public SRTStream(int socket, IStatusListener statusListener) {
		this.socket = socket;
		this.statusListener = statusListener;
	}

	/**
	 * The application adapter is the scope's "web.handler" bean.
	 */
	public static MelteDorApplicationAdapter getAppInstance(IScope scope) {
		return (MelteDorApplicationAdapter) scope.getContext().getBean("web.handler");
	}

	/**
	 * @return false if the stream takes no more data: it is stopped or its queue is full
	 */
	public boolean add(byte[] data) {
		// offer never blocks; data added after stop is refused.
		return !stopRequested.get() && queue.offer(data);
	}

	public void start() {
		// The name uses streamId, so setStreamId must come before start.
		Thread thread = new Thread(this::run, "SRT-" + streamId);
		thread.setDaemon(true);
		thread.start();
	}

	/** Ends the stream: the demuxer reads the end, the outputs are closed and the listener is told */
	public void stop() {
		stopRequested.set(true);
	}

	/** FFmpeg's read callback: the next bytes from the queue, waiting for them until the stream stops */
	int read(BytePointer buffer, int size) {
		try {
			// Polling with a 100 ms timeout lets a stop end the wait within about that time even
			// when no data arrives.
			while (current == null || currentOffset == current.length) {
				if (stopRequested.get()) {
					return AVERROR_EOF;
				}
				// A poll that times out leaves current null, so the loop keeps waiting.
				current = queue.poll(100, TimeUnit.MILLISECONDS);
				currentOffset = 0;
			}
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return AVERROR_EOF;
		}
		// A call never spans two messages: with size 32768 and a fresh 1316-byte message, it
		// returns 1316 and the next call takes the next message.
		int length = Math.min(size, current.length - currentOffset);
		buffer.position(0).put(current, currentOffset, length);
		currentOffset += length;
		return length;
	}

	private void run() {
		// The one-int allocation is there for its unique native address, which is the key
		// READ_PACKET uses to find this stream.
		IntPointer opaque = new IntPointer(1);
		readingStreams.put(opaque.address(), this);
		AVFormatContext formatContext = avformat_alloc_context();
		AVCodecContext[] decoders = new AVCodecContext[0];
		boolean broadcasting = false;
		BytePointer ioBuffer = new BytePointer(av_malloc(IO_BUFFER_SIZE)).capacity(IO_BUFFER_SIZE);
		// Write flag 0 and no seek callback make the context read-only and forward-only, as a live
		// queue requires.
		AVIOContext ioContext = avio_alloc_context(ioBuffer, IO_BUFFER_SIZE, 0, opaque, READ_PACKET,
				(Write_packet_Pointer_BytePointer_int) null, (Seek_Pointer_long_int) null);
		try {
			formatContext.pb(ioContext);
			// No URL is given because the bytes come through the custom pb; the format is forced
			// to MPEG-TS rather than probed.
			int ret = avformat_open_input(formatContext, (String) null, av_find_input_format("mpegts"), null);
			// ret keeps the code of whichever step failed, so errorText reports that step.
			if (ret < 0 || (ret = avformat_find_stream_info(formatContext, (PointerPointer<?>) null)) < 0) {
				logger.error("SRT stream:{} is not MPEG-TS that can be read: {}", streamId, errorText(ret));
				// close() closes the opened input; a failed open has freed the context and set it to NULL already
				return;
			}
			decoders = openDecoders(formatContext);
			// openDecoders sets encoderAdaptor only when a video or audio decoder opened.
			if (encoderAdaptor == null) {
				logger.error("SRT stream:{} has no audio or video that can be decoded", streamId);
				return;
			}
			encoderAdaptor.prepare();
			getAppInstance(scope).muxAdaptorAdded(encoderAdaptor);
			// Remembered so that close writes the finished status only if the broadcasting status
			// was written.
			broadcasting = setStatus(MelteDorApplicationAdapter.BROADCAST_STATUS_BROADCASTING);
			logger.info("SRT stream:{} is broadcasting in {}", streamId, scope.getName());
			decode(formatContext, decoders);
		}
		catch (Exception e) {
			logger.error(ExceptionUtils.getStackTrace(e));
		}
		finally {
			readingStreams.remove(opaque.address());
			close(formatContext, ioContext, decoders, broadcasting);
			// Runs on every path, including the early returns, after all native resources are
			// freed.
			statusListener.streamStopped(socket);
		}
	}

	/**
	 * Opens a decoder for the first video and the first audio stream and the encoder adaptor for them
	 * @return the decoders by stream index
	 */
	private AVCodecContext[] openDecoders(AVFormatContext formatContext) {
		AVCodecContext[] decoders = new AVCodecContext[formatContext.nb_streams()];
		DecodedStreamsEncoderAdaptor adaptor = new DecodedStreamsEncoderAdaptor(null);
		boolean video = false;
		boolean audio = false;
		for (int i = 0; i < formatContext.nb_streams(); i++) {
			AVStream stream = formatContext.streams(i);
			int type = stream.codecpar().codec_type();
			// Skips streams that are neither video nor audio, and any stream whose kind already
			// has a decoder; a kind whose decoder failed to open stays open for the next stream of
			// that kind.
			if ((type != AVMEDIA_TYPE_VIDEO || video) && (type != AVMEDIA_TYPE_AUDIO || audio)) {
				continue;
			}
			AVCodecContext decoder = avcodec_alloc_context3(avcodec_find_decoder(stream.codecpar().codec_id()));
			if (decoder == null || avcodec_parameters_to_context(decoder, stream.codecpar()) < 0
					|| avcodec_open2(decoder, decoder.codec(), (PointerPointer<?>) null) < 0) {
				logger.warn("No decoder for stream {} ({}) of SRT stream:{}", i, avcodec_get_name(stream.codecpar().codec_id()).getString(), streamId);
				avcodec_free_context(decoder);
				continue;
			}
			decoder.pkt_timebase(stream.time_base());
			// Stream indexes without a decoder stay null and their packets are dropped in decode.
			decoders[i] = decoder;
			if (type == AVMEDIA_TYPE_VIDEO) {
				video = true;
				adaptor.setEnableVideo(true);
				adaptor.setVideoStreamIndex(i);
				adaptor.setVideoCodecParameter(stream.codecpar());
			}
			else {
				audio = true;
				adaptor.setEnableAudio(true);
				adaptor.setAudioStreamIndex(i);
				adaptor.setAudioCodecParameter(stream.codecpar());
			}
		}
		if (video || audio) {
			MelteDorApplicationAdapter app = getAppInstance(scope);
			adaptor.setVertx(vertx);
			adaptor.setDataStore(app.getDataStore());
			adaptor.setWebRTCAdaptor((IWebRTCAdaptor) app.getContext().getBean("webrtc.adaptor"));
			adaptor.setPrepareEncodersOnly(true);
			adaptor.init(scope, streamId, false);
			// Audio-only input uses height 0.
			int height = video ? adaptor.getVideoCodecParameters().height() : 0;
			// If no configured rendition matches the source height, one at that height with the
			// default bitrates is put first; for a 720-pixel source with 480 and 360 renditions, a
			// 720 rendition is added at index 0.
			if (adaptor.getEncoderSettingsList().stream().noneMatch(settings -> settings.getHeight() == height)) {
				adaptor.getEncoderSettingsList().add(0, new EncoderSettings(height, DEFAULT_VIDEO_BITRATE, DEFAULT_AUDIO_BITRATE, true));
			}
			encoderAdaptor = adaptor;
		}
		return decoders;
	}

	/** Reads and decodes until the end, handing each frame to the encoder adaptor */
	private void decode(AVFormatContext formatContext, AVCodecContext[] decoders) {
		AVPacket packet = av_packet_alloc();
		AVFrame frame = av_frame_alloc();
		// start_time is in microseconds; a source without one starts at 0.
		long startTime = formatContext.start_time() != AV_NOPTS_VALUE ? formatContext.start_time() : 0;
		long lastVideoPts = -1;
		while (!stopRequested.get() && av_read_frame(formatContext, packet) >= 0) {
			int index = packet.stream_index();
			// A stream that appeared after openDecoders has an index past the array and is
			// dropped.
			AVCodecContext decoder = index < decoders.length ? decoders[index] : null;
			if (decoder != null && avcodec_send_packet(decoder, packet) >= 0) {
				AVRational timebase = formatContext.streams(index).time_base();
				while (avcodec_receive_frame(decoder, frame) >= 0) {
					// Example: time base 1/90000, best-effort timestamp 900000 and start 1000000
					// µs give 10000000 − 1000000 = 9000000 µs.
					long pts = av_rescale_q(frame.best_effort_timestamp(), timebase, MICROSECONDS) - startTime;
					if (decoder.codec_type() == AVMEDIA_TYPE_VIDEO) {
						// With an encoder time base of 1/1000, 9000000 µs becomes pts 9000.
						frame.pts(av_rescale_q(pts, MICROSECONDS, encoderAdaptor.getVideoEncoderTimebase()));
						// frames that do not advance the timestamp are dropped
						if (frame.pts() > lastVideoPts) {
							lastVideoPts = frame.pts();
							encoderAdaptor.addFrame2StreamAdaptors(System.currentTimeMillis(), frame, index, StreamAdaptor.PacketType.VIDEO_FRAME);
						}
					}
					else {
						// Audio is timed in samples: at 48000 Hz, 9000000 µs becomes pts 432000.
						frame.time_base(av_make_q(1, frame.sample_rate()));
						frame.pts(av_rescale_q(pts, MICROSECONDS, frame.time_base()));
						encoderAdaptor.addFrame2StreamAdaptors(System.currentTimeMillis(), frame, index, StreamAdaptor.PacketType.AUDIO_FRAME);
					}
					// The same frame is reused for every receive, so its buffers are released each
					// time.
					av_frame_unref(frame);
				}
			}
			// Unreferenced on every loop, whether or not the packet was decoded.
			av_packet_unref(packet);
		}
		av_frame_free(frame);
		av_packet_free(packet);
		logger.info("SRT stream:{} ended", streamId);
	}

	private void close(AVFormatContext formatContext, AVIOContext ioContext, AVCodecContext[] decoders, boolean broadcasting) {
		// The adaptor is finished and unregistered only when isRecording reports true.
		if (encoderAdaptor != null && encoderAdaptor.isRecording()) {
			encoderAdaptor.writeTrailer();
			encoderAdaptor.closeResources();
			getAppInstance(scope).muxAdaptorRemoved(encoderAdaptor);
		}
		if (broadcasting) {
			setStatus(BROADCAST_STATUS_FINISHED);
		}
		for (AVCodecContext decoder : decoders) {
			if (decoder != null) {
				avcodec_free_context(decoder);
			}
		}
		if (formatContext != null) {
			avformat_close_input(formatContext);
		}
		// the demuxer may have put another buffer in the context
		av_free(ioContext.buffer());
		avio_context_free(ioContext);
		// Drops messages still queued; add refuses new ones because the stop flag or the end of
		// the read has been reached.
		queue.clear();
	}

	/** Writes the status of the broadcast, which is saved first if it is not in the data store */
	private boolean setStatus(String status) {
		MelteDorApplicationAdapter app = getAppInstance(scope);
		DataStore dataStore = app.getDataStore();
		Broadcast broadcast = dataStore.get(streamId);
		if (broadcast == null) {
			broadcast = MelteDorApplicationAdapter.saveUndefinedBroadcast(streamId, null, app, status, System.currentTimeMillis(),
					PUBLISH_TYPE, mainTrackId, null, "default");
			return broadcast != null;
		}
		app.updateBroadcastStatus(streamId, System.currentTimeMillis(), PUBLISH_TYPE, broadcast,
				app.getFreshBroadcastUpdateForStatus(PUBLISH_TYPE, status), status);
		return true;
	}

	private static String errorText(int error) {
		// The buffer size is FFmpeg's maximum error text length, so av_strerror never truncates.
		BytePointer text = new BytePointer(AV_ERROR_MAX_STRING_SIZE);
		av_strerror(error, text, text.capacity());
		return text.getString();
	}

	public String getStreamId() {
		return streamId;
	}

	public void setStreamId(String streamId) {
		this.streamId = streamId;
	}

	public IScope getScope() {
		return scope;
	}

	public void setScope(IScope scope) {
		this.scope = scope;
	}

	public String getSubscriberId() {
		return subscriberId;
	}

	public void setSubscriberId(String subscriberId) {
		this.subscriberId = subscriberId;
	}

	public void setVertx(Vertx vertx) {
		this.vertx = vertx;
	}

	public void setMainTrackId(String mainTrackId) {
		this.mainTrackId = mainTrackId;
	}

	public void setQueryParams(Map<String, String> queryParams) {
		this.queryParams = queryParams;
	}
}
