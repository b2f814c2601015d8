// Stand-in for the native WebRTC engine's audio device module (org.webrtc.audio): only the members the code calls.
package org.webrtc.audio;

/** The module's playout side: a publisher's audio is played out to nobody here */
public class WebRtcAudioTrack {
}
