package com.mellario.browser.skin;

import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellario.browser.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of the skins SkinManager holds: thumbnail, name, and a mark for the skin in use or for a
 * wallpaper not downloaded yet. A missing thumbnail is requested from SkinManager when its cell
 * is shown; SkinListActivity.onRefreshGridView redraws the grid once it arrives.
 */
public class MyGridViewAdapter extends BaseAdapter {

    private LayoutInflater mInflater;

    private List<SkinContentItem> mSkinContents;

    public MyGridViewAdapter(SkinListActivity activity) {
        mInflater = LayoutInflater.from(activity);
        resetSkinContents();
    }

    /**
     * Takes a copy of SkinManager's current list, so that refreshSkinContents, which clears the old list
     * on the download thread, leaves the grid its items until this is called on the UI thread.
     */
    public void resetSkinContents() {
        mSkinContents = new ArrayList<SkinContentItem>(SkinManager.getInstance().getSkinContents());
    }

    public int getCount() {
        return mSkinContents.size();
    }

    public Object getItem(int position) {
        return mSkinContents.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.skinmanager_grigview_item, parent, false);
            holder = new ViewHolder();
            holder.img = (ImageView) convertView.findViewById(R.id.skin_gridview_item_img);
            holder.text = (TextView) convertView.findViewById(R.id.skin_gridview_item_text);
            holder.choose = (ImageView) convertView.findViewById(R.id.skin_gridview_item_choose);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        SkinContentItem item = mSkinContents.get(position);
        holder.text.setText(item.getName());

        BitmapDrawable thumbnail = item.getThumbnailImg();
        if (thumbnail != null) {
            holder.img.setImageDrawable(thumbnail);
        } else {
            holder.img.setImageResource(R.drawable.skin_listitem_default_bg);
            // Ignored by SkinManager while a download for this skin is running.
            SkinManager.getInstance().refreshSkinImage(position);
        }

        if (position == SkinManager.getInstance().getSkinPosition()) {
            holder.choose.setImageResource(R.drawable.skin_listitem_choose);
            holder.choose.setVisibility(View.VISIBLE);
        } else if (!item.isIsdowmload()) {
            holder.choose.setImageResource(R.drawable.skin_listitem_undownload);
            holder.choose.setVisibility(View.VISIBLE);
        } else {
            holder.choose.setVisibility(View.GONE);
        }
        return convertView;
    }

    private static class ViewHolder {
        ImageView img;
        TextView text;
        ImageView choose;
    }
}
