/*
 * Decodes one Opus payload per call. decode wraps the whole ByteBuffer, from index 0 to its limit,
 * in a reusable packet marked as a keyframe and stamped with the given timestamp as both pts and
 * dts. It hands that packet to the base decoder with its time base and returns the frame received
 * from the base class. stop closes the packet before the base shutdown, so decode must not be
 * called afterwards.
 */
package io.meltedor.enterprise.adaptive.audio;

import io.meltedor.enterprise.adaptive.base.AudioDecoder;

import java.nio.ByteBuffer;

import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacpp.BytePointer;
import org.slf4j.LoggerFactory;

public class OpusDecoder extends AudioDecoder {
	
	protected AVPacket avpacket;

	public OpusDecoder(String streamId) {
		this.logger = LoggerFactory.getLogger(OpusDecoder.class);
		this.streamId = streamId;
		this.avpacket = new AVPacket();
	}
	
	public AVFrame decode(ByteBuffer data, long timestamp, AVRational timeBase) {
		
		avpacket.stream_index(0);
		avpacket.pts(timestamp);
		avpacket.dts(timestamp);
		avpacket.flags(avpacket.flags() | avcodec.AV_PKT_FLAG_KEY);
		
		data.rewind();
		avpacket.data(new BytePointer(data));
		avpacket.size(data.limit());
		avpacket.position(0);
		
		sendAudioPacket(timeBase, avpacket);

		AVFrame frame = receiveAudioPacket();

		avcodec.av_packet_unref(avpacket);

		return frame;
	}
	
	@Override
	public void stop() {
		if (avpacket != null) {
			avpacket.close();
			avpacket = null;
		}
		super.stop();
	}
}
