/*
 * A data channel sender that can also hand a buffer to a webhook.
 */
package io.meltedor.webrtc.datachannel;

import org.webrtc.DataChannel;

public interface IDataChannelMessagePublisher extends IDataChannelMessageSender {

	void sendMessageToDataChannelWebHook(DataChannel.Buffer buffer);
}
