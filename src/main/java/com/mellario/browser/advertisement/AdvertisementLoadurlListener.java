/*
 * Callback for loading an ad's URL and for the never-show-ad choice.
 */
package com.mellario.browser.advertisement;

public interface AdvertisementLoadurlListener {
    public void LoadUrl(int type,int postion ,String url,int mode);
    public void NeverShowAd(boolean neverShow);
}
