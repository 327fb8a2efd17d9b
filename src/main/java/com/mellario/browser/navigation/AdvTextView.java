/*
 * Lays out an advertisement block's text links as buttons over two rows, filling each row until
 * the next button would exceed its width. It pages through the list across successive refresh
 * calls. The field num carries the index where the next row or next refresh begins. The field
 * first remembers where the current refresh began, so no link is shown twice in one pass, and
 * reaching the end of the list wraps back to index 0. Each button's id is its list index, which
 * the click handler uses to find the link to report and open.
 */
package com.mellario.browser.navigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.mellario.browser.R;
import com.mellario.browser.main.MainActivity;
import com.mellario.browser.utils.DensityUtil;

import java.util.List;

public class AdvTextView extends AdvBlockView implements View.OnClickListener
{
    /** first location in list */
    private int num                             = 0;
    /** A row of width of the accumulation */
    private int len                             = 0;
    /** start location of the current round in list */
    private int first                           = -1;
    /** is on first round */
    private boolean mIsFirst                   = true;
    /** if the list traversal end */
    private boolean mIsEnd                     = false;
    
    public AdvTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    /**
     * The offset is ignored; this simply rebuilds both rows.
     */
    public void refresh(int offset)
    {
        refresh();
    }
    
    /**
     * Refresh the text link rows
     */
    public void refresh()
    {
        // Can put text in each row of buttons
        int totallenRow1 = DensityUtil.getScreenWidth(mContext) - DensityUtil.dip2px(mContext, 50);
        // can put text on the second line button
        int totallenRow2 = DensityUtil.getScreenWidth(mContext) - DensityUtil.dip2px(mContext, 30);
        
        // Get a list of text links
        List<TextLink> txtIten = mAdvBlock.getTxtLinks();
        
        LinearLayout lay1 = (LinearLayout) findViewById(R.id.advtextrow1);
        lay1.removeAllViews();
        // Remembers this refresh's starting index so that both rows can stop before repeating a
        // link.
        first = num;
        for (int i = num; i < txtIten.size(); i++)
        {
            // Stops row 1 once it has wrapped round to its starting index; mIsFirst lets the very
            // first iteration through, because that iteration also equals first.
            if (!mIsFirst && first == i)
            {
                num = i;
                break;
            }
            
            TextLink tl = null;
            try
            {
                tl = txtIten.get(i);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            
            if (tl == null)
            {
                break;
            }
            
            Button btn = new Button(mContext);
            btn.setText(tl.getText());
            
            btn.setTextColor(0xFF333333);
            btn.setTextSize(14);
            
            // The index stored as the id is how onClick maps a button back to its link.
            btn.setId(new Integer(i));
            btn.setOnClickListener(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.rightMargin = 8;
            btn.setLayoutParams(params);
            
            btn.setBackgroundResource(R.drawable.advitemcolor);

            // Measuring with unspecified specs gives the button's natural width, which is added to
            // the running row width.
            btn.measure(0, 0);
            int c = btn.getMeasuredWidth() + btn.getPaddingLeft() + btn.getPaddingRight();
            // For example, with five 100 px links and a 250 px row, row 1 adds links 0 and 1 (200
            // px), and link 2 would reach 300 px, so it overflows.
            len += c;
            
            if (len < totallenRow1)
            {
                // The text links list in the last one and all show complete
                // flag
                lay1.addView(btn, params);
                if (i == txtIten.size() - 1)
                {
                    // Setting i to -1 makes the loop's increment resume at index 0, wrapping the
                    // list; num becomes 0 so that the next row starts there.
                    i = -1;
                    mIsEnd = true;
                }
                
                if ((i == -1))
                {
                    num = 0;
                }
                else
                {
                    num = i;
                }
                
                mIsFirst = false;
            }
            else
            {
                // The overflowing button is not added; num moves from the last added index to the
                // next one, so the following row begins with the link that did not fit.
                len = 0;
                if (num < txtIten.size() - 1)
                {
                    // After a wrap, num is already 0; if link 0 itself overflowed, num stays 0 so
                    // that link leads the next row.
                    if (mIsEnd && num == 0 && i == 0)
                    {
                        // all links have been shown
                    }
                    else
                    {
                        num++;
                    }
                }
                else
                {
                    // The last added link was the final one in the list, so the next row restarts
                    // at 0.
                    num = 0;
                }
                break;
            }
        }

        // The second row text links
        mIsEnd = false;
        // Row 2 continues from num with the wider 30 dp allowance and stops before reaching the
        // link that began row 1.
        LinearLayout lay2 = (LinearLayout) findViewById(R.id.advtextrow2);
        lay2.removeAllViews();
        for (int i = num; i < txtIten.size(); i++)
        {
            if (first == i)
            {
                num = i;
                break;
            }
            
            TextLink tl = null;
            try
            {
                tl = txtIten.get(i);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            
            if (tl == null)
            {
                break;
            }
            
            Button btn = new Button(mContext);
            btn.setText(txtIten.get(i).getText());
            btn.setTextColor(0xff333333);
            btn.setTextSize(14);
            btn.setId(new Integer(i));
            btn.setOnClickListener(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.rightMargin = 8;
            btn.setLayoutParams(params);
            
            btn.setBackgroundResource(R.drawable.advitemcolor);
            
            btn.measure(0, 0);
            int c = btn.getMeasuredWidth() + btn.getPaddingLeft() + btn.getPaddingRight();
            len += c;
            
            if (len < totallenRow2)
            {
                // The text links list in the last one and all as long as the
                // marker
                lay2.addView(btn, params);
                // Same wrap as in row 1, so row 2 can continue from index 0 after the last link.
                if (i == txtIten.size() - 1)
                {
                    i = -1;
                    mIsEnd = true;
                }
                
                if ((i == -1))
                {
                    num = 0;
                }
                else
                {
                    num = i;
                }
            }
            else
            {
                len = 0;
                
                if (num < txtIten.size() - 1)
                {
                    if (mIsEnd && num == 0 && i == 0)
                    {
                        /** Have all shows */
                    }
                    else
                    {
                        num++;
                    }
                }
                else
                {
                    num = 0;
                }
                
                break;
            }
        }
        
        // Resets the width and flags so the next refresh starts clean. Only num carries over, so
        // each call shows the links that follow the previous call's last link.
        len = 0;
        mIsFirst = true;
        mIsEnd = false;
    }

    @Override
    public void onClick(View v)
    {
        // The button id must still be a valid index into the block's current text links.
        startStaticsUpdaterRunnable(4, mPosition,
                mAdvBlock.getTxtLinks().get(v.getId()).getHref(), 1);
        MainActivity.INSTANCE.navigateToUrl(mAdvBlock.getTxtLinks().get(v.getId()).getHref());
    }
}
