/*
 * Splits a TCP byte stream into packets and writes packets in the same framing. The parser
 * alternates between reading a 4-byte big-endian length and reading that many bytes, which go to
 * the listener as one array.
 */
package io.meltedor.enterprise.cluster.webrtc;

import io.vertx.core.Handler;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.net.NetSocket;
import io.vertx.core.parsetools.RecordParser;

/**
 * Frames the packets between origin and edge on a TCP socket: a 4-byte length, then the packet.
 */
public class ClusterPacketHandler implements Handler<Buffer> {

	public interface IPacketReceiveListener {
		void packetReceived(byte[] packet);
	}

	private final RecordParser parser = RecordParser.newFixed(4);

	/**
	 * True while the next record is a length, false while it is a packet body.
	 */
	private boolean readingLength = true;

	public ClusterPacketHandler(IPacketReceiveListener listener) {
		parser.handler(buffer -> {
			if (readingLength) {
				readingLength = false;
				// The next record is exactly the packet that this length announces.
				parser.fixedSizeMode(buffer.getInt(0));
			}
			else {
				readingLength = true;
				parser.fixedSizeMode(4);
				listener.packetReceived(buffer.getBytes());
			}
		});
	}

	@Override
	public void handle(Buffer buffer) {
		parser.handle(buffer);
	}

	public static void sendPacket(byte[] packet, NetSocket socket) {
		// A 10-byte packet goes out as 14 bytes: the int 10, then the packet.
		socket.write(Buffer.buffer(4 + packet.length).appendInt(packet.length).appendBytes(packet));
	}
}
