/*
 * Runs one live source through its whole life. init collects the beans and the rendition settings.
 * Then the caller sets the codec parameters, the enable flags and the stream indexes, and calls
 * prepare. prepare builds and prepares the encoders, opens every muxer in muxerList, writes the
 * adaptive HLS playlist and, on a cluster, starts the origin servers. Decoded frames then reach
 * each StreamAdaptor through addFrame2StreamAdaptors. Endpoints and recordings can be attached to
 * running encoders, and writeTrailer followed by closeResources ends the stream.
 * streamAdaptorList, muxerList and endpointMuxers are the shared state that the building,
 * attaching and detaching methods all read and change.
 */
package io.meltedor.enterprise.adaptive;

import io.meltedor.AppSettings;
import io.meltedor.EncoderSettings;
import io.meltedor.MelteDorApplicationAdapter;
import io.meltedor.RecordType;
import io.meltedor.analytic.model.PublishStatsEvent;
import io.meltedor.datastore.db.DataStore;
import io.meltedor.datastore.db.DataStoreFactory;
import io.meltedor.datastore.db.types.Broadcast;
import io.meltedor.datastore.db.types.StreamInfo;
import io.meltedor.enterprise.adaptive.audio.AACEncoder;
import io.meltedor.enterprise.adaptive.audio.OpusEncoder;
import io.meltedor.enterprise.adaptive.base.AudioEncoder;
import io.meltedor.enterprise.adaptive.base.Encoder;
import io.meltedor.enterprise.adaptive.base.VideoEncoder;
import io.meltedor.enterprise.adaptive.video.AV1Encoder;
import io.meltedor.enterprise.adaptive.video.H264Encoder;
import io.meltedor.enterprise.adaptive.video.H265Encoder;
import io.meltedor.enterprise.adaptive.video.SFUForwarder;
import io.meltedor.enterprise.adaptive.video.VP8Encoder;
import io.meltedor.enterprise.cluster.TcpCluster;
import io.meltedor.enterprise.cluster.webrtc.OriginServer;
import io.meltedor.enterprise.preview.PreviewEncoder;
import io.meltedor.enterprise.preview.PreviewMuxer;
import io.meltedor.enterprise.webrtc.WebRTCMuxer;
import io.meltedor.muxer.EndpointMuxer;
import io.meltedor.muxer.FFmpegMuxer;
import io.meltedor.muxer.Mp4Muxer;
import io.meltedor.muxer.Muxer;
import io.meltedor.muxer.RecordMuxer;
import io.meltedor.plugin.FrameFeeder;
import io.meltedor.plugin.PacketFeeder;
import io.meltedor.rest.model.Result;
import io.meltedor.settings.ServerSettings;
import io.meltedor.storage.StorageClient;
import io.meltedor.SystemUtils;
import io.meltedor.webrtc.VideoCodec;
import io.meltedor.webrtc.api.IWebRTCAdaptor;
import io.meltedor.webrtc.datachannel.IDataChannelMessagePublisher;
import io.meltedor.webrtc.datachannel.event.ControlEvent;
import io.vertx.core.Vertx;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avutil.AVChannelLayout;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.red5.server.api.scope.IScope;
import org.red5.server.stream.ClientBroadcastStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.webrtc.DataChannel;

/**
 * Encodes one live stream into its renditions: one StreamAdaptor per EncoderSettings (from the broadcast, else
 * the application settings), each with the video encoders of the enabled codecs and Opus/AAC audio. The encoders
 * write to the WebRTC muxer of their rendition (players get it through the WebRTC adaptor) and to the HLS, DASH,
 * MP4, WebM, RTMP muxers the settings turn on; a preview encoder is added when previews are on.
 */
public class EncoderAdaptor implements IDataChannelMessagePublisher, EndpointMuxer.IEndpointStatusListener {

	protected static Logger logger = LoggerFactory.getLogger(EncoderAdaptor.class);

	/**
	 * 1/1000, so a timestamp in this base is a count of milliseconds.
	 */
	public static final AVRational TIME_BASE_FOR_MS = avutil.av_make_q(1, 1000);

	protected String streamId;

	/** how the stream comes in, written to its broadcast */
	protected String publishType = "WebRTC";
	/**
	 * Every bean is looked up through this scope's application context. When the scope is null,
	 * every getBean returns null.
	 */
	protected IScope scope;
	protected AppSettings appSettings;
	protected Vertx vertx;
	protected Vertx webRTCVertx;
	protected DataStore dataStore;
	private IWebRTCAdaptor webRTCAdaptor;
	private StorageClient storageClient;
	private ServerSettings serverSettings;

	protected boolean enableVideo;
	protected boolean enableAudio;
	/**
	 * Defaults to 30. getVideoEncoderTimebase turns it into 1/30 and the video encoders receive it
	 * in prepareCodec.
	 */
	protected int frameRate = 30;

	protected PacketFeeder packetFeeder;
	private FrameFeeder preQueueFrameFeeder;

	/**
	 * Copy-on-write, so a loop such as the frame dispatch works on a snapshot and does not fail
	 * when an adaptor is added at the same time.
	 */
	protected List<StreamAdaptor> streamAdaptorList = new CopyOnWriteArrayList<>();
	/**
	 * Every output built or attached, so that prepareIO can open them all.
	 * stopEndpointStreamingInStreamAdaptor removes its muxer from here.
	 */
	private final List<Muxer> muxerList = new CopyOnWriteArrayList<>();
	/**
	 * Keyed by the URL followed by the resolution. For example, URL "U" at 720 gives the key
	 * "U720", so one URL can be restreamed at several resolutions.
	 */
	private final Map<String, EndpointMuxer> endpointMuxers = new ConcurrentHashMap<>();
	/**
	 * Kept so that closeResources can stop each origin server.
	 */
	private final List<OriginServer> originServers = new CopyOnWriteArrayList<>();
	/**
	 * Refilled by enableSettings. buildEncoders reads it in order.
	 */
	private final List<EncoderSettings> encoderSettingsList = new ArrayList<>();

	protected AVCodecParameters audioCodecParameters;
	protected AVCodecParameters videoCodecParameters;
	protected AVChannelLayout channelLayout;

	protected long audioFrameCount;
	protected long videoFrameCount;
	protected long droppedInputPacketCount;
	protected long totalAudioEncoderTime;
	protected int keyFramePerMin;
	protected long lastKeyFrameStatsTimeMs = -1;

	/**
	 * Set true once encoders are built or the muxers are opened, and set false in closeResources.
	 */
	protected AtomicBoolean isRecording = new AtomicBoolean(false);

	/**
	 * Passed to the encoders' prepareCodec and used as the stream index when a muxer is given
	 * streams from a codec context.
	 */
	private int videoStreamIndex;
	private int audioStreamIndex;
	/**
	 * The source size, set in prepareVideoEncodersOf. The adaptive playlist scales rendition
	 * widths with it, and the StreamInfo width is taken from it.
	 */
	private int width;
	private int height;
	/** the source rendition is muxed as it comes, so it is not encoded again */
	private boolean directMuxingSupported = true;
	/** the source is not muxed as it comes: every rendition is encoded */
	private boolean prepareEncodersOnly;
	private boolean mp4MuxingEnabled;
	/**
	 * Computed once on first use, so a later change to frameRate does not change it.
	 */
	private AVRational videoEncoderTimebase;

	public EncoderAdaptor(ClientBroadcastStream clientBroadcastStream) {
		// the host's RTMP stream is not used: sources here come as decoded frames
	}

	/**
	 * The order matters. The stream id must be set before the PacketFeeder is made, and
	 * enableSettings must run before enableMp4Setting, which reads appSettings. It always returns
	 * true.
	 */
	public boolean init(IScope scope, String streamId, boolean isAppend) {
		this.scope = scope;
		setStreamId(streamId);
		packetFeeder = new PacketFeeder(streamId);
		enableSettings();
		initStorageClient();
		enableMp4Setting();
		initServerSettings();
		return true;
	}

	/**
	 * Null when there is no scope or the scope has no context.
	 */
	private ApplicationContext getApplicationContext() {
		return scope != null && scope.getContext() != null ? scope.getContext().getApplicationContext() : null;
	}

	/**
	 * Returns null instead of throwing when the bean is missing, so callers check for null.
	 */
	private Object getBean(String name) {
		ApplicationContext context = getApplicationContext();
		return context != null && context.containsBean(name) ? context.getBean(name) : null;
	}

	/**
	 * Takes the application's settings, Vert.x and data store (unless set) and the renditions: the broadcast's
	 * encoder settings, else the application's
	 */
	public void enableSettings() {
		// Each bean is looked up only when the field is still null, so values set earlier through
		// setters are kept.
		if (appSettings == null) {
			appSettings = (AppSettings) getBean("app.settings");
		}
		if (vertx == null) {
			vertx = (Vertx) getBean("vertxCore");
		}
		if (webRTCAdaptor == null) {
			webRTCAdaptor = (IWebRTCAdaptor) getBean("webrtc.adaptor");
		}
		if (dataStore == null && getBean("dataStoreFactory") != null) {
			dataStore = ((DataStoreFactory) getBean("dataStoreFactory")).getDataStore();
		}
		Broadcast broadcast = getBroadcast();
		// The broadcast's list is used only when it is non-null and non-empty. An empty list falls
		// back to the application's settings.
		List<EncoderSettings> settings = broadcast != null && broadcast.getEncoderSettingsList() != null
				&& !broadcast.getEncoderSettingsList().isEmpty() ? broadcast.getEncoderSettingsList() : appSettings.getEncoderSettings();
		// Cleared first, so calling this again replaces the renditions instead of appending to
		// them.
		encoderSettingsList.clear();
		if (settings != null) {
			encoderSettingsList.addAll(settings);
		}
	}

	public void initStorageClient() {
		storageClient = (StorageClient) getBean("app.storageClient");
	}

	/**
	 * Reads appSettings, so it must run after enableSettings.
	 */
	public void enableMp4Setting() {
		mp4MuxingEnabled = appSettings.isMp4MuxingEnabled();
	}

	public void initServerSettings() {
		serverSettings = (ServerSettings) getBean("ant.media.server.settings");
	}

	/** Builds and opens the encoders for the source the codec parameters describe, then opens the outputs */
	public boolean prepare() throws Exception {
		// Returns true whatever prepareIO reports. Failures while preparing an encoder are only
		// logged.
		prepareInternal();
		return true;
	}

	protected void prepareInternal() {
		if (enableVideo) {
			// With no video parameters the source height is 0, which turns off the height filter
			// in buildEncoders. Codecs are then not prepared.
			buildEncoders(videoCodecParameters != null ? videoCodecParameters.height() : 0, true);
			if (videoCodecParameters != null) {
				prepareVideoEncodersOf(videoCodecParameters.width(), videoCodecParameters.height());
			}
		}
		else {
			// With video off, only the audio rendition is built.
			buildOnlyAudioEncoders(true);
		}
		if (enableAudio && audioCodecParameters != null) {
			for (StreamAdaptor streamAdaptor : streamAdaptorList) {
				for (AudioEncoder encoder : streamAdaptor.getAudioEncoderList()) {
					try {
						// Each audio encoder gets the source's sample rate and channel layout. A
						// failure is logged and the other encoders are still prepared.
						encoder.prepareCodec(audioCodecParameters.sample_rate(), audioCodecParameters.ch_layout(), audioStreamIndex);
					}
					catch (Exception e) {
						logger.error(ExceptionUtils.getStackTrace(e));
					}
				}
			}
		}
		// Runs after the encoders exist because their muxers are created while building. The
		// playlist reads the finished adaptors, and the origin step needs the WebRTC muxers.
		prepareIO();
		startAdaptiveHLS();
		startOriginIfRequired();
	}

	private void prepareVideoEncodersOf(int sourceWidth, int sourceHeight) {
		// Stores the source size before the encoders are prepared, for the playlist and
		// StreamInfo.
		setWidth(sourceWidth);
		setHeight(sourceHeight);
		for (StreamAdaptor streamAdaptor : streamAdaptorList) {
			for (VideoEncoder encoder : streamAdaptor.getVideoEncoderList()) {
				try {
					encoder.prepareCodec(sourceWidth, sourceHeight, getVideoEncoderTimebase(), avutil.av_make_q(0, 1), frameRate,
							videoStreamIndex, false, null);
				}
				catch (Exception e) {
					logger.error(ExceptionUtils.getStackTrace(e));
				}
			}
		}
	}

	/**
	 * One stream adaptor per rendition not above the source (unless forced), with an encoder per enabled codec,
	 * Opus for WebRTC and AAC for the other outputs; the preview encoder goes to the first one
	 */
	public void buildEncoders(int sourceHeight, boolean encodeVideo) {
		boolean previewAdded = false;
		boolean rtmpPlayAdded = false;
		for (EncoderSettings settings : encoderSettingsList) {
			// For example, with a 720 source and settings 1080, 720 and 480: 1080 is above the
			// source and is skipped unless forced. 720 equals the source and is skipped while
			// direct muxing is on and prepareEncodersOnly is off, because the source itself is
			// muxed. 480 is encoded. With a source height of 0, nothing is skipped.
			if (sourceHeight > 0 && !settings.isForceEncode()
					&& (settings.getHeight() > sourceHeight
							|| (directMuxingSupported && !prepareEncodersOnly && settings.getHeight() == sourceHeight))) {
				continue;
			}
			StreamAdaptor streamAdaptor = new StreamAdaptor(true, vertx, streamId, appSettings.getEncodingQueueSize());
			// Both audio encoders exist only when audio is enabled, and both are null otherwise.
			AudioEncoder opusEncoder = enableAudio ? new OpusEncoder(settings.getAudioBitrate(), streamId) : null;
			AudioEncoder aacEncoder = enableAudio ? new AACEncoder(settings.getAudioBitrate(), streamId) : null;
			if (encodeVideo && enableVideo) {
				// Each enabled codec gets its own encoder and its own WebRTC muxer at the
				// rendition height. With H.264 and VP8 on, a 480 rendition has two WebRTC muxers.
				for (VideoCodec codec : getEnabledCodecs()) {
					VideoEncoder encoder = createVideoEncoder(codec, settings);
					encoder.setAppSettings(appSettings);
					WebRTCMuxer webRTCMuxer = getWebRTCMuxer(settings.getHeight(), false);
					webRTCMuxer.setCodec(codec);
					webRTCMuxer.setVideoBitrate(settings.getVideoBitrate());
					webRTCMuxer.setAudioBitrate(settings.getAudioBitrate());
					webRTCMuxer.init(scope, streamId, settings.getHeight(), getSubfolder(getBroadcast(), appSettings), settings.getVideoBitrate());
					encoder.addMuxer(webRTCMuxer);
					// One Opus encoder feeds every WebRTC muxer of this rendition.
					if (opusEncoder != null) {
						opusEncoder.addMuxer(webRTCMuxer);
					}
					// Only H.264 gets the HLS, DASH, MP4 and RTMP play outputs with AAC. VP8 gets
					// WebM with Opus, and AV1 and H.265 get WebRTC only.
					if (codec == VideoCodec.H264) {
						initHLSMuxer(settings.getHeight(), encoder, aacEncoder);
						initDASHMuxer(settings.getHeight(), encoder, aacEncoder);
						if (mp4MuxingEnabled) {
							initMp4Muxer(settings.getHeight(), encoder, aacEncoder, streamId);
						}
						if (!rtmpPlayAdded) {
							// one RTMP player address per stream: the first H.264 rendition
							initRTMPPlayMuxer(settings.getHeight(), encoder, aacEncoder);
							rtmpPlayAdded = true;
						}
					}
					else if (codec == VideoCodec.VP8) {
						initWebMMuxer(settings.getHeight(), encoder, opusEncoder);
					}
					streamAdaptor.addVideoEncoder(encoder);
				}
				// The preview goes to the first adaptor that encodes video. previewAdded keeps it
				// to one per stream.
				if (!previewAdded && appSettings.isGeneratePreview()) {
					streamAdaptor.addVideoEncoder(createPreviewEncoder());
					previewAdded = true;
				}
			}
			// Both encoders are created under the same enableAudio test, so a non-null Opus
			// encoder means AAC is non-null too.
			if (opusEncoder != null) {
				streamAdaptor.addAudioEncoder(opusEncoder);
				streamAdaptor.addAudioEncoder(aacEncoder);
			}
			streamAdaptorList.add(streamAdaptor);
			// Started as soon as it is built, before prepareInternal prepares its codecs.
			streamAdaptor.start();
		}
		isRecording.set(true);
	}

	/** The audio rendition: Opus for the WebRTC players, AAC for HLS/DASH/MP4/RTMP play when they are on */
	public void buildOnlyAudioEncoders(boolean encode) {
		// The bitrate comes from the first rendition setting. With no settings, the SFU audio
		// bitrate is used.
		int audioBitrate = encoderSettingsList.isEmpty() ? appSettings.getAudioBitrateSFU() : encoderSettingsList.get(0).getAudioBitrate();
		StreamAdaptor streamAdaptor = new StreamAdaptor(true, vertx, streamId, appSettings.getEncodingQueueSize());
		AudioEncoder opusEncoder = new OpusEncoder(audioBitrate, streamId);
		// The encode flag is passed as audioOnly. prepareInternal passes true, so the muxer's
		// codec becomes NOVIDEO.
		WebRTCMuxer webRTCMuxer = getWebRTCMuxer(0, encode);
		webRTCMuxer.setAudioBitrate(audioBitrate);
		webRTCMuxer.init(scope, streamId, 0, getSubfolder(getBroadcast(), appSettings), 0);
		opusEncoder.addMuxer(webRTCMuxer);
		// WebM here carries Opus only, with no video encoder.
		initWebMMuxer(0, null, opusEncoder);
		streamAdaptor.addAudioEncoder(opusEncoder);
		if (isAACEncodingRequired()) {
			AudioEncoder aacEncoder = new AACEncoder(audioBitrate, streamId);
			initHLSMuxer(0, null, aacEncoder);
			initDASHMuxer(0, null, aacEncoder);
			if (mp4MuxingEnabled) {
				initMp4Muxer(0, null, aacEncoder, streamId);
			}
			// initRTMPPlayMuxer checks its own setting, so this adds RTMP play only when it is
			// enabled.
			initRTMPPlayMuxer(0, null, aacEncoder);
			streamAdaptor.addAudioEncoder(aacEncoder);
		}
		streamAdaptorList.add(streamAdaptor);
		streamAdaptor.start();
		isRecording.set(true);
	}

	/**
	 * The order is fixed: H.264, VP8, AV1, H.265. It decides the encoder order within each
	 * adaptor.
	 */
	private List<VideoCodec> getEnabledCodecs() {
		List<VideoCodec> codecs = new ArrayList<>();
		if (appSettings.isH264Enabled()) {
			codecs.add(VideoCodec.H264);
		}
		if (appSettings.isVp8Enabled()) {
			codecs.add(VideoCodec.VP8);
		}
		if (appSettings.isAv1Enabled()) {
			codecs.add(VideoCodec.AV1);
		}
		if (appSettings.isH265Enabled()) {
			codecs.add(VideoCodec.H265);
		}
		return codecs;
	}

	private VideoEncoder createVideoEncoder(VideoCodec codec, EncoderSettings settings) {
		// The default branch covers H.264 and any other codec value.
		switch (codec) {
		case VP8:
			return new VP8Encoder(settings.getHeight(), settings.getVideoBitrate(), SystemUtils.OS_TYPE, streamId);
		case AV1:
			return new AV1Encoder(settings.getHeight(), settings.getVideoBitrate(), SystemUtils.OS_TYPE, streamId);
		case H265:
			return new H265Encoder(settings.getHeight(), settings.getVideoBitrate(), SystemUtils.OS_TYPE, streamId);
		default:
			return new H264Encoder(settings.getHeight(), settings.getVideoBitrate(), SystemUtils.OS_TYPE, streamId);
		}
	}

	private VideoEncoder createPreviewEncoder() {
		// The preview encoder gets the preview height from the settings and a bitrate of 0.
		PreviewEncoder previewEncoder = new PreviewEncoder(appSettings.getPreviewHeight(), 0,
				appSettings.getCreatePreviewPeriod(), streamId, appSettings.getPreviewFormat(), appSettings.getPreviewQuality());
		previewEncoder.setAppSettings(appSettings);
		PreviewMuxer previewMuxer = new PreviewMuxer(vertx, storageClient, appSettings.getUploadExtensionsToS3(),
				appSettings.getPreviewFormat());
		previewMuxer.setOverwrite(appSettings.isPreviewOverwrite());
		previewMuxer.setS3PreviewsFolderPath(appSettings.getS3PreviewsFolderPath());
		previewMuxer.init(scope, streamId, 0, null, 0);
		previewEncoder.addMuxer(previewMuxer);
		return previewEncoder;
	}

	/** A muxer that gives this rendition to the WebRTC players once prepareIO registers it to the WebRTC adaptor */
	public WebRTCMuxer getWebRTCMuxer(int height, boolean audioOnly) {
		// Added to muxerList here, so prepareIO opens it. buildEncoders later overwrites the
		// NOVIDEO codec with setCodec.
		WebRTCMuxer webRTCMuxer = new WebRTCMuxer(webRTCAdaptor);
		webRTCMuxer.setHeight(height);
		if (audioOnly) {
			webRTCMuxer.setCodec(VideoCodec.NOVIDEO);
		}
		muxerList.add(webRTCMuxer);
		return webRTCMuxer;
	}

	/**
	 * The muxer is initialized before any encoder gets it. Its bitrate is the video encoder's, or
	 * 0 for audio-only outputs. Listing it lets prepareIO open it.
	 */
	private void addOutput(FFmpegMuxer muxer, int resolution, VideoEncoder videoEncoder, AudioEncoder audioEncoder, String name) {
		muxer.init(scope, name, resolution, getSubfolder(getBroadcast(), appSettings),
				videoEncoder != null ? videoEncoder.getBitrate() : 0);
		if (videoEncoder != null) {
			videoEncoder.addMuxer(muxer);
		}
		if (audioEncoder != null) {
			audioEncoder.addMuxer(muxer);
		}
		muxerList.add(muxer);
	}

	/** the source's own rendition has the stream's name */
	private String renditionName(int resolution) {
		// For stream "s" with a 720 source: 480 gives "s_480p", while 720 and 0 give "s". Without
		// video parameters, any positive resolution gets the suffix.
		return resolution > 0 && (videoCodecParameters == null || resolution != videoCodecParameters.height()) ? streamId + "_" + resolution + "p" : streamId;
	}

	public void initMp4Muxer(int resolution, VideoEncoder videoEncoder, AudioEncoder audioEncoder, String name) {
		if (mp4MuxingEnabled) {
			addOutput(new Mp4Muxer(vertx), resolution, videoEncoder, audioEncoder, name);
		}
	}

	public void initHLSMuxer(int resolution, VideoEncoder videoEncoder, AudioEncoder audioEncoder) {
		if (appSettings.isHlsMuxingEnabled()) {
			addOutput(new FFmpegMuxer(vertx, "hls", ".m3u8"), resolution, videoEncoder, audioEncoder, renditionName(resolution));
		}
	}

	public void initDASHMuxer(int resolution, VideoEncoder videoEncoder, AudioEncoder audioEncoder) {
		if (appSettings.isDashMuxingEnabled()) {
			addOutput(new FFmpegMuxer(vertx, "dash", ".mpd"), resolution, videoEncoder, audioEncoder, renditionName(resolution));
		}
	}

	public void initWebMMuxer(int resolution, VideoEncoder videoEncoder, AudioEncoder audioEncoder) {
		if (appSettings.isWebMMuxingEnabled()) {
			addOutput(new RecordMuxer(vertx, "webm", ".webm"), resolution, videoEncoder, audioEncoder, streamId);
		}
	}

	/**
	 * RTMP play without the host's RTMP server: FFmpeg serves the stream as RTMP on the configured port,
	 * to one player at a time
	 */
	public void initRTMPPlayMuxer(int resolution, VideoEncoder videoEncoder, AudioEncoder audioEncoder) {
		if (appSettings.isRtmpPlaybackEnabled()) {
			// The URL is built from the playback address setting, the scope name (or "live"
			// without a scope) and the stream id.
			EndpointMuxer muxer = new EndpointMuxer("rtmp://" + appSettings.getRtmpPlaybackAddress() + "/"
					+ (scope != null ? scope.getName() : "live") + "/" + streamId, vertx);
			muxer.setIoOption("listen", "1");
			// Status changes come back to endpointStatusUpdated, which only logs them.
			muxer.setStatusListener(this);
			addOutput(muxer, resolution, videoEncoder, audioEncoder, streamId);
		}
	}

	/** AAC is encoded besides the forwarded Opus when an output that needs it is on */
	public boolean isAACEncodingRequired() {
		// True when at least one AAC output is on. MP4 is read from the field set in
		// enableMp4Setting.
		return mp4MuxingEnabled || appSettings.isHlsMuxingEnabled() || appSettings.isDashMuxingEnabled()
				|| appSettings.isRtmpPlaybackEnabled();
	}

	/** Opens every muxer built so far and starts the stream */
	public boolean prepareIO() {
		// Every muxer is tried. One that fails to open makes the result false, but the others stay
		// open.
		boolean result = true;
		for (Muxer muxer : muxerList) {
			result &= muxer.prepareIO();
		}
		isRecording.set(true);
		// The application is told the stream started whatever the muxers returned.
		getStreamHandler().startPublish(streamId, publishType);
		return result;
	}

	/** Adaptive HLS: a master playlist that names the playlist of each rendition */
	public void startAdaptiveHLS() {
		// The playlist path needs the scope name, so nothing is written without a scope.
		if (!appSettings.isHlsMuxingEnabled() || scope == null) {
			return;
		}
		StringBuilder playlist = new StringBuilder("#EXTM3U\n");
		for (StreamAdaptor streamAdaptor : streamAdaptorList) {
			for (VideoEncoder encoder : streamAdaptor.getVideoEncoderList()) {
				// Only H.264 encoders with a positive height are listed, one entry per rendition.
				if (encoder.getCodec() == VideoCodec.H264 && encoder.getResolutionHeight() > 0) {
					// The width keeps the source aspect. A 1280x720 source and a 480 rendition
					// give round(1280*480/720) = 853, so 853x480. Math.max avoids dividing by zero
					// when the height is unset.
					playlist.append("#EXT-X-STREAM-INF:BANDWIDTH=").append(encoder.getBitrate())
							.append(",RESOLUTION=").append(Math.round((double) getWidth() * encoder.getResolutionHeight() / Math.max(getHeight(), 1)))
							.append('x').append(encoder.getResolutionHeight()).append('\n')
							.append(renditionName(encoder.getResolutionHeight())).append(".m3u8\n");
				}
			}
		}
		try {
			// The playlist is written to webapps/<scope>/streams[/<subfolder>]/<id>_adaptive.m3u8.
			// mkdirs creates the folder if needed, and a write failure is only logged.
			java.io.File file = getAdaptivePlaylist();
			file.getParentFile().mkdirs();
			java.nio.file.Files.writeString(file.toPath(), playlist);
		}
		catch (java.io.IOException e) {
			logger.error("Cannot write adaptive playlist for stream:{} {}", streamId, e.getMessage());
		}
	}

	public void stopAdaptiveHLS() {
		// Deleted only when HLS is on and the setting to delete HLS files on end is set.
		if (scope != null && appSettings.isHlsMuxingEnabled() && appSettings.isDeleteHLSFilesOnEnded()) {
			getAdaptivePlaylist().delete();
		}
	}

	private java.io.File getAdaptivePlaylist() {
		String subFolder = getSubfolder(getBroadcast(), appSettings);
		return new java.io.File("webapps/" + scope.getName() + "/streams" + (subFolder != null ? "/" + subFolder : ""),
				streamId + "_adaptive.m3u8");
	}

	/**
	 * In a cluster, every WebRTC rendition is announced in the cluster DB and given an origin server, so edge
	 * nodes can pull it from this node
	 */
	public void startOriginIfRequired() {
		Object cluster = getBean("tomcat.cluster");
		// Does nothing unless the cluster bean is a TcpCluster and both the server settings and
		// the data store exist.
		if (!(cluster instanceof TcpCluster) || serverSettings == null || dataStore == null) {
			return;
		}
		for (StreamAdaptor streamAdaptor : streamAdaptorList) {
			// The first audio encoder's bitrate is used for every entry of this adaptor, or 0 when
			// there is no audio.
			int audioBitrate = streamAdaptor.getAudioEncoderList().isEmpty() ? 0 : streamAdaptor.getAudioEncoderList().get(0).getBitrate();
			// Audio-only adaptors hold their WebRTC muxer on the Opus encoder, so their audio
			// encoders are searched. Otherwise the video encoders, which carry the WebRTC muxers,
			// are searched.
			List<Encoder> encoders = new ArrayList<>(streamAdaptor.getVideoEncoderList().isEmpty()
					? streamAdaptor.getAudioEncoderList() : streamAdaptor.getVideoEncoderList());
			for (Encoder encoder : encoders) {
				// Null for an audio encoder, which makes the entry NOVIDEO with height 0 and
				// bitrate 0.
				VideoEncoder videoEncoder = encoder instanceof VideoEncoder v ? v : null;
				for (Muxer muxer : encoder.getMuxerList()) {
					if (muxer instanceof WebRTCMuxer webRTCMuxer) {
						StreamInfo streamInfo = new StreamInfo();
						streamInfo.setStreamId(streamId);
						streamInfo.setVideoEnabled(videoEncoder != null);
						streamInfo.setAudioEnabled(enableAudio);
						// An encoder height of 0 means the source height is used.
						streamInfo.setHeight(videoEncoder == null ? 0
								: videoEncoder.getResolutionHeight() > 0 ? videoEncoder.getResolutionHeight() : getHeight());
						streamInfo.setWidth(getWidth());
						streamInfo.setVideoCodec(videoEncoder == null ? VideoCodec.NOVIDEO : videoEncoder.getCodec());
						streamInfo.setVideoBitrate(videoEncoder == null ? 0 : videoEncoder.getBitrate());
						streamInfo.setAudioBitrate(audioBitrate);
						streamInfo.setVideoRTimebase(1000);
						streamInfo.setAudioRTimebase(48000);
						streamInfo.setHost(serverSettings.getHostAddress());
						streamInfo.setOriginPort(serverSettings.getOriginServerPort());
						streamInfo.setNodeGroup(serverSettings.getNodeGroup());
						// Each WebRTC muxer is announced. Its OriginServer is then registered on
						// that muxer as a WebRTC client, so it receives the rendition like a
						// player does.
						dataStore.saveStreamInfo(streamInfo);
						OriginServer originServer = new OriginServer(streamInfo, ((TcpCluster) cluster).getOriginServerEndpoint(),
								appSettings.getAppName(), appSettings.getClusterCommunicationKey());
						originServer.start();
						webRTCMuxer.registerWebRTCClient(originServer);
						originServers.add(originServer);
					}
				}
			}
		}
	}

	/**
	 * The same frame goes to every adaptor, each of which queues it with the capture time in
	 * milliseconds.
	 */
	public void addFrame2StreamAdaptors(long captureTimeMs, AVFrame frame, int streamIndex, StreamAdaptor.PacketType type) {
		for (StreamAdaptor streamAdaptor : streamAdaptorList) {
			streamAdaptor.addQueue(frame, streamIndex, type, captureTimeMs);
		}
	}

	/** Gives the frame to the plugins' frame listeners first; false if it should not be queued */
	public boolean applyPreQueueFeeder(AVFrame frame, boolean isVideo) {
		// With no feeder or no listener, every frame is queued.
		if (preQueueFrameFeeder == null || !preQueueFrameFeeder.hasListener()) {
			return true;
		}
		// A listener that returns null drops the frame.
		AVFrame result = isVideo ? preQueueFrameFeeder.onVideoFrame(frame) : preQueueFrameFeeder.onAudioFrame(frame);
		return result != null;
	}

	/** The stream adaptor with an encoder of the codec at the height; 0 means the highest one */
	public StreamAdaptor getStreamAdaptor(VideoCodec codec, int resolution) {
		// For H.264 encoders at 720 and 480: resolution 0 picks 720, the highest, and 480 picks
		// 480. When several match exactly, the last one wins, and null means none matched.
		StreamAdaptor found = null;
		int foundHeight = -1;
		for (StreamAdaptor streamAdaptor : streamAdaptorList) {
			for (VideoEncoder encoder : streamAdaptor.getVideoEncoderList()) {
				int encoderHeight = encoder.getResolutionHeight();
				if (encoder.getCodec() == codec && (encoderHeight == resolution || (resolution == 0 && encoderHeight > foundHeight))) {
					found = streamAdaptor;
					foundHeight = encoderHeight;
				}
			}
		}
		return found;
	}

	public VideoEncoder findH264VideoEncoder(StreamAdaptor streamAdaptor) {
		for (VideoEncoder encoder : streamAdaptor.getVideoEncoderList()) {
			// A forwarder counts only when its codec is H.264. The first match is returned.
			if (encoder instanceof H264Encoder || (encoder instanceof SFUForwarder && encoder.getCodec() == VideoCodec.H264)) {
				return encoder;
			}
		}
		return null;
	}

	public AudioEncoder findAACEncoder(StreamAdaptor streamAdaptor) {
		for (AudioEncoder encoder : streamAdaptor.getAudioEncoderList()) {
			if (encoder instanceof AACEncoder) {
				return encoder;
			}
		}
		return null;
	}

	public Mp4Muxer createMp4Muxer() {
		Mp4Muxer mp4Muxer = new Mp4Muxer(vertx);
		// Only initialized: the muxer has no encoder and is not in muxerList until it is passed to
		// prepareRecordAndAddRecordMuxer.
		mp4Muxer.init(scope, streamId, 0, getSubfolder(getBroadcast(), appSettings), 0);
		return mp4Muxer;
	}

	/**
	 * Adds a recording or endpoint to running encoders: it gets the streams of the encoders (forwarders add theirs
	 * when the muxer is added), is opened, then gets their packets
	 */
	public boolean prepareRecordAndAddRecordMuxer(VideoEncoder videoEncoder, AudioEncoder audioEncoder, FFmpegMuxer muxer) {
		List<Encoder> encoders = new ArrayList<>();
		if (videoEncoder != null) {
			encoders.add(videoEncoder);
		}
		if (audioEncoder != null) {
			encoders.add(audioEncoder);
		}
		for (Encoder encoder : encoders) {
			// Encoders with a codec context give their stream now but are attached only after the
			// muxer opens, so no packet reaches an unopened muxer. Encoders without one are
			// attached first.
			if (encoder.getCodecContext() != null) {
				muxer.addStream(null, encoder.getCodecContext(), encoder == videoEncoder ? videoStreamIndex : audioStreamIndex);
			}
			else {
				encoder.addMuxer(muxer);
			}
		}
		if (!muxer.prepareIO()) {
			// On failure the muxer is taken off every encoder and not listed, and false is
			// returned.
			encoders.forEach(encoder -> encoder.getMuxerList().remove(muxer));
			return false;
		}
		for (Encoder encoder : encoders) {
			if (encoder.getCodecContext() != null) {
				encoder.addMuxer(muxer);
			}
		}
		muxerList.add(muxer);
		return true;
	}

	public RecordMuxer startWebMRecording(int resolution) {
		StreamAdaptor streamAdaptor = getStreamAdaptor(VideoCodec.VP8, resolution);
		if (streamAdaptor == null) {
			logger.warn("There is no VP8 encoder for webm recording for stream:{}", streamId);
			return null;
		}
		// Takes the first VP8 encoder and the first Opus encoder. Either may be null, and null
		// encoders are skipped.
		VideoEncoder vp8Encoder = streamAdaptor.getVideoEncoderList().stream().filter(e -> e.getCodec() == VideoCodec.VP8).findFirst().orElse(null);
		AudioEncoder opusEncoder = streamAdaptor.getAudioEncoderList().stream().filter(OpusEncoder.class::isInstance).findFirst().orElse(null);
		RecordMuxer webmMuxer = new RecordMuxer(vertx, "webm", ".webm");
		webmMuxer.init(scope, streamId, 0, getSubfolder(getBroadcast(), appSettings), 0);
		return prepareRecordAndAddRecordMuxer(vp8Encoder, opusEncoder, webmMuxer) ? webmMuxer : null;
	}

	public RecordMuxer startRecording(RecordType recordType, int resolution) {
		// Always returns null, so the caller gets no muxer.
		logger.warn("Recording is not available for stream:{}", streamId);
		return null;
	}

	public Result startEndpointStreaming(String url, int resolution) {
		return new Result(startEndpointStreamingInStreamAdaptor(url, resolution));
	}

	public Result stopEndpointStreaming(String url, int resolution) {
		return new Result(stopEndpointStreamingInStreamAdaptor(url, resolution));
	}

	/** Restreams the H264 and AAC output of the rendition (0: the highest) to the URL */
	public boolean startEndpointStreamingInStreamAdaptor(String url, int resolution) {
		StreamAdaptor streamAdaptor = getStreamAdaptor(VideoCodec.H264, resolution);
		// A URL already streamed at this resolution, or a missing H.264 adaptor, returns false.
		if (streamAdaptor == null || endpointMuxers.containsKey(url + resolution)) {
			return false;
		}
		EndpointMuxer endpointMuxer = new EndpointMuxer(url, vertx);
		endpointMuxer.setStatusListener(this);
		endpointMuxer.init(scope, streamId, resolution, null, 0);
		// Uses that adaptor's H.264 encoder and AAC encoder. Either may be null and is then
		// skipped.
		if (!prepareRecordAndAddRecordMuxer(findH264VideoEncoder(streamAdaptor), findAACEncoder(streamAdaptor), endpointMuxer)) {
			return false;
		}
		// Recorded only after the muxer opened, so a failed start leaves no entry.
		endpointMuxers.put(url + resolution, endpointMuxer);
		return true;
	}

	public boolean stopEndpointStreamingInStreamAdaptor(String url, int resolution) {
		// Removing the entry first makes a second stop of the same URL and resolution return
		// false.
		EndpointMuxer endpointMuxer = endpointMuxers.remove(url + resolution);
		if (endpointMuxer == null) {
			return false;
		}
		// Which encoders hold the muxer is not recorded, so it is removed from all of them. The
		// trailer is written only after it is detached, so no packet arrives after it.
		for (StreamAdaptor streamAdaptor : streamAdaptorList) {
			streamAdaptor.getVideoEncoderList().forEach(encoder -> encoder.getMuxerList().remove(endpointMuxer));
			streamAdaptor.getAudioEncoderList().forEach(encoder -> encoder.getMuxerList().remove(endpointMuxer));
		}
		muxerList.remove(endpointMuxer);
		endpointMuxer.writeTrailer();
		return true;
	}

	@Override
	public void endpointStatusUpdated(String url, String status) {
		logger.info("Endpoint {} of stream:{} is {}", url, streamId, status);
	}

	/** Stops the stream adaptors: they flush their encoders and write the muxers' trailers */
	public void writeTrailer() {
		// The lists stay filled. closeResources clears them afterwards.
		for (StreamAdaptor streamAdaptor : streamAdaptorList) {
			streamAdaptor.stop();
		}
	}

	public void closeResources() {
		isRecording.set(false);
		// The origin servers are stopped before the lists are cleared. isRecording becomes false
		// first.
		originServers.forEach(OriginServer::stop);
		originServers.clear();
		streamAdaptorList.clear();
		muxerList.clear();
		endpointMuxers.clear();
	}

	/** Text messages become timed metadata of the stream's outputs */
	@Override
	public void sendMessageViaDataChannel(DataChannel.Buffer buffer) {
		// Binary messages are ignored. The text is read through a duplicate so the buffer's
		// position is not moved. Every adaptor gets the same timestamp.
		if (!buffer.binary) {
			byte[] data = new byte[buffer.data.remaining()];
			buffer.data.duplicate().get(data);
			String message = new String(data, StandardCharsets.UTF_8);
			long now = System.currentTimeMillis();
			for (StreamAdaptor streamAdaptor : streamAdaptorList) {
				streamAdaptor.addMetaData(message, now);
			}
		}
	}

	@Override
	public void sendControlEvent(ControlEvent controlEvent) {
		logger.debug("Control event is not sent to a non-WebRTC publisher of stream:{}", streamId);
	}

	/** Posts the publisher's data channel message to the application's data channel webhook */
	@Override
	public void sendMessageToDataChannelWebHook(DataChannel.Buffer buffer) {
		// Nothing is sent when no URL is set or there is no Vert.x.
		String url = appSettings.getDataChannelWebHookURL();
		if (StringUtils.isBlank(url) || vertx == null) {
			return;
		}
		// The bytes are copied on the calling thread, so the blocking task works on its own array.
		byte[] data = new byte[buffer.data.remaining()];
		buffer.data.duplicate().get(data);
		// Runs on Vert.x's worker pool. ordered=false lets posts run without waiting for each
		// other.
		vertx.executeBlocking(() -> {
			try (CloseableHttpClient client = HttpClients.createDefault()) {
				HttpPost post = new HttpPost(url);
				post.setHeader("streamId", streamId);
				post.setEntity(new ByteArrayEntity(data));
				// The response is closed at once. A failure is only logged.
				client.execute(post).close();
			}
			catch (Exception e) {
				logger.warn("Data channel webhook {} failed for stream:{} {}", url, streamId, e.getMessage());
			}
			return null;
		}, false);
	}

	/** The application, which keeps the live encoder adaptors and the streams' quality */
	public MelteDorApplicationAdapter getStreamHandler() {
		return (MelteDorApplicationAdapter) getBean("web.handler");
	}

	public int getEncodingQueueSize() {
		// Summed over all adaptors, and likewise for the dropped frames below.
		return streamAdaptorList.stream().mapToInt(StreamAdaptor::getEncodingQueueSize).sum();
	}

	public int getDroppedFrameCountInEncoding() {
		return streamAdaptorList.stream().mapToInt(StreamAdaptor::getDroppedFrameCount).sum();
	}

	public long getDroppedPacketCountInIngestion() {
		return droppedInputPacketCount;
	}

	public Broadcast getBroadcast() {
		// Null without a data store or stream id. Each call queries the store.
		return dataStore != null && streamId != null ? dataStore.get(streamId) : null;
	}

	/** The folder under streams/ the outputs go to: the broadcast's, else none */
	public static String getSubfolder(Broadcast broadcast, AppSettings appSettings) {
		// A blank subfolder counts as none.
		return broadcast != null && StringUtils.isNotBlank(broadcast.getSubFolder()) ? broadcast.getSubFolder() : null;
	}

	public AVCodecParameters getAudioCodecParameters() {
		return audioCodecParameters;
	}

	public AVCodecParameters getVideoCodecParameters() {
		return videoCodecParameters;
	}

	public AVRational getVideoTimeBase() {
		return getVideoEncoderTimebase();
	}

	public AVRational getAudioTimeBase() {
		// 1/sample rate, or 1/48000 when there are no audio parameters.
		return avutil.av_make_q(1, audioCodecParameters != null ? audioCodecParameters.sample_rate() : 48000);
	}

	/** The time base the video encoders get frames in: 1/frame rate */
	public AVRational getVideoEncoderTimebase() {
		if (videoEncoderTimebase == null) {
			videoEncoderTimebase = avutil.av_make_q(1, frameRate);
		}
		return videoEncoderTimebase;
	}

	public AVRational getTimeBaseForMs() {
		return TIME_BASE_FOR_MS;
	}

	public FrameFeeder getPreQueueFrameFeeder() {
		// Created on first use, and only once a stream id exists. Otherwise null is returned.
		if (preQueueFrameFeeder == null && streamId != null) {
			preQueueFrameFeeder = new FrameFeeder(streamId);
		}
		return preQueueFrameFeeder;
	}

	public List<EncoderSettings> getEncoderSettingsList() {
		return encoderSettingsList;
	}

	/**
	 * Read by the height filter in buildEncoders, so it must be set before prepare.
	 */
	public void setDirectMuxingSupported(boolean directMuxingSupported) {
		this.directMuxingSupported = directMuxingSupported;
	}

	/**
	 * When true, a rendition at the source height is encoded too.
	 */
	public void setPrepareEncodersOnly(boolean prepareEncodersOnly) {
		this.prepareEncodersOnly = prepareEncodersOnly;
	}

	public AppSettings getAppSettings() {
		return appSettings;
	}

	public String getStreamId() {
		return streamId;
	}

	public void setStreamId(String streamId) {
		this.streamId = streamId;
	}

	public boolean isEnableVideo() {
		return enableVideo;
	}

	public void setEnableVideo(boolean enableVideo) {
		this.enableVideo = enableVideo;
	}

	public void setEnableAudio(boolean enableAudio) {
		this.enableAudio = enableAudio;
	}

	public void setAudioCodecParameter(AVCodecParameters audioCodecParameters) {
		this.audioCodecParameters = audioCodecParameters;
	}

	public void setVideoCodecParameter(AVCodecParameters videoCodecParameters) {
		this.videoCodecParameters = videoCodecParameters;
	}

	public int getVideoStreamIndex() {
		return videoStreamIndex;
	}

	public void setVideoStreamIndex(int videoStreamIndex) {
		this.videoStreamIndex = videoStreamIndex;
	}

	public int getAudioStreamIndex() {
		return audioStreamIndex;
	}

	public void setAudioStreamIndex(int audioStreamIndex) {
		this.audioStreamIndex = audioStreamIndex;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public DataStore getDataStore() {
		return dataStore;
	}

	public void setDataStore(DataStore dataStore) {
		this.dataStore = dataStore;
	}

	public void setVertx(Vertx vertx) {
		this.vertx = vertx;
	}

	public void setWebRTCAdaptor(IWebRTCAdaptor webRTCAdaptor) {
		this.webRTCAdaptor = webRTCAdaptor;
	}

	public boolean isRecording() {
		return isRecording.get();
	}

	public void setIsRecording(boolean recording) {
		isRecording.set(recording);
	}
}
