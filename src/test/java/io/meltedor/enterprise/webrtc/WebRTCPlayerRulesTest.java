/*
 * Each test drives players that the signalling handler builds and checks how they share tracks and
 * renditions. One Launcher serves the whole class. Each player gets its own peer connection
 * factory and peer connection. Tests steer players by sending audio-level control events, pushing
 * key frames through sendVideoInternal, forcing or adapting rendition quality, and feeding packets
 * into a muxer. Audio and video track assignment is read back through the client's
 * TrackAllocationController, and renditions through the muxer each client is attached to.
 */
package io.meltedor.enterprise.webrtc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacpp.BytePointer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.red5.server.Launcher;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoEncoder;

import io.meltedor.enterprise.webrtc.codec.VirtualVideoEncoderFactory;
import io.meltedor.enterprise.webrtc.trackcontrol.TrackAllocationController;
import io.meltedor.enterprise.webrtc.trackcontrol.VideoTrackAllocation;
import io.meltedor.webrtc.VideoCodec;
import io.meltedor.webrtc.datachannel.event.AudioLevelEvent;
import io.meltedor.webrtc.api.IWebRTCClient;
import io.meltedor.webrtc.api.IWebRTCMuxer;

/** The rules a player's tracks and renditions follow, through the clients the signalling handler builds. */
public class WebRTCPlayerRulesTest {

	static Launcher launcher = new Launcher();
	static WebSocketEnterpriseHandler handler;
	static WebRTCAdaptor adaptor;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 asks the system for any free port, so the launch does not collide with a server
		// already listening.
		System.setProperty("http.port", "0");
		launcher.launch();
		// Every player below comes from this one handler, under the session id set next.
		handler = new WebSocketEnterpriseHandler(launcher.getAppContext(), null);
		handler.setSessionId("session1");
		// The same adaptor bean that the rendition helper's muxers are built against, so
		// registration and adaptation see those renditions.
		adaptor = (WebRTCAdaptor) launcher.getAppContext().getBean("webrtc.adaptor");
	}

	@AfterAll
	static void stop() throws Exception {
		launcher.stop();
	}

	/** A player of the stream with its peer connection, as the client starts it */
	static WebRTCClient player(String streamId, String... tracks) {
		// The varargs become the list of tracks the player asks for; the remaining parameters are
		// left null or false apart from the "default" string.
		WebRTCClient client = handler.initWebRTCClient(new PlayParameters(streamId, null, null, false, null, List.of(tracks),
				false, null, null, null, null, null, "default", false, null, false));
		// Only H264 and VP8 are offered, the two codecs the rendition test registers.
		PeerConnectionFactory factory = client.createPeerConnectionFactory(List.of(VideoCodec.H264, VideoCodec.VP8));
		client.setPeerConnectionFactory(factory);
		// No ICE servers are given, and the client itself is passed as the peer connection's
		// observer.
		client.setPeerConnection(factory.createPeerConnection(new PeerConnection.RTCConfiguration(new ArrayList<>()), client));
		return client;
	}

	/**
	 * Levels are in dBov, so a lower number is a louder stream, and 127 marks the threshold at
	 * which a stream gives up its track.
	 */
	static void level(WebRTCClient client, String streamId, int level) {
		AudioLevelEvent event = new AudioLevelEvent(streamId);
		event.setAudioLevel(level);
		client.sendControlEvent(event);
	}

	static List<String> audioAssigned(TrackAllocationController tracks) {
		// Free tracks carry the empty id, which sorts first: one free track and one held by a
		// reads as ["", "a"].
		return tracks.getAudioTrackAssignments().stream().map(VideoTrackAllocation::getAssignedStreamId).sorted().toList();
	}

	@Test
	void audioTracksGoToTheLoudestStreams() {
		// Three tracks feed two audio tracks and one video track, so the third stream must compete
		// for audio.
		WebRTCClient client = player("room1", "a", "b", "c");
		TrackAllocationController tracks = client.getTrackAllocationControllerForTest();
		client.createNewAudioTrack();
		client.createNewAudioTrack();
		String video = client.createNewVideoTrack();

		level(client, "a", 50);
		level(client, "b", 60);
		// a at 50 and b at 60 fill both audio tracks while the tracks are still free.
		assertEquals(List.of("a", "b"), audioAssigned(tracks));
		// all taken: a louder stream (lower dBov) replaces the quietest
		level(client, "c", 20);
		// b at 60 was the quietest holder, so c at 20 takes b's track and a at 50 keeps its own.
		assertEquals(List.of("a", "c"), audioAssigned(tracks));
		// at the threshold (127) the stream frees its track, which the next audible stream takes
		level(client, "c", 127);
		assertEquals(List.of("", "a"), audioAssigned(tracks));
		// b at 10 picks up the track that c left free.
		level(client, "b", 10);
		assertEquals(List.of("a", "b"), audioAssigned(tracks));

		// Together with the report just before, b has now sent level 10 five times.
		for (int i = 0; i < 4; i++) {
			level(client, "b", 10);
		}
		// After five reports at level 10, b still holds no video track.
		assertEquals("", tracks.getAssignedStreamIdForVideoTrack(video));
		level(client, "b", 10);
		// The sixth report at level 10 hands b the video track.
		assertEquals("b", tracks.getAssignedStreamIdForVideoTrack(video));
	}

	@Test
	void negotiationAnsweredAfterItsTimeoutReleasesOnce() throws Exception {
		WebRTCClient client = player("late");
		// Takes the negotiation permit, then waits half a second past the timeout so the timer has
		// time to return it.
		client.acquireOfferCreateSemaphore();
		Thread.sleep(WebRTCClient.MAX_NEGOTIATION_TIMEOUT + 500);
		// The timer has given the permit back without any answer from the engine.
		assertEquals(1, client.getNegotiationSemaphoreForTest().availablePermits());
		// the engine answers after the timer has given the permit back
		client.onSetFailure("late");
		// The late failure callback must not release a second permit; the count stays 1 and does
		// not rise to 2.
		assertEquals(1, client.getNegotiationSemaphoreForTest().availablePermits());
	}

	/** A key frame of the stream reaches the player; a track can be handed on after one */
	static void keyFrameAfterWhile(WebRTCClient client, String streamId) throws InterruptedException {
		client.sendVideoInternal(ByteBuffer.allocate(10), true, 1000, 0, null, streamId);
		// The extra 50 ms puts the holder past the minimum allocation time, so its track may be
		// handed on.
		Thread.sleep(TrackAllocationController.VIDEO_TRACK_MIN_ALLOC_TIME + 50);
	}

	@Test
	void videoTrackKeptEmptyFirstReservedNeverTaken() throws Exception {
		// Four tracks share two video tracks, so the third and fourth streams can only get a track
		// by taking one over.
		WebRTCClient client = player("room2", "a", "b", "c", "d");
		TrackAllocationController tracks = client.getTrackAllocationControllerForTest();
		client.createNewVideoTrack();
		client.createNewVideoTrack();

		VideoTrackAllocation trackOfA = tracks.tryToAssignVideoTrack("a");
		// Asking again for a stream that already holds a track returns the same allocation and
		// does not take a second track.
		assertEquals(trackOfA, tracks.tryToAssignVideoTrack("a"));
		keyFrameAfterWhile(client, "a");
		VideoTrackAllocation trackOfB = tracks.tryToAssignVideoTrack("b");
		// A free track is used before one that is already held, even though a is past its minimum
		// allocation time.
		assertNotEquals(trackOfA, trackOfB);
		assertEquals("a", trackOfA.getAssignedStreamId());

		// The final true reserves b's track, which keeps later assignments from taking it.
		client.assignVideoTrackTo(trackOfB.getLabel(), "b", true);
		keyFrameAfterWhile(client, "b");
		// Both tracks are held and b's is reserved, so c takes a's track.
		assertEquals(trackOfA, tracks.tryToAssignVideoTrack("c"));
		keyFrameAfterWhile(client, "c");
		// b's track is now the longest held, but it is reserved
		assertEquals(trackOfA, tracks.tryToAssignVideoTrack("d"));
		assertEquals("b", trackOfB.getAssignedStreamId());
	}

	/** The renditions an adaptive stream registers: per height, one muxer per codec */
	static void rendition(String streamId, VideoCodec codec, int height, int videoBitrate) {
		// One muxer per call, so each height ends up with one muxer for each codec the loop
		// registers.
		WebRTCMuxer muxer = new WebRTCMuxer(adaptor);
		muxer.setCodec(codec);
		muxer.setVideoBitrate(videoBitrate);
		muxer.setAudioBitrate(64000);
		muxer.init(null, streamId, height, null, videoBitrate);
		muxer.prepareIO();
	}

	static IWebRTCMuxer rendition(WebRTCClient client) {
		return client.getWebRTCMuxer(client.getStreamId());
	}

	@Test
	void renditionFirstForcedAndAdaptedByTargetBitrate() {
		// Each row is a height and its video bitrate, registered once for H264 and once for VP8,
		// which makes six muxers.
		for (int[] r : new int[][] { { 1080, 4000000 }, { 720, 2000000 }, { 360, 800000 } }) {
			rendition("abr", VideoCodec.H264, r[0], r[1]);
			rendition("abr", VideoCodec.VP8, r[0], r[1]);
		}
		WebRTCClient h264 = player("abr");
		WebRTCClient vp8 = player("abr");
		assertTrue(adaptor.registerWebRTCClient("abr", h264, VideoCodec.H264));
		assertTrue(adaptor.registerWebRTCClient("abr", vp8, VideoCodec.VP8));
		// There is no AV1 rendition of the stream, so registering an AV1 player fails.
		assertFalse(adaptor.registerWebRTCClient("abr", player("abr"), VideoCodec.AV1));
		// Before any adaptation, a new player starts on the highest rendition, 1080.
		assertEquals(1080, rendition(h264).getVideoHeight());
		assertEquals(VideoCodec.H264, rendition(h264).getVideoCodec());
		assertEquals(VideoCodec.VP8, rendition(vp8).getVideoCodec());

		assertTrue(vp8.forceStreamQuality(360, null));
		assertEquals(360, rendition(vp8).getVideoHeight());
		assertEquals(VideoCodec.VP8, rendition(vp8).getVideoCodec());
		// No rendition has height 480, so forcing it is refused.
		assertFalse(vp8.forceStreamQuality(480, null));

		// the engine starts the player's video encoder at its bandwidth estimate: 2.5 Mbps
		h264.createNewVideoTrack();
		VirtualVideoEncoderFactory encoders = h264.getEncoderFactoryForTest();
		// The encoder comes from this client's own factory, which is where the 2.5 Mbps start
		// reaches the client.
		encoders.createEncoder(encoders.getSupportedCodecs()[0]).initEncode(new VideoEncoder.Settings(0, 0, 2500), frame -> { });
		adaptor.adaptStreamingQuality("abr", h264, VideoCodec.H264);
		// At 2.5 Mbps the 1080 rendition (4 Mbps) is too high and the 720 one (2 Mbps) fits, so
		// adaptation moves the player to 720.
		assertEquals(720, rendition(h264).getVideoHeight());
		assertTrue(h264.forceStreamQuality(360, null));
		adaptor.adaptStreamingQuality("abr", h264, VideoCodec.H264);
		// A forced 360 does not hold: the next adaptation brings the player back to the 720 that
		// its bitrate allows.
		assertEquals(720, rendition(h264).getVideoHeight());
		assertEquals(VideoCodec.H264, rendition(h264).getVideoCodec());
		// After all these moves the client sits in exactly one muxer's client list, so it is not
		// left attached to an old rendition.
		assertEquals(1, adaptor.getWebRTCMuxers("abr").stream().filter(m -> m.getClientList().contains(h264)).count());
	}

	@Test
	void packetsReachPlayersInTheTimebaseTheirStreamWasAddedWith() {
		// The muxer has no adaptor; it only needs its streams and one registered client.
		WebRTCMuxer muxer = new WebRTCMuxer(null);
		AVCodecParameters video = avcodec.avcodec_parameters_alloc().codec_type(avutil.AVMEDIA_TYPE_VIDEO);
		AVCodecParameters audio = avcodec.avcodec_parameters_alloc().codec_type(avutil.AVMEDIA_TYPE_AUDIO);
		// The video stream is index 0 with a 1/90000 time base, and the audio stream is index 1
		// with 1/16000.
		muxer.addStream(video, avutil.av_make_q(1, 90000), 0);
		muxer.addStream(audio, avutil.av_make_q(1, 16000), 1);
		List<String> sent = new ArrayList<>();
		// The proxy records the timestamp argument of each send call, which is the third argument
		// for video and the second for audio.
		muxer.registerWebRTCClient((IWebRTCClient) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IWebRTCClient.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
						case "sendVideoPacket" -> sent.add("video " + args[2]);
						case "sendAudioPacket" -> sent.add("audio " + args[1]);
						case "hashCode" -> {
							// hashCode returns an int, so the proxy must not answer it with null,
							// which cannot be unboxed.
							return System.identityHashCode(proxy);
						}
						default -> {
						}
					}
					// The send methods are void, so null is a valid answer for them.
					return null;
				}));
		AVPacket packet = avcodec.av_packet_alloc();
		packet.data(new BytePointer("frame")).size(5);
		// The same packet is reused and only its stream index and pts change before each write;
		// each pts equals 1 s in its stream's time base.
		muxer.writePacket(packet.stream_index(0).pts(90000), null);
		muxer.writePacket(packet.stream_index(1).pts(16000), null);
		// 1 s: in nanoseconds for video, in 1/48000 for Opus audio
		assertEquals(List.of("video 1000000000", "audio 48000"), sent);
	}
}
