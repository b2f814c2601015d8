// Stand-in for the native WebRTC engine (org.webrtc): only the members the code calls. No RTP, no network, no codecs.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/** An I420 picture as the engine's decoder gives it */
public class WrappedNativeI420Buffer implements VideoFrame.Buffer {

	private final int width;
	private final int height;
	private final ByteBuffer dataY;
	private final int strideY;
	private final ByteBuffer dataU;
	private final int strideU;
	private final ByteBuffer dataV;
	private final int strideV;
	private final AtomicInteger refCount = new AtomicInteger(1);

	public WrappedNativeI420Buffer(int width, int height, ByteBuffer dataY, int strideY, ByteBuffer dataU, int strideU,
			ByteBuffer dataV, int strideV) {
		this.width = width;
		this.height = height;
		this.dataY = dataY;
		this.strideY = strideY;
		this.dataU = dataU;
		this.strideU = strideU;
		this.dataV = dataV;
		this.strideV = strideV;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public ByteBuffer getDataY() {
		return dataY.slice();
	}

	public ByteBuffer getDataU() {
		return dataU.slice();
	}

	public ByteBuffer getDataV() {
		return dataV.slice();
	}

	public int getStrideY() {
		return strideY;
	}

	public int getStrideU() {
		return strideU;
	}

	public int getStrideV() {
		return strideV;
	}

	public void retain() {
		refCount.incrementAndGet();
	}

	public void release() {
		// Nothing is freed at zero, unlike the engine, which releases the native buffer.
		refCount.decrementAndGet();
	}
}
