/*
 * Shows one image link of an advertisement block at a time and cycles through them. Each refresh
 * picks the link at mId and loads its image file into a bitmap scaled to the screen width and 65
 * dp high. It sets that bitmap as the background of the image view, then advances mId for the next
 * call. Loaded bitmaps are cached per index in bitmapLinks, so a later pass over the same link can
 * reuse them. A click reports the link to statistics when it has a target and then opens it in the
 * main activity.
 */
package com.mellario.browser.navigation;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.mellario.browser.R;
import com.mellario.browser.main.MainActivity;
import com.mellario.browser.utils.DensityUtil;
import com.mellario.browser.utils.ImageUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class AdvImageView extends AdvBlockView implements View.OnClickListener
{
    /** Image link index in list */
    private int         mId         = 0;
    /** Image file URL */
    private String      mUrl        = null;
    /** Image links list */
    private List<BitmapLink>  bitmapLinks = new ArrayList<BitmapLink>();
    /** Current ImageLink object */
    private ImageLink   mCurImgLink;

    public AdvImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    /**
     * Refresh the displayed image
     */
    public void refresh()
    {
        // Called by the factory right after the block and position are set, and again on later
        // refreshes.
        ImageView img = (ImageView) findViewById(R.id.advimg);
        int imgLinkSize = mAdvBlock.getImgLinks().size();

        try
        {
            ArrayList<ImageLink> iarray = (ArrayList<ImageLink>) mAdvBlock.getImgLinks();
            if (iarray != null)
            {
                // Restarts at 0 when the list has shrunk since the last call, for example mId 3
                // after the block is replaced with two links.
                if (mId > imgLinkSize - 1)
                {
                    mId = 0;
                }
                    
                mCurImgLink = mAdvBlock.getImgLinks().get(mId);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        if (mCurImgLink != null)
        {
            // Set background for navigation view
            NavigationImage image = NavigationMgr.getInstance().getImage(
                    mCurImgLink.getImage(), 0);
            
            // An existing cache slot is reloaded only when its recorded name is not the same
            // object as the current file name.
            if (mId < bitmapLinks.size())
            {
                BitmapLink bmLink = bitmapLinks.get(mId);
                if (bmLink.getmUrl() != image.mFileName)
                {
                    Bitmap bitmap = getLoacalBitmap(image.mFileName);
                    bmLink.setmBitmap(bitmap);
                    bmLink.setmUrl(image.mFileName);
                    bitmapLinks.set(mId, bmLink);
                }
            }
            else
            {
                // New entries are added at mId, so the cache grows one slot on the first visit to
                // each index.
                BitmapLink bmLink = new BitmapLink();
                
                Bitmap bitmap = getLoacalBitmap(image.mFileName);
                bmLink.setmBitmap(bitmap);
                bmLink.setmUrl(image.mFileName);
                bitmapLinks.add(mId,bmLink);
            }
            
            Bitmap bitmap = bitmapLinks.get(mId).getmBitmap();
            BitmapDrawable drawable = new BitmapDrawable(bitmap);
            img.setBackgroundDrawable(drawable);
            
            //set touch listener
            img.setOnClickListener(this);

            // Advances the index cyclically: with 3 links, successive calls show 0, 1, 2, 0.
            if (mId == imgLinkSize - 1)
            {
                mId = 0;
            }
            else if (mId < imgLinkSize - 1)
            {
                mId++;
            }
        }
    }

    /**
     * A null or empty path falls back to the bundled default image. Every returned bitmap is
     * resized to the screen width by 65 dp, and the result is null when decoding fails.
     */
    public Bitmap getLoacalBitmap(String url)
    {
        InputStream fis;
        Bitmap bitmap = null;
        try
        {
            if (url != null && !"".equals(url))
            {
                fis = new FileInputStream(url);
            }
            else
            {
                String bgUrl = "file:///android_asset/images/navadimg.png";
                AssetManager asset = MainActivity.INSTANCE.getResources().getAssets();
                // The substring skips the 13-character asset marker plus its slash, leaving a path
                // relative to the asset root as AssetManager expects.
                fis = asset.open(bgUrl.substring(bgUrl.indexOf("android_asset") + 14));
            }
        }
        catch (Exception e)
        {
            // Fall back to the bundled default image
            String bgUrl = "file:///android_asset/images/navadimg.png";
            // Reached when the file cannot be opened; the default asset is decoded and resized
            // instead, and the method returns here.
            AssetManager asset = MainActivity.INSTANCE.getResources().getAssets();
            try
            {
                InputStream in = asset.open(bgUrl.substring(bgUrl.indexOf("android_asset") + 14));
                Bitmap temp;
                try
                {
                    temp = ImageUtils.decodeStream(in);
                }
                finally
                {
                    in.close();
                }
                bitmap = ImageUtils.resizedBitmap(temp, DensityUtil.getScreenWidth(mContext), DensityUtil.dip2px(mContext, 65));
            }
            catch (IOException e1)
            {

            }
            return bitmap;
        }

        try
        {
            Bitmap temp = ImageUtils.decodeStream(fis);
            if (temp != null)
            {
                bitmap = ImageUtils.resizedBitmap(temp, DensityUtil.getScreenWidth(mContext), DensityUtil.dip2px(mContext, 65));
                // Recycles the full-size decode once the resized copy exists, releasing its pixel
                // memory.
                if (temp != null && !temp.isRecycled())
                {
                    temp.recycle();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                // fis is always assigned on this path because the catch above returns.
                fis.close();
            }
            catch (IOException e)
            {
            }
        }
        return bitmap;
    }

    @Override
    public void onClick(View v)
    {
        // Statistics are sent only for a non-empty href, but navigation is attempted in either
        // case; mCurImgLink is set by refresh, which runs before any click.
        if (mCurImgLink.getHref() != null && !mCurImgLink.getHref().equals(""))
        {
            //日志统计
            startStaticsUpdaterRunnable(4, mPosition, mCurImgLink.getHref(), 1);
        }
       
        MainActivity.INSTANCE.navigateToUrl(mCurImgLink.getHref());
    }
}
