// Stand-in for the native WebRTC engine's audio device module (org.webrtc.audio): only the members the code calls.
package org.webrtc.audio;

public interface AudioDeviceModule {

	void release();
}
