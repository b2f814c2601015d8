// Stand-in for the libsrt binding's listen callback (org.bytedeco.srt has no published preset): libsrt calls it for
// each caller before the connection is accepted; a negative answer refuses it.
package org.bytedeco.srt;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Pointer;

public abstract class srt_listen_callback_fn {

	public abstract int call(Pointer opaq, int socket, int hsversion, sockaddr peeraddr, BytePointer streamId);
}
