package io.meltedor.cluster;

/**
 * The valve that serves, on an edge node, the HTTP live streams (HLS, DASH) of streams published on another node.
 */
public interface IHttpLiveStreamValve {
}
