/*
 * Sends a raw buffer, or a ControlEvent about a stream, over a data channel.
 */
package io.meltedor.webrtc.datachannel;

import org.webrtc.DataChannel;

import io.meltedor.webrtc.datachannel.event.ControlEvent;

public interface IDataChannelMessageSender {

	void sendMessageViaDataChannel(DataChannel.Buffer buffer);

	void sendControlEvent(ControlEvent controlEvent);
}
