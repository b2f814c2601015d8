/*
 * Keeps, for each stream id, a list of muxers (one per encoded rendition) and moves WebRTC viewer
 * clients between them. Muxer registration keeps the map and a live-stream counter in step. Client
 * registration picks a muxer either by codec and highest bitrate or by exact height and codec.
 * Adaptation uses either per-track stats checked against thresholds from the app settings, or a
 * bitrate-difference algorithm that compares the client's target bitrate with each muxer's audio
 * plus video bitrate. A pluggable excessive-bandwidth step can move a client to a higher muxer and
 * then guard it from switching back for a number of calls. The class also reports viewer counts,
 * per-client stats and a remote IP read by reflection from the websocket session.
 */
package io.meltedor.enterprise.webrtc;

import io.meltedor.AppSettings;
import io.meltedor.cluster.IStreamInfo;
import io.meltedor.enterprise.cluster.webrtc.OriginServer;
import io.meltedor.rest.WebRTCClientStats;
import io.meltedor.webrtc.VideoCodec;
import io.meltedor.webrtc.api.IWebRTCAdaptor;
import io.meltedor.webrtc.api.IWebRTCClient;
import io.meltedor.webrtc.api.IWebRTCMuxer;

import jakarta.websocket.RemoteEndpoint;
import jakarta.websocket.Session;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only registerMuxer and unRegisterMuxer are synchronized on this instance. Client registration,
 * adaptation and reporting read muxerMap without that lock and iterate either copies or the
 * synchronized lists themselves.
 */
public class WebRTCAdaptor implements IWebRTCAdaptor {
	

	/**
	 * Keys are stream ids and values are synchronized lists of that stream's muxers.
	 * unRegisterMuxer removes a list once it becomes empty.
	 */
	Map<String, List<IWebRTCMuxer>> muxerMap = new ConcurrentHashMap<>();
	/**
	 * Incremented when a first muxer creates a stream's list and decremented only when an emptied
	 * list is actually removed, so it follows the number of keys in muxerMap.
	 */
	private AtomicInteger numberOfLiveStreams = new AtomicInteger(0);
	protected static Logger logger = LoggerFactory.getLogger(WebRTCAdaptor.class);

	/**
	 * Spare bandwidth (target minus current audio plus video bitrate) above this value counts as
	 * one excessive call in checkExcessiveBandwidthImpl.
	 */
	private int excessiveBandwidthValue = 300000;
	/**
	 * The client's excessive count must reach this value before checkExcessiveBandwidthImpl tries
	 * the higher muxer.
	 */
	private int excessiveBandwidthCallThreshold = 3;
	
	//it is the value to protect non moving client from switching back to lower bitrate in a time period 
	private int packetLossDiffThresholdForSwitchback = 10;
	
	//it is the value to protect non moving client from switching back to lower bitrate in a time period 
	private int rttMeasurementDiffThresholdForSwitchback = 20;
	
	//number of adaptation calls a client is protected from switching back after trying an excessive bitrate
	private int tryCountBeforeSwitchback = 5;
	
	/**
	 * Defaults to logging only; setExcessiveBandwidthAlgorithmEnabled(true) swaps in
	 * checkExcessiveBandwidthImpl, since both match the ICheckExcessiveBandwidth signature.
	 */
	private ICheckExcessiveBandwidth excessiveBandwidthChecker = this::logActiveStatus;
	
	/**
	 * Has the checker signature so it can serve as the do-nothing strategy; it logs the current
	 * muxer's bitrates and the target and ignores the other arguments.
	 */
	private void logActiveStatus(String streamId, IWebRTCClient webRTCClient, IWebRTCMuxer currentlyRegisteredMuxer,
			IWebRTCMuxer adaptedMuxer, int targetBitrate, int currentBitrateDiff, IWebRTCMuxer excessiveMuxer) {
		logger.info("Client:{} for stream {} current video bitrate: {} audio bitrate: {} webrtc client target bitrate: {}", webRTCClient.hashCode(), streamId, currentlyRegisteredMuxer.getVideoBitrate(), currentlyRegisteredMuxer.getAudioBitrate(), targetBitrate);
	}


	@Override
	public synchronized void registerMuxer(String streamId, IWebRTCMuxer webRTCMuxer) {
		logger.info("registering {} muxer with {}p and codec::{} to webrtc adaptor", streamId, webRTCMuxer.getVideoHeight(), webRTCMuxer.getVideoCodec());
		List<IWebRTCMuxer> list = muxerMap.get(streamId);
		if (list == null) {
			list = Collections.synchronizedList(new ArrayList<>());
			// The counter rises only when the stream had no list yet, so a second rendition of the
			// same stream does not count as a new live stream.
			int number = numberOfLiveStreams.incrementAndGet();
			logger.info("Increasing number of live streams: {} and stream id:{}", number, streamId);
		}
		
		list.add(webRTCMuxer);

		// Putting the list back is harmless when it already existed and required when it was just
		// created.
		muxerMap.put(streamId, list);
	}

	@Override
	public synchronized void unRegisterMuxer(String streamId, IWebRTCMuxer webRTCMuxer) {
		logger.info("unregistering {} muxer with {}p and codec: {} from webrtc adaptor", streamId, webRTCMuxer.getVideoHeight(), webRTCMuxer.getVideoCodec());
		List<IWebRTCMuxer> list = muxerMap.get(streamId);
		if (list != null) {
			list.remove(webRTCMuxer);
		}
		// Decrements only when this call removed the entry, so an empty list that is already gone
		// is not counted twice.
		if ( list!= null && list.isEmpty() && muxerMap.remove(streamId) != null) {
			int number = numberOfLiveStreams.decrementAndGet();
			logger.info("Decreasing number of live streams: {} and stream id:{}", number, streamId);

		}
		
	}
	
	@Override
	public boolean registerWebRTCClient(String streamId, IWebRTCClient webRTCClient, VideoCodec codec) {
		
		boolean result = false;
		List<IWebRTCMuxer> muxers = muxerMap.get(streamId);
		if(muxers != null && !muxers.isEmpty()) {

			IWebRTCMuxer highestBitrateMuxer = null;
			// Iterating a List.copyOf snapshot keeps a concurrent register or unregister from
			// breaking the loop.
			for (IWebRTCMuxer webRTCMuxer : List.copyOf(muxers)) {
				
				VideoCodec muxerCodec = webRTCMuxer.getVideoCodec();
				// A NOVIDEO codec on either side matches any codec. For example, with H264 muxers
				// at 500000 and 1500000 and a VP8 muxer at 2000000, an H264 client gets the
				// 1500000 muxer.
				if (muxerCodec == codec || muxerCodec == VideoCodec.NOVIDEO || codec == VideoCodec.NOVIDEO) {

					int videoBitrate = webRTCMuxer.getVideoBitrate();

					// The strict less-than keeps the first muxer in list order when two have the
					// same video bitrate.
					if (highestBitrateMuxer == null || highestBitrateMuxer.getVideoBitrate() < videoBitrate)
						highestBitrateMuxer = webRTCMuxer;
				}
			}
			if(highestBitrateMuxer != null) {
				highestBitrateMuxer.registerWebRTCClient(webRTCClient);
	
				result = true;
			}
			else {
				logger.warn("No appropriate webrtc muxer found for webrtc client whose codec:{} for stream: {}", codec, streamId);
			}

		}
		else {
			logger.warn("No webrtc muxer exist for stream:{} in webrtc adaptor ", streamId);
		}

		return result;
		
	}
	
	@Override
	public boolean registerWebRTCClient(String streamId, IWebRTCClient webRTCClient, int resolutionHeight, VideoCodec videoCodec) {
		boolean result = false;
		List<IWebRTCMuxer> list = muxerMap.get(streamId);
		if (list != null && !list.isEmpty()) {
			
			for (IWebRTCMuxer iWebRTCMuxer : List.copyOf(list)) {
				// Needs an exact height and codec match, and the first match in list order wins.
				if (resolutionHeight == iWebRTCMuxer.getVideoHeight() && videoCodec == iWebRTCMuxer.getVideoCodec()) {
					iWebRTCMuxer.registerWebRTCClient(webRTCClient);
					result = true;
					break;
				}
			}
			if (!result) {
				logger.error("WebRTCClient cannot register to webrtc muxer for codec:{} height:{} stream:{}", videoCodec, resolutionHeight, streamId);
			}
	
		}
		return result;
	}

	public boolean streamExists(String streamId) {
		List<IWebRTCMuxer> list = muxerMap.get(streamId);
		return list != null && !list.isEmpty();
	}

	
	@Override
	public List<IStreamInfo> getStreamInfo(String streamId) {
		List<? extends IStreamInfo> streamList = muxerMap.get(streamId);
		// This compiles because each IWebRTCMuxer is an IStreamInfo. Callers receive the live
		// list, not a copy, and get null for an unknown stream.
		return (List<IStreamInfo>) streamList;
	}

	@Override
	public boolean forceStreamingQuality(String streamId, IWebRTCClient webRTCClient, int streamHeight) {

		IWebRTCMuxer fixedMuxer = null;
		List<IWebRTCMuxer> list = muxerMap.get(streamId);
		if (list == null) {
			logger.info("There is no muxer for stream id {}", streamId);
			return false;
		}

		IWebRTCMuxer currentlyRegisteredMuxer = webRTCClient.getWebRTCMuxer(streamId);
		// The same height returns true at once, without comparing codecs or moving the client.
		if (streamHeight == currentlyRegisteredMuxer.getVideoHeight()) {
			logger.info("Current Muxer resolution and forced resolution are same: {}", streamHeight);
			return true;
		}

		// Iterates the live synchronized list directly; the target must keep the codec of the
		// client's current muxer.
		for (IWebRTCMuxer iWebRTCMuxer : list) {
			fixedMuxer = iWebRTCMuxer;
			if (fixedMuxer.getVideoHeight() == streamHeight && fixedMuxer.getVideoCodec() == currentlyRegisteredMuxer.getVideoCodec()) {

				logger.info(
						"Forced Stream quality: {} for the stream id: {} from current stream quality:{} to muxer stream quality: {} video bitrate: {}, audio bitrate: {}",
						streamHeight, webRTCClient.hashCode(), streamId, currentlyRegisteredMuxer.getVideoHeight(),
						fixedMuxer.getVideoHeight(), fixedMuxer.getVideoBitrate(), fixedMuxer.getAudioBitrate());
				// Unregistering before registering keeps the client from sitting in two muxers at
				// once, and the client is told about the new height only after the move.
				currentlyRegisteredMuxer.unRegisterWebRTCClient(webRTCClient);
				fixedMuxer.registerWebRTCClient(webRTCClient);
				webRTCClient.notifyWebRTCClientAboutChangeInResolution(streamHeight, streamId);
				return true;
			}

		}

		logger.info("No appropriate webrtc muxer is found for streamId:{} to set height to {} for client:{}", streamId,
				streamHeight, webRTCClient.hashCode());

		return false;

	}

	@Override
	public void adaptStreamingQuality(String streamId, IWebRTCClient webRTCClient, VideoCodec codec) {

		// OriginServer clients relay the stream between servers, so their quality is never
		// adapted.
		if (webRTCClient instanceof OriginServer) {
			// Currently we don't adapt streaming for WebRTCClusterClient it's only for relaying stream
			logger.info("No adaptive streaming for WebRTCClusterClient for stream Id {}", streamId);
			return;
		}

		List<IWebRTCMuxer> list = muxerMap.get(streamId);
		if (list == null) {
			logger.info("There is no muxer for stream id {} to change", streamId);
			return;
		}
		
		// The client must be a WebRTCClient at this point, or the cast throws ClassCastException.
		AppSettings appSettings = ((WebRTCClient)webRTCClient).getAppSettings();
		// Null settings, or stats-based ABR turned off, fall back to the bitrate-difference
		// algorithm.
		if(appSettings != null && appSettings.isStatsBasedABREnabled()) {
			applyStatBasedABR(streamId, webRTCClient, codec, appSettings, list);
		}
		else {
			applyABRAlgorithm(streamId, webRTCClient, codec);
		}
	}


	private void applyStatBasedABR(String streamId, IWebRTCClient webRTCClient, VideoCodec codec, AppSettings appSettings,
			List<IWebRTCMuxer> list) 
	{
		Map<Long, WebRTCTrackStats> videoStats = ((WebRTCClient)webRTCClient).getVideoTrackStatsMap();
		((WebRTCClient)webRTCClient).getAudioTrackStatsMap();
		
		// Each video track is checked on its own. Jitter and RTT are multiplied by 1000 to compare
		// them with the millisecond settings, so 0.02 becomes 20. Upscaling needs all three values
		// under their limits; downscaling needs only packet loss above its limit; between the two
		// nothing changes.
		for (Map.Entry<Long, WebRTCTrackStats> stat : videoStats.entrySet()) 
		{
			WebRTCTrackStats statValue = stat.getValue();
			logger.debug("TrackId: {} PacketLostRatio: {} Jitter: {} RTT: {}", stat.getKey(), statValue.getPacketLostRatio(), statValue.getJitter(), statValue.getRoundTripTime());
			if(statValue.getPacketLostRatio() < appSettings.getAbrUpScalePacketLostRatio() && 
					 statValue.getJitter()*1000 < appSettings.getAbrUpScaleJitterMs() &&
					 statValue.getRoundTripTime()*1000 < appSettings.getAbrUpScaleRTTMs())
			{
				// The track's id, not streamId, is what is passed as the stream id here.
				tryToChangeQualityMuxer(statValue.getTrackId(), webRTCClient, codec, true);
			}
			else if(statValue.getPacketLostRatio() > appSettings.getAbrDownScalePacketLostRatio()) {
				tryToChangeQualityMuxer(statValue.getTrackId(), webRTCClient, codec, false);
			}
		}
	}
	
	/**
	 * Changes muxer to adapt streaming quality according to webrtc client stats
	 * 
	 * @param streamId
	 * @param webRTCClient
	 * @param codec
	 * @param higherQuality
	 */
	private void tryToChangeQualityMuxer(String streamId, IWebRTCClient webRTCClient, VideoCodec codec, boolean higherQuality) {
		// Picks the nearest height above or below the current muxer among muxers with the same
		// codec and stream id. With the current muxer at 480 and muxers at 240, 360, 720 and 1080,
		// an upward call picks 720 and a downward call picks 360; no candidate means no change.
		logger.debug("Try To Change Quality for {} to higher: {}", streamId, higherQuality);
		IWebRTCMuxer currentlyRegisteredMuxer = webRTCClient.getWebRTCMuxer(streamId);
		IWebRTCMuxer adaptedMuxer = null;
		if (muxerMap.containsKey(streamId)) {
			List<IWebRTCMuxer> list = muxerMap.get(streamId);
			
			// Alternative Muxer
			for (IWebRTCMuxer iWebRTCMuxer : list) 
			{
				if (iWebRTCMuxer.getVideoCodec() != codec || !iWebRTCMuxer.getStreamId().equals(streamId)) {
					continue;
				}
				
				if(higherQuality) {
					//if it is higher quality wanted and this muxer has higher quality than current client muxer
					if (iWebRTCMuxer.getVideoHeight() > currentlyRegisteredMuxer.getVideoHeight()) {
						//if adapted muxer is not yet assigned, assign this muxer as an adapted muxer
						if (adaptedMuxer == null) {
							adaptedMuxer = iWebRTCMuxer;
							// The first candidate is taken without comparison; later ones replace
							// it only if closer to the current height.
							continue;
						}
						//if this muxer quality lower than adapted muxer then pick it as the closest higher one
						else if (iWebRTCMuxer.getVideoHeight() < adaptedMuxer.getVideoHeight()) {
							adaptedMuxer = iWebRTCMuxer;
						}
					}
				}
				else //if lower quality wanted
				{
					if (iWebRTCMuxer.getVideoHeight() < currentlyRegisteredMuxer.getVideoHeight()) {
						if (adaptedMuxer == null) {
							adaptedMuxer = iWebRTCMuxer;
							continue;
						}
						else if (iWebRTCMuxer.getVideoHeight() > adaptedMuxer.getVideoHeight()) {
							adaptedMuxer = iWebRTCMuxer;
						}
					}
				}
			}


			
			if (adaptedMuxer != null) 
			{
				logger.info(
						"Adapt Stream quality from current stream quality:{} to muxer stream quality: {} video bitrate: {}, audio bitrate: {}",
						currentlyRegisteredMuxer.getVideoHeight(),
						adaptedMuxer.getVideoHeight(), adaptedMuxer.getVideoBitrate(),
						adaptedMuxer.getAudioBitrate());

				// Here the client is notified before the switch, unlike forceStreamingQuality,
				// which notifies after registering.
				webRTCClient.notifyWebRTCClientAboutChangeInResolution(adaptedMuxer.getVideoHeight(), streamId);
				currentlyRegisteredMuxer.unRegisterWebRTCClient(webRTCClient);
				adaptedMuxer.registerWebRTCClient(webRTCClient);

			}
		}
		else {
			logger.warn("WebRTC Adaptor does not have streamId: {}. It's likey removed", streamId);
		}
	}

	/**
	 * Walks every muxer of the client's codec and keeps the best fit for targetBitrate, updating
	 * currentBitrateDiff as it goes so each later muxer is judged against the best found so far.
	 * It also records excessiveMuxer, the muxer just above target, for the excessive-bandwidth
	 * step.
	 */
	public void applyABRAlgorithm(String streamId, IWebRTCClient webRTCClient, VideoCodec codec) {
		if (webRTCClient instanceof OriginServer) {
			// Currently we don't adapt streaming for WebRTCClusterClient it's only for relaying stream 
			logger.info("No adaptive streaming for WebRTCClusterClient for stream Id {}", streamId);
			return;
		}

		List<IWebRTCMuxer> list = muxerMap.get(streamId);
		if (list == null) {
			logger.info("There is no muxer for stream id {}", streamId);
			return;
		}
		IWebRTCMuxer currentlyRegisteredMuxer = webRTCClient.getWebRTCMuxer(streamId);

		IWebRTCMuxer adaptedMuxer = null;

		int targetBitrate = webRTCClient.getTargetBitrate();
		// For example, a target of 1000000 with the current muxer at 700000 video plus 64000 audio
		// gives 236000 of spare bandwidth; a negative value means the current muxer is over
		// budget.
		int currentBitrateDiff = targetBitrate
				- (currentlyRegisteredMuxer.getVideoBitrate() + currentlyRegisteredMuxer.getAudioBitrate());
		// Starting at Integer.MIN_VALUE lets the first over-target muxer become the first
		// excessive candidate.
		int excessiveBandwidthValueDiff = Integer.MIN_VALUE;
		//If send bitrate exceeds permissible limit, a different muxer is selected
		IWebRTCMuxer excessiveMuxer = null;
		
		boolean protectedFromSwitchBack = false;
		for (IWebRTCMuxer iWebRTCMuxer : list) {
			if (iWebRTCMuxer.getVideoCodec() != codec) {
				continue;
			}
			int bitrateDiff = targetBitrate - (iWebRTCMuxer.getVideoBitrate() + iWebRTCMuxer.getAudioBitrate());

			// Takes a muxer that fits the target with less spare bandwidth than the best so far,
			// or any fitting muxer when the current one is over target. With a target of 1000000,
			// a current total of 500000 and a muxer at 800000, the spare drops from 500000 to
			// 200000 and the 800000 muxer is chosen.
			if (bitrateDiff > 0 && (bitrateDiff < currentBitrateDiff || currentBitrateDiff < 0)) //if currentBitrateDiff is negative, the new muxer bitrate should be lower
			{
				/**
				 * if currentBitrateDiff is negative, it means bandwidth then switch back may not be good decision.
				 * We only switch back if rttMeasurement and packet lost differences are increased a lot
				 */
				if (currentBitrateDiff < 0) 
				{
					// Both differences compare the client's present packet loss and RTT with its
					// cached values.
					int packetLossDiff = webRTCClient.getPacketLoss() - webRTCClient.getCachedPacketLoss();
					int rttMeasurementDiff = webRTCClient.getRttMeasurement() - webRTCClient.getCachedRttMeasurement();
				
					//we check packet loss and rtt measurement differences and
					//then if it is decided is switch back we look if it is protected with tryCounter
					if (webRTCClient.getTryCountBeforeSwitchBack() > 0 
							&& packetLossDiff <= packetLossDiffThresholdForSwitchback
							&& rttMeasurementDiff <= rttMeasurementDiffThresholdForSwitchback) {
						logger.info("Protected from switch back tryCount left:{} , \tpacketLossDiff:{}, rttMeasurement Diff:{}", webRTCClient.getTryCountBeforeSwitchBack(), packetLossDiff, rttMeasurementDiff);
						protectedFromSwitchBack = true;
						continue;
					}
					//if try count before switch back is consumed or packetlossDiff or rttMeasuremntDiff is significant
					//we can switch now
					else {
						// Clearing the try count ends the protection once a downgrade is allowed.
						webRTCClient.setTryCountBeforeSwitchBack(0);
						currentBitrateDiff = bitrateDiff;
						adaptedMuxer = iWebRTCMuxer;
					}
				}
				else
				{
					currentBitrateDiff = bitrateDiff;
					adaptedMuxer = iWebRTCMuxer;
				}
			} 
			else if (bitrateDiff < 0 && currentBitrateDiff < 0 && bitrateDiff > currentBitrateDiff)
			{
				currentBitrateDiff = bitrateDiff;
				adaptedMuxer = iWebRTCMuxer;
			}
			//if bitrateDiff is negative but currentBitrate diff is positive, it means there is a muxer with bitrate lower than targetBitrate
			//But currently client may sending permissible bitrate, to pull it higher we can use another muxer with potential higher bitrate.
			else if (bitrateDiff < 0 && currentBitrateDiff > 0) {
				//initially most closer is excessive bandwidth checker
				if (bitrateDiff > excessiveBandwidthValueDiff) {
					excessiveBandwidthValueDiff = bitrateDiff;
					excessiveMuxer = iWebRTCMuxer;
				}
			}

		}
		
		// Decrements once per call, however many candidates were skipped in the loop.
		if (protectedFromSwitchBack) {
			int tryCount = webRTCClient.getTryCountBeforeSwitchBack() - 1;
			webRTCClient.setTryCountBeforeSwitchBack(tryCount);
		}

		// The equals check keeps the client from being re-registered to the muxer it already uses.
		if (adaptedMuxer != null && !currentlyRegisteredMuxer.equals(adaptedMuxer)) {

			logger.info(
					"switching bitrate for client: {} for the stream id: {} from video bitrate:{} audio bitrate:{} to "
							+ "muxer video bitrate: {} audio bitrate: {} "
							+ "webrtc client target bitrate: {}",
					webRTCClient.hashCode(), streamId, currentlyRegisteredMuxer.getVideoBitrate(),
					currentlyRegisteredMuxer.getAudioBitrate(), adaptedMuxer.getVideoBitrate(),
					adaptedMuxer.getAudioBitrate(), targetBitrate);

			currentlyRegisteredMuxer.unRegisterWebRTCClient(webRTCClient);
			adaptedMuxer.registerWebRTCClient(webRTCClient);
			webRTCClient.notifyWebRTCClientAboutChangeInResolution(adaptedMuxer.getVideoHeight(), streamId);
			// A normal switch restarts excessive counting and drops any switch-back protection.
			webRTCClient.resetExcessiveBandwidthCount();

			webRTCClient.setTryCountBeforeSwitchBack(0);
		}
		else {
			// Runs when no switch happened, including when the best fit is the current muxer.
			excessiveBandwidthChecker.checkExcessiveBandwidth(streamId, webRTCClient, currentlyRegisteredMuxer,
					adaptedMuxer, targetBitrate, currentBitrateDiff, excessiveMuxer);
		}
	}

	public void checkExcessiveBandwidthImpl(String streamId, IWebRTCClient webRTCClient,
			IWebRTCMuxer currentlyRegisteredMuxer, IWebRTCMuxer adaptedMuxer, int targetBitrate,
			int currentBitrateDiff, IWebRTCMuxer excessiveMuxer) {
		// With the default value of 300000, a spare of 400000 raises the client's count and a
		// spare of 250000 resets it, so only consecutive excessive calls build up.
		if (currentBitrateDiff > excessiveBandwidthValue) {
			webRTCClient.increaseExcessiveBandwidthCount();
		} else {
			webRTCClient.resetExcessiveBandwidthCount();
		}

		if (webRTCClient.getExcessiveBandwidthCount() >= excessiveBandwidthCallThreshold) { 
			if (excessiveMuxer != null && !excessiveMuxer.equals(currentlyRegisteredMuxer)) {
				//protect the client from switching back for the configured number of tries
				webRTCClient.setTryCountBeforeSwitchBack(tryCountBeforeSwitchback);
				webRTCClient.resetExcessiveBandwidthCount();
				// cacheChannelParameters is called before the move, where the switch-back
				// protection starts.
				webRTCClient.cacheChannelParameters();
				currentlyRegisteredMuxer.unRegisterWebRTCClient(webRTCClient);
				excessiveMuxer.registerWebRTCClient(webRTCClient);
				webRTCClient.notifyWebRTCClientAboutChangeInResolution(excessiveMuxer.getVideoHeight(), streamId);
				logger.info(
						"Trying excessive bitrate for Client:{} for stream {} current video/audio bitrate: {}/{} webrtc client target bitrate: {} excessive video/audio bitrate:{}/{}",
						webRTCClient, streamId, currentlyRegisteredMuxer.getVideoBitrate(),
						currentlyRegisteredMuxer.getAudioBitrate(), targetBitrate, excessiveMuxer.getVideoBitrate(),
						excessiveMuxer.getAudioBitrate());
			} else {
				// With no usable higher muxer, both counters are cleared so counting starts over
				// on later calls.
				webRTCClient.setTryCountBeforeSwitchBack(0);
				//reset it anyway to 0
				webRTCClient.resetExcessiveBandwidthCount();
				logger.warn("Cannot try excessive bitrate because excessiveMuxer is: {} or currentlyRegisteredMuxer is equals to excessiveMuxer {}current video/audio bitrate:{}/{} target bitrate:{} ", excessiveMuxer, currentlyRegisteredMuxer.equals(excessiveMuxer), currentlyRegisteredMuxer.getVideoBitrate(), currentlyRegisteredMuxer.getAudioBitrate(), targetBitrate);
			}
		} else {
			logActiveStatus(streamId, webRTCClient, currentlyRegisteredMuxer, adaptedMuxer, targetBitrate,
					currentBitrateDiff, excessiveMuxer);
		}
	}

	public int getNumberOfLiveStreams() {
		return numberOfLiveStreams.get();
	}

	/**
	 * Sums client counts over every muxer of every stream.
	 */
	public int getNumberOfTotalViewers() {
		int totalViewer = 0;

		for (List<IWebRTCMuxer> webRTCMuxerList : muxerMap.values()) {
			for (IWebRTCMuxer iWebRTCMuxer : webRTCMuxerList) {
				totalViewer += iWebRTCMuxer.getClientCount();
			}
		}
		logger.debug("total number of viewers: {}", totalViewer);
		return totalViewer;
	}

	@Override
	public int getNumberOfViewers(String streamId) {
		// Returns -1 for an unknown stream so callers can tell it apart from a stream with zero
		// viewers.
		int numberOfViewer = -1; //not exist

		if (muxerMap.containsKey(streamId)) 
		{
			numberOfViewer = 0;
			List<IWebRTCMuxer> list = muxerMap.get(streamId);
			for (IWebRTCMuxer iWebRTCMuxer : list) {
				numberOfViewer += iWebRTCMuxer.getClientCount();
			}
		}
		
		logger.info("get number of viewers for stream id {} is {}", streamId, numberOfViewer);

		return numberOfViewer;
	}

	public List<IWebRTCMuxer> getWebRTCMuxers(String streamId) 
	{
		// Returns the live list, or null for an unknown stream.
		return muxerMap.get(streamId);
	}

	public Set<String> getStreams() {
		// Returns the ConcurrentHashMap key view, which follows later changes to muxerMap.
		return muxerMap.keySet();
	}

	/**
	 * Builds one stats entry per client of each muxer; sendBitrate is that muxer's audio plus
	 * video bitrate, so all clients on one muxer share it.
	 */
	public List<WebRTCClientStats> getWebRTCClientStats(String streamId) {
		List<WebRTCClientStats> clientStatsList = new ArrayList<>();

		if (muxerMap.containsKey(streamId)) 
		{
			List<IWebRTCMuxer> list = muxerMap.get(streamId);
			for (IWebRTCMuxer iWebRTCMuxer : list) 
			{
				Set<IWebRTCClient> clientList = iWebRTCMuxer.getClientList();
				int sendBitrate = iWebRTCMuxer.getAudioBitrate() + iWebRTCMuxer.getVideoBitrate();
				for (IWebRTCClient iWebRTCClient : clientList) {
					getIpAddress(iWebRTCClient);
					WebRTCClientStats webRTCClientStats = new WebRTCClientStats(iWebRTCClient.getTargetBitrate(), 
							sendBitrate, iWebRTCClient.getVideoFrameSentPeriod(), 
							iWebRTCClient.getAudioFrameSentPeriod(), iWebRTCClient.getSendVideoPacketCallCount(), 
							iWebRTCClient.getSendAudioPacketCallCount(), iWebRTCClient.hashCode(), 
							iWebRTCClient.getClientInfo(), iWebRTCClient.getRemoteIpAddress());
					webRTCClientStats.setVideoSentStats(iWebRTCClient.getVideoStats());
					webRTCClientStats.setAudioSentStats(iWebRTCClient.getAudioStats());
					clientStatsList.add(webRTCClientStats);
				}
			}
		}

		return clientStatsList;
	}

	/**
	 * Returns null unless the client is a WebRTCClient whose stream info listener and websocket
	 * session lead to a readable socket address.
	 */
	public String getIpAddress(IWebRTCClient webRTCClient) {
		String address = null;

		if (webRTCClient instanceof WebRTCClient) {
			WebRTCClient client = (WebRTCClient) webRTCClient;
			WebRTCStreamInfoListener streamInfoListener = client.getStreamInfoListener();
			if (streamInfoListener != null) {
				Session session = streamInfoListener.getWebsocketHandler().getSession();
				InetSocketAddress socketAddress = getRemoteAddress(session);
				if (socketAddress != null) {
					address = socketAddress.getAddress().getHostAddress();
				}
			}
		}

		return address;
	}

	public static InetSocketAddress getRemoteAddress(Session session) {
		if (session != null && session.getAsyncRemote() != null) {
			RemoteEndpoint.Async async = session.getAsyncRemote();
			// Reads the address by following a chain of non-public fields from the session's async
			// endpoint, and returns null if any step is missing.
			return (InetSocketAddress) getFieldInstance(async, "base#socketWrapper#socket#sc#remoteAddress");
		}
		return null;
	}

	public static Object getFieldInstance(Object obj, String fieldPath) {
		// The path is split on '#', and each name is looked up on the class of the object reached
		// by the step before; a null at any step ends the walk with null.
		String[] fields = fieldPath.split("#");
		for (String field : fields) {
			obj = getField(obj, obj.getClass(), field);
			if (obj == null) {
				return null;
			}
		}

		return obj;
	}

	private static Object getField(Object obj, Class<?> clazz, String fieldName) {

		// getDeclaredField sees only fields declared by that exact class, so any exception,
		// including a missing or inaccessible field, moves the search to the superclass. The
		// method returns null on reaching Object.
		while (clazz != Object.class) {
			try {
				Field field = clazz.getDeclaredField(fieldName);
				field.setAccessible(true);
				return field.get(obj);
			} catch (Exception e) {
				clazz = clazz.getSuperclass();
			}
		}
		return null;

	}
	
	public void setExcessiveBandwidthCallThreshold(int excessiveBandwidthCallThreshold) {
		this.excessiveBandwidthCallThreshold = excessiveBandwidthCallThreshold;
	}
	
	public void setExcessiveBandwidthValue(int excessiveBandwidthValue) {
		this.excessiveBandwidthValue = excessiveBandwidthValue;
	}	
	
	/**
	 * Switches the strategy used when applyABRAlgorithm makes no switch: the excessive-bandwidth
	 * probe when true, logging only when false.
	 */
	public void setExcessiveBandwidthAlgorithmEnabled(boolean excessiveBandwidthAlgorithmEnabled) {
		logger.info("setting excessive bandwidth algorithm enabled:{} ", excessiveBandwidthAlgorithmEnabled);
		if (excessiveBandwidthAlgorithmEnabled) {
			this.excessiveBandwidthChecker = this::checkExcessiveBandwidthImpl;
		}
		else {
			this.excessiveBandwidthChecker = this::logActiveStatus;
		}
	}
	
	/**
	 * The one signature shared by logActiveStatus and checkExcessiveBandwidthImpl, so either can
	 * be stored in excessiveBandwidthChecker.
	 */
	private interface ICheckExcessiveBandwidth {
		
		public void checkExcessiveBandwidth(String streamId, IWebRTCClient webRTCClient,
				IWebRTCMuxer currentlyRegisteredMuxer, IWebRTCMuxer adaptedMuxer, int targetBitrate,
				int currentBitrateDiff, IWebRTCMuxer excessiveMuxer);
	}


	/**
	 * A packet-loss rise (current minus cached) at or below this value keeps a protected client
	 * from being switched back.
	 */
	public void setPacketLossDiffThresholdForSwitchback(int packetLossDiffThresholdForSwitchback) {
		this.packetLossDiffThresholdForSwitchback = packetLossDiffThresholdForSwitchback;
	}

	/**
	 * An RTT rise (current minus cached) at or below this value keeps a protected client from
	 * being switched back.
	 */
	public void setRttMeasurementDiffThresholdForSwitchback(int rttMeasurementDiffThresholdForSwitchback) {
		this.rttMeasurementDiffThresholdForSwitchback = rttMeasurementDiffThresholdForSwitchback;
	}

	/**
	 * The number of adaptation calls a client stays protected after checkExcessiveBandwidthImpl
	 * moves it to a higher muxer.
	 */
	public void setTryCountBeforeSwitchback(int tryCountBeforeSwitchback) {
		this.tryCountBeforeSwitchback = tryCountBeforeSwitchback;
	}

	public int getTryCountBeforeSwitchback() {
		return tryCountBeforeSwitchback;
	}


	public int getPacketLossDiffThresholdForSwitchback() {
		return packetLossDiffThresholdForSwitchback;
	}


	public int getRttMeasurementDiffThresholdForSwitchback() {
		return rttMeasurementDiffThresholdForSwitchback;
	}
}
