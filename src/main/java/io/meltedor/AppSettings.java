package io.meltedor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;

import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Id;

/**
 * The settings of an application (bean "app.settings"); in cluster mode the cluster DB keeps one record per application.
 */
@Entity("AppSettings")
public class AppSettings {

	/**
	 * Morphia's key for this record. Every property with both a public getter and a setter, this
	 * one included, is copied over the local settings by settingsUpdated in
	 * MelteDorApplicationAdapter. So after a cluster update the local settings carry the cluster
	 * record's id. A field that lacks either accessor is not copied.
	 */
	@Id
	private ObjectId dbId;

	/**
	 * appStart registers the adapter for cluster updates under this name, so it should hold the
	 * application's name before appStart runs.
	 */
	private String appName;

	/** "installed" or "deleted": the cluster nodes create or delete the application accordingly */
	private String appStatus = "installed";

	private boolean pullWarFile;

	private long appInstallationTime;

	private String warFileOriginServerAddress;

	/** The secret of the JWTs that the nodes of the cluster give each other */
	private String clusterCommunicationKey;

	/**
	 * Where a player's data channel message goes: "all" (the publisher and the other players),
	 * "publisher" (only the publisher) or "none".
	 */
	private String dataChannelPlayerDistribution = "all";

	/**
	 * Firebase service account key (JSON) for Firebase Cloud Messaging; blank: FCM is off
	 */
	private String firebaseAccountKeyJSON;

	/**
	 * Apple Push Notification service: team id, key id, the .p8 private key (PEM) and the server's host name
	 * (api.push.apple.com or api.sandbox.push.apple.com, port 443); APNs is off while one is blank
	 */
	private String apnTeamId;
	private String apnKeyId;
	private String apnPrivateKey;
	private String apnsServer;

	public String getDataChannelPlayerDistribution() {
		return dataChannelPlayerDistribution;
	}

	public void setDataChannelPlayerDistribution(String dataChannelPlayerDistribution) {
		this.dataChannelPlayerDistribution = dataChannelPlayerDistribution;
	}

	public String getFirebaseAccountKeyJSON() {
		return firebaseAccountKeyJSON;
	}

	public void setFirebaseAccountKeyJSON(String firebaseAccountKeyJSON) {
		this.firebaseAccountKeyJSON = firebaseAccountKeyJSON;
	}

	public String getApnTeamId() {
		return apnTeamId;
	}

	public void setApnTeamId(String apnTeamId) {
		this.apnTeamId = apnTeamId;
	}

	public String getApnKeyId() {
		return apnKeyId;
	}

	public void setApnKeyId(String apnKeyId) {
		this.apnKeyId = apnKeyId;
	}

	public String getApnPrivateKey() {
		return apnPrivateKey;
	}

	public void setApnPrivateKey(String apnPrivateKey) {
		this.apnPrivateKey = apnPrivateKey;
	}

	public String getApnsServer() {
		return apnsServer;
	}

	public void setApnsServer(String apnsServer) {
		this.apnsServer = apnsServer;
	}

	/**
	 * Publishing needs a "publish" token from the data store
	 */
	private boolean publishTokenControlEnabled = false;

	/**
	 * Publishing needs a JWT (claims streamId and type "publish") signed with jwtStreamSecretKey
	 */
	private boolean publishJwtControlEnabled = false;

	/**
	 * Publishing needs the token sha256(streamId + "publish" + tokenHashSecret)
	 */
	private boolean hashControlPublishEnabled = false;

	/**
	 * Publishing needs a registered subscriber's time-based code (TOTP)
	 */
	private boolean enableTimeTokenForPublish = false;

	/**
	 * The secret of the stream JWTs (HMAC256)
	 */
	private String jwtStreamSecretKey;

	/**
	 * The secret in the hash tokens
	 */
	private String tokenHashSecret;

	/**
	 * The period of the time-based subscriber codes, in seconds
	 */
	private int timeTokenPeriod = 60;

	/**
	 * If set, a publish request is posted here and allowed only on a 200 answer
	 */
	private String webhookAuthenticateURL;

	public boolean isPublishTokenControlEnabled() {
		return publishTokenControlEnabled;
	}

	public void setPublishTokenControlEnabled(boolean publishTokenControlEnabled) {
		this.publishTokenControlEnabled = publishTokenControlEnabled;
	}

	public boolean isPublishJwtControlEnabled() {
		return publishJwtControlEnabled;
	}

	public void setPublishJwtControlEnabled(boolean publishJwtControlEnabled) {
		this.publishJwtControlEnabled = publishJwtControlEnabled;
	}

	public boolean isHashControlPublishEnabled() {
		return hashControlPublishEnabled;
	}

	public void setHashControlPublishEnabled(boolean hashControlPublishEnabled) {
		this.hashControlPublishEnabled = hashControlPublishEnabled;
	}

	public boolean isEnableTimeTokenForPublish() {
		return enableTimeTokenForPublish;
	}

	public void setEnableTimeTokenForPublish(boolean enableTimeTokenForPublish) {
		this.enableTimeTokenForPublish = enableTimeTokenForPublish;
	}

	public String getJwtStreamSecretKey() {
		return jwtStreamSecretKey;
	}

	/**
	 * Both the publish and the play JWT checks use this one secret, so changing it affects the
	 * tokens of both.
	 */
	public void setJwtStreamSecretKey(String jwtStreamSecretKey) {
		this.jwtStreamSecretKey = jwtStreamSecretKey;
	}

	public String getTokenHashSecret() {
		return tokenHashSecret;
	}

	/**
	 * Changing the secret changes every hash token. For stream "stream1" and secret "k", the
	 * publish token is sha256("stream1publishk") and the play token is sha256("stream1playk"), so
	 * tokens handed out earlier no longer match.
	 */
	public void setTokenHashSecret(String tokenHashSecret) {
		this.tokenHashSecret = tokenHashSecret;
	}

	public int getTimeTokenPeriod() {
		return timeTokenPeriod;
	}

	/**
	 * In seconds. At 60 a code lasts one 60 s step; at 30 codes change twice a minute.
	 */
	public void setTimeTokenPeriod(int timeTokenPeriod) {
		this.timeTokenPeriod = timeTokenPeriod;
	}

	public String getWebhookAuthenticateURL() {
		return webhookAuthenticateURL;
	}

	public void setWebhookAuthenticateURL(String webhookAuthenticateURL) {
		this.webhookAuthenticateURL = webhookAuthenticateURL;
	}

	/**
	 * Only H.264 is on by default; the four codec flags are independent of each other.
	 */
	private boolean h264Enabled = true;
	private boolean vp8Enabled = false;
	private boolean av1Enabled = false;
	private boolean h265Enabled = false;

	public boolean isH264Enabled() {
		return h264Enabled;
	}

	public void setH264Enabled(boolean h264Enabled) {
		this.h264Enabled = h264Enabled;
	}

	public boolean isVp8Enabled() {
		return vp8Enabled;
	}

	public void setVp8Enabled(boolean vp8Enabled) {
		this.vp8Enabled = vp8Enabled;
	}

	public boolean isAv1Enabled() {
		return av1Enabled;
	}

	public void setAv1Enabled(boolean av1Enabled) {
		this.av1Enabled = av1Enabled;
	}

	public boolean isH265Enabled() {
		return h265Enabled;
	}

	public void setH265Enabled(boolean h265Enabled) {
		this.h265Enabled = h265Enabled;
	}

	public ObjectId getDbId() {
		return dbId;
	}

	public void setDbId(ObjectId dbId) {
		this.dbId = dbId;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppStatus() {
		return appStatus;
	}

	public void setAppStatus(String appStatus) {
		this.appStatus = appStatus;
	}

	public boolean isPullWarFile() {
		return pullWarFile;
	}

	public void setPullWarFile(boolean pullWarFile) {
		this.pullWarFile = pullWarFile;
	}

	public long getAppInstallationTime() {
		return appInstallationTime;
	}

	public void setAppInstallationTime(long appInstallationTime) {
		this.appInstallationTime = appInstallationTime;
	}

	public String getWarFileOriginServerAddress() {
		return warFileOriginServerAddress;
	}

	public void setWarFileOriginServerAddress(String warFileOriginServerAddress) {
		this.warFileOriginServerAddress = warFileOriginServerAddress;
	}

	public String getClusterCommunicationKey() {
		return clusterCommunicationKey;
	}

	public void setClusterCommunicationKey(String clusterCommunicationKey) {
		this.clusterCommunicationKey = clusterCommunicationKey;
	}

	/** Video encoder to use by name (e.g. libx264); empty: hardware if there is a GPU, else the default software one */
	private String encoderName = "";

	/** Keep the source's aspect ratio exactly in transcoded renditions (both sides even) */
	private boolean forceAspectRatioInTranscoding = false;

	/** Scale on the GPU (CUDA) before a hardware encoder */
	private boolean hwScalingEnabled = false;

	/** "gpu_and_cpu": software encoder if no hardware one opens; "only_gpu": hardware only */
	private String encoderSelectionPreference = "gpu_and_cpu";

	/** Options per encoder name, e.g. {"libx264": {"preset": "veryfast"}} */
	private Map<String, Map<String, String>> encoderParameters = new HashMap<>();

	/** FFmpeg encoder thread count (0: the encoder decides) and thread type (1: frame, 2: slice) */
	private int encoderThreadCount = 0;

	/**
	 * The default of 2 is slice threading, per the values listed above.
	 */
	private int encoderThreadType = 2;

	/**
	 * Kept apart from encoderThreadCount, with its own default of 1.
	 */
	private int vp8EncoderThreadCount = 1;

	public String getEncoderName() {
		return encoderName;
	}

	public void setEncoderName(String encoderName) {
		this.encoderName = encoderName;
	}

	public boolean isForceAspectRatioInTranscoding() {
		return forceAspectRatioInTranscoding;
	}

	public void setForceAspectRatioInTranscoding(boolean forceAspectRatioInTranscoding) {
		this.forceAspectRatioInTranscoding = forceAspectRatioInTranscoding;
	}

	public boolean isHwScalingEnabled() {
		return hwScalingEnabled;
	}

	public void setHwScalingEnabled(boolean hwScalingEnabled) {
		this.hwScalingEnabled = hwScalingEnabled;
	}

	public String getEncoderSelectionPreference() {
		return encoderSelectionPreference;
	}

	public void setEncoderSelectionPreference(String encoderSelectionPreference) {
		this.encoderSelectionPreference = encoderSelectionPreference;
	}

	/**
	 * Returns the live map, not a copy, so changes made through it change these settings. After a
	 * cluster update it is the incoming settings object's map, because the property copy is
	 * shallow.
	 */
	public Map<String, Map<String, String>> getEncoderParameters() {
		return encoderParameters;
	}

	/**
	 * Keeps the given map itself, so later changes by the caller show up here.
	 */
	public void setEncoderParameters(Map<String, Map<String, String>> encoderParameters) {
		this.encoderParameters = encoderParameters;
	}

	public int getEncoderThreadCount() {
		return encoderThreadCount;
	}

	public void setEncoderThreadCount(int encoderThreadCount) {
		this.encoderThreadCount = encoderThreadCount;
	}

	public int getEncoderThreadType() {
		return encoderThreadType;
	}

	public void setEncoderThreadType(int encoderThreadType) {
		this.encoderThreadType = encoderThreadType;
	}

	public int getVp8EncoderThreadCount() {
		return vp8EncoderThreadCount;
	}

	public void setVp8EncoderThreadCount(int vp8EncoderThreadCount) {
		this.vp8EncoderThreadCount = vp8EncoderThreadCount;
	}

	/** Players and publishers get a data channel */
	private boolean dataChannelEnabled = false;

	/** A player that is not streaming this long after it starts is stopped */
	private int webRTCClientStartTimeoutMs = 10000;

	/** Video tracks a conference player gets at most; -1: no limit */
	private int maxVideoTrackCount = -1;

	/** Audio tracks a conference player gets at most; -1: no limit */
	private int maxAudioTrackCount = -1;

	/** Gather TCP ICE candidates too */
	private boolean webRTCTcpCandidatesEnabled = false;

	/** "unifiedPlan" or "planB" */
	private String webRTCSdpSemantics = "unifiedPlan";

	/** A conference track is audible while its audio level (dBov, lower is louder) is below this */
	private int audioLevelThreshold = 127;

	/** Pass the publishers' audio levels on to the players over the data channel */
	private boolean sendAudioLevelToViewers = false;

	/** Adaptive bitrate from the players' packet loss, jitter and RTT instead of their target bitrate */
	private boolean statsBasedABREnabled = false;

	/** Stats based ABR moves a player up while its packet loss ratio, jitter and RTT are all below these */
	private double abrUpScalePacketLostRatio = 0.01;
	private int abrUpScaleJitterMs = 30;
	private int abrUpScaleRTTMs = 150;

	/** Stats based ABR moves a player down when its packet loss ratio is above this */
	private double abrDownScalePacketLostRatio = 0.05;

	public boolean isDataChannelEnabled() {
		return dataChannelEnabled;
	}

	public void setDataChannelEnabled(boolean dataChannelEnabled) {
		this.dataChannelEnabled = dataChannelEnabled;
	}

	public int getWebRTCClientStartTimeoutMs() {
		return webRTCClientStartTimeoutMs;
	}

	/**
	 * In milliseconds; the default of 10000 gives a player 10 s to start streaming.
	 */
	public void setWebRTCClientStartTimeoutMs(int webRTCClientStartTimeoutMs) {
		this.webRTCClientStartTimeoutMs = webRTCClientStartTimeoutMs;
	}

	public int getMaxVideoTrackCount() {
		return maxVideoTrackCount;
	}

	public void setMaxVideoTrackCount(int maxVideoTrackCount) {
		this.maxVideoTrackCount = maxVideoTrackCount;
	}

	public int getMaxAudioTrackCount() {
		return maxAudioTrackCount;
	}

	public void setMaxAudioTrackCount(int maxAudioTrackCount) {
		this.maxAudioTrackCount = maxAudioTrackCount;
	}

	public boolean isWebRTCTcpCandidatesEnabled() {
		return webRTCTcpCandidatesEnabled;
	}

	public void setWebRTCTcpCandidatesEnabled(boolean webRTCTcpCandidatesEnabled) {
		this.webRTCTcpCandidatesEnabled = webRTCTcpCandidatesEnabled;
	}

	public String getWebRTCSdpSemantics() {
		return webRTCSdpSemantics;
	}

	public void setWebRTCSdpSemantics(String webRTCSdpSemantics) {
		this.webRTCSdpSemantics = webRTCSdpSemantics;
	}

	public int getAudioLevelThreshold() {
		return audioLevelThreshold;
	}

	/**
	 * With the default of 127, every level from 0 to 126 counts as audible and only 127 does not.
	 * Lowering it to 60 leaves only the louder tracks, at levels 0 to 59, audible.
	 */
	public void setAudioLevelThreshold(int audioLevelThreshold) {
		this.audioLevelThreshold = audioLevelThreshold;
	}

	public boolean isSendAudioLevelToViewers() {
		return sendAudioLevelToViewers;
	}

	public void setSendAudioLevelToViewers(boolean sendAudioLevelToViewers) {
		this.sendAudioLevelToViewers = sendAudioLevelToViewers;
	}

	public boolean isStatsBasedABREnabled() {
		return statsBasedABREnabled;
	}

	public void setStatsBasedABREnabled(boolean statsBasedABREnabled) {
		this.statsBasedABREnabled = statsBasedABREnabled;
	}

	public double getAbrUpScalePacketLostRatio() {
		return abrUpScalePacketLostRatio;
	}

	public void setAbrUpScalePacketLostRatio(double abrUpScalePacketLostRatio) {
		this.abrUpScalePacketLostRatio = abrUpScalePacketLostRatio;
	}

	public int getAbrUpScaleJitterMs() {
		return abrUpScaleJitterMs;
	}

	public void setAbrUpScaleJitterMs(int abrUpScaleJitterMs) {
		this.abrUpScaleJitterMs = abrUpScaleJitterMs;
	}

	public int getAbrUpScaleRTTMs() {
		return abrUpScaleRTTMs;
	}

	public void setAbrUpScaleRTTMs(int abrUpScaleRTTMs) {
		this.abrUpScaleRTTMs = abrUpScaleRTTMs;
	}

	public double getAbrDownScalePacketLostRatio() {
		return abrDownScalePacketLostRatio;
	}

	/**
	 * Keep this above abrUpScalePacketLostRatio. With 0.01 and 0.05, a player losing 3% of packets
	 * is moved neither up nor down. A player losing 0.5%, with jitter under 30 ms and RTT under
	 * 150 ms, moves up.
	 */
	public void setAbrDownScalePacketLostRatio(double abrDownScalePacketLostRatio) {
		this.abrDownScalePacketLostRatio = abrDownScalePacketLostRatio;
	}

	// signalling (WebSocket handler)

	/** WebRTC play is served */
	private boolean webRTCEnabled = true;
	/** A WebSocket session may play each stream once */
	private boolean playWebRTCStreamOnceForEachSession = false;
	/** Playing needs a "play" token from the data store */
	private boolean playTokenControlEnabled = false;
	/** Playing needs a JWT (claims streamId and type) signed with jwtStreamSecretKey */
	private boolean playJwtControlEnabled = false;
	/** Playing needs the token sha256(streamId + type + tokenHashSecret) */
	private boolean hashControlPlayEnabled = false;
	/** Playing needs a registered subscriber's time-based code (TOTP) */
	private boolean enableTimeTokenForPlay = false;
	/** Only streams already in the data store may be published */
	private boolean acceptOnlyStreamsInDataStore = false;
	/** Only rooms already in the data store may be joined */
	private boolean acceptOnlyRoomsInDataStore = false;
	/** A play request is posted to webhookPlayAuthUrl and allowed only on a 200 answer */
	private boolean webhookPlayAuthEnabled = false;
	private String webhookPlayAuthUrl = null;
	/** The most WebRTC viewers on this server; -1: no limit */
	private int webRTCViewerLimit = -1;
	/** The STUN server the clients and the server use, e.g. stun:host:3478; empty: none */
	private String stunServerURI = "";
	/** TURN credentials that go with stunServerURI when it is a TURN server */
	private String turnServerUsername = null;
	private String turnServerCredential = null;
	/** The UDP port range of the server's peer connections; 0: any port */
	private int webRTCPortRangeMin = 0;
	private int webRTCPortRangeMax = 0;
	/** No IPv6 ICE candidates */
	private boolean disableIPv6Candidates = true;
	/** The WebRTC engine's port allocator flags */
	private int portAllocatorFlags = 0;
	/** The server's ICE candidates carry ServerSettings serverName in place of the local address */
	private boolean replaceCandidateAddrWithServerAddr = false;
	/** The secret of the subscribers' JWTs (push notification commands) */
	private String subscriberAuthenticationKey = null;
	/** Seconds an edge keeps pulling a stream nobody plays */
	private int originEdgeIdleTimeout = 2;
	/** The roles whose tracks a player of each role gets in a room */
	private Map<String, List<String>> participantVisibilityMatrix = new HashMap<>(Map.of("default", List.of("default")));
	/** The adaptive renditions published streams are encoded to; empty: forwarded as they come */
	private List<EncoderSettings> encoderSettings = new ArrayList<>();

	public boolean isWebRTCEnabled() {
		return webRTCEnabled;
	}

	public void setWebRTCEnabled(boolean webRTCEnabled) {
		this.webRTCEnabled = webRTCEnabled;
	}

	public boolean isPlayWebRTCStreamOnceForEachSession() {
		return playWebRTCStreamOnceForEachSession;
	}

	public void setPlayWebRTCStreamOnceForEachSession(boolean playWebRTCStreamOnceForEachSession) {
		this.playWebRTCStreamOnceForEachSession = playWebRTCStreamOnceForEachSession;
	}

	public boolean isPlayTokenControlEnabled() {
		return playTokenControlEnabled;
	}

	public void setPlayTokenControlEnabled(boolean playTokenControlEnabled) {
		this.playTokenControlEnabled = playTokenControlEnabled;
	}

	public boolean isPlayJwtControlEnabled() {
		return playJwtControlEnabled;
	}

	public void setPlayJwtControlEnabled(boolean playJwtControlEnabled) {
		this.playJwtControlEnabled = playJwtControlEnabled;
	}

	public boolean isHashControlPlayEnabled() {
		return hashControlPlayEnabled;
	}

	public void setHashControlPlayEnabled(boolean hashControlPlayEnabled) {
		this.hashControlPlayEnabled = hashControlPlayEnabled;
	}

	public boolean isEnableTimeTokenForPlay() {
		return enableTimeTokenForPlay;
	}

	public void setEnableTimeTokenForPlay(boolean enableTimeTokenForPlay) {
		this.enableTimeTokenForPlay = enableTimeTokenForPlay;
	}

	public boolean isAcceptOnlyStreamsInDataStore() {
		return acceptOnlyStreamsInDataStore;
	}

	public void setAcceptOnlyStreamsInDataStore(boolean acceptOnlyStreamsInDataStore) {
		this.acceptOnlyStreamsInDataStore = acceptOnlyStreamsInDataStore;
	}

	public boolean isAcceptOnlyRoomsInDataStore() {
		return acceptOnlyRoomsInDataStore;
	}

	public void setAcceptOnlyRoomsInDataStore(boolean acceptOnlyRoomsInDataStore) {
		this.acceptOnlyRoomsInDataStore = acceptOnlyRoomsInDataStore;
	}

	public boolean isWebhookPlayAuthEnabled() {
		return webhookPlayAuthEnabled;
	}

	public void setWebhookPlayAuthEnabled(boolean webhookPlayAuthEnabled) {
		this.webhookPlayAuthEnabled = webhookPlayAuthEnabled;
	}

	public String getWebhookPlayAuthUrl() {
		return webhookPlayAuthUrl;
	}

	public void setWebhookPlayAuthUrl(String webhookPlayAuthUrl) {
		this.webhookPlayAuthUrl = webhookPlayAuthUrl;
	}

	public int getWebRTCViewerLimit() {
		return webRTCViewerLimit;
	}

	public void setWebRTCViewerLimit(int webRTCViewerLimit) {
		this.webRTCViewerLimit = webRTCViewerLimit;
	}

	public String getStunServerURI() {
		return stunServerURI;
	}

	public void setStunServerURI(String stunServerURI) {
		this.stunServerURI = stunServerURI;
	}

	public String getTurnServerUsername() {
		return turnServerUsername;
	}

	public void setTurnServerUsername(String turnServerUsername) {
		this.turnServerUsername = turnServerUsername;
	}

	public String getTurnServerCredential() {
		return turnServerCredential;
	}

	public void setTurnServerCredential(String turnServerCredential) {
		this.turnServerCredential = turnServerCredential;
	}

	public int getWebRTCPortRangeMin() {
		return webRTCPortRangeMin;
	}

	public void setWebRTCPortRangeMin(int webRTCPortRangeMin) {
		this.webRTCPortRangeMin = webRTCPortRangeMin;
	}

	public int getWebRTCPortRangeMax() {
		return webRTCPortRangeMax;
	}

	public void setWebRTCPortRangeMax(int webRTCPortRangeMax) {
		this.webRTCPortRangeMax = webRTCPortRangeMax;
	}

	public boolean isDisableIPv6Candidates() {
		return disableIPv6Candidates;
	}

	public void setDisableIPv6Candidates(boolean disableIPv6Candidates) {
		this.disableIPv6Candidates = disableIPv6Candidates;
	}

	public int getPortAllocatorFlags() {
		return portAllocatorFlags;
	}

	public void setPortAllocatorFlags(int portAllocatorFlags) {
		this.portAllocatorFlags = portAllocatorFlags;
	}

	public boolean isReplaceCandidateAddrWithServerAddr() {
		return replaceCandidateAddrWithServerAddr;
	}

	public void setReplaceCandidateAddrWithServerAddr(boolean replaceCandidateAddrWithServerAddr) {
		this.replaceCandidateAddrWithServerAddr = replaceCandidateAddrWithServerAddr;
	}

	public String getSubscriberAuthenticationKey() {
		return subscriberAuthenticationKey;
	}

	public void setSubscriberAuthenticationKey(String subscriberAuthenticationKey) {
		this.subscriberAuthenticationKey = subscriberAuthenticationKey;
	}

	public int getOriginEdgeIdleTimeout() {
		return originEdgeIdleTimeout;
	}

	public void setOriginEdgeIdleTimeout(int originEdgeIdleTimeout) {
		this.originEdgeIdleTimeout = originEdgeIdleTimeout;
	}

	/**
	 * Returns the live map. In the default value the outer map can be changed, but the "default"
	 * list is a List.of and cannot be modified. Adding to it throws UnsupportedOperationException,
	 * so put in a new list instead. For example, {"host": ["host", "guest"]} gives a host player
	 * the tracks of both hosts and guests.
	 */
	public Map<String, List<String>> getParticipantVisibilityMatrix() {
		return participantVisibilityMatrix;
	}

	public void setParticipantVisibilityMatrix(Map<String, List<String>> participantVisibilityMatrix) {
		this.participantVisibilityMatrix = participantVisibilityMatrix;
	}

	/**
	 * Returns the live list; a cluster update replaces it with the list of the incoming settings.
	 */
	public List<EncoderSettings> getEncoderSettings() {
		return encoderSettings;
	}

	public void setEncoderSettings(List<EncoderSettings> encoderSettings) {
		this.encoderSettings = encoderSettings;
	}

	/**
	 * Frames per second. At this default of 30, the 150 frames of encodingQueueSize are 5 seconds
	 * of video.
	 */
	private int webRTCFrameRate = 30;

	/** frames a stream adaptor queues before it drops video */
	private int encodingQueueSize = 150;

	private int audioBitrateSFU = 96000;

	private int iceGatheringTimeoutMs = 2000;

	private boolean dropWebRTCIngestIfNoPacketReceived = false;

	/** ms between key frame requests to a forwarded publisher */
	private int webRTCKeyframeTime = 2000;

	private boolean mp4MuxingEnabled = false;

	private boolean webMMuxingEnabled = false;

	private boolean hlsMuxingEnabled = false;

	private boolean dashMuxingEnabled = false;

	private boolean deleteHLSFilesOnEnded = true;

	/** serve streams as RTMP (one player at a time) at rtmpPlaybackAddress */
	private boolean rtmpPlaybackEnabled = false;

	/**
	 * In host:port form; the default loopback address can be reached only from this machine.
	 */
	private String rtmpPlaybackAddress = "127.0.0.1:1935";

	private boolean generatePreview = false;

	private int previewHeight = 480;

	private int createPreviewPeriod = 5000;

	private String previewFormat = "png";

	private int previewQuality = 5;

	private boolean previewOverwrite = false;

	private int uploadExtensionsToS3 = 7;

	private String s3PreviewsFolderPath = "previews";

	/** posted every data channel message of publishers */
	private String dataChannelWebHookURL = null;

	public int getWebRTCFrameRate() {
		return webRTCFrameRate;
	}

	public void setWebRTCFrameRate(int webRTCFrameRate) {
		this.webRTCFrameRate = webRTCFrameRate;
	}

	public int getEncodingQueueSize() {
		return encodingQueueSize;
	}

	public void setEncodingQueueSize(int encodingQueueSize) {
		this.encodingQueueSize = encodingQueueSize;
	}

	public int getAudioBitrateSFU() {
		return audioBitrateSFU;
	}

	public void setAudioBitrateSFU(int audioBitrateSFU) {
		this.audioBitrateSFU = audioBitrateSFU;
	}

	public int getIceGatheringTimeoutMs() {
		return iceGatheringTimeoutMs;
	}

	public void setIceGatheringTimeoutMs(int iceGatheringTimeoutMs) {
		this.iceGatheringTimeoutMs = iceGatheringTimeoutMs;
	}

	public boolean isDropWebRTCIngestIfNoPacketReceived() {
		return dropWebRTCIngestIfNoPacketReceived;
	}

	public void setDropWebRTCIngestIfNoPacketReceived(boolean dropWebRTCIngestIfNoPacketReceived) {
		this.dropWebRTCIngestIfNoPacketReceived = dropWebRTCIngestIfNoPacketReceived;
	}

	public int getWebRTCKeyframeTime() {
		return webRTCKeyframeTime;
	}

	public void setWebRTCKeyframeTime(int webRTCKeyframeTime) {
		this.webRTCKeyframeTime = webRTCKeyframeTime;
	}

	public boolean isMp4MuxingEnabled() {
		return mp4MuxingEnabled;
	}

	public void setMp4MuxingEnabled(boolean mp4MuxingEnabled) {
		this.mp4MuxingEnabled = mp4MuxingEnabled;
	}

	public boolean isWebMMuxingEnabled() {
		return webMMuxingEnabled;
	}

	public void setWebMMuxingEnabled(boolean webMMuxingEnabled) {
		this.webMMuxingEnabled = webMMuxingEnabled;
	}

	public boolean isHlsMuxingEnabled() {
		return hlsMuxingEnabled;
	}

	public void setHlsMuxingEnabled(boolean hlsMuxingEnabled) {
		this.hlsMuxingEnabled = hlsMuxingEnabled;
	}

	public boolean isDashMuxingEnabled() {
		return dashMuxingEnabled;
	}

	public void setDashMuxingEnabled(boolean dashMuxingEnabled) {
		this.dashMuxingEnabled = dashMuxingEnabled;
	}

	public boolean isDeleteHLSFilesOnEnded() {
		return deleteHLSFilesOnEnded;
	}

	public void setDeleteHLSFilesOnEnded(boolean deleteHLSFilesOnEnded) {
		this.deleteHLSFilesOnEnded = deleteHLSFilesOnEnded;
	}

	public boolean isRtmpPlaybackEnabled() {
		return rtmpPlaybackEnabled;
	}

	public void setRtmpPlaybackEnabled(boolean rtmpPlaybackEnabled) {
		this.rtmpPlaybackEnabled = rtmpPlaybackEnabled;
	}

	public String getRtmpPlaybackAddress() {
		return rtmpPlaybackAddress;
	}

	public void setRtmpPlaybackAddress(String rtmpPlaybackAddress) {
		this.rtmpPlaybackAddress = rtmpPlaybackAddress;
	}

	public boolean isGeneratePreview() {
		return generatePreview;
	}

	public void setGeneratePreview(boolean generatePreview) {
		this.generatePreview = generatePreview;
	}

	public int getPreviewHeight() {
		return previewHeight;
	}

	public void setPreviewHeight(int previewHeight) {
		this.previewHeight = previewHeight;
	}

	public int getCreatePreviewPeriod() {
		return createPreviewPeriod;
	}

	public void setCreatePreviewPeriod(int createPreviewPeriod) {
		this.createPreviewPeriod = createPreviewPeriod;
	}

	public String getPreviewFormat() {
		return previewFormat;
	}

	public void setPreviewFormat(String previewFormat) {
		this.previewFormat = previewFormat;
	}

	public int getPreviewQuality() {
		return previewQuality;
	}

	public void setPreviewQuality(int previewQuality) {
		this.previewQuality = previewQuality;
	}

	public boolean isPreviewOverwrite() {
		return previewOverwrite;
	}

	public void setPreviewOverwrite(boolean previewOverwrite) {
		this.previewOverwrite = previewOverwrite;
	}

	public int getUploadExtensionsToS3() {
		return uploadExtensionsToS3;
	}

	public void setUploadExtensionsToS3(int uploadExtensionsToS3) {
		this.uploadExtensionsToS3 = uploadExtensionsToS3;
	}

	public String getS3PreviewsFolderPath() {
		return s3PreviewsFolderPath;
	}

	public void setS3PreviewsFolderPath(String s3PreviewsFolderPath) {
		this.s3PreviewsFolderPath = s3PreviewsFolderPath;
	}

	public String getDataChannelWebHookURL() {
		return dataChannelWebHookURL;
	}

	public void setDataChannelWebHookURL(String dataChannelWebHookURL) {
		this.dataChannelWebHookURL = dataChannelWebHookURL;
	}

	/** SRTO_RCVLATENCY of SRT publishers */
	private int srtReceiveLatencyInMs = 150;

	public int getSrtReceiveLatencyInMs() {
		return srtReceiveLatencyInMs;
	}

	public void setSrtReceiveLatencyInMs(int srtReceiveLatencyInMs) {
		this.srtReceiveLatencyInMs = srtReceiveLatencyInMs;
	}
}
