package io.meltedor.enterprise.webrtc;

import io.meltedor.AppSettings;
import io.meltedor.analytic.model.PlayerStatsEvent;
import io.meltedor.cluster.IStreamInfo;
import io.meltedor.datastore.db.DataStore;
import io.meltedor.enterprise.adaptive.WebRTCEncoderAdaptor;
import io.meltedor.enterprise.webrtc.codec.VirtualVideoEncoderFactory;
import io.meltedor.enterprise.webrtc.datachannel.DataChannelRouter;
import io.meltedor.enterprise.webrtc.trackcontrol.AudioTrackAllocation;
import io.meltedor.enterprise.webrtc.trackcontrol.TrackAllocationController;
import io.meltedor.enterprise.webrtc.trackcontrol.VideoTrackAllocation;
import io.meltedor.logger.LoggerUtils;
import io.meltedor.statistic.type.WebRTCAudioSendStats;
import io.meltedor.statistic.type.WebRTCVideoSendStats;
import io.meltedor.track.ISubtrackPoller;
import io.meltedor.track.ISubtrackPoller.SubtrackListener;
import io.meltedor.webrtc.VideoCodec;
import io.meltedor.webrtc.WebRTCUtils;
import io.meltedor.webrtc.api.IAudioRecordListener;
import io.meltedor.webrtc.api.IWebRTCAdaptor;
import io.meltedor.webrtc.api.IWebRTCClient;
import io.meltedor.webrtc.api.IWebRTCMuxer;
import io.meltedor.webrtc.datachannel.IDataChannelMessageSender;
import io.meltedor.webrtc.datachannel.event.AudioLevelEvent;
import io.meltedor.webrtc.datachannel.event.ControlEvent;
import io.meltedor.webrtc.datachannel.event.RoleEvent;
import io.vertx.core.Context;
import io.vertx.core.Vertx;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.DataChannel.Buffer;
import org.webrtc.DataChannel.Init;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.NaluIndex;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnection.IceConnectionState;
import org.webrtc.PeerConnection.IceGatheringState;
import org.webrtc.PeerConnection.IceServer;
import org.webrtc.PeerConnection.SignalingState;
import org.webrtc.PeerConnection.TcpCandidatePolicy;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.RtpTransceiver.RtpTransceiverDirection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SoftwareVideoDecoderFactory;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.JavaAudioDeviceModule;
import org.webrtc.audio.WebRtcAudioRecord;

public class WebRTCClient implements IWebRTCClient, PeerConnection.Observer, SdpObserver, IDataChannelMessageSender {

	public static final String LOCAL_IPV4_127_0_0_1 = "127.0.0.1";

	public static final String LOCAL_IPV6_127_0_0_1 = "::1";

	private static final String FALSE = "false";
	
	public static final int MAX_ALLOWED_VIDEO_TRACK_COUNT = 1000;

	public static final int MAX_ALLOWED_AUDIO_TRACK_COUNT = 1000;

	public static final String ARDAMS = "ARDAMS";

	public static final String NOT_AVAILABLE = "N/A";

	public static final String INITIAL_REMOTE_IP = "not got yet";

	public static final String CANDIDATE_PAIR = "candidate-pair";
	public static final String REMOTE_CANDIDATE_ID = "remoteCandidateId";
	public static final String IP = "ip";

	private MediaConstraints audioConstraints;
	private MediaConstraints sdpMediaConstraints;
	private PeerConnectionFactory peerConnectionFactory;
	protected PeerConnection peerConnection;
	private AudioSource audioSource;
	private IWebRTCAdaptor webRTCAdaptor;

	protected String streamId;

	private final Map<String, IWebRTCMuxer> registeredWebRTCMuxers = new ConcurrentHashMap<>();

	protected static Logger logger = LoggerFactory.getLogger(WebRTCClient.class);
	protected VirtualVideoEncoderFactory encoderFactory;

	public static final int ADAPTIVE_RESET_COUNT = 90;

	public static final int ADAPTIVE_QUALITY_CHECK_TIME_MS = 5000;
	private volatile boolean isInitialized = false;

	private final AtomicBoolean stopCalled = new AtomicBoolean(false);
	private AtomicBoolean isStreaming = new AtomicBoolean(false);
	private long adaptStreamTimer = -1;

	private volatile boolean remoteDescriptionSet = false;
	private WebRTCPlayStreamInfoListener iWebRTCStreamInfoListener;

	private boolean debugIsFullyFinished = false;

	private long timeToCallStart = 0;
	private long timeToCallStartStreaming = 0;
	private long timeToCallStop = 0;
	protected long fullyStoppedTime = 0;
	public static final String VIDEO_TRACK_ID = "ARDAMSv";
	public static final String AUDIO_TRACK_ID = "ARDAMSa";

	public static final String AUDIO_ECHO_CANCELLATION_CONSTRAINT = "googEchoCancellation";
	public static final String AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT = "googAutoGainControl";
	public static final String AUDIO_HIGH_PASS_FILTER_CONSTRAINT = "googHighpassFilter";
	public static final String AUDIO_NOISE_SUPPRESSION_CONSTRAINT = "googNoiseSuppression";
	public static final String OUTBOUND_RTP = "outbound-rtp";
	public static final String REMOTE_INBOUND_RTP = "remote-inbound-rtp";
	public static final String TRACK_ID = "trackId";
	public static final String TRACK_IDENTIFIER = "trackIdentifier";

	public static final String AUDIO = "audio";
	public static final String MEDIA_TYPE = "mediaType";
	public static final String SSRC = "ssrc"; //ssrc identifier is used to map inbound-rtp stats and outbound-rtp stats
	public static final String KIND = "kind"; //remote-inbound-rtp has kind instead of mediaType so we can use those stats with same ssrc identifier 
	public static final String PACKETS_SENT = "packetsSent";
	public static final String BYTES_SENT = "bytesSent";
	public static final String VIDEO = "video";
	public static final String NACK_COUNT = "nackCount";
	public static final String PLI_COUNT = "pliCount";
	public static final String FIR_COUNT = "firCount";
	public static final String FRAME_ENCODED = "framesEncoded";
	public static final String ROUND_TRIP_TIME = "roundTripTime";
	public static final String JITTER = "jitter";
	public static final String PACKETS_LOST = "packetsLost";
	public static final long MAX_NEGOTIATION_TIMEOUT = 10000;

	private final AtomicInteger excessiveBandwidthCount = new AtomicInteger(0);
	
	public static final String AUDIO_TRACK = "audioTrack";
	public static final String VIDEO_TRACK = "videoTrack";

	private String subscriberId;
	private String scopeName;

	private long lastSendVideoPacketCallTime;
	private long totalSendVideoPacketCallInterval;
	private long sendVideoPacketCallCount = 0;
	private long sendAudioPacketCallCount = 0;
	private long totalSendAudioPacketCallInterval;
	private long lastSendAudioPacketCallTime;

	protected Vertx vertx;

	private String stunServerUri = "stun:stun1.l.google.com:19302";

	private WebRtcAudioRecord audioRecord;

	Semaphore semaphore = new Semaphore(1);
	Queue<IceCandidate> iceCandidateQueue = new ConcurrentLinkedQueue<>();
	private int webRTCPortRangeMin = 0;
	private int webRTCPortRangeMax = 0;
	private long startTime;
	private IAudioPacketSender audioSender;
	private JavaAudioDeviceModule adm;
	private int portAllocatorFlags = 0;
	private final AtomicInteger tryCountBeforeSwitchback = new AtomicInteger(0);
	private int cachedPacketLoss;
	private int cachedRttMeasurement;
	private boolean replaceCandidateAddressWithServerAddress;

	private String serverAddress;
	private boolean disableIpv6 = true;

	private final Map<String, SubtrackState> mapSubtrackState = new ConcurrentHashMap<>();
	private final Set<String> addedTracks = ConcurrentHashMap.newKeySet();
	private AppSettings appSettings;


	private final Map<Long, WebRTCTrackStats> videoTrackStatsMap = new ConcurrentHashMap<>();
	private final Map<Long, WebRTCTrackStats> audioTrackStatsMap = new ConcurrentHashMap<>();

	private final List<String> mediaStreamLabels = Collections.singletonList(ARDAMS);

	private String role = "default";
	private String remoteIpAddress = INITIAL_REMOTE_IP;

	private IVideoPacketSender videoSender;

	protected DataChannel dataChannel;
	private DataChannelRouter dataChannelRouter;
	private VideoCodec codec;
	private List<IStreamInfo> streamInfoList = new ArrayList<>();
	private Vertx webRTCVertx;
	private Context signallingContext;
	private long nativeStatsTimer = -1;
	private Logging.Severity webrtcLogLevel = Logging.Severity.LS_WARNING;
	private String clientInfo;
	private ISubtrackPoller subtrackPoller;
	private SubtrackListener subtrackListener;

	private final DataStore datastore;
	private String currentlyAddingTrackId = null;
	private PeerConnection.SdpSemantics sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
	private long negotiationTimer = -1;
	private final String linkedSessionForSignaling;
	private String turnServerUsername;
	private String turnServerCredential;
	private int videoTrackIdCounter = 0;
	private int audioTrackIdCounter = 0;

	private int maxVideoTrackCount = MAX_ALLOWED_VIDEO_TRACK_COUNT;
	private int maxAudioTrackCount = MAX_ALLOWED_AUDIO_TRACK_COUNT;

	private Map<String, List<String>> trackSelectionMode = new HashMap<>();

	private String selfTrackId = NOT_AVAILABLE; 

	private SessionDescription sdp;

	private TrackAllocationController trackAllocationController;
	private final Object packetLock = new Object();

	private boolean multiTrackStreaming = false;

	private boolean disableTracksByDefault = false;

	public WebRTCClient(String streamId, Vertx vertx, Logging.Severity logLevel, DataStore dataStore, String linkedSessionForSignaling, String userPublishId) {
		this(streamId, vertx, logLevel, dataStore, linkedSessionForSignaling, userPublishId, false);
	}


	public WebRTCClient(String streamId, Vertx vertx, Logging.Severity logLevel, DataStore dataStore, String linkedSessionForSignaling, String userPublishId, boolean disableTracksByDefault) {
		this.streamId = streamId;
		this.vertx = vertx;
		this.linkedSessionForSignaling = linkedSessionForSignaling;
		this.disableTracksByDefault = disableTracksByDefault;

		enableTrack(streamId, (!disableTracksByDefault), (!disableTracksByDefault), "default");

		if(!StringUtils.isBlank(userPublishId)) {
			setSelfTrackId(userPublishId);
		}

		logger.info("WebRTCClient created for streamId:{} client:{}", streamId, this.hashCode());

		setAudioSender((trackId, audioPacket) -> logger.debug("Audio Sender is not set yet for {} and client {}",
				streamId, this.hashCode()));

		setVideoSender((encodedFrameBuffer, isKeyFrame, timestampNs, frameRotation, naluIndices, trackId) -> logger.debug("Video Sender is not set yet for {} and client {}",
				streamId, this.hashCode()));
		this.webrtcLogLevel = logLevel;
		this.datastore = dataStore;
		this.trackAllocationController = new TrackAllocationController(this);

		this.trackSelectionMode.put("default", Arrays.asList("default"));
	}

	public void setPeerConnection(PeerConnection peerConnection) {
		this.peerConnection = peerConnection;
	}

	@Override
	public String getStreamId() {
		return streamId;
	}

	public void setWebRTCAdaptor(IWebRTCAdaptor webRTCAdaptor) {
		this.webRTCAdaptor = webRTCAdaptor;
	}


	@Override
	public void sendVideoPacket(ByteBuffer data, boolean isKeyFrame, long timestampNs, int frameRotation, final List<NaluIndex> naluIndices, String trackId) {
		logger.trace("Nalu indices size: {} streamId:{}  client hash:{}", naluIndices.size(), streamId, this.hashCode());
		videoSender.sendVideo(data, isKeyFrame, timestampNs, frameRotation, naluIndices, trackId);
	}

	@Override
	public void sendAudioPacket(ByteBuffer audioPacket, long timestamp, String trackId) {

		if (isAudioTrackEnabledFor(trackId)) {
			long now = System.currentTimeMillis();
			sendAudioPacketCallCount++;

			totalSendAudioPacketCallInterval += lastSendAudioPacketCallTime != 0 ? (now - lastSendAudioPacketCallTime) : 0;
			lastSendAudioPacketCallTime = now;
			audioSender.sendAudio(getTransceiverId(trackId, AUDIO_TRACK_ID), audioPacket);
		}
		else {
			logger.trace("sendAudioPacket cannot sent because it's not enabled for trackId: {}", trackId);
		}
	}

	public boolean isAudioTrackEnabledFor(String trackId) {
		boolean enabled = false;
		SubtrackState trackState = mapSubtrackState.get(trackId);
		if(trackState != null && isPlayable(role, trackState.getRole())) {
			enabled = trackState.isAudioEnabled();
		}

		return enabled;
	}

	public boolean isVideoTrackEnabledFor(String trackId) {
		boolean enabled = false;
		SubtrackState trackState = mapSubtrackState.get(trackId);
		if(trackState != null && isPlayable(role, trackState.getRole())) {
			enabled = trackState.isVideoEnabled();
		}

		return enabled;
	}

	public boolean isPlayable(String myRole, String subtrackRole) {
		List<String> role = trackSelectionMode.get(myRole);
		return role != null && role.contains(subtrackRole);
	}
	
	public boolean isTrackAudioOnly(String trackId) {
		List<IStreamInfo> infoList = webRTCAdaptor.getStreamInfo(trackId);
		boolean noStreamInfo = (infoList == null) || (infoList.isEmpty());
		if(!noStreamInfo) {
			return infoList.get(0).getVideoCodec() == VideoCodec.NOVIDEO;
		}
		return false;
	}

	public void addTrackOnTheFly(String trackId, String role) {
		if(trackId.equals(selfTrackId)) {
			logger.debug("addTrackOnTheFly track Id {} is same with selfTrackId:{} so it's not being added client:{}", trackId, selfTrackId, this.hashCode());
			return;
		}

		if(stopCalled.get()) {
			logger.info("Stop is already called for {} viewer hashcode:{} while calling addTrackOnTheFly", streamId, this.hashCode());
			return;
		}

		logger.info("addTrackOnTheFly track {} will be added to {} for selfTrackId: {} client:{}", trackId, streamId, selfTrackId, this.hashCode());

		vertx.executeBlocking(() -> {
			iWebRTCStreamInfoListener.sendSubtrackAdded(streamId, trackId);
			return null;
		}, false);

		if(!addedTracks.contains(trackId)) {
			addedTracks.add(trackId);
		}
		else {
			logger.info("Track {} is already added to the viewer {}. So it won't be added again", trackId, streamId);
			return;
		}

		vertx.executeBlocking(() -> {

			if(stopCalled.get()) {
				logger.info("Stop is already called for {} viewer hashcode:{} before acquiring semaphore before calling newSubtrackAdded ", streamId, this.hashCode());
				return null;
			}

			acquireOfferCreateSemaphore();
			executeOnSignallingThread(() -> {
				newSubtrackAdded(trackId, role);
			});
			return null;
		}, false);

	}



	/*
	 * New subtrack is being added to mainTrack publishing. 
	 * This method handles the signaling part about relaying the new track. SDP Offer and Answer and Candidate
	 */
	public void newSubtrackAdded(String trackId, String role) {
		if(stopCalled.get()) {
			logger.info("Stop is already called for {} viewer hashcode:{} in newSubtrackAdded", streamId, this.hashCode());
			return;
		}

		logger.debug("Entering newSubtrackAdded track Id:{} selfTrackId:{} role: {}", trackId, selfTrackId, role);

		addedTracks.add(trackId);
		boolean audioOnly = isTrackAudioOnly(trackId);

		SubtrackState trackState = mapSubtrackState.get(trackId);
		if(trackState == null) {
			trackState = enableTrack(trackId, !audioOnly, true, role);
		}

		logger.info("newSubtrackAdded track Id:{} selfTrackId:{} as video: {} audio: {} role: {} client: {}", 
				trackId, selfTrackId, trackState.isVideoEnabled(), trackState.isAudioEnabled(), role, this.hashCode());

		boolean negotiate = false;
		if(!audioOnly && trackState.isVideoEnabled()) {

			if(isVideoTrackEnabledFor(trackId) && trackAllocationController.getVideoTrackAssigmentSize() < maxVideoTrackCount) {
				String videoTrackId = createNewVideoTrack();
				trackAllocationController.tryToAssignVideoTrack(trackId);

				logger.info("Video track with label:{} and trackId:{} is added to webrtc client that plays:{} and its selfTrackId publishes to {}", videoTrackId, trackId, streamId, selfTrackId);
				negotiate = true;
			}
		}

		if(trackState.isAudioEnabled()) {
			if(isAudioTrackEnabledFor(trackId) && trackAllocationController.getAudioTrackAssigmentSize() < maxAudioTrackCount) {
				String audioTrackId = createNewAudioTrack();
				trackAllocationController.tryToAssignAudioTrack(trackId);

				logger.info("Audio track with label:{} and trackId:{} is added to webrtc client that plays:{} and its selfTrackId publishes to {}", audioTrackId, trackId, streamId, selfTrackId);
				negotiate = true;
			}
		}

		if(getAppSettings().isDataChannelEnabled()) {
			getDataChannelRouter().addPlayer(trackId, this);
		}
		else {
			logger.info("Data channel is not enabled so player is not added for trackId: {} in mainTrackId: {} and client: {}, selfTrackId: {}", 
					trackId, streamId, this.hashCode(), selfTrackId);
		}

		if (codec != null) {
			registerToSubtrackMuxer(trackId);
		}

		if(disableTracksByDefault) {
			enableTrack(trackId, false, false, role);
		}

		if(negotiate) 
		{
			currentlyAddingTrackId = trackId;

			logger.info("Currently added track is {} for stream:{} and selfTrackId:{} client:{}", currentlyAddingTrackId, streamId, selfTrackId, this.hashCode());

			createOffer();
		} else {
			logger.info("No need to negotiate for track is {} for stream:{} and selfTrackId:{} client:{}", trackId, streamId, selfTrackId, this.hashCode());

			releaseSemaphore();
		}

	}

	public void registerToSubtrackMuxer(String trackId) {
		SubtrackState trackState = mapSubtrackState.get(trackId);

		if (trackState != null) {
			if(!trackState.isRegistered()) {
				boolean registered = webRTCAdaptor.registerWebRTCClient(trackId, this, codec);
				logger.info("RegisterWebRTCClient {} to WebRTCMuxer. Operation result is {} with codec {} to webrtc adaptor for trackId {} selfTrackId:{}", this.hashCode(), registered ,codec, trackId, selfTrackId);
				trackState.setRegistered(registered);
			}
			else {
				logger.info("WebRTCClient is already registered for trackId:{} in mainTrackId:{} and client:{}, selfTrackId:{}", 
						trackId, streamId, this.hashCode(), selfTrackId);
			}
		}
		else {
			logger.warn("trackState is null for trackId:{} in mainTrackId:{} client:{} selfTrackId:{}. Track is likely removed before it starts", 
					trackId, streamId, this.hashCode(), selfTrackId);
		}
	}

	public String createNewAudioTrack() {
		String audioTrackId = nextAudioTrackId();
		startNewWebRTCAudioTracks(audioTrackId);
		trackAllocationController.createNewAudioTrackAssignment(audioTrackId);

		return audioTrackId;
	}

	@NotNull
	public String createNewVideoTrack() {		
		String videoTrackId = nextVideoTrackId();
		encoderFactory.createNewEncoder(videoTrackId);
		startNewWebRTCVideoTracks(videoTrackId);
		trackAllocationController.createNewVideoTrackAssignment(videoTrackId);
		return videoTrackId;
	}

	public void removeTracksOnTheFly(String trackId) {
		if(stopCalled.get()) {
			logger.info("Stop is already called for {} viewer hashcode:{} in entering the removeTracksOnTheFly selfTrackId:{}", streamId, this.hashCode(), selfTrackId);
			return;
		}

		if(!mapSubtrackState.containsKey(trackId) && !addedTracks.contains(trackId)) {
			logger.info("Track {} is not in the map or list so it cannot be removed for selfTrackId:{}",trackId, selfTrackId);
			return;
		}

		logger.info("Removing track:{} on the fly for the webrtc viewer from the main track:{} hashcode:{} selftrackId:{}", 
				trackId, streamId, this.hashCode(), selfTrackId);

		vertx.executeBlocking(() -> {
			iWebRTCStreamInfoListener.sendSubtrackRemoved(streamId, trackId);			
			return null;
		}, false);




		mapSubtrackState.remove(trackId);
		addedTracks.remove(trackId);

		if(trackId.equals(selfTrackId)) {
			logger.info("removeTracksOnTheFly track Id {} is same with selfTrackId:{} so no need to negoriate :{}", trackId, selfTrackId, this.hashCode());
			return;
		}

		vertx.executeBlocking(() -> {
			if(stopCalled.get()) {
				logger.info("Stop is already called for {} viewer hashcode:{} before acquiring the semaphore in removeTracksOnTheFly selfTrackId:{}", streamId, this.hashCode(), selfTrackId);
				return null;
			}
			acquireOfferCreateSemaphore();

			executeOnSignallingThread(() -> {
				subtrackRemoved(trackId);
			});
			return null;
		}, false);
	}



	public void subtrackRemoved(String trackId) {
		if(stopCalled.get()) {
			logger.info("Stop is already called for {} viewer hashcode:{} in entering subtrackRemoved", streamId, this.hashCode());
			return;
		}

		logger.debug("Entering subtrackRemoved track Id:{} selfTrackId:{} role: {} and mainTrackId:{}", trackId, selfTrackId, role, streamId);

		getDataChannelRouter().removePlayer(trackId, this);

		mapSubtrackState.remove(trackId);
		addedTracks.remove(trackId);

		boolean negotiate = false;


		if(processAudioTrackRemovalOperations(trackId)) {
			negotiate = true;
		}

		if(processVideoTrackRemovalOperations(trackId)) {
			negotiate = true;
		}

		if(negotiate) {
			logger.info("Negotiation is needed after removing track:{} mainTrackId:{} client:{} selfTrackId:{}", trackId, streamId, this.hashCode(), selfTrackId);
			createOffer();
		}
		else {
			logger.info("No need to negotiate after removing track:{} mainTrackId:{} client:{} selfTrackId:{}", trackId, streamId, this.hashCode(), selfTrackId);
			releaseSemaphore();
		}
	}

	private boolean processVideoTrackRemovalOperations(String trackId) {
		boolean negotiate = false;
		VideoTrackAllocation vta = trackAllocationController.getVideoTrackAssignmentFor(trackId);

		int videoEnabledSubtrackCount = currentVideoEnabledSubtrackCount();
		if(maxVideoTrackCount > videoEnabledSubtrackCount) {
			if(vta == null) {

				vta = trackAllocationController.getEmptyVideoTrackAssignment();
			}
			if (vta != null) {
				trackAllocationController.removeVideoTrackAllocation(vta);
				stopVideoTransceiver(vta.getLabel());
				negotiate = true;
			}
			else {
				logger.debug("VideoTrackAllocation is null for trackId:{} in mainTrackId:{} client:{} selfTrackId:{}", trackId, streamId, this.hashCode(), selfTrackId);
			}
		}
		else {
			if(vta != null) {
				vta.setAssignedStreamId(StringUtils.EMPTY);
				logger.info("VideoTrackAllocation will not be stopped because currentVideoEnabledSubtrackCount:{} is bigger or equal to maxVideoTrackCount:{} null for trackId:{} in mainTrackId:{} client:{} selfTrackId:{}", videoEnabledSubtrackCount, maxVideoTrackCount, trackId, streamId, this.hashCode(), selfTrackId);	
			}			
			else {
				logger.debug("VideoTrackAllocation is null for trackId:{} in mainTrackId:{} client:{} selfTrackId:{}", trackId, streamId, this.hashCode(), selfTrackId);
			}
		}
		return negotiate;
	}


	private boolean processAudioTrackRemovalOperations(String trackId) {

		boolean negotiate = false;
		AudioTrackAllocation ata = trackAllocationController.getAudioTrackAssignmentFor(trackId);

		//stop transceiver if it's existing

		long audioEnabledSubtrackCount = currentAudioEnabledSubtrackCount();
		if(maxAudioTrackCount > audioEnabledSubtrackCount ) {
			if(ata == null) {
				ata = trackAllocationController.getEmptyAudioTrackAssignment();
				logger.debug("Checked empty audio track assigment instance is :{} because AudioTrackAllocation is null for "
						+ "trackId:{} in mainTrackId:{} client:{} selfTrackId:{}", ata, trackId, streamId, this.hashCode(), selfTrackId);

			}
			if(ata != null) {
				trackAllocationController.removeAudioTrackAllocation(ata);
				stopAudioTransceiver(ata.getLabel());
				negotiate = true;
			}
			else {
				logger.info("AudioTrackAllocation is null for trackId:{} in mainTrackId:{} client:{} selfTrackId:{}", trackId, streamId, this.hashCode(), selfTrackId);
			}
		}
		else {
			if (ata != null) {
				ata.setAssignedStreamId(StringUtils.EMPTY);
				logger.debug("AudioTrackAllocation will not be stopped because audioEnabledSubtrackCount:{} is bigger or equal to maxAudioTrackCount:{} null for trackId:{} in mainTrackId:{} client:{} selfTrackId:{}", audioEnabledSubtrackCount, maxAudioTrackCount, trackId, streamId, this.hashCode(), selfTrackId);	
			}
			else {
				logger.debug("AudioTrackAllocation is null for trackId:{} in mainTrackId:{} client:{} selfTrackId:{}", trackId, streamId, this.hashCode(), selfTrackId);
			}
		}
		return negotiate;
	}


	public int currentVideoEnabledSubtrackCount() {
		int count = 0;
		for (SubtrackState subtrackState : mapSubtrackState.values()) {
			if(subtrackState.isVideoEnabled()) {
				count++;
			}
		}
		return count;
	}

	public int currentAudioEnabledSubtrackCount() {
		int count = 0;
		for (SubtrackState subtrackState : mapSubtrackState.values()) {
			if(subtrackState.isAudioEnabled()) {
				count++;
			}
		}
		return count;
	}

	public void stopAudioTransceiver(String audioTrackId) {
		RtpTransceiver audioTranceiver = getTransceiver(audioTrackId, AUDIO_TRACK_ID);
		if(audioTranceiver != null) {
			logger.info("Audio Transceiver for {} will be inactive for mainTrack:{} client:{} selfTrackId:{}", audioTrackId, streamId, this.hashCode(), selfTrackId);
			audioTranceiver.stop();
		}
		else {
			logger.warn("Audio Transceiver will not be stopped because no audio transceiver for {}  in mainTrack:{} client:{} selfTrackId:{}", audioTrackId, streamId, this.hashCode(), selfTrackId);
		}
	}

	public void stopVideoTransceiver(String videoTrackId) {
		RtpTransceiver videoTranceiver = getTransceiver(videoTrackId, VIDEO_TRACK_ID);

		if(videoTranceiver != null) {
			logger.info("Video Transceiver for {} will be inactive for mainTrack:{} client:{} selfTrackId:{}", videoTrackId, streamId, this.hashCode(), selfTrackId);
			videoTranceiver.stop();
		}
		else {
			logger.warn("Video Transceiver will not be stopped because no video transceiver for {} in mainTrack:{} client:{} selfTrackId:{}", videoTrackId, streamId, this.hashCode(), selfTrackId);
		}
	}


	public void increaseVideoTrackCountTo(int size) {
		logger.info("Increase video track count to {} for stream:{} client:{} selfTrackId:{}", size, streamId, this.hashCode(), selfTrackId);

		vertx.executeBlocking(() -> {
			acquireOfferCreateSemaphore();
			executeOnSignallingThread(() -> {

				logger.debug("Increase video tracks, current vta size:{} desired: {} getMaxPlayableTrackCount size:{}", trackAllocationController.getVideoTrackAssigmentSize(),size, getMaxPlayableTrackCount());

				while(trackAllocationController.getVideoTrackAssigmentSize() < Math.min(size, getMaxPlayableTrackCount())) {
					String videoTrackId = createNewVideoTrack();
					logger.debug("Video track with trackId:{} is added to webrtc client that plays:{} and its selfTrackId publishes to {}", videoTrackId, streamId, selfTrackId);
				}


				trackAllocationController.fillUnassignedVideoTracks(mapSubtrackState);
				createOffer();
			});
			return null;
		}, false);		
	}

	public int getMaxPlayableTrackCount() {
		int maxPlayableTrackCount = getCurrentSubtracks().size();
		maxPlayableTrackCount -= (this.getCurrentSubtracks().contains(streamId) ? 1 : 0);
		maxPlayableTrackCount -= (this.getCurrentSubtracks().contains(selfTrackId) ? 1 : 0);
		return maxPlayableTrackCount;
	}


	public void decreaseVideoTrackCountTo(int size) {
		logger.info("Decrease video track count to {} for stream:{} client:{} selfTrackId:{}", size, streamId, this.hashCode(), selfTrackId);

		vertx.executeBlocking(() -> {
			acquireOfferCreateSemaphore();
			executeOnSignallingThread(() -> {

				List<VideoTrackAllocation> deleteList = trackAllocationController.decreaseVideoTrackCountTo(size);

				for (VideoTrackAllocation vta : deleteList) {
					stopVideoTransceiver(vta.getLabel());
				}

				createOffer();
			});
			return null;
		}, false);		
	}

	public void createOffer() {
		peerConnection.createOffer(this, sdpMediaConstraints);
	}

	public void acquireOfferCreateSemaphore() {
		try {
			logger.info("Before semaphore acquire streamId:{} for client:{} and selftrackId:{}", streamId, this.hashCode(), selfTrackId);
			semaphore.acquire();
			negotiationTimer = vertx.setTimer(MAX_NEGOTIATION_TIMEOUT, timerId -> {
				logger.warn("Semaphore released by timer for {}", this.hashCode());
				negotiationTimer = -1;
				semaphore.release();
			});
			logger.info("After semaphore acquire streamId:{} for {} and selfTrackId:{}", streamId, this.hashCode(), selfTrackId);
		}
		catch (InterruptedException e) {
			logger.error(ExceptionUtils.getStackTrace(e));
			Thread.currentThread().interrupt();
		}
	}

	public String getTransceiverId(String trackId, String prefix) {
		return prefix + trackId;
	}

	public RtpTransceiver getTransceiver(String trackId, String prefix) {

		if(stopCalled.get()) {
			logger.info("Stop is already called returning null for getTransceiver({}) hascode:{}", trackId, this.hashCode());
			return null;
		}

		String transceiverId = getTransceiverId(trackId, prefix);

		if(sdpSemantics.equals(PeerConnection.SdpSemantics.UNIFIED_PLAN)) {
			List<RtpTransceiver> transceivers = peerConnection.getTransceivers();
			for (RtpTransceiver transceiver : transceivers) {
				if(transceiver.getSender().id().contentEquals(transceiverId)) {
					return transceiver;
				}
			}
		}
		return null;
	}


	@Override
	public int getTargetBitrate() {
		return encoderFactory.getEncoder(streamId).getAdjustedBitrate();
	}

	@Override
	public int getPacketLoss() {
		return encoderFactory.getEncoder(streamId).getPacketLossAverage();
	}

	@Override
	public int getRttMeasurement() {
		return encoderFactory.getEncoder(streamId).getRttMeasurementsAverage();
	}

	public PeerConnectionFactory createPeerConnectionFactory(List<VideoCodec> codecList) {
		PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder().setFieldTrials(null).createInitializationOptions());

		encoderFactory = new VirtualVideoEncoderFactory(streamId, new ArrayList<>(), codecList, appSettings);
		SoftwareVideoDecoderFactory decoderFactory = new SoftwareVideoDecoderFactory();

		PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
		options.disableNetworkMonitor = true;
		options.networkIgnoreMask = 1 << 4; // NetworkMonitorAutoDetect.ADAPTER_TYPE_LOOPBACK;

		adm = JavaAudioDeviceModule.builder(null)
				.setUseHardwareAcousticEchoCanceler(false)
				.setUseHardwareNoiseSuppressor(false)
				.setAudioRecordErrorCallback(null)
				.setAudioTrackErrorCallback(null)
				.setAudioRecordListener(new IAudioRecordListener() {

					@Override
					public void audioRecordStoppped() {
						stopAudioSender();
					}

					@Override
					public void audioRecordStarted() {
						setAudioSender((trackId, audioPacket) -> {
							String track = trackAllocationController.getAudioTrack(trackId);
							if (track != null) {
								audioRecord.notifyEncodedData(track, audioPacket);
							}
						});
					}
				})
				.createAudioDeviceModule();

		audioRecord = adm.getAudioRecord();

		return PeerConnectionFactory.builder()
				.setOptions(options)
				.setAudioDeviceModule(adm)
				.setVideoEncoderFactory(encoderFactory)
				.setVideoDecoderFactory(decoderFactory)
				.createPeerConnectionFactory();

	}

	protected void stopAudioSender() {
		setAudioSender((trackId, audioPacket) -> {
			logger.error("sendAudio was called while stopping for stream {} & client {}.", streamId, this.hashCode());
		});
	}

	public void sendAudioTrackAssignments() {

		JSONObject jsonResponse = new JSONObject();
		jsonResponse.put("eventType", "AUDIO_TRACK_ASSIGNMENT");
		jsonResponse.put("streamId", streamId);
		JSONArray jsonArray = new JSONArray();

		for (AudioTrackAllocation ata : trackAllocationController.getAudioTrackAssignments()) {
			JSONObject streamJSON = new JSONObject();
			streamJSON.put("audioLabel", ata.getLabel());
			streamJSON.put("trackId", ata.getAssignedStreamId());
			streamJSON.put("audioLevel", ata.getCurrentLevel());
			jsonArray.add(streamJSON);
		}
		jsonResponse.put("payload", jsonArray);
		
		String message = jsonResponse.toJSONString();
		sendMessageViaDataChannel(new DataChannel.Buffer(ByteBuffer.wrap(message.getBytes()), false));
		logger.debug("sendAudioTrackAssignments for streamId:{} selfTrackId:{} -> {}", streamId, selfTrackId, message);
	}

	public void sendVideoTrackAssignments() {

		vertx.executeBlocking(() -> {

			JSONObject jsonResponse = new JSONObject();
			jsonResponse.put("eventType", "VIDEO_TRACK_ASSIGNMENT_LIST");
			jsonResponse.put("streamId", streamId);
			JSONArray jsonArray = new JSONArray();
			for (VideoTrackAllocation vta : trackAllocationController.getVideoTrackAssignments()) {
				JSONObject streamJSON = new JSONObject();
				streamJSON.put("videoLabel", vta.getLabel());
				streamJSON.put("trackId", vta.getAssignedStreamId());
				streamJSON.put("reserved", vta.isReserved());
				jsonArray.add(streamJSON);
			}
			jsonResponse.put("payload",  jsonArray);

			String message = jsonResponse.toJSONString();
			sendMessageViaDataChannel(new DataChannel.Buffer(ByteBuffer.wrap(message.getBytes()), false));
			logger.debug("sendVideoTrackAssignments for streamId:{} and selfTrackId:{} -> {}", streamId, selfTrackId, message);
			return null;
		}, false);


	}

	public void sendTrackListUpdatedMessage() {

		vertx.executeBlocking(() -> {

			JSONObject jsonResponse = new JSONObject();
			jsonResponse.put("command", "event");
			jsonResponse.put("eventType", "TRACK_LIST_UPDATED");
			jsonResponse.put("streamId", streamId);
			String message = jsonResponse.toJSONString();
			sendMessageViaDataChannel(new DataChannel.Buffer(ByteBuffer.wrap(message.getBytes()), false));
			return null;
		}, false);
	}

	public void setWebRTCVertx(Vertx webRTCVertx) {
		this.webRTCVertx = webRTCVertx;
		
		signallingContext = webRTCVertx.getOrCreateContext();
	}

	public void start() {
		if(stopCalled.get()) {
			logger.info("Stop called before start() for stream:{} selfTrackId:{} client:{}", streamId, selfTrackId, this.hashCode());
			return;
		}

		initMaxVideoTrackCount();
		initMaxAudioTrackCount();

		if(iWebRTCStreamInfoListener == null) {
			throw new IllegalArgumentException("iWebRTCStreamInfoListener should not be null");
		}

		timeToCallStart = System.currentTimeMillis();
		this.executeOnSignallingThread(this::startInternal);

		webRTCVertx.setTimer(appSettings.getWebRTCClientStartTimeoutMs(), timerId -> {
			try
			{
				if (!isStreaming.get()) {
					logger.warn("It's still not streaming so stop the webrtc client for stream: {} and client:{} "
							+ "selfTrackId:{} ", streamId, this.hashCode(), selfTrackId);
					stop();
				}
			}
			catch (Exception t) {
				logger.error(ExceptionUtils.getStackTrace(t));
			}
		});
	}

	public void initMaxVideoTrackCount() {
		maxVideoTrackCount = appSettings.getMaxVideoTrackCount() == -1 ? MAX_ALLOWED_VIDEO_TRACK_COUNT :  appSettings.getMaxVideoTrackCount();
	}

	public void initMaxAudioTrackCount() {
		maxAudioTrackCount = appSettings.getMaxAudioTrackCount()  == -1 ? MAX_ALLOWED_AUDIO_TRACK_COUNT :  appSettings.getMaxAudioTrackCount();
	}

	protected void startInternal() {
		if(stopCalled.get()) {
			logger.info("Stop called before startInternal() for stream:{} client:{}", streamId, this.hashCode());
			return;
		}

		try {
			this.startTime = System.currentTimeMillis();
			logger.info("startInternal time: {} stream id:{} viewer hashcode:{}", this.startTime, streamId, this.hashCode());

			List<VideoCodec> videoCodecList = getVideoCodecList();

			this.createMediaConstraintsInternal();

			if (peerConnectionFactory == null) {
				peerConnectionFactory = createPeerConnectionFactory(videoCodecList);
			}

			List<IceServer> iceServers = new ArrayList<>();

			IceServer.Builder iceServerBuilder = IceServer.builder(stunServerUri);
			if (turnServerUsername != null && !turnServerUsername.isEmpty()) {
				iceServerBuilder.setUsername(turnServerUsername);
			}
			if (turnServerCredential != null && !turnServerCredential.isEmpty()) {
				iceServerBuilder.setPassword(turnServerCredential);
			}
			iceServers.add(iceServerBuilder.createIceServer());

			PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
			rtcConfig.minPort = webRTCPortRangeMin;
			rtcConfig.maxPort = webRTCPortRangeMax;
			rtcConfig.disableIpv6 = disableIpv6;
			rtcConfig.enableCpuOveruseDetection = false;
			rtcConfig.tcpCandidatePolicy = getAppSettings().isWebRTCTcpCandidatesEnabled() ? TcpCandidatePolicy.ENABLED : TcpCandidatePolicy.DISABLED;
			rtcConfig.portAllocatorFlags = portAllocatorFlags;

			//---------- DO NOT EDIT BELOW ----------
			if(("unifiedPlan").equals(appSettings.getWebRTCSdpSemantics())) {
				this.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
			} 
			else {
				this.sdpSemantics = PeerConnection.SdpSemantics.PLAN_B;
			}
			//---------- DO NOT EDIT ABOVE ----------

			rtcConfig.sdpSemantics = sdpSemantics;

			peerConnection = peerConnectionFactory.createPeerConnection(rtcConfig, this);

			Logging.enableLogToDebugOutput(webrtcLogLevel);


			setVideoSender(this::sendVideoInternal);
			createInitialTracks();

			if(appSettings.isDataChannelEnabled()) {
				createDataChannel();
			}
			
			isInitialized = true;
			long startRunTime = System.currentTimeMillis() - startTime;
			logger.info("Timing:WebRTCClient({}) is initialized for {} takes {}ms", this.hashCode(), streamId, startRunTime);
		}
		catch (Exception e) {
			logger.error(ExceptionUtils.getStackTrace(e));
		}
	}
	
	public void createInitialTracks() {
		
		boolean enabledTrackExists = false;
		for( String trackId : getCurrentSubtracks()) {
			String trackRole = "default";
			SubtrackState trackState = mapSubtrackState.get(trackId);
			if(trackState != null) {
				trackRole = trackState.getRole();
				enabledTrackExists |= (trackState.isAudioEnabled() || trackState.isVideoEnabled()) && isPlayable(this.role, trackRole); 
			} 
			else{
				trackRole = datastore.get(trackId).getRole();
			}
			
			if(trackRole == null) {
				trackRole = "default";
			}
			
			
			addTrackOnTheFly(trackId, trackRole);
		}
		
		if(enabledTrackExists == false) {
			makeNegotiationWithoutTracks();
		}
		
	}
	
	public void makeNegotiationWithoutTracks() {
		vertx.executeBlocking(() -> {
			acquireOfferCreateSemaphore();
			createOffer();
			return null;
		}, false);
	}

	@Nullable
	private List<VideoCodec> getVideoCodecList() {
		List<VideoCodec> videoCodecList = null;
		for (String trackId : getCurrentSubtracks()) {
			List<IStreamInfo> tempList = webRTCAdaptor.getStreamInfo(trackId);
			if (tempList != null) {
				streamInfoList.addAll(tempList);
			}
		}

		if (streamInfoList != null && !streamInfoList.isEmpty()) {
			videoCodecList = new ArrayList<>();
			for (IStreamInfo streamInfo : streamInfoList) {
				if (!videoCodecList.contains(streamInfo.getVideoCodec())) {
					videoCodecList.add(streamInfo.getVideoCodec());
				}
			}
		}
		return videoCodecList;
	}


	private String nextVideoTrackId() {
		return VIDEO_TRACK + videoTrackIdCounter++;
	}

	private String nextAudioTrackId() {
		return AUDIO_TRACK + audioTrackIdCounter++;
	}

	public void createDataChannel() {
		dataChannel = peerConnection.createDataChannel(streamId, new Init());
		dataChannel.registerObserver(new DataChannelObserver());
		registerDataChannelRouter();

	}

	public void registerDataChannelRouter() {
		if(getAppSettings().isDataChannelEnabled()) {
			for (Entry<String,SubtrackState> entry : mapSubtrackState.entrySet()) {
				if(entry.getValue().isDataChannelEnabled()) { 
					getDataChannelRouter().addPlayer(entry.getKey(), this);
				}
			}
		}
		else {
			logger.info("Data channel is not enabled in the app settings. So data channel router will not be"
					+ " registered for streamId: {} and selfTrackId: {}", streamId, selfTrackId);
		}
	}

	
	public void sendVideoInternal(ByteBuffer data, boolean isKeyFrame, long timestampNs, int frameRotation, final List<NaluIndex> naluIndices, String trackId) {

		if(isVideoTrackEnabledFor(trackId)) {
			long videoTimeStamp = timestampNs;

			VideoTrackAllocation vta = trackAllocationController.getVideoTrack(trackId, isKeyFrame, videoTimeStamp);
			
			if(vta == null) {
				return;
			}
			String videoTrackId = vta.getLabel();

			videoTimeStamp -= vta.getOffset();
			
			long now = System.currentTimeMillis();
			sendVideoPacketCallCount++;

			totalSendVideoPacketCallInterval += lastSendVideoPacketCallTime != 0 ? (now - lastSendVideoPacketCallTime) : 0;
			lastSendVideoPacketCallTime = now;
			
			data.rewind();
			synchronized (packetLock) {
				encoderFactory.getEncoder(videoTrackId).setEncodedFrameBuffer(data, isKeyFrame, videoTimeStamp, frameRotation, naluIndices, videoTrackId);
			}
		}
		
	}

	public void startNewWebRTCVideoTracks(String trackId) {

		RtpTransceiver videoTranceiver = getTransceiver(trackId, VIDEO_TRACK_ID);

		if (videoTranceiver == null) {
			VideoSource videoSource = peerConnectionFactory.createVideoSource(false);
			VideoTrack videoTrack = peerConnectionFactory.createVideoTrack(getTransceiverId(trackId, VIDEO_TRACK_ID), videoSource);
			peerConnection.addTrack(videoTrack, mediaStreamLabels);
			videoTranceiver = getTransceiver(trackId, VIDEO_TRACK_ID);
			if (videoTranceiver != null) {
				videoTranceiver.setDirection(RtpTransceiverDirection.SEND_ONLY);
			}
		}
		else {
			videoTranceiver.setDirection(RtpTransceiverDirection.SEND_ONLY);
		}

	}

	public void startNewWebRTCAudioTracks(String id) {
		RtpTransceiver audioTranceiver = getTransceiver(id, AUDIO_TRACK_ID);

		if(audioTranceiver == null) 
		{
			if (audioSource == null) {
				audioSource = peerConnectionFactory.createAudioSource(audioConstraints);
			}
			AudioTrack audioTrack = peerConnectionFactory.createAudioTrack(getTransceiverId(id, AUDIO_TRACK_ID), audioSource);
			peerConnection.addTrack(audioTrack, mediaStreamLabels);
			audioTranceiver = getTransceiver(id, AUDIO_TRACK_ID);

			if(audioTranceiver != null) {
				audioTranceiver.setDirection(RtpTransceiverDirection.SEND_ONLY);
			}		
		}
		else {
			audioTranceiver.setDirection(RtpTransceiverDirection.SEND_ONLY);
		}
	}

	private void createMediaConstraintsInternal() {
		// Create peer connection constraints.
		audioConstraints = new MediaConstraints();
		// added for audio performance measurements
		audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_ECHO_CANCELLATION_CONSTRAINT, FALSE));
		audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT, FALSE));
		audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_HIGH_PASS_FILTER_CONSTRAINT, FALSE));
		audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_NOISE_SUPPRESSION_CONSTRAINT, FALSE));
		sdpMediaConstraints = new MediaConstraints();
	}

	@Override
	public void onSignalingChange(SignalingState newState) {
		logger.info("onSignalingChange : {} instance: {} streamId:{} selftrackId:{}", newState, this.hashCode(), streamId, selfTrackId);

	}

	@Override
	public void onIceConnectionChange(IceConnectionState newState) {
		logger.info("IceConnectionState: {} instance: {} streamId:{} selftrackId:{}", newState, this.hashCode(), streamId, selfTrackId);
		if (newState == IceConnectionState.CONNECTED) {
			long timeDiff = System.currentTimeMillis() - startTime;
			logger.info("Timing:OnIceConnection Connected state takes {}ms hash:{} remoteDescriptionSet:{}", timeDiff, this.hashCode(), remoteDescriptionSet);
			if (remoteDescriptionSet) {
				startStreaming();
			}
		}
		else if (newState == IceConnectionState.FAILED || newState == IceConnectionState.CLOSED) {
			stop();
		}
	}

	public void startStreaming() {
		if(isStreaming.get() || stopCalled.get()) {
			logger.warn("StartStreaming is called in an unexpected case. It's streaming: {}(should be false) and it's stopped:{} (should be false) for client:{}", 
					isStreaming, stopCalled, this.hashCode());
			return;
		}

		logger.info("Starting streaming for {} selfTrackId:{} client:{}", streamId, selfTrackId, this.hashCode());
		isStreaming.set(true);
		timeToCallStartStreaming = System.currentTimeMillis();

		executeOnSignallingThread(() -> {
			if(stopCalled.get()) {
				logger.info("Stop called before startStreaming() for stream:{} client:{}", streamId, this.hashCode());
				return;
			}

			if (webRTCAdaptor == null) {
				logger.warn("webrtc adaptor is null for streamId {}", streamId);
			}
			iWebRTCStreamInfoListener.streamingStarted(streamId, new ArrayList<>(mapSubtrackState.keySet()));
			startQualityCheckTimer();
			nativeStatsTimer = scheduleAtFixedRateOnSignallingThread(this::getWebRTCNativeStats, 15_000);
		});
	}

	private  void startQualityCheckTimer() {

		adaptStreamTimer = vertx.setPeriodic(ADAPTIVE_QUALITY_CHECK_TIME_MS, id -> {
			//switch streaming quality based on the stats in every 5s.
			registeredWebRTCMuxers.keySet().forEach(trackId -> {
				if(getForceStreamHeight(trackId) == 0) {
					webRTCAdaptor.adaptStreamingQuality(trackId, this, codec);
				}
			});

			//prepare the aggregate stats instead of the sending one video and audio stats for the one muxer
			// we will send the bitrate for each stream

			vertx.executeBlocking(() -> {
				int totalVideoBitrate = 0;
				int totalAudioBitrate = 0;

				for (Entry<String,SubtrackState> entry : mapSubtrackState.entrySet()) {
					IWebRTCMuxer webRTCMuxer = getWebRTCMuxer(entry.getKey());

					if (webRTCMuxer != null) {
						totalVideoBitrate = totalVideoBitrate + webRTCMuxer.getVideoBitrate();
						totalAudioBitrate = totalAudioBitrate + webRTCMuxer.getAudioBitrate();
					}
				}

				iWebRTCStreamInfoListener.bitrateMeasurement(streamId, getTargetBitrate(), totalVideoBitrate, totalAudioBitrate);

				return null;
			}, false);


		});
	}


	public void getWebRTCNativeStats() 
	{
		if(stopCalled.get() || peerConnection == null ) {
			logger.error("Get stats called after WebRTCClient is stopped for {} client:{} isStopped:{} isNull:{}", 
					getStreamId(), this.hashCode(), stopCalled, (peerConnection == null));
			return;
		}

		peerConnection.getStats(report -> {
			if (report == null) {
				return;
			}

			parseStats(report);

		});

	}

	public void parseStats(RTCStatsReport report)
	{
		Map<String, RTCStats> statsMap = report.getStatsMap();
		
		for (Map.Entry<String, RTCStats> entry : statsMap.entrySet()) 
		{
			RTCStats value = entry.getValue();

			double timeMs = (value.getTimestampUs() / 1000.0);

			if (OUTBOUND_RTP.equals(value.getType())) 
			{
				if (AUDIO.equals(value.getMembers().get(MEDIA_TYPE))) 
				{
					long ssrc = (long) value.getMembers().get(SSRC);
					WebRTCTrackStats audioTrackStat = audioTrackStatsMap.get(ssrc);

					if (audioTrackStat == null) 
					{
						audioTrackStat = new WebRTCTrackStats();
						//put new audio track stats to the map
						audioTrackStatsMap.put(ssrc, audioTrackStat);
					}

					long packetsSent = (long) value.getMembers().get(PACKETS_SENT);
					audioTrackStat.setPacketsSent(packetsSent);
					BigInteger bytesSent = (BigInteger) value.getMembers().get(BYTES_SENT);
					audioTrackStat.setBytesSent(bytesSent);
					audioTrackStat.setTimeMs((long) timeMs);
					
					String trackSenderId = (String) value.getMembers().get(TRACK_ID);
					String trackId = (String) statsMap.get(trackSenderId).getMembers().get(TRACK_IDENTIFIER);
					trackId = trackId.replace(AUDIO_TRACK_ID, StringUtils.EMPTY);
					audioTrackStat.setTrackId(trackAllocationController.getAssignedStreamIdForAudioTrack(trackId));
				}
				else if (VIDEO.equals(value.getMembers().get(MEDIA_TYPE))) 
				{
					long ssrc = (long) value.getMembers().get(SSRC);
					WebRTCTrackStats videoTrackStat = videoTrackStatsMap.get(ssrc);

					if (videoTrackStat == null) 
					{
						videoTrackStat = new WebRTCTrackStats();
						//put new video track stats to the map
						videoTrackStatsMap.put(ssrc, videoTrackStat);
					}

					long firCount = (long) value.getMembers().get(FIR_COUNT);
					videoTrackStat.setFirCount(firCount);
					long pliCount = (long) value.getMembers().get(PLI_COUNT);
					videoTrackStat.setPliCount(pliCount);
					long nackCount = (long) value.getMembers().get(NACK_COUNT);
					videoTrackStat.setNackCount(nackCount);

					long packetsSent = (long) value.getMembers().get(PACKETS_SENT);
					videoTrackStat.setPacketsSent(packetsSent);
					BigInteger bytesSent = (BigInteger) value.getMembers().get(BYTES_SENT);
					videoTrackStat.setBytesSent(bytesSent);
					long framesEncoded = (long) value.getMembers().get(FRAME_ENCODED);
					videoTrackStat.setFramesEncoded(framesEncoded);

					videoTrackStat.setTimeMs((long) timeMs);
					String trackSenderId = (String) value.getMembers().get(TRACK_ID);
					String trackId = (String) statsMap.get(trackSenderId).getMembers().get(TRACK_IDENTIFIER);
					trackId = trackId.replace(VIDEO_TRACK_ID, StringUtils.EMPTY);
					videoTrackStat.setTrackId(trackAllocationController.getAssignedStreamIdForVideoTrack(trackId));
				}
			}
			else if (REMOTE_INBOUND_RTP.equals(value.getType())) 
			{
				if (VIDEO.equals(value.getMembers().get(KIND))) 
				{
					long ssrc = (long) value.getMembers().get(SSRC);
					//since ssrc is same with outbound rtp videotrackstat may exist
					WebRTCTrackStats videoTrackStat = videoTrackStatsMap.get(ssrc);
					if (videoTrackStat == null) 
					{
						videoTrackStat = new WebRTCTrackStats();
						//put new video track stats to the map
						videoTrackStatsMap.put(ssrc, videoTrackStat);
					}

					long packetsLost = (int) value.getMembers().get(PACKETS_LOST);
					double jitter = (double) value.getMembers().get(JITTER);
					double roundTripTime = (double) value.getMembers().get(ROUND_TRIP_TIME);
					videoTrackStat.setPacketsLost(packetsLost);
					videoTrackStat.setJitter(jitter);
					videoTrackStat.setRoundTripTime(roundTripTime);
				} 
				else if (AUDIO.equals(value.getMembers().get(KIND))) 
				{
					long ssrc = (long) value.getMembers().get(SSRC);
					//since ssrc is same with outbound rtp audiotrackstat may exist 
					WebRTCTrackStats audioTrackStat = audioTrackStatsMap.get(ssrc);

					if (audioTrackStat == null) 
					{
						audioTrackStat = new WebRTCTrackStats();
						//put new audiotrackstats to the audiotracstats map
						audioTrackStatsMap.put(ssrc, audioTrackStat);
					}

					long packetsLost = (int) value.getMembers().get(PACKETS_LOST);
					double jitter = (double) value.getMembers().get(JITTER);
					double roundTripTime = (double) value.getMembers().get(ROUND_TRIP_TIME);
					audioTrackStat.setPacketsLost(packetsLost);
					audioTrackStat.setJitter(jitter);
					audioTrackStat.setRoundTripTime(roundTripTime);
				}
			}

		}//end of stats loop

		//calculate averages
		BigInteger videoBitrate = BigInteger.ZERO;
		BigInteger audioBitrate = BigInteger.ZERO;

		for (Map.Entry<Long, WebRTCTrackStats> stats : videoTrackStatsMap.entrySet()) {
			videoBitrate = videoBitrate.add(stats.getValue().getBytesSentPerSecond());
		}

		for (Map.Entry<Long, WebRTCTrackStats> stats : audioTrackStatsMap.entrySet()) {
			audioBitrate = audioBitrate.add(stats.getValue().getBytesSentPerSecond());
		}

		
		iWebRTCStreamInfoListener.avgBitrateMeasurement(streamId, videoBitrate, audioBitrate);

		BigInteger totalBytes = getVideoStats().getVideoBytesSent().add(getAudioStats().getAudioBytesSent());

		PlayerStatsEvent playerStatsEvent = new PlayerStatsEvent();
		playerStatsEvent.setStreamId(streamId);
		playerStatsEvent.setApp(scopeName);
		playerStatsEvent.setSubscriberId(subscriberId);
		playerStatsEvent.setTotalBytesTransferred(totalBytes.longValue());
		
		LoggerUtils.logAnalyticsFromServer(playerStatsEvent);
	}

	@Override
	public void onIceConnectionReceivingChange(boolean receiving) {
		logger.debug("onIceConnectionReceivingChange : {}", receiving);

	}

	@Override
	public void onIceGatheringChange(IceGatheringState newState) {
		logger.debug("onIceGatheringChange : {} ", newState);
	}

	@Override
	public void onIceCandidate(IceCandidate candidate) {
		logger.debug("onIceCandidate {} ",candidate);
		executeOnSignallingThread(() -> iWebRTCStreamInfoListener.iceCandidateReceived(WebRTCEncoderAdaptor.getCandidate(candidate, replaceCandidateAddressWithServerAddress, serverAddress, logger), streamId, 
				linkedSessionForSignaling));
	}

	public void setReplaceCandidateAddressWithServerAddress(boolean replaceCandidateAddressWithServerAddress) {
		this.replaceCandidateAddressWithServerAddress = replaceCandidateAddressWithServerAddress;

	}

	/**
	 * This is the serverAddress(public IP) of the server instance. For cluster environments, this could be the loadbalancer's public IP address
	 */
	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	@Override
	public void onIceCandidatesRemoved(IceCandidate[] candidates) {
		logger.info("onIceCandidatesRemoved : {} for stream Id {}", (Object[])candidates, streamId);

	}

	@Override
	public void onAddStream(MediaStream stream) {
		logger.info("onAddStream : {} for stream Id {}", stream, streamId);

	}

	@Override
	public void onRemoveStream(MediaStream stream) {
		logger.info("onRemoveStream : {}  for streamId {}", stream, streamId );

	}

	@Override
	public void onDataChannel(DataChannel dataChannel) {
		logger.info("onDataChannel : {}",dataChannel);

	}

	@Override
	public void onRenegotiationNeeded() {
		logger.info("onRenegotiationNeeded for {}", streamId);
	}

	@Override
	public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
		logger.info("onAddTrack : {}",receiver);
	}

	@Override
	public void onCreateSuccess(SessionDescription sdp) {
		executeOnSignallingThread(() ->{ 
			onCreateSuccessInternal(sdp);
		});
	}

	private void onCreateSuccessInternal(SessionDescription sdp) {
		logger.info("setting local description for stream Id {} viewer hashcode:{}", streamId, this.hashCode());

		if (peerConnection == null) {
			logger.warn("PeerConnection is null. WebRTC Client should be stopped before this method stream id:{} viewer hashcode:{}", streamId, this.hashCode());
			return;
		}
		this.sdp = sdp;
		peerConnection.setLocalDescription(new SdpObserverLogger(), sdp);

		logger.debug("streamId: {}, local description {} ", getStreamId(), sdp.description);

		long timeDiff = System.currentTimeMillis() - startTime;

		logger.info("Timing:onCreateSuccess takes {}ms hash:{}" ,timeDiff, this.hashCode());
	}

	@Override
	public void onSetSuccess() {
		if (currentlyAddingTrackId != null) {
			logger.info("Ready to stream track:{} in maintrackId:{} for client:{} selfTrackId:{} ", 
					currentlyAddingTrackId, streamId, this.hashCode(), selfTrackId);

			registerToSubtrackMuxer(currentlyAddingTrackId);

			currentlyAddingTrackId = null;
		}

		executeOnSignallingThread(() -> {
			remoteDescriptionSet = true;
			logger.info("onSetSuccess (remote) for stream Id {} and selfTrackId:{} client:{}", streamId, selfTrackId, this.hashCode());
			if(stopCalled.get()) {
				logger.warn("onSetSuccess is called after stream is stopped {}", streamId);
				return;
			}

			Iterator<IceCandidate> iterator = iceCandidateQueue.iterator();
			while(iterator.hasNext()) {
				IceCandidate iceCandidate = iterator.next();
				peerConnection.addIceCandidate(iceCandidate);
				iterator.remove();
			}

			switch (peerConnection.iceConnectionState()) {
			case CONNECTED:
			case COMPLETED:
				if (!isStreaming.get() && !stopCalled.get()) {
					startStreaming();
				}
				break;
			default:
				break;
			}
			logger.info("Semaphore Released for {} at onSuccess", this.hashCode());
			releaseSemaphore();		
		});

		long timeDiff = System.currentTimeMillis() - startTime;
		logger.info("Timing:onSetSuccess takes {}ms hash:{}", timeDiff, this.hashCode());
	}

	public void releaseSemaphore() {
		//the timer releases the semaphore if it has fired already, release it only once
		if(negotiationTimer != -1 && vertx.cancelTimer(negotiationTimer)) {
			negotiationTimer = -1;
			semaphore.release();
		}

		sendTrackListUpdatedMessage();
	}


	@Override
	public void onCreateFailure(String error) {
		logger.info("onCreateFailure : {}", error);
		releaseSemaphore();
		logger.info("Semaphore Released for {} at onCreateFailure", this.hashCode());
	}

	@Override
	public void onSetFailure(String error) {
		logger.error("onSetFailure : {}", error);
		releaseSemaphore();
		logger.info("Semaphore Released for {} at onSetFailure", this.hashCode());
	}

	/**
	 * please be care, this is not a normal setRemoteDescription method signature
	 * 
	 * @param sessionDescription - sessionDescription
	 */ 
	@Override
	public void setRemoteDescription(final SessionDescription sessionDescription) {
		executeOnSignallingThread(() -> {
			setRemoteDescriptionInternal(sessionDescription);
		});

	}
	
	
	void executeOnSignallingThread(Runnable command) {
		signallingContext.runOnContext(ignored -> {
            try {
                command.run();
            } catch (Exception t) {
                logger.error(ExceptionUtils.getStackTrace(t));
            }
        });
	}
	
	public long scheduleAtFixedRateOnSignallingThread(Runnable command, int period) {
		return webRTCVertx.setPeriodic(period, id -> {
                    signallingContext.runOnContext(ignored -> {
                        try {
                            command.run();
                        } catch (Exception t) {
                        	logger.error(ExceptionUtils.getStackTrace(t));
                        }
                    });
        });
	}

	private void setRemoteDescriptionInternal(final SessionDescription sessionDescription) {
		this.codec = determineCodec(sessionDescription.description);

		if (peerConnection != null) 
		{
			logger.info("setting remote description for stream Id {} for {}", streamId, this.hashCode());
			if (WebRTCUtils.validateSdpMediaPayloads(sessionDescription.description))
			{
				peerConnection.setRemoteDescription(this, sessionDescription);
			}
		}
		else {
			logger.warn("Peer connection is null. It cannot add ice candidate for stream Id {}", streamId);
		}
	}

	/**
	 * Determines the codec/decoder being used by publisher
	 */
	public VideoCodec determineCodec(String description) {

		VideoCodec selectedCodec = VideoCodec.NOVIDEO;

		boolean sdpContainsVP8 = description.contains(VideoCodec.VP8.toString());
		boolean sdpContainsH264 = description.contains(VideoCodec.H264.toString());
		boolean sdpContainsH265 = description.contains(VideoCodec.H265.toString());
		boolean sdpContainsAV1 = description.contains(VideoCodec.AV1.toString());

		boolean h264StreamExists = false;
		boolean vp8StreamExists = false;
		boolean h265StreamExists = false;
		boolean av1StreamExists = false;

		for (IStreamInfo streamInfo : streamInfoList) {
			if (streamInfo.getVideoCodec() == VideoCodec.H264) {
				h264StreamExists = true;
			}
			else if (streamInfo.getVideoCodec() == VideoCodec.VP8) {
				vp8StreamExists  = true;
			}
			else if (streamInfo.getVideoCodec() == VideoCodec.H265) {
				h265StreamExists = true;
			}
			else if (streamInfo.getVideoCodec() == VideoCodec.AV1) {
				av1StreamExists = true;
			} 
		}

		if (h265StreamExists && sdpContainsH265) {
			selectedCodec = VideoCodec.H265;
		}
		else if (av1StreamExists && sdpContainsAV1) {
			selectedCodec = VideoCodec.AV1;
		}
		else if (h264StreamExists && sdpContainsH264) {
			selectedCodec = VideoCodec.H264;
		}
		else if (vp8StreamExists && sdpContainsVP8) {
			selectedCodec = VideoCodec.VP8;
		}
		return selectedCodec;
	}

	@Override
	public void addIceCandidate(final IceCandidate iceCandidate) {
		if (iceCandidate.sdpMid == null || iceCandidate.sdp == null) {
			logger.error("It does not add ICE Candidate because sdpMid or sdp are null. Check the values sdpMid:{} ,sdp:{}",
						iceCandidate.sdpMid, iceCandidate.sdp);
		}
		else {
			if (iceCandidate.sdp.contains(LOCAL_IPV4_127_0_0_1) || iceCandidate.sdp.contains(LOCAL_IPV6_127_0_0_1)) {
				// Avoid logging unwanted candidates.
				return;
			}
			logger.info("addIceCandidate : {}", iceCandidate);
			if (peerConnection != null && remoteDescriptionSet) {
				addIceCandidateToPC(iceCandidate);
			}
			else {
				addIceCandidateQueue(iceCandidate);
			}
		}
	}

	private void addIceCandidateQueue(final IceCandidate iceCandidate) {
		this.iceCandidateQueue.add(iceCandidate);
		if(peerConnection == null) {
			logger.info("It cannot add ICE Candidate because peer connection null for stream {}. It will be added after remote description is set", streamId);
		}
		else {
			logger.info("It cannot add ICE Candidate because remote description is not set for stream {}. It will be added after remote description is set", streamId);
		}
	}

	private void addIceCandidateToPC(final IceCandidate iceCandidate) {
		executeOnSignallingThread(() -> {
			if (peerConnection != null) {
				if (!peerConnection.addIceCandidate(iceCandidate)) {
					logger.error("Cannot add ice candidate({}) for stream {}", iceCandidate, streamId);
				}
			}	
		});
	}

	@Override
	public void setVideoResolution(int width, int height) {
	}

	private void stopPartial() {

		if(adaptStreamTimer != -1) {
			vertx.cancelTimer(adaptStreamTimer);
			adaptStreamTimer = -1;
		}

		if(nativeStatsTimer != -1) {
			logger.info("Clearing native stats timer for stream:{} and viewer hashcode:{}", streamId, this.hashCode());
			webRTCVertx.cancelTimer(nativeStatsTimer);
			nativeStatsTimer = -1;

		}

	}

	@Override
	public synchronized void stop() {

		if(stopCalled.get()) {
			logger.info("Stop is already called for {} viewer hashcode:{} and selfTrackId:{}", streamId, this.hashCode(), selfTrackId);
			return;
		}
		stopCalled.set(true);
		isInitialized = false;
		
		//stop-partial needs to be called on any location outside of the stopinternal
		stopPartial();
		
		stopAudioSender();
		setVideoSender((encodedFrameBuffer, isKeyFrame, timestampNs, frameRotation, naluIndices, trackId) -> {
			logger.error("sendVideoPacket was called while stopping for stream {} & client {}.", streamId, this.hashCode());
		});

		executeOnSignallingThread(() -> {
			try {
				logger.info("Stop is called for {} for {} selfTrackId:{}", streamId, this.hashCode(), selfTrackId);
	
				timeToCallStop =  System.currentTimeMillis();
				stopPartial();
				stopInternal();
			}
			catch (Exception t) {
				logger.error(ExceptionUtils.getStackTrace(t));
			}
			isStreaming.set(false);		
		});
	}

	//only used for unit test  
	public void setStopCalled(boolean stopCalled) {
		this.stopCalled.set(stopCalled);
	}

	private void stopInternal() {
		
		if (subtrackListener != null) {
			subtrackPoller.unRegister(streamId, subtrackListener);
		}

		for (IWebRTCMuxer muxer : registeredWebRTCMuxers.values()) {
			if (muxer != null) {
				muxer.unRegisterWebRTCClient(this);
			}
		}

		if (audioSource != null) {
			logger.info("Disposing audio source for stream Id {} viewer hashcode:{} and selfTrackId:{}", streamId, this.hashCode(), selfTrackId);
			audioSource.dispose();
			audioSource = null;
		}

		unregisterFromDataChannelRouter();
		
		if(dataChannel != null) {
			dataChannel.unregisterObserver();
			dataChannel.close();
			dataChannel.dispose();
			dataChannel = null;
		}
		
		disposePeerConnection();	
		this.fullyStoppedTime = System.currentTimeMillis();
		logGeneralStats();

		if (adm != null) {
			adm.release();
		}
		else {
			logger.warn("ADM is null while stopping for stream: {}", streamId);
		}
		adm = null;
		audioRecord = null;


		iWebRTCStreamInfoListener.streamingStopped(streamId, new ArrayList<>(mapSubtrackState.keySet()));
		mapSubtrackState.clear();
		debugIsFullyFinished = true;
	}


	public void disposePeerConnection() {
		synchronized (packetLock) {
			if(peerConnection != null) {
				logger.info("Closing and disposing peer connection for stream Id {} for {} and selfTrackId:{}", streamId, this.hashCode(), selfTrackId);
				peerConnection.dispose();
				peerConnection = null;
			}

			if (peerConnectionFactory != null) {
				logger.info("Closing peer connection factory for {} viewer hashcode:{} and selfTrackId:{}", streamId, this.hashCode(), selfTrackId);
				peerConnectionFactory.dispose();
				peerConnectionFactory = null;
			}
		}
	}

	private void unregisterFromDataChannelRouter() {

		if(dataChannel != null && getDataChannelRouter() != null) {
			for (String trackId : getCurrentSubtracks()) {
				getDataChannelRouter().removePlayer(trackId, this);
			}
			getDataChannelRouter().removePlayer(streamId, this);
		}

	}

	public void logGeneralStats() {
		logger.info("Stopping webrtc client number of send audio packet call: {} send video packet call: {} client id: {}",
				sendAudioPacketCallCount, sendVideoPacketCallCount, this.hashCode());

		if (sendVideoPacketCallCount > 0) {
			long averageSendVideoPacket = totalSendVideoPacketCallInterval / sendVideoPacketCallCount;
			logger.info("Average sendVideoPacket call interval {}ms client id:{}", averageSendVideoPacket, this.hashCode());

		}

		if (sendAudioPacketCallCount > 0) {
			long averageSendAudioPacket = totalSendAudioPacketCallInterval / sendAudioPacketCallCount;
			logger.info("Average sendAudioPacket call interval {}ms client id:{}", averageSendAudioPacket, this.hashCode());
		}
	}

	@Override
	public long getSendVideoPacketCallCount() {
		return sendVideoPacketCallCount;
	}

	@Override
	public long getSendAudioPacketCallCount() {
		return sendAudioPacketCallCount;
	}

	@Override
	public float getVideoFrameSentPeriod() {
		float period = 0f;
		if (sendVideoPacketCallCount > 0) {
			period = (float)totalSendVideoPacketCallInterval / sendVideoPacketCallCount;
		}
		return period;
	}

	@Override
	public float getAudioFrameSentPeriod() {
		float period = 0f;
		if (sendAudioPacketCallCount > 0) {
			period = (float)totalSendAudioPacketCallInterval / sendAudioPacketCallCount;
		}
		return period;
	}

	public boolean isInitialized() {
		return isInitialized;
	}

	//Note that, when a Web RTC Client is closed unexpectedly don't try to use 
	// it again. Because you don't give any chance to peer connection factory, etc to be closed.
	
	public void setInitialized(boolean isInitialized) {
		this.isInitialized = isInitialized;
	}

	public boolean isStreaming() {
		return isStreaming.get();
	}

	public void setStreaming(boolean isStreaming) {
		this.isStreaming.set(isStreaming);
	}

	public void setStreamInfoListener(WebRTCPlayStreamInfoListener iWebRTCStreamInfoListener) {
		this.iWebRTCStreamInfoListener = iWebRTCStreamInfoListener;
	}

	public boolean isDebugIsFullyFinished() {
		return debugIsFullyFinished;
	}


	public long getTimeToStartStreaming() {
		if (timeToCallStartStreaming != 0 && timeToCallStart != 0) {
			return timeToCallStartStreaming - timeToCallStart;
		}
		return -1;
	}



	public long getTimeToStop() {
		if(timeToCallStop != 0 && fullyStoppedTime != 0) {
			return fullyStoppedTime - timeToCallStop;
		}
		return -1;
	}

	//Note that: debug functions only used for unit tests


	public void debugSetRemoteDescriptionSet(boolean enable) {
		remoteDescriptionSet = enable;
	}

	public void setStunServerUri(String stunServerUri, String username, String credential) {
		this.stunServerUri = stunServerUri;
		this.turnServerUsername = username;
		this.turnServerCredential = credential;
	}

	public Queue<IceCandidate> getIceCandidateQueue() {
		return iceCandidateQueue;
	}
	
	public boolean isRemoteDescriptionSet() {
		return remoteDescriptionSet;
	}

	public void setPortRange(int webRTCPortRangeMin, int webRTCPortRangeMax) {
		this.webRTCPortRangeMin = webRTCPortRangeMin;
		this.webRTCPortRangeMax = webRTCPortRangeMax;
	}
	
	public void setAudioSender(IAudioPacketSender audioSender) {
		this.audioSender = audioSender;
	}

	public void setPeerConnectionFactory(PeerConnectionFactory peerConnectionFactory) {
		this.peerConnectionFactory = peerConnectionFactory;
	}

	public interface IVideoPacketSender {
		public void sendVideo(ByteBuffer encodedFrameBuffer, boolean isKeyFrame, long timestampNs, int frameRotation, final List<NaluIndex> naluIndices, String trackId);
	}
	
	public interface IAudioPacketSender {
		public void sendAudio(String trackId, ByteBuffer audioPacket);
	}
	
	@Override
	public WebRTCVideoSendStats getVideoStats() 
	{

		if (videoTrackStatsMap.isEmpty()) { //map size might be zero, so directly return
			return new WebRTCVideoSendStats();
		}

		WebRTCTrackStats firstVideoStat = videoTrackStatsMap.values().iterator().next(); //map filled , but iteration not based on first
		WebRTCVideoSendStats videoStats = new WebRTCVideoSendStats();

		videoStats.setVideoFirCount(firstVideoStat.getFirCount());
		videoStats.setVideoPliCount(firstVideoStat.getPliCount());
		videoStats.setVideoNackCount(firstVideoStat.getNackCount());
		videoStats.setVideoPacketsSent(firstVideoStat.getPacketsSent());
		videoStats.setVideoPacketsSentPerSecond(firstVideoStat.getPacketsSentPerSecond());
		videoStats.setVideoBytesSent(firstVideoStat.getBytesSent());
		videoStats.setVideoBytesSentPerSecond(firstVideoStat.getBytesSentPerSecond());
		videoStats.setVideoFramesEncodedPerSecond(firstVideoStat.getFramesEncodedPerSecond());
		videoStats.setVideoFramesEncoded(firstVideoStat.getFramesEncoded());

		videoStats.setTimeMs(firstVideoStat.getTimeMs());

		return videoStats;
	}

	@Override
	public WebRTCAudioSendStats getAudioStats() 
	{
		if (audioTrackStatsMap.isEmpty()) {
			return new WebRTCAudioSendStats();
		}
		WebRTCTrackStats firstAudioStat = audioTrackStatsMap.values().iterator().next();

		WebRTCAudioSendStats audioStats = new WebRTCAudioSendStats();

		audioStats.setAudioPacketsSent(firstAudioStat.getPacketsSent());
		audioStats.setAudioPacketsSentPerSecond(firstAudioStat.getPacketsSentPerSecond());
		audioStats.setAudioBytesSent(firstAudioStat.getBytesSent());
		audioStats.setAudioBytesSentPerSecond(firstAudioStat.getBytesSentPerSecond());
		audioStats.setTimeMs(firstAudioStat.getTimeMs());

		return audioStats;
	}
	
	public WebRTCStreamInfoListener getStreamInfoListener() {
		return iWebRTCStreamInfoListener;
	}

	@Override
	public void increaseExcessiveBandwidthCount() {
		excessiveBandwidthCount.incrementAndGet();
	}

	@Override
	public void resetExcessiveBandwidthCount() {
		excessiveBandwidthCount.set(0);
	}

	@Override
	public int getExcessiveBandwidthCount() {
		return excessiveBandwidthCount.intValue();
	}

	public void setPortAllocatorFlags(int portAllocatorFlags) {
		this.portAllocatorFlags = portAllocatorFlags;
	}

	@Override
	public void setTryCountBeforeSwitchBack(int tryCountBeforeSwitchback) {
		if (tryCountBeforeSwitchback < 0) {
			tryCountBeforeSwitchback = 0;
		}

		this.tryCountBeforeSwitchback.set(tryCountBeforeSwitchback);
	}

	@Override
	public int getTryCountBeforeSwitchBack() {
		return tryCountBeforeSwitchback.intValue();
	}

	@Override
	public void cacheChannelParameters() {

		cachedPacketLoss = getPacketLoss();
		cachedRttMeasurement = getRttMeasurement();
	}

	@Override
	public int getCachedPacketLoss() {
		return cachedPacketLoss;
	}

	@Override
	public int getCachedRttMeasurement() {
		return cachedRttMeasurement;
	}

	public void debugSetAdm(JavaAudioDeviceModule adm) {
		this.adm = adm;
	}

	public void setDisableIpv6(boolean disableIpv6) {
		this.disableIpv6 = disableIpv6;
	}

	public void setVideoSender(IVideoPacketSender videoSender) {
		this.videoSender = videoSender;
	}
	
	public AppSettings getAppSettings() {
		return appSettings;
	}

	public void setAppSettings(AppSettings appSettings) {
		this.appSettings = appSettings;
	}

	public class DataChannelObserver implements DataChannel.Observer {
		@Override
		public void onStateChange() {
			logger.info("DataChannel State Change for stream Id {}", streamId);
			if(dataChannel.state() == DataChannel.State.OPEN && !trackAllocationController.getVideoTrackAssignments().isEmpty()) {
				sendVideoTrackAssignments();
			}
		}

		@Override
		public void onMessage(Buffer buffer) {
			logger.debug("DataChannel message received stream Id {} selfTrackId:{}", streamId, selfTrackId);

			final byte[] data = new byte[buffer.data.capacity()];
			buffer.data.get(data);
			final boolean binary = buffer.binary;
			executeOnSignallingThread(() -> {
				try {
					getDataChannelRouter().playerMessageReceived(WebRTCClient.this, streamId, data, binary);
					if(mapSubtrackState.size() > 1) {
						//send the message to all server side for virtual streams
						iWebRTCStreamInfoListener.playerMessageReceivedForVirtualStream(streamId, data, binary);
					}
				}
				catch (Exception e) {
					logger.error(ExceptionUtils.getStackTrace(e));
				}

			});

		}

		@Override
		public void onBufferedAmountChange(long previousAmount) {
			logger.trace("DataChannel Buffered Amount Changed from {} for streamId: {}", previousAmount, streamId);
		}
	}	

	class SdpObserverLogger implements SdpObserver {
		@Override
		public void onCreateSuccess(SessionDescription sdp) {
			logger.info("SdpObserverLogger - Oncreate Success: {}", sdp);
		}

		@Override
		public void onSetSuccess() {
			logger.info("SdpObserverLogger - onSetSuccess (local) for stream Id {}", streamId);

			String type;
			if (WebRTCClient.this.sdp.type == SessionDescription.Type.ANSWER) {
				type = "answer";
			}
			else {
				type = "offer";
			}

			// mid to sender id mapping is only collected for unified plan
			Map<String, String> midSidMap = null;
			if (sdpSemantics.equals(PeerConnection.SdpSemantics.UNIFIED_PLAN)) {
				midSidMap = new HashMap<>();
				for (RtpTransceiver transceiver : peerConnection.getTransceivers()) {
					midSidMap.put(transceiver.getMid(), transceiver.getSender().id());
				}
			}

			iWebRTCStreamInfoListener.localDescriptionSet(WebRTCClient.this.sdp.description, type, getStreamId(), midSidMap, linkedSessionForSignaling);
		}

		@Override
		public void onCreateFailure(String error) {
			logger.error("SdpObserverLogger - onCreateFailure for stream Id {} error is {}", streamId, error);
		}

		@Override
		public void onSetFailure(String error) {
			logger.error("SdpObserverLogger - onSetFailure for stream Id {} error is {}", streamId, error);
		}
	}

	@Override
	public void sendControlEvent(ControlEvent controlEvent) {
		if (controlEvent instanceof AudioLevelEvent) {
			AudioLevelEvent audioEvent = (AudioLevelEvent) controlEvent;

			SubtrackState subtrackState = mapSubtrackState.get(audioEvent.getStreamId());
			
			if(subtrackState != null && isPlayable(role, subtrackState.getRole())) {
				trackAllocationController.updateAudioLevel(audioEvent.getStreamId(), audioEvent.getAudioLevel(), getAppSettings().getAudioLevelThreshold());
			}
			
			
			if(getAppSettings().isSendAudioLevelToViewers()) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("streamId", audioEvent.getStreamId());
				jsonObject.put("eventType", "UPDATE_AUDIO_LEVEL");
				jsonObject.put("audioLevel", audioEvent.getAudioLevel());
				jsonObject.put("command", "event");

				sendMessageViaDataChannel(new DataChannel.Buffer(ByteBuffer.wrap(jsonObject.toJSONString().getBytes()), false));
			}
		} 
		else if (controlEvent instanceof RoleEvent) {

			RoleEvent roleEvent = (RoleEvent) controlEvent;
			if (StringUtils.isAnyBlank(roleEvent.getRole(), roleEvent.getStreamId())) {
				logger.error("Role:{} or streamId:{} is null in RoleEvent for streamId:{} and selfTrackId:{}", roleEvent.getRole(), roleEvent.getStreamId(), streamId, selfTrackId);
				return;
			}
			SubtrackState trackState = mapSubtrackState.get(roleEvent.getStreamId());

			if (trackState == null) {
				logger.error("TrackState is null for trackId:{} and streamId:{} selfTrackId:{}", roleEvent.getStreamId(), streamId, selfTrackId);
				return;
			}

			updateTrackRole(roleEvent.getStreamId(), roleEvent.getRole(), trackState);

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("streamId", roleEvent.getStreamId());
			jsonObject.put("eventType", "UPDATE_PARTICIPANT_ROLE");
			jsonObject.put("role", roleEvent.getRole());
			jsonObject.put("command", "event");

			sendMessageViaDataChannel(new DataChannel.Buffer(ByteBuffer.wrap(jsonObject.toJSONString().getBytes()), false));

		}
	}

	@Override
	public void sendMessageViaDataChannel(Buffer buffer) {
		if(dataChannel != null) {
			executeOnSignallingThread(() -> {
				if(stopCalled.get()) {
					logger.warn("sendMessageViaDataChannel is called after stream is stopped {}", streamId);
					return;
				}

				dataChannel.send(buffer);
			});
		}
	}

	public void updateTrackRole(String streamIdInMessage, String roleInMessage, SubtrackState trackState) {

		boolean isVideoEnabledBefore = isVideoTrackEnabledFor(streamIdInMessage);
		boolean isAudioEnabledBefore = isAudioTrackEnabledFor(streamIdInMessage);

		trackState.setRole(roleInMessage);
		//update the role value for this instance
		if (streamIdInMessage.equals(selfTrackId)) {
			setRole(roleInMessage);
		}


		boolean isVideoEnabled = isVideoTrackEnabledFor(streamIdInMessage);
		trackState.setVideoEnabled(isVideoEnabled);

		boolean isAudioEnabled = isAudioTrackEnabledFor(streamIdInMessage);
		trackState.setAudioEnabled(isAudioEnabled);

		if (!streamIdInMessage.equals(selfTrackId) && isPlayable(role, trackState.getRole()) &&
				trackAllocationController.getVideoTrackAssignments().stream().noneMatch(t -> t.getAssignedStreamId().equals(streamIdInMessage))) {

			if ((!isVideoEnabledBefore && isVideoEnabled) || (!isAudioEnabledBefore && isAudioEnabled)) {
				addedTracks.remove(streamIdInMessage);
			}
			addTrackOnTheFly(streamIdInMessage, trackState.getRole());
		}
		else if(!streamIdInMessage.equals(selfTrackId) && !isPlayable(role, trackState.getRole())) {
			removeTrackByRequest(streamIdInMessage);
		}
	}

	public DataChannelRouter getDataChannelRouter() {
		return dataChannelRouter;
	}

	public void setDataChannelRouter(DataChannelRouter dataChannelRouter) {
		this.dataChannelRouter = dataChannelRouter;
	}

	//Note: this method is only used for unit test
	public void setPeerConnectionForTest(PeerConnection peerConnection) {
		this.peerConnection = peerConnection;
	}

	//Note: this method is only used for unit test
	public void setEncoderFactoryForTest(VirtualVideoEncoderFactory encoderFactory) {
		this.encoderFactory = encoderFactory;
	}

	
	//Note: this method is only used for unit test
	public VirtualVideoEncoderFactory getEncoderFactoryForTest() {
		return this.encoderFactory;
	}

	public Map<String, SubtrackState> getMapSubtrackState() {
		return mapSubtrackState;
	}

	public VideoCodec getCodec() {
		return codec;
	}

	public Set<String> getAddedTracks() {
		return addedTracks;
	}
	
	//NOTE: This method is only used for unit tests
	public void setCodec(VideoCodec codec) {
		this.codec = codec;
	}

	public void setStreamInfoList(List<IStreamInfo> streamInfoList) {
		this.streamInfoList = streamInfoList;

	}

	public boolean isStopCalled() {
		return stopCalled.get();
	}

	public void setClientInfo(String clientInfo) {
		this.clientInfo = clientInfo;
		
	}
	
	
	@Override
	public String getClientInfo() {
		return this.clientInfo;
	}


	@Override
	public void addWebRTCMuxer(IWebRTCMuxer webRTCMuxer) {
		registeredWebRTCMuxers.put(webRTCMuxer.getStreamId(), webRTCMuxer);
	}
	
	@Override
	public synchronized void removeWebRTCMuxer(IWebRTCMuxer webRTCMuxer) {
		logger.info("removeWebRTCMuxer is called for trackId:{} for mainTrackId:{} client:{} selfTrackId:{}", webRTCMuxer.getStreamId(), streamId, this.hashCode(), selfTrackId);
		webRTCMuxer.unRegisterWebRTCClient(this);
		registeredWebRTCMuxers.remove(webRTCMuxer.getStreamId());

		if(registeredWebRTCMuxers.isEmpty() && !multiTrackStreaming) {
			logger.info("Stopping the client because there is no muxer for streamId:{} and selfTrackId:{}", streamId, selfTrackId);
			this.stop();
		}
		else 
		{
			removeTracksOnTheFly(webRTCMuxer.getStreamId());
		}
	}

	@Override
	public IWebRTCMuxer getWebRTCMuxer(String trackId) {
		return registeredWebRTCMuxers.get(trackId);
	}
	
	public void setSubtrackListener(SubtrackListener subtrackListener) {
		this.subtrackListener  = subtrackListener;
	}
	
	public void setSubtrackPoller(ISubtrackPoller subtrackPoller) {
		this.subtrackPoller  = subtrackPoller;
	}

	//Note: this method is only used for unit test
	public String getCurrentlyAddingTrackId() {
		return currentlyAddingTrackId;
	}

	public Set<String> getCurrentSubtracks() {
       return mapSubtrackState.keySet();
    }
	
	//Note: This method is only used for mock to return null value.
	public Semaphore getNegotiationSemaphoreForTest() {
		return semaphore;
	}

	public void setMaxVideoTrackCount(int maxVideoTrackCount) {	
		if(maxVideoTrackCount > this.maxVideoTrackCount) {
			increaseVideoTrackCountTo(maxVideoTrackCount);
		}
		else if(maxVideoTrackCount < this.maxVideoTrackCount) {
			decreaseVideoTrackCountTo(maxVideoTrackCount);
		}

		this.maxVideoTrackCount  = maxVideoTrackCount;
	}

	public synchronized String generateDebugInfo() {
		StringBuilder sb = new StringBuilder();
		String lineBreak = "\n";
		
		sb.append("Server Debug Info").append(lineBreak);
		sb.append("Self Track Id:").append(selfTrackId).append(lineBreak);
		sb.append("Self Role:").append(role).append(lineBreak);
		
		sb.append(lineBreak);
		sb.append("Video Track Map:").append(lineBreak);
		for(Entry<String, SubtrackState> entry: mapSubtrackState.entrySet()) {
			sb.append(entry.getKey()).append(":").append(entry.getValue().isVideoEnabled()).append(":").append(entry.getValue().getRole()).append(lineBreak);
		}
		
		sb.append(lineBreak);
		sb.append("Video Track Assignments").append(" (" )
			.append(trackAllocationController.getVideoTrackAssigmentSize()).append("/")
			.append(maxVideoTrackCount).append(")")
			.append(lineBreak);
			
		for(VideoTrackAllocation vta : trackAllocationController.getVideoTrackAssignments()) {
			sb.append("{");
				sb.append("label:").append(vta.getLabel()).append(",");
				sb.append("assigned stream id:").append(vta.getAssignedStreamId()).append(",");
				sb.append("reserved:").append(vta.isReserved()).append(",");
				sb.append("prevAssignedStreamId:").append(vta.getPrevAssignedStreamId()).append(",");
				sb.append("lastSentTime:").append(vta.getLastAssignmentRefreshTime()).append(",");
				sb.append("ts:").append(vta.getTs()).append(",");
				sb.append("offset:").append(vta.getOffset()).append(",");
				sb.append("keyFrameSent:").append(vta.isKeyFrameSent()).append(",");
			sb.append("}").append(lineBreak);
		}
		
		sb.append(lineBreak);
		sb.append("Audio Track Assignments").append(" (" )
		.append(trackAllocationController.getAudioTrackAssigmentSize()).append("/")
		.append(maxAudioTrackCount).append(")")
		.append(lineBreak);
		
		for(AudioTrackAllocation ata : trackAllocationController.getAudioTrackAssignments()) {
			sb.append("{");
				sb.append("label:").append(ata.getLabel()).append(",");
				sb.append("assigned stream id:").append(ata.getAssignedStreamId()).append(",");
				sb.append("currentLevel:").append(ata.getCurrentLevel()).append(",");
				sb.append("score:").append(ata.getScore());
			sb.append("}").append(lineBreak);
		}
		
		
		
		return sb.toString();
		
	} 
	
	public String getSelfTrackId() {
		return selfTrackId;
	}
	
	public void setSelfTrackId(String selfTrackId) {
		this.selfTrackId = selfTrackId;
		
		//set peer track selfId as video and audio track disabled 
		enableTrack(selfTrackId, false, false, "default");
		enableDataChannel(selfTrackId, false);
	}

	public void sendDebugInfo() {
		vertx.executeBlocking(() -> {
			iWebRTCStreamInfoListener.sendDebugInfo(generateDebugInfo());			
			return null;
		}, false);

	}

	//Note: This method is only used for unit test
	public Map<Long, WebRTCTrackStats> getVideoTrackStatsMap() {
		return videoTrackStatsMap;
	}
	
	//Note: This method is only used for unit test
	public Map<Long, WebRTCTrackStats> getAudioTrackStatsMap() {
		return audioTrackStatsMap;
	}
	
	public void removeTrackByRequest(String trackId) {
		logger.info("RemoveTrackByRequest {} by request for mainTrack:{} client:{} and selfTrackId:{}", trackId, streamId, this.hashCode(), selfTrackId);
		IWebRTCMuxer muxer = getWebRTCMuxer(trackId);
		if(muxer != null) {
			removeWebRTCMuxer(muxer);
		}
		else {
			logger.warn("There is no muxer for the subtrack {} in maintrack {} in the client:{} and selfTrackId:{}", trackId, streamId, this.hashCode(), selfTrackId);
			removeTracksOnTheFly(trackId);
		}
	}

	public int getMaxVideoTrackCount() {
		return maxVideoTrackCount;
	}

	public int getMaxAudioTrackCount() {
		return maxAudioTrackCount;
	}
	
	@Override
	public boolean forceStreamQuality(int streamHeight, String subtrackId) 
	{	
		String streamIdToChange;
		if(StringUtils.isNotBlank(subtrackId))
		{
			SubtrackState subtrackState = mapSubtrackState.get(subtrackId);
			if (subtrackState == null) 
			{
				logger.warn("There is no subtrackstate is available in WebRTC Client to force quality for subtrack:{} in maintrack:{} client:{}", subtrackId, streamId, this.hashCode());
				return false;
			}
			mapSubtrackState.get(subtrackId).setStreamHeight(streamHeight);
			streamIdToChange = subtrackId;
		}
		else 
		{
			mapSubtrackState.get(streamId).setStreamHeight(streamHeight);
			streamIdToChange = streamId;
		}
		
		if (webRTCAdaptor != null  && streamHeight != 0) {
			logger.info("Calling forceStreamingQuality for streamId:{} to height:{} in client:{} ", streamIdToChange, streamHeight, this.hashCode());

			return webRTCAdaptor.forceStreamingQuality(streamIdToChange, this, streamHeight);
		}
		else {
			logger.info("WebRTCAdaptor is null or streamHeight is 0 about forcing stream quality for streamId:{} in client:{} ", streamIdToChange, this.hashCode());
		}
		
		return true;
	}

	@Override
	public void notifyWebRTCClientAboutChangeInResolution(int streamHeight, String streamId) {
		logger.info("Notifying client about resolution change for streamId:{} height:{} and client:{}", streamId, streamHeight, this.hashCode());
		getStreamInfoListener().getWebsocketHandler().sendResolutionChangeInformation(streamHeight, streamId);
	}
	
	public void assignVideoTrackTo(String videoTrackId, String streamId, boolean enabled) {
		if (isVideoTrackEnabledFor(streamId)) {
			trackAllocationController.assignVideoTrackTo(videoTrackId, streamId, enabled);
		}
	}

	public void setVideoTrackEnablement(String trackId, boolean enabled) {
		SubtrackState trackState = mapSubtrackState.get(trackId);

		if (trackState != null) {
			trackState.setVideoEnabled(enabled);
		}
	}
	
	public void setAudioTrackEnablement(String trackId, boolean enabled) {
		SubtrackState trackState = mapSubtrackState.get(trackId);

		if (trackState != null) {
			trackState.setAudioEnabled(enabled);
		}
	}
	
	public SubtrackState enableTrack(String trackId, boolean videoEnabled, boolean audioEnabled, String role) {
		SubtrackState trackState = mapSubtrackState.get(trackId);

		if (trackState != null) {
			logger.info("Track state of {} is updated for selfTrackId:{} and streamId:{} as video:{} audio:{} client:{}", trackId, selfTrackId, streamId, videoEnabled, audioEnabled, this.hashCode());
			trackState.setAudioEnabled(audioEnabled);
			trackState.setVideoEnabled(videoEnabled);
		}
		else {
			logger.info("TrackId:{} is created for selfTrackId:{} and streamId:{} as video:{} audio:{} client:{}", trackId, selfTrackId, streamId, videoEnabled, audioEnabled, this.hashCode());

			trackState = new SubtrackState(videoEnabled, audioEnabled);
			if(StringUtils.isNotBlank(role)) {
				trackState.setRole(role);
			}
			mapSubtrackState.put(trackId, trackState);
		}
		
		return trackState;
	}

	public void enableDataChannel(String realTrackId, boolean enabled) {
		SubtrackState trackState = mapSubtrackState.get(realTrackId);
		if(trackState != null) {
			trackState.setDataChannelEnabled(enabled);
		}
	}

	public void updateVideoTrackAssignments(int offset, int size) {
		trackAllocationController.updateVideoTrackAssignments(offset, size, mapSubtrackState);
	}

	public TrackAllocationController getTrackAllocationControllerForTest() {
		return trackAllocationController;
	}

	public void setDataChannel(DataChannel dataChannel) {
		this.dataChannel = dataChannel;
	}
	
	public void setSubscriberId(String subscriberId) {
		this.subscriberId = subscriberId;
	}
	
	public void setScopeName(String scopeName) {
		this.scopeName = scopeName;
	}

	public int getForceStreamHeight(String streamId) {
		SubtrackState subtrackState = mapSubtrackState.get(streamId);
		if (subtrackState != null) {
			return subtrackState.getStreamHeight();	
		}
		return 0;
	}

	public void setRole(String role) {
		this.role = role;
	}
	
	public String getRole() {
		return this.role ;
	}

	public void setTrackSelectionMode(Map<String, List<String>> trackSelectionMode) {
		this.trackSelectionMode = trackSelectionMode;
	}

	@Override
	public String getRemoteIpAddress() {
		return remoteIpAddress;
	}

	public void setRemoteIpAddress(String remoteIpAddress) {
		this.remoteIpAddress = remoteIpAddress;
	}


	//Note: This method is only used for unit test.
	public void setTrackAllocationControllerForTest(TrackAllocationController trackAllocationController) {
		this.trackAllocationController = trackAllocationController;
	
	}

	public void setMultiTrackStreaming(boolean multiTrackStreaming) {
		this.multiTrackStreaming = multiTrackStreaming;
	}

	/**
	 * If this option is set to true, tracks are disabled at the beginning.
	 * It's disabled by default
	 * 
	 * @return whether tracks are disabled by default
	 */
	public boolean isDisableTracksByDefault() {
		return disableTracksByDefault;
	}

	public void setDisableTracksByDefault(boolean disableTracksByDefault) {
		this.disableTracksByDefault = disableTracksByDefault;
	}
}
