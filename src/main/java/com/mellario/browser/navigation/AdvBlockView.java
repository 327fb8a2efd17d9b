/*
 * Builds the advertisement views for a navigation page from an AdvertBlock. The static factory
 * inflates a text or image layout according to the block's type. It stores a rotated version of
 * the block's links and the block's position, then calls refresh, which the two subclasses
 * override to fill in their content. The statistics helper lets subclasses report clicks using the
 * context captured at construction. Link rotation changes the passed block in place, so each
 * creation starts its list at a random link.
 */
package com.mellario.browser.navigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.mellario.browser.R;
import com.mellario.browser.statistics.StatisticsUpdateRunnable;

import java.util.ArrayList;

public class AdvBlockView extends LinearLayout
{
    /**
     * Captured at construction; subclasses use it for sizing and for the statistics call.
     */
    protected Context    mContext;
    
    protected AdvertBlock mAdvBlock;
    
    /**
     * Index of the block on the page; subclasses pass it as the action id when reporting clicks.
     */
    protected int mPosition;

    public AdvBlockView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;
    }
    
    /**
     * Empty hooks here; the subclasses replace them to rebuild their content from mAdvBlock.
     */
    public void refresh(int offset)
    {
        
    }
    
    public void refresh()
    {
        
    }
    
    public void startStaticsUpdaterRunnable(int moduleId, int actionId, String advLink, int requestType)
    {
        StatisticsUpdateRunnable.startStaticsUpdaterRunnable(mContext, moduleId, actionId, advLink, requestType);
    }
    
    /**
     * 广告块显示
     * 
     * @param inflater
     * @param advBlock
     * @param position
     * @return
     */
    public static AdvBlockView AdvBlockViewCreate(LayoutInflater inflater, AdvertBlock advBlock, int position)
    {
        // Stays null when the block is null or its type is neither text nor image, so callers must
        // handle a null result.
        AdvBlockView view = null;
        
        if (advBlock != null)
        {
            if (AdvertBlock.ADV_BLOCK_TYPE_TEXT.equals(advBlock.getType()))
            {
                // The cast requires the root of this layout to be an AdvTextView, just as the
                // image branch requires an AdvImageView.
                view = (AdvTextView) inflater.inflate(R.layout.advtextview, null);
                ((LinearLayout)view.findViewById(R.id.advtextrowmain)).setBackgroundResource(R.drawable.advtext_bg);
            }
            else if (AdvertBlock.ADV_BLOCK_TYPE_IMG.equals(advBlock.getType()))
            {
                view = (AdvImageView) inflater.inflate(R.layout.advimageview, null);
            }
            
            if (view != null)
            {
                // Both fields are set before refresh because the subclass refresh reads them.
                view.mAdvBlock = resetAdvBlock(advBlock);
                view.mPosition = position;

                view.refresh();
            }
        }
        
        return view;
    }
    
    public AdvertBlock getmAdvBlock()
    {
        return mAdvBlock;
    }
    
    public void refreashView(AdvertBlock advBlock)
    {
        mAdvBlock = resetAdvBlock(advBlock);
        
        invalidate();
    }
    
    /**
     * Rotates rather than shuffles: the list keeps its cyclic order but starts at a random index.
     * For 4 links and a random start of 2, the new order is 2, 3, 0, 1. The block is updated
     * through its setter and the same object is returned. The list size is used as a divisor, so
     * the list of the block's type must hold at least one link.
     */
    private static AdvertBlock resetAdvBlock(AdvertBlock advBlock)
    {
        if (advBlock!= null)
        {
            if (AdvertBlock.ADV_BLOCK_TYPE_TEXT.equals(advBlock.getType()))
            {
                ArrayList<TextLink> array = (ArrayList<TextLink>) advBlock.getTxtLinks();
                ArrayList<TextLink> alinks = new ArrayList<TextLink>();
                int length = array.size();
                int firstNum = (int) (Math.random() * length) % length;
                
                for (int i = 0; i < length; i++)
                {
                    TextLink it = array.get((i + firstNum) % length);
                    alinks.add(it);
                }
                
                advBlock.setTxtLinks(alinks);
            }
            else if (AdvertBlock.ADV_BLOCK_TYPE_IMG.equals(advBlock.getType()))
            {
                ArrayList<ImageLink> iarray = (ArrayList<ImageLink>) advBlock.getImgLinks();
                ArrayList<ImageLink> ialinks = new ArrayList<ImageLink>();
                int ilength = iarray.size();
                int ifirstNum = (int) (Math.random()*ilength) % ilength;
                
                for (int i = 0; i < ilength; i++)
                {
                    ImageLink it = iarray.get((i + ifirstNum) % ilength);
                    ialinks.add(it);
                }
                
                advBlock.setImgLinks(ialinks);
            }
        }
        
        return advBlock;
    }
}
