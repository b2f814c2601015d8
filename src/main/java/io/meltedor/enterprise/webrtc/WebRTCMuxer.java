/*
 * Acts as one rendition's fan-out point. prepareIO registers the muxer with the adaptor, where
 * players find it; registerWebRTCClient links the muxer and the client both ways; each packet then
 * goes to every registered client. Encoded input comes either as AVPackets, whose video pts are
 * rescaled to milliseconds and audio pts to the WebRTC sample rate, or as ready buffers.
 * writeTrailer unregisters the muxer and detaches every client.
 */
package io.meltedor.enterprise.webrtc;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.red5.server.api.scope.IScope;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import io.meltedor.enterprise.adaptive.WebRTCEncoderAdaptor;
import io.meltedor.muxer.Muxer;
import io.meltedor.webrtc.VideoCodec;
import io.meltedor.webrtc.api.IWebRTCAdaptor;
import io.meltedor.webrtc.api.IWebRTCClient;
import io.meltedor.webrtc.api.IWebRTCMuxer;

/**
 * One rendition (codec, height, bitrate) of a stream: hands the stream's packets to the clients registered to it.
 */
public class WebRTCMuxer extends Muxer implements IWebRTCMuxer {

	private static Logger logger = LoggerFactory.getLogger(WebRTCMuxer.class);

	private IWebRTCAdaptor webRTCAdaptor;
	/**
	 * This is a concurrent set, so clients can join or leave while a send loop iterates it without
	 * a ConcurrentModificationException. getClientList returns this live set.
	 */
	private Set<IWebRTCClient> clients = ConcurrentHashMap.newKeySet();
	private String streamId;
	private VideoCodec codec;
	private int width;
	private int height;
	private int videoBitrate;
	private int audioBitrate;
	/**
	 * Only the denominators are stored; writePacket rebuilds each timebase as 1/den.
	 */
	private int videoTimebaseDen;
	private int audioTimebaseDen;

	public WebRTCMuxer(IWebRTCAdaptor webRTCAdaptor) {
		super(null);
		this.webRTCAdaptor = webRTCAdaptor;
	}

	/**
	 * Only streamId, height and videoBitrate are kept. Width, codec, audio bitrate and the
	 * timebases come from the setters or addStream.
	 */
	public void init(IScope scope, String streamId, int height, String subfolder, int videoBitrate) {
		this.streamId = streamId;
		this.height = height;
		this.videoBitrate = videoBitrate;
	}

	/**
	 * Registers the muxer to the adaptor, where players of the stream find it
	 */
	public boolean prepareIO() {
		logger.info("WebRTC muxer for stream:{} {}x{} {} video bitrate:{} audio bitrate:{} timebases 1/{} 1/{}", streamId, width, height,
				codec, videoBitrate, audioBitrate, videoTimebaseDen, audioTimebaseDen);
		// With no adaptor, prepareIO still returns true, but no player can find the muxer.
		if (webRTCAdaptor != null) {
			webRTCAdaptor.registerMuxer(streamId, this);
		}
		return true;
	}

	@Override
	public void registerWebRTCClient(IWebRTCClient webRTCClient) {
		clients.add(webRTCClient);
		// The link goes both ways so that writeTrailer can later tell the client to drop this
		// muxer. unRegisterWebRTCClient removes only the muxer's side.
		webRTCClient.addWebRTCMuxer(this);
	}

	@Override
	public void unRegisterWebRTCClient(IWebRTCClient webRTCClient) {
		clients.remove(webRTCClient);
	}

	@Override
	public int getClientCount() {
		return clients.size();
	}

	@Override
	public Set<IWebRTCClient> getClientList() {
		return clients;
	}

	/**
	 * @param timestamp in milliseconds; the clients get it in nanoseconds
	 */
	public void sendVideoPacketInternal(ByteBuffer videoPacket, boolean isKeyFrame, long timestamp, int frameRotation, String trackId) {
		for (IWebRTCClient client : clients) {
			// duplicate().rewind() gives each client its own position over the same bytes, so one
			// client reading a buffer does not move another's. For example, 40 ms becomes
			// 40,000,000 ns.
			client.sendVideoPacket(videoPacket.duplicate().rewind(), isKeyFrame, timestamp * 1000000, frameRotation, Collections.emptyList(), trackId);
		}
	}

	public void sendTrackAudioPacket(ByteBuffer audioPacket, long timestamp, String trackId) {
		for (IWebRTCClient client : clients) {
			// Audio timestamps are passed through unchanged, in whatever unit the caller used.
			client.sendAudioPacket(audioPacket.duplicate().rewind(), timestamp, trackId);
		}
	}

	/**
	 * The stream ends: its clients leave it
	 */
	public void writeTrailer() {
		if (webRTCAdaptor != null) {
			// Unregistering first stops new players from attaching while the existing clients are
			// being detached.
			webRTCAdaptor.unRegisterMuxer(streamId, this);
		}
		for (IWebRTCClient client : clients) {
			// A client is only notified if this loop itself removed it from the set.
			if (clients.remove(client)) {
				client.removeWebRTCMuxer(this);
			}
		}
	}

	@Override
	public String getStreamId() {
		return streamId;
	}

	@Override
	public VideoCodec getVideoCodec() {
		return codec;
	}

	@Override
	public int getVideoWidth() {
		return width;
	}

	@Override
	public int getVideoHeight() {
		return height;
	}

	@Override
	public int getVideoBitrate() {
		return videoBitrate;
	}

	@Override
	public int getAudioBitrate() {
		return audioBitrate;
	}

	public void setCodec(VideoCodec codec) {
		this.codec = codec;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setVideoBitrate(int videoBitrate) {
		this.videoBitrate = videoBitrate;
	}

	public void setAudioBitrate(int audioBitrate) {
		this.audioBitrate = audioBitrate;
	}

	/** The den is kept, not the AVRational, which its owner frees */
	public void setVideoTimebase(AVRational timebase) {
		// A numerator other than 1 is lost. For example, 1/90000 is stored as 90000 and rebuilt as
		// 1/90000.
		this.videoTimebaseDen = timebase.den();
	}

	public void setAudioTimebase(AVRational timebase) {
		this.audioTimebaseDen = timebase.den();
	}

	// As a muxer of the encoders: encoded video goes to the clients in milliseconds, Opus audio in 1/48000

	private int videoStreamIndex = -1;
	/**
	 * One AVRational is reused for every packet that has no codec context, so no per-packet
	 * allocation is made for it.
	 */
	private AVRational packetTimebase = new AVRational();

	@Override
	public boolean addStream(AVCodec codec, AVCodecContext codecContext, int streamIndex) {
		// Every stream that is not video is treated as audio.
		if (codecContext.codec_type() == avutil.AVMEDIA_TYPE_VIDEO) {
			videoStreamIndex = streamIndex;
			setWidth(codecContext.width());
			setHeight(codecContext.height());
			setVideoTimebase(codecContext.time_base());
		}
		else {
			setAudioTimebase(codecContext.time_base());
		}
		return true;
	}

	@Override
	public boolean addStream(AVCodecParameters codecParameters, AVRational timebase, int streamIndex) {
		if (codecParameters.codec_type() == avutil.AVMEDIA_TYPE_VIDEO) {
			videoStreamIndex = streamIndex;
			setWidth(codecParameters.width());
			setHeight(codecParameters.height());
			// A null timebase defaults to milliseconds for video and to one unit per audio sample
			// for audio.
			setVideoTimebase(timebase != null ? timebase : avutil.av_make_q(1, 1000));
		}
		else {
			setAudioTimebase(timebase != null ? timebase : avutil.av_make_q(1, WebRTCEncoderAdaptor.WEBRTC_AUDIO_SAMPLE_RATE));
		}
		return true;
	}

	@Override
	public boolean isCodecSupported(int codecId) {
		// Every codec id is accepted; the packets are forwarded without being inspected.
		return true;
	}

	@Override
	public void writePacket(AVPacket packet, AVCodecContext codecContext) {
		// The bytes are copied into a new direct buffer, so the clients never hold a view into the
		// AVPacket's native memory. capacity limits that view to exactly size bytes.
		ByteBuffer data = ByteBuffer.allocateDirect(packet.size());
		data.put(packet.data().capacity(packet.size()).asByteBuffer()).rewind();
		// Until a video stream has been added, videoStreamIndex stays -1, so every packet counts
		// as audio.
		boolean video = packet.stream_index() == videoStreamIndex;
		// The codec context's timebase wins; without one, the stored denominator is used.
		AVRational timebase = codecContext != null ? codecContext.time_base() : packetTimebase.num(1).den(video ? videoTimebaseDen : audioTimebaseDen);
		if (video) {
			// av_rescale_q rounds to the nearest unit. For example, pts 180000 at 1/90000 becomes
			// 2000 ms.
			long timestampMs = avutil.av_rescale_q(packet.pts(), timebase, avutil.av_make_q(1, 1000));
			sendVideoPacketInternal(data, (packet.flags() & avcodec.AV_PKT_FLAG_KEY) != 0, timestampMs, 0, streamId);
		}
		else {
			// With a 1/1000 timebase and a 48000 rate, pts 20 becomes 960.
			sendTrackAudioPacket(data, avutil.av_rescale_q(packet.pts(), timebase, avutil.av_make_q(1, WebRTCEncoderAdaptor.WEBRTC_AUDIO_SAMPLE_RATE)), streamId);
		}
	}

	@Override
	public void writeVideoBuffer(VideoBuffer buffer) {
		// The buffer's pts is taken as milliseconds, since sendVideoPacketInternal multiplies it
		// into nanoseconds.
		sendVideoPacketInternal(buffer.getEncodedVideoFrame(), buffer.isKeyFrame(), buffer.getPts(), buffer.getFrameRotation(), streamId);
	}

	@Override
	public void writeAudioBuffer(ByteBuffer audioFrame, int streamIndex, long timestamp) {
		// streamIndex is not consulted; all audio goes out on the streamId track.
		sendTrackAudioPacket(audioFrame, timestamp, streamId);
	}
}
