package io.meltedor.plugin;

import io.meltedor.plugin.api.IFrameListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.global.avutil;

/**
 * Hands the decoded frames of a stream to the plugins' frame listeners before they are queued for encoding.
 * A listener that gives back another frame replaces the frame's content.
 */
public class FrameFeeder {

	private final String streamId;
	/**
	 * A copy-on-write list, so a listener added while frames are handed on does not disturb the
	 * loop.
	 */
	private final List<IFrameListener> listeners = new CopyOnWriteArrayList<>();

	public FrameFeeder(String streamId) {
		this.streamId = streamId;
	}

	public void addListener(IFrameListener listener) {
		listeners.add(listener);
	}

	public boolean hasListener() {
		return !listeners.isEmpty();
	}

	public AVFrame onVideoFrame(AVFrame frame) {
		for (IFrameListener listener : listeners) {
			// Listeners run in order, and each sees the frame as the earlier ones left it.
			replace(frame, listener.onVideoFrame(streamId, frame));
		}
		return frame;
	}

	public AVFrame onAudioFrame(AVFrame frame) {
		for (IFrameListener listener : listeners) {
			replace(frame, listener.onAudioFrame(streamId, frame));
		}
		return frame;
	}

	private static void replace(AVFrame frame, AVFrame result) {
		// Pointer equality compares native addresses, so returning the same frame, or null, keeps
		// it.
		if (result != null && !result.equals(frame)) {
			// The frame's old content is dropped for a new reference to the result's buffers. The
			// result itself stays with the listener.
			avutil.av_frame_unref(frame);
			avutil.av_frame_ref(frame, result);
		}
	}
}
