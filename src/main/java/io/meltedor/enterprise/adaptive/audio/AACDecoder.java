/*
 * Sets up an audio decoder for one stream by storing its stream id and a logger for this class.
 */
package io.meltedor.enterprise.adaptive.audio;

import io.meltedor.enterprise.adaptive.base.AudioDecoder;

import org.slf4j.LoggerFactory;

public class AACDecoder extends AudioDecoder {

	public AACDecoder(String streamId) {
		this.streamId = streamId;
		logger = LoggerFactory.getLogger(AACDecoder.class);
	}
}
