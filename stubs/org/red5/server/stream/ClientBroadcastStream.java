// Stand-in for the red5 host's broadcast stream of an RTMP publisher (org.red5.server.stream.ClientBroadcastStream).
// The code only passes it on (always null here, as no RTMP ingest is hosted).
package org.red5.server.stream;

public class ClientBroadcastStream {
}
