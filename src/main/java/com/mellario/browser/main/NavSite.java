/*
 * Builds and runs the browser's home navigation area. It is a ViewPager of one to four pages: an
 * optional custom grid, the built-in grid, an optional list page and an optional home web page,
 * chosen from a feature flag and stored preferences. On its first call, showNavSite runs
 * initNavSiteData, then inflateNavSiteView, then initNavSiteView; later calls detach and reuse the
 * same FrameLayout. Page selection sets mCurrentNavStatus, the page hint and per-page show
 * counters, and focus, refresh, screenshot and statistics methods switch on that status. View
 * refreshes are queued through mNavSiteHandler by message code, and one static instance is kept
 * until destroy clears it.
 */
package com.mellario.browser.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.mellario.browser.R;
import com.mellario.browser.controller.Controller;
import com.mellario.browser.navigation.CustomNavigationDao;
import com.mellario.browser.navigation.CustomNavigationScrollContent;
import com.mellario.browser.navigation.HomeWebView;
import com.mellario.browser.navigation.ListPageContent;
import com.mellario.browser.navigation.ListPageController;
import com.mellario.browser.navigation.ScrollContentView;
import com.mellario.browser.statistics.StatisticsUpdateRunnable;
import com.mellario.browser.utils.Constants;
import com.mellario.browser.utils.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public class NavSite {
    /**
     * Message codes for mNavSiteHandler; each one picks which view the handler refreshes.
     */
    private static final int HANDLER_UPDATE_CUSTOM_GRID = 1;
    private static final int HANDLER_UPDATE_GRID = 2;
    
    private static final int HANDLER_UPDATE_LISTPAGE = 3;
    private static final int HANDLER_UPDATE_HOMEWEBIEW = 4;
    
    /**
     * Which pager page is current; onPageSelected sets it and requestFocus, refreshADs,
     * refreshAdv, addShowCount and updateNavSiteScreenShot switch on it.
     */
    public enum NavStatus{
        Nav_STATUS_CUSTOM_GRIDNAV,
        Nav_STATUS_GRIDNAV,
        Nav_STATUS_LISTPAGE,
        Nav_STATUS_HOMEWEB,
    }
    
    /**
     * Shared instance created lazily by getInstance; destroy sets it back to null so the next
     * getInstance builds a fresh one.
     */
    private static NavSite mNavSite;
    private Context mContext;
    
    private FrameLayout mSwitchView;
    private MainActivity mainActivity;
    
    /**
     * Stays null until initNavSiteView sets it to the grid page, so the switch-based methods need
     * the view built first; a switch on a null enum throws NullPointerException.
     */
    public NavStatus mCurrentNavStatus;         //当前视图状态
    private HomeWebView mHomeWebView = null;                    //网页视图
    
    private boolean haveWebPage = false;                //是否使用首页网页：false-不使用；true-使用
    private boolean haveListPage = false;               //是否使用清单页面：false-不使用；true-使用
    /**
     * True while showNavSite builds the view for the first time and false on later shows;
     * requestGridNavFocus only focuses the inner grid when it is false.
     */
    private boolean mIsFristStart = true;
    /**
     * Overwritten in initNavSiteData from controller feature 4, so the default only matters before
     * that call.
     */
    private boolean haveCustomNav = true;
    private String homePageUrl = null;
    /**
     * True only while the home web page is the selected page; isInWebWiew returns it.
     */
    private boolean isWebPage = false;
    /**
     * Lets onPageSelected load the list page's URL on its first selection only, after which it is
     * set to false.
     */
    private boolean isFirstStartListPage = true;
    
    private TabManager mTabManager;
    /**
     * Page views in pager order, built by initNavSiteView; mViewCount is their count and stays -1
     * until then.
     */
    private List<View> navViews = null;
    private int mViewCount = -1;
    
    private NavSiteHomeWebViewListener mHomeWebViewListener;
    
    public interface NavSiteHomeWebViewListener {
        void onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback);
        void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback);

        void onHideCustomView();
        
        void onNavPageSelected();
        
        void onNavHomePageStart(String url);
        void onNavHomePageFinish(String url);
        
        void updateTitle(String url);
        void dismissProgressBar();
        
        void setPreviousButton();//设置后退键状态
        
        void setLoadWebProgressForHomeWebView(int newProgress);
        boolean onMailTo(String url);
        boolean onExternalApplicationUrl(String url);
        
        void updateWindowCount();
    }
    
    /**
     * Creates the instance only if none exists; otherwise the arguments are ignored and the
     * existing instance is returned.
     */
    public static NavSite getInstance(TabManager tabManager, MainActivity mainActivity) {
        if (mNavSite == null) {
            mNavSite =  new NavSite(tabManager, mainActivity);
        }
        return mNavSite;
    }
    
    /**
     * Falls back to TabManager.getInstant() and MainActivity.INSTANCE; returns null when there is
     * no instance and no activity yet.
     */
    public static NavSite getInstance(){
        if(mNavSite == null && MainActivity.INSTANCE !=null){
            mNavSite = new NavSite(TabManager.getInstant(), MainActivity.INSTANCE);
        }
        return mNavSite;
    }
    
    /**
     * Public, so callers can also build instances outside the singleton; the activity doubles as
     * the Context used for inflation and DAOs.
     */
    public NavSite(TabManager tabManager,MainActivity mainActivity) {
        mTabManager = tabManager;
        this.mainActivity = mainActivity;
        mContext= mainActivity;
    }
    
    private ListPageController mListPageController ;
    
    
    private CustomNavigationDao mCustomNavigationDao;
    private NavViewPageChangeListener mNavViewPageChangeListener;
    private LayoutInflater mInflater;
    
    private CustomViewPager viewPager;
    private ScrollContentView mScGridView;
    private CustomNavigationScrollContent mNavigationScrollContent;
    private ListPageContent mListPageContent;
    
    /**
     * Set from outside through setHaveNewCustomGrid and cleared by the handler once the custom
     * grid is refreshed; volatile so a write from another thread is seen here.
     */
    private volatile boolean haveNewCustomGrid = false;
    
    private PageHintView mHintView;
    
    /**
     * Delegates to the ListPageController singleton to decide whether a list page exists.
     */
    private boolean checkHaveListPage(Context context){
        return ListPageController.getInstance(context).checkHaveListPage();
    }
    
    /**
     * A missing key defaults to Constants.URL_NO_HOMEWEB, so the web page is enabled only when a
     * stored URL differs from that value.
     */
    private boolean checkHaveHomeWebView(Context context){
        SharedPreferences mPreferences = Controller.getInstance().getPreferences();
        String url = mPreferences.getString(Constants.APPINFO_HOMEWEBURL, Constants.URL_NO_HOMEWEB);
        if(url.equals(Constants.URL_NO_HOMEWEB)){
            return false;
        }
        return true;
    }
    
    public void requestWebViewFocus(){
    	if(mHomeWebView != null){
    		mHomeWebView.requestFocus();
    	}
    }
    
    /**
     * Focuses the list container first and then the web view inside it, and does nothing if either
     * is missing.
     */
    public void requestListPageFocus(){
        if(mListPageContent != null && mListPageContent.getListPageWebView() != null){
            mListPageContent.requestFocus();
            mListPageContent.getListPageWebView().requestFocus();
        }
    }
    
    public void requestCustomGridNavFocus(){
        if(mNavigationScrollContent != null){
            mNavigationScrollContent.requestFocus();
        }
    }
    
    /**
     * On the first show only the scroll container takes focus; later shows pass focus on to its
     * grid view.
     */
    public void requestGridNavFocus(){
        if(mScGridView != null){
            mScGridView.requestFocus();
            if( mScGridView.getGridView()!= null && mIsFristStart == false){
                mScGridView.getGridView().requestFocus();
            }
        }
    }
    
    /**
     * Reads the feature flags and home URL that inflateNavSiteView and initNavSiteView branch on,
     * so it must run before both; the home URL falls back to Controller.getHomeWeburl when the
     * preference is absent.
     */
    public void initNavSiteData(){
        mInflater =(LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        haveCustomNav = Controller.getInstance().getFeatureEnable(4);
        haveListPage = checkHaveListPage(mContext);
        haveWebPage = checkHaveHomeWebView(mContext);
        
        if(haveWebPage){
            homePageUrl = Controller.getInstance().getPreferences()
                .getString(Constants.APPINFO_HOMEWEBURL, Controller.getInstance().getHomeWeburl());
            
        }
        
        mNavViewPageChangeListener = new NavViewPageChangeListener();
        mHomeWebViewListener = mTabManager.getHomeWebViewListener();
    }
    
    /**
     * Assembles the pages in the order custom grid, grid, list, web, skipping missing ones, so
     * indices shift with the flags: custom plus web gives custom at 0, grid at 1 and web at 2. It
     * relies on views created by inflateNavSiteView, and the parameter hides the field of the same
     * name.
     */
    public void initNavSiteView(FrameLayout mSwitchView){
        
        mScGridView.ScrollContentCreate(0);
        // View.setOverScrollMode exists only from API level 9, hence the version check.
        if(Build.VERSION.SDK_INT > 8){
            mScGridView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
        mCustomNavigationDao = new CustomNavigationDao(mContext);
        navViews = new ArrayList<View>();
        if(haveCustomNav){
            if(mNavigationScrollContent != null){
                mNavigationScrollContent.scrollContentCreate();
                if(Build.VERSION.SDK_INT > 8){
                    mNavigationScrollContent.setOverScrollMode(View.OVER_SCROLL_NEVER);
                }
            }
            // Each page is wrapped in a LinearLayout filling the pager, so the pager holds the
            // wrapper and not the content view itself.
            LinearLayout ll_customGrid = new LinearLayout(mContext);
            ll_customGrid.addView(mNavigationScrollContent,new LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
            navViews.add(ll_customGrid);
        }
        
        
        LinearLayout ScContent = new LinearLayout(mContext);
        ScContent.addView(mScGridView,new LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        LinearLayout ll = new LinearLayout(mContext);
        ll.addView(ScContent,new LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        navViews.add(ll);

        // The controller may return different content than the inflated one; when it returns none
        // or the list is disabled, haveListPage is forced false so the hint and page-selection
        // logic stop counting a list page.
        ListPageController mListPageController = ListPageController.getInstance(mContext);
        mListPageContent = mListPageController.getListPageContent(mContext, true, haveListPage);
        if(haveListPage && mListPageContent != null){
            navViews.add(mListPageContent);
        }else{
            haveListPage = false;
        }
        
        if(haveWebPage){
            mHomeWebView.SetMainActivity(mainActivity);
            mHomeWebView.HomeWebViewCreate(mTabManager);
            navViews.add(mHomeWebView);
        }
         // An offscreen limit equal to the page count keeps every page attached, so web and list
         // pages are not removed through destroyItem and rebuilt while the user swipes.
         ViewPagerAdapter adapter = new ViewPagerAdapter(mContext,navViews);
         viewPager = (CustomViewPager) mSwitchView.findViewById(R.id.viewPager);
         mViewCount = navViews.size();
         viewPager.setAdapter(adapter);
         viewPager.setOnPageChangeListener(mNavViewPageChangeListener);
         viewPager.setOffscreenPageLimit(mViewCount);
         viewPager.setPageMargin(20);
         viewPager.setPageMarginDrawable(R.color.home_page_backgroup_null);
        // Opens on the built-in grid, which sits at index 1 when the custom page is in front of it
        // and at 0 otherwise; the status is set to match.
        if(haveCustomNav){
            viewPager.setCurrentItem(1);
        }else{
            viewPager.setCurrentItem(0);
        }
        mCurrentNavStatus = NavStatus.Nav_STATUS_GRIDNAV;
        
        initHintView();
    }
    
    /**
     * Inflates with no parent because initNavSiteView adds the views itself; optional views are
     * inflated only when their flags are set. Needs mInflater from initNavSiteData.
     */
    public void inflateNavSiteView(){
        mSwitchView = (FrameLayout) mInflater.inflate(R.layout.switchview, null);
        mScGridView = (ScrollContentView) mInflater.inflate(R.layout.scrollcontentview, null);
        mHintView = (PageHintView) mSwitchView.findViewById(R.id.swirchview_page_hint);
        
        if(haveCustomNav){
            mNavigationScrollContent = (CustomNavigationScrollContent) mInflater.inflate(R.layout.custom_scroll_content_view, null);
        }
        if(haveWebPage){
            mHomeWebView = (HomeWebView) mInflater.inflate(R.layout.home_page_webview, null);
        }
        if(haveListPage){
            mListPageContent = (ListPageContent) mInflater.inflate(R.layout.list_page_content, null);
        }
    }
    
    /**
     * Does nothing without a hint view; otherwise the first pair is always replaced by the branch
     * below, so only the second block's choice lasts, for example (2,4) for custom, list and web
     * and (1,0) for the grid alone.
     */
    public void initHintView(){
        if(mHintView != null){
            if (haveCustomNav){
                mHintView.setPages(2, 4).showPageHint();
            }else{
                mHintView.setPages(1, 3).showPageHint();
            }
            
        if (haveListPage){
            if(haveCustomNav){
                if(haveWebPage){//H5 + custom + list
                    mHintView.setPages(2,4).showPageHint();
                }else{//custom + list
                    mHintView.setPages(2,3).showPageHint();
                }
            }else{
                if(haveWebPage){//H5 + list
                    mHintView.setPages(1, 3).showPageHint();
                }else{//list
                    mHintView.setPages(1, 2).showPageHint();
                }
            }
        }else{
            if(haveCustomNav){
                if(haveWebPage){//H5 + custom
                    mHintView.setPages(2, 3).showPageHint();
                }else{//custom
                    mHintView.setPages(2, 2).showPageHint();
                }
            }else{
                if(haveWebPage){//H5
                    mHintView.setPages(1, 2).showPageHint();
                }else{//grid page

                    mHintView.setPages(1, 0).showPageHint();
                }
            }
        }
    }
    }
    
    /**
     * The first call builds everything; later calls detach the existing view from its old parent,
     * because Android will not add a view that already has one, and then refresh ads for the
     * current page.
     */
    public FrameLayout showNavSite(){
        if(mSwitchView == null){
            mIsFristStart = true;
            this.initNavSiteData();
            this.inflateNavSiteView();
            this.initNavSiteView(mSwitchView);
        }else{
            mIsFristStart = false;
            ViewGroup vg = (ViewGroup) mSwitchView.getParent();
            if(vg != null){
                vg.removeView(mSwitchView);
            }
            refreshADs();
        }
        return mSwitchView;
    }
    
    /**
     * @brief 页面跳转获取焦点
     */
    public void requestFocus(){
        // The list page reloads its content instead of taking focus; the other pages move focus
        // into their own views.
        switch (mCurrentNavStatus) {
        case Nav_STATUS_CUSTOM_GRIDNAV : {
            this.requestCustomGridNavFocus();
            break;
        }
        
        case Nav_STATUS_GRIDNAV:{
            this.requestGridNavFocus();
            break;
        }
        
        case Nav_STATUS_LISTPAGE:{
            this.reloadListPageContent();
            break;
        }
        
        case Nav_STATUS_HOMEWEB:{
            this.requestWebViewFocus();
            break;
        }
        
        default:
            break;
        }
    }
    
    /**
     * The grid page always refreshes its ads, and the custom page always refreshes its grid; on
     * the other pages the custom grid is refreshed only when new items are pending.
     */
    public void refreshADs(){
        switch(mCurrentNavStatus){
            case Nav_STATUS_HOMEWEB:{
                if(haveNewCustomGrid){
                    mNavSiteHandler.sendEmptyMessage(HANDLER_UPDATE_CUSTOM_GRID);
                }
                break;
            }
            case Nav_STATUS_GRIDNAV:{
                mNavSiteHandler.sendEmptyMessage(HANDLER_UPDATE_GRID);
                
                //更新自定义视图
                if(haveNewCustomGrid){
                    mNavSiteHandler.sendEmptyMessage(HANDLER_UPDATE_CUSTOM_GRID);
                }
                break;
            }
            case Nav_STATUS_CUSTOM_GRIDNAV:{
                mNavSiteHandler.sendEmptyMessage(HANDLER_UPDATE_CUSTOM_GRID);
                break;
            }
            case Nav_STATUS_LISTPAGE:{
                if(haveNewCustomGrid){
                    mNavSiteHandler.sendEmptyMessage(HANDLER_UPDATE_CUSTOM_GRID);
                }
                break;
            }
        }
    }
    
    /**
     * Also hides the progress bar, so mHomeWebViewListener must already be set whenever a home web
     * view exists.
     */
    public void stopLoadingWebView(){
        if(mHomeWebView !=null && mHomeWebView.getHomeWebView() !=null){
            mHomeWebView.getHomeWebView().stopLoading();
            mHomeWebViewListener.dismissProgressBar();//disable progress
        }
    }
    
    /**
     * Reloads only while the web page is showing, so swiping elsewhere never triggers a background
     * reload.
     */
    public void reloadingWebView(){
        if(mCurrentNavStatus == NavStatus.Nav_STATUS_HOMEWEB
            && mHomeWebView != null && mHomeWebView.getHomeWebView() != null){
             mHomeWebView.getHomeWebView().reload();
        }
    }
    
    /**
     * Needs viewPager, so it must follow initNavSiteView; it also clears the singleton so the next
     * getInstance builds a new controller.
     */
    public void destroy() {
        viewPager.removeAllViews();
        if(mScGridView!=null){
            mScGridView.destroy();
            mScGridView = null;
        }
        mNavigationScrollContent = null;
        if(mHomeWebView != null){
            mHomeWebView.destroy();
            mHomeWebView = null;
        }
        ListPageController.getInstance(mContext).destroy();
        if(mListPageContent != null){
            mListPageContent.destoryListPage();
            mListPageContent = null;
        }
        mCustomNavigationDao = null;
        if(navViews != null){
            navViews.clear();
            navViews = null;
        }
        viewPager = null;
        mHintView = null;
        mSwitchView = null;
        mNavSite = null;
    }
    
    /**
     * Steps back one page, wrapping from the first to the last: with 3 pages, index 0 goes to 2
     * and index 2 goes to 1. A single page stays put.
     */
    public void changeNavStatus(){
        if(mViewCount != 1){
            if (viewPager.getCurrentItem() == 0) {
                viewPager.setCurrentItem(mViewCount-1);
            }else{
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
            }
        }
    }
    
    private void startStaticsUpdaterRunnable(int webType, int webState, String eventURL, int stayTime){
        StatisticsUpdateRunnable.startStaticsUpdaterRunnable(mContext, webType, webState, eventURL, stayTime);
    }
    
    /**
     * 增加自定义资源
     */
    public int addCustomGridItem(String id, String name, String imgUrl, String targetUrl) {
        // Returns -1 when there is no DAO (before initNavSiteView or after destroy); the id must
        // parse as a long or Long.parseLong throws NumberFormatException.
        int itemCount = -1;
        if(mCustomNavigationDao != null) {
                itemCount = mCustomNavigationDao.insertItem(Long.parseLong(id), imgUrl, name, targetUrl, 0, 1, 0);
        }
        return itemCount;
    }
    
    /**
     * 取得所有自定义资源id
     */
    public String getAllCustomGridItems(){
        // Returns an empty string when the DAO does not exist yet.
        String itemIds = "";
        if(mCustomNavigationDao != null){
            itemIds = mCustomNavigationDao.getAllItemId();
        }
        
        return itemIds;
    }
    
    
    /**
     * 重新刷新自定义资源
     */
    public void refreshNavigationScrollContent() {
        // Queued rather than run directly; the handler skips the refresh when no custom page
        // exists.
        mNavSiteHandler.sendEmptyMessage(HANDLER_UPDATE_CUSTOM_GRID);
    }
    
    /**
     * Type 0 refreshes the built-in grid and its ads, type 1 the custom grid; any other value does
     * nothing.
     */
    public void refreshImage(int type){
        if(type == 0){
            if(mScGridView !=null && mScGridView.getGridView() != null){
                mScGridView.getGridView().refresh();
                mScGridView.refreshAdv();
            }
        }else if(type == 1){
            if(mNavigationScrollContent != null && mNavigationScrollContent.getGridView() !=null){
                mNavigationScrollContent.getGridView().refresh();
            }
        }
        
    }

    public CustomNavigationScrollContent getmNavigationScrollContent() {
        return mNavigationScrollContent;
    }

    public void setmNavigationScrollContent(
            CustomNavigationScrollContent mNavigationScrollContent) {
        this.mNavigationScrollContent = mNavigationScrollContent;
    }

    public CustomNavigationDao getmCustomNavigationDao() {
        return mCustomNavigationDao;
    }

    public void setmCustomNavigationDao(CustomNavigationDao mCustomNavigationDao) {
        this.mCustomNavigationDao = mCustomNavigationDao;
    }

    /**
     * Last captured bitmap of the pager and the page that was showing when it was taken.
     */
    private NavStatus mLastScreenShotNavStatus;
    private Bitmap navSiteScreenshot;
    
    /**
     * Recaptures when nothing is cached, when the page changed since the last capture, or when the
     * web page is showing, since its content can change in place; otherwise the cached bitmap is
     * kept.
     */
    public void updateNavSiteScreenShot(){
        if (mLastScreenShotNavStatus == null || navSiteScreenshot == null) {
            navSiteScreenshot = ImageUtils.view2Bitmap(mSwitchView);
            mLastScreenShotNavStatus = mCurrentNavStatus;
        } else {
            if (mLastScreenShotNavStatus != mCurrentNavStatus) {
                navSiteScreenshot = ImageUtils.view2Bitmap(mSwitchView);
                mLastScreenShotNavStatus = mCurrentNavStatus;
            } else {
                switch (mCurrentNavStatus) {
                    case Nav_STATUS_HOMEWEB:
                        navSiteScreenshot = ImageUtils.view2Bitmap(mSwitchView);
                        mLastScreenShotNavStatus = mCurrentNavStatus;
                        break;
                    default:
                        break;
                }
            }
        } 
    }
    
    public Bitmap getNavSiteScreenshot() {
        return navSiteScreenshot;
    }

    /**
     * Returns an empty string when there is no home web page.
     */
    public String getHomeWebUrl(){
        String url = "";
        if(mHomeWebView != null){
            url = mHomeWebView.getHomeWebView().getUrl();
        }
        return url;
    }
    
    public HomeWebView getHomeWebView() {
        return mHomeWebView;
    }
    
    public String getHomeWebTitle(){
        String title = "";
        if(mHomeWebView != null){
            title = mHomeWebView.getHomeWebView().getTitle();
        }
        return title;
    }
    
    public boolean isInWebWiew(){
        return isWebPage;
    }
    
    /**
     * False when the home web page is disabled; otherwise asks its inner web view.
     */
    public boolean isHomeWebViewCanBack(){
        if(mHomeWebView != null){
            return mHomeWebView.getHomeWebView().canGoBack();
        }
        return false;
    }
    
    public boolean isHomeWebViewCanForward(){
        if(mHomeWebView != null){
            return mHomeWebView.getHomeWebView().canGoForward();
        }
        return false;
    }
    
    public void homeWebViewGoBack(){
        if(mHomeWebView != null && mHomeWebView.getHomeWebView().canGoBack()){
            mHomeWebView.getHomeWebView().goBack();
        }
    }
    
    public void homeWebViewGoForward(){
        if(mHomeWebView != null && mHomeWebView.getHomeWebView().canGoForward()){
            mHomeWebView.getHomeWebView().goForward();   
        }
    }

    /**
     * While true, selecting the web page loads homePageUrl; nothing in this class clears it, so
     * only the setter below turns that off.
     */
    private boolean mIsFristStartWebPage = true;
    
    public boolean ismIsFristStartWebPage() {
        return mIsFristStartWebPage;
    }

    public void setmIsFristStartWebPage(boolean mIsFristStartWebPage) {
        this.mIsFristStartWebPage = mIsFristStartWebPage;
    }

    /**
     * Fetches the listener from the TabManager lazily when it has not been set yet.
     */
    public NavSiteHomeWebViewListener getmHomeWebViewListener() {
        if(mHomeWebViewListener == null){
            if(mTabManager != null){
                mHomeWebViewListener = mTabManager.getHomeWebViewListener();
            }
        }
        return mHomeWebViewListener;
    }

    public void setmHomeWebViewListener(
            NavSiteHomeWebViewListener mHomeWebViewListener) {
        this.mHomeWebViewListener = mHomeWebViewListener;
    }
    
    /**
     * Both getters below dereference mHomeWebView directly, so they need the web page to be
     * enabled.
     */
    public boolean isHomeWebViewLoading(){
        return mHomeWebView.isloading();
    }
    
    public int getHomeWebViewProgress(){
        return mHomeWebView.getProgress();
    }

    public boolean isFirstStartListPage() {
        return isFirstStartListPage;
    }

    public void setFirstStartListPage(boolean isFirstStartListPage) {
        this.isFirstStartListPage = isFirstStartListPage;
    }
    
    /**
     * Queued on the handler, which loads only while a list page exists.
     */
    public void reloadListPageContent(){
        mNavSiteHandler.sendEmptyMessage(HANDLER_UPDATE_LISTPAGE);
    }
    
    /**
     * Queued so that the title is read when the handler runs, not at the time of the call.
     */
    public void updateHomeWebViewTitle(){
        mNavSiteHandler.sendEmptyMessage(HANDLER_UPDATE_HOMEWEBIEW);
    }
    
    /**
     * Pages are the prebuilt views themselves, so each view also serves as its own page key.
     */
    private class ViewPagerAdapter extends PagerAdapter{  
        private List<View> views ;

        public ViewPagerAdapter(Context context, List<View> views) {  
            this.views = views;
        } 
        /**
         * Removes the view from the pager; instantiateItem adds the same view back, so page state
         * lives in the views and not in the adapter.
         */
        @Override  
        public void destroyItem(View collection, int position, Object object) {  
            ((ViewPager) collection).removeView(views.get(position));  
        } 
        
        @Override  
        public int getCount() {  
            return views.size();  
        } 
        
        @Override
        public Object instantiateItem(View collection, int position) {
            ((ViewPager) collection).addView(views.get(position));  
            return views.get(position);  
        }
        
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison works because instantiateItem returns the very view it added.
            return (view == object); 
        }
    } 
    
    /**
     * Runs the queued refreshes on the Looper of the thread that created this instance, one branch
     * per message code; unknown codes fall through to the base handler.
     */
    private Handler mNavSiteHandler = new Handler(){
        public void handleMessage(Message msg) {
            switch(msg.what){
                // Clears the pending flag only after a real refresh, so the request stays pending
                // while no custom page exists.
                case HANDLER_UPDATE_CUSTOM_GRID:{
                    if(mNavigationScrollContent != null){
                        mNavigationScrollContent.scrollContentRefresh(true);
                        haveNewCustomGrid = false;
                    }
                    break;
                }
                
                case HANDLER_UPDATE_GRID:{
                    if(mScGridView != null && mScGridView.getGridView() != null){
                        mScGridView.refreshAdv();
                    }
                    break;
                }
                
                case HANDLER_UPDATE_LISTPAGE:{
                    if(haveListPage && mListPageContent != null){
                        mListPageContent.loadCurrentLocalUrl();
                    }
                    break;
                }
                
                // A null or whitespace-only title makes the URL the displayed title, so "  " shows
                // the page URL instead.
                case HANDLER_UPDATE_HOMEWEBIEW:{
                    String title = mHomeWebView.getHomeWebView().getTitle();
                    if(title!= null && !title.trim().equals("")){
                        mHomeWebViewListener.updateTitle(mHomeWebView.getHomeWebView().getTitle());
                    }else{
                        mHomeWebViewListener.updateTitle(mHomeWebView.getHomeWebView().getUrl());
                    }
                    break;
                }
            }
            
            super.handleMessage(msg);
        };
    };

    public boolean isHaveNewCustomGrid() {
        return haveNewCustomGrid;
    }

    public void setHaveNewCustomGrid(boolean haveNewCustomGrid) {
        this.haveNewCustomGrid = haveNewCustomGrid;
    }
    
    /**
     * Maps the selected index to a page. Which page an index means depends on the flags, since
     * missing pages shift the later ones forward.
     */
    private class NavViewPageChangeListener extends ViewPager.SimpleOnPageChangeListener{
        @Override
        public void onPageScrollStateChanged(int state) {
            super.onPageScrollStateChanged(state);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
        
        @Override
        public void onPageSelected(int position) {
            // Index 0 is the custom page when it exists and the built-in grid otherwise.
            if(position == 0){
                if(haveCustomNav){
                    if(haveListPage){
                        if(haveWebPage){//H5 + custom + list
                            mHintView.setPages(1, 4).showPageHint();
                        }else{//custom + list
                            mHintView.setPages(1, 3).showPageHint();
                        }
                    }else{
                        if(haveWebPage){//H5 + custom
                            mHintView.setPages(1, 3).showPageHint();
                        }else{//custom
                            mHintView.setPages(1, 2).showPageHint();
                        }
                    }
                    mCurrentNavStatus = NavStatus.Nav_STATUS_CUSTOM_GRIDNAV;
                    // Counter slots as used by addShowCount: 0 list, 1 grid, 2 web, 3 custom.
                    showCount[3]++;
                }else {
                    mCurrentNavStatus = NavStatus.Nav_STATUS_GRIDNAV;
                    if(haveListPage){
                        if(haveWebPage){//H5+list
                            mHintView.setPages(1, 3).showPageHint();
                        }else{//list
                            mHintView.setPages(1,2).showPageHint();
                        }
                    }else{
                        if(haveWebPage){//H5
                            mHintView.setPages(1,2).showPageHint();
                        }else{//grid page
                            mHintView.setPages(1,0).showPageHint();
                        }
                    }
                    showCount[1]++;
                    refreshADs();
                }
                isWebPage = false;              //非网页
            } else if(position == 1){
                if(haveCustomNav){
                    mCurrentNavStatus = NavStatus.Nav_STATUS_GRIDNAV;   //设置状态为grid
                    if (haveListPage){
                            if(haveWebPage){//H5 + custom + list
                                mHintView.setPages(2,4).showPageHint();
                            }else{//custom + list
                                mHintView.setPages(2, 3).showPageHint();
                            }
                    }else{
                        if(haveWebPage){//H5 + custom
                            mHintView.setPages(2, 3).showPageHint();
                        }else{//custom
                            mHintView.setPages(2, 2).showPageHint();
                        }
                    }
                    isWebPage = false;              //非网页
                    refreshADs();
                    showCount[1]++;
                    // Leaving the web page stops any load still running there.
                    stopLoadingWebView();
                }else if (haveListPage){
                    mCurrentNavStatus = NavStatus.Nav_STATUS_LISTPAGE;  //设置状态为LISTPAGE
                    if(isFirstStartListPage && mListPageContent != null){
                        mListPageContent.loadCurrentLocalUrl();
                        isFirstStartListPage = false;
                    }
                    if(haveWebPage){//H5 + list
                        mHintView.setPages(2, 3).showPageHint();
                    }else{//list
                        mHintView.setPages(2, 2).showPageHint();
                    }
                    isWebPage = false;              //非网页
                    showCount[0]++;
                    stopLoadingWebView();
                }else if(haveWebPage){
                    mCurrentNavStatus = NavStatus.Nav_STATUS_HOMEWEB;   //设置状态为HOMEWEB
                    isWebPage = true;               //是网页
                    mHintView.setPages(2,2).showPageHint();
                    // Loads the home URL only while the first-start flag is set; otherwise the web
                    // view keeps whatever it already shows.
                    if(mIsFristStartWebPage){
                    	mHomeWebView.getHomeWebView().loadUrl(homePageUrl);
                    }
                    updateHomeWebViewTitle();
                    // Status is already HOMEWEB here, so requestFocus focuses the home web view.
                    requestFocus();
                    showCount[2]++;
                    startStaticsUpdaterRunnable(2, 3, homePageUrl, 1);
                }
            } else if(position == 2){
                if (haveCustomNav) {
                    if(haveListPage){
                        if(haveWebPage){//H5 + custom + list
                            mHintView.setPages(3,4).showPageHint();
                        }else{//custom + list
                            mHintView.setPages(3, 3).showPageHint();
                        }
                        mCurrentNavStatus = NavStatus.Nav_STATUS_LISTPAGE;//设置状态为LISTPAGE
                        if(isFirstStartListPage && mListPageContent != null){
                            mListPageContent.loadCurrentLocalUrl();
                            isFirstStartListPage = false;
                        }
                        isWebPage = false;              //不是网页
                        // With status LISTPAGE this refreshes the custom grid only when new items
                        // are pending.
                        refreshADs();
                        stopLoadingWebView();
                        showCount[0]++;
                    }else{
                        if(haveWebPage){//H5 + custom
                            mCurrentNavStatus = NavStatus.Nav_STATUS_HOMEWEB;//设置状态为HOMEWEB
                            mHintView.setPages(3,3).showPageHint();
                            if(mIsFristStartWebPage){
                            	mHomeWebView.getHomeWebView().loadUrl(homePageUrl);
                            }
                            isWebPage = true; 
                            updateHomeWebViewTitle();
                            requestFocus();
                            showCount[2]++;
                            startStaticsUpdaterRunnable(2, 3, homePageUrl, 1);
                        }
                    }
                }else{
                    mCurrentNavStatus = NavStatus.Nav_STATUS_HOMEWEB;
                    if(mIsFristStartWebPage){
                    	mHomeWebView.getHomeWebView().loadUrl(homePageUrl);
                    }
                    mHintView.setPages(3, 3);
                    mHintView.showPageHint();
                    updateHomeWebViewTitle();
                    requestFocus();
                    isWebPage = true; 
                    showCount[2]++;
                    startStaticsUpdaterRunnable(2, 3, homePageUrl, 1);
                }
            }else if(position == 3){
                isWebPage = true; 
                mCurrentNavStatus = NavStatus.Nav_STATUS_HOMEWEB;
                showCount[2]++;
                startStaticsUpdaterRunnable(2, 3, homePageUrl, 1);
                if(mIsFristStartWebPage){
                	mHomeWebView.getHomeWebView().loadUrl(homePageUrl);
                }
                updateHomeWebViewTitle();
                mHintView.setPages(4, 4);
                mHintView.showPageHint();
                requestFocus();
            }
            // Runs after every selection, so the listener must be set before the first swipe.
            mHomeWebViewListener.onNavPageSelected();
            mHomeWebViewListener.setPreviousButton();
        }//end OnPageSelected
    }
    
    /**
     * Page show counts indexed 0 list, 1 grid, 2 web, 3 custom.
     */
    private int[] showCount = {0,0,0,0};
    
    /**
     * Counts one more show of the current page without a page change, using the same slots as
     * onPageSelected.
     */
    public void addShowCount(){
        switch (mCurrentNavStatus) {
            case Nav_STATUS_CUSTOM_GRIDNAV:{
                showCount[3]++;
                break;
            }
            case Nav_STATUS_GRIDNAV:{
                showCount[1]++;
                
                break;
            }
            case Nav_STATUS_HOMEWEB:{
                showCount[2]++;
                break;
            }
            case Nav_STATUS_LISTPAGE:{
                showCount[0]++;
                break;
            }
            
        }
    }
    
    /**
     * Snapshot of showCount taken by getStatisticsRecord and subtracted by resetShowCount.
     */
    private int[] showCountOri = {0,0,0,0 };
    
    /**
     * Copies the counts into the snapshot and returns that same array each time, so a caller
     * holding it sees it change on the next call.
     */
    public int[] getStatisticsRecord(){
        for(int i =0 ; i< showCount.length; i++){
            showCountOri[i] = showCount[i];
        }
        return showCountOri;
    }
    
    /**
     * Subtracts the last snapshot instead of zeroing, so shows counted after the snapshot survive:
     * a count of 5 recorded, then 2 more shows, leaves 2.
     */
    public void resetShowCount(){
        for(int i =0 ; i< showCount.length; i++){
            showCount[i] = showCount[i] - showCountOri[i];
        }
    }
    
    public void clearHomeWebViewCache(boolean includeDiskFiles){
        if (mHomeWebView != null && mHomeWebView.getHomeWebView() != null) {
            mHomeWebView.getHomeWebView().clearCache(includeDiskFiles);
        }
    }
    
    public void initializeHomeVewViewOptions(){
        if (mHomeWebView != null && mHomeWebView.getHomeWebView() != null) {
            mHomeWebView.getHomeWebView().initializeOptions();
        }
    }
    
    /**
     * Re-reads the home URL preference first, so a changed setting takes effect on this load.
     */
    public void refreshHomeWebView(){
        if(mHomeWebView !=null && mHomeWebView.getHomeWebView() != null){
            homePageUrl = Controller.getInstance().getPreferences()
                            .getString(Constants.APPINFO_HOMEWEBURL, Controller.getInstance().getHomeWeburl());
            mHomeWebView.getHomeWebView().loadUrl(homePageUrl);
        }
    }
    
    /**
     * Refreshes ads only while the built-in grid page is showing; the other pages are ignored.
     */
    public void refreshAdv() {
        switch (mCurrentNavStatus) {
            case Nav_STATUS_GRIDNAV:
                if (mScGridView != null && mScGridView.getGridView() != null) {
                    mScGridView.refreshAdv();
                }
                break;
            
            default:
                break;
        }
    }
    
}
