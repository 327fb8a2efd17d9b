/*
 * Shows a small popup list of add-to actions and turns a row tap into a call on
 * AddOperationsListener. The constructor inflates the list and picks a variant from
 * isFeatureEnable(4): three rows (bookmark, navigation, shortcut) or two rows (bookmark,
 * shortcut). It then wraps the list in a focusable PopupWindow. onItemClick dismisses the popup
 * and maps the tapped position to a callback using the same choice, so a listener has to be set
 * before the popup is shown.
 */
package com.mellario.browser.uiframe;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mellario.browser.R;
import com.mellario.browser.config.ConfigManager;

public class AddOperationsPopupWindow implements AdapterView.OnItemClickListener {

    public interface AddOperationsListener {

        public void addOperationToQuickLink();

        public void addOperationToBookmark();

        public void addOperationToShortcut();

    }

    private Context mContext;
    private View mLayout;
    private ListView mListView;
    private PopupWindow mPopupWindow;
    private AddOperationsListener mListener;

    /**
     * Fixed at construction; it decides both which rows the adapter holds and how onItemClick maps
     * positions, so the two always agree.
     */
    private boolean mListViewCustom;

    public AddOperationsPopupWindow(Context context) {
        mContext = context;
        mLayout = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.popupwindow_addto, null, false);
        mListView = (ListView) mLayout.findViewById(R.id.addto_listview);
        mListView.setDivider(null); // 去掉ListView的横线
        mListView.setOnItemClickListener(this);

        mListViewCustom = ConfigManager.isFeatureEnable(4);
        if (mListViewCustom) {
            initListViewCustom();
        } else {
            initListViewNotCustom();
        }

        mPopupWindow = new PopupWindow(mLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(0));// 消除空白后的背景，使它点击外部时能关闭掉
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(false);
        mPopupWindow.setTouchable(true);
        mPopupWindow.update();

    }

    public void setAddOperationsListener(AddOperationsListener listener) {
        this.mListener = listener;
    }

    public void dismiss() {
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
        }
    }

    public void showAtLocation(View parent, int x, int y) {
        // Because of the LEFT|TOP gravity, x and y are offsets from the top-left corner of the
        // window that holds parent.
        mPopupWindow.showAtLocation(parent, Gravity.LEFT | Gravity.TOP, x, y);
    }

    @SuppressWarnings("unused")
    public boolean isShowing() {
        return mPopupWindow.isShowing();
    }

    private void initListViewCustom() {
        // Row order here fixes the positions onItemClick expects: 0 is bookmark, 1 is navigation
        // (sent as quick link), 2 is shortcut.
        int[] ADD_TO_TEXT = { R.string.addto_bookmark_text, R.string.addto_navigation_text,
                R.string.addto_shortcut_text };

        LocalAdapter adapter = new LocalAdapter(ADD_TO_TEXT, new int[] { R.drawable.addto_bookmark,
                R.drawable.addto_navigation, R.drawable.addto_shortcut });

        mListView.setAdapter(adapter);
    }

    private void initListViewNotCustom() {
        // Two rows only: position 0 is bookmark and 1 is shortcut; the navigation row is left out.
        int[] ADD_TO_TEXT = { R.string.addto_bookmark_text, R.string.addto_shortcut_text };

        LocalAdapter adapter = new LocalAdapter(ADD_TO_TEXT, new int[] { R.drawable.addto_bookmark,
                R.drawable.addto_shortcut });

        mListView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Dismissed before the callback, so the popup is already gone when the listener runs.
        mPopupWindow.dismiss();
        if (mListViewCustom) {
            // Positions follow the order of the text arrays built in initListViewCustom and
            // initListViewNotCustom; e.g. position 1 means quick link here but shortcut in the
            // two-row list.
            switch (position) {
            case 0:
                mListener.addOperationToBookmark();
                break;
            case 1:
                mListener.addOperationToQuickLink();
                break;
            case 2:
                mListener.addOperationToShortcut();
                break;
            }
        } else if (!mListViewCustom) {
            switch (position) {
            case 0:
                mListener.addOperationToBookmark();
                break;
            case 1:
                mListener.addOperationToShortcut();
                break;
            }
        }
    }

    public class LocalAdapter extends BaseAdapter {

        private int[] mTextIdList;
        private int[] mImageIdList;

        public LocalAdapter(int[] textIdList, int[] imageIdList) {
            mTextIdList = textIdList;
            mImageIdList = imageIdList;

        }

        @Override
        public int getCount() {
            // Row count comes from the text ids, and the image array is read at the same position,
            // so both arrays must be the same length.
            return mTextIdList.length;
        }

        @Override
        public Object getItem(int position) {
            // No item objects or ids are kept; clicks are told apart only by position.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a fresh row on each call without reusing convertView; the lists here have
            // only two or three rows.
            View layout = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.popupwindow_addto_item, null);
            ImageView imageView = (ImageView) layout.findViewById(R.id.addto_item_img);
            TextView textView = (TextView) layout.findViewById(R.id.addto_item_text);
            ImageView imageline = (ImageView) layout.findViewById(R.id.addto_item_line);
            imageView.setBackgroundResource(mImageIdList[position]);
            textView.setText(mTextIdList[position]);
            // Hides the divider under the last row, e.g. position 2 in the three-row list.
            if (position == mTextIdList.length - 1) {
                imageline.setVisibility(View.INVISIBLE);
            }
            return layout;
        }

    }
}
