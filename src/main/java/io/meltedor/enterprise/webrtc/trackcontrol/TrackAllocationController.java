package io.meltedor.enterprise.webrtc.trackcontrol;

import io.meltedor.enterprise.webrtc.SubtrackState;
import io.meltedor.enterprise.webrtc.WebRTCClient;

import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the mapping of streams to a limited number of audio and video tracks.
 * The tracks that represent peers may carry different streams over time. For example, if
 * there are 4 peers, we assign peer1, peer2, peer3, peer4 to peerTrack1,
 * peerTrack2, peerTrack3, peerTrack4. Then peer5 joins, and the three highest
 * volume peers are peer2, peer5 and peer4. We assign peer2, peer3, peer5, peer4
 * to peerTrack1, peerTrack2, peerTrack3, peerTrack4. So peer3 is replaced by
 * peer5 in peerTrack3.
 *
 * When a stream is switched onto a video track, the very first frame sent on that
 * track must be a key frame, so frames are held back until a key frame arrives.
 *
 * Timestamps on a track should not be too discontinuous. So whenever
 * a key frame is to be sent, we set the right offset and
 * subtract the offset from subsequent frames' timestamp. Please find setOffset.
 *
 */

public class TrackAllocationController{

	protected static Logger logger = LoggerFactory.getLogger(TrackAllocationController.class);

	public static final long VIDEO_TRACK_MIN_ALLOC_TIME = 100; // ms
	public static final int SUCCESSIVE_AUDIO_COUNT_FOR_VIDEO_ASSIGNMENT = 5;

	/**
	 * Deque order is creation order. It decides which free track is picked and which tracks
	 * decreaseVideoTrackCountTo drops first, newest first.
	 */
	private final ConcurrentLinkedDeque<AudioTrackAllocation> audioTrackAssignments = new ConcurrentLinkedDeque<>();
	private final ConcurrentLinkedDeque<VideoTrackAllocation> videoTrackAssignments = new ConcurrentLinkedDeque<>();

	private final WebRTCClient webRTCClient;

	public TrackAllocationController(WebRTCClient webRTCClient) {
		this.webRTCClient = webRTCClient;
	}

	public VideoTrackAllocation createNewVideoTrackAssignment(String videoTrackId) {
		VideoTrackAllocation vta = new VideoTrackAllocation(videoTrackId);
		videoTrackAssignments.add(vta);
		return vta;
	}

	public AudioTrackAllocation createNewAudioTrackAssignment(String audioTrackId) {
		AudioTrackAllocation ata = new AudioTrackAllocation(audioTrackId);
		audioTrackAssignments.add(ata);
		return ata;
	}

	/**
	 * Returns the live deque, not a copy.
	 */
	public Deque<AudioTrackAllocation> getAudioTrackAssignments() {
		return audioTrackAssignments;
	}

	public Deque<VideoTrackAllocation> getVideoTrackAssignments() {
		return videoTrackAssignments;
	}

	public VideoTrackAllocation getVideoTrackAssignmentFor(String trackId) {
		for (VideoTrackAllocation videoTrackAllocation : videoTrackAssignments) {
			// trackId must not be null.
			if (trackId.equals(videoTrackAllocation.getAssignedStreamId())) {
				return videoTrackAllocation;
			}
		}
		return null;
	}

	public AudioTrackAllocation getAudioTrackAssignmentFor(String trackId) {
		for (AudioTrackAllocation audioTrackAllocation : audioTrackAssignments) {
			if (trackId.equals(audioTrackAllocation.getAssignedStreamId())) {
				return audioTrackAllocation;
			}
		}
		return null;
	}

	public AudioTrackAllocation getEmptyAudioTrackAssignment() {
		for (AudioTrackAllocation audioTrackAllocation : audioTrackAssignments) {
			// Blank covers null, "" and whitespace-only ids.
			if (StringUtils.isBlank(audioTrackAllocation.getAssignedStreamId())) {
				return audioTrackAllocation;
			}
		}
		return null;
	}

	public VideoTrackAllocation getEmptyVideoTrackAssignment() {
		for (VideoTrackAllocation videoTrackAllocation : videoTrackAssignments) {
			if (StringUtils.isBlank(videoTrackAllocation.getAssignedStreamId())) {
				return videoTrackAllocation;
			}
		}
		return null;
	}

	public VideoTrackAllocation getVTAPreviouslyAssignedFor(String trackId) {
		for (VideoTrackAllocation vta : videoTrackAssignments) {
			if (trackId.equals(vta.getPrevAssignedStreamId())) {
				return vta;
			}
		}

		return null;
	}

	public AudioTrackAllocation tryToAssignAudioTrack(String trackId) {
		for (AudioTrackAllocation ata : audioTrackAssignments) {
			if (ata.getAssignedStreamId().isEmpty()) {
				ata.setAssignedStreamId(trackId);
				return ata;
			}
		}
		return null;
	}


	/**
	 * Try to assign video track to corresponding stream
	 * @param trackId
	 * 		Id of the stream that associated with the selected video track    
	 * @return
	 * 		selected video track assignment
	 */
	public VideoTrackAllocation tryToAssignVideoTrack(String trackId) {
		VideoTrackAllocation selected = null;
		long deltaT = VIDEO_TRACK_MIN_ALLOC_TIME;  // creating min alloc interval
		long now = System.currentTimeMillis();
		boolean emptyTrackSelected = false;

		for (VideoTrackAllocation videoTrackAllocation : videoTrackAssignments) {
			// The stream keeps a track it holds. It also keeps one it held before while the new
			// holder still waits for its key frame. Nothing is reassigned in either case.
			if (trackId.equals(videoTrackAllocation.getAssignedStreamId()) // trackId is already assigned to this video track
					|| (trackId.equals(videoTrackAllocation.getPrevAssignedStreamId()) && !videoTrackAllocation.isKeyFrameSent())) {

				//trackId is already assigned to this video track

				logger.debug("video track label:{} is already assigned to stream:{} selfTrackId:{}", 
						videoTrackAllocation.getLabel(), trackId, webRTCClient.getSelfTrackId());

				videoTrackAllocation.setLastAssignmentRefreshTime(now);
				return videoTrackAllocation;
			}
			else if (StringUtils.isBlank(videoTrackAllocation.getAssignedStreamId())) { //there is an available video track

				logger.debug("empty video track label:{} is selected for stream:{} selfTrackId:{}", 
						videoTrackAllocation.getLabel(), trackId, webRTCClient.getSelfTrackId());

				selected = videoTrackAllocation;
				emptyTrackSelected = true;
			}
			else if (!emptyTrackSelected && !videoTrackAllocation.isReserved()) {
				if(videoTrackAllocation.isKeyFrameSent()) {
					// deltaT starts at VIDEO_TRACK_MIN_ALLOC_TIME and rises to the largest idle
					// time seen. The track refreshed longest ago wins, and only if that was over
					// 100 ms ago. E.g. idle times of 80, 150 and 300 ms pick the 300 ms track.
					if (now - videoTrackAllocation.getLastAssignmentRefreshTime() > deltaT) {
						logger.debug("video track label:{} is selected for stream:{} selfTrackId:{}", 
								videoTrackAllocation.getLabel(), trackId, webRTCClient.getSelfTrackId());

						selected = videoTrackAllocation;
						deltaT = now - videoTrackAllocation.getLastAssignmentRefreshTime(); // finding max deltaT
					}
					else {
						logger.debug("video track label:{} is not selected for stream:{} selfTrackId:{}", 
								videoTrackAllocation.getLabel(), trackId, webRTCClient.getSelfTrackId());
					}
				}

			}

		}

		logger.debug("tryToAssignVideoTrack: selected:{} for stream:{} selfTrackId:{}", 
				selected != null ? selected.getLabel() : null, trackId, webRTCClient.getSelfTrackId());

		if (selected != null) {
			// The old stream moves to prevAssignedStreamId, which is "" for a blank track.
			// Clearing keyFrameSent holds back the new stream's frames until its key frame
			// arrives.
			selected.setPrevAssignedStreamId(selected.getAssignedStreamId());
			selected.setAssignedStreamId(trackId);
			selected.setLastAssignmentRefreshTime(now);
			selected.setKeyFrameSent(false); 
		}
		return selected;
	}

	/**
	 * Assign the video track to corresponding stream
	 *
	 * @param videoTrackId
	 * 		Id of the selected video track
	 * @param assignedStreamId
	 * 		Id of the stream that associated with the selected video track   
	 * @param reserved
	 * 		Reserve the assignment or not
	 * @return
	 * 		If the video track is assigned to a certain stream or not
	 */
	public boolean assignVideoTrackTo(String videoTrackId, String assignedStreamId, boolean reserved) {
		boolean assigned = false;
		for (VideoTrackAllocation vta : videoTrackAssignments) {
			if (vta.getLabel().equals(videoTrackId)) {
				// found video track
				vta.setReserved(reserved);
				vta.setPrevAssignedStreamId(vta.getAssignedStreamId());
				vta.setAssignedStreamId(assignedStreamId);
				vta.setLastAssignmentRefreshTime(System.currentTimeMillis());
				vta.setKeyFrameSent(false);
				assigned = true;
			}
			else if (reserved && assignedStreamId.equals(vta.getAssignedStreamId())) {
				vta.setAssignedStreamId("");//disable the rest of the tracks for this stream
			}
		}
		return assigned;
	}


	/**
	 * Get the video track assigned to the stream
	 * If not found, use the video track previously assigned to the stream
	 * @param trackId
	 * 		Id of the target stream
	 * @param isKeyFrame 
	 * 		Check if the buffer contains key frame or not
	 * @param videoTimeStamp
	 * 		Time stamp of the video frame
	 * @return
	 * 		video track we expect, or null if the frame should not be sent
	 */
	public VideoTrackAllocation getVideoTrack(String trackId, boolean isKeyFrame, long videoTimeStamp) {

		VideoTrackAllocation selected = null;
		VideoTrackAllocation vta = getVideoTrackAssignmentFor(trackId);
		if (vta != null) { 
			// this trackId is the assigned stream
			if (vta.isKeyFrameSent()) {
				// key frame is already sent, just apply the offset
				videoTimeStamp -= vta.getOffset();
				vta.setTs(videoTimeStamp);
				selected = vta;
			}
			else if (isKeyFrame) {
				// A ts of 0 means nothing was sent on this track yet, so the stream's own
				// timestamps pass through unchanged.
				if (vta.getTs() == 0) {
					vta.setOffset(0);
				}
				else {
					// The key frame is placed exactly 10000000 after the last timestamp sent on
					// this track. E.g. last sent 5,000,000 and key frame at 90,000,000 give offset
					// 75,000,000, so the frame goes out at 15,000,000.
					vta.setOffset(videoTimeStamp - vta.getTs() - 10000000);
				}
				// Expected timestamp to avoid a sudden large time interval between two frames
				vta.setKeyFrameSent(true);
				// Clearing the previous stream here ends its hand-over. From now on its frames
				// find no track and are dropped.
				vta.setPrevAssignedStreamId(null);
				videoTimeStamp -= vta.getOffset();
				vta.setTs(videoTimeStamp);

				selected = vta;
				webRTCClient.sendVideoTrackAssignments();
			}
			else {
				// Don't send this frame
				logger.trace("Don't send this frame until sending key frame for stream: {}", trackId);

			}

		}
		else { // check the track previously assigned to this stream
			// The old holder keeps sending on the track until the new holder's key frame is sent,
			// so the track does not go dark during a switch.
			vta = getVTAPreviouslyAssignedFor(trackId);
			if (vta != null) {
				videoTimeStamp -= vta.getOffset();
				vta.setTs(videoTimeStamp);
				selected = vta;
			}
		}
		return selected;
	}

	/**
	 * Get corresponding audio track id for assigned stream
	 * @param trackId
	 * 		Id of the target audio track
	 * @return
	 * 		Id of the audio track that is assigned to the stream, or null
	 */
	public String getAudioTrack(String trackId) {
		// Removes every occurrence of "ARDAMSa", not just a prefix. E.g. "ARDAMSastream1" looks up
		// "stream1" and returns "ARDAMSa" plus the track label.
		String streamId = trackId.replace("ARDAMSa", "");
		for (AudioTrackAllocation at : audioTrackAssignments) {
			if (streamId.equals(at.getAssignedStreamId())) {
				return "ARDAMSa" + at.getLabel();
			}
		}
		return null;
	}

	/**
	 * Update audio level for specific stream only if it is a new record or audio 
	 * level is greater than empty audio level
	 * @param trackId
	 * 		Id of the target audio track
	 * @param level
	 * 		Audio level of the target audio track
	 * @param audioLevelThreshold
	 * 		Level below which the audio is considered above threshold
	 */
	public void updateAudioLevel(String trackId, int level, int audioLevelThreshold) {
		AudioTrackAllocation selected = null;

		logger.debug("update audio level:{} for track:{} selfTrackId:{}", 
				level, trackId, webRTCClient.getSelfTrackId());

		int maxDiff = 0;

		// Smaller level values mean louder audio here, so being above the threshold means the
		// level is below audioLevelThreshold.
		boolean audioLevelIsAboveThreshold = level < audioLevelThreshold; //level is dBov
		for (AudioTrackAllocation audioTrackAllocation : audioTrackAssignments) {

			if (audioTrackAllocation.getAssignedStreamId().equals(trackId)) {
				//trackId is already assigned to this audio track

				if(audioLevelIsAboveThreshold) {
					logger.debug("audio level:{} for track:{} label:{} is already assigned selftrackId:{} ", 
							level, trackId, audioTrackAllocation.getLabel(), webRTCClient.getSelfTrackId());

					audioTrackAllocation.setCurrentLevel(level);
					audioTrackAllocation.setScore(audioTrackAllocation.getScore() + 1);
					// Every 5th loud update in a row since assignment, the stream is offered a
					// video track. The score restarts at 0 on each new assignment.
					if (audioTrackAllocation.getScore() % SUCCESSIVE_AUDIO_COUNT_FOR_VIDEO_ASSIGNMENT == 0) {
						tryToAssignVideoTrack(trackId.replace("ARDAMSa", ""));
						webRTCClient.sendAudioTrackAssignments();
					}
				}
				else {
					logger.debug("audio level:{} is below threshold:{} and clearing the audio assignment for track:{} selfTrackId:{}", 
							level, audioLevelThreshold, trackId, webRTCClient.getSelfTrackId());

					//do not upload/receive audio for this track anymore disable it
					audioTrackAllocation.setAssignedStreamId("");
				}
				// Clearing selected matters when a replacement candidate was already picked
				// earlier in the loop. A stream that already holds a track never takes a second
				// one.
				selected = null;
				break;
			}
			else if (audioLevelIsAboveThreshold){//find a trackId with lowest level and replace with that
				// The difference is most negative for the track whose level is highest relative to
				// the new one. E.g. new level 20 against 30 and 45 picks 45. A track is replaced
				// only if its level is greater.
				if (StringUtils.isNotBlank(audioTrackAllocation.getAssignedStreamId()) && level - audioTrackAllocation.getCurrentLevel() < maxDiff) {
					selected = audioTrackAllocation;
					maxDiff =  level - audioTrackAllocation.getCurrentLevel();
					logger.debug("maxDiff:{} for label:{} trackId:{} selfTrackId:{}", 
							maxDiff, audioTrackAllocation.getLabel(), trackId, webRTCClient.getSelfTrackId());

				}
				else if (StringUtils.isBlank(audioTrackAllocation.getAssignedStreamId())) {
					selected = audioTrackAllocation;
					// This low mark keeps an occupied track from later winning over the blank one.
					maxDiff = -99999;
					logger.debug("empty label:{} for trackId:{} selfTrackId:{}", 
							audioTrackAllocation.getLabel(), trackId, webRTCClient.getSelfTrackId());
				}
			}
		}

		logger.debug("leave update audio level:{} for track:{} selected:{} selfTrackId:{}", 
				level, trackId, selected != null ? selected.getLabel() : null, webRTCClient.getSelfTrackId());

		if (selected != null) {
			selected.setAssignedStreamId(trackId);
			selected.setCurrentLevel(level);
			selected.setScore(0);
			webRTCClient.sendAudioTrackAssignments();
		}
	}

	public void updateVideoTrackAssignments(int offset, int size, Map<String, SubtrackState> mapSubtrackState) {
		// Update videoTrackAssignments for the streams from offset to offset + size
		int i = 0;
		Iterator<VideoTrackAllocation> vtaIterator = videoTrackAssignments.iterator();
		for (Map.Entry<String, SubtrackState> entry : mapSubtrackState.entrySet()) {
			SubtrackState trackState = entry.getValue();
			if (trackState.isVideoEnabled() && webRTCClient.isVideoTrackEnabledFor(entry.getKey())) {
				// i counts only streams with video enabled. E.g. offset 2, size 3 and 4 tracks
				// give streams 2, 3 and 4 the first three tracks, each reserved.
				if (offset <= i && i < offset + Math.min(size, videoTrackAssignments.size())) {
					if (vtaIterator.hasNext()) {
						VideoTrackAllocation vta = vtaIterator.next();
						assignVideoTrackTo(vta.getLabel(), entry.getKey(), true);
					}
				}
				// No need to update videoTrackAssignments for the rest of the streams
				else if (i >= offset + size) break;
				++i;
			}
		}

		webRTCClient.sendVideoTrackAssignments();
	}

	public void fillUnassignedVideoTracks(Map<String, SubtrackState> mapSubtrackState) {
		logger.info("Fill Unassigned Video Tracks for self stream:{}", webRTCClient.getStreamId());
		Iterator<Map.Entry<String, SubtrackState>> entryIterator = mapSubtrackState.entrySet().iterator();
		int assigned = 0;
		// Counts attempts rather than successes. At most as many eligible streams as there are
		// tracks are tried, in map iteration order.
		while (assigned < videoTrackAssignments.size() && entryIterator.hasNext()) {
			Map.Entry<String, SubtrackState> entry = entryIterator.next();
			if (entry.getValue().isVideoEnabled() && webRTCClient.isVideoTrackEnabledFor(entry.getKey())) {

				VideoTrackAllocation videoTrackAllocation = tryToAssignVideoTrack(entry.getKey());
				logger.info("fillUnassignedVideoTracks: assign video track:{} to stream:{}", videoTrackAllocation == null ? "null" : videoTrackAllocation.getLabel(), entry.getKey());
				assigned ++;
			}
		}
		webRTCClient.sendVideoTrackAssignments();
	}

	public void removeVideoTrackAllocation(VideoTrackAllocation vta) {
		videoTrackAssignments.remove(vta);
	}

	public void removeAudioTrackAllocation(AudioTrackAllocation ata) {
		audioTrackAssignments.remove(ata);
	}

	public int getVideoTrackAssigmentSize() {
		return videoTrackAssignments.size();
	}

	public int getAudioTrackAssigmentSize() {
		return audioTrackAssignments.size();
	}

	public List<VideoTrackAllocation> decreaseVideoTrackCountTo(int size) {
		List<VideoTrackAllocation> deleteList = new ArrayList<>();
		int desiredDeletedAssignmentSize = videoTrackAssignments.size() - size;
		Iterator<VideoTrackAllocation> iterator = videoTrackAssignments.descendingIterator();
		// Walks from the newest track and skips reserved ones, so fewer than requested may be
		// removed. A size at or above the current count removes nothing.
		while (iterator.hasNext() && deleteList.size() < desiredDeletedAssignmentSize) {
			VideoTrackAllocation vta = iterator.next();
			if (!vta.isReserved()) {
				deleteList.add(vta);
			}
		}
		videoTrackAssignments.removeAll(deleteList);
		return deleteList;
	}

	public String getAssignedStreamIdForVideoTrack(String trackId) {
		for (VideoTrackAllocation videoTrackAllocation : videoTrackAssignments) {
			if (videoTrackAllocation.getLabel().equals(trackId)) {
				return videoTrackAllocation.getAssignedStreamId();
			}
		}
		return null;
	}

	public String getAssignedStreamIdForAudioTrack(String trackId) {
		for (AudioTrackAllocation audioTrackAllocation : audioTrackAssignments) {
			if (audioTrackAllocation.getLabel().equals(trackId)) {
				return audioTrackAllocation.getAssignedStreamId();
			}
		}
		return null;
	}
}
