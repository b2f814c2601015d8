/*
 * Builds the video encoders that the WebRTC engine asks for and the codec list it offers. Callers
 * register one encoder per track with createNewEncoder, which stores it in both a map by track id
 * and the shared list. The engine then pulls encoders from that list in order through
 * createEncoder. getSupportedCodecs offers the codecs given to the constructor or, when none were
 * given, those enabled in the settings.
 */
package io.meltedor.enterprise.webrtc.codec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.webrtc.H264Utils;
import org.webrtc.VideoCodecInfo;
import org.webrtc.VideoEncoder;
import org.webrtc.VideoEncoderFactory;

import io.meltedor.AppSettings;
import io.meltedor.webrtc.VideoCodec;

/**
 * Gives the engine one virtual encoder a video track: the frames are encoded already, so each encoder only hands
 * them on to the engine
 */
public class VirtualVideoEncoderFactory implements VideoEncoderFactory {

	private final String streamId;
	/**
	 * This is the caller's list, stored as given and appended to by createNewEncoder, so the
	 * caller sees every encoder made here.
	 */
	private final List<VirtualVideoEncoder> encoderList;
	/**
	 * When null, the codecs come from the application settings each time getSupportedCodecs is
	 * called.
	 */
	private final List<VideoCodec> codecList;
	private final AppSettings appSettings;
	private final Map<String, VirtualVideoEncoder> encoderMap = new ConcurrentHashMap<>();
	/** how many encoders the engine has taken */
	private int givenToEngine;

	public VirtualVideoEncoderFactory(String streamId, List<VirtualVideoEncoder> encoderList, AppSettings appSettings) {
		this(streamId, encoderList, null, appSettings);
	}

	public VirtualVideoEncoderFactory(String streamId, List<VirtualVideoEncoder> encoderList, List<VideoCodec> codecList, AppSettings appSettings) {
		this.streamId = streamId;
		this.encoderList = encoderList;
		this.codecList = codecList;
		this.appSettings = appSettings;
	}

	/**
	 * A second call with the same track id replaces the map entry but adds another encoder to the
	 * list, so the engine would receive both.
	 */
	public void createNewEncoder(String trackId) {
		VirtualVideoEncoder encoder = new VirtualVideoEncoder(streamId);
		encoderMap.put(trackId, encoder);
		encoderList.add(encoder);
	}

	/**
	 * The encoder of the track, or the first one (the stream's) for any other id
	 */
	public VirtualVideoEncoder getEncoder(String trackId) {
		VirtualVideoEncoder encoder = encoderMap.get(trackId);
		if (encoder == null) {
			// When the list is empty, a fresh encoder is returned and not stored, so two such
			// calls return two different encoders.
			encoder = encoderList.isEmpty() ? new VirtualVideoEncoder(streamId) : encoderList.get(0);
		}
		return encoder;
	}

	/**
	 * The engine takes the encoders in the order of their tracks
	 */
	@Override
	public synchronized VideoEncoder createEncoder(VideoCodecInfo info) {
		// Each call hands out the next list entry and the counter never resets. For example, with
		// two encoders the calls return entry 0, then entry 1, then null from the third call on.
		return givenToEngine < encoderList.size() ? encoderList.get(givenToEngine++) : null;
	}

	@Override
	public VideoCodecInfo[] getSupportedCodecs() {
		List<VideoCodecInfo> codecs = new ArrayList<>();
		if (codecList == null) {
			codecs = getEnabledCodecList(appSettings);
		}
		else {
			for (VideoCodec codec : codecList) {
				codecs.add(codecInfo(codec));
			}
		}
		return codecs.toArray(new VideoCodecInfo[0]);
	}

	public static List<VideoCodecInfo> getEnabledCodecList(AppSettings appSettings) {
		List<VideoCodecInfo> codecs = new ArrayList<>();
		// The codecs are added in the order H264, VP8, AV1, H265, skipping any that are disabled,
		// so the list is empty when all are off.
		if (appSettings.isH264Enabled()) {
			codecs.add(codecInfo(VideoCodec.H264));
		}
		if (appSettings.isVp8Enabled()) {
			codecs.add(codecInfo(VideoCodec.VP8));
		}
		if (appSettings.isAv1Enabled()) {
			codecs.add(codecInfo(VideoCodec.AV1));
		}
		if (appSettings.isH265Enabled()) {
			codecs.add(codecInfo(VideoCodec.H265));
		}
		return codecs;
	}

	private static VideoCodecInfo codecInfo(VideoCodec codec) {
		// The codec name is the enum constant's name. Only H264 gets parameters, taken from the
		// library's defaults; every other codec gets an empty map.
		return new VideoCodecInfo(codec.name(), codec == VideoCodec.H264 ? H264Utils.getDefaultH264Params(false) : new HashMap<>());
	}
}
