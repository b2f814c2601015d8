/*
 * Encoder adaptor for a ClientBroadcastStream whose endpoint and recording requests go to
 * per-codec, per-resolution stream adaptors. Endpoint start and stop wrap the boolean from the
 * inherited stream-adaptor methods in a Result. Recording dispatches on the record type. The MP4
 * path finds the H.264 stream adaptor for the resolution and takes its video and AAC encoders. It
 * checks that every enabled track has an encoder, then creates an Mp4Muxer and registers it with
 * those encoders. Every failure along the way is logged and yields null.
 */
package io.meltedor.enterprise.adaptive;

import io.meltedor.RecordType;
import io.meltedor.enterprise.adaptive.base.AudioEncoder;
import io.meltedor.enterprise.adaptive.base.VideoEncoder;
import io.meltedor.muxer.Mp4Muxer;
import io.meltedor.muxer.RecordMuxer;
import io.meltedor.rest.model.Result;
import io.meltedor.webrtc.VideoCodec;

import org.red5.server.stream.ClientBroadcastStream;

public class DecodedStreamsEncoderAdaptor extends EncoderAdaptor {

	public DecodedStreamsEncoderAdaptor(ClientBroadcastStream clientBroadcastStream) {
		super(clientBroadcastStream);
	}

	@Override
	public Result startEndpointStreaming(String endpointUrl, int resolution) {
		return new Result(startEndpointStreamingInStreamAdaptor(endpointUrl, resolution));
	}

	@Override
	public Result stopEndpointStreaming(String endpointUrl, int resolution) {
		return new Result(stopEndpointStreamingInStreamAdaptor(endpointUrl, resolution));
	}
	
	@Override
	public RecordMuxer startRecording(RecordType recordType, int resolution) {
		// Stays null for any record type other than MP4 or WEBM.
		RecordMuxer recordMuxer = null;
		if (recordType == RecordType.MP4) {
			recordMuxer = startMp4Recording(resolution);
		}
		else if (recordType == RecordType.WEBM) {
			recordMuxer = startWebMRecording(resolution);
		}
		return recordMuxer;
	}
	
	public RecordMuxer startMp4Recording(final int resolution) {
		// find mp4 stream adaptor ( encoder generated )
		StreamAdaptor streamAdaptor = getStreamAdaptor(VideoCodec.H264, resolution);
		RecordMuxer recordMuxer = null;
		if (streamAdaptor != null) {
			VideoEncoder h264Encoder = findH264VideoEncoder(streamAdaptor);
			
			logger.info("Recording video codec is = {} for streamId:{}", h264Encoder, streamId);
			
			AudioEncoder aacEncoder = findAACEncoder(streamAdaptor);
			
			// A disabled track may lack an encoder. For example, with enableAudio false and no AAC
			// encoder, recording still proceeds with video only.
			if ( (enableVideo && h264Encoder == null) ||
					(enableAudio && aacEncoder == null) ) {
				logger.warn("There is no ( h264 or h265 ) and aac encoder for recording mp4 for stream:{}", streamId);
			}
			else {
				Mp4Muxer mp4Muxer = createMp4Muxer();
				
				// The muxer is returned only when preparation succeeds; otherwise the caller gets
				// null.
				boolean result = prepareRecordAndAddRecordMuxer(h264Encoder, aacEncoder, mp4Muxer);
				if (result) {
					logger.info("Start mp4 recording for stream: {}", streamId);
					recordMuxer = mp4Muxer;
				}
				else {
					logger.info("Mp4 muxer prepareIO returns false for stream:{}", streamId);
				}
			}
			
		}
		else {
			logger.warn("There is no stream adaptor for mp4 recording for stream:{}", streamId);
		}
		
		return recordMuxer;
	}

}
