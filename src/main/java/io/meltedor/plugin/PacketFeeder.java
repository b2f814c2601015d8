/*
 * Passes each encoded audio or video buffer to every registered packet listener, wrapped as an
 * FFmpeg packet. Nothing is allocated while no listener is registered. The packet lives only for
 * the duration of the listener calls: its data points into the caller's buffer and is released
 * right after.
 */
package io.meltedor.plugin;

import io.meltedor.muxer.Muxer;
import io.meltedor.plugin.api.IPacketListener;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacpp.BytePointer;

/**
 * Hands the encoded packets a publisher sends (before any transcoding) to the plugins' packet listeners
 */
public class PacketFeeder {

	private final String streamId;
	/**
	 * Copy-on-write, so listeners can be added while a packet is being fed.
	 */
	private final List<IPacketListener> listeners = new CopyOnWriteArrayList<>();

	public PacketFeeder(String streamId) {
		this.streamId = streamId;
	}

	public void addListener(IPacketListener listener) {
		listeners.add(listener);
	}

	/** @param timestamp in the audio time base */
	public void writeAudioBuffer(ByteBuffer audioFrame, int streamIndex, long timestamp) {
		if (!listeners.isEmpty()) {
			// Audio packets use the one timestamp as both pts and dts and are never marked as key
			// frames.
			feed(audioFrame, streamIndex, timestamp, timestamp, false, false);
		}
	}

	public void writeVideoBuffer(Muxer.VideoBuffer videoBuffer) {
		if (!listeners.isEmpty()) {
			feed(videoBuffer.getEncodedVideoFrame(), videoBuffer.getStreamIndex(), videoBuffer.getPts(), videoBuffer.getDts(),
					videoBuffer.isKeyFrame(), true);
		}
	}

	private void feed(ByteBuffer data, int streamIndex, long pts, long dts, boolean keyFrame, boolean video) {
		// The duplicate keeps the caller's buffer position untouched, and the rewind sends the
		// whole frame from 0 to the limit.
		ByteBuffer frame = data.duplicate().rewind();
		AVPacket packet = avcodec.av_packet_alloc();
		BytePointer pointer = new BytePointer(frame);
		packet.data(pointer).size(frame.limit()).stream_index(streamIndex).pts(pts).dts(dts)
				.flags(keyFrame ? avcodec.AV_PKT_FLAG_KEY : 0);
		// Every listener gets the same packet, and the packets they return are ignored.
		for (IPacketListener listener : listeners) {
			if (video) {
				listener.onVideoPacket(streamId, packet);
			}
			else {
				listener.onAudioPacket(streamId, packet);
			}
		}
		// The data pointer is cleared first so av_packet_free does not release memory owned by the
		// Java buffer. Listeners must not keep the packet after their call.
		packet.data(null);
		avcodec.av_packet_free(packet);
		pointer.close();
	}
}
