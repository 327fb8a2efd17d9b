/*
 * Carries the block to refresh, the handler that receives query results, the block id and the
 * position from the manager's public calls to its database and network threads as msg.obj, where
 * the handlers read them back through the getters.
 */
package com.mellario.browser.advertisement;

import android.os.Handler;

public class AdvertisementMessage {
	
	private AdvertisementBlock block;
	private Handler handler;
	private int blockid;
	private int position;
	
	public AdvertisementMessage(AdvertisementBlock block,Handler handler, int blockid, int position){
		this.block = block;
		this.handler = handler;
		this.blockid = blockid;
		this.position = position;
	}

	public AdvertisementBlock getBlock() {
		return block;
	}

	public void setBlock(AdvertisementBlock block) {
		this.block = block;
	}

	public Handler getHandler() {
		return handler;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public int getBlockid() {
		return blockid;
	}

	public void setBlockid(int blockid) {
		this.blockid = blockid;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}
	
}
