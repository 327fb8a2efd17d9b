/*
 * A 50dp-high, full-width banner that cycles through advertisement image records, showing each
 * record's image with a text line over it. initData stores the records and listener, picks the
 * first record with show flag 1 as the start, and starts a background thread running
 * RefreshRunnable. Every five seconds that thread posts a refresh message to mRefreshHandler and,
 * unless paused, moves mCurrentPosition to the next record, wrapping to 0. The handler runs
 * refresh, which loads the current image through ImageLoader. A click passes the current record's
 * ad URL to the listener, and destory reports the current ad to AdvertisementManager before
 * stopping the thread and dropping the records.
 */
package com.mellario.browser.advertisement;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mellario.browser.R;
import com.mellario.browser.utils.DensityUtil;
import com.mellario.common.imageloader.core.DisplayImageOption;
import com.mellario.common.imageloader.core.ImageLoader;
import com.mellario.common.imageloader.core.ImageLoaderConfiguration;
import com.mellario.common.imageloader.core.assist.FailMessage;
import com.mellario.common.imageloader.core.assist.ImageLoadingListener;
import com.mellario.common.imageloader.core.assist.ImageScaleType;
import com.mellario.common.imageloader.core.display.SimpleBitmapDisplayer;

import java.util.List;

public class AdvertisementImageView extends RelativeLayout implements View.OnClickListener {
	/**
	 * 用于刷新view的消息
	 */
    private static final int			HANDLER_REFRESH_IMAGE_VIEW		= 1;
    
    /**
	 * 用于刷新文字为加载中
	 */
    private static final int			HANDLER_REFRESH_TEXT_VIEW		= 2;
    
    /**
	 * 用于刷新文字为空
	 */
    private static final int			HANDLER_REFRESH_TEXT_VIEW_NONE	= 3;
    
    private ImageLoader mImageLoader = ImageLoader.getInstance();
    private ImageView mImageView = null;
    private List<AdvertisementImageRecord> mListImageRecord = null;
    /**
     * Index into mListImageRecord, advanced by the worker thread and read by the handler, click
     * and destory code.
     */
    private int mCurrentPosition = 0;
    private RefreshRunnable mRefreshRunnable = null;
    private AdvertisementLoadurlListener mlistener = null;
    private boolean lanuch = true;
    private boolean mPause = false;
    private TextView  mText = null;
    /**
     * Caller-supplied position from initData, passed unchanged to LoadUrl; -1 until initData runs.
     */
    private int mPosition = -1;
    
    private DisplayImageOption mOption;
    
    /**
	 * handler 刷新显示图片
	 */
	private Handler mRefreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case HANDLER_REFRESH_IMAGE_VIEW:
					if (mListImageRecord != null) {
						refresh();
					}
					break;
				case HANDLER_REFRESH_TEXT_VIEW:
					// Clears the old bitmap so only the placeholder background and the text remain
					// while a slow load is pending.
					mImageView.setImageBitmap(null);
					// An empty content string shows the loading placeholder text; any other
					// content is shown as it is.
					if(mListImageRecord!= null && mListImageRecord.get(mCurrentPosition).getContent() != null && mListImageRecord.get(mCurrentPosition).getContent().equals("")) {
						mText.setText("加载中...");
					} else if (mListImageRecord!= null){
						mText.setText(mListImageRecord.get(mCurrentPosition).getContent());
					}
					break;
				case HANDLER_REFRESH_TEXT_VIEW_NONE:
					mText.setText("");
					break;
				default:
					break;
			}
		}
	};
    
    public AdvertisementImageView(Context context ) {
    	super(context);
    	// The view's own size is fixed here, full width by 50dp, converted through DensityUtil for
    	// the screen density.
    	ViewGroup.LayoutParams p = new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, DensityUtil.dip2px(context,50));
    	this.setLayoutParams(p);
    	mImageView = new ImageView(context);
    	mImageView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
    	mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
    	mImageView.setOnClickListener(this);
    	this.addView(mImageView);
    	
    	mText = new TextView(context);
    	RelativeLayout.LayoutParams tp = new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
    			ViewGroup.LayoutParams.FILL_PARENT);
    	mText.setGravity(Gravity.CENTER_VERTICAL);
    	tp.leftMargin = DensityUtil.dip2px(context, 67);
    	mText.setTextColor(Color.parseColor("#FFFFFF"));
    	mText.setTextSize(13);
    	mText.setSingleLine();
    	this.addView(mText,tp);
    	// Initializes the ImageLoader singleton with a default configuration each time a view is
    	// built with this constructor.
    	ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(context)
    	.build();
    	ImageLoader.getInstance().init(configuration);
		// Decodes as RGB_565, shows navadimg for an empty or failed URI, scales exactly to the
		// view and caches to disc.
		mOption = new DisplayImageOption.Builder()
	 	.bitmapConfig(Bitmap.Config.RGB_565)
		.showImageForEmptyUri(R.drawable.navadimg)
		.showImageOnFail(R.drawable.navadimg)
		.imageScaleType(ImageScaleType.EXACTLY)
		.cacheOnDisc()
		.displayer(new SimpleBitmapDisplayer())
		.build();
    	
    	
	}
    
    public AdvertisementImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
	}
    
    /**
     * Start index is the first record whose getShow() is 1, e.g. flags [0,0,1,1] give 2; if none
     * match, mCurrentPosition keeps its current value. Each call starts a new worker thread.
     */
    public void initData(List<AdvertisementImageRecord> listImageRecord, AdvertisementLoadurlListener listener,int adid,int position) {
    	mListImageRecord = listImageRecord;
    	mlistener = listener;
    	mPosition = position;
    	int i = 0;
    	for(AdvertisementImageRecord  record : mListImageRecord) {
    		if(record.getShow() == 1) {
    			mCurrentPosition= i ;
    			break;
    		}
    		i++;
    	}
    	mRefreshRunnable = new RefreshRunnable();
    	new Thread(mRefreshRunnable, "AdvertisementImageView").start();
    }
    
    /**
     * Runs on the handler's thread. Content text appears only if loading takes longer than 800 ms:
     * onLoadingStarted schedules the text message, and completion cancels it if still pending and
     * clears the text.
     */
    public void refresh() {
    	mText.setText("");
    	mImageLoader.displayImage(mListImageRecord.get(mCurrentPosition).getImageurl(),mImageView, mOption, new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				mText.setText("");
				view.setBackgroundResource(R.drawable.navadimg);
				mRefreshHandler.sendEmptyMessageDelayed(HANDLER_REFRESH_TEXT_VIEW, 800);
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailMessage failMessage) {
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
				// mRefreshHandler is null after destory.
				if(mRefreshHandler != null) {
					if(mRefreshHandler.hasMessages(HANDLER_REFRESH_TEXT_VIEW)) {
						mRefreshHandler.removeMessages(HANDLER_REFRESH_TEXT_VIEW);	
						mRefreshHandler.sendEmptyMessage(HANDLER_REFRESH_TEXT_VIEW_NONE);		
					}
				}
			
				mText.setText("");
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		});
    }
    
    /**
     * Only stops the worker from posting refreshes and advancing the index; its five-second sleep
     * loop keeps running.
     */
    public void pause(){
    	mPause = true;
    }
    
    public void resume() {
    	mPause = false;
    }
    
    
    /**
     * Reports the current ad before clearing the list and resetting the index, because the report
     * reads mListImageRecord.get(mCurrentPosition).
     */
    public void destory() {
    	//记录当前显示的广告
    	if(mListImageRecord != null && mListImageRecord.get(mCurrentPosition) != null) {
    		if(AdvertisementManager.getInstance() != null) {
    			AdvertisementManager.getInstance().MgrAdImageUpdateCurrentAdId(mListImageRecord.get(mCurrentPosition).getBlockid(), mListImageRecord.get(mCurrentPosition).getAdid());
    		}
    	}
    	if(mRefreshHandler != null) {
    		if(mRefreshHandler.hasMessages(HANDLER_REFRESH_IMAGE_VIEW)) {
    			mRefreshHandler.removeMessages(HANDLER_REFRESH_IMAGE_VIEW);
    		}
    		if(mRefreshHandler.hasMessages(HANDLER_REFRESH_TEXT_VIEW)) {
    			mRefreshHandler.removeMessages(HANDLER_REFRESH_TEXT_VIEW);
    		}
    		// The worker reads this field each cycle, so once it is null the worker posts nothing
    		// more.
    		mRefreshHandler = null;
    	}
    	if(mRefreshRunnable != null) {
    		// The loop ends only after its current sleep, so the thread can outlive this call by
    		// up to five seconds.
    		mRefreshRunnable.stop();
    		mRefreshRunnable = null;
    	}
    	if(mListImageRecord != null) {
    		// Empties the same list object that was passed to initData.
    		mListImageRecord.clear();
    		mListImageRecord = null;
    	}
    	mCurrentPosition = 0;
    }
    /*
     * 周期性刷新view
     */
    public class RefreshRunnable implements Runnable {
    	/**
    	 * volatile so a stop() call from another thread is seen by the running loop.
    	 */
    	private volatile boolean mToStop = false;
		@Override
		public void run() {
			while (!mToStop) {
				// Copied to a local so the null check and the send use the same handler even if
				// destory nulls the field meanwhile.
				final Handler handler = mRefreshHandler;
				if (handler != null&&!mPause) {
					final Message msg = handler.obtainMessage(HANDLER_REFRESH_IMAGE_VIEW);
					handler.sendMessage(msg);
				}
				try {
					Thread.sleep(5 * 1000);				
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(lanuch){
					lanuch = false;
				}else{
				    lanuch = true;
				}
				// While paused the index stays put, so resume continues from the same record.
				if(!mPause){
					// Wraps to the start, e.g. with 3 records the index goes 0, 1, 2, 0.
					if (mListImageRecord != null && mCurrentPosition < mListImageRecord.size() - 1) {
					    mCurrentPosition++;			
					}
					else {
					    mCurrentPosition = 0;
					}
				}
				
			}
		}

		public void stop() {
			mToStop = true;
		}
	}

	@Override
	public void onClick(View v) {
		//加载url
		if(mlistener != null) {
			// Passes type 4, the position given to initData, the current record's ad URL and mode
			// 1.
			mlistener.LoadUrl(4,mPosition, mListImageRecord.get(mCurrentPosition).getAdurl(),1);
		}
	}


}
