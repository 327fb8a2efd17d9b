/*
 * Shows a list of text advertisements as two stacked horizontal rows of buttons, each with an
 * optional icon loaded from a URL, and pages through the list on a timer. initData stores the
 * records and starts a background thread whose RefreshRunnable posts a message about every five
 * seconds to mRefreshHandler, which calls refresh on the handler's thread. refresh fills the first
 * row from index num until the summed widths reach the row width, wrapping past the end of the
 * list, then fills the second row from where the first stopped. It leaves num at the first record
 * not shown, so the next pass continues there. A click passes the clicked record's URL to the
 * listener, and destory reports the record at num, then stops the thread and clears the list.
 */
package com.mellario.browser.advertisement;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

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

public class AdvertisementTextView extends LinearLayout implements View.OnClickListener {

	private ImageLoader mImageLoader = ImageLoader.getInstance();
	private DisplayImageOption mOption;

	private LinearLayout row1 = null;
	private LinearLayout row2 = null;
	private List<AdvertisementTextRecord> mListTextRecord = null;
	private int mCurrentPosition = 0;
	private boolean mPause = false;
	private boolean mStart = true;
	/**
	 * Index the next row fill starts from; after a refresh it holds the first record left out, or
	 * 0 after wrapping.
	 */
	private int num = 0;
	/**
	 * Running width of the row being filled, reset to 0 after each row.
	 */
	private int len = 0;
	/**
	 * Index where row1 started in the current refresh; both loops stop on reaching it again, so no
	 * record is shown twice.
	 */
	private int first = -1;
	/**
	 * True until row1 has added an item, so row1's loop can begin at first without stopping at
	 * once.
	 */
	private boolean mIsFirst = true;
	/**
	 * Set when a row fill wraps past the last record back to index 0.
	 */
	private boolean mIsEnd = false;
	private Context mContext = null;
	
	private AdvertisementLoadurlListener mlistener = null;

	private RefreshRunnable mRefreshRunnable = null;
	private final static int HANDLER_REFRESH_TEXT_VIEW = 1;

	private int mRowWidth = -1;
	private int mRowHight = -1;
	private int mRowLeftMargin = -1;
	private int mTextHight = -1;
	private int mTextSize = -1;
	private int mTexTRightMargin = -1;
	private int mIconWidth = -1;
	private int mIconHight = -1;
	private int mIconRightMargin = -1;
	private int mPosition = -1;
	
	public AdvertisementTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdvertisementTextView(Context context) {
		super(context);

		mContext = context;
		
		// Each row has a 6dp left margin, so the usable width is the screen width minus that
		// margin.
		mRowWidth = DensityUtil.getScreenWidth(mContext) - DensityUtil.dip2px(context, 6);
		mRowHight = DensityUtil.dip2px(context, 25);
		mRowLeftMargin = DensityUtil.dip2px(context, 6);
		mTextHight = DensityUtil.dip2px(context, 20);
		// Computed in pixels and applied with COMPLEX_UNIT_PX, so the 8.5dp text size scales with
		// density.
		mTextSize = DensityUtil.dip2px(context, (float) 8.5);
		mTexTRightMargin = mRowLeftMargin;

		mIconWidth = DensityUtil.dip2px(context, 35);
		mIconHight = DensityUtil.dip2px(context, 17);
		mIconRightMargin = DensityUtil.dip2px(context, 4);

		// Tall enough for exactly two rows.
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, mRowHight * 2);
		this.setOrientation(VERTICAL);
		this.setLayoutParams(layoutParams);
		this.setBackgroundColor(android.graphics.Color.TRANSPARENT);

		row1 = new LinearLayout(context);
		LayoutParams row1Params = new LayoutParams(LayoutParams.MATCH_PARENT, mRowHight);
		row1.setGravity(Gravity.CENTER_VERTICAL);
		row1Params.leftMargin = mRowLeftMargin;
		row1.setLayoutParams(row1Params);
		AdvertisementTextView.this.addView(row1);

		row2 = new LinearLayout(context);
		LayoutParams row2Params = new LayoutParams(LayoutParams.MATCH_PARENT, mRowHight);
		row2.setGravity(Gravity.CENTER_VERTICAL);
		row2Params.leftMargin = mRowLeftMargin;
		row2.setLayoutParams(row2Params);
		AdvertisementTextView.this.addView(row2);

		ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(context).build();
		ImageLoader.getInstance().init(configuration);

		// Icons fall back to adtexticon_default when the URL is empty or loading fails.
		mOption = new DisplayImageOption.Builder().showImageForEmptyUri(R.drawable.adtexticon_default).showImageOnFail(R.drawable.adtexticon_default).cacheOnDisc()
				.bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisc().displayer(new SimpleBitmapDisplayer()).build();
	}
	
	public void initData(List<AdvertisementTextRecord> listTextRecord, AdvertisementLoadurlListener listener,int block, int position)
	{
		mListTextRecord = listTextRecord;
		mlistener = listener;
		mPosition = position;
		
		// num becomes the index of the first record whose getShow() is 1; if none matches, num
		// keeps its current value, 0 on a new view.
		int i = 0;
		for (AdvertisementTextRecord record : mListTextRecord)
		{
			if (record.getShow() == 1)
			{
				num = i;
				break;
			}
			
			++i;
		}
		
		// Each call starts another thread.
		mRefreshRunnable = new RefreshRunnable();
		new Thread(mRefreshRunnable, "AdvertisementTextView").start();
	}

	public void refresh() {

		// Recomputed each pass so the fill follows the current screen width.
		mRowWidth = DensityUtil.getScreenWidth(mContext) - DensityUtil.dip2px(mContext, 6);

		row1.removeAllViews();

		first = num;
		mStart = true;

		for (int i = num; i < mListTextRecord.size(); i++) {
			AdvertisementTextRecord textLink = null;
			try {
				textLink = mListTextRecord.get(i);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// On entry i equals first, so mIsFirst keeps the loop going; meeting first again means
			// row1 wrapped round and holds every record, and num = first then leaves row2 empty.
			if (textLink == null || (!mIsFirst && first == i)) {
				if (first == i) {
					num = i;
				}
				break;
			}

			ImageView icon = null;
			// An icon is made only for a non-empty URL, and its width plus margin counts toward
			// len.
			if (textLink.getIconurl() != null && !(textLink.getIconurl().equals(""))) {
				icon = new ImageView(mContext);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mIconWidth, mIconHight);
				params.rightMargin = mIconRightMargin;
				params.gravity = Gravity.CENTER_VERTICAL;
				icon.setLayoutParams(params);
				icon.setScaleType(ImageView.ScaleType.FIT_XY);
				mImageLoader.displayImage(textLink.getIconurl(), icon, mOption, new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {

					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailMessage failMessage) {

					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {

					}
				});

				len = len + mIconWidth + mIconRightMargin;
			}

			Button button = new Button(mContext);
			button.setText(textLink.getContent());
			// parseColor throws on an unparsable string, and the catch falls back to the same grey
			// as a missing colour.
			try {
				if (textLink.getColor() != null && !(textLink.getColor().equals(""))) {
					button.setTextColor(Color.parseColor(textLink.getColor()));
				} else {
					button.setTextColor(Color.parseColor("#666666"));
				}
			} catch (Exception e) {
				button.setTextColor(Color.parseColor("#666666"));
			}
			button.setBackgroundResource(R.drawable.advitembackground);
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
			// The id is the record's list index, which onClick uses to find the record.
			button.setId(i);
			button.setOnClickListener(this);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, mTextHight);
			params.rightMargin = mTexTRightMargin;
			params.gravity = Gravity.CENTER;
			button.setGravity(Gravity.CENTER_VERTICAL);
			button.setLayoutParams(params);

			// Zero specs are UNSPECIFIED, so the button reports its natural width for the width
			// check.
			button.measure(0, 0);
			int c = button.getMeasuredWidth() + button.getPaddingLeft() + button.getPaddingRight() + mTexTRightMargin;

			len = len + c;
			// A row's first item is always added, on one ellipsized line, so it cannot wrap even
			// when wider than the row; only later items are checked against the width.
			if (mStart) {
				button.setSingleLine();
				button.setEllipsize(TextUtils.TruncateAt.END);
			} else {
				// The item that does not fit is left out and num moves to its index: after adding
				// 0, 1, 2 num is 2, item 3 overflows and num++ gives 3; if the row had just
				// wrapped, num is already 0 and stays there.
				if (len >= mRowWidth) {
					if (num < mListTextRecord.size() - 1) {
						if ((mIsEnd == true) && (num == 0) && (i == 0)) {
							break;
						}
						num++;
					} else {
						num = 0;
					}
					break;

				}
			}

			if (icon != null) {
				row1.addView(icon);
			}
			row1.addView(button, params);
			mStart = false;

			// Setting i to -1 lets the loop's i++ resume at index 0, and num becomes 0 for the
			// wrapped position.
			if (i == mListTextRecord.size() - 1) {
				i = -1;
				mIsEnd = true;
			}

			if (i == -1) {
				num = 0;
			} else {
				num = i;
			}
			mIsFirst = false;
		}

		// Wrap state and width are reset so row2 is measured on its own.
		mIsEnd = false;
		len = 0;

		row2.removeAllViews();

		mStart = true;

		for (int i = num; i < mListTextRecord.size(); i++) {
			AdvertisementTextRecord textLink = null;
			try {
				textLink = mListTextRecord.get(i);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Row2 needs no mIsFirst check because it starts at first only when row1 already
			// wrapped onto it. With five records and room for three per row, row1 shows 0, 1, 2
			// and num becomes 3; row2 shows 3, 4, wraps to 0, meets first and leaves num 0, so the
			// next refresh shows the same layout.
			if (textLink == null || first == i) {
				if (first == i) {
					num = i;
				}
				break;
			}

			ImageView icon = null;
			if (textLink.getIconurl() != null && !(textLink.getIconurl().equals(""))) {
				icon = new ImageView(mContext);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mIconWidth, mIconHight);
				params.rightMargin = mIconRightMargin;
				icon.setLayoutParams(params);
				icon.setScaleType(ImageView.ScaleType.FIT_XY);
				mImageLoader.displayImage(textLink.getIconurl(), icon, mOption, new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {

					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailMessage failMessage) {

					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {

					}
				});

				len = len + mIconWidth + mIconRightMargin;
			}

			Button button = new Button(mContext);
			button.setText(textLink.getContent());
			try {
				if (textLink.getColor() != null && !(textLink.getColor().equals(""))) {
					button.setTextColor(Color.parseColor(textLink.getColor()));
				} else {
					button.setTextColor(Color.parseColor("#666666"));
				}
			} catch (Exception e) {
				button.setTextColor(Color.parseColor("#666666"));
			}
			button.setBackgroundResource(R.drawable.advitembackground);
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
			button.setId(i);
			button.setOnClickListener(this);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, mTextHight);
			params.rightMargin = mTexTRightMargin;
			button.setLayoutParams(params);

			button.measure(0, 0);
			int c = button.getMeasuredWidth() + button.getPaddingLeft() + button.getPaddingRight() + mTexTRightMargin;

			len = len + c;
			if (mStart) {
				button.setSingleLine();
				button.setEllipsize(TextUtils.TruncateAt.END);
			} else {
				if (len >= mRowWidth) {
					if (num < mListTextRecord.size() - 1) {
						if ((mIsEnd == true) && (num == 0) && (i == 0)) {
							break;
						}
						num++;
					} else {
						num = 0;
					}
					break;

				}
			}

			if (icon != null) {
				row2.addView(icon);
			}
			row2.addView(button, params);
			mStart = false;

			if (i == mListTextRecord.size() - 1) {
				i = -1;
				mIsEnd = true;
			}

			if (i == -1) {
				num = 0;
			} else {
				num = i;
			}
		}
		len = 0;
		// Restores the flags so the next refresh starts row1 the same way.
		mIsFirst = true;
		mIsEnd = false;

	}

	public void pause() {
		// Only stops refreshes being posted; the thread keeps looping.
		mPause = true;
	}

	public void resume() {
		mPause = false;
	}

	public void destory() {
		
		// num is the index the next refresh would start from, so this reports the record that
		// would be shown next.
		if (mListTextRecord != null && mListTextRecord.get(num) != null)
		{
			if (AdvertisementManager.getInstance() != null)
			{
				AdvertisementManager.getInstance().MgrAdTextUpdateCurrentAdId(mListTextRecord.get(num).getBlockid(), mListTextRecord.get(num).getAdid());
			}
		}
		
		// RefreshRunnable reads mRefreshHandler on every loop, so removing pending messages and
		// nulling the field stops further refreshes.
		if (mRefreshHandler != null) {
			if (mRefreshHandler.hasMessages(HANDLER_REFRESH_TEXT_VIEW)) {
				mRefreshHandler.removeMessages(HANDLER_REFRESH_TEXT_VIEW);
			}
			mRefreshHandler = null;
		}

		if (mRefreshRunnable != null) {
			// The thread sees the flag only after its current sleep ends.
			mRefreshRunnable.stop();
			mRefreshRunnable = null;
		}

		if (mListTextRecord != null) {
			// initData stored the caller's list reference, so this empties the caller's list too.
			mListTextRecord.clear();
			mListTextRecord = null;
		}
		
	}

	public class RefreshRunnable implements Runnable {

		/**
		 * Volatile so the loop sees a stop() called from another thread.
		 */
		private volatile boolean mToStop = false;

		public void stop() {
			mToStop = true;
		}

		@Override
		public void run() {
			while (!mToStop) {
				// Reads the field once so the null check and the send use the same handler even if
				// destory nulls the field in between.
				Handler handler = mRefreshHandler;
				if (handler != null && !mPause) {
					Message msg = handler.obtainMessage(HANDLER_REFRESH_TEXT_VIEW);
					handler.sendMessage(msg);
				}

				try {
					// Sets the refresh period; the sleep runs whether or not a message was sent.
					Thread.sleep(5 * 1000);
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (!mPause) {
					if (mListTextRecord != null && mCurrentPosition < mListTextRecord.size() - 1) {
						++mCurrentPosition;
					} else {
						mCurrentPosition = 0;
					}
				}
			}
		}
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the view, so
	 * refresh runs there rather than on RefreshRunnable's thread.
	 */
	private Handler mRefreshHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_REFRESH_TEXT_VIEW:
				// destory nulls the list, so a message already being handled then does nothing.
				if (mListTextRecord != null) {
					refresh();
				}
				break;

			default:
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {

		// The button id set in refresh is the record's index in the list.
		mlistener.LoadUrl(4, mPosition, mListTextRecord.get(v.getId()).getAdurl(), 1);
	}

}
