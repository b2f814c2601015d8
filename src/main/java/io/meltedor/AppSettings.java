package io.meltedor;

import java.util.ArrayList;
import java.util.List;

import java.util.HashMap;
import java.util.Map;

import org.bson.types.ObjectId;

import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Id;

/**
 * The settings of an application (bean "app.settings"); in cluster mode the cluster DB keeps one record per application.
 */
@Entity("AppSettings")
public class AppSettings {

	@Id
	private ObjectId dbId;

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

	public void setJwtStreamSecretKey(String jwtStreamSecretKey) {
		this.jwtStreamSecretKey = jwtStreamSecretKey;
	}

	public String getTokenHashSecret() {
		return tokenHashSecret;
	}

	public void setTokenHashSecret(String tokenHashSecret) {
		this.tokenHashSecret = tokenHashSecret;
	}

	public int getTimeTokenPeriod() {
		return timeTokenPeriod;
	}

	public void setTimeTokenPeriod(int timeTokenPeriod) {
		this.timeTokenPeriod = timeTokenPeriod;
	}

	public String getWebhookAuthenticateURL() {
		return webhookAuthenticateURL;
	}

	public void setWebhookAuthenticateURL(String webhookAuthenticateURL) {
		this.webhookAuthenticateURL = webhookAuthenticateURL;
	}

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

	private int encoderThreadType = 2;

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

	public Map<String, Map<String, String>> getEncoderParameters() {
		return encoderParameters;
	}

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

	// the encoder adaptors' settings (WebRTC ingest, adaptive bitrate, outputs, previews)

	/** renditions of adaptive streaming; empty: WebRTC streams are forwarded as they come */
	private List<EncoderSettings> encoderSettings = new ArrayList<>();

	private int webRTCFrameRate = 30;

	/** frames a stream adaptor queues before it drops video */
	private int encodingQueueSize = 150;

	private int audioBitrateSFU = 96000;

	/** empty: the publisher's default STUN server */
	private String stunServerURI = "";

	private String turnServerUsername = null;

	private String turnServerCredential = null;

	private boolean disableIPv6Candidates = true;

	private int webRTCPortRangeMin = 50000;

	private int webRTCPortRangeMax = 60000;

	private int portAllocatorFlags = 0;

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

	public List<EncoderSettings> getEncoderSettings() {
		return encoderSettings;
	}

	public void setEncoderSettings(List<EncoderSettings> encoderSettings) {
		this.encoderSettings = encoderSettings;
	}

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

	public boolean isDisableIPv6Candidates() {
		return disableIPv6Candidates;
	}

	public void setDisableIPv6Candidates(boolean disableIPv6Candidates) {
		this.disableIPv6Candidates = disableIPv6Candidates;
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

	public int getPortAllocatorFlags() {
		return portAllocatorFlags;
	}

	public void setPortAllocatorFlags(int portAllocatorFlags) {
		this.portAllocatorFlags = portAllocatorFlags;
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
}
