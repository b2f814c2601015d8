// Stand-in for the native WebRTC engine (org.webrtc): only the members the code calls. No RTP, no network, no codecs.
// It answers the observers the way the engine does, on its own thread: offers and answers are built from the tracks,
// transceivers and data channels; after the local description it gathers one host candidate; when both descriptions
// are set the connection turns CONNECTED; dispose turns it CLOSED. getStats reports what was sent through it.
package org.webrtc;

import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.webrtc.RtpTransceiver.RtpTransceiverDirection;
import org.webrtc.audio.JavaAudioDeviceModule;

public class PeerConnection {

	public enum IceConnectionState {
		NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
	}

	public enum IceGatheringState {
		NEW, GATHERING, COMPLETE
	}

	public enum SignalingState {
		STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
	}

	public enum TcpCandidatePolicy {
		ENABLED, DISABLED
	}

	public enum SdpSemantics {
		PLAN_B, UNIFIED_PLAN
	}

	public enum BundlePolicy {
		BALANCED, MAXBUNDLE, MAXCOMPAT
	}

	public enum RtcpMuxPolicy {
		NEGOTIATE, REQUIRE
	}

	public enum ContinualGatheringPolicy {
		GATHER_ONCE, GATHER_CONTINUALLY
	}

	public enum KeyType {
		RSA, ECDSA
	}

	public static class IceServer {

		public static class Builder {
			private final String uri;
			private String username = "";
			private String password = "";

			private Builder(String uri) {
				this.uri = uri;
			}

			public Builder setUsername(String username) {
				this.username = username;
				return this;
			}

			public Builder setPassword(String password) {
				this.password = password;
				return this;
			}

			public IceServer createIceServer() {
				return new IceServer(uri, username, password);
			}
		}

		public final String uri;
		public final String username;
		public final String password;

		private IceServer(String uri, String username, String password) {
			this.uri = uri;
			this.username = username;
			this.password = password;
		}

		public static Builder builder(String uri) {
			return new Builder(uri);
		}
	}

	public static class RTCConfiguration {
		public final List<IceServer> iceServers;
		public boolean disableIpv6;
		public boolean enableCpuOveruseDetection = true;
		public int minPort;
		public int maxPort;
		public int portAllocatorFlags;
		public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
		public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
		public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
		public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
		public KeyType keyType = KeyType.ECDSA;
		public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

		public RTCConfiguration(List<IceServer> iceServers) {
			this.iceServers = iceServers;
		}
	}

	public interface Observer {
		void onSignalingChange(SignalingState newState);

		void onIceConnectionChange(IceConnectionState newState);

		void onIceConnectionReceivingChange(boolean receiving);

		void onIceGatheringChange(IceGatheringState newState);

		void onIceCandidate(IceCandidate candidate);

		void onIceCandidatesRemoved(IceCandidate[] candidates);

		void onAddStream(MediaStream stream);

		void onRemoveStream(MediaStream stream);

		void onDataChannel(DataChannel dataChannel);

		void onRenegotiationNeeded();

		void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
	}

	/** the codecs the engine decodes itself when no decoder factory is given */
	private static final Set<String> BUILTIN_DECODERS = Set.of("VP8", "VP9", "H264", "AV1");

	/** the bandwidth estimate it starts with: no network limits it here */
	private static final int START_BITRATE_KBPS = 2500;

	private final PeerConnectionFactory factory;
	private final Observer observer;
	private final ExecutorService engineThread = Executors.newSingleThreadExecutor(r -> new Thread(r, "webrtc-engine"));
	private final List<RtpTransceiver> transceivers = Collections.synchronizedList(new ArrayList<>());
	private final List<DataChannel> dataChannels = Collections.synchronizedList(new ArrayList<>());
	private final List<VideoEncoder> videoEncoders = new ArrayList<>();
	private final List<VideoDecoder> videoDecoders = new ArrayList<>();
	private volatile SessionDescription localDescription;
	private volatile SessionDescription remoteDescription;
	private volatile IceConnectionState iceConnectionState = IceConnectionState.NEW;
	private final long sessionId = System.nanoTime();
	private int port;
	private boolean disposed;

	PeerConnection(PeerConnectionFactory factory, Observer observer) {
		this.factory = factory;
		this.observer = observer;
	}

	public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
		RtpTransceiver transceiver = new RtpTransceiver(track, track instanceof VideoTrack ? "video" : "audio",
				String.valueOf(transceivers.size()));
		transceivers.add(transceiver);
		return transceiver.getSender();
	}

	public List<RtpTransceiver> getTransceivers() {
		return new ArrayList<>(transceivers);
	}

	/**
	 * The init is ignored, so ordered, negotiated and id settings have no effect, unlike the
	 * engine; the channel stays CONNECTING until connectIfReady opens it.
	 */
	public DataChannel createDataChannel(String label, DataChannel.Init init) {
		DataChannel dataChannel = new DataChannel(label);
		dataChannels.add(dataChannel);
		return dataChannel;
	}

	public SessionDescription getLocalDescription() {
		return localDescription;
	}

	public IceConnectionState iceConnectionState() {
		return iceConnectionState;
	}

	/**
	 * The constraints are ignored here, unlike the engine, which reads them; each transceiver that
	 * is not stopped gets a section, audio with Opus 111 only, video with the encoder factory's
	 * codecs numbered from 96.
	 */
	public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
		run(() -> {
			StringBuilder sdp = sessionLines();
			synchronized (transceivers) {
				for (RtpTransceiver transceiver : transceivers) {
					if (!transceiver.stopped) {
						mediaSection(sdp, transceiver.kind, transceiver.getMid(), direction(transceiver.direction),
								transceiver.track.id(), offeredCodecs(transceiver.kind));
					}
				}
			}
			if (!dataChannels.isEmpty()) {
				applicationSection(sdp, String.valueOf(transceivers.size()));
			}
			sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
		});
	}

	/**
	 * Only the offer's codecs that this side can decode are kept, and a section with none becomes
	 * inactive with port 0; the answer names no local track, so tracks added with addTrack do not
	 * appear in it, unlike the engine.
	 */
	public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
		run(() -> {
			SessionDescription offer = remoteDescription;
			if (offer == null || offer.type != SessionDescription.Type.OFFER) {
				sdpObserver.onCreateFailure("CreateAnswer called without a remote offer");
				return;
			}
			StringBuilder sdp = sessionLines();
			for (List<String> section : sections(offer.description)) {
				String kind = section.get(0).substring(2, section.get(0).indexOf(' '));
				String mid = attribute(section, "a=mid:");
				if ("application".equals(kind)) {
					applicationSection(sdp, mid);
					continue;
				}
				List<String> codecs = new ArrayList<>();
				for (String line : section) {
					if (line.startsWith("a=rtpmap:") && isDecodable(kind, line.substring(line.indexOf(' ') + 1).split("/")[0])) {
						codecs.add(line.substring("a=rtpmap:".length()));
					}
				}
				String offered = section.contains("a=sendonly") ? "recvonly" : section.contains("a=recvonly") ? "sendonly" : "recvonly";
				mediaSection(sdp, kind, mid, codecs.isEmpty() ? "inactive" : offered, null, codecs);
			}
			sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp.toString()));
		});
	}

	public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
		run(() -> {
			if (!readable(sdp)) {
				sdpObserver.onSetFailure("Failed to parse SessionDescription.");
				return;
			}
			localDescription = sdp;
			observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
			sdpObserver.onSetSuccess();
			gatherCandidates();
			connectIfReady();
		});
	}

	public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
		run(() -> {
			if (!readable(sdp)) {
				sdpObserver.onSetFailure("Failed to parse SessionDescription.");
				return;
			}
			remoteDescription = sdp;
			observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
			sdpObserver.onSetSuccess();
			addRemoteTracks(sdp);
			connectIfReady();
		});
	}

	/**
	 * The candidate is not parsed or used: any non-null line is accepted once a remote description
	 * is set, where the engine parses it and refuses one it cannot read.
	 */
	public boolean addIceCandidate(IceCandidate candidate) {
		return remoteDescription != null && candidate.sdp != null;
	}

	public void getStats(RTCStatsCollectorCallback callback) {
		// The report holds only track, outbound-rtp and data-channel entries, and only for sending
		// transceivers; the engine also reports transports, candidates and inbound streams.
		run(() -> callback.onStatsDelivered(new RTCStatsReport(stats())));
	}

	public void dispose() {
		synchronized (this) {
			if (disposed) {
				return;
			}
			disposed = true;
		}
		for (DataChannel dataChannel : dataChannels) {
			dataChannel.setState(DataChannel.State.CLOSED);
		}
		for (VideoEncoder encoder : videoEncoders) {
			encoder.release();
		}
		for (VideoDecoder decoder : videoDecoders) {
			decoder.release();
		}
		iceConnectionState = IceConnectionState.CLOSED;
		observer.onIceConnectionChange(IceConnectionState.CLOSED);
		engineThread.shutdown();
	}

	private void run(Runnable task) {
		if (!engineThread.isShutdown()) {
			engineThread.execute(task);
		}
	}

	/**
	 * Gathering runs once and binds no socket: the port is 10000 + sessionId % 50000, e.g.
	 * sessionId 123456789 gives 16789, and a single host candidate is reported, where the engine
	 * gathers on every usable interface and from the configured ICE servers.
	 */
	private void gatherCandidates() {
		if (port != 0) {
			return;
		}
		port = 10000 + (int) (sessionId % 50000);
		observer.onIceGatheringChange(IceGatheringState.GATHERING);
		String mid = midOf(localDescription.description);
		observer.onIceCandidate(new IceCandidate(mid, 0,
				"candidate:1 1 udp 2122260223 " + hostAddress() + " " + port + " typ host generation 0"));
		observer.onIceGatheringChange(IceGatheringState.COMPLETE);
	}

	/**
	 * No connectivity checks run: once both descriptions are set, the state goes from NEW through
	 * CHECKING to CONNECTED at once and every data channel opens; a remote offer with an
	 * application section and no local channel yields one channel labelled remote.
	 */
	private void connectIfReady() {
		if (localDescription == null || remoteDescription == null || iceConnectionState != IceConnectionState.NEW) {
			return;
		}
		iceConnectionState = IceConnectionState.CHECKING;
		observer.onIceConnectionChange(IceConnectionState.CHECKING);
		iceConnectionState = IceConnectionState.CONNECTED;
		observer.onIceConnectionChange(IceConnectionState.CONNECTED);
		observer.onIceConnectionReceivingChange(true);

		for (DataChannel dataChannel : dataChannels) {
			dataChannel.setState(DataChannel.State.OPEN);
		}
		if (dataChannels.isEmpty() && remoteDescription.type == SessionDescription.Type.OFFER
				&& remoteDescription.description.contains("m=application")) {
			DataChannel dataChannel = createDataChannel("remote", new DataChannel.Init());
			observer.onDataChannel(dataChannel);
			dataChannel.setState(DataChannel.State.OPEN);
		}
		startSending();
		startReceiving();
	}

	/**
	 * The receive side of a remote video track starts with a decoder of the decoder factory when one is given
	 * (else the engine's own decoders hand the frames to the track's sinks)
	 */
	private void startReceiving() {
		VideoDecoderFactory decoderFactory = factory.videoDecoderFactory;
		if (decoderFactory == null || remoteDescription.type != SessionDescription.Type.OFFER) {
			return;
		}
		for (List<String> section : sections(remoteDescription.description)) {
			if (section.get(0).startsWith("m=video") && !section.contains("a=recvonly")) {
				for (VideoCodecInfo info : decoderFactory.getSupportedCodecs()) {
					if (localDescription.description.contains(" " + info.name + "/")) {
						VideoDecoder decoder = decoderFactory.createDecoder(info);
						if (decoder != null) {
							videoDecoders.add(decoder);
							// Nothing here calls decode; any frame the decoder returns is released
							// at once.
							decoder.initDecode(new VideoDecoder.Settings(1, 0, 0), (frame, decodeTimeMs, qp) -> frame.release());
						}
						return;
					}
				}
			}
		}
	}

	/** Audio goes out through the audio device module, video through an encoder of the encoder factory */
	private void startSending() {
		JavaAudioDeviceModule adm = factory.getJavaAudioDeviceModule();
		if (adm != null) {
			adm.getAudioRecord().setSender(this::sendAudio);
			adm.start();
		}
		if (factory.videoEncoderFactory == null) {
			return;
		}
		VideoCodecInfo[] supported = factory.videoEncoderFactory.getSupportedCodecs();
		for (RtpTransceiver transceiver : getTransceivers()) {
			if ("video".equals(transceiver.kind) && supported.length > 0) {
				VideoEncoder encoder = factory.videoEncoderFactory.createEncoder(negotiated(supported));
				if (encoder != null) {
					videoEncoders.add(encoder);
					// The settings are fixed at a width and height of 0 and a start of 2500 kbps,
					// where the engine passes the negotiated resolution and its bandwidth
					// estimate; each encoded frame only adds to the transceiver's counters.
					encoder.initEncode(new VideoEncoder.Settings(0, 0, START_BITRATE_KBPS), frame -> transceiver.countSent(frame.buffer.remaining(), true));
				}
			}
		}
	}

	private void sendAudio(String trackLabel, ByteBuffer packet) {
		for (RtpTransceiver transceiver : getTransceivers()) {
			if ("audio".equals(transceiver.kind) && transceiver.track.id().endsWith(trackLabel)) {
				transceiver.countSent(packet.remaining(), false);
			}
		}
	}

	/** the first codec of the answer that the encoder factory supports */
	private VideoCodecInfo negotiated(VideoCodecInfo[] supported) {
		SessionDescription answer = remoteDescription.type == SessionDescription.Type.ANSWER ? remoteDescription : localDescription;
		for (String line : answer.description.split("\r\n")) {
			for (VideoCodecInfo info : supported) {
				if (line.startsWith("a=rtpmap:") && line.contains(" " + info.name + "/")) {
					return info;
				}
			}
		}
		return supported[0];
	}

	private void addRemoteTracks(SessionDescription sdp) {
		if (sdp.type != SessionDescription.Type.OFFER) {
			return;
		}
		MediaStream stream = new MediaStream();
		for (List<String> section : sections(sdp.description)) {
			String msid = attribute(section, "a=msid:");
			if (section.get(0).startsWith("m=video") && msid != null && !section.contains("a=recvonly")) {
				stream.videoTracks.add(new VideoTrack(msid.substring(msid.indexOf(' ') + 1)));
			}
		}
		observer.onAddStream(stream);
		// onAddTrack is called once per remote offer with one new RtpReceiver for the whole
		// stream, even when the stream holds no track, where the engine calls it once per received
		// track.
		observer.onAddTrack(new RtpReceiver(), new MediaStream[] { stream });
	}

	private Map<String, RTCStats> stats() {
		long now = System.currentTimeMillis() * 1000;
		Map<String, RTCStats> map = new LinkedHashMap<>();
		for (RtpTransceiver transceiver : getTransceivers()) {
			if (transceiver.direction != RtpTransceiverDirection.SEND_ONLY && transceiver.direction != RtpTransceiverDirection.SEND_RECV) {
				continue;
			}
			// The ssrc is fixed at 1000 + mid, so mid 0 gives 1000 and the entry
			// RTCOutboundRTPvideoStream_1000, where the engine picks random SSRCs; firCount,
			// pliCount and nackCount below always read 0.
			long ssrc = 1000L + Integer.parseInt(transceiver.getMid());
			String trackStatsId = "RTCMediaStreamTrack_sender_" + transceiver.getMid();
			Map<String, Object> track = new HashMap<>();
			track.put("kind", transceiver.kind);
			track.put("trackIdentifier", transceiver.track.id());
			map.put(trackStatsId, new RTCStats(now, "track", track));

			Map<String, Object> outbound = new HashMap<>();
			synchronized (transceiver) {
				outbound.put("ssrc", ssrc);
				outbound.put("mediaType", transceiver.kind);
				outbound.put("kind", transceiver.kind);
				outbound.put("trackId", trackStatsId);
				outbound.put("packetsSent", transceiver.packetsSent);
				outbound.put("bytesSent", BigInteger.valueOf(transceiver.bytesSent));
				if ("video".equals(transceiver.kind)) {
					outbound.put("firCount", 0L);
					outbound.put("pliCount", 0L);
					outbound.put("nackCount", 0L);
					outbound.put("framesEncoded", transceiver.framesEncoded);
				}
			}
			String id = "RTCOutboundRTP" + transceiver.kind + "Stream_" + ssrc;
			map.put(id, new RTCStats(now, "outbound-rtp", outbound));
		}
		for (DataChannel dataChannel : new ArrayList<>(dataChannels)) {
			Map<String, Object> members = new HashMap<>();
			synchronized (dataChannel) {
				members.put("label", dataChannel.label());
				members.put("state", dataChannel.state().name().toLowerCase());
				members.put("messagesSent", dataChannel.messagesSent);
				members.put("bytesSent", BigInteger.valueOf(dataChannel.bytesSent));
			}
			String id = "RTCDataChannel_" + map.size();
			map.put(id, new RTCStats(now, "data-channel", members));
		}
		return map;
	}

	private StringBuilder sessionLines() {
		return new StringBuilder("v=0\r\no=- ").append(sessionId).append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
	}

	private void mediaSection(StringBuilder sdp, String kind, String mid, String direction, String trackId, List<String> codecs) {
		StringBuilder payloads = new StringBuilder();
		for (String codec : codecs) {
			payloads.append(' ').append(codec.substring(0, codec.indexOf(' ')));
		}
		// The section carries no ice-pwd, fingerprint or ssrc lines, which the engine writes; its
		// ice-ufrag is sessionId % 0xffff in hex.
		sdp.append("m=").append(kind).append(codecs.isEmpty() ? " 0" : " 9").append(" UDP/TLS/RTP/SAVPF").append(payloads).append("\r\n")
				.append("c=IN IP4 0.0.0.0\r\na=ice-ufrag:").append(Long.toHexString(sessionId % 0xffff))
				.append("\r\na=setup:actpass\r\na=mid:").append(mid).append("\r\na=").append(direction).append("\r\n");
		if (trackId != null) {
			sdp.append("a=msid:stream ").append(trackId).append("\r\n");
		}
		sdp.append("a=rtcp-mux\r\n");
		for (String codec : codecs) {
			sdp.append("a=rtpmap:").append(codec).append("\r\n");
		}
	}

	private void applicationSection(StringBuilder sdp, String mid) {
		sdp.append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(mid)
				.append("\r\na=sctp-port:5000\r\n");
	}

	private List<String> offeredCodecs(String kind) {
		List<String> codecs = new ArrayList<>();
		if ("audio".equals(kind)) {
			codecs.add("111 opus/48000/2");
		}
		else if (factory.videoEncoderFactory != null) {
			int payloadType = 96;
			for (VideoCodecInfo info : factory.videoEncoderFactory.getSupportedCodecs()) {
				codecs.add(payloadType++ + " " + info.name + "/90000");
			}
		}
		return codecs;
	}

	private boolean isDecodable(String kind, String codec) {
		if ("audio".equals(kind)) {
			return "opus".equalsIgnoreCase(codec);
		}
		VideoDecoderFactory decoderFactory = factory.videoDecoderFactory;
		if (decoderFactory == null) {
			return BUILTIN_DECODERS.contains(codec.toUpperCase());
		}
		for (VideoCodecInfo info : decoderFactory.getSupportedCodecs()) {
			if (info.name.equalsIgnoreCase(codec)) {
				return true;
			}
		}
		return false;
	}

	private static String direction(RtpTransceiverDirection direction) {
		return direction.name().replace("_", "").toLowerCase();
	}

	private static boolean readable(SessionDescription sdp) {
		// This only checks that the text starts with v=0 and has an m= line, where the engine
		// parses the whole description and refuses malformed lines.
		return sdp != null && sdp.description != null && sdp.description.startsWith("v=0") && sdp.description.contains("\nm=");
	}

	private static List<List<String>> sections(String sdp) {
		List<List<String>> sections = new ArrayList<>();
		for (String line : sdp.split("\r?\n")) {
			if (line.startsWith("m=")) {
				sections.add(new ArrayList<>());
			}
			if (!sections.isEmpty()) {
				sections.get(sections.size() - 1).add(line);
			}
		}
		return sections;
	}

	private static String attribute(List<String> section, String prefix) {
		for (String line : section) {
			if (line.startsWith(prefix)) {
				return line.substring(prefix.length());
			}
		}
		return null;
	}

	private static String midOf(String sdp) {
		for (List<String> section : sections(sdp)) {
			String mid = attribute(section, "a=mid:");
			if (mid != null) {
				return mid;
			}
		}
		return "0";
	}

	/** the first site-local IPv4 address of this machine; the code drops loopback candidates */
	private static String hostAddress() {
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
					if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
						return address.getHostAddress();
					}
				}
			}
		}
		catch (Exception e) {
			// no interface can be read: the loopback address stays
		}
		return "127.0.0.1";
	}
}
