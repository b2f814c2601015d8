/*
 * Pulls a stream hosted on another cluster node and hands its packets to local packet listeners.
 * register opens at most one EdgeClient per stream id, built from the stream's first StreamInfo.
 * It also hands each listener fixed codec parameters before any packet arrives. The client's
 * PacketHandler turns each received byte array into an AVPacket and passes it to every listener on
 * that stream. remove detaches listeners and stops the client once none are left. register and
 * remove are synchronized, so the check-then-create of a client and the stop-when-empty step do
 * not interleave.
 */
package io.meltedor.enterprise.plugin;

import io.meltedor.AppSettings;
import io.meltedor.datastore.db.DataStore;
import io.meltedor.datastore.db.types.StreamInfo;
import io.meltedor.enterprise.IOperationListener;
import io.meltedor.enterprise.cluster.webrtc.ClusterPacketHandler;
import io.meltedor.enterprise.cluster.webrtc.DataPacket;
import io.meltedor.enterprise.cluster.webrtc.EdgeClient;
import io.meltedor.enterprise.webrtc.WebRTCApplication;
import io.meltedor.enterprise.webrtc.datachannel.DataChannelRouter;
import io.meltedor.plugin.api.IClusterStreamFetcher;
import io.meltedor.plugin.api.IPacketListener;
import io.meltedor.plugin.api.StreamParametersInfo;
import io.meltedor.webrtc.api.IWebRTCAdaptor;
import io.vertx.core.Vertx;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.lang3.SerializationException;
import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVChannelLayout;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacpp.BytePointer;

public class ClusterStreamFetcher implements IClusterStreamFetcher {

	/**
	 * One EdgeClient per stream id. Entries leave on the last remove or when that client's
	 * connection closes.
	 */
	private Map<String, EdgeClient> edgeClientMap = new ConcurrentHashMap<>();
	private DataStore dataStore;
	private WebRTCApplication applicationAdaptor;
	private Vertx vertx;
	private IWebRTCAdaptor webRTCAdaptor;
	/**
	 * Overwritten by every setCodecParameters call, so it holds only the layout built most
	 * recently.
	 */
	private AVChannelLayout chLayout;
	private AppSettings appSettings;
	private DataChannelRouter dataChannelRouter;
	
	/**
	 * One instance serves as both the audio and the video handler of a client, and it holds the
	 * stream's whole listener list.
	 */
	public static class PacketHandler implements ClusterPacketHandler.IPacketReceiveListener {

		/**
		 * Lets only DataPacket and java.lang classes be read. Any other class in the stream makes
		 * readObject throw an IOException, which deserializePacket rethrows as
		 * SerializationException.
		 */
		private static final ObjectInputFilter DATA_PACKET_FILTER = ObjectInputFilter.Config
				.createFilter(DataPacket.class.getName() + ";java.lang.*;!*");

		private String streamId;
		private Queue<IPacketListener> listenerQueue = new ConcurrentLinkedQueue<>();

		public PacketHandler(String streamId, IPacketListener listener) {
			this.streamId = streamId;
			listenerQueue.add(listener);
		}

		@Override
		public void packetReceived(byte[] data) {

			DataPacket dataPacket = deserializePacket(data);

			ByteBuffer buffer = ByteBuffer.allocateDirect(dataPacket.data.length);
			buffer.put(dataPacket.data);
			
			AVPacket avpkt = new AVPacket();
			avcodec.av_init_packet(avpkt);
			// The BytePointer copies the byte array into native memory, which the AVPacket then
			// points to.
			avpkt.data(new BytePointer(dataPacket.data));
			avpkt.size(dataPacket.data.length);
            avpkt.position(0);
            
            
			// Type 0 is video and type 1 is audio. Any other type builds a packet that reaches no
			// listener.
			if (dataPacket.type == 0) {
				
				// The video timestamp is divided down into the 1/1000 time base given to
				// listeners. For example, 3,000,000,000 becomes pts 3000, which is 3 seconds.
				avpkt.pts(dataPacket.timestamp / 1000000l);
				avpkt.dts(dataPacket.timestamp / 1000000l);
				
				if (dataPacket.keyframe) {
					avpkt.flags(avpkt.flags() | avcodec.AV_PKT_FLAG_KEY);
				}
				// Video goes to stream index 1 and audio to index 0. Every listener receives the
				// same AVPacket object.
				avpkt.stream_index(1);
				
				for (IPacketListener iPacketListener : listenerQueue) {
					iPacketListener.onVideoPacket(streamId, avpkt);
				}
			}
			else if (dataPacket.type == 1) {
				
				// Audio timestamps are used unscaled, unlike video.
				avpkt.pts(dataPacket.timestamp);
				avpkt.dts(dataPacket.timestamp);
				avpkt.stream_index(0);
				
				for (IPacketListener iPacketListener : listenerQueue) {
					iPacketListener.onAudioPacket(streamId, avpkt);
				}
				
			}
			
		}
		
		private static DataPacket deserializePacket(byte[] data) {
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
				in.setObjectInputFilter(DATA_PACKET_FILTER);
				return (DataPacket) in.readObject();
			} catch (IOException | ClassNotFoundException e) {
				throw new SerializationException(e);
			}
		}

		/**
		 * ConcurrentLinkedQueue.add always returns true, so a listener added twice is called
		 * twice.
		 */
		public boolean addListener(IPacketListener listener) {
			return listenerQueue.add(listener);
		}
		
		public boolean removeListener(IPacketListener listener) {
			return listenerQueue.remove(listener);
		}
	}
	
	public ClusterStreamFetcher(WebRTCApplication applicationAdaptor) {
		this.applicationAdaptor = applicationAdaptor;
		dataStore = applicationAdaptor.getDataStore();
		vertx = applicationAdaptor.getVertx();
		webRTCAdaptor = applicationAdaptor.getWebRTCAdaptor();
		appSettings = applicationAdaptor.getAppSettings();
		dataChannelRouter = (DataChannelRouter) applicationAdaptor.getDataChannelRouter();
	}

	@Override
	public synchronized boolean register(String streamId, IPacketListener listener) {
		
		boolean result = false;
		
		EdgeClient edgeClient = edgeClientMap.get(streamId);
		
		if (edgeClient == null) {
			List<StreamInfo> siList = dataStore.getStreamInfoList(streamId);
			if(siList != null && !siList.isEmpty()) {
				
				// Codec info is sent before the client starts, so the listener knows the formats
				// before its first packet.
				setCodecParameters(listener, siList.get(0));
				
				edgeClient = getEdgeClient(siList);
				
				//dont check viewer count because there is no viewer
				edgeClient.setCheckViewerCount(false);
				
				PacketHandler collectorHandler = new PacketHandler(streamId, listener);
				edgeClient.setAudioHandler(collectorHandler);
				edgeClient.setVideoHandler(collectorHandler);
				edgeClient.setWebRTCAdaptor(webRTCAdaptor);
				edgeClient.setDataChannelRouter(dataChannelRouter);
								
				// An effectively final copy of the client for the callback, since edgeClient is
				// reassigned in this method.
				EdgeClient startedClient = edgeClient;
				edgeClient.start(new IOperationListener() {
					
					@Override
					public void connectionEstablishCompleted(boolean result, Object data) {
						
					}
					
					@Override
					public void connectionClosed() {
						// The two-argument remove drops the entry only if it still maps to this
						// client, so a newer client under the same id survives.
						edgeClientMap.remove(streamId, startedClient);
					}
				});
				
				edgeClientMap.put(streamId, edgeClient);
				result = true;
			}
			
		}
		else {
			List<StreamInfo> siList = dataStore.getStreamInfoList(streamId);
			if (siList != null && !siList.isEmpty()) {
				// A listener joining an existing client still needs the codec info, which the
				// first listener already got.
				setCodecParameters(listener, siList.get(0));
			}
			// Reads the handler through the video slot, which holds the same PacketHandler as the
			// audio slot.
			PacketHandler collectorHandler = (PacketHandler) edgeClient.getVideoHandler();
			result = collectorHandler.addListener(listener);
		}

		return result;
	}

	/**
	 * Uses only the first StreamInfo of the list.
	 */
	public EdgeClient getEdgeClient(List<StreamInfo> siList)
	{
		return new EdgeClient(siList.get(0), vertx, dataStore, 
				appSettings.getClusterCommunicationKey(), appSettings.getAppName()); 
	}

	@Override
	public synchronized boolean remove(String streamId, IPacketListener listener) {
		
		EdgeClient edgeClient = edgeClientMap.get(streamId);
		boolean result = false;
		
		if (edgeClient != null) {
			
			PacketHandler collectorHandler = (PacketHandler) edgeClient.getVideoHandler();
			result = collectorHandler.removeListener(listener);
			// Once the last listener is removed, the node connection is stopped and the map entry
			// is cleared. A later register then starts a fresh client.
			if (collectorHandler.listenerQueue.isEmpty()) {
				edgeClient.stop();
				edgeClientMap.remove(streamId);
			}
		}
		
		return result;
	}
	
	/**
	 * Only width and height come from the StreamInfo. The rest is fixed: H264 in YUV420P, and Opus
	 * at 48000 Hz in planar float. Both use a 1/1000 time base.
	 */
	private void setCodecParameters(IPacketListener listener, StreamInfo streamInfo) {
		
		
		StreamParametersInfo videoInfo = new StreamParametersInfo();
		AVCodecParameters videoCodecParameters = new AVCodecParameters();
		
		videoCodecParameters.width(streamInfo.getVideoWidth());
		videoCodecParameters.height(streamInfo.getVideoHeight());
		videoCodecParameters.codec_id(avcodec.AV_CODEC_ID_H264);
		videoCodecParameters.codec_type(avutil.AVMEDIA_TYPE_VIDEO);
		videoCodecParameters.format(avutil.AV_PIX_FMT_YUV420P);
		videoCodecParameters.codec_tag(0);
		
		videoInfo.setCodecParameters(videoCodecParameters);
		videoInfo.setTimeBase(new AVRational());
		videoInfo.getTimeBase().num(1);
		videoInfo.getTimeBase().den(1000);
		videoInfo.setEnabled(true);
		videoInfo.setHostedInOtherNode(true);
		
		
		StreamParametersInfo audioInfo = new StreamParametersInfo();
		AVCodecParameters audioCodecParameters = new AVCodecParameters();
		audioCodecParameters.sample_rate(48000); 
		this.chLayout = new AVChannelLayout();
		// A default layout for 2 channels, which is stereo.
		avutil.av_channel_layout_default(this.chLayout, 2);
		audioCodecParameters.ch_layout(chLayout);
		audioCodecParameters.codec_id(avcodec.AV_CODEC_ID_OPUS);
		audioCodecParameters.codec_type(avutil.AVMEDIA_TYPE_AUDIO);
		audioCodecParameters.format(avutil.AV_SAMPLE_FMT_FLTP);
		
		audioInfo.setCodecParameters(audioCodecParameters);
		audioInfo.setTimeBase(new AVRational());
		audioInfo.getTimeBase().num(1);
		audioInfo.getTimeBase().den(1000); 
		
		audioInfo.setEnabled(true);
		audioInfo.setHostedInOtherNode(true);
		
		listener.setVideoStreamInfo(streamInfo.getStreamId(), videoInfo);
		listener.setAudioStreamInfo(streamInfo.getStreamId(), audioInfo);
	}


	/**
	 * Returns the live map, not a copy.
	 */
	public Map<String, EdgeClient> getEdgeClientMap() {
		return edgeClientMap;
	}
}
