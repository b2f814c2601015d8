/*
 * Adds publishers by stream id; removal accepts any sender, not only publishers.
 */
package io.meltedor.webrtc.datachannel;

public interface IDataChannelRouter {

	void addPublisher(String streamId, IDataChannelMessagePublisher publisher);

	void removePublisher(String streamId, IDataChannelMessageSender publisher);
}
