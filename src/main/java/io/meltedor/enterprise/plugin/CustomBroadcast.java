/*
 * Receives decoded audio and video frames and feeds them to an encoder adaptor under a broadcast
 * record marked virtual. The constructor creates the record or updates it to broadcasting.
 * setVideoStreamInfo and setAudioStreamInfo must run before start, because start enables only the
 * tracks whose parameters are set. start also assigns their stream indexes and prepares the
 * encoders. stop, or a failed prepare, writes the trailer, releases the encoders and deletes the
 * record.
 */
package io.meltedor.enterprise.plugin;

import io.meltedor.MelteDorApplicationAdapter;
import io.meltedor.EncoderSettings;
import io.meltedor.datastore.db.DataStore;
import io.meltedor.datastore.db.types.Broadcast;
import io.meltedor.datastore.db.types.BroadcastUpdate;
import io.meltedor.enterprise.adaptive.DecodedStreamsEncoderAdaptor;
import io.meltedor.enterprise.adaptive.EncoderAdaptor;
import io.meltedor.enterprise.adaptive.StreamAdaptor;
import io.meltedor.plugin.api.IFrameListener;
import io.meltedor.plugin.api.StreamParametersInfo;

import java.util.Arrays;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.bytedeco.ffmpeg.global.avutil;
import org.red5.server.api.scope.IScope;
import org.red5.server.stream.ClientBroadcastStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomBroadcast implements IFrameListener {

	protected static Logger logger = LoggerFactory.getLogger(CustomBroadcast.class);

	private EncoderAdaptor encAdaptor;
	private String streamId;
	private IScope scope;
	private DataStore datastore;

	private int streamIndex = 0;
	private int videoIndex, audioIndex;
	private AVCodecParameters videoCodecParams, audioCodecParams;
	private AVRational incomingVideoTimeBase;

	/**
	 * Starts at -1 so that a first frame with pts 0 is accepted.
	 */
	private long lastVideoFramePTS = -1;

	/**
	 * Encoder adaptor that only prepares the encoders, without the muxing setup of the base prepare
	 */
	public static class CustomDecodedStreamsEncoderAdaptor extends DecodedStreamsEncoderAdaptor {

		public CustomDecodedStreamsEncoderAdaptor(ClientBroadcastStream clientBroadcastStream) {
			super(clientBroadcastStream);
		}
		@Override
		public boolean prepare() throws Exception {
			prepareInternal();
			return true;
		}

	}

	private int height = 720;
	private int bitrate = 1500;

	public CustomBroadcast(String streamId, MelteDorApplicationAdapter appAdapter, int height, int bitrate) {
		this.streamId = streamId;
		this.scope = appAdapter.getScope();
		this.datastore = appAdapter.getDataStore();
		this.height = height;
		this.bitrate = bitrate;

		Broadcast broadcast = datastore.get(streamId);
		if (broadcast == null) {
			// With no stored broadcast, a new one is created in broadcasting status and saved.
			broadcast = MelteDorApplicationAdapter.createZombiBroadcast(streamId, null,
					MelteDorApplicationAdapter.BROADCAST_STATUS_BROADCASTING,
					"WebRTC", "", "{}", "default");
			broadcast.setVirtual(true);
			MelteDorApplicationAdapter.saveBroadcast(broadcast, appAdapter);

		} else {
			BroadcastUpdate broadcastUpdate = appAdapter.getFreshBroadcastUpdateForStatus("WebRTC", MelteDorApplicationAdapter.BROADCAST_STATUS_BROADCASTING);
			broadcastUpdate.setVirtual(true);
			appAdapter.updateBroadcastStatus(streamId, 0, "WebRTC", broadcast, broadcastUpdate, MelteDorApplicationAdapter.BROADCAST_STATUS_BROADCASTING);
		}

		// Created with no client broadcast stream. setEncAdaptor can replace it before start.
		this.encAdaptor = new CustomDecodedStreamsEncoderAdaptor(null);
	}

	@Override
	public AVFrame onAudioFrame(String streamId, AVFrame audioFrame) {

		// Audio frames go in with their pts unchanged, and the wall clock is passed as the first
		// argument.
		encAdaptor.addFrame2StreamAdaptors(System.currentTimeMillis(), audioFrame, audioIndex, StreamAdaptor.PacketType.AUDIO_FRAME);

		return null;
	}

	@Override
	public AVFrame onVideoFrame(String streamId, AVFrame frame) {

		// Rescales pts from the incoming time base to the encoder's, rounding to nearest. For
		// example, pts 40 at 1/1000 becomes 3600 at 1/90000.
		frame.pts(avutil.av_rescale_q_rnd(frame.pts(), incomingVideoTimeBase, encAdaptor.getVideoEncoderTimebase(),
				avutil.AV_ROUND_NEAR_INF | avutil.AV_ROUND_PASS_MINMAX));
		
		// Frames that do not advance the timestamp are dropped
		if (frame.pts() > lastVideoFramePTS) 
		{
			encAdaptor.addFrame2StreamAdaptors(System.currentTimeMillis(), frame, videoIndex, StreamAdaptor.PacketType.VIDEO_FRAME);
			lastVideoFramePTS = frame.pts();
		}
		else {
			logger.warn("Frame dropped in the Custom Broadcast for {}", streamId);
		}
		return null;
	}

    
    public void writeTrailer(String streamId)
    {
    	encAdaptor.writeTrailer();
    }
	
	public synchronized void start() {

		// Audio, when present, takes index 0 and video the next one. A video-only broadcast gives
		// video index 0.
		if (audioCodecParams != null) {
			encAdaptor.setEnableAudio(true);
			audioIndex = streamIndex++;
			encAdaptor.setAudioStreamIndex(audioIndex);
			encAdaptor.setAudioCodecParameter(audioCodecParams);
		}

		if (videoCodecParams != null) {
			encAdaptor.setEnableVideo(true);
			videoIndex = streamIndex++;
			encAdaptor.setVideoStreamIndex(videoIndex);
			encAdaptor.setVideoCodecParameter(videoCodecParams);
		}

		encAdaptor.setPrepareEncodersOnly(true);
		encAdaptor.init(scope, streamId, false);

		// Only an empty, non-null settings list gets a default entry at the configured height. The
		// bitrate is multiplied by 1000, so 1500 becomes 1,500,000.
		if (encAdaptor.getEncoderSettingsList()!=null && encAdaptor.getEncoderSettingsList().isEmpty()) {

			encAdaptor.getEncoderSettingsList().addAll(Arrays.asList(new EncoderSettings(height, bitrate*1000, 64000, true)));
		}

		try {
			encAdaptor.prepare();
			// Set only after prepare succeeds. After a failed start, stop therefore logs instead
			// of releasing resources a second time.
			encAdaptor.setIsRecording(true);
		} catch (Exception e) {
			logger.error(ExceptionUtils.getStackTrace(e));
			// the broadcast does not start: what was prepared is released and its record deleted, as stop does
			writeTrailer(streamId);
			encAdaptor.closeResources();
			datastore.delete(streamId);
		}

	}

	public synchronized void stop() {

		if (encAdaptor.isRecording()) {
			writeTrailer(streamId);
			encAdaptor.closeResources();
			datastore.delete(streamId);
		}
		else {
			logger.info("Custombroadcast:{} is stopped before it starts recording", streamId);
		}
		
	}

	@Override
	public void setVideoStreamInfo(String streamId, StreamParametersInfo videoStreamInfo) {
		// Both values must be set before video frames arrive, because onVideoFrame rescales with
		// this time base.
		videoCodecParams = videoStreamInfo.getCodecParameters();
		incomingVideoTimeBase = videoStreamInfo.getTimeBase();
	}

	@Override
	public void setAudioStreamInfo(String streamId, StreamParametersInfo audioStreamInfo) {
		audioCodecParams = audioStreamInfo.getCodecParameters();
	}

	public void setEncAdaptor(EncoderAdaptor encAdaptor) {
		this.encAdaptor = encAdaptor;
	}

	public EncoderAdaptor getEncAdaptor() {
		return encAdaptor;
	}

}
