/*
 * Feeds an expandable list whose groups are the tree nodes plus optional advert blocks, one at the
 * top and one at the bottom. When the top block is set, every group position is shifted down by
 * one before tree nodes or page groups are indexed. An advert group shows an empty header layout
 * and the block itself as its single child. Other groups build their child view as a table of
 * buttons from the last card in the navigation page that has a group list. Each button's id
 * encodes group, row and link, which onClick decodes to send a statistics event and navigate the
 * main activity.
 */
package com.mellario.browser.navigation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mellario.browser.R;
import com.mellario.browser.main.MainActivity;
import com.mellario.browser.statistics.StatisticsUpdateRunnable;
import com.mellario.browser.utils.DensityUtil;

import java.util.ArrayList;
import java.util.List;

public class ListViewAdapter extends BaseExpandableListAdapter implements AdapterView.OnItemClickListener,
    View.OnClickListener {

    /**
     * Only parent (the header text) and the size of childs (the child count) are read; advert
     * groups have no entry here.
     */
    private List<TreeNode> treeNodes = new ArrayList<TreeNode>();

    private Context parentContext;

    /**
     * Must be set, here or through setPageInfo, before any child view is built or button clicked,
     * since both read its cards.
     */
    private NavigationPage mPageinfo; // 在ViewAdapter里去动态生成View

    private LayoutInflater layoutInflater;

    public static final int PaddingLeft = 36;

    /**
     * Used in pixels as the row height in getTextView.
     */
    public static final int ItemHeight = 48;

    /**
     * Public and set from outside; when non-null it becomes group 0 and pushes every tree node one
     * position down.
     */
    public AdvBlockView mAdvBlockViewTop;

    /**
     * When non-null it becomes the last group, after all tree nodes.
     */
    public AdvBlockView mAdvBlockViewBottom;

    /**
     * Header text comes from parent.toString(), and the number of entries in childs gives the
     * group's child count.
     */
    public static class TreeNode {
        Object parent;
        List<Object> childs = new ArrayList<Object>();
    }

    /**
     * Holds the links of the row currently being built in getChildView and is overwritten on each
     * row.
     */
    private List<TextLink> texts;

    public void setPageInfo(NavigationPage pageinfo) {
        this.mPageinfo = pageinfo;
    }

    public ListViewAdapter(Context view, int paddingLeft, NavigationPage pageinfo) {

        this.parentContext = view;
        this.mPageinfo = pageinfo;
        myPaddingLeft = paddingLeft;
        // The inflater comes from the given context and is reused for every group header.
        layoutInflater = (LayoutInflater) parentContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public List<TreeNode> getTreeNodes() {
        return treeNodes;
    }

    public void RemoveAll() {
        treeNodes.clear();
    }

    public Object getChild(int groupPosition, int childPosition) {
        return treeNodes.get(groupPosition).childs.get(childPosition);
    }

    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Advert groups always report one child. For example, with both blocks set and three tree
     * nodes there are five groups: positions 0 and 4 return 1, and position 2 reads tree node 1.
     */
    public int getChildrenCount(int groupPosition) {

        int ret = 0;
        if ((groupPosition == 0 && mAdvBlockViewTop != null)
            || ((groupPosition == getGroupCount() - 1 && mAdvBlockViewBottom != null))) {
            ret = 1;

        } else {
            int groupindex = groupPosition;
            if (mAdvBlockViewTop != null) {
                groupindex -= 1; // 减去广告
            }

            // An empty list gives 0 instead of an index error.
            if (treeNodes != null && treeNodes.size() > 0) {
                ret = treeNodes.get(groupindex).childs.size();
            }

        }

        return ret;
    }

    /**
     * Builds a left-aligned, vertically centred text row, full width and ItemHeight pixels tall;
     * the AbsListView params suit it only as a direct list row.
     */
    public static TextView getTextView(Context context) {
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
            ViewGroup.LayoutParams.FILL_PARENT, ItemHeight);
        TextView textView = new TextView(context);
        textView.setLayoutParams(lp);
        textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        return textView;
    }

    private int myPaddingLeft = 0;

    /**
     * Button height in pixels; 40dp is converted once, on the first table build, then cached.
     */
    private int mHeight = 0;

    /**
     * A new TableLayout is built on every call rather than reusing convertView, and childPosition
     * is not read, so a group's whole table is the view for any of its children.
     */
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {

        View localView;

        if (groupPosition == 0 && mAdvBlockViewTop != null) {
            localView = mAdvBlockViewTop;
        } else if (groupPosition == getGroupCount() - 1 && mAdvBlockViewBottom != null) {
            localView = mAdvBlockViewBottom;
        } else {
            // 减去广告
            if (mAdvBlockViewTop != null) // 减去广告后
            {
                groupPosition -= 1;
            }
            if (mHeight == 0) {
                mHeight = DensityUtil.dip2px(parentContext, 40);
            }
            // The parent's width is split evenly over a row's links. For example, 1080 px with
            // three links gives each button 360 px, and weight 1 lets them share any slack.
            int width = parent.getWidth();

            List<Card> cards = mPageinfo.getCards();
            List<Group> lastGroups = null;
            // The last card with a non-null group list wins, and onClick repeats the same choice.
            // If no card has one, lastGroups stays null.
            for (Card it : cards) {
                List<Group> groups = it.getGroups();
                if (groups != null) {
                    lastGroups = groups;
                }
            }
            // The already-shifted position indexes the page groups directly, so their order must
            // match the tree nodes.
            Group group = lastGroups.get(groupPosition);
            Table table = group.getTable();
            List<TableRow> rows = table.getRows();
            TableLayout tableLayout = new TableLayout(parentContext);
            localView = tableLayout;
            int rw = 0;
            for (TableRow it : rows) {

                android.widget.TableRow tableRow = new android.widget.TableRow(parentContext);

                texts = it.getTxtLinks();

                int sw = 0;

                int numb = texts.size();

                for (TextLink textLink : texts) {
                    BButton btn = new BButton(parentContext);
                    btn.setText(textLink.getText());
                    btn.setTextColor(parentContext.getResources().getColor(
                        R.color.crink_child_button_text_color));
                    btn.setTextSize(16);

                    // id 编码了组、行、列的位置，供 onClick 解析
                    btn.setId(groupPosition * 10000 + rw * 100 + sw);
                    // onClick decodes the id by division, so it round-trips only while row and
                    // link indices stay below 100.
                    btn.setOnClickListener(this);

                    android.widget.TableRow.LayoutParams lp = new android.widget.TableRow.LayoutParams(
                        sw);
                    lp.setMargins(0, 0, 0, 0);
                    lp.width = width / numb;
                    lp.height = mHeight;
                    lp.weight = 1;
                    btn.setLayoutParams(lp);
                    btn.setPadding(0, 10, 0, 10);

                    // The background depends on position. In the last row of three links, link 0
                    // gets bottom_left, link 1 gets bottom and link 2 gets bottom_right;
                    // single-link rows round both sides.
                    if (rw == rows.size() - 1) // 最后一行

                    {
                        if (texts.size() == 1) {
                            btn.setBackgroundResource(R.drawable.tablerow_left_bottom_right);
                        } else {
                            if (sw == texts.size() - 1) {
                                btn.setBackgroundResource(R.drawable.tablerow_bottom_right);
                                // 右下角圆角
                            } else if (sw == 0) {
                                btn.setDirection(2);
                                btn.setBackgroundResource(R.drawable.tablerow_bottom_left);
                                // 左下角圆角
                            } else {
                                btn.setBackgroundResource(R.drawable.tablerow_bottom);
                                btn.setDirection(2);
                            }
                        }

                    } else {
                        if (texts.size() == 1) // 左右
                        {
                            btn.setBackgroundResource(R.drawable.tablerow_left_right);
                            btn.setDirection(4);
                        } else if (sw == texts.size() - 1) {
                            btn.setDirection(4);
                            btn.setBackgroundResource(R.drawable.tablerow_right);
                            // 右边圆角
                        } else if (sw == 0) {
                            btn.setDirection(6);
                            btn.setBackgroundResource(R.drawable.tablerow_left);
                            // 左边圆角
                        } else {
                            btn.setBackgroundResource(R.drawable.textlink);// 无圆角
                            btn.setDirection(6);
                        }
                    }
                    tableRow.addView(btn, lp);
                    sw++;
                }

                TableLayout.LayoutParams lp = new TableLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                lp.setMargins(0, 0, 0, 0);
                tableRow.setPadding(0, 0, 0, 0);
                tableRow.setLayoutParams(lp);

                // Rows are added in the same order as rw counts them, keeping the encoded row
                // index aligned with table.getRows().
                tableLayout.addView(tableRow);

                rw++;
            }

            ViewGroup.LayoutParams lp2 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            tableLayout.setBackgroundColor(0xFFEDF0F2);
        }

        return localView;

    }

    /**
     * The count is the number of tree nodes plus one for each advert block present; the advert
     * checks in the other methods depend on it.
     */
    public int getGroupCount() {
        int ret = treeNodes.size();
        if (mAdvBlockViewTop != null) {
            ret += 1;
        }
        if (mAdvBlockViewBottom != null) {
            ret += 1;
        }

        return ret;
    }

    /**
     * Indexes the tree nodes with no advert shift, so callers must pass an already-shifted index,
     * as getGroupView does.
     */
    public Object getGroup(int groupPosition) {
        return treeNodes.get(groupPosition).parent;
    }

    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Advert positions return a freshly inflated placeholder layout. Other positions inflate a new
     * header each call, with a shifted index for the text.
     */
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {

        View groupView = null;
        if (groupPosition == 0 && mAdvBlockViewTop != null) {
            groupView = layoutInflater.inflate(R.layout.linearlayout_0, null, false);
            return groupView;
        } else if (groupPosition == getGroupCount() - 1 && mAdvBlockViewBottom != null) {
            groupView = layoutInflater.inflate(R.layout.linearlayout_0, null, false);
            return groupView;
        }
        int groupindex = groupPosition;
        if (mAdvBlockViewTop != null) // 减去广告后
        {
            groupindex -= 1;
        }

        groupView = layoutInflater.inflate(R.layout.home_page_groups, null, false);

        RelativeLayout relativeLayout = (RelativeLayout) groupView.findViewById(R.id.home_list);
        ImageView imageView = (ImageView) groupView.findViewById(R.id.home_list_icon);
        TextView mgroup = (TextView) groupView.findViewById(R.id.histext);
        mgroup.setText(getGroup(groupindex).toString());
        mgroup.setTextColor(parentContext.getResources().getColor(R.color.crink_group_text_color));

        ImageView mgroupimage = (ImageView) groupView.findViewById(R.id.hisnavi);
        Bitmap bitmapImage = null;
        // Expansion swaps only the arrow image and the background; the list icon is the same in
        // both states.
        if (isExpanded) {
            bitmapImage = BitmapFactory.decodeResource(parentContext.getResources(),
                    R.drawable.download_collapse_light);
            mgroupimage.setImageBitmap(bitmapImage);
            bitmapImage = BitmapFactory.decodeResource(parentContext.getResources(),
                    R.drawable.home_page_list_icon1);
            imageView.setImageBitmap(bitmapImage);

            relativeLayout.setBackgroundResource(R.drawable.home_list_click_bg);
        } else {
            bitmapImage = BitmapFactory.decodeResource(parentContext.getResources(),
                    R.drawable.download_expand_light);
            mgroupimage.setImageBitmap(bitmapImage);
            bitmapImage = BitmapFactory.decodeResource(parentContext.getResources(),
                    R.drawable.home_page_list_icon1);
            imageView.setImageBitmap(bitmapImage);

            relativeLayout.setBackgroundResource(R.drawable.home_list_bg);
        }

        return groupView;
    }

    public boolean hasStableIds() {
        return true;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Toast.makeText(parentContext, "position:" + position + ",id:" + id, Toast.LENGTH_SHORT)
                .show();
    }

    /**
     * The view id is decoded back into indices. For example, 20305 gives node 2, row 3, link 5.
     * Lookup uses the last card whose group list is non-null, as getChildView does.
     */
    public void onClick(View v) {
        int nodeid = v.getId() / 10000;
        int rowid = (v.getId() % 10000) / 100;
        int txtlinkid = v.getId() % 100;

        List<Card> cards = mPageinfo.getCards();
        List<Group> lastGroups = null;
        for (Card it : cards) {
            if (it.getGroups() != null) {
                lastGroups = it.getGroups();
            }
        }
        // nodeid indexes the page groups with no advert shift, because getChildView encoded the
        // position after removing the top advert.
        Group mgroup = lastGroups.get(nodeid); // 取到group

        Table table = mgroup.getTable();

        List<TableRow> rows = table.getRows();

        TableRow row = rows.get(rowid);
        List<TextLink> tls = row.getTxtLinks();
        TextLink tl = tls.get(txtlinkid);

        String href = tl.getHref();

        // Statistics are sent only for a non-empty href, but navigation below runs in every case,
        // even with a null or empty href.
        if (href != null && !href.equals("")) {
            startStaticsUpdaterRunnable(2, 1, href, 1);
        }

        MainActivity.INSTANCE.navigateToUrl(href);

    }

    /**
     * Passes this adapter's context with the given values to the shared statistics runnable.
     */
    private void startStaticsUpdaterRunnable(int eventType, int sourceType, String sourceData,
            int sourceCount) {
        StatisticsUpdateRunnable.startStaticsUpdaterRunnable(parentContext, eventType, sourceType,
            sourceData, sourceCount);
    }

}
