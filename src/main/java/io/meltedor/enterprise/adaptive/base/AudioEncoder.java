/*
 * Resamples each raw audio frame to the sample rate, channel layout and sample format of the codec
 * context a subclass opened, buffers the converted samples in a FIFO, and passes them to the
 * subclass's encode in chunks of the codec's frame_size, each stamped with a running pts.
 * writeFrame drives resample and then encodeFromFifo; a null frame drains the leftover samples as
 * one shorter frame and then flushes with encode(null). The resampler, FIFO and pts counter are
 * state shared across calls, and encodeFromFifo relies on the subclass having set outputFrame,
 * samplesOut and samplesOutPtr; writeTrailer frees all of it.
 */
package io.meltedor.enterprise.adaptive.base;

import io.meltedor.muxer.Muxer;

import java.nio.ByteBuffer;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avutil.AVAudioFifo;
import org.bytedeco.ffmpeg.avutil.AVChannelLayout;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.ffmpeg.global.swresample;
import org.bytedeco.ffmpeg.swresample.SwrContext;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.PointerPointer;

/**
 * Audio encoder base: resamples each input frame with swresample to the rate, channel layout and sample format of
 * the codec context the subclass opened, cuts the samples into frames of the codec's frame_size and has the
 * subclass encode them.
 */
public abstract class AudioEncoder extends Encoder {

	protected AVCodec audioCodec;
	protected AVCodecContext audioCodecContext;
	/** the frame of frame_size samples given to the encoder; its planes are samplesOut */
	protected AVFrame outputFrame;
	protected BytePointer[] samplesOut;
	protected Pointer[] samplesIn;
	protected PointerPointer samplesInPtr;
	protected PointerPointer samplesOutPtr;

	private SwrContext swrContext;
	private AVChannelLayout inputLayout = new AVChannelLayout();
	/**
	 * Together with inputSampleRate and inputLayout, this remembers the last input format, so the
	 * resampler is rebuilt only when the input changes.
	 */
	private int inputFormat = -1;
	private int inputSampleRate;
	private AVFrame resampledFrame;
	private AVAudioFifo fifo;
	/**
	 * The pts of the next output frame in the codec time base. It stays NOPTS until the first
	 * frame sets it through firstPts.
	 */
	private long nextPts = avutil.AV_NOPTS_VALUE;

	protected AudioEncoder(int bitrate, String streamId) {
		super(bitrate, streamId);
	}

	protected abstract void prepareCodecLocal(int sampleRate, AVChannelLayout channelLayout, int streamIndex)
			throws Exception;

	/** Encodes one frame of the codec's format; a null frame flushes */
	public abstract boolean encode(AVFrame frame, int streamIndex, long timestampMs) throws Exception;

	public void prepareCodec(int sampleRate, AVChannelLayout channelLayout, int streamIndex) throws Exception {
		prepareCodecLocal(sampleRate, channelLayout, streamIndex);
	}

	@Override
	public boolean writeFrame(AVFrame frame, int streamIndex, long captureTimeMs) throws Exception {
		// A stopped encoder drops the frame and reports that nothing was written.
		if (!running.get()) {
			return false;
		}
		// Without a codec context, frames skip resampling and the FIFO entirely.
		if (audioCodecContext == null) {
			// forwarders have no codec
			return encode(frame, streamIndex, captureTimeMs);
		}
		if (frame == null) {
			boolean written = false;
			// The fifo is still null if no frame has arrived since the codec was prepared.
			if (fifo != null && avutil.av_audio_fifo_size(fifo) > 0) {
				// the last, shorter frame
				written = encodeFromFifo(avutil.av_audio_fifo_size(fifo), streamIndex, captureTimeMs);
			}
			return encode(null, streamIndex, captureTimeMs) || written;
		}
		resample(frame);
		// A frame_size of 0 means the codec takes frames of any length, so everything buffered
		// goes out as one frame. With frame_size 1024 and 2500 samples buffered, the loop encodes
		// two frames and keeps 452 samples for the next call.
		int frameSize = audioCodecContext.frame_size() > 0 ? audioCodecContext.frame_size()
				: avutil.av_audio_fifo_size(fifo);
		boolean written = false;
		while (frameSize > 0 && avutil.av_audio_fifo_size(fifo) >= frameSize) {
			written |= encodeFromFifo(frameSize, streamIndex, captureTimeMs);
		}
		return written;
	}

	private void resample(AVFrame frame) throws Exception {
		if (swrContext == null || frame.format() != inputFormat || frame.sample_rate() != inputSampleRate
				|| avutil.av_channel_layout_compare(frame.ch_layout(), inputLayout) != 0) {
			if (swrContext != null) {
				swresample.swr_free(swrContext);
			}
			swrContext = new SwrContext(null);
			int ret = swresample.swr_alloc_set_opts2(swrContext, audioCodecContext.ch_layout(),
					audioCodecContext.sample_fmt(), audioCodecContext.sample_rate(), frame.ch_layout(), frame.format(),
					frame.sample_rate(), 0, null);
			if (ret < 0 || (ret = swresample.swr_init(swrContext)) < 0) {
				throw new IllegalStateException("Cannot resample audio for stream " + streamId + ": " + getErrorDefinition(ret));
			}
			inputFormat = frame.format();
			inputSampleRate = frame.sample_rate();
			avutil.av_channel_layout_copy(inputLayout, frame.ch_layout());
			// The FIFO and resampledFrame are allocated only once, on the first setup. Its
			// capacity is at least 1, and av_audio_fifo_write grows it as needed.
			if (fifo == null) {
				fifo = avutil.av_audio_fifo_alloc(audioCodecContext.sample_fmt(),
						audioCodecContext.ch_layout().nb_channels(), Math.max(audioCodecContext.frame_size(), 1));
				resampledFrame = avutil.av_frame_alloc();
			}
		}
		// Only the first frame's pts is used. Later pts come from counting samples, so gaps in the
		// input timestamps do not appear in the output.
		if (nextPts == avutil.AV_NOPTS_VALUE) {
			nextPts = firstPts(frame);
		}
		// Unref also clears format, rate and layout, so these are set again afterwards;
		// swr_convert_frame then allocates buffers matching them.
		avutil.av_frame_unref(resampledFrame);
		resampledFrame.format(audioCodecContext.sample_fmt());
		resampledFrame.sample_rate(audioCodecContext.sample_rate());
		avutil.av_channel_layout_copy(resampledFrame.ch_layout(), audioCodecContext.ch_layout());
		int ret = swresample.swr_convert_frame(swrContext, resampledFrame, frame);
		if (ret < 0) {
			throw new IllegalStateException("Cannot resample audio for stream " + streamId + ": " + getErrorDefinition(ret));
		}
		avutil.av_audio_fifo_write(fifo, resampledFrame.extended_data(), resampledFrame.nb_samples());
	}

	/** pts of the first frame in the encoder's time base (the frame's time base, else 1/its sample rate) */
	private long firstPts(AVFrame frame) {
		// A first frame without a pts starts the output at 0.
		if (frame.pts() == avutil.AV_NOPTS_VALUE) {
			return 0;
		}
		// If no time base is set, 1/sample_rate is used. For example, pts 48000 at 48000 Hz,
		// rescaled to a 1/1000 codec time base, gives 1000.
		AVRational frameTimebase = frame.time_base().num() > 0 ? frame.time_base()
				: avutil.av_make_q(1, frame.sample_rate());
		return avutil.av_rescale_q(frame.pts(), frameTimebase, audioCodecContext.time_base());
	}

	private boolean encodeFromFifo(int sampleCount, int streamIndex, long captureTimeMs) throws Exception {
		// samplesOutPtr is refilled with the plane buffers before every read, because
		// av_audio_fifo_read writes into the planes it points to.
		for (int i = 0; i < samplesOut.length; i++) {
			samplesOutPtr.put(i, samplesOut[i]);
		}
		avutil.av_audio_fifo_read(fifo, samplesOutPtr, sampleCount);

		outputFrame.nb_samples(sampleCount);
		outputFrame.format(audioCodecContext.sample_fmt());
		outputFrame.sample_rate(audioCodecContext.sample_rate());
		avutil.av_channel_layout_copy(outputFrame.ch_layout(), audioCodecContext.ch_layout());
		for (int i = 0; i < samplesOut.length; i++) {
			outputFrame.data(i, samplesOut[i]);
		}
		outputFrame.linesize(0, (int) samplesOut[0].capacity());
		outputFrame.pts(nextPts);
		// av_rescale_q rounds to the nearest value: 1024 samples at 44100 Hz add 1024 in a 1/44100
		// time base, or 23 in a 1/1000 time base.
		nextPts += avutil.av_rescale_q(sampleCount, avutil.av_make_q(1, audioCodecContext.sample_rate()),
				audioCodecContext.time_base());
		return encode(outputFrame, streamIndex, captureTimeMs);
	}

	public AVRational getTimebase() {
		return audioCodecContext.time_base();
	}

	@Override
	public String getCodecName() {
		return audioCodec != null ? audioCodec.name().getString() : null;
	}

	@Override
	protected AVCodecContext encoderContext() {
		return audioCodecContext;
	}

	@Override
	public void writeTrailer() {
		super.writeTrailer();
		if (swrContext != null) {
			swresample.swr_free(swrContext);
			swrContext = null;
		}
		if (fifo != null) {
			avutil.av_audio_fifo_free(fifo);
			fifo = null;
			// resampledFrame is allocated together with the fifo, so it is freed only here.
			avutil.av_frame_free(resampledFrame);
		}
		if (outputFrame != null) {
			// its planes are samplesOut, freed below
			for (int i = 0; i < samplesOut.length; i++) {
				outputFrame.data(i, null);
			}
			avutil.av_frame_free(outputFrame);
			outputFrame = null;
			for (BytePointer samples : samplesOut) {
				avutil.av_free(samples);
			}
		}
		if (audioCodecContext != null) {
			avcodec.avcodec_free_context(audioCodecContext);
			audioCodecContext = null;
		}
		if (avpacket != null) {
			avpacket.close();
			avpacket = null;
		}
	}

	/** Hands an already encoded audio frame (timestamp in the stream's time base) to the muxers */
	public void writeAudioBuffer(ByteBuffer audioFrame, int streamIndex, long timestamp) {
		// Holding the lock keeps this iteration over muxerList consistent with the other writers
		// that use the same lock.
		synchronized (lock) {
			for (Muxer muxer : muxerList) {
				muxer.writeAudioBuffer(audioFrame, streamIndex, timestamp);
			}
		}
	}
}
