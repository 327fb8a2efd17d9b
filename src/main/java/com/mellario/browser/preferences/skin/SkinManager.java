/*
 * Keeps one shared list of skin entries read from a local database, tracks the selected skin by id
 * and list position, and caches the drawable of its wallpaper. Thumbnail and wallpaper downloads
 * run as SkinImage objects and report back through updatePathAndImg, onUpdateError and
 * onUpdateStop, which update the matching entry and refresh whichever activity is open. The
 * selected id is saved in shared preferences under "SkinCurrentId" and read back by the
 * constructor. getSkinContents has to fill the list before changeWallpaper, setSkinPosition or
 * updatePathAndImg index into it, and destroy stops the downloads, closes the database and clears
 * the singleton.
 */
package com.mellario.browser.preferences.skin;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;

import com.mellario.browser.R;
import com.mellario.browser.controller.Controller;
import com.mellario.browser.main.MainActivity;
import com.mellario.browser.statistics.StatisticsUpdateRunnable;
import com.mellario.browser.utils.ImageUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SkinManager {

	/**
	 * Shared instance, created by getInstant(Context) and reset to null by destroy.
	 */
	private static SkinManager INSTANT = null;
	private Context mContext = null;
	private Cursor mCursor = null;
	/**
	 * Entries in database row order; null until getSkinContents first runs.
	 */
	private List<SkinContentItem> mSkinContents = null;
	private SkinItemDbAdapter mDbAdapter = null;
	/**
	 * Thumbnail downloads in progress, looked up by id so a second request for the same id is
	 * skipped.
	 */
	private List<SkinImage> mSkinImageLists = null;
	private SkinListDownloadServer mServer = null;
	/**
	 * The single wallpaper download in progress; starting a new one stops this one first.
	 */
	private SkinImage mDownloadSkinImage = null;
	private BitmapDrawable mDrawable = null;
	/**
	 * mSkinId is the wapaid of the selected skin and mSkinPosition is its index in mSkinContents.
	 */
	private int mSkinId = 0;
	private int mSkinPosition = 0;
	private final String THUMBNAIL = "thumbnail";
	private final String WALLPAPER = "wallpaper";
	/**
	 * refreshSkinLists starts the list download only while this is true; setIsFirstfalse clears
	 * it.
	 */
	private boolean isFirst = true;
	
	/**
	 * Preferences are created on the Controller if missing so the stored id can be read; 0 is used
	 * when none was saved.
	 */
	public SkinManager(final Context context){
		mContext = context;
		if(Controller.getInstance().getPreferences() == null)
			Controller.getInstance().setPreferences(PreferenceManager.getDefaultSharedPreferences(mContext));
		mSkinId = Controller.getInstance().getPreferences().getInt("SkinCurrentId", 0);
		mDbAdapter = new SkinItemDbAdapter(mContext);
		mSkinImageLists = new ArrayList<SkinImage>();
	}
	
	public static SkinManager getInstant(final Context context){
		if(INSTANT == null){
			// Keeps the application context rather than the caller's, so the long-lived instance
			// does not hold an activity.
			INSTANT = new SkinManager(context.getApplicationContext());
		}
		return INSTANT;
	}
	
	/**
	 * Returns null before the first getInstant(Context) call and after destroy.
	 */
	public static SkinManager getInstant(){
		return INSTANT;
	}
	
	/**
	 * Appends one item per row to mSkinContents, which must already exist, and decodes each
	 * thumbnail right away when it has a path. Errors are printed and the cursor is closed in
	 * every case.
	 */
	private void getData(){
		mCursor = mDbAdapter.getAllSkinItem();
		try
		{
			if (mCursor.moveToFirst()) { 
				// loop through all rows
				while (!mCursor.isAfterLast()) {
					int wapaid = mCursor.getInt(mCursor.getColumnIndex("wapaid"));				
					String name = mCursor.getString(mCursor.getColumnIndex("name"));
					String thnaurl = mCursor.getString(mCursor.getColumnIndex("thnaurl"));
					String wapaurl = mCursor.getString(mCursor.getColumnIndex("wapaurl"));
					String thnapath = mCursor.getString(mCursor.getColumnIndex("thnapath"));
					String wapapath = mCursor.getString(mCursor.getColumnIndex("wapapath"));
					final int toolbartype = mCursor.getInt(mCursor.getColumnIndex("toolbartype"));
					final long createdate = mCursor.getLong(mCursor.getColumnIndex("createdate"));
					final int isdownload = mCursor.getInt(mCursor.getColumnIndex("isdownload"));

					boolean isdowmload = false;
					// Any nonzero stored value counts as downloaded.
					if (isdownload == 0) {
						isdowmload = false;
					} else {
						isdowmload = true;
					}

					BitmapDrawable thumbnailImg = null;
					if (thnapath != null) {
						thumbnailImg = getBitmapDrawable(thnapath);
					}
					final SkinContentItem skin_item = new SkinContentItem(wapaid, name, thnaurl, wapaurl, thnapath, wapapath, isdowmload, toolbartype, createdate, thumbnailImg);
					mSkinContents.add(skin_item);
					if(wapaid == mSkinId){
						// The item was just appended, so its index is size-1; if the third row
						// matches mSkinId, the position becomes 2.
						mSkinPosition = mSkinContents.size() > 0 ? (mSkinContents.size()-1) : 0;
					}
					mCursor.moveToNext(); 
				}
			}  
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (mCursor!=null)
			{
				mCursor.close();
				mCursor=null;
			}
		}
	}
	
	/**
	 * Adds the download to the in-flight list before starting it, so updatePathAndImg or
	 * onUpdateError can find and remove it.
	 */
	public synchronized void refreshSkinImage(int position,int id,String url){
		// download the thumbnail unless a download for this id is already running
		if(!checkIsContains(id)){
			SkinImage skImage = new SkinImage(mContext,mDbAdapter,position,id,url,THUMBNAIL);
			mSkinImageLists.add(skImage);
			skImage.update();
		}
	}
	public synchronized boolean checkIsContains(int id){
		if(mSkinImageLists == null || mSkinImageLists.size() <= 0){
			return false;
		}
		for(SkinImage skImage : mSkinImageLists){
			if(skImage.getId() == id){
				return true;
			}
		}
		return false;
	}
	/**
	 * An empty list is treated as not loaded, so each call reloads from the database until at
	 * least one row exists.
	 */
	public synchronized List<SkinContentItem> getSkinContents(){
		if(mSkinContents == null || mSkinContents.size() <= 0){
			mSkinContents = new ArrayList<SkinContentItem>();
			getData();
		}
		return mSkinContents;
	}
	/**
	 * On first use, looks up the wallpaper path for mSkinId in the database and caches the decoded
	 * drawable.
	 */
	public BitmapDrawable getSkin(){
		if (mDrawable == null) {
			String path = mDbAdapter.getWapaPathById(mSkinId);
			if(path != null){
				mDrawable = getBitmapDrawable(path);
			}
		}
		return mDrawable;
	}
	
	/**
	 * Position 0 selects the first entry and drops the cached drawable. Positions at or past the
	 * list end are ignored.
	 */
	public void changeWallpaper(int position){
		// Taken before setSkinPosition overwrites mSkinId, so the recycle check uses the previous
		// skin's id.
		int skinId = mSkinId;
		if (position == 0) {
			setSkinPosition(position);
			if (SkinListActivity.INSTANT != null) {
				SkinListActivity.INSTANT.onSetWallpaper();
			}
			// The old bitmap is recycled only when the previous id is above 2.
			if (skinId > 2){
				if(mDrawable != null && !mDrawable.getBitmap().isRecycled()) {
					mDrawable.getBitmap().recycle();
				}
			}
			mDrawable = null;
		} else if (position < mSkinContents.size()) {
			try {
				getwallpaperDrawable(position);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Uses the local wallpaper file when it decodes, selecting that entry and refreshing the list
	 * screen, or the main screen if the list screen is not open. Otherwise it starts a download,
	 * but only while the list screen is open and not going back.
	 */
	private void getwallpaperDrawable(final int position) {
		String wapapath_temp = mSkinContents.get(position).getWallpaperPath();
		if (wapapath_temp != null) {
			mDrawable = getBitmapDrawable(wapapath_temp);
			if (mDrawable != null) {
				setSkinPosition(position);
				if (SkinListActivity.INSTANT != null) {
					SkinListActivity.INSTANT.onSetWallpaper();
				} else if (MainActivity.INSTANCE != null) {
					MainActivity.INSTANCE.refreshSkinBg(mSkinId);
				}
				return;
			}
		}
		// wallpaper not available locally: download it while the skin list is shown
		if( (SkinListActivity.INSTANT != null) && !SkinListActivity.INSTANT.isBack ){
			// Replaces any earlier wallpaper download so only one runs at a time.
			if(mDownloadSkinImage != null){
				mDownloadSkinImage.stop();
				mDownloadSkinImage = null;
			}
			mDownloadSkinImage = new SkinImage(SkinListActivity.INSTANT,mDbAdapter,position,mSkinContents.get(position).getId(),mSkinContents.get(position).getWallpaperUrl() ,WALLPAPER);
			mDownloadSkinImage.update();
		}
	}
	
	public void setBitmapDrawable(BitmapDrawable drawable){
		mDrawable = drawable;
	}
	
	/**
	 * Runs the list download on a new thread.
	 */
	public void refreshSkinLists(){
		if(isFirst){
			mServer = new SkinListDownloadServer(mContext,mDbAdapter);
			new Thread(mServer).start();
		}
	}
	
	public void setIsFirstfalse(){
		isFirst = false;
	}
	
	/**
	 * Empties and reloads the list from the database; mSkinContents must already exist.
	 */
	public synchronized void refreshSkinContents(){
		mSkinContents.removeAll(mSkinContents);
		getData();
	}
	public int getSkinId(){
		return mSkinId;
	}
	
	public int getSkinPosition(){
		return mSkinPosition;
	}
	
	/**
	 * skinPosition must be a valid index; the id found there is also saved to preferences.
	 */
	public void setSkinPosition(final int skinPosition){
		mSkinPosition = skinPosition;
		mSkinId = mSkinContents.get(skinPosition).getId();
		if(Controller.getInstance().getPreferences() == null)
			Controller.getInstance().setPreferences(PreferenceManager.getDefaultSharedPreferences(mContext));
		Controller.getInstance().PreferencesPutInt("SkinCurrentId", mSkinId);
	}
	
	/**
	 * Changes only the in-memory id; position and preferences stay as they are.
	 */
	public void setSkinId(final int SkinId){
		mSkinId = SkinId;
	}
	
	/**
	 * Decodes the downloaded file at str. The list may have been reloaded since the download
	 * began, so the entry is found again by id instead of trusting postion.
	 */
	public synchronized void updatePathAndImg(SkinImage skimage,int id,int postion,String str,String type){
		// store the downloaded path in the item and then redraw the views.
		BitmapDrawable picNewBitmap = getBitmapDrawable(str);
		
		if(type.equals(THUMBNAIL)){
			// Gives -1 when the id is gone, and the download is then only dropped from the
			// in-flight list.
			postion = findSkinPosition(id, postion);
			if(postion >= 0){
				mSkinContents.get(postion).setThumbnailPath(str);
				mSkinContents.get(postion).setThumbnailImg(picNewBitmap);
				mSkinImageLists.remove(skimage);
				
				if(SkinListActivity.INSTANT != null){
					// Grid redraws must happen on the UI thread.
					SkinListActivity.INSTANT.runOnUiThread(new Runnable(){
					
						@Override
						public void run() {
							if(SkinListActivity.INSTANT != null)
								SkinListActivity.INSTANT.onRefreshGridView();
						}
					});
				}								
			}else{
				mSkinImageLists.remove(skimage);
			}
		}else if(type.equals(WALLPAPER)){
			if(mSkinContents.size() > 0){
				// When postion no longer holds this id, the list is searched; if the id is absent
				// the method returns without changing the drawable.
				if(postion >= mSkinContents.size() || id != mSkinContents.get(postion).getId()){
					boolean isFound = false;
					for(int i=0;i<mSkinContents.size();i++){
						if(mSkinContents.get(i).getId() == id){
							postion = i;
							isFound = true;
							break;
						}
					}
					if(!isFound){
						return;
					}
				}
				mSkinContents.get(postion).setWallpaperPath(str);
				mSkinContents.get(postion).setIsdowmload(true);
				setSkinPosition(postion);
			} else {
				// With no list loaded, only the id is remembered.
				mSkinId = id;
			}
			setBitmapDrawable(picNewBitmap);
			mDownloadSkinImage = null;
			
			if(SkinListActivity.INSTANT != null){
				// If the list screen is open but going back, the main screen redraws its
				// background; if it is still shown, it applies the wallpaper itself; if it has
				// closed meanwhile, the main screen is used.
				SkinListActivity.INSTANT.runOnUiThread(new Runnable(){
				
					@Override
					public void run() {
						if(SkinListActivity.INSTANT != null){
							if(SkinListActivity.INSTANT.isBack){
								MainActivity.INSTANCE.refreshSkinBg(mSkinId);
							} else {
								SkinListActivity.INSTANT.onSetWallpaper();
							}
						} else {
							if(MainActivity.INSTANCE != null) {
								MainActivity.INSTANCE.runOnUiThread(new Runnable() {									
									@Override
									public void run() {
										MainActivity.INSTANCE.refreshSkinBg(mSkinId);									
									}
								});
							}
						}
					}
				});
			} else {
				if(MainActivity.INSTANCE != null) {
					MainActivity.INSTANCE.runOnUiThread(new Runnable(){					
						@Override
						public void run() {
								MainActivity.INSTANCE.refreshSkinBg(mSkinId);								
						}
					});
				}
			}
		}
	}
	
	/**
	 * Trusts the hint first, then scans. Example: id 7 at index 3 gives 3 for hint 3, gives 3
	 * after a scan for hint 5, and gives -1 if no entry has id 7.
	 */
	private int findSkinPosition(int id, int position){
		if(position >= 0 && position < mSkinContents.size() && mSkinContents.get(position).getId() == id){
			return position;
		}
		for(int i=0;i<mSkinContents.size();i++){
			if(mSkinContents.get(i).getId() == id){
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * A wallpaper failure while the list screen is open notifies that screen and clears the
	 * wallpaper download. Any other failure removes skimage from the thumbnail list.
	 */
	public synchronized void onUpdateError(SkinImage skimage, String type){
		if(SkinListActivity.INSTANT != null && type.equals(WALLPAPER)){
			SkinListActivity.INSTANT.runOnUiThread(new Runnable(){
			
				@Override
				public void run() {
					if(SkinListActivity.INSTANT != null)
						SkinListActivity.INSTANT.onUpdateStopOrError();	
				}
			});
			mDownloadSkinImage = null;
		} else {
			mSkinImageLists.remove(skimage);
		} 
	}
	
	/**
	 * Lets a later changeWallpaper start a new download without stopping this one.
	 */
	public void onUpdateStop(SkinImage skimage){
		mDownloadSkinImage = null;
	}
	
	/**
	 * Same lazy load as getSkin, but returns the bitmap, or null when nothing could be loaded.
	 */
	public Bitmap getBitmap(){
		if (mDrawable == null) {
			String path = mDbAdapter.getWapaPathById(mSkinId);
			if(path != null){
				mDrawable = getBitmapDrawable(path);
			}
		}
		return mDrawable != null ? mDrawable.getBitmap() : null;
	}
	
	/**
	 * Five fixed names map to bundled drawables; any other string is a file path decoded with
	 * ImageUtils. A missing file or failed decode gives null, and str must not be null.
	 */
	public BitmapDrawable getBitmapDrawable(String str){
		BitmapDrawable imgDrawable = null;
		if (str.equals("default")) {
			imgDrawable = (BitmapDrawable)mContext.getResources().getDrawable(R.drawable.skin_listitem_default);
		} else if (str.equals("thumbnail_default1")) {
			imgDrawable = (BitmapDrawable)mContext.getResources().getDrawable(R.drawable.skin_listitem_default1);
		} else if (str.equals("thumbnail_default2")) {
			imgDrawable = (BitmapDrawable)mContext.getResources().getDrawable(R.drawable.skin_listitem_default2);
		} else if (str.equals("wallpaper_default1")) {
			imgDrawable = (BitmapDrawable)mContext.getResources().getDrawable(R.drawable.skin_wallpaper_default1);
		} else if (str.equals("wallpaper_default2")) {
			imgDrawable = (BitmapDrawable)mContext.getResources().getDrawable(R.drawable.skin_wallpaper_default2);
		} else {
			InputStream inputStream = null;
			try {
				inputStream = new FileInputStream(str);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				return null;
			}
			Bitmap bm = null;
			try {
				bm = ImageUtils.decodeStream(inputStream);
			} finally {
				// The stream is closed even if decoding throws.
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (bm != null) {
				imgDrawable = new BitmapDrawable(bm);
			}
		}
		return imgDrawable;
	}
	
	/**
	 * Stops only the thumbnail downloads; the wallpaper download and list download keep running.
	 */
	public void stop(){
		if(mSkinImageLists != null && mSkinImageLists.size() > 0){
			for(SkinImage mSkinImage : mSkinImageLists){
				mSkinImage.stop();
			}
			mSkinImageLists.clear();
		}
	}
	
	/**
	 * Stops every download, closes the database and, for ids above 2, recycles the wallpaper
	 * bitmap.
	 */
	public void destroy(){
		if (mDownloadSkinImage != null) {
			mDownloadSkinImage.stop();
			mDownloadSkinImage = null;
		}
		if(mServer != null){
			mServer.stop();
			mServer = null;
		}
		if(mSkinImageLists != null && mSkinImageLists.size() > 0){
			for(SkinImage mSkinImage : mSkinImageLists){
				mSkinImage.stop();
			}
			mSkinImageLists.clear();
			mSkinImageLists = null;
		}
		mDbAdapter.close();
		
		if (mSkinId > 2) {
			if(mDrawable != null && !mDrawable.getBitmap().isRecycled()){
				mDrawable.getBitmap().recycle();
			}
		}
		// The next getInstant(Context) call builds a new instance.
		INSTANT = null;
	}

	/**
	 * Passes its arguments unchanged to StatisticsUpdateRunnable.
	 */
	private void startStaticsUpdaterRunnable(Context context, int eventType, int sourceType, String sourceData, int sourceCount) {
		StatisticsUpdateRunnable.startStaticsUpdaterRunnable(context, eventType, sourceType, sourceData, sourceCount);
	}
}
