/*
 * Shows the open tabs in a bottom popup as a single horizontal row of thumbnail cards, under a
 * toolbar with an add-tab button, a pages button and a tab count. The host passes tab ids to
 * setTabList, and the inner adapter asks the TabListDialogListener for each tab's title, thumbnail
 * and current state as it builds cards. The listener must be set before showing or laying out the
 * grid, since those paths call it without a null check. Card taps and both buttons report to the
 * listener and dismiss the popup, and every dismissal shows the host's bottom menu bar again.
 */
package com.mellario.browser.uiframe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mellario.browser.R;
import com.mellario.browser.utils.DensityUtil;

import java.util.ArrayList;

public class TabListDialog implements AdapterView.OnItemClickListener, View.OnClickListener
{
  private LinearLayout mLayout;

  private PopupWindow mPopupWindow;

  private GridView mGridView;

  private HorizontalScrollView mHorizontalScrollView;

  private ImageButton mAddTabButton;

  private ImageView mPagesButton;

  private TextView mPageNumberView;

  private RelativeLayout mTool;

  private Context mContext;

  private TabListDialogListener mListener;

  private TabListAdapter mTabListAdapter;

  /**
   * Set when the listener accepts an add-tab click; the next showAtLocation then scrolls the row
   * to its end, and scrollToBottom clears it.
   */
  private boolean addFlag = false;
  
  // Items at or after this position slide in when their view is created.
  private int mPosition = 7;
  
  public TabListDialog(Context context)
  {
    mContext = context;

    LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    mLayout = (LinearLayout) layoutInflater.inflate(R.layout.tab_list_dialog, null);
    mHorizontalScrollView = (HorizontalScrollView) mLayout.findViewById(R.id.tab_list_dialog_horizontal_scroll_view);
    
    mGridView = (GridView) mLayout.findViewById(R.id.tab_list_dialog_grid_view);
    mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
    mGridView.setBackgroundColor(Color.TRANSPARENT);
    // This 110 dp column width matches the per-column width used in setTabList and scrollToFirst,
    // so the grid's width and column count stay in step only while all three agree.
    mGridView.setColumnWidth(DensityUtil.dip2px(context, 110));
    mGridView.setHorizontalSpacing(DensityUtil.dip2px(context, 5));
    mGridView.setOnItemClickListener(this);
    
    mPopupWindow = new PopupWindow(mLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    mPopupWindow.setFocusable(true);
    mPopupWindow.setOutsideTouchable(false);
    mPopupWindow.setTouchable(true);
    mPopupWindow.update();
    // Runs on every dismissal, including platform-started ones, so the bottom bar hidden in
    // showAtLocation is restored in each case.
    mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
    {
      @Override
      public void onDismiss()
      {
        mListener.setBottomMenuBarVisible(true);
      }
    });
    
    mTool = (RelativeLayout) mLayout.findViewById(R.id.tab_list_dialog_menu_bar);

    mAddTabButton = (ImageButton) mLayout.findViewById(R.id.tab_list_dialog_add_tab_button);
    mAddTabButton.setOnClickListener(this);
    
    mPagesButton = (ImageView) mLayout.findViewById(R.id.tab_list_dialog_pages_button);
    mPagesButton.setOnClickListener(this);
    
    mPageNumberView = (TextView) mLayout.findViewById(R.id.tab_list_dialog_page_number);
    
    mTabListAdapter = new TabListAdapter(mContext);
  }
  
  public void setTabListDialogListener(TabListDialogListener listener)
  {
    mListener = listener;
  }
  
  /**
   * Also drops the adapter's id list, so setTabList has to run again before the grid next needs
   * views.
   */
  public void dismiss()
  {
    if (mPopupWindow.isShowing())
    {
      mPopupWindow.dismiss();
    }
    
    mTabListAdapter.destroy();
  }
  
  public void showAtLocation(View parent, int x, int y)
  {
	// Resets the slide-in threshold so that on a fresh show only cards at position 7 and later
	// animate.
	mPosition = 7;
    if (!mPopupWindow.isShowing())
    {
      mPopupWindow.showAtLocation(parent, Gravity.BOTTOM, x, y);
      mListener.setBottomMenuBarVisible(false);
      
      // addFlag is only acted on when the popup was not already showing.
      if(addFlag)
      {
      	scrollToBottom(mHorizontalScrollView, mGridView);
      }
    }
  }
  
  /**
   * Sizes the grid as exactly one row: with 4 tabs it gets 4 columns and 4 × 110 dp of width, so
   * the enclosing HorizontalScrollView scrolls across it.
   */
  public void setTabList(long[] tabList)
  {
    int length = tabList.length;
    
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        DensityUtil.dip2px(mContext, 110)*length,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    mGridView.setLayoutParams(params);
    mGridView.setNumColumns(length);
    
    mTabListAdapter.setList(tabList);
    mGridView.setAdapter(mTabListAdapter);
    
    mPageNumberView.setText(length + "");
  }
  
  public interface TabListDialogListener
  {
    public boolean tabListDialogOnAddTabButtonClick();
    public void tabListDialogOnItemClick(long tabId);
    public void tabListDialogOnItemClosed(long tabId);
    public boolean tabListDialogIsCurrentTab(long tabId);
    public String tabListDialogGetTabTitle(long tabId);
    public Bitmap tabListDialogGetBitmap(long tabId);
    public void setBottomMenuBarVisible(boolean visible);
  }

  /**
   * Skin 0 selects the default toolbar resources; any other id selects the skin variants.
   */
  public void changeSkin(int skinId)
  {
    if (skinId == 0)
    {
      mTool.setBackgroundResource(R.color.tool_bar_bottom_color);
      mAddTabButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_btn_add_new_window_drawable));
      mPagesButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.tool_bar_windows_btn_bg));
      mPageNumberView.setTextColor(mContext.getResources().getColor(R.color.toolbar_window_font_style_colors));
    }
    else
    {
      mTool.setBackgroundResource(R.drawable.skin_tool_bg);
      mAddTabButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_btn_add_new_window_drawable_skin));
      mPagesButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.tool_bar_windows_btn_bg_skin));
      mPageNumberView.setTextColor(mContext.getResources().getColor(R.color.toolbar_window_font_style_colors_skin));
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position,
      long id)
  {
    // The adapter's getItemId returns the tab id, so id here is the tab id rather than the row
    // position.
    mListener.tabListDialogOnItemClick(id);
    dismiss();
  }

  @Override
  public void onClick(View v)
  {
    if (v == mAddTabButton)
    {
      // A true result marks that the row should scroll to its end the next time the popup is
      // shown.
      if (mListener.tabListDialogOnAddTabButtonClick())
      {
        addFlag = true;
      }
      dismiss();
    }
    else if (v == mPagesButton)
    {
      dismiss();
    }
  }
  
  public void scrollToBottom(final View scroll, final View inner)
  {  
    Handler mHandler = new Handler();  
    mHandler.postDelayed(new Runnable()
    {
      @Override
      public void run()
      {// 确保界面布局都已经结束后执行 ，不然界面还没长出来。  
        if (scroll == null || inner == null)
        {  
          return;  
        }  
        // Lines the inner view's right edge up with the scroll view: 880 px of content in a 720 px
        // view gives offset 160, and a narrower inner view clamps to 0.
        int offset = inner.getMeasuredWidth() - scroll.getWidth();
        if (offset < 0)
        {
          offset = 0;  
        }  
        scroll.scrollTo(offset, 0);  
      }
    }, 300L);  
    // Cleared at once, before the delayed scroll runs.
    addFlag = false;
  }
  
  /**
   * Adapter over the tab ids; it reads and changes the outer dialog's grid, count text, listener
   * and mPosition.
   */
  public class TabListAdapter extends BaseAdapter
  {
    private Context mContext = null;
    private ArrayList<Long> mList = null;

    public TabListAdapter(Context context)
    {
      mContext = context;
    }

    /**
     * After this, getView returns null until setList runs again.
     */
    public void destroy()
    {
      if (mList != null)
      {
        mList = null;
      }
    }

    /**
     * Reuses one list, replacing its contents with the given ids in order; duplicate ids stay as
     * separate entries.
     */
    public void setList(long[] tabList)
    {
      if (mList == null)
      {
        mList = new ArrayList<Long>();
      }
      mList.clear();
      for (int i = 0; i < tabList.length; i++)
      {
        mList.add(tabList[i]);
      }
    }

    @Override
    public int getCount()
    {
      return mList.size();
    }

    @Override
    public Object getItem(int position)
    {
      return null;
    }

    @Override
    public long getItemId(int position)
    {
      // Returns 0 when no list is set.
      long id = 0;
      if (mList != null)
      {
        id = mList.get(position);
      }
      return id;
    }

    /**
     * Detaching and reattaching the adapter makes the grid rebuild every card, so positions and
     * title numbers close up. Long.valueOf makes remove match by value instead of by index, and
     * only the first equal entry goes. An emptied list dismisses the popup.
     */
    private void removeItem(long itemId)
    {
      mGridView.setAdapter(null);
      mList.remove(Long.valueOf(itemId));
      mGridView.setAdapter(this);
      mPageNumberView.setText("" + mList.size());
      if (mList.size() == 0)
      {
        dismiss();
      }
    }
    
    /**
     * After a close, once the tab count equals the number of 110 dp cards that fit across the
     * scroll view, scrolls back to the start and shrinks the grid to the remaining columns.
     * Example: a 720 px view with 220 px cards gives round(3.27) = 3, so the reset happens when 3
     * tabs remain.
     */
    private void scrollToFirst(int position)
    {
    	try{
        	int w = mHorizontalScrollView.getWidth();
        	int itemW = DensityUtil.dip2px(mContext, 110);
        	int mSize = Math.round((float)w/itemW);
        	if(mList.size()==mSize)
        	{
        		mHorizontalScrollView.scrollTo(0, 0);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mList.size()*DensityUtil.dip2px(mContext, 110),
                	        ViewGroup.LayoutParams.WRAP_CONTENT);
                mGridView.setLayoutParams(params);
                mGridView.setNumColumns(mList.size());
        	}
              	
        }catch(Exception e){
        	e.printStackTrace();
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
      View view = null;
      if (mList == null)
      {
        return view;
      }
      // A recycled card is reused; otherwise a new one is inflated below.
      if (convertView != null)
      {
        view = convertView;
      }
      {
        if (convertView == null)
        {
          LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          convertView = mInflater.inflate(R.layout.tab_manager_item, null);
        }
        TextView webTitle = (TextView) convertView.findViewById(R.id.tab_manager_item_text);
        ImageView deleteButton = (ImageView) convertView.findViewById(R.id.tab_manager_close);
        LinearLayout onPressBg = (LinearLayout) convertView.findViewById(R.id.tab_manager_item_onpress_bg);
        LinearLayout bg = (LinearLayout) convertView.findViewById(R.id.tab_manager_item_content);

        long tabId = mList.get(position);
        // Titles are numbered from 1 by position, so the card at position 2 reads "3." followed by
        // its title.
        webTitle.setText((position + 1) + "." + mListener.tabListDialogGetTabTitle(tabId));
        // The id is stored as a string tag and parsed back on click, so the close action uses the
        // id bound to this card.
        deleteButton.setTag(String.valueOf(tabId));
        deleteButton.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            long id = Long.parseLong((String) v.getTag());
            mListener.tabListDialogOnItemClosed(id);
            removeItem(id);
            scrollToFirst(position);
            // Moves the animation threshold to the closed card's position, so the rebuilt cards
            // from that spot onward slide in to fill the gap.
            mPosition = position;
          }
        });

        // The current tab gets the pressed background and is selected in the grid.
        if (mListener.tabListDialogIsCurrentTab(tabId))
        {
          mGridView.setSelection(position);
          onPressBg.setBackgroundResource(R.drawable.tab_manager_onpress_bg);
        }
        else
        {
          onPressBg.setBackgroundResource(R.drawable.tab_manager_normal_bg);
        }

        BitmapDrawable temp = new BitmapDrawable(mContext.getResources(), mListener.tabListDialogGetBitmap(tabId));
        // When the listener returns no bitmap the drawable holds none, and the card falls back to
        // plain white.
        if (temp.getBitmap() != null)
        {
          bg.setBackgroundDrawable(temp);
        }
        else
        {
          bg.setBackgroundColor(Color.WHITE);
        }
        
        if(position>=mPosition)
        {
            // Slides the card in from one full card width to the right over 200 ms.
            Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
            	    0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            	animation.setDuration(200);
            	convertView.setAnimation(animation);
        }
        
        view = convertView;
      }
      return view;
    }
  }
}
