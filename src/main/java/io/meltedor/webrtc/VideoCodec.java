/*
 * Video codecs a stream can use, plus NOVIDEO and three image formats.
 */
package io.meltedor.webrtc;

public enum VideoCodec {
	NOVIDEO, H264, VP8, H265, AV1, PNG, JPG, WEBP
}
