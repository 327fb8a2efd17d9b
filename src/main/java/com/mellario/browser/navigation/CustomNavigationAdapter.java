/*
 * Supplies the cells of a navigation grid, turning each CustomNavigationItem in the backing list
 * into a view with a title, an icon and an optional close marker. getView finds the icon in order:
 * the item's local icon file, then the file NavigationMgr gives for its remote icon URL, then a
 * bundled default, all read through getLoacalBitmap. Tapping a cell's icon records a statistics
 * event and opens the item's source URL in MainActivity.INSTANCE. MainActivity.INSTANCE must be
 * set before the adapter is built, since the constructor stores it and getView uses it for
 * context-menu registration.
 */
package com.mellario.browser.navigation;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellario.browser.R;
import com.mellario.browser.main.MainActivity;
import com.mellario.browser.statistics.StatisticsUpdateRunnable;
import com.mellario.browser.utils.ImageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class CustomNavigationAdapter extends BaseAdapter {

    /** Grid view data source **/
    private List<CustomNavigationItem> mList;

    private Context mContext;

    private LayoutInflater mInflater;

    /** Menu delete item menuid **/
    public static final int MENU_DELETE_ITEM = Menu.FIRST + 0;

    private CustomNavigationDao mCustomNavigationDao;

    private MainActivity mainActivity = null;

    public CustomNavigationAdapter(Context context, List<CustomNavigationItem> list) {
        mContext = context;
        mList = list;

        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Passed to NavigationMgr.getImage when an icon must be found by its remote URL.
        mCustomNavigationDao = new CustomNavigationDao(mContext);
        mainActivity = MainActivity.INSTANCE;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids shift whenever items are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        // A recycled convertView keeps its ViewHolder in the tag, so findViewById runs only once
        // per inflated cell.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.custom_grid_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.imageView = (ImageView)convertView.findViewById(R.id.img);
            viewHolder.textView = (TextView)convertView.findViewById(R.id.text);
            viewHolder.imageViewClose = (ImageView)convertView.findViewById(R.id.img_close);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        final CustomNavigationItem item = (CustomNavigationItem)mList.get(position);

        // A null item leaves a recycled cell showing whatever it was last bound to.
        if (item != null) {
            viewHolder.textView.setText(item.getSourceTitle());

            /** Add button **/
            if (item.getType() == 2) {
                viewHolder.imageView.setImageResource(R.drawable.custom_navigation_add_button);
            } else {
                // Icon lookup: the local file is decoded only if it exists; a null bitmap from it
                // moves on to the remote icon URL.
                Bitmap b = null;
                String localIconUrl = item.getIconLocalPath();
                if (localIconUrl != null && isFileExist(localIconUrl)) {
                    b = getLoacalBitmap(localIconUrl);
                }

                if (b == null) {
                    String url = item.getSourceIconUrl();
                    if (url != null && !url.equals("")) {
                        NavigationImage navImg = NavigationMgr.getInstance().getImage(url, 1, mCustomNavigationDao,
                                item.getSourceId(), 1);
                        // A null or empty mFileName makes getLoacalBitmap load the default asset.
                        b = getLoacalBitmap(navImg.mFileName);
                    } else {
                        // An empty path selects the bundled custom_navigation_default.png inside
                        // getLoacalBitmap.
                        b = getLoacalBitmap("");
                    }
                }

                viewHolder.imageView.setImageBitmap(b);
            }
            // Registration runs on every bind, including for recycled icon views.
            mainActivity.registerForContextMenu(viewHolder.imageView);
            viewHolder.imageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String sourceUrl = item.getSourceUrl();
                    // An item with a null or empty source URL ignores taps.
                    if (sourceUrl != null && !sourceUrl.equals("")) {
                        startStaticsUpdaterRunnable(2, 4, sourceUrl, (int)item.getSourceId());
                        MainActivity.INSTANCE.navigateToUrl(sourceUrl);
                    }
                }

            });

            // Both branches set visibility because a recycled cell may still show the previous
            // item's close marker.
            if (item.isShowClose()) {
                viewHolder.imageViewClose.setVisibility(View.VISIBLE);
            } else {
                viewHolder.imageViewClose.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    /**
     * Opens a non-empty path as a plain file and a null or empty path as the default asset, then
     * decodes the stream. If opening throws, navgrid.png is decoded instead; it returns null when
     * that also fails or when decoding throws.
     */
    public static Bitmap getLoacalBitmap(String url) {
        Bitmap btmap = null;
        InputStream fis = null;
        try {
            if (url != null && !"".equals(url)) {
                fis = new FileInputStream(url);
            } else {
                url = "file:///android_asset/images/custom_navigation_default.png";
                AssetManager am = MainActivity.INSTANCE.getResources().getAssets();
                // The offset 14 is the length of "android_asset/": for this URL indexOf gives 8,
                // so the substring starting at 22 is "images/custom_navigation_default.png", the
                // path AssetManager.open expects.
                int start = url.indexOf("android_asset");
                fis = am.open(url.substring(start + 14));
            }
        } catch (Exception e) {
            // The stream could not be opened, fall back to the grid asset
            try {
                String defalutUrl = "file:///android_asset/images/navgrid.png";
                AssetManager am = MainActivity.INSTANCE.getResources().getAssets();
                int start = defalutUrl.indexOf("android_asset");
                fis = am.open(defalutUrl.substring(start + 14));
                btmap = ImageUtils.decodeStream(fis);
                fis.close();
                return btmap;
            } catch (IOException e1) {
            }
            return btmap;
        }
        // fis is non-null here, since each branch above either assigned it or threw into the
        // catch, which returns.
        try {
            btmap = ImageUtils.decodeStream(fis);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                fis.close();
            } catch (IOException e) {
            }
        }
        return btmap;
    }

    /**
     * True only for a non-empty path naming a file that exists; any exception gives false.
     */
    private static boolean isFileExist(String url) {
        boolean isFileExist = false;
        try {
            if (url != null && !"".equals(url)) {
                File file = new File(url);
                if (file.exists()) {
                    isFileExist = true;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isFileExist;
    }

    private class ViewHolder {
        private ImageView imageView;
        private ImageView imageViewClose;
        private TextView textView;

    }

    /**
     * Forwards to StatisticsUpdateRunnable with the adapter's context.
     */
    private void startStaticsUpdaterRunnable(int eventType, int sourceType, String sourceData, int sourceCount) {
        StatisticsUpdateRunnable.startStaticsUpdaterRunnable(mContext, eventType, sourceType, sourceData, sourceCount);
    }
}
