package io.meltedor.enterprise.adaptive;

/**
 * Implemented by callers that must wait until the encoder exists.
 */
public interface IEncoderListener {
	
	/*
	 * Notify when the encoder reference is created.
	 */
	public void encoderIsReady();

}
