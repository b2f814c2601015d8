package io.meltedor.enterprise.adaptive.base;

import io.meltedor.muxer.Muxer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common part of the audio and video encoders: sends frames to the FFmpeg encoder the subclass opened,
 * drains its packets and hands each one to every muxer.
 */
public abstract class Encoder {

	/** AVERROR(EAGAIN) on Linux: the encoder wants more input before it gives a packet */
	private static final int AVERROR_EAGAIN = -11;

	protected Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Guards muxerList while packets, metadata and trailers are written, and the running flag in
	 * writeTrailer.
	 */
	protected final Object lock = new Object();

	protected AtomicBoolean running = new AtomicBoolean(false);

	protected List<Muxer> muxerList = new ArrayList<>();

	protected String streamId;

	protected AVPacket avpacket;

	protected long totalProcessingTime;

	protected long encodedPacketCount;

	private int bitrate;

	private String error;

	protected Encoder(int bitrate, String streamId) {
		this.bitrate = bitrate;
		this.streamId = streamId;
	}

	/**
	 * Encodes the frame; a null frame flushes the encoder. Returns true if a packet went to the muxers.
	 */
	public abstract boolean writeFrame(AVFrame frame, int streamIndex, long captureTimeMs) throws Exception;

	public abstract int getCodecId();

	public abstract String getCodecName();

	/** The codec context the subclass opened (null for forwarders) */
	protected abstract AVCodecContext encoderContext();

	public int sendPacket2Encoder(int streamIndex, AVFrame frame) {
		int ret = avcodec.avcodec_send_frame(encoderContext(), frame);
		// EOF means the encoder is already flushing, so it is not logged.
		if (ret < 0 && ret != avutil.AVERROR_EOF) {
			logger.warn("Cannot send frame to {} encoder for stream index:{} stream:{} error:{}", getCodecName(), streamIndex,
					streamId, getErrorDefinition(ret));
		}
		return ret;
	}

	/**
	 * Receives every packet the encoder has ready (until EAGAIN or EOF) and writes each to all muxers
	 */
	public boolean receiveAndWritePacket(int streamIndex) {
		AVCodecContext context = encoderContext();
		boolean written = false;
		int ret;
		// The same packet is reused and unreferenced as soon as the muxers return, so a muxer that
		// keeps it must take its own reference.
		while ((ret = avcodec.avcodec_receive_packet(context, avpacket)) >= 0) {
			// Set on every packet because receiving a packet overwrites its fields.
			avpacket.stream_index(streamIndex);
			synchronized (lock) {
				for (Muxer muxer : muxerList) {
					muxer.writePacket(avpacket, context);
				}
			}
			avcodec.av_packet_unref(avpacket);
			written = true;
		}
		// EAGAIN and EOF are the normal ends of the loop. Any other code is logged, but packets
		// already written still count.
		if (ret != AVERROR_EAGAIN && ret != avutil.AVERROR_EOF) {
			logger.warn("Cannot receive packet from {} encoder for stream:{} error:{}", getCodecName(), streamId,
					getErrorDefinition(ret));
		}
		return written;
	}

	public void writeMetaData(String data, long dts) {
		synchronized (lock) {
			for (Muxer muxer : muxerList) {
				muxer.writeMetaData(data, dts);
			}
		}
	}

	public void writeTrailer() {
		synchronized (lock) {
			running.set(false);
			for (Muxer muxer : muxerList) {
				muxer.writeTrailer();
			}
		}
		// Guards the division. The time is in nanoseconds, so 5,000,000 ns over 100 packets logs
		// 50 us.
		if (encodedPacketCount > 0) {
			logger.info("{} encoder average processing time {} us for stream:{}", getCodecName(),
					totalProcessingTime / encodedPacketCount / 1000, streamId);
		}
	}

	/** The open codec context, or null (forwarders, or not opened yet) */
	public AVCodecContext getCodecContext() {
		return encoderContext();
	}

	public void addMuxer(Muxer muxer) {
		muxerList.add(muxer);
	}

	public List<Muxer> getMuxerList() {
		return muxerList;
	}

	public boolean isRunning() {
		return running.get();
	}

	public int getBitrate() {
		return bitrate;
	}

	public void setError(String error) {
		this.error = error;
		logger.warn("Encoder error {} for stream:{}", error, streamId);
	}

	public String getErrorDefinition(int errorCode) {
		// av_strerror writes a NUL-terminated message; the scan stops at the first NUL or the end
		// of the buffer.
		byte[] data = new byte[128];
		avutil.av_strerror(errorCode, data, data.length);
		int length = 0;
		while (length < data.length && data[length] != 0) {
			length++;
		}
		return new String(data, 0, length) + " (" + errorCode + ")";
	}
}
