/*
 * Tracks which top-level view is shown, either the web page (STATE_WEBVIEW) or the home view
 * (STATE_HOMEVIEW), together with at most one view to go back to and one to go forward to. The
 * back and forward checks combine this one-step view history with the page history of the attached
 * CustomWebView.
 */
package com.mellario.browser.main;

public class VisiableViewState {
    public static final String STATE_WEBVIEW="STATE_WEBVIEW";
    public static final String STATE_HOMEVIEW="STATE_HOMEVIEW";
    private String backView = null;
    private String currentView = null;
    private String forwardView = null;
    
    /**
     * The web-view checks call methods on this object, so it must be non-null whenever those
     * checks run.
     */
    private CustomWebView webView = null;
    
    public VisiableViewState(String backView, String currentView, String forwardView, CustomWebView webView) {
        this.backView = backView;
        this.currentView = currentView;
        this.forwardView = forwardView;
        this.webView = webView;
    }
    
    public VisiableViewState(String currentView, CustomWebView webView) {
        this(null, currentView, null, webView);
    }
    
    /**
     * 设置视图状态
     * 
     */
    public void setView(String backView, String currentView, String forwardView) {
        this.backView = backView;
        this.currentView = currentView;
        this.forwardView = forwardView;
    }

    /**
     * 仅设置当前状态，back 和 forward 置为空
     * 
     * @param currentView
     */
    public void setFirstView(String currentView) {
        this.backView = null;
        this.currentView = currentView;
        this.forwardView = null;
    }

    public void setBackView(String currentView) {
        // This is a one-step move backwards. From (back=HOME, current=WEB, forward=null), calling
        // setBackView(HOME) gives (null, HOME, WEB).
        this.forwardView = this.currentView;
        this.currentView = currentView;
        this.backView = null;
    }

    public void setForwardView(String currentView) {
        // This mirrors setBackView. From (null, HOME, WEB), calling setForwardView(WEB) gives
        // (HOME, WEB, null).
        this.backView = this.currentView;
        this.currentView = currentView;
        this.forwardView = null;
    }

    public boolean isBackEnable() {
        boolean result = true;
        // While the web page is shown, back is possible if the page history can go back or if a
        // back view is recorded. Otherwise only the recorded back view counts, and a null current
        // view falls into that branch.
        if(this.currentView!=null&&this.currentView.equals(STATE_WEBVIEW)){
          //当前显示的是webview
            if( webView.canGoBack()||backView!=null ){
            result = true;
            }else{
                result = false;
            }
        }else{
            if(backView!=null){
                result = true;
            }else{
                result = false;
            }
        }
        return result;
    }
    
    public boolean isWebViewBackEnable() {
        boolean result = true;
        if( webView.canGoBack() ){
            result = true;
        }else{
            result = false;
        }
        return result;
    }
    
    public boolean isWebViewForwardEnable() {
        boolean result = true;
        if( webView.canGoForward() ){
            result = true;
        }else{
            result = false;
        }
        return result;
    }

    
    public boolean isForwardEnable() {
        boolean result = true;
        // Uses the same rule as isBackEnable, applied to canGoForward and forwardView.
        if(this.currentView!=null&&this.currentView.equals(STATE_WEBVIEW)){
            //当前显示的是webview
              if( webView.canGoForward()||forwardView!=null ){
              result = true;
              }else{
                  result = false;
              }
          }else{
              if(forwardView!=null){
                  result = true;
              }else{
                  result = false;
              }
          }
        return result;
    }

    public boolean isSameToCurrentView(String view) {
        // A null current view never matches, not even a null argument.
        if(this.currentView==null){
            return false;
        }else{
            return this.currentView.equals(view);  
        }
    }
    public boolean isWebViewOnShow(){       
        // The constant comes first, so a null current view gives false instead of throwing.
        return STATE_WEBVIEW.equals(this.currentView);
    }
    public boolean isHomeViewOnShow(){
        return STATE_HOMEVIEW.equals(this.currentView);
    }

    public String getBackView() {
        return backView;
    }

    public String getCurrentView() {
        return currentView;
    }

    public String getForwardView() {
        return forwardView;
    }

}
