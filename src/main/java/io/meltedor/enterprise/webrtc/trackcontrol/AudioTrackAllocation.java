package io.meltedor.enterprise.webrtc.trackcontrol;

/**
 * An audio track of a player, assigned to the subtrack whose audio level is among the loudest
 */
public class AudioTrackAllocation extends VideoTrackAllocation {

	private int currentLevel;
	/** successive audio level updates while assigned */
	private int score;

	/**
	 * The label goes to the video allocation this one extends. The level and the score start at 0.
	 */
	public AudioTrackAllocation(String label) {
		super(label);
	}

	public int getCurrentLevel() {
		return currentLevel;
	}

	public void setCurrentLevel(int currentLevel) {
		this.currentLevel = currentLevel;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}
}
