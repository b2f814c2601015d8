/*
 * Starts two cluster-mode nodes in this JVM on different loopback addresses but one HTTP port,
 * with the origin serving the cluster database they share. The tests check what spreads through
 * that database: node registration and heartbeats, settings, broadcast records and viewer counts,
 * and streams relayed from origin to edge. launch sets each node's system properties only while
 * that node starts, so one process can give the two nodes different settings. Helpers fetch each
 * node's beans from its Launcher contexts, and await polls for up to 20 s while data spreads
 * between nodes.
 */
package io.meltedor.enterprise.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.red5.server.Launcher;
import org.springframework.beans.BeanUtils;
import org.webrtc.DataChannel;

import io.meltedor.AppSettings;
import io.meltedor.cluster.ClusterNode;
import io.meltedor.cluster.IClusterStore;
import io.meltedor.datastore.db.DataStore;
import io.meltedor.datastore.db.types.Broadcast;
import io.meltedor.datastore.db.types.BroadcastUpdate;
import io.meltedor.datastore.db.types.StreamInfo;
import io.meltedor.enterprise.IOperationListener;
import io.meltedor.enterprise.cluster.webrtc.EdgeClient;
import io.meltedor.enterprise.cluster.webrtc.OriginServer;
import io.meltedor.enterprise.webrtc.SignallingTest;
import io.meltedor.enterprise.webrtc.WebRTCAdaptor;
import io.meltedor.enterprise.webrtc.WebRTCApplication;
import io.meltedor.enterprise.webrtc.WebRTCMuxer;
import io.meltedor.plugin.api.IClusterStreamFetcher;
import io.meltedor.plugin.api.IPacketListener;
import io.meltedor.plugin.api.StreamParametersInfo;
import io.meltedor.webrtc.VideoCodec;
import io.meltedor.webrtc.api.IWebRTCClient;
import io.meltedor.webrtc.datachannel.IDataChannelMessageSender;
import io.meltedor.websocket.SignallingClient;

/**
 * Two nodes (origin 127.0.0.2, edge 127.0.0.3) on one cluster DB, as the start wires them in cluster mode.
 */
public class ClusterTest {

	static final String KEY = "cluster-test-key";
	/**
	 * Chosen once at class load; both nodes bind this same port and differ only in their host
	 * addresses.
	 */
	static int httpPort = freePort();
	/**
	 * Address of the cluster database, which only the origin serves (clusterdb.serve=true); every
	 * node, including the extra process, points at it.
	 */
	static String dbHost = "127.0.0.1:" + freePort();
	/**
	 * Temporary webapps directory of the origin; tests write stream files into it, and the extra
	 * node reuses it.
	 */
	static File originWebapps;
	static Launcher origin;
	static Launcher edge;

	@BeforeAll
	static void start() throws Exception {
		originWebapps = Files.createTempDirectory("origin-webapps").toFile();
		// The origin starts first because it serves the cluster database at dbHost, which the
		// edge's settings also point to.
		origin = launch("127.0.0.2", "-Dclusterdb.serve=true", "-Dwebapps.dir=" + originWebapps, "-Dorigin.port=" + freePort());
		edge = launch("127.0.0.3");
	}

	@AfterAll
	static void stop() throws Exception {
		// The edge stops before the origin, so the database it uses is still served while it shuts
		// down.
		edge.stop();
		origin.stop();
	}

	/**
	 * Turns each "-Dkey=value" string into a system property (for example "-Dhttp.port=5080"
	 * becomes http.port = 5080) and launches a node. The properties are cleared again even if the
	 * launch fails, so the next node does not inherit them. If a key is given twice, toMap throws
	 * IllegalStateException.
	 */
	static Launcher launch(String host, String... settings) throws Exception {
		List<String> all = new ArrayList<>(List.of("-Dspring.profiles.active=cluster", "-Dclusterdb.host=" + dbHost,
				"-Dhost.address=" + host, "-Dhttp.port=" + httpPort, "-Dcluster.key=" + KEY));
		all.addAll(List.of(settings));
		// substring(2) drops "-D", and the split limit of 2 keeps any further "=" inside the
		// value.
		Map<String, String> properties = all.stream().map(s -> s.substring(2).split("=", 2)).collect(Collectors.toMap(p -> p[0], p -> p[1]));
		properties.forEach(System::setProperty);
		try {
			Launcher launcher = new Launcher();
			launcher.launch();
			return launcher;
		}
		finally {
			properties.keySet().forEach(System::clearProperty);
		}
	}

	@Test
	void nodesRegisterHeartbeatShareSettingsAndLeave() throws Exception {
		IClusterStore originStore = cluster(origin).getClusterStore();
		IClusterStore edgeStore = cluster(edge).getClusterStore();
		// A node id is the launcher instance id followed by the host address; both nodes run in
		// this JVM, so they share the instance id and differ only in the address.
		String originId = Launcher.getInstanceId() + "127.0.0.2";
		String edgeId = Launcher.getInstanceId() + "127.0.0.3";
		// Each node's store lists both nodes, since both read the same cluster database.
		assertEquals(Set.of(originId, edgeId), ids(originStore));
		assertEquals(Set.of(originId, edgeId), ids(edgeStore));

		long lastUpdate = originStore.getClusterNode(edgeId).getLastUpdateTime();
		// A later update time shows that the edge keeps sending heartbeats.
		await(() -> originStore.getClusterNode(edgeId).getLastUpdateTime() > lastUpdate);

		AppSettings saved = new AppSettings();
		// The settings are copied into a fresh object, so the change travels through the cluster
		// store rather than through an edit of the origin's live settings object.
		BeanUtils.copyProperties(app(origin).getAppSettings(), saved);
		saved.setDataChannelPlayerDistribution("publisher");
		originStore.saveSettings(saved);
		// This is the edge's own settings object; the wait passes only if the edge updates that
		// object in place after the save.
		AppSettings edgeSettings = app(edge).getAppSettings();
		await(() -> "publisher".equals(edgeSettings.getDataChannelPlayerDistribution()));

		// a third node in its own process: it lists the others, and leaves the cluster DB when it stops
		File log = File.createTempFile("node", ".log");
		// Under Maven Surefire the test class path is in surefire.test.class.path; otherwise the
		// JVM's own class path is used.
		String classpath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		// The third node is given no cluster.key and shares the origin's webapps directory; its
		// output goes to the log file checked below.
		Process node = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classpath,
				"-Dspring.profiles.active=cluster", "-Dclusterdb.host=" + dbHost, "-Dhost.address=127.0.0.4",
				"-Dhttp.port=" + httpPort, "-Dwebapps.dir=" + originWebapps, "org.red5.server.Launcher")
				.redirectErrorStream(true).redirectOutput(log).start();
		try {
			await(() -> ids(originStore).size() == 3);
			// (?s) lets .* run across the lines of the log; the node must print all three
			// addresses in this order.
			await(() -> read(log).matches("(?s).*Cluster nodes: 127.0.0.2 .*, 127.0.0.3 .*, 127.0.0.4 .*"));
		}
		finally {
			// The process is stopped in finally, so a failed wait does not leave it running.
			node.destroy();
			node.waitFor();
		}
		// Once the process has ended, its node is gone from the cluster database, which leaves the
		// two nodes of this JVM.
		assertEquals(Set.of(originId, edgeId), ids(originStore));
	}

	@Test
	void streamPublishedOnOriginIsPlayedFromEdge() throws Exception {
		// The publisher signals to the origin and the player to the edge, so the player can only
		// get the stream if the edge fetches it from the origin.
		try (SignallingClient publisher = new SignallingClient("127.0.0.2", httpPort);
				SignallingClient player = new SignallingClient("127.0.0.3", httpPort)) {
			publisher.send("command", "publish", "streamId", "edge1");
			publisher.await("start");
			publisher.send("command", "takeConfiguration", "streamId", "edge1", "type", "offer", "sdp", SignallingTest.PUBLISH_OFFER);
			publisher.await("publish_started");

			player.send("command", "play", "streamId", "edge1");
			JSONObject offer = player.await("takeConfiguration");
			assertEquals("offer", offer.get("type"));
			// SignallingTest builds an answer SDP from the offer the edge sent.
			player.send("command", "takeConfiguration", "streamId", "edge1", "type", "answer", "sdp", SignallingTest.answerTo((String) offer.get("sdp")));
			player.await("play_started");
			// The edge now holds the stream, and the origin server for edge1 has exactly one video
			// and one audio connection, which is the edge pulling the stream.
			await(() -> ((WebRTCAdaptor) app(edge).getWebRTCAdaptor()).streamExists("edge1"));
			await(() -> cluster(origin).getOriginServerEndpoint().getOriginServers().stream()
					.anyMatch(s -> "edge1".equals(s.getStreamId()) && s.getVideoConnections().size() == 1 && s.getAudioConnections().size() == 1));
		}
	}

	@Test
	void edgeServesLiveStreamFilesFromOrigin() throws Exception {
		File streams = new File(originWebapps, "WebRTCAppEE/streams");
		streams.mkdirs();
		// The files exist only in the origin's webapps directory, so the edge has to fetch them.
		Files.writeString(new File(streams, "live1.m3u8").toPath(), "#EXTM3U\nlive1000000001.ts\n");
		Files.writeString(new File(streams, "live1000000001.ts").toPath(), "segment-1");
		Broadcast broadcast = new Broadcast();
		broadcast.setStreamId("live1");
		broadcast.setStatus("broadcasting");
		// The record is saved through the edge's data store into the shared database; the origin
		// address tells the edge where to fetch the files.
		broadcast.setOriginAdress("127.0.0.2");
		app(edge).getDataStore().save(broadcast);

		assertEquals("#EXTM3U\nlive1000000001.ts\n", get("127.0.0.3", "live1.m3u8"));
		assertEquals("segment-1", get("127.0.0.3", "live1000000001.ts"));
		// For any response other than 200, get returns the status code as a string.
		assertEquals("404", get("127.0.0.3", "unknown.m3u8"));
	}

	@Test
	void viewersOfBothNodesAndStatusChangesAtOnceAreAllKept() throws Exception {
		DataStore originStore = app(origin).getDataStore();
		DataStore edgeStore = app(edge).getDataStore();
		Broadcast broadcast = new Broadcast();
		broadcast.setStreamId("count1");
		broadcast.setStatus("created");
		originStore.save(broadcast);
		BroadcastUpdate update = new BroadcastUpdate();
		update.setStatus("broadcasting");
		// Eight threads run 40 increments that alternate between the two nodes. One status update
		// through the edge is mixed in after the 21st increment, so writes from both nodes
		// overlap.
		ExecutorService threads = Executors.newFixedThreadPool(8);
		List<Future<Boolean>> calls = new ArrayList<>();
		for (int i = 0; i < 40; i++) {
			DataStore store = i % 2 == 0 ? originStore : edgeStore;
			calls.add(threads.submit(() -> store.updateWebRTCViewerCount("count1", true)));
			if (i == 20) {
				calls.add(threads.submit(() -> edgeStore.updateBroadcastFields("count1", update)));
			}
		}
		for (Future<Boolean> call : calls) {
			assertTrue(call.get());
		}
		threads.shutdown();
		// All 40 increments must survive, and the status update must neither lose increments nor
		// be lost to them.
		assertEquals(40, originStore.get("count1").getWebRTCViewerCount());
		assertEquals("broadcasting", edgeStore.get("count1").getStatus());
		// There are 41 decrements for 40 viewers: the last one runs at zero, must still return
		// true, and the count must end at 0 rather than below it.
		for (int i = 0; i < 41; i++) {
			assertTrue(edgeStore.updateWebRTCViewerCount("count1", false));
		}
		assertEquals(0, originStore.get("count1").getWebRTCViewerCount());
	}

	@Test
	void fileWhoseDownloadBreaksOffIsNotReplaced() throws Exception {
		try (ServerSocket origin = fakeOrigin()) {
			File file = new File(Files.createTempDirectory("edge-streams").toFile(), "broken1.m3u8");
			Files.writeString(file.toPath(), "#EXTM3U\n");
			// The fake origin promises 100 bytes but sends 10 and closes, so the download breaks
			// off; the old playlist must stay, and no .tmp file may remain.
			new HttpLiveStreamValve().downloadFile(null, url(origin, "broken1.m3u8"), file, "/broken1.m3u8", null, "token");
			assertEquals("#EXTM3U\n", Files.readString(file.toPath()));
			assertFalse(new File(file.getPath() + ".tmp").exists());
		}
	}

	@Test
	void waitForAFileBeingDownloadedDoesNotHoldUpOtherFiles() throws Exception {
		try (ServerSocket origin = fakeOrigin()) {
			File streams = Files.createTempDirectory("edge-streams").toFile();
			HttpLiveStreamValve valve = new HttpLiveStreamValve();
			List<Thread> slowRequests = new ArrayList<>();
			// Two requests for the same slow file start 300 ms apart, so the second finds the
			// first in progress while the fake origin holds its answer for 3 s.
			for (int i = 0; i < 2; i++) {
				Thread request = new Thread(() -> valve.downloadFile(null, url(origin, "slow1.m3u8"), new File(streams, "slow1.m3u8"), "/slow1.m3u8", null, "token"));
				request.start();
				slowRequests.add(request);
				Thread.sleep(300);
			}
			long start = System.currentTimeMillis();
			valve.downloadFile(null, url(origin, "fast1.m3u8"), new File(streams, "fast1.m3u8"), "/fast1.m3u8", null, "token");
			// The fast file must finish in under 1.5 s, well inside the slow file's 3 s, so a wait
			// on one file must not block another.
			assertTrue(System.currentTimeMillis() - start < 1500, "the other file waited for the slow one");
			// The fake origin answers with the file name, so each file's content is its own name.
			assertEquals("fast1.m3u8", Files.readString(new File(streams, "fast1.m3u8").toPath()));
			for (Thread request : slowRequests) {
				request.join();
			}
			assertEquals("slow1.m3u8", Files.readString(new File(streams, "slow1.m3u8").toPath()));
		}
	}

	/** An origin that answers each file with its name: "slow" ones after 3 s, "broken" ones break off after 10 of 100 bytes */
	static ServerSocket fakeOrigin() throws Exception {
		// Port 0 lets the OS choose the port; url reads it back through getLocalPort.
		ServerSocket server = new ServerSocket(0);
		// Each connection gets its own thread, so a slow answer does not delay the others; once
		// the socket is closed, accept throws and the loop ends.
		Thread accepting = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					new Thread(() -> answer(socket)).start();
				}
				catch (Exception e) {
					// closed
				}
			}
		});
		// The thread is a daemon, so a loop still blocked in accept does not keep the JVM alive.
		accepting.setDaemon(true);
		accepting.start();
		return server;
	}

	/**
	 * Reads the request byte by byte up to the blank line that ends the headers, then answers from
	 * the path.
	 */
	static void answer(Socket socket) {
		try (socket; InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
			StringBuilder request = new StringBuilder();
			int c;
			while (request.indexOf("\r\n\r\n") < 0 && (c = in.read()) != -1) {
				request.append((char) c);
			}
			String name = request.toString().split(" ")[1].replaceAll("^/|\\?.*$", "");
			if (name.startsWith("slow")) {
				Thread.sleep(3000);
			}
			// For broken files the header claims 100 bytes, but only the 10 bytes of "0123456789"
			// are sent before the socket closes; for all other files the length matches the name
			// that is sent.
			int length = name.startsWith("broken") ? 100 : name.length();
			out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + length + "\r\nConnection: close\r\n\r\n"
					+ (name.startsWith("broken") ? "0123456789" : name)).getBytes(StandardCharsets.UTF_8));
			out.flush();
		}
		catch (Exception e) {
			// the client went away
		}
	}

	static String url(ServerSocket origin, String file) {
		// Loopback URL on the fake origin's port; the hostAddress query names the edge node, and
		// answer strips it.
		return "http://127.0.0.1:" + origin.getLocalPort() + "/" + file + "?hostAddress=127.0.0.3";
	}

	@Test
	void edgeClientRelaysOriginPackets() throws Exception {
		StreamInfo streamInfo = streamInfo("relay1", true);
		WebRTCMuxer originMuxer = new WebRTCMuxer(null);
		OriginServer originServer = originServer(streamInfo, originMuxer);

		WebRTCApplication edgeApp = app(edge);
		// The edge client uses the edge node's Vert.x and data store and the same cluster key as
		// the origin server.
		EdgeClient edgeClient = new EdgeClient(streamInfo, edgeApp.getVertx(), edgeApp.getDataStore(), KEY, "WebRTCAppEE");
		edgeClient.setCheckViewerCount(false);
		// The muxer must exist before the player is registered on it.
		WebRTCMuxer edgeMuxer = edgeClient.createMuxer();
		edgeClient.setDataChannelRouter(edgeApp.getDataChannelRouter());
		List<String> received = new ArrayList<>();
		Object player = player(received);
		edgeMuxer.registerWebRTCClient((IWebRTCClient) player);
		// The proxy is also registered as a data channel player of relay1, so messages the edge
		// relays reach it.
		edgeApp.getDataChannelRouter().addPlayer("relay1", (IDataChannelMessageSender) player);
		List<Boolean> closed = new ArrayList<>();
		edgeClient.start(new IOperationListener() {
			public void connectionEstablishCompleted(boolean result, Object object) {
			}
			public void connectionClosed() {
				closed.add(true);
			}
		});
		// One video, one audio and one data channel connection on the origin show that the edge
		// client is fully connected before any packet is sent.
		await(() -> originServer.getVideoConnections().size() == 1 && originServer.getAudioConnections().size() == 1
				&& originServer.getDataChannelConnections().size() == 1);

		// A 300002-byte frame checks that a frame far larger than the others arrives whole.
		String bigFrame = "v2" + "x".repeat(300000);
		for (int i = 1; i <= 3; i++) {
			// Only the first frame is a key frame; the video times are 40, 80 and 120, and the
			// audio times are 20, 40 and 60.
			originMuxer.sendVideoPacketInternal(bytes(i == 2 ? bigFrame : "v" + i), i == 1, i * 40L, 0, null);
			originMuxer.sendTrackAudioPacket(bytes("a" + i), i * 20L, null);
			app(origin).getDataChannelRouter().publisherMessageReceived("relay1", ("d" + i).getBytes(), false);
		}
		// Nine entries are expected: three each of video, audio and data.
		await(() -> received.size() == 9);
		// The player sees video times a million times larger (40 becomes 40000000), while audio
		// times arrive unchanged.
		assertEquals(List.of("v1 true 40000000", bigFrame + " false 80000000", "v3 false 120000000"), only(received, "v"));
		assertEquals(List.of("a1 20", "a2 40", "a3 60"), only(received, "a"));
		assertEquals(List.of("d1", "d2", "d3"), only(received, "d"));

		edgeClient.stop();
		// The listener's connectionClosed must already have run exactly once when stop returns.
		assertEquals(List.of(true), closed);
		// After stop, the player is told its muxer is removed, and the origin drops all three
		// connections.
		await(() -> received.contains("removed") && originServer.getVideoConnections().isEmpty()
				&& originServer.getAudioConnections().isEmpty() && originServer.getDataChannelConnections().isEmpty());
		originServer.stop();
	}

	@Test
	void clusterStreamFetcherGetsPacketsFromOrigin() throws Exception {
		// The stream has no data channel, so only video and audio connections open.
		StreamInfo streamInfo = streamInfo("fetch1", false);
		WebRTCMuxer originMuxer = new WebRTCMuxer(null);
		OriginServer originServer = originServer(streamInfo, originMuxer);

		List<String> received = new ArrayList<>();
		IPacketListener listener = packetListener(received);
		IClusterStreamFetcher fetcher = app(edge).createClusterStreamFetcher();
		assertTrue(fetcher.register("fetch1", listener));
		// a second listener of the stream being fetched gets the stream's parameters too
		List<String> second = new ArrayList<>();
		IPacketListener secondListener = packetListener(second);
		// The second listener gets the stream information during register itself, as the next line
		// checks: 640x360 with a 1/1000 video time base (although the stream's video timebase is
		// 90000), and the 48000 audio rate.
		assertTrue(fetcher.register("fetch1", secondListener));
		assertEquals(List.of("video info 640x360 1/1000", "audio info 48000"), second);
		// Removing the second listener leaves the fetch running for the first.
		assertTrue(fetcher.remove("fetch1", secondListener));
		await(() -> originServer.getVideoConnections().size() == 1 && originServer.getAudioConnections().size() == 1);

		originMuxer.sendVideoPacketInternal(bytes("frame"), true, 40, 0, null);
		originMuxer.sendTrackAudioPacket(bytes("opus"), 960, null);
		// Four entries are expected: the two information calls first, then the two packets in
		// either order, hence the set comparison; the pts values 40 and 960 pass through
		// unchanged.
		await(() -> received.size() == 4);
		assertEquals(List.of("video info 640x360 1/1000", "audio info 48000"), received.subList(0, 2));
		assertEquals(Set.of("video fetch1 frame 40", "audio fetch1 opus 960"), Set.copyOf(received.subList(2, 4)));

		assertTrue(fetcher.remove("fetch1", listener));
		// With its last listener removed, the fetcher closes both connections to the origin.
		await(() -> originServer.getVideoConnections().isEmpty() && originServer.getAudioConnections().isEmpty());
		originServer.stop();
	}

	/**
	 * Records each call as text: a packet as its type, stream id, payload and pts, and stream
	 * information as the frame size and time base, or the sample rate.
	 */
	static IPacketListener packetListener(List<String> received) {
		return new IPacketListener() {
			public AVPacket onVideoPacket(String streamId, AVPacket packet) {
				return add("video", streamId, packet);
			}
			public AVPacket onAudioPacket(String streamId, AVPacket packet) {
				return add("audio", streamId, packet);
			}
			AVPacket add(String type, String streamId, AVPacket packet) {
				// Copies the payload out of the packet's native memory; the packet is returned for
				// the caller to keep using.
				byte[] data = new byte[packet.size()];
				packet.data().get(data);
				synchronized (received) {
					received.add(type + " " + streamId + " " + new String(data) + " " + packet.pts());
				}
				return packet;
			}
			public void setVideoStreamInfo(String streamId, StreamParametersInfo info) {
				received.add("video info " + info.getCodecParameters().width() + "x" + info.getCodecParameters().height() + " 1/" + info.getTimeBase().den());
			}
			public void setAudioStreamInfo(String streamId, StreamParametersInfo info) {
				received.add("audio info " + info.getCodecParameters().sample_rate());
			}
		};
	}

	@Test
	void originRefusesEdgeWithAnotherKey() throws Exception {
		StreamInfo streamInfo = streamInfo("refused1", false);
		OriginServer originServer = originServer(streamInfo, new WebRTCMuxer(null));
		WebRTCApplication edgeApp = app(edge);
		// Same stream, but with a key other than the origin server's KEY.
		EdgeClient edgeClient = new EdgeClient(streamInfo, edgeApp.getVertx(), edgeApp.getDataStore(), "another-key", "WebRTCAppEE");
		edgeClient.setCheckViewerCount(false);
		edgeClient.createMuxer();
		edgeClient.start(null);
		// Both sockets exist, so the edge did try to connect.
		await(() -> edgeClient.getSocketVideo() != null && edgeClient.getSocketAudio() != null);
		// Half a second gives the origin time to register connections; none may appear.
		Thread.sleep(500);
		assertTrue(originServer.getVideoConnections().isEmpty() && originServer.getAudioConnections().isEmpty());
		edgeClient.stop();
		originServer.stop();
	}

	@Test
	void liveStreamRequestsNameTheirStream() {
		// The stream id comes from the file name without the resolution and bitrate suffix and the
		// segment number, or from the folder in the per-stream folder form; a REST path gives
		// null.
		assertEquals("live1", new RequestInfo("/WebRTCAppEE/streams/live1_720p2000kbps.m3u8", null).getStreamId());
		assertEquals("live1", new RequestInfo("/WebRTCAppEE/streams/live1_720p2000kbps000000012.ts", null).getStreamId());
		assertEquals("cam2", new RequestInfo("/WebRTCAppEE/streams/cam2/cam2.mpd", null).getStreamId());
		assertEquals(null, new RequestInfo("/WebRTCAppEE/rest/v2/broadcasts/live1.m3u8", null).getStreamId());
	}

	/** The origin side of a stream as a node that publishes it offers it (WebSocketEnterpriseHandler.becomeLocalOrigin, WebRTCAdaptor) */
	static OriginServer originServer(StreamInfo streamInfo, WebRTCMuxer originMuxer) {
		// The stream must carry the port the origin's server listens on, and it is saved through
		// the edge's store into the shared database.
		streamInfo.setOriginPort(cluster(origin).getServerSettings().getOriginServerPort());
		app(edge).getDataStore().saveStreamInfo(streamInfo);
		OriginServer originServer = new OriginServer(streamInfo, cluster(origin).getOriginServerEndpoint(), "WebRTCAppEE", KEY);
		originServer.setDataChannelEnabled(streamInfo.isDataChannelEnabled());
		if (streamInfo.isDataChannelEnabled()) {
			originServer.setDataChannelRouter(app(origin).getDataChannelRouter());
		}
		// Registering on the muxer means packets sent to the muxer are passed on to this origin
		// server.
		originMuxer.registerWebRTCClient(originServer);
		// Waits until the endpoint accepts connections, so an edge client started afterwards can
		// connect.
		await(() -> cluster(origin).getOriginServerEndpoint().isListening());
		return originServer;
	}

	static StreamInfo streamInfo(String streamId, boolean dataChannel) {
		StreamInfo streamInfo = new StreamInfo();
		streamInfo.setStreamId(streamId);
		streamInfo.setVideoEnabled(true);
		streamInfo.setAudioEnabled(true);
		streamInfo.setDataChannelEnabled(dataChannel);
		streamInfo.setWidth(640);
		streamInfo.setHeight(360);
		streamInfo.setVideoCodec(VideoCodec.H264);
		streamInfo.setVideoBitrate(500000);
		streamInfo.setAudioBitrate(64000);
		streamInfo.setVideoRTimebase(90000);
		streamInfo.setAudioRTimebase(48000);
		streamInfo.setHost("127.0.0.2");
		return streamInfo;
	}

	/** A player of the stream on the edge: writes down what it gets */
	static Object player(List<String> received) {
		// One proxy implements both the muxer's client interface and the data channel sender
		// interface, so the same object can be registered with both.
		return Proxy.newProxyInstance(ClusterTest.class.getClassLoader(), new Class<?>[] { IWebRTCClient.class, IDataChannelMessageSender.class },
				(proxy, method, args) -> {
					// Locks on the list, because packets arrive on other threads while the test
					// reads it.
					synchronized (received) {
						switch (method.getName()) {
							// A video entry holds the payload, the key-frame flag and the time, as
							// in "v1 true 40000000".
							case "sendVideoPacket" -> received.add(text((ByteBuffer) args[0]) + " " + args[1] + " " + args[2]);
							case "sendAudioPacket" -> received.add(text((ByteBuffer) args[0]) + " " + args[1]);
							case "sendMessageViaDataChannel" -> received.add(text(((DataChannel.Buffer) args[0]).data));
							case "removeWebRTCMuxer" -> received.add("removed");
							// hashCode and equals use identity, so the proxy works in hashed
							// collections; every other call returns null.
							case "hashCode" -> {
								return System.identityHashCode(proxy);
							}
							case "equals" -> {
								return proxy == args[0];
							}
							default -> {
							}
						}
					}
					return null;
				});
	}

	static List<String> only(List<String> received, String prefix) {
		// Filters under the same lock the proxy writes under.
		synchronized (received) {
			return received.stream().filter(s -> s.startsWith(prefix)).toList();
		}
	}

	static ByteBuffer bytes(String text) {
		return ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
	}

	static String text(ByteBuffer buffer) {
		// Decodes a duplicate, so the caller's buffer position does not move.
		return StandardCharsets.UTF_8.decode(buffer.duplicate()).toString();
	}

	static String get(String host, String file) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://" + host + ":" + httpPort + "/WebRTCAppEE/streams/" + file).openConnection();
		if (connection.getResponseCode() != 200) {
			return String.valueOf(connection.getResponseCode());
		}
		return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/**
	 * The cluster is a server-wide bean of the node, while application beans come from its app
	 * context.
	 */
	static TcpCluster cluster(Launcher launcher) {
		return (TcpCluster) launcher.getCommonContext().getBean("tomcat.cluster");
	}

	static WebRTCApplication app(Launcher launcher) {
		return (WebRTCApplication) launcher.getAppContext().getBean("web.handler");
	}

	static Set<String> ids(IClusterStore store) {
		// Reads the first ten nodes, more than the four this test ever starts.
		return store.getClusterNodes(0, 10).stream().map(ClusterNode::getId).collect(Collectors.toSet());
	}

	static String read(File file) {
		try {
			return Files.readString(file.toPath());
		}
		catch (Exception e) {
			// An unreadable file counts as no match yet, so a wait on the log keeps polling.
			return "";
		}
	}

	/**
	 * Polls every 50 ms and fails the test once 20 s have passed.
	 */
	static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "condition not met in 20 s");
			try {
				Thread.sleep(50);
			}
			catch (InterruptedException e) {
				// Restores the interrupt flag and keeps polling until the deadline.
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Binds port 0 so the OS picks an unused port, closes the socket and returns the port; a
	 * failure becomes unchecked so the method can initialise static fields.
	 */
	static int freePort() {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
		catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
