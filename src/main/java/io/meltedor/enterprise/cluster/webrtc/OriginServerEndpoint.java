/*
 * Runs a Vert.x TCP server that edge nodes connect to, and attaches each connection to the
 * OriginServer it asks for. Every OriginServer adds itself through addOriginServer on construction
 * and removes itself on stop. Each incoming packet is deserialized through a class filter. Only
 * registration messages are acted on: each is matched against the stream metadata and app name of
 * every known origin server and checked against that server's JWT key. The first match that passes
 * gets the socket through register().
 */
package io.meltedor.enterprise.cluster.webrtc;

import io.meltedor.datastore.db.types.StreamInfo;
import io.meltedor.enterprise.webrtc.datachannel.DataChannelRouter;
import io.meltedor.filter.JWTFilter;
import io.vertx.core.Vertx;
import io.vertx.core.net.NetServer;
import io.vertx.core.net.NetServerOptions;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.lang3.SerializationException;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This endpoint serves data the edge server as an origin
 *
 */
public class OriginServerEndpoint {
	private static Logger logger = LoggerFactory.getLogger(OriginServerEndpoint.class);
	
	/**
	 * Allows only classes in this package, VideoCodec and java.lang, and rejects the rest, so the
	 * packet classes read here must live in those places.
	 */
	private static final ObjectInputFilter CLUSTER_PACKET_FILTER = ObjectInputFilter.Config.createFilter(
			"io.meltedor.enterprise.cluster.webrtc.*;io.meltedor.webrtc.VideoCodec;java.lang.*;!*");
	
	private Vertx vertx;
	
	NetServer server;
	
	private DataChannelRouter dataChannelRouter;

	private boolean listening = false;

	/**
	 * Shared with every OriginServer that adds or removes itself, and read on each registration,
	 * hence a concurrent queue.
	 */
	private Queue<OriginServer> originServers = new ConcurrentLinkedQueue<>();

	/**
	 * Overwritten by the constructor and setPort; it only takes effect when start() calls listen.
	 */
	private int port = 5000;
	
	public OriginServerEndpoint(Vertx vertx, int port) {
		this.vertx = vertx;
		this.port = port;
	}
	
	public void start() {
		
		// No-delay sends small packets without batching, and the large receive buffer takes bursts
		// of media data.
		NetServerOptions options = new NetServerOptions().setTcpNoDelay(true).setReceiveBufferSize(300000);
		this.server = vertx.createNetServer(options);
		
		this.server.connectHandler(socket -> {

			logger.info("New connection from {}", socket.remoteAddress());

			// A data-channel registration later replaces this handler through register(), while
			// video and audio sockets keep it, so extra packets on them are read and ignored.
			socket.handler(new ClusterPacketHandler(packet -> {
				Object receivedPacket = deserializePacket(packet);
				
				if (receivedPacket instanceof RegistrationMessagePacket regMsg) {
					boolean found = false;
					for (OriginServer os : originServers) {
						StreamInfo si = os.getStreamInfo();
						// An edge must match the stream id, codec, height, both bitrates and app
						// name. A mismatch on any of them, such as another height, skips that
						// server.
						if (regMsg.streamId.equals(si.getStreamId())
								&& regMsg.codec == si.getVideoCodec()
								&& regMsg.height == si.getVideoHeight()
								&& regMsg.videoBitrate == si.getVideoBitrate()
								&& regMsg.audioBitrate == si.getAudioBitrate()
								&& regMsg.appName.equals(os.getAppName())
						) {

							if (JWTFilter.isJWTTokenValid(os.getJwtSecretKey(), regMsg.jwtToken)) {
								os.register(regMsg.dataType, socket);
								found = true;
								break;
							}
							else {
								logger.warn("JWT Token is not valid to access the stream in origin for streamId:{} codec:{} height:{} appName:{}",
																			si.getStreamId(), si.getVideoCodec(), si.getVideoHeight(), regMsg.appName);
							}
						}
					}
					if (!found) {
						logger.warn("Origin server cannot find the match for streamId:{} codec:{} height:{} appName:{}", regMsg.streamId, regMsg.codec, regMsg.height, regMsg.appName);
					}
					return;
				}
			}));

		});

		// listening becomes true only in the async success callback, so isListening() can be false
		// right after start() returns.
		this.server.listen(port, res -> {
			if (res.succeeded()) {
	          logger.info("Setting stream cluster origin video port {}", server.actualPort());
	          listening = true;
	        }
	        else {
			  logger.error("OriginServerEndpoint is not created for port:{} Stream probably will not started on edge. Cause is {} trace:{}", port,
					  res.cause().getMessage(), ExceptionUtils.getStackTrace(res.cause()));
	        }
		});
	}

	@SuppressWarnings("unchecked")
	private static <T> T deserializePacket(byte[] data) {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
			in.setObjectInputFilter(CLUSTER_PACKET_FILTER);
			return (T) in.readObject();
		} catch (ClassNotFoundException | IOException e) {
			throw new SerializationException(e);
		}
	}

	/**
	 * server is set to null at once, but listening stays true until the async close callback runs,
	 * whatever the close result.
	 */
	public void stop() {
		logger.info("Stoping Origin Server");

		if (server != null) {
			this.server.close(res -> listening = false);
			this.server = null;
		}

		logger.info("Origin server is stopped");
	}

	public DataChannelRouter getDataChannelRouter() {
		return dataChannelRouter;
	}

	public void setDataChannelRouter(DataChannelRouter dataChannelRouter) {
		this.dataChannelRouter = dataChannelRouter;
	}

	public NetServer getServer() {
		return server;
	}

	public void setServer(NetServer server) {
		this.server = server;
	}

	public boolean isListening() {
		return listening;
	}

	public void addOriginServer(OriginServer originServer) {
		this.originServers.add(originServer);
	}

	public void removeOriginServer(OriginServer originServer) {
		this.originServers.remove(originServer);
	}

	public Queue<OriginServer> getOriginServers() {
		return originServers;
	}

	public void setPort(int port) {
		this.port = port;
	}
}
