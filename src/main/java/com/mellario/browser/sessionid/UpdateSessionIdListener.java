/*
 * Callback through which a request delivers a session id and its lifetime in seconds.
 */
package com.mellario.browser.sessionid;

public interface UpdateSessionIdListener {

	public void destorySessionId();
	
	public void updateSIdAndValidTime(String sid, int time);
}
