/*
 * Displays one grid item's icon. setImageData tags the view with the item data and shows whatever
 * bitmap NavGridDao returns now, passing this view as the loader listener, so a bitmap delivered
 * later through onImgDataLoaded is applied by RefreshingHandler.
 */
package com.mellario.browser.navigation;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class GridIcon extends ImageView implements NavImgData.NavImgDataLoaderListener {

    private static final int HANDLER_REFRESH_GRID = 0;

	//GridView中的一个Item的图标View
	public GridIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private RefreshingHandler mRefreshingHandler = new RefreshingHandler(this);
	
	public void setImageData(NavGridData.NavItemData navItemData) {
		setTag(navItemData);
		Bitmap bitmap = NavGridDao.getInstance(getContext()).getImage(navItemData.getMainIcon()).getBitmap(this);
		setImageBitmap(bitmap);
	}
	
	public void onImgDataLoaded(Bitmap bitmap) {
		// Going through the handler runs setImageBitmap on the looper of the thread that built
		// this view, whichever thread calls back; if the view has been collected, the bitmap is
		// dropped.
		Message msg = Message.obtain(mRefreshingHandler, HANDLER_REFRESH_GRID, bitmap);
		msg.sendToTarget();
	}
	
	private static class RefreshingHandler extends Handler {
		private final WeakReference<GridIcon> mGridIconWRef;

		public RefreshingHandler(GridIcon gridIcon) {
			mGridIconWRef = new WeakReference<GridIcon>(gridIcon);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_REFRESH_GRID:
				GridIcon view = mGridIconWRef.get();
				Bitmap bitmap = (Bitmap) msg.obj;
				if (view != null) {
					view.setImageBitmap(bitmap);
				}
				break;
			}
		}
	}
	
}
