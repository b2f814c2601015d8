// Stand-in for the libsrt binding (org.bytedeco.srt has no published preset): the functions and constants SRTAdaptor
// calls, handed on to Debian's libsrt (libsrt1.5-openssl) through JNA.
package org.bytedeco.srt.global;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.srt.sockaddr;
import org.bytedeco.srt.srt_listen_callback_fn;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;

public class srt {

	public static final int SRT_ERROR = -1;
	/** SRT_SOCKSTATUS */
	public static final int SRTS_BROKEN = 6;
	public static final int SRTS_CLOSED = 8;
	public static final int SRTS_NONEXIST = 9;
	/** MJ_AGAIN * 1000 + MN_RDAVAIL: nothing to read now */
	public static final int SRT_EASYNCRCV = 6002;

	private interface ListenCallback extends Callback {
		int invoke(com.sun.jna.Pointer opaq, int socket, int hsversion, com.sun.jna.Pointer peeraddr, String streamId);
	}

	private interface LibSrt extends Library {
		int srt_startup();
		int srt_cleanup();
		int srt_create_socket();
		int srt_setsockflag(int socket, int option, com.sun.jna.Pointer value, int length);
		int srt_bind(int socket, com.sun.jna.Pointer address, int length);
		int srt_listen(int socket, int backlog);
		int srt_listen_callback(int socket, ListenCallback callback, com.sun.jna.Pointer opaq);
		int srt_accept(int socket, com.sun.jna.Pointer address, int[] length);
		int srt_epoll_create();
		int srt_epoll_add_usock(int epollId, int socket, int[] events);
		int srt_epoll_remove_usock(int epollId, int socket);
		int srt_epoll_wait(int epollId, int[] readSockets, int[] readCount, int[] writeSockets, int[] writeCount, long timeoutMs,
				int[] readSystemSockets, int[] readSystemCount, int[] writeSystemSockets, int[] writeSystemCount);
		int srt_epoll_release(int epollId);
		int srt_getsockstate(int socket);
		int srt_recvmsg(int socket, byte[] buffer, int length);
		int srt_close(int socket);
		int srt_getlasterror(int[] errnoLocation);
		String srt_getlasterror_str();
	}

	private static final LibSrt LIB = Native.load("srt", LibSrt.class);

	/** libsrt keeps the callbacks: they must not be collected while their socket listens */
	private static final Map<Integer, ListenCallback> callbacks = new ConcurrentHashMap<>();

	private srt() {
	}

	private static com.sun.jna.Pointer pointer(Pointer pointer) {
		return pointer == null ? null : new com.sun.jna.Pointer(pointer.address() + pointer.position() * pointer.sizeof());
	}

	private static com.sun.jna.Pointer pointer(sockaddr address) {
		return pointer(address.sa_data().position(0));
	}

	public static int srt_startup() {
		return LIB.srt_startup();
	}

	public static int srt_cleanup() {
		return LIB.srt_cleanup();
	}

	public static int srt_create_socket() {
		return LIB.srt_create_socket();
	}

	public static int srt_setsockflag(int socket, int option, Pointer value, long length) {
		return LIB.srt_setsockflag(socket, option, pointer(value), (int) length);
	}

	public static int srt_bind(int socket, sockaddr address, int length) {
		return LIB.srt_bind(socket, pointer(address), length);
	}

	public static int srt_listen(int socket, int backlog) {
		return LIB.srt_listen(socket, backlog);
	}

	public static int srt_listen_callback(int socket, srt_listen_callback_fn callback, Pointer opaq) {
		ListenCallback listenCallback = (nativeOpaq, newSocket, hsversion, peeraddr, streamId) -> {
			sockaddr peer = new sockaddr();
			// Only the first 16 bytes at peeraddr are copied into a new sockaddr, so the callback
			// gets a copy rather than libsrt's own struct, and a 28-byte IPv6 address arrives cut
			// to 16 bytes.
			byte[] bytes = peeraddr.getByteArray(0, peer.sizeof());
			for (int i = 2; i < bytes.length; i++) {
				peer.sa_data(i - 2, bytes[i]);
			}
			peer.sa_family(bytes[0]);
			return callback.call(opaq, newSocket, hsversion, peer, streamId == null ? null : new BytePointer(streamId));
		};
		callbacks.put(socket, listenCallback);
		return LIB.srt_listen_callback(socket, listenCallback, pointer(opaq));
	}

	public static int srt_accept(int socket, sockaddr address, int[] length) {
		return LIB.srt_accept(socket, pointer(address), length);
	}

	public static int srt_epoll_create() {
		return LIB.srt_epoll_create();
	}

	public static int srt_epoll_add_usock(int epollId, int socket, int[] events) {
		return LIB.srt_epoll_add_usock(epollId, socket, events);
	}

	public static int srt_epoll_remove_usock(int epollId, int socket) {
		return LIB.srt_epoll_remove_usock(epollId, socket);
	}

	public static int srt_epoll_wait(int epollId, int[] readSockets, int[] readCount, int[] writeSockets, int[] writeCount, long timeoutMs,
			int[] readSystemSockets, int[] readSystemCount, int[] writeSystemSockets, int[] writeSystemCount) {
		return LIB.srt_epoll_wait(epollId, readSockets, readCount, writeSockets, writeCount, timeoutMs, readSystemSockets,
				readSystemCount, writeSystemSockets, writeSystemCount);
	}

	public static int srt_epoll_release(int epollId) {
		return LIB.srt_epoll_release(epollId);
	}

	public static int srt_getsockstate(int socket) {
		return LIB.srt_getsockstate(socket);
	}

	public static int srt_recvmsg(int socket, byte[] buffer, int length) {
		return LIB.srt_recvmsg(socket, buffer, length);
	}

	public static int srt_close(int socket) {
		callbacks.remove(socket);
		return LIB.srt_close(socket);
	}

	public static int srt_getlasterror(IntPointer errnoLocation) {
		// The errnoLocation argument is ignored and null is passed on, so the caller's IntPointer
		// never receives the system errno, which libsrt writes there when it is given a pointer;
		// only the SRT error code is returned.
		return LIB.srt_getlasterror(null);
	}

	public static BytePointer srt_getlasterror_str() {
		return new BytePointer(LIB.srt_getlasterror_str());
	}
}
