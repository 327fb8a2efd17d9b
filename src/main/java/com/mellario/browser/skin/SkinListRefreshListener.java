/*
 * Callbacks through which the skin list is asked to redraw its grid or reapply its wallpaper.
 */
package com.mellario.browser.skin;

public interface SkinListRefreshListener {

    /**
     * 需要刷新列表显示
     */
    public void onRefreshGridView();
    
    /**
     * 需要设置壁纸，从而显示
     */
    public void onSetWallpaper();
}
