/*
 * Wraps an FFmpeg output context for one output. Streams are added under the caller's stream
 * indexes and open nothing. prepareIO opens the IO and writes the header. Packets are written only
 * after that, and are rescaled from their input time base to the output stream's. writeTrailer
 * finishes the output and frees the context. After close, the streams must be added again before
 * another prepareIO.
 */
package io.meltedor.muxer;

import io.vertx.core.Vertx;

import java.util.HashMap;
import java.util.Map;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVIOContext;
import org.bytedeco.ffmpeg.avformat.AVIOInterruptCB;
import org.bytedeco.ffmpeg.avformat.AVOutputFormat;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avformat;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacpp.Pointer;

/**
 * Writes the encoded streams with an FFmpeg output format (mp4, webm, hls, dash, flv...) to the stream's file
 * or, in subclasses, to a URL. Streams are added first; prepareIO opens the output and writes the header.
 */
public class FFmpegMuxer extends Muxer {

	private AVFormatContext outputContext;
	/**
	 * Keyed by the caller's stream index. The output stream's own index can differ, so each packet
	 * is renumbered on write.
	 */
	private final Map<Integer, AVStream> outputStreams = new HashMap<>();
	/**
	 * Used for packets that arrive without a codec context, such as forwarded video and audio
	 * buffers.
	 */
	private final Map<Integer, AVRational> inputTimebases = new HashMap<>();
	/** options of the output protocol (e.g. listen) */
	private final Map<String, String> ioOptions = new HashMap<>();
	/**
	 * volatile because writePacket reads it without the lock.
	 */
	private volatile boolean headerWritten;
	/** set to give up an open that still waits (e.g. for an RTMP player in listen mode) */
	protected volatile boolean openAborted;
	/**
	 * FFmpeg polls this during blocking IO. Returning 1 makes the pending avio_open2 fail instead
	 * of waiting.
	 */
	private final AVIOInterruptCB.Callback_Pointer openAbortCheck = new AVIOInterruptCB.Callback_Pointer() {
		@Override
		public int call(Pointer opaque) {
			return openAborted ? 1 : 0;
		}
	};

	public FFmpegMuxer(Vertx vertx, String format, String extension) {
		super(vertx);
		this.format = format;
		this.extension = extension;
	}

	/** Where the output goes: the stream's file */
	public String getOutputURL() {
		return file.getAbsolutePath();
	}

	/**
	 * A failed allocation is not cached, so the next call tries again.
	 */
	private AVFormatContext getOutputContext() {
		if (outputContext == null) {
			AVFormatContext context = new AVFormatContext(null);
			int ret = avformat.avformat_alloc_output_context2(context, null, format, getOutputURL());
			if (ret < 0) {
				logger.error("Cannot create {} output for stream:{} error:{}", format, streamId, ret);
				return null;
			}
			outputContext = context;
		}
		return outputContext;
	}

	@Override
	public synchronized boolean addStream(AVCodec codec, AVCodecContext codecContext, int streamIndex) {
		AVCodecParameters parameters = avcodec.avcodec_parameters_alloc();
		avcodec.avcodec_parameters_from_context(parameters, codecContext);
		boolean result = addStream(parameters, codecContext.time_base(), streamIndex);
		avcodec.avcodec_parameters_free(parameters);
		return result;
	}

	/** A null time base means milliseconds (forwarded WebRTC video) */
	@Override
	public synchronized boolean addStream(AVCodecParameters codecParameters, AVRational timebase, int streamIndex) {
		// Refuses when the context cannot be made, the header is already written, the index is
		// taken, or the format cannot hold the codec.
		AVFormatContext context = getOutputContext();
		if (context == null || headerWritten || outputStreams.containsKey(streamIndex)
				|| !isCodecSupported(codecParameters.codec_id())) {
			return false;
		}
		AVStream stream = avformat.avformat_new_stream(context, null);
		avcodec.avcodec_parameters_copy(stream.codecpar(), codecParameters);
		// A zero tag lets the output format choose its own tag, instead of keeping one from the
		// input container that it might reject.
		stream.codecpar().codec_tag(0);
		// A copy is stored, so the caller's rational can be freed. A null time base becomes
		// 1/1000.
		AVRational inputTimebase = timebase != null ? avutil.av_make_q(timebase.num(), timebase.den()) : avutil.av_make_q(1, 1000);
		stream.time_base(inputTimebase);
		outputStreams.put(streamIndex, stream);
		inputTimebases.put(streamIndex, inputTimebase);
		registeredStreamIndexList.add(streamIndex);
		return true;
	}

	@Override
	public boolean isCodecSupported(int codecId) {
		// avformat_query_codec returns a negative value when it cannot tell, and != 0 counts that
		// as supported.
		AVOutputFormat outputFormat = avformat.av_guess_format(format, null, null);
		return outputFormat != null && avformat.avformat_query_codec(outputFormat, codecId, avcodec.FF_COMPLIANCE_NORMAL) != 0;
	}

	/** Opens the output and writes the header */
	@Override
	public synchronized boolean prepareIO() {
		AVFormatContext context = getOutputContext();
		if (context == null || headerWritten || outputStreams.isEmpty()) {
			return false;
		}
		AVDictionary options = new AVDictionary(null);
		ioOptions.forEach((key, value) -> avutil.av_dict_set(options, key, value, 0));
		int ret = 0;
		// Formats flagged AVFMT_NOFILE do their own IO, so no IO context is opened for them.
		if ((context.oformat().flags() & avformat.AVFMT_NOFILE) == 0) {
			AVIOContext pb = new AVIOContext(null);
			ret = avformat.avio_open2(pb, getOutputURL(), avformat.AVIO_FLAG_WRITE, new AVIOInterruptCB().callback(openAbortCheck), options);
			context.pb(pb);
		}
		if ("hls".equals(format)) {
			// segments are {name}{9-digit index}.ts, the names an edge's HttpLiveStreamValve (RequestInfo) reads
			avutil.av_dict_set(options, "hls_segment_filename", getOutputURL().replaceFirst("\\.m3u8$", "%09d.ts"), 0);
		}
		if (ret >= 0) {
			// The header is written only if the IO open succeeded. The HLS segment name is passed
			// here through the options.
			ret = avformat.avformat_write_header(context, options);
		}
		avutil.av_dict_free(options);
		if (ret < 0) {
			logger.error("Cannot open {} output {} for stream:{} error:{}", format, getOutputURL(), streamId, ret);
			// close frees the context and clears the streams, so a retry must add the streams
			// again.
			close();
			return false;
		}
		headerWritten = true;
		logger.info("{} output {} is open for stream:{}", format, getOutputURL(), streamId);
		return true;
	}

	@Override
	public void writePacket(AVPacket packet, AVCodecContext codecContext) {
		if (headerWritten) {
			// not while the output is being opened
			writeOpenPacket(packet, codecContext);
		}
	}

	private synchronized void writeOpenPacket(AVPacket packet, AVCodecContext codecContext) {
		AVStream stream = outputStreams.get(packet.stream_index());
		// Checked again under the lock, because writeTrailer may have closed the output after the
		// unlocked check in writePacket.
		if (!headerWritten || stream == null) {
			return;
		}
		AVRational inputTimebase = codecContext != null ? codecContext.time_base() : inputTimebases.get(packet.stream_index());
		AVPacket outputPacket = avcodec.av_packet_alloc();
		// A new reference is taken so that rescaling and renumbering leave the caller's packet
		// unchanged.
		avcodec.av_packet_ref(outputPacket, packet);
		// avformat_write_header may change the stream's time base, so it is read here rather than
		// the one set in addStream. For example, a 40 ms timestamp in 1/1000 becomes 3600 in
		// 1/90000.
		avcodec.av_packet_rescale_ts(outputPacket, inputTimebase, stream.time_base());
		outputPacket.stream_index(stream.index());
		// A failed write is only logged, and that packet is dropped.
		int ret = avformat.av_interleaved_write_frame(outputContext, outputPacket);
		if (ret < 0) {
			logger.warn("Cannot write packet to {} output of stream:{} error:{}", format, streamId, ret);
		}
		avcodec.av_packet_free(outputPacket);
	}

	@Override
	public synchronized void writeTrailer() {
		if (headerWritten) {
			// The trailer is written only after a successful header. close runs either way, so a
			// failed output is also freed.
			avformat.av_write_trailer(outputContext);
			logger.info("{} output {} is finished for stream:{}", format, getOutputURL(), streamId);
		}
		close();
	}

	/**
	 * Not synchronized itself; it is called only from synchronized methods.
	 */
	private void close() {
		headerWritten = false;
		if (outputContext != null) {
			// an output that could not be opened has no IO context
			if ((outputContext.oformat().flags() & avformat.AVFMT_NOFILE) == 0 && outputContext.pb() != null) {
				avformat.avio_closep(outputContext.pb());
			}
			avformat.avformat_free_context(outputContext);
			outputContext = null;
		}
		outputStreams.clear();
	}

	/**
	 * Takes effect only for a prepareIO that comes after it.
	 */
	public void setIoOption(String key, String value) {
		ioOptions.put(key, value);
	}

	public boolean isHeaderWritten() {
		return headerWritten;
	}
}
