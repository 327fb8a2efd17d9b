/*
 * Holds one advertisement block from the navigation data: an id, a type string selecting text or
 * image display, its text and image link lists, and a probability string. validate removes invalid
 * links and reports whether the block still has something to show.
 */
package com.mellario.browser.navigation;

import java.util.Iterator;
import java.util.List;

/**
 * <pre>
 * 网络导航广告信息，一个广告块有多种类型的连接
 * 广告块的类型定义见ADV_BLOCK_TYPE_*
 * </pre>
 */

public class AdvertBlock
{
    public static final String ADV_BLOCK_ID_NONE = "0";
    
    public static final String ADV_BLOCK_TYPE_TEXT = "0";
    
    public static final String ADV_BLOCK_TYPE_IMG = "1";
    
    private String id;

    private String type;

    private List<TextLink> txtLinks;

    private List<ImageLink> imgLinks;
    
    /**
     * Null until set; the setter stores "0" when given null.
     */
    private String advProbability = null;
    
    /**
     * 获取属性id 
     * @return id 属性id 
     */
    public String getId() {
        return id;
    }

    /**
     * 设置属性id .
     * @param id 属性id
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * 获取属性type 
     * @return type 属性type 
     */
    public String getType() {
        return type;
    }

    /**
     * 设置属性type .
     * @param type 属性type
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * 获取属性txtLinks 
     * @return txtLinks 属性txtLinks 
     */
    public List<TextLink> getTxtLinks() {
        return txtLinks;
    }

    /**
     * 设置属性txtLinks .
     * @param txtLinks 属性txtLinks
     */
    public void setTxtLinks(List<TextLink> txtLinks) {
        this.txtLinks = txtLinks;
    }

    /**
     * 获取属性imgLinks 
     * @return imgLinks 属性imgLinks 
     */
    public List<ImageLink> getImgLinks() {
        return imgLinks;
    }

    /**
     * 设置属性imgLinks .
     * @param imgLinks 属性imgLinks
     */
    public void setImgLinks(List<ImageLink> imgLinks) {
        this.imgLinks = imgLinks;
    }
    
    /**
     * Text links take priority. When any text links exist, only they are checked and the image
     * links are left untouched; otherwise the image links are checked. Invalid entries are removed
     * in place through the iterator. The result is false when the checked list is absent, empty,
     * or empties out. For example, three text links of which two fail leaves one link and returns
     * true.
     */
    public boolean validate()
    {
        if (txtLinks == null || txtLinks.size() == 0)
        {
            if (imgLinks != null && imgLinks.size() != 0)
            {
                Iterator<ImageLink> iter = imgLinks.iterator();
                while (iter.hasNext())
                {
                    if (!iter.next().validate())
                    {
                        iter.remove();
                    }
                }
                
                if (imgLinks.size() == 0)
                {
                    return false;
                }
            }
            else
            {
                return false;
            }
        }
        else
        {
            Iterator<TextLink> iterTxt = txtLinks.iterator();
            while (iterTxt.hasNext())
            {
                if (!iterTxt.next().validate())
                {
                    iterTxt.remove();
                }
            }
            
            if (txtLinks.size() == 0)
            {
                return false;
            }
        }
        return true;
    }

    public String getAdvProbability()
    {
        return advProbability;
    }

    public void setAdvProbability(String advProbability)
    {
        if (advProbability == null)
        {
            this.advProbability = "0";
        }
        else
        {
            this.advProbability = advProbability;
        }
    }
}
