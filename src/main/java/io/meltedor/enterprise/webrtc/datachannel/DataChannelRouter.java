/*
 * Routes WebRTC data-channel messages between one publisher per stream and that stream's set of
 * players, keyed by stream id in two concurrent maps. Publisher messages reach every registered
 * player and the publisher's webhook. Player messages reach the publisher and, depending on a
 * distribution setting, the other players. The add methods must run before routing can find a
 * target, and messages for unknown streams are only logged. Each outgoing data buffer wraps its
 * own clone of the payload.
 */
package io.meltedor.enterprise.webrtc.datachannel;

import io.meltedor.AppSettings;
import io.meltedor.webrtc.datachannel.IDataChannelMessagePublisher;
import io.meltedor.webrtc.datachannel.IDataChannelMessageSender;
import io.meltedor.webrtc.datachannel.IDataChannelRouter;
import io.meltedor.webrtc.datachannel.event.ControlEvent;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webrtc.DataChannel;

public class DataChannelRouter implements IDataChannelRouter {

	private static Logger logger = LoggerFactory.getLogger(DataChannelRouter.class);

	private Map<String, IDataChannelMessagePublisher> mapPublishers = new ConcurrentHashMap<>();
	/**
	 * Player sets are created on demand in addPlayer and removed once empty, so a missing key
	 * means the stream has no players.
	 */
	private Map<String, Set<IDataChannelMessageSender>> mapPlayers = new ConcurrentHashMap<>();
	private AppSettings appSettings;

	public DataChannelRouter(AppSettings appSettings) {
		this.appSettings = appSettings;
	}

	/**
	 * Control events go only to players, not to the webhook, and the same event object is handed
	 * to each player.
	 */
	public void sendControlEventFromPublisher(ControlEvent controlEvent) {
		Set<IDataChannelMessageSender> players = mapPlayers.get(controlEvent.getStreamId());

		if (players != null) {
			for (IDataChannelMessageSender player : players) {
				player.sendControlEvent(controlEvent);
			}
		}
	}

	public void publisherMessageReceived(String streamId, byte[] data, boolean binary) {
		//send publisher data to players
		Set<IDataChannelMessageSender> players = mapPlayers.get(streamId);
		if (players != null) {
			for (IDataChannelMessageSender player : players) {
				logger.debug("sending player message for hash code{}", player.hashCode());
				// Cloning per player means no two outgoing buffers share a backing array.
				player.sendMessageViaDataChannel(new DataChannel.Buffer(ByteBuffer.wrap(data.clone()), binary));
			}
		}

		// in case of webhook for the publisher
		IDataChannelMessagePublisher publisher = mapPublishers.get(streamId);
		if (publisher != null) {
			publisher.sendMessageToDataChannelWebHook(new DataChannel.Buffer(ByteBuffer.wrap(data.clone()), binary));
		} else {
			logger.debug("There is no publisher for data channel for this streamId:{}", streamId);

		}
	}

	/**
	 * This method is called when a player sends a message to the publisher
	 * @param source
	 * @param streamId 
	 * @param data
	 * @param binary
	 */
	public void playerMessageReceived(IDataChannelMessageSender source, String streamId, byte[] data, boolean binary) {
		IDataChannelMessageSender publisher = mapPublishers.get(streamId);
		String dist = appSettings.getDataChannelPlayerDistribution();
		// Any distribution value other than "none" forwards to the publisher. With "all", the
		// block below also fans out to the other players. dist is dereferenced without a null
		// check.
		if(publisher != null && !dist.equals("none") ) {
			// in case of a publisher for the stream and the configuration allows distribution
			 // send player message to publisher
			publisher.sendMessageViaDataChannel(new DataChannel.Buffer(ByteBuffer.wrap(data.clone()), binary));
		}
		else {
			logger.info("There is no publisher for data channel for this streamId:{}", streamId);
		}
		if(dist.equals("all")) {
			//send player message to other players
			Set<IDataChannelMessageSender> players = mapPlayers.get(streamId);
			if (players != null) {
				for (IDataChannelMessageSender player : players) {
					// Reference comparison skips the sender, so it does not receive its own
					// message back.
					if(player != source) {
						player.sendMessageViaDataChannel(new DataChannel.Buffer(ByteBuffer.wrap(data.clone()), binary));
					}
				}
			}
		}
	}

	@Override
	public void addPublisher(String streamId, IDataChannelMessagePublisher publisher) {
		mapPublishers.put(streamId, publisher);
	}

	/**
	 * Synchronized because the get, create and put sequence below is not atomic. Two concurrent
	 * calls for a new stream could otherwise each create a set, and one player would be lost.
	 */
	public synchronized void addPlayer(String streamId, IDataChannelMessageSender player) {

		logger.info("add data channel player for stream:{} and player:{}", streamId, player.hashCode());

		Set<IDataChannelMessageSender> players = mapPlayers.get(streamId);
		if (players == null) 
		{
			players = ConcurrentHashMap.newKeySet();
		}
		players.add(player);
		// The put is required for a newly created set. Re-putting an existing set is harmless.
		mapPlayers.put(streamId, players);

	}


	@Override
	public void removePublisher(String streamId, IDataChannelMessageSender publisher) {
		// Removal uses only streamId; the publisher argument is not compared, so whichever
		// publisher is registered for the stream is dropped.
		mapPublishers.remove(streamId); 
	}

	public synchronized void removePlayer(String streamId, IDataChannelMessageSender player) {

		logger.info("remove data channel player for stream:{} and player:{}", streamId, player.hashCode());

		if(mapPlayers.containsKey(streamId)) {
			Set<IDataChannelMessageSender> players =  mapPlayers.get(streamId);
			players.remove(player);
			// Dropping empty sets keeps the map's keys limited to streams that have at least one
			// player.
			if(players.isEmpty()) {
				mapPlayers.remove(streamId);
			}
		}
	}

	public boolean doesPublisherForStreamExist(String streamId) {
		return mapPublishers.containsKey(streamId);
	}
	
	/**
	 * Returns the live map rather than a copy, so changes made by callers alter routing.
	 */
	public Map<String, Set<IDataChannelMessageSender>> getMapPlayers() {
		return this.mapPlayers;
	}

}
