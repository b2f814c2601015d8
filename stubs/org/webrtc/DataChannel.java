// Stand-in for the native WebRTC engine (org.webrtc): only the members the code calls. No RTP, no network, no codecs.
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {

	public static class Buffer {
		public final ByteBuffer data;
		public final boolean binary;

		public Buffer(ByteBuffer data, boolean binary) {
			this.data = data;
			this.binary = binary;
		}
	}

	public static class Init {
	}

	public interface Observer {
		void onBufferedAmountChange(long previousAmount);

		void onStateChange();

		void onMessage(Buffer buffer);
	}

	public enum State {
		CONNECTING, OPEN, CLOSING, CLOSED
	}

	private final String label;
	private volatile State state = State.CONNECTING;
	private Observer observer;
	/** what was sent through it, for the stats */
	long messagesSent;
	long bytesSent;

	DataChannel(String label) {
		this.label = label;
	}

	public String label() {
		return label;
	}

	public void registerObserver(Observer observer) {
		this.observer = observer;
	}

	public void unregisterObserver() {
		observer = null;
	}

	public State state() {
		return state;
	}

	/**
	 * Unlike the engine's channel, nothing reaches a far end; an open channel only adds to its
	 * counts.
	 */
	public synchronized boolean send(Buffer buffer) {
		if (state != State.OPEN) {
			return false;
		}
		messagesSent++;
		bytesSent += buffer.data.remaining();
		return true;
	}

	/** A message from the far end: the engine hands it to the registered observer */
	public void receive(Buffer buffer) {
		Observer o = observer;
		if (o != null && state == State.OPEN) {
			o.onMessage(buffer);
		}
	}

	public void close() {
		setState(State.CLOSED);
	}

	public void dispose() {
		observer = null;
	}

	void setState(State newState) {
		if (state != newState) {
			state = newState;
			Observer o = observer;
			if (o != null) {
				o.onStateChange();
			}
		}
	}
}
