/*
 * MikuApiRequest variant that sets cmd and adds integer sel and dur values.
 */
package com.taldalio.mikucare.services.requests;

public class PlayMusicRequest extends MikuApiRequest {

	/**
	 * These int fields hide the inherited String sel and dur, which stay null.
	 */
	public final int sel;
	public final int dur;

	public PlayMusicRequest(String requestID, String requestcode, String cmd, int sel, int dur) {
		super(requestID, requestcode);
		this.cmd = cmd;
		this.sel = sel;
		this.dur = dur;
	}

}
