package com.ibm.collaboration.realtime.appshare.p2p.protocol;

/**
 * A viewer's keyboard event, as a peer-to-peer viewer sends it: the key code, the key direction
 * and the modifiers, each a 4-byte big-endian int.
 */
public class ViewerEvent {
	private final int keyCode;
	private final int keyDirection;
	private final int modifiers;

	public ViewerEvent(int keyCode, int keyDirection, int modifiers) {
		this.keyCode = keyCode;
		this.keyDirection = keyDirection;
		this.modifiers = modifiers;
	}

	public int getKeyCode() {
		return keyCode;
	}

	public int getKeyDirection() {
		return keyDirection;
	}

	public int getModifiers() {
		return modifiers;
	}
}
