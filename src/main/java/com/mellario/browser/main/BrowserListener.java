/*
 * Callback through which page-load progress is reported.
 */
package com.mellario.browser.main;

public interface BrowserListener {

    public void setLoadWebProgress(int progress);

}
