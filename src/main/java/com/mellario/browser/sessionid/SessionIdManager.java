/*
 * Caches a session id together with its validity window. getSessionId returns the cached id while
 * the current time lies inside the window. Otherwise it runs a blocking SessionIdRequest, which
 * calls updateSIdAndValidTime on this manager before sendRequest returns, so the fresh id comes
 * back from the same call. A ReentrantLock lets only one caller check or refresh at a time.
 */
package com.mellario.browser.sessionid;

import android.content.Context;

import com.mellario.browser.utils.ApplicationUtils;

import java.util.concurrent.locks.ReentrantLock;

public class SessionIdManager implements UpdateSessionIdListener{

	private static SessionIdManager mInstance = null;
	private Context mContext = null;
	private String mSessionId = null;
	private long mEffectTimeStart = -1;
	private long mEffectTimeEnd = -1;
	
	private final ReentrantLock lock = new ReentrantLock();
	
	public SessionIdManager(Context context){
		mContext = context;
	}
	
	/**
	 * Lazy singleton. The first context passed is kept and later ones are ignored.
	 */
	public static synchronized SessionIdManager createInstance(Context context){
		if(mInstance == null){
			mInstance = new SessionIdManager(context);
		}
		return mInstance;

	}
	
	public static synchronized SessionIdManager getInstance(){
		if(mInstance == null){
			// Without an earlier createInstance call, the instance is built with
			// ApplicationUtils.Context.
			mInstance = new SessionIdManager(ApplicationUtils.Context);
		}
		return mInstance;
	}
	
	public static void destroy(){
		if(mInstance != null){
			mInstance.destroyLocal();
			mInstance = null;
		}
	}
	public void destroyLocal(){
		
	}
	
	// Returns the cached session id while it is valid, otherwise requests a new one
	public String getSessionId(){
		lock.lock();
		
		try{
			long currenttime = System.currentTimeMillis();
			// The bounds are strict. updateSIdAndValidTime sets the start 1 ms before now, so a
			// fresh id already passes the check.
			if(mSessionId != null && currenttime>mEffectTimeStart && currenttime<mEffectTimeEnd){
				return mSessionId;
			}else{
				mSessionId = null;
				SessionIdRequest request = new SessionIdRequest(mContext, this);
				request.sendRequest();
				// Returns null when the request failed and the callback was never made.
				return mSessionId;
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			lock.unlock();
		}
		
		return null;
	}

	@Override
	public void destorySessionId() {
		mSessionId = null;
		
	}

	@Override
	public void updateSIdAndValidTime(String sid, int time) {
		mSessionId = sid;
		mEffectTimeStart = System.currentTimeMillis()-1;
		// The time is in seconds. For example, 600 puts the end 600000 ms after the start, and the
		// 1000L multiplier keeps large values from overflowing int.
		mEffectTimeEnd = mEffectTimeStart + time*1000L;
	}
	
}
