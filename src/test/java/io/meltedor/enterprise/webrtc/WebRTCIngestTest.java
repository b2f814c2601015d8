/*
 * Checks what the shared server produces from a published stream: renditions and bytes sent to
 * players, the HLS output, the RTMP output, preview images and a plugin broadcast. Signalling goes
 * through SignallingClient, but the media doesn't come from a real browser. Tests push raw I420
 * frames into the publisher adaptor's video sink, and push encoded H.264 into the forwarder's
 * virtual decoder along with Opus sent through RemotePeer. Each test changes the live AppSettings,
 * and resetSettings puts them back after every test so that no test depends on the order they run
 * in. waitFor is the common polling step, and it fails the test if its condition isn't met within
 * about ten seconds.
 */
package io.meltedor.enterprise.webrtc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avformat;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacpp.Pointer;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.webrtc.EncodedImage;
import org.webrtc.RemotePeer;
import org.webrtc.VideoDecoder;
import org.webrtc.VideoFrame;
import org.webrtc.WrappedNativeI420Buffer;

import io.meltedor.AppSettings;
import io.meltedor.EncoderSettings;
import io.meltedor.enterprise.adaptive.WebRTCEncoderAdaptor;
import io.meltedor.enterprise.adaptive.WebRTCVideoForwarder;
import io.meltedor.enterprise.plugin.CustomBroadcast;
import io.meltedor.plugin.api.StreamParametersInfo;
import io.meltedor.websocket.SignallingClient;

/**
 * What the server makes of a published stream: renditions, SFU forwarding, previews, plugin broadcasts. Frames
 * and packets of the publisher's peer go to the sinks the engine would hand them to.
 */
public class WebRTCIngestTest {

	/**
	 * Copied from SignallingTest after the launch, because the server binds a port the system
	 * chooses.
	 */
	static int port;

	@BeforeAll
	static void start() throws Exception {
		// Uses the same Launcher as the signalling tests rather than a separate server.
		SignallingTest.start();
		port = SignallingTest.port;
	}

	@AfterAll
	static void stop() throws Exception {
		SignallingTest.stop();
	}

	@AfterEach
	void resetSettings() {
		// Resets everything the tests change on the shared settings. With no encoder settings, a
		// publish here yields a WebRTCVideoForwarder, which is what the forwarding tests cast to.
		settings().setEncoderSettings(new ArrayList<>());
		settings().setHlsMuxingEnabled(false);
		settings().setGeneratePreview(false);
		settings().setVp8Enabled(false);
		settings().setRtmpPlaybackEnabled(false);
	}

	static WebRTCApplication app() {
		return SignallingTest.app();
	}

	static AppSettings settings() {
		return app().getAppSettings();
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls up to 200 times, 50 ms apart, so about 10 seconds in all. The condition is then
		// called once more for the assertion, so it must be safe to call repeatedly.
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.call());
	}

	static WebRTCEncoderAdaptor publish(SignallingClient publisher, String streamId, boolean audio) throws Exception {
		// Awaits only the server's answer. Callers await publish_started themselves, because with
		// renditions the tests send pictures first.
		publisher.send("command", "publish", "streamId", streamId, "audio", audio);
		publisher.await("start");
		publisher.send("command", "takeConfiguration", "streamId", streamId, "type", "offer", "sdp", SignallingTest.PUBLISH_OFFER);
		publisher.await("takeConfiguration");
		// Looks the adaptor up by stream id in the app's publisher list, and fails through get()
		// if there is none.
		return app().getPublisherAdaptorList().values().stream().filter(a -> streamId.equals(a.getStreamId())).findFirst().get();
	}

	static WebRTCClient play(SignallingClient player, String streamId) throws Exception {
		player.send("command", "play", "streamId", streamId);
		JSONObject offer = player.await("takeConfiguration");
		player.send("command", "takeConfiguration", "streamId", streamId, "type", "answer", "sdp", SignallingTest.answerTo((String) offer.get("sdp")));
		player.await("play_started");
		// Searches every queue in the clients map and returns the first client playing this stream
		// id.
		return (WebRTCClient) app().getWebRTCClientsMap().values().stream().flatMap(q -> q.stream())
				.filter(c -> streamId.equals(c.getStreamId())).findFirst().get();
	}

	/** the video bytes the player's engine has sent, as the client reads them from its stats */
	static long videoBytesSent(WebRTCClient client, long moreThan) throws Exception {
		// The native stats are fetched again on every poll so that getVideoStats reflects the
		// current count. The method returns the count once it exceeds moreThan, so passing an
		// earlier result checks for progress.
		waitFor(() -> {
			client.getWebRTCNativeStats();
			return client.getVideoStats().getVideoBytesSent().longValue() > moreThan;
		});
		return client.getVideoStats().getVideoBytesSent().longValue();
	}

	/** An I420 picture with a moving pattern, as the engine's decoder gives it */
	static VideoFrame picture(int width, int height, int index) {
		// Each luma byte is (x + y + 4 × index) & 0xff, with x = i % width and y = i / width. For
		// example, pixel (2, 1) of frame 3 is 2 + 1 + 12 = 15, so the pattern shifts from frame to
		// frame.
		ByteBuffer y = ByteBuffer.allocateDirect(width * height);
		for (int i = 0; i < width * height; i++) {
			y.put((byte) ((i % width + i / width + index * 4) & 0xff));
		}
		// The chroma planes stay as allocated, which for direct buffers means zero. They are never
		// written, so their position is already 0, and only y needs flip.
		ByteBuffer u = ByteBuffer.allocateDirect(width * height / 4);
		ByteBuffer v = ByteBuffer.allocateDirect(width * height / 4);
		// Strides are the width for Y and half of it for U and V. The timestamp of index ×
		// 33,333,333 ns spaces frames at about 30 per second.
		return new VideoFrame(new WrappedNativeI420Buffer(width, height, y.flip(), width, u, width / 2, v, width / 2), 0,
				index * 33_333_333L);
	}

	static void sendPictures(WebRTCEncoderAdaptor publisher, int from, int to) throws Exception {
		for (int i = from; i < to; i++) {
			// Each picture is 640×480, and the sleep paces them near the frame rate the timestamps
			// give.
			publisher.getVideoSink().onFrame(picture(640, 480, i));
			Thread.sleep(33);
		}
	}

	@Test
	void adaptiveBitrate() throws Exception {
		// Two renditions, 360 and 240 lines. The 640×480 pictures scale to 480×360 and 320×240,
		// which is the order the stream info reports.
		settings().setEncoderSettings(List.of(new EncoderSettings(360, 500000, 64000, true), new EncoderSettings(240, 300000, 64000, true)));
		try (SignallingClient publisher = new SignallingClient(port); SignallingClient player = new SignallingClient(port)) {
			WebRTCEncoderAdaptor adaptor = publish(publisher, "a1", false);
			// An exact class check: with renditions, the publish must produce the encoder adaptor
			// itself and not the forwarder.
			assertEquals(WebRTCEncoderAdaptor.class, adaptor.getClass());
			sendPictures(adaptor, 0, 5);
			publisher.await("publish_started");

			player.send("command", "getStreamInfo", "streamId", "a1");
			JSONArray renditions = (JSONArray) player.await("streamInformation").get("streamInfo");
			assertEquals("[480x360, 320x240]", renditions.stream().map(r -> ((JSONObject) r).get("streamWidth") + "x" + ((JSONObject) r).get("streamHeight")).toList().toString());

			WebRTCClient client = play(player, "a1");
			// The player is first given the 360-line rendition.
			assertEquals(360, client.getWebRTCMuxer("a1").getVideoHeight());
			// the player starts at the rendition's next key frame (a GOP is 30 frames)
			sendPictures(adaptor, 5, 45);
			// Waits until some video bytes have been sent to the player at all.
			long bytes = videoBytesSent(client, 0);

			// The server confirms the switch with resolutionChangeInfo. After more pictures, the
			// bytes sent must grow past the earlier count.
			player.send("command", "forceStreamQuality", "streamId", "a1", "streamHeight", 240L);
			assertEquals(240L, player.await("resolutionChangeInfo").get("streamHeight"));
			assertEquals(240, client.getWebRTCMuxer("a1").getVideoHeight());
			sendPictures(adaptor, 45, 80);
			videoBytesSent(client, bytes);

			publisher.send("command", "stop", "streamId", "a1");
			publisher.await("publish_finished");
			// Once the publisher stops, the adaptor's stream info for a1 is removed or emptied.
			waitFor(() -> app().getWebRTCAdaptor().getStreamInfo("a1") == null || app().getWebRTCAdaptor().getStreamInfo("a1").isEmpty());
		}
	}

	/** H.264 packets as a browser's encoder sends them, every one a key frame */
	static List<byte[]> h264Packets(int count) {
		// Encodes count frames with FFmpeg's H.264 encoder into separate packet byte arrays.
		AVCodecContext context = avcodec.avcodec_alloc_context3(avcodec.avcodec_find_encoder(avcodec.AV_CODEC_ID_H264));
		// A GOP of 1 makes every frame a key frame. With no B-frames the packets come out in frame
		// order.
		context.width(320).height(240).pix_fmt(avutil.AV_PIX_FMT_YUV420P).time_base(avutil.av_make_q(1, 25)).gop_size(1).max_b_frames(0);
		avutil.av_opt_set(context.priv_data(), "tune", "zerolatency", 0);
		// The cast on null picks the avcodec_open2 overload that takes a dictionary.
		assertEquals(0, avcodec.avcodec_open2(context, context.codec(), (org.bytedeco.ffmpeg.avutil.AVDictionary) null));
		AVFrame frame = avutil.av_frame_alloc();
		frame.format(avutil.AV_PIX_FMT_YUV420P).width(320).height(240);
		avutil.av_frame_get_buffer(frame, 0);
		AVPacket packet = avcodec.av_packet_alloc();
		List<byte[]> packets = new ArrayList<>();
		// The loop runs count + 1 times. The last pass sends a null frame, which flushes the
		// encoder so its remaining packets are drained.
		for (int i = 0; i <= count; i++) {
			if (i < count) {
				// Makes the frame's buffer writable again in case the encoder still holds a
				// reference to it from the previous send.
				avutil.av_frame_make_writable(frame);
				for (int plane = 0; plane < 3; plane++) {
					// Every plane is filled with 16 + 8i, for example 216 for frame 25. The luma
					// plane is 240 rows and the chroma planes are 120 rows each.
					Pointer.memset(frame.data(plane), 16 + i * 8, frame.linesize(plane) * (plane == 0 ? 240 : 120));
				}
			}
			avcodec.avcodec_send_frame(context, i < count ? frame.pts(i) : null);
			while (avcodec.avcodec_receive_packet(context, packet) == 0) {
				// Packet data is copied into a Java array, and the packet is unreferenced so the
				// same AVPacket can be reused for the next one.
				byte[] data = new byte[packet.size()];
				packet.data().get(data);
				packets.add(data);
				avcodec.av_packet_unref(packet);
			}
		}
		avcodec.av_packet_free(packet);
		avutil.av_frame_free(frame);
		avcodec.avcodec_free_context(context);
		return packets;
	}

	@Test
	void forwardingWithAACForHLS() throws Exception {
		// HLS muxing is on and there are no renditions, so the publish yields the forwarder that
		// the cast below expects.
		settings().setHlsMuxingEnabled(true);
		List<byte[]> packets = h264Packets(25);
		try (SignallingClient publisher = new SignallingClient(port); SignallingClient player = new SignallingClient(port)) {
			WebRTCVideoForwarder forwarder = (WebRTCVideoForwarder) publish(publisher, "f1", true);
			publisher.await("publish_started");
			WebRTCClient client = play(player, "f1");

			long sent = 0;
			int audio = 0;
			for (int i = 0; i < packets.size(); i++) {
				// audio leads video a little, as it does from a browser
				for (; audio * 20 <= i * 40 + 200; audio++) {
					// Each timestamp is audio × 960 samples at 48 kHz, which is 20 ms per frame.
					RemotePeer.sendOpus(forwarder.getPeerConnectionFactory(), WebRTCEncoderAdaptor.SILENT_OPUS_AUDIO_FRAME_STEREO, audio * 960L);
				}
				Thread.sleep(20);
				// Each packet goes in as a key frame with a timestamp of i × 40 ms in nanoseconds,
				// while sent keeps a running total of the bytes.
				forwarder.getVirtualVideoDecoder().decode(new EncodedImage(ByteBuffer.wrap(packets.get(i)), 320, 240, i * 40_000_000L,
						EncodedImage.FrameType.VideoFrameKey, 0), new VideoDecoder.DecodeInfo());
				sent += packets.get(i).length;
			}
			// A final copy of the total is needed for the lambda. The wait is for the player's
			// video bytes sent to equal exactly the sum of the packet sizes.
			long expected = sent;
			waitFor(() -> {
				client.getWebRTCNativeStats();
				return client.getVideoStats().getVideoBytesSent().longValue() == expected;
			});

			publisher.send("command", "stop", "streamId", "f1");
			publisher.await("publish_finished");
		}
		// Opens the playlist with FFmpeg and collects each stream's codec id, expecting AAC audio
		// next to H.264 video.
		File segment = new File("webapps/WebRTCAppEE/streams/f1.m3u8");
		waitFor(segment::exists);
		AVFormatContext format = new AVFormatContext(null);
		assertEquals(0, avformat.avformat_open_input(format, segment.getAbsolutePath(), null, null));
		avformat.avformat_find_stream_info(format, (org.bytedeco.javacpp.PointerPointer<?>) null);
		List<Integer> codecs = new ArrayList<>();
		for (int i = 0; i < format.nb_streams(); i++) {
			codecs.add(format.streams(i).codecpar().codec_id());
		}
		avformat.avformat_close_input(format);
		// The stream's files are deleted before the assertion, so a failure doesn't leave them for
		// the next run.
		for (File file : segment.getParentFile().listFiles((dir, name) -> name.startsWith("f1"))) {
			file.delete();
		}
		assertTrue(codecs.contains(avcodec.AV_CODEC_ID_AAC) && codecs.contains(avcodec.AV_CODEC_ID_H264), codecs.toString());
	}

	@Test
	void forwardedCodecOfBrowserOffer() throws Exception {
		settings().setVp8Enabled(true);
		// Adds VP8 as payload 97 after H.264's payload 96 on the m=video line.
		String offer = SignallingTest.PUBLISH_OFFER.replace("SAVPF 96", "SAVPF 96 97") + "a=rtpmap:97 VP8/90000\r\n";
		try (SignallingClient publisher = new SignallingClient(port)) {
			publisher.send("command", "publish", "streamId", "v1");
			publisher.await("start");
			publisher.send("command", "takeConfiguration", "streamId", "v1", "type", "offer", "sdp", offer);
			publisher.await("publish_started");
			WebRTCVideoForwarder forwarder = (WebRTCVideoForwarder) app().getPublisherAdaptorList().values().stream()
					.filter(a -> "v1".equals(a.getStreamId())).findFirst().get();
			// Even with VP8 enabled and offered, both the SFU forwarder and the stored codec
			// parameters are expected to be H.264.
			assertEquals(avcodec.AV_CODEC_ID_H264, forwarder.getSfuForwarder().getCodecId());
			assertEquals(avcodec.AV_CODEC_ID_H264, forwarder.getVideoCodecParameters().codec_id());
			publisher.send("command", "stop", "streamId", "v1");
			publisher.await("publish_finished");
		}
	}

	@Test
	void rtmpPlayOfRendition() throws Exception {
		settings().setEncoderSettings(List.of(new EncoderSettings(240, 300000, 64000, true)));
		settings().setRtmpPlaybackEnabled(true);
		int rtmpPort;
		// Binding port 0 and closing the socket at once yields a free port for the RTMP playback
		// address.
		try (ServerSocket socket = new ServerSocket(0)) {
			rtmpPort = socket.getLocalPort();
		}
		settings().setRtmpPlaybackAddress("127.0.0.1:" + rtmpPort);
		// a stream that stops before a player comes: its output gives up waiting for one and frees the port
		try (SignallingClient publisher = new SignallingClient(port)) {
			sendPictures(publish(publisher, "rt2", false), 0, 5);
			publisher.await("publish_started");
			publisher.send("command", "stop", "streamId", "rt2");
			publisher.await("publish_finished");
		}
		// Passes once the RTMP port can be bound again, which means the stopped stream's output
		// released it.
		waitFor(() -> {
			try (ServerSocket socket = new ServerSocket(rtmpPort)) {
				return true;
			}
			catch (java.io.IOException e) {
				return false;
			}
		});
		try (SignallingClient publisher = new SignallingClient(port)) {
			WebRTCEncoderAdaptor adaptor = publish(publisher, "rt1", false);
			sendPictures(adaptor, 0, 5);
			publisher.await("publish_started");
			// an RTMP player reads the stream with FFmpeg while the pictures come
			CompletableFuture<Integer> codec = CompletableFuture.supplyAsync(() -> {
				AVFormatContext format = new AVFormatContext(null);
				// Tries to open the input up to 50 times, 100 ms apart.
				for (int i = 0; i < 50 && avformat.avformat_open_input(format, "rtmp://127.0.0.1:" + rtmpPort + "/WebRTCAppEE/rt1", null, null) < 0; i++) {
					LockSupport.parkNanos(100_000_000L);
				}
				// A failed open leaves the context null, and the thread then reports -1.
				if (format.isNull()) {
					return -1;
				}
				avformat.avformat_find_stream_info(format, (org.bytedeco.javacpp.PointerPointer<?>) null);
				int codecId = format.streams(0).codecpar().codec_id();
				avformat.avformat_close_input(format);
				return codecId;
			});
			// Keeps sending pictures, five at a time, until the reader has finished or 400
			// pictures have gone out.
			for (int i = 5; !codec.isDone() && i < 400; i += 5) {
				sendPictures(adaptor, i, i + 5);
			}
			assertEquals(avcodec.AV_CODEC_ID_H264, codec.get(1, TimeUnit.SECONDS));
			publisher.send("command", "stop", "streamId", "rt1");
			publisher.await("publish_finished");
		}
	}

	@Test
	void previews() throws Exception {
		settings().setEncoderSettings(List.of(new EncoderSettings(240, 300000, 64000, true)));
		settings().setGeneratePreview(true);
		// The preview image is expected while the stream is live, and the _finished image after it
		// stops. Both are deleted in the finally block.
		File preview = new File("webapps/WebRTCAppEE/previews/p1.png");
		File finished = new File("webapps/WebRTCAppEE/previews/p1_finished.png");
		try (SignallingClient publisher = new SignallingClient(port)) {
			WebRTCEncoderAdaptor adaptor = publish(publisher, "p1", false);
			sendPictures(adaptor, 0, 10);
			waitFor(preview::exists);
			publisher.send("command", "stop", "streamId", "p1");
			publisher.await("publish_finished");
			waitFor(finished::exists);
		}
		finally {
			preview.delete();
			finished.delete();
		}
	}

	@Test
	void customBroadcast() throws Exception {
		CustomBroadcast broadcast = new CustomBroadcast("c1", app(), 240, 300);
		StreamParametersInfo video = new StreamParametersInfo();
		AVCodecParameters videoParameters = avcodec.avcodec_parameters_alloc();
		// Video parameters are 640×480 YUV420P with a 1/1000 time base, so a pts of i × 40 means
		// 40 ms per frame.
		videoParameters.codec_type(avutil.AVMEDIA_TYPE_VIDEO).width(640).height(480).format(avutil.AV_PIX_FMT_YUV420P);
		video.setCodecParameters(videoParameters);
		video.setTimeBase(avutil.av_make_q(1, 1000));
		broadcast.setVideoStreamInfo("c1", video);
		StreamParametersInfo audio = new StreamParametersInfo();
		AVCodecParameters audioParameters = avcodec.avcodec_parameters_alloc();
		// Audio parameters are 48 kHz stereo planar float, with the default stereo channel layout.
		audioParameters.codec_type(avutil.AVMEDIA_TYPE_AUDIO).sample_rate(48000).format(avutil.AV_SAMPLE_FMT_FLTP);
		avutil.av_channel_layout_default(audioParameters.ch_layout(), 2);
		audio.setCodecParameters(audioParameters);
		broadcast.setAudioStreamInfo("c1", audio);
		broadcast.start();

		for (int i = 0; i < 25; i++) {
			AVFrame frame = avutil.av_frame_alloc();
			frame.format(avutil.AV_PIX_FMT_YUV420P).width(640).height(480);
			avutil.av_frame_get_buffer(frame, 0);
			frame.pts(i * 40L);
			broadcast.onVideoFrame("c1", frame);
			// Two audio frames of 960 samples each cover 40 ms, matching one video frame. The pts
			// counts samples, so frame i gets (2i + a) × 960.
			for (int a = 0; a < 2; a++) {
				AVFrame samples = avutil.av_frame_alloc();
				samples.format(avutil.AV_SAMPLE_FMT_FLTP).sample_rate(48000).nb_samples(960);
				avutil.av_channel_layout_default(samples.ch_layout(), 2);
				avutil.av_frame_get_buffer(samples, 0);
				samples.pts((i * 2L + a) * 960);
				broadcast.onAudioFrame("c1", samples);
				avutil.av_frame_free(samples);
			}
			avutil.av_frame_free(frame);
		}
		try (SignallingClient client = new SignallingClient(port)) {
			client.send("command", "getBroadcastObject", "streamId", "c1");
			assertTrue(((String) client.await("broadcastObject").get("broadcast")).contains("\"status\":\"broadcasting\""));
			client.send("command", "getStreamInfo", "streamId", "c1");
			// A width of 320 matches a 240-line rendition of the 640×480 source.
			JSONObject rendition = (JSONObject) ((JSONArray) client.await("streamInformation").get("streamInfo")).get(0);
			assertEquals(320L, rendition.get("streamWidth"));
			// A WebRTC play of the plugin's stream must start before the broadcast is stopped, and
			// stopping it removes the c1 record from the data store.
			play(client, "c1");
			broadcast.stop();
			assertNull(app().getDataStore().get("c1"));
		}
	}
}
