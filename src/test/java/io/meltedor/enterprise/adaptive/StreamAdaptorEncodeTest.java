/*
 * Drives the encoder adaptors end to end. A StreamAdaptor takes raw FFmpeg frames through
 * addQueue, and each added encoder turns them into packets for its muxer. Every test prepares its
 * encoders and adds their muxers before start, then calls stopAndWait so nothing is asserted while
 * frames are still queued. RecordingMuxer keeps what an encoder gives it, so the tests can check
 * codec parameters, timestamps, key flags and packet counts, then decode the packets back with
 * FFmpeg. One Vert.x instance serves every adaptor and muxer in the class.
 */
package io.meltedor.enterprise.adaptive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.meltedor.AppSettings;
import io.meltedor.enterprise.adaptive.audio.AACDecoder;
import io.meltedor.enterprise.adaptive.audio.AACEncoder;
import io.meltedor.enterprise.adaptive.audio.OpusDecoder;
import io.meltedor.enterprise.adaptive.audio.OpusEncoder;
import io.meltedor.enterprise.adaptive.base.AudioEncoder;
import io.meltedor.enterprise.adaptive.base.VideoEncoder;
import io.meltedor.enterprise.adaptive.video.AV1Encoder;
import io.meltedor.enterprise.adaptive.video.H264Encoder;
import io.meltedor.enterprise.adaptive.video.H265Encoder;
import io.meltedor.enterprise.adaptive.video.VP8Encoder;
import io.meltedor.enterprise.preview.PreviewEncoder;
import io.meltedor.enterprise.preview.PreviewMuxer;
import io.meltedor.muxer.Muxer;
import io.vertx.core.Vertx;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVChannelLayout;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.FloatPointer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.red5.server.api.IContext;
import org.red5.server.api.scope.IScope;

/**
 * Decoded frames in through StreamAdaptor, packets out to muxers, as the encoder adaptors drive them.
 */
class StreamAdaptorEncodeTest {

	/**
	 * Name that scope() reports; the preview test looks for files under webapps/ with this name,
	 * and stopVertx deletes that tree.
	 */
	private static final String APP = "EncoderTestApp";

	/**
	 * RecordingMuxer's constructor reads this, so startVertx must have set it before any muxer is
	 * made.
	 */
	private static Vertx vertx;

	/** What an encoder gives its muxer: the stream it adds and the packets, copied */
	static class RecordingMuxer extends Muxer {
		/**
		 * Filled from the encoder's codec context in addStream; tests read codec id, size and rate
		 * from it and open FFmpeg decoders with it.
		 */
		AVCodecParameters parameters;
		/**
		 * The codec context's time base when the stream was added; the audio test expects a
		 * denominator of 48000.
		 */
		AVRational timebase;
		List<AVPacket> packets = new ArrayList<>();
		/**
		 * Set by writeTrailer; each test asserts it once the adaptor has stopped.
		 */
		boolean trailer;

		RecordingMuxer() {
			super(StreamAdaptorEncodeTest.vertx);
		}

		@Override
		public boolean addStream(AVCodec codec, AVCodecContext codecContext, int streamIndex) {
			// Allocated anew on each call, so a second addStream would replace the first record.
			parameters = avcodec.avcodec_parameters_alloc();
			avcodec.avcodec_parameters_from_context(parameters, codecContext);
			timebase = avutil.av_make_q(codecContext.time_base().num(), codecContext.time_base().den());
			return true;
		}

		@Override
		public boolean addStream(AVCodecParameters codecParameters, AVRational timebase, int streamIndex) {
			// Only the codec-context form is recorded; this form refuses the stream.
			return false;
		}

		@Override
		public boolean isCodecSupported(int codecId) {
			return true;
		}

		@Override
		public boolean prepareIO() {
			return true;
		}

		@Override
		public void writePacket(AVPacket packet, AVCodecContext codecContext) {
			// av_packet_clone makes a new reference to the packet's data, so the stored packet
			// stays readable after the encoder reuses or unreferences its own.
			packets.add(avcodec.av_packet_clone(packet));
		}

		@Override
		public void writeTrailer() {
			trailer = true;
		}
	}

	@BeforeAll
	static void startVertx() {
		vertx = Vertx.vertx();
	}

	@AfterAll
	static void stopVertx() throws Exception {
		vertx.close();
		File app = new File("webapps/" + APP);
		if (app.exists()) {
			try (Stream<java.nio.file.Path> paths = Files.walk(app.toPath())) {
				// Reverse order puts every child before its directory, so each directory is
				// already empty when File.delete reaches it.
				paths.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
			}
			// File.delete removes webapps only if nothing else is left in it.
			new File("webapps").delete();
		}
	}

	@Test
	void encodesVideoToH264VP8AndAV1() throws Exception {
		VideoEncoder h264 = new H264Encoder(180, 300000, 0, "videoStream");
		encodeVideo(new int[] { avcodec.AV_CODEC_ID_H264, avcodec.AV_CODEC_ID_VP8, avcodec.AV_CODEC_ID_AV1 }, h264,
				new VP8Encoder(180, 300000, 0, "videoStream"), new AV1Encoder(180, 300000, 0, "videoStream"));
		// The H.264 encoder must have picked libopenh264, the name the settings in the next test
		// are keyed by.
		assertEquals("libopenh264", h264.getCodecName());
	}

	/** No GPU: the software encoder opens with the rate control the settings give for it */
	@Test
	void softwareEncoderTakesItsSettings() throws Exception {
		AppSettings settings = new AppSettings();
		// Encoder parameters are keyed by codec name, so only libopenh264 gets rc_mode=bitrate.
		settings.setEncoderParameters(new HashMap<>(Map.of("libopenh264", Map.of("rc_mode", "bitrate"))));
		H264Encoder h264 = new H264Encoder(180, 300000, 0, "videoStream");
		h264.setAppSettings(settings);
		h264.prepareCodec(320, 240, avutil.av_make_q(1, 25), avutil.av_make_q(0, 0), 25, 1, false, null);
		long[] allowSkipFrames = new long[1];
		// av_opt_get_int returns 0 on success and writes the option's value into
		// allowSkipFrames[0].
		assertEquals(0, avutil.av_opt_get_int(h264.getCodecContext().priv_data(), "allow_skip_frames", 0, allowSkipFrames));
		// The option is read while the codec context is still open; the check on its value comes
		// after writeTrailer.
		h264.writeTrailer();
		assertEquals("libopenh264", h264.getCodecName());
		// With rc_mode=bitrate in the settings, allow_skip_frames is expected to read 1.
		assertEquals(1, allowSkipFrames[0]);
	}

	/**
	 * Alone: on linux-arm64 (gpl natives) libx265 open together with the other three encoders corrupts the heap,
	 * also in plain FFmpeg calls without this code
	 */
	@Test
	void encodesVideoToH265() throws Exception {
		encodeVideo(new int[] { avcodec.AV_CODEC_ID_HEVC }, new H265Encoder(180, 300000, 0, "videoStream"));
	}

	/** A moving pattern of 30 frames 320x240 at 25 fps into each encoder at height 180 */
	private static void encodeVideo(int[] codecIds, VideoEncoder... encoders) throws Exception {
		StreamAdaptor adaptor = new StreamAdaptor(true, vertx, "videoStream", 1000);
		List<RecordingMuxer> muxers = new ArrayList<>();
		for (VideoEncoder encoder : encoders) {
			RecordingMuxer muxer = new RecordingMuxer();
			muxers.add(muxer);
			encoder.setAppSettings(new AppSettings());
			encoder.addMuxer(muxer);
			// Every encoder gets 320x240 input at 25 fps.
			encoder.prepareCodec(320, 240, avutil.av_make_q(1, 25), avutil.av_make_q(0, 0), 25, 1, false, null);
			adaptor.addVideoEncoder(encoder);
		}

		adaptor.start();
		int frameCount = 30;
		for (int i = 0; i < frameCount; i++) {
			AVFrame frame = videoFrame(320, 240, i, -1);
			// Stream index 1, which every output packet must carry.
			adaptor.addQueue(frame, 1, StreamAdaptor.PacketType.VIDEO_FRAME, System.currentTimeMillis());
			avutil.av_frame_free(frame);
		}
		// The muxers are read only once the adaptor has stopped recording.
		stopAndWait(adaptor);

		for (int i = 0; i < encoders.length; i++) {
			RecordingMuxer muxer = muxers.get(i);
			String name = encoders[i].getCodecName();
			assertEquals(codecIds[i], muxer.parameters.codec_id(), name);
			// 320x240 scaled to height 180 keeps the 4:3 ratio: 320 × 180 / 240 = 240.
			assertEquals(240, muxer.parameters.width());
			assertEquals(180, muxer.parameters.height());
			// One packet per input frame, 30 in and 30 out.
			assertEquals(frameCount, muxer.packets.size(), name);
			// The first packet must be a key frame so a decoder can start from it.
			assertTrue((muxer.packets.get(0).flags() & avcodec.AV_PKT_FLAG_KEY) != 0);
			for (int p = 1; p < muxer.packets.size(); p++) {
				// Decode timestamps must rise strictly from one packet to the next.
				assertTrue(muxer.packets.get(p).dts() > muxer.packets.get(p - 1).dts());
				assertEquals(1, muxer.packets.get(p).stream_index());
			}
			assertTrue(muxer.trailer);
			// Round trip: the packets must decode back to 30 frames, the last still 180 high.
			List<AVFrame> decoded = decode(muxer.parameters, muxer.packets);
			assertEquals(frameCount, decoded.size(), name);
			assertEquals(180, decoded.get(frameCount - 1).height());
		}
	}

	@Test
	void encodesAudioToOpusAndAAC() throws Exception {
		// Opus muxer first, AAC second, in the order encodeAudio adds them.
		List<RecordingMuxer> muxers = encodeAudio();
		int[] codecIds = { avcodec.AV_CODEC_ID_OPUS, avcodec.AV_CODEC_ID_AAC };
		// Samples per packet each codec uses.
		int[] frameSizes = { 960, 1024 };
		for (int i = 0; i < 2; i++) {
			RecordingMuxer muxer = muxers.get(i);
			assertEquals(codecIds[i], muxer.parameters.codec_id());
			assertEquals(48000, muxer.timebase.den());
			assertTrue(muxer.trailer);
			// one second of audio in frames of the codec's frame size, the last one flushed
			assertTrue(muxer.packets.size() >= 48000 / frameSizes[i], "packets: " + muxer.packets.size());
			for (int p = 0; p < muxer.packets.size(); p++) {
				// Every audio packet must carry the key flag.
				assertTrue((muxer.packets.get(p).flags() & avcodec.AV_PKT_FLAG_KEY) != 0);
				assertTrue(p == 0 || muxer.packets.get(p).pts() > muxer.packets.get(p - 1).pts());
			}
			AVPacket last = muxer.packets.get(muxer.packets.size() - 1);
			// The last packet must end at or after sample 48000, so the whole second is covered;
			// for Opus 50 × 960 = 48000.
			assertTrue(last.pts() + last.duration() >= 48000);
		}
	}

	@Test
	void decodesOpusAndAACBackToAudio() throws Exception {
		List<RecordingMuxer> muxers = encodeAudio();

		// Opus packets as they come from WebRTC, with pts in 1/48000
		OpusDecoder opusDecoder = new OpusDecoder("audioStream");
		// Parameters built by hand for a 48 kHz stereo float planar stream.
		AVCodecParameters opusParameters = new AVCodecParameters();
		opusParameters.sample_rate(48000);
		opusParameters.codec_id(86076);
		opusParameters.codec_type(avutil.AVMEDIA_TYPE_AUDIO);
		AVChannelLayout stereo = new AVChannelLayout();
		avutil.av_channel_layout_default(stereo, 2);
		opusParameters.ch_layout(stereo);
		opusParameters.format(avutil.AV_SAMPLE_FMT_FLTP);
		assertTrue(opusDecoder.prepareAudioDecoder(opusParameters));
		List<Double> opusLevels = new ArrayList<>();
		for (AVPacket packet : muxers.get(0).packets) {
			byte[] data = new byte[packet.size()];
			packet.data().get(data);
			// The packet bytes are copied out of native memory into a direct ByteBuffer, the form
			// decode takes.
			ByteBuffer buffer = ByteBuffer.allocateDirect(data.length).put(data);
			// Each Opus packet must decode to one stereo frame of 960 samples, with pts in 1/48000
			// units.
			AVFrame frame = opusDecoder.decode(buffer, packet.pts(), avutil.av_make_q(1, 48000));
			assertNotNull(frame);
			assertEquals(960, frame.nb_samples());
			assertEquals(2, frame.ch_layout().nb_channels());
			opusLevels.add(rms(frame));
		}
		opusDecoder.stop();
		// The middle frame must be well above silence; rms below gives the level a clean tone
		// should have.
		assertTrue(opusLevels.get(opusLevels.size() / 2) > 0.2, "opus level " + opusLevels);

		AACDecoder aacDecoder = new AACDecoder("audioStream");
		// The AAC decoder opens with the very parameters the AAC encoder gave its muxer.
		assertTrue(aacDecoder.prepareAudioDecoder(muxers.get(1).parameters));
		List<Double> aacLevels = new ArrayList<>();
		for (AVPacket packet : muxers.get(1).packets) {
			aacDecoder.sendAudioPacket(muxers.get(1).timebase, packet);
			AVFrame frame;
			// After each packet, every frame it yields is taken; receiveAudioPacket returns null
			// once none is ready.
			while ((frame = aacDecoder.receiveAudioPacket()) != null) {
				assertEquals(1024, frame.nb_samples());
				aacLevels.add(rms(frame));
			}
		}
		aacDecoder.stop();
		// At most one packet may end without a frame of its own.
		assertTrue(aacLevels.size() >= muxers.get(1).packets.size() - 1);
		assertTrue(aacLevels.get(aacLevels.size() / 2) > 0.2, "aac level " + aacLevels);
	}

	@Test
	void writesPreviewFromKeyFrameAndFinishedFileAtTheEnd() throws Exception {
		// Each format gets its own encoder and PreviewMuxer, all on the same adaptor.
		String[] formats = { "png", "jpg", "webp" };
		StreamAdaptor adaptor = new StreamAdaptor(true, vertx, "previewStream", 1000);
		List<PreviewMuxer> muxers = new ArrayList<>();
		for (String format : formats) {
			PreviewEncoder encoder = new PreviewEncoder(180, 0, 5000, "preview_" + format, format, 5);
			encoder.setAppSettings(new AppSettings());
			PreviewMuxer muxer = new PreviewMuxer(vertx, null, 0, format);
			// The scope's name gives the folder under webapps/ where the test later looks for the
			// live preview.
			muxer.init(scope(), "preview_" + format, 180, null, 0);
			muxers.add(muxer);
			encoder.addMuxer(muxer);
			encoder.prepareCodec(320, 240, avutil.av_make_q(1, 25), avutil.av_make_q(0, 0), 25, 1, false, null);
			// The muxer's IO is prepared only after its encoder is open.
			muxer.prepareIO();
			adaptor.addVideoEncoder(encoder);
		}
		adaptor.start();
		// dark frames, a bright key frame, dark frames: only the key frame becomes the preview
		for (int i = 0; i < 5; i++) {
			// Luma 16 for the dark frames and 235 for the bright one, all with neutral chroma.
			AVFrame frame = videoFrame(320, 240, i, i == 2 ? 235 : 16);
			if (i == 2) {
				// Only frame 2 is marked as a key frame.
				frame.flags(frame.flags() | AVFrame.AV_FRAME_FLAG_KEY);
			}
			adaptor.addQueue(frame, 1, StreamAdaptor.PacketType.VIDEO_FRAME, System.currentTimeMillis());
			avutil.av_frame_free(frame);
		}
		for (String format : formats) {
			File live = new File("webapps/" + APP + "/previews/preview_" + format + "." + format);
			// Each live preview must appear within 10 seconds while the adaptor is still running.
			long deadline = System.currentTimeMillis() + 10000;
			while (!live.exists() && System.currentTimeMillis() < deadline) {
				Thread.sleep(20);
			}
			assertTrue(live.exists(), live.getPath());
		}
		stopAndWait(adaptor);

		for (int i = 0; i < formats.length; i++) {
			File live = new File("webapps/" + APP + "/previews/preview_" + formats[i] + "." + formats[i]);
			// Once stopped, getPreviewPath must name the finished file.
			File finished = new File(muxers.get(i).getPreviewPath());
			assertEquals("preview_" + formats[i] + "_finished." + formats[i], finished.getName());
			assertTrue(finished.exists());
			// After stopping, the live file must be gone and only the _finished copy left.
			assertFalse(live.exists());
			if (formats[i].equals("webp")) {
				// WebP is checked by decoding it with FFmpeg, since standard ImageIO has no WebP
				// reader.
				AVCodecParameters webp = avcodec.avcodec_parameters_alloc();
				webp.codec_type(avutil.AVMEDIA_TYPE_VIDEO);
				webp.codec_id(avcodec.AV_CODEC_ID_WEBP);
				byte[] data = Files.readAllBytes(finished.toPath());
				AVPacket packet = avcodec.av_packet_alloc();
				// The whole file goes into one packet of exactly its size.
				avcodec.av_new_packet(packet, data.length);
				packet.data().put(data);
				assertEquals(180, decode(webp, List.of(packet)).get(0).height());
			} else {
				BufferedImage image = ImageIO.read(finished);
				assertEquals(180, image.getHeight());
				assertEquals(240, image.getWidth());
				// getRGB's low byte is blue; luma 235 with chroma 128 gives near 255 there and
				// luma 16 near 0, so a value above 200 at the centre shows the preview came from
				// frame 2.
				assertTrue((image.getRGB(120, 90) & 0xff) > 200, "preview is from the bright key frame");
			}
		}
	}

	private static IScope scope() {
		// Only the name is supplied; getContext returns null.
		return new IScope() {
			@Override
			public String getName() {
				return APP;
			}

			@Override
			public IContext getContext() {
				return null;
			}
		};
	}

	/** One second of a 440 Hz tone, stereo float planar 48 kHz in frames of 960 samples, as Opus decoding gives */
	private static List<RecordingMuxer> encodeAudio() throws Exception {
		StreamAdaptor adaptor = new StreamAdaptor(true, vertx, "audioStream", 1000);
		// Both encoders run at 64000 bit/s on the same adaptor and take audio from stream index 0.
		AudioEncoder[] encoders = { new OpusEncoder(64000, "audioStream"), new AACEncoder(64000, "audioStream") };
		List<RecordingMuxer> muxers = new ArrayList<>();
		for (AudioEncoder encoder : encoders) {
			RecordingMuxer muxer = new RecordingMuxer();
			muxers.add(muxer);
			encoder.addMuxer(muxer);
			AVChannelLayout layout = new AVChannelLayout();
			avutil.av_channel_layout_default(layout, 2);
			// 48 kHz stereo for both encoders.
			encoder.prepareCodec(48000, layout, 0);
			adaptor.addAudioEncoder(encoder);
		}
		adaptor.start();
		// 50 frames × 960 samples = 48000 samples, one second at 48 kHz.
		for (int i = 0; i < 50; i++) {
			AVFrame frame = avutil.av_frame_alloc();
			frame.format(avutil.AV_SAMPLE_FMT_FLTP);
			frame.sample_rate(48000);
			frame.nb_samples(960);
			avutil.av_channel_layout_default(frame.ch_layout(), 2);
			avutil.av_frame_get_buffer(frame, 0);
			float[] samples = new float[960];
			for (int s = 0; s < 960; s++) {
				// Phase uses the absolute sample number i × 960 + s, so the tone runs on without a
				// jump between frames.
				samples[s] = (float) (0.5 * Math.sin(2 * Math.PI * 440 * (i * 960 + s) / 48000.0));
			}
			new FloatPointer(frame.data(0)).put(samples);
			// Both planes get the same samples, so left and right are equal.
			new FloatPointer(frame.data(1)).put(samples);
			// pts counts samples, so frame i starts at sample i × 960.
			frame.pts(i * 960L);
			adaptor.addQueue(frame, 0, StreamAdaptor.PacketType.AUDIO_FRAME, System.currentTimeMillis());
			avutil.av_frame_free(frame);
		}
		stopAndWait(adaptor);
		return muxers;
	}

	/** A moving diagonal pattern, or a flat picture of luma level */
	private static AVFrame videoFrame(int width, int height, int index, int level) {
		AVFrame frame = avutil.av_frame_alloc();
		frame.format(avutil.AV_PIX_FMT_YUV420P);
		frame.width(width);
		frame.height(height);
		// Alignment 32 may pad each row, so linesize can exceed the width.
		avutil.av_frame_get_buffer(frame, 32);
		for (int plane = 0; plane < 3; plane++) {
			// 4:2:0 chroma planes are half size each way, 160x120 for a 320x240 frame.
			int w = plane == 0 ? width : width / 2;
			int h = plane == 0 ? height : height / 2;
			byte[] row = new byte[w];
			BytePointer data = frame.data(plane);
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					// Chroma 128 is neutral; luma is flat at level, or (x + 2y + 8 × index) mod
					// 256, which shifts the pattern by 8 per frame.
					row[x] = (byte) (plane > 0 ? 128 : level >= 0 ? level : (x + 2 * y + 8 * index) & 0xff);
				}
				// Each row is written at y × linesize so any padding is skipped.
				data.position((long) y * frame.linesize(plane)).put(row);
			}
			data.position(0);
		}
		// pts is the frame index, in the 1/25 time base the encoders are prepared with.
		frame.pts(index);
		return frame;
	}

	private static void stopAndWait(StreamAdaptor adaptor) throws InterruptedException {
		adaptor.stop();
		long deadline = System.currentTimeMillis() + 60000;
		// Polls every 20 ms for up to 60 seconds after stop; the assert below fails the test if it
		// is still recording.
		while (adaptor.isRecording() && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}
		assertFalse(adaptor.isRecording());
	}

	/** Decodes the packets with FFmpeg's decoder, draining it at the end */
	private static List<AVFrame> decode(AVCodecParameters parameters, List<AVPacket> packets) {
		AVCodec codec = avcodec.avcodec_find_decoder(parameters.codec_id());
		AVCodecContext context = avcodec.avcodec_alloc_context3(codec);
		avcodec.avcodec_parameters_to_context(context, parameters);
		assertEquals(0, avcodec.avcodec_open2(context, codec, (AVDictionary) null), codec.name().getString());
		List<AVFrame> frames = new ArrayList<>();
		// One pass past the last packet sends null, which puts the decoder into draining so any
		// frames it still holds come out.
		for (int p = 0; p <= packets.size(); p++) {
			avcodec.avcodec_send_packet(context, p < packets.size() ? packets.get(p) : null);
			AVFrame frame = avutil.av_frame_alloc();
			while (avcodec.avcodec_receive_frame(context, frame) >= 0) {
				frames.add(frame);
				// Each received frame is kept in the list, so a fresh AVFrame is needed for the
				// next one.
				frame = avutil.av_frame_alloc();
			}
		}
		avcodec.avcodec_free_context(context);
		return frames;
	}

	private static double rms(AVFrame frame) {
		float[] samples = new float[frame.nb_samples()];
		// Reads only plane 0, the first channel of planar float audio.
		new FloatPointer(frame.data(0)).get(samples);
		double sum = 0;
		for (float sample : samples) {
			sum += sample * sample;
		}
		// Root mean square of that channel: a sine of amplitude 0.5 gives 0.5 / √2 ≈ 0.354, well
		// above the tests' 0.2 threshold.
		return Math.sqrt(sum / samples.length);
	}
}
