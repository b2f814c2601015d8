/*
 * Mutable holder of one video track's assignment state, read and written only through plain
 * getters and setters with no checks or locking.
 */
package io.meltedor.enterprise.webrtc.trackcontrol;

public class VideoTrackAllocation {
    private String label;
    private String assignedStreamId;
    private long lastAssignmentRefreshTime;
    /**
     * Starts at 0; offset and lastAssignmentRefreshTime also default to 0, and reserved defaults
     * to false.
     */
    private long ts = 0;
    private long offset;
    private boolean reserved;
    private boolean keyFrameSent = false;
    /**
     * Has no initializer, so it stays null until a setter is called, unlike assignedStreamId.
     */
    private String prevAssignedStreamId;

    
    
    public VideoTrackAllocation(String label) {
    	// Starts as an empty string rather than null, so a new track counts as unassigned under a
    	// blank or empty check, and calling equals or isEmpty on it cannot throw.
    	this.assignedStreamId = "";    	
        this.label = label;
    }
    
    
	public String getLabel() {
		return label;
	}
	
	public void setLabel(String trackLabel) {
		this.label = trackLabel;
	}
	
	public String getAssignedStreamId() {
		return assignedStreamId;
	}
	
	public void setAssignedStreamId(String trackId) {
		this.assignedStreamId = trackId;
	}
	
	public long getLastAssignmentRefreshTime() {
		return lastAssignmentRefreshTime;
	}
	
	public void setLastAssignmentRefreshTime(long lastAssignment) {
		this.lastAssignmentRefreshTime = lastAssignment;
	}
	
	public long getTs() {
		return ts;
	}
	
	public void setTs(long ts) {
		this.ts = ts;
	}
	
	public long getOffset() {
		return offset;
	}
	
	public void setOffset(long offset) {
		this.offset = offset;
	}
	
	public boolean isReserved() {
		return reserved;
	}
	
	public void setReserved(boolean reserved) {
		this.reserved = reserved;
	}
	
	public boolean isKeyFrameSent() {
		return keyFrameSent;
	}


	public void setKeyFrameSent(boolean keyFrameSent) {
		this.keyFrameSent = keyFrameSent;
	}


	public String getPrevAssignedStreamId() {
		return prevAssignedStreamId;
	}


	public void setPrevAssignedStreamId(String prevAssignedStreamId) {
		this.prevAssignedStreamId = prevAssignedStreamId;
	}
	
	
    
}
