package io.meltedor.muxer;

import io.vertx.core.Vertx;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVChannelLayout;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacpp.BytePointer;
import org.red5.server.api.scope.IScope;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An output of encoded streams (file, endpoint, player). Encoders add their streams, then write packets and,
 * at the end, the trailer. Files go under webapps/{application}/.
 */
public abstract class Muxer {

	protected Logger logger = LoggerFactory.getLogger(getClass());

	/** FFmpeg output format name */
	protected String format;

	/** file extension with its dot */
	protected String extension;

	protected File file;

	protected Vertx vertx;

	protected String streamId;

	/**
	 * Indexes accepted by addStream, in the order they were added.
	 */
	protected List<Integer> registeredStreamIndexList = new ArrayList<>();

	/**
	 * An encoded video frame with its timestamps, as it arrives (not encoded here)
	 */
	public static class VideoBuffer {
		private ByteBuffer encodedVideoFrame;
		private long dts;
		private long pts;
		private long firstFrameTimeStamp;
		private long originalFrameTimeStamp;
		private int frameRotation;
		private boolean keyFrame;
		private int streamIndex;

		public void setEncodedVideoFrame(ByteBuffer encodedVideoFrame) {
			this.encodedVideoFrame = encodedVideoFrame;
		}

		/**
		 * Both times are in the time base the stream was added with, because writeVideoBuffer
		 * passes no codec context.
		 */
		public void setTimeStamps(long dts, long pts, long firstFrameTimeStamp, long originalFrameTimeStamp) {
			this.dts = dts;
			this.pts = pts;
			this.firstFrameTimeStamp = firstFrameTimeStamp;
			this.originalFrameTimeStamp = originalFrameTimeStamp;
		}

		public void setFrameRotation(int frameRotation) {
			this.frameRotation = frameRotation;
		}

		public void setKeyFrame(boolean keyFrame) {
			this.keyFrame = keyFrame;
		}

		public void setStreamIndex(int streamIndex) {
			this.streamIndex = streamIndex;
		}

		public ByteBuffer getEncodedVideoFrame() {
			return encodedVideoFrame;
		}

		public long getDts() {
			return dts;
		}

		public long getPts() {
			return pts;
		}

		public int getFrameRotation() {
			return frameRotation;
		}

		public boolean isKeyFrame() {
			return keyFrame;
		}

		public int getStreamIndex() {
			return streamIndex;
		}
	}

	protected Muxer(Vertx vertx) {
		this.vertx = vertx;
	}

	public void init(IScope scope, String name, int resolutionHeight, String subFolder, int bitrate) {
		// This overload always overwrites an existing file.
		init(scope, name, resolutionHeight, true, subFolder, bitrate);
	}

	/**
	 * Sets the output file of the stream name. Unless overwrite, an existing file is kept and a name with a
	 * counter (name_1, name_2, ...) is taken.
	 */
	public void init(IScope scope, String name, int resolutionHeight, boolean overwrite, String subFolder, int bitrate) {
		streamId = name;
		file = getResourceFile(scope, name, extension, subFolder);
		// With overwrite off, e.g. s1.mp4 existing gives s1_1.mp4, then s1_2.mp4, up to the first
		// name that is free.
		for (int i = 1; !overwrite && file.exists(); i++) {
			file = getResourceFile(scope, name + "_" + i, extension, subFolder);
		}
		file.getParentFile().mkdirs();
	}

	public File getResourceFile(IScope scope, String name, String extension, String subFolder) {
		// Relative to the working directory. E.g. scope "live" and subFolder "rec" give
		// webapps/live/streams/rec/s1.mp4.
		String folder = "webapps/" + scope.getName() + "/streams" + (subFolder != null ? "/" + subFolder : "");
		return new File(folder, name + extension);
	}

	public File getPreviewFile(IScope scope, String name, String extension) {
		// Previews take no subfolder and always go under previews.
		File previewFile = new File("webapps/" + scope.getName() + "/previews", name + extension);
		previewFile.getParentFile().mkdirs();
		return previewFile;
	}

	/** Adds the stream an encoder produces */
	public abstract boolean addStream(AVCodec codec, AVCodecContext codecContext, int streamIndex);

	/** Adds a stream described by its parameters, with packets in timebase */
	public abstract boolean addStream(AVCodecParameters codecParameters, AVRational timebase, int streamIndex);

	public abstract boolean isCodecSupported(int codecId);

	public abstract boolean prepareIO();

	/** Writes a packet whose timestamps are in the codec context's time base (or the stream's, if null) */
	public abstract void writePacket(AVPacket packet, AVCodecContext codecContext);

	public abstract void writeTrailer();

	/** Adds an already encoded video stream (forwarded, not encoded here) */
	public boolean addVideoStream(int width, int height, AVRational timebase, int codecId, int streamIndex,
			boolean isAVC, AVCodecParameters codecpar) {
		if (!isCodecSupported(codecId)) {
			return false;
		}
		AVCodecParameters parameters = avcodec.avcodec_parameters_alloc();
		// The given parameters come first, so fields such as extradata are kept. The type, codec
		// id and size set next override them.
		if (codecpar != null) {
			avcodec.avcodec_parameters_copy(parameters, codecpar);
		}
		parameters.codec_type(avutil.AVMEDIA_TYPE_VIDEO);
		parameters.codec_id(codecId);
		parameters.width(width);
		parameters.height(height);
		// The temporary parameters are freed; addStream has copied them into its stream.
		boolean result = addStream(parameters, timebase, streamIndex);
		avcodec.avcodec_parameters_free(parameters);
		return result;
	}

	/** Adds an already encoded audio stream with packets in 1/sampleRate */
	public boolean addAudioStream(int sampleRate, AVChannelLayout channelLayout, int codecId, int streamIndex) {
		if (!isCodecSupported(codecId)) {
			return false;
		}
		AVCodecParameters parameters = avcodec.avcodec_parameters_alloc();
		parameters.codec_type(avutil.AVMEDIA_TYPE_AUDIO);
		parameters.codec_id(codecId);
		parameters.sample_rate(sampleRate);
		// The layout is copied, so the caller keeps its own layout.
		avutil.av_channel_layout_copy(parameters.ch_layout(), channelLayout);
		// E.g. at 48000 Hz, a 20 ms frame advances the timestamp by 960.
		boolean result = addStream(parameters, avutil.av_make_q(1, sampleRate), streamIndex);
		avcodec.avcodec_parameters_free(parameters);
		return result;
	}

	/** Writes an encoded video frame as a packet of its stream */
	public void writeVideoBuffer(VideoBuffer buffer) {
		AVPacket packet = avcodec.av_packet_alloc();
		// the whole frame, wherever the buffer's position is
		BytePointer data = new BytePointer(buffer.encodedVideoFrame.duplicate().rewind());
		packet.data(data);
		// The size is the limit, so the bytes from 0 to the limit are written.
		packet.size(buffer.encodedVideoFrame.limit());
		packet.pts(buffer.pts);
		packet.dts(buffer.dts);
		packet.stream_index(buffer.streamIndex);
		packet.flags(buffer.keyFrame ? avcodec.AV_PKT_FLAG_KEY : 0);
		// With no codec context, the timestamps are read in the time base given at addStream.
		writePacket(packet, (AVCodecContext) null);
		// The bytes belong to the ByteBuffer. The packet only borrows them until writePacket
		// returns, and the pointer is closed after.
		packet.data(null);
		avcodec.av_packet_free(packet);
		data.close();
	}

	/** Writes an encoded audio frame (e.g. a forwarded Opus packet) with its timestamp in the stream's time base */
	public void writeAudioBuffer(ByteBuffer audioFrame, int streamIndex, long timestamp) {
		// A duplicate, so the caller's position is untouched. Pts equals dts, and the packet never
		// carries the key flag.
		ByteBuffer frame = audioFrame.duplicate().rewind();
		AVPacket packet = avcodec.av_packet_alloc();
		BytePointer data = new BytePointer(frame);
		packet.data(data);
		packet.size(frame.limit());
		packet.pts(timestamp);
		packet.dts(timestamp);
		packet.stream_index(streamIndex);
		writePacket(packet, (AVCodecContext) null);
		packet.data(null);
		avcodec.av_packet_free(packet);
		data.close();
	}

	/** Timed metadata; muxers of formats that carry a data track override this */
	public void writeMetaData(String data, long dts) {
		// By default the metadata is dropped, with a debug log only.
		logger.debug("{} output of stream:{} carries no metadata", format, streamId);
	}
}
