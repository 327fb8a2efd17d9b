/*
 * Builds one advertisement slot for a block id and position. The slot is a FrameLayout holding
 * either an image ad view or a text ad view, plus an optional close button. The constructor asks
 * AdvertisementManager for stored records and starts a Timer that periodically asks it to refresh
 * from the server. Both calls receive this block and its Handler, and results arrive as
 * BLOCK_HANDLER_CREAT_VIEW messages whose arg1 picks the view kind. The owner calls pause, resume
 * and destory in step with its own life cycle, and destory also cancels the timer.
 */
package com.mellario.browser.advertisement;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mellario.browser.R;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AdvertisementBlock implements View.OnClickListener {

	private Context mContext = null; 
	private AdvertisementLoadurlListener mListener = null;
	private FrameLayout mLly = null;
	private AdvertisementImageView mAdvertisementImageView = null;
	private AdvertisementTextView mAdvertisementTextView = null;
	private Timer mTimer = null;
	private int mAdid;
	private int mBlockid;
	private int mPosition;
	private ImageView mDelete = null;
	private boolean mShowDeleteButton = false;
	private boolean mShowBackground = false;
	/**
	 * Cleared by the close button. Once it is false, every later view message is ignored, so the
	 * slot stays empty.
	 */
	private boolean mShowBlock = true;
	
	/**
	 * CREAT_VIEW is used as Message.what. The other three are passed in arg1 to say which view to
	 * build, or NO_VIEW to empty the slot.
	 */
	public static final int BLOCK_HANDLER_CREAT_VIEW = 1;
	public static final int BLOCK_HANDLER_TEXT_VIEW = 2;
	public static final int BLOCK_HANDLER_IMAGE_VIEW = 3;
	public static final int BLOCK_HANDLER_NO_VIEW = 4;
	
	/**
	 * Created without an explicit Looper, so it is bound to the thread that constructs the block,
	 * and that thread must have one. View changes that arrive through it run on that thread.
	 */
	private Handler mAdvertisementViewHandler = new Handler() {
		public void handleMessage (Message msg) {
			super.handleMessage(msg);
			switch( msg.what ) {
				case BLOCK_HANDLER_CREAT_VIEW :
					if (mShowBlock) {
						// Both kinds need a non-null obj. A null list with the image or text kind
						// leaves the current view in place.
						if (msg.arg1 == BLOCK_HANDLER_IMAGE_VIEW && msg.obj != null) {
							@SuppressWarnings("unchecked")
							List<AdvertisementImageRecord> listImageRecord = (List<AdvertisementImageRecord>)msg.obj;
							createAdvertisementImageView(listImageRecord);
						}
						if (msg.arg1 == BLOCK_HANDLER_TEXT_VIEW && msg.obj != null) {
							@SuppressWarnings("unchecked")
							List<AdvertisementTextRecord> listTextRecord = (List<AdvertisementTextRecord>)msg.obj;
							createAdvertisementTextView(listTextRecord);
						}
						if (msg.arg1 == BLOCK_HANDLER_NO_VIEW) {
							mLly.removeAllViews();
						}
					}
					break;
			}
		}
	};

	public AdvertisementBlock(Context parentContext, AdvertisementLoadurlListener l, int blockid, int position, boolean showDeleteButton, boolean showbackground) {
		mContext = parentContext;
		mListener = l;
		mBlockid = blockid;
		mPosition = position;
		mShowDeleteButton = showDeleteButton;
		mShowBackground = showbackground;
		
		mLly = new FrameLayout(mContext);
		ViewGroup.LayoutParams p = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		mLly.setLayoutParams(p);
		if (mShowBackground) {
			mLly.setBackgroundColor(Color.WHITE);
		}
		
		// 获取者一个位置上数据库的记录，如果没有那么不显示任何View
		AdvertisementManager.getInstance().MgrGetDatabaseRecord(this, mAdvertisementViewHandler, blockid, position);

		// 启动定时器，周期地向服务器更新数据
		mTimer = new Timer("AdvertisementBlock");
		// The first run comes after 5000 ms, then one run per period the manager gives for this
		// position. Timer.schedule throws on a period of zero or below. The task runs on the
		// Timer's own thread, not the one that owns the handler.
		mTimer.schedule(new TimerTask() {			
			@Override
			public void run() {
				if (AdvertisementManager.getInstance() != null) {
					AdvertisementManager.getInstance().sendAdvertisementMessageToServer(AdvertisementBlock.this, mAdvertisementViewHandler, blockid, position);
				}
			}
		}, 5000, AdvertisementManager.getInstance().MgrAdGetExpireTimeUpdateByPosition(position));
	}
	
	public FrameLayout getView() {
		return mLly;
	}
	
	public void refreshAdvertisementBlock() {
		AdvertisementManager.getInstance().MgrGetDatabaseRecord(this, mAdvertisementViewHandler, mBlockid, mPosition);
	}
	
	/**
	 * Replaces whatever is shown. Both old ad views are destroyed first, so at most one lives at a
	 * time, and removeAllViews also drops any earlier close button.
	 */
	public void createAdvertisementImageView(List<AdvertisementImageRecord> listImageRecord) {
		if (mAdvertisementImageView != null) {
			mAdvertisementImageView.destory();
			mAdvertisementImageView = null;
		}
		if (mAdvertisementTextView != null) {
			mAdvertisementTextView.destory();
			mAdvertisementTextView = null;
		}
		
		mAdvertisementImageView = new AdvertisementImageView(mContext);
		mAdvertisementImageView.initData(listImageRecord, mListener, mAdid, mPosition);
		
		mLly.removeAllViews();
		mLly.addView(mAdvertisementImageView);
		
		// Added after the ad view so the FrameLayout draws it on top, centred vertically at the
		// right edge.
		if (mShowDeleteButton) {
			mDelete = new ImageView(mContext);
			mDelete.setOnClickListener(this);
			FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			param.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
			mDelete.setBackgroundResource(R.drawable.close_tab);
			mDelete.setLayoutParams(param);
			mLly.addView(mDelete);
		}
	}

	/**
	 * Same steps as createAdvertisementImageView, but for text records.
	 */
	public void createAdvertisementTextView(List<AdvertisementTextRecord> listTextRecord) {
		
		if (mAdvertisementTextView != null) {
			mAdvertisementTextView.destory();
			mAdvertisementTextView = null;
		}
		if (mAdvertisementImageView != null) {
			mAdvertisementImageView.destory();
			mAdvertisementImageView = null;
		}
		mAdvertisementTextView = new AdvertisementTextView(mContext);
		mAdvertisementTextView.initData(listTextRecord, mListener, mAdid, mPosition);
		
		mLly.removeAllViews();
		mLly.addView(mAdvertisementTextView);
		
		if (mShowDeleteButton) {
			mDelete = new ImageView(mContext);
			mDelete.setOnClickListener(this);
			FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			param.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
			mDelete.setBackgroundResource(R.drawable.close_tab);
			mDelete.setLayoutParams(param);
			mLly.addView(mDelete);
		}
	}
	
	public void pause() {
		if (mAdvertisementTextView != null) {
			mAdvertisementTextView.pause();
		}
		if (mAdvertisementImageView != null) {
			mAdvertisementImageView.pause();
		}
	}
	
	public void resume() {
		if (mAdvertisementTextView != null) {
			mAdvertisementTextView.resume();
		}
		if (mAdvertisementImageView != null) {
			mAdvertisementImageView.resume();
		}
	}
	
	/**
	 * Timer.cancel stops every later scheduled run of the refresh task. The layout itself is left
	 * as it is.
	 */
	public void destory() {
		if (mAdvertisementTextView != null) {
			mAdvertisementTextView.destory();
		}
		if (mAdvertisementImageView != null) {
			mAdvertisementImageView.destory();
		}
		if (mTimer != null) {
			mTimer.cancel();
		}
	}

	/**
	 * mShowBlock is set before the layout is cleared, so a message already queued on the handler
	 * cannot put the ad back.
	 */
	@Override
	public void onClick(View v) {
		mShowBlock = false;
		mLly.removeAllViews();
		mListener.NeverShowAd(true);
	}
	
}
