package io.meltedor.enterprise.srt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.bytedeco.javacpp.Loader;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.red5.server.Launcher;

import io.meltedor.AppSettings;
import io.meltedor.datastore.db.DataStore;
import io.meltedor.datastore.db.DataStoreFactory;
import io.meltedor.datastore.db.types.Broadcast;
import io.meltedor.datastore.db.types.Token;
import io.meltedor.enterprise.licence.LicenceService;
import io.meltedor.licence.ILicenceService;
import jakarta.websocket.ClientEndpointConfig;
import jakarta.websocket.ContainerProvider;
import jakarta.websocket.Endpoint;
import jakarta.websocket.EndpointConfig;
import jakarta.websocket.MessageHandler;
import jakarta.websocket.Session;
import licenceserver.RefusingLicenceServer;

/**
 * SRT ingest of the running program: srt-live-transmit (Debian's srt-tools) sends an H.264 + AAC MPEG-TS made
 * with FFmpeg to the SRT port; a WebSocket client plays the stream over WebRTC.
 */
class SRTIngestTest {

	static Launcher launcher = new Launcher();
	static int httpPort;
	static int srtPort;
	static String ffmpeg;
	static File tsFile;
	static DataStore dataStore;
	static SRTAdaptor srtAdaptor;
	static File senderLog = new File("srt-live-transmit.log");

	@BeforeAll
	static void start() throws Exception {
		try (DatagramSocket socket = new DatagramSocket(0)) {
			srtPort = socket.getLocalPort();
		}
		System.setProperty("http.port", "0");
		System.setProperty("srt.port", String.valueOf(srtPort));
		// a rendition below the 240p source, and HLS, as -D settings of a start
		System.setProperty("encoderSettings", "[{\"height\":120,\"videoBitrate\":100000,\"audioBitrate\":32000}]");
		System.setProperty("hlsMuxingEnabled", "true");
		httpPort = launcher.launch().getConnector().getLocalPort();
		dataStore = ((DataStoreFactory) launcher.getAppContext().getBean("dataStoreFactory")).getDataStore();
		srtAdaptor = (SRTAdaptor) launcher.getCommonContext().getBean(SRTAdaptor.SRT_ADAPTOR_BEAN_NAME);

		ffmpeg = Loader.load(org.bytedeco.ffmpeg.ffmpeg.class);
		tsFile = new File("srt-test.ts");
		Process process = new ProcessBuilder(ffmpeg, "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25",
				"-f", "lavfi", "-i", "sine=frequency=440:sample_rate=48000", "-t", "3", "-c:v", "libx264", "-pix_fmt", "yuv420p",
				"-g", "25", "-c:a", "aac", "-f", "mpegts", tsFile.getPath()).inheritIO().start();
		assertEquals(0, process.waitFor());
	}

	@AfterAll
	static void stop() throws Exception {
		launcher.stop();
		List.of("srt.port", "encoderSettings", "hlsMuxingEnabled").forEach(System::clearProperty);
	}

	/** ffmpeg sends the file again and again in real time to srt-live-transmit, which sends it over SRT */
	static List<Process> send(String streamId) throws Exception {
		return ProcessBuilder.startPipeline(List.of(
				new ProcessBuilder(ffmpeg, "-loglevel", "error", "-re", "-stream_loop", "-1", "-i", tsFile.getPath(), "-c", "copy", "-f", "mpegts", "-"),
				new ProcessBuilder("srt-live-transmit", "-a:no", "-chunk:1316", "file://con",
						"srt://127.0.0.1:" + srtPort + "?streamid=" + streamId).redirectErrorStream(true).redirectOutput(senderLog)));
	}

	static void stopSending(List<Process> sender) throws Exception {
		sender.forEach(Process::destroy);
		for (Process process : sender) {
			process.waitFor(10, TimeUnit.SECONDS);
		}
	}

	static String status(String streamId) {
		Broadcast broadcast = dataStore.get(streamId);
		return broadcast == null ? null : broadcast.getStatus();
	}

	static void await(BooleanSupplier condition, String what) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "no " + what);
			Thread.sleep(100);
		}
	}

	/** The sender is refused: srt-live-transmit reads the rejection and no broadcast is made */
	static void assertRefused(String streamId, String broadcastId) throws Exception {
		List<Process> sender = send(streamId);
		await(() -> {
			try {
				return Files.readString(senderLog.toPath()).contains("REJECT");
			}
			catch (Exception e) {
				return false;
			}
		}, "rejection");
		stopSending(sender);
		assertNull(dataStore.get(broadcastId));
		assertTrue(srtAdaptor.getSocketSRTStreamMap().isEmpty());
	}

	@Test
	void publishedStreamIsPlayedOverWebRTCAndFinishesWhenTheSenderStops() throws Exception {
		List<Process> sender = send("WebRTCAppEE/srt1");
		await(() -> "broadcasting".equals(status("srt1")), "broadcasting");
		assertEquals("SRT", dataStore.get("srt1").getPublishType());

		BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
		Session session = ContainerProvider.getWebSocketContainer().connectToServer(new Endpoint() {
			@Override
			public void onOpen(Session session, EndpointConfig config) {
				session.addMessageHandler(String.class, (MessageHandler.Whole<String>) message -> {
					try {
						received.add((JSONObject) new JSONParser().parse(message));
					}
					catch (Exception e) {
						throw new IllegalStateException(e);
					}
				});
			}
		}, ClientEndpointConfig.Builder.create().build(), URI.create("ws://127.0.0.1:" + httpPort + "/WebRTCAppEE/websocket"));
		session.getBasicRemote().sendText("{\"command\":\"play\",\"streamId\":\"srt1\"}");
		JSONObject offer = next(received, "takeConfiguration");
		assertEquals("offer", offer.get("type"));
		assertTrue(((String) offer.get("sdp")).contains("m=video"));
		JSONObject answer = new JSONObject();
		answer.put("command", "takeConfiguration");
		answer.put("streamId", "srt1");
		answer.put("type", "answer");
		answer.put("sdp", ((String) offer.get("sdp")).replace("a=sendonly", "a=recvonly").replace("a=setup:actpass", "a=setup:active"));
		session.getBasicRemote().sendText(answer.toJSONString());
		next(received, "play_started");
		// the source's own rendition beside the application's; the source's HLS has the stream's name
		session.getBasicRemote().sendText("{\"command\":\"getStreamInfo\",\"streamId\":\"srt1\"}");
		assertEquals(List.of(240L, 120L), ((JSONArray) next(received, "streamInformation").get("streamInfo")).stream()
				.map(rendition -> ((JSONObject) rendition).get("streamHeight")).toList());
		await(() -> new File("webapps/WebRTCAppEE/streams/srt1000000000.ts").exists(), "HLS segment of the source");
		session.close();

		stopSending(sender);
		await(() -> "finished".equals(status("srt1")), "finished");
		await(() -> srtAdaptor.getSocketSRTStreamMap().isEmpty(), "socket closed");
	}

	/** The next message with the command or definition; the ones before it are passed over */
	static JSONObject next(BlockingQueue<JSONObject> received, String name) throws InterruptedException {
		JSONObject message;
		while ((message = received.poll(20, TimeUnit.SECONDS)) != null) {
			if (name.equals(message.get("command")) || name.equals(message.get("definition"))) {
				return message;
			}
		}
		throw new AssertionError("no " + name);
	}

	@Test
	void stopSRTStreamStopsThePublisherOfTheSubscriber() throws Exception {
		List<Process> sender = send("WebRTCAppEE/srt2,subscriberId=sub1");
		await(() -> "broadcasting".equals(status("srt2")), "broadcasting");

		assertFalse(srtAdaptor.stopSRTStream("srt2", "sub2"));
		assertTrue(srtAdaptor.stopSRTStream("srt2", "sub1"));
		await(() -> "finished".equals(status("srt2")), "finished");
		await(() -> srtAdaptor.getSocketSRTStreamMap().isEmpty(), "socket closed");
		assertTrue(sender.get(1).waitFor(20, TimeUnit.SECONDS), "the sender sees the connection end");
		stopSending(sender);
	}

	/**
	 * Senders ready over successive waits are all read. The wait is answered as srt_epoll_wait answers: it writes
	 * at most as many sockets as the count says, sets the count to those it wrote and returns how many are ready.
	 */
	@Test
	void sendersReadyOverSuccessiveWaitsAreAllRead() {
		List<List<Integer>> waits = List.of(List.of(11), List.of(11, 12), List.of(11, 12, 13));
		List<Integer> read = new ArrayList<>();
		SRTAdaptor adaptor = new SRTAdaptor() {
			int wait;

			@Override
			public int waitSRTEpoll(int[] sockets, int[] numberOfSockets) {
				if (wait == waits.size()) {
					getRun().set(false);
					return -1;
				}
				List<Integer> ready = waits.get(wait++);
				int written = Math.min(ready.size(), numberOfSockets[0]);
				for (int i = 0; i < written; i++) {
					sockets[i] = ready.get(i);
				}
				numberOfSockets[0] = written;
				return ready.size();
			}

			@Override
			public int getSRTSocketState(int socket) {
				// SRTS_CONNECTED
				return 5;
			}

			@Override
			public void readData(int socket, int status) {
				read.add(socket);
			}

			@Override
			public void acceptIncomingConnection() {
				read.add(0);
			}
		};
		adaptor.getRun().set(true);
		int[] sockets = new int[100];
		adaptor.processEpollEvents(sockets, new int[] { sockets.length });
		assertEquals(List.of(11, 11, 12, 11, 12, 13), read);
	}

	@Test
	void publishersAreRefusedByTheApplicationTokenAndLicenceRules() throws Exception {
		assertRefused("NoSuchApp/srt3", "srt3");

		AppSettings appSettings = (AppSettings) launcher.getAppContext().getBean("app.settings");
		appSettings.setPublishTokenControlEnabled(true);
		try {
			Token token = new Token();
			token.setTokenId("token1");
			token.setStreamId("srt4");
			token.setType("publish");
			token.setExpireDate(Instant.now().getEpochSecond() + 60);
			dataStore.saveToken(token);
			assertRefused("WebRTCAppEE/srt4", "srt4");
			assertRefused("WebRTCAppEE/srt4,token=token2", "srt4");
			List<Process> sender = send("WebRTCAppEE/srt4,token=token1");
			await(() -> "broadcasting".equals(status("srt4")), "broadcasting with the token");
			stopSending(sender);
			await(() -> srtAdaptor.getSocketSRTStreamMap().isEmpty(), "socket closed");
		}
		finally {
			appSettings.setPublishTokenControlEnabled(false);
		}

		RefusingLicenceServer licenceServer = new RefusingLicenceServer();
		licenceServer.start(0);
		LicenceService licenceService = (LicenceService) launcher.getCommonContext().getBean(ILicenceService.BeanName.LICENCE_SERVICE.toString());
		try {
			LicenceService.setLicenseUrl(licenceServer.getCheckUrl());
			licenceService.checkLicence("not-a-licence-key");
			assertTrue(licenceService.isLicenceSuspended());
			assertRefused("WebRTCAppEE/srt5", "srt5");
		}
		finally {
			licenceServer.stop();
			Files.deleteIfExists(Path.of(LicenceService.SUSPENDED_FILE_PATH));
			try (ServerSocket socket = new ServerSocket(0)) {
				LicenceService.setLicenseUrl("http://127.0.0.1:" + socket.getLocalPort() + "/check/licenseStatus");
			}
			licenceService.checkLicence("not-a-licence-key");
		}
	}
}
