/*
 * Holds a navigation page's url, id, version, card list and the settings of its top and bottom ad
 * blocks. Setters for the ad values take strings and store fixed defaults when the text is not an
 * integer. isValid also prunes the card list in place. Neither constructor keeps the Context.
 */
package com.mellario.browser.navigation;

import android.content.Context;

import java.util.Iterator;
import java.util.List;

public class NavPageData {
    
    private String mUrl = null;
    private String mId = null;
    
    /**
     * Defaults to 0 until setVersion is called.
     */
    private int mVersion;
    private List<Card> mCards = null;

    private int mTopAdvBlockId;
    private int mBottomAdvBlockId;
    
    private int mTopAdvProbability;
    private int mBottomAdvProbability;
    private int mTopAdvBlockType;
    private int mBottomAdvBlockType;

    public NavPageData(Context context) {
    }
    
    public NavPageData(Context context, String navData) {
        // The given string is stored as the url.
        mUrl = navData;
    }

    /**
     * Returns false only when no card list was set. Otherwise it removes, in place, each card
     * whose validate() is false and returns true, even if no cards remain. The list must support
     * Iterator.remove.
     */
    public boolean isValid() {
        if(mCards == null){
            return false;
        }else{
            Iterator<Card> it = mCards.iterator(); 
            while(it.hasNext() == true) {
                Card card =  it.next();  
                if(card.validate() == false){
                    it.remove();
                }
            }  
        }
        return true;
    }

    public void setId(String id) {
        this.mId = id;
    }
    
    public String getId() {
        return mId;
    }

    public void setVersion(int version) {
        this.mVersion = version;
    }
    
    public int getVersion() {
        return mVersion;
    }

    public void setCards(List<Card> cards) {
        this.mCards = cards;
    }
    
    public List<Card> getCards() {
        return mCards;
    }

    /**
     * A null or non-numeric id stores 0. For example, "12" gives 12 and "abc" gives 0.
     */
    public void setTopAdvBlockId(String id) {
        int iid = 0;
        try {
            iid = Integer.parseInt(id);
        } catch (NumberFormatException e) {
            iid = 0;
        }
        mTopAdvBlockId = iid;
    }
    
    public int getTopAdvBlockId() {
        return mTopAdvBlockId;
    }
    
    public void setBottomAdvBlockId(String id) {
        int iid = 0;
        try {
            iid = Integer.parseInt(id);
        } catch (NumberFormatException e) {
            iid = 0;
        }
        mBottomAdvBlockId = iid;
    }
    
    public int getBottomAdvBlockId() {
        return mBottomAdvBlockId;
    }
    
    /**
     * Unparsable text stores -1. parseInt does not trim, so " 50" also gives -1.
     */
    public void setTopAdvProbability(String probability) {
        int iprob = -1;
        try {
            iprob = Integer.parseInt(probability);
        } catch (NumberFormatException e) {
            iprob = -1;
        }
        mTopAdvProbability = iprob;
    }
    
    public int getTopAdvProbability() {
        return mTopAdvProbability;
    }
    
    public void setBottomAdvProbability(String probability) {
        int iprob = -1;
        try {
            iprob = Integer.parseInt(probability);
        } catch (NumberFormatException e) {
            iprob = -1;
        }
        mBottomAdvProbability = iprob;
    }
    
    public int getBottomAdvProbability() {
        return mBottomAdvProbability;
    }
    
    public String getUrl() {
        return mUrl;
    }

    /**
     * Returns the index of the first card whose id equals name, or -1 if none does. Both the card
     * list and name must be non-null.
     */
    public int getCardIndexByName(String name) {
        for (int i = 0; i < mCards.size(); i++) {
            if (name.equals(mCards.get(i).getId())) {
                return i;
            }
        }
        return -1;
    }

    public int getTopAdvBlockType() {
        return mTopAdvBlockType;
    }
    
    /**
     * Unparsable text stores -1, as for the probabilities.
     */
    public void setTopAdvBlockType(String type) {
        int iprob = -1;
        try {
            iprob = Integer.parseInt(type);
        } catch (NumberFormatException e) {
            iprob = -1;
        }
        mTopAdvBlockType = iprob;
    }

    public int getBottomAdvBlockType() {
        return mBottomAdvBlockType;
    }
    
    public void setBottomAdvBlockType(String type) {
        int iprob = -1;
        try {
            iprob = Integer.parseInt(type);
        } catch (NumberFormatException e) {
            iprob = -1;
        }
        mBottomAdvBlockType = iprob;
    }

}
