/*
 * A ControlEvent carrying a role string for its stream, null until setRole is called.
 */
package io.meltedor.webrtc.datachannel.event;

public class RoleEvent extends ControlEvent {

	private String role;

	public RoleEvent(String streamId) {
		super(streamId);
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}
}
