/*
 * Builds the browser's bottom bar, which has back, forward, settings, windows and home buttons and
 * a text field showing the open window count. Its single onClick dispatches by view id to a
 * BrowserToolBarListener, but the back and forward clicks are gated by the local fields canPrev
 * and forward_state. Those fields are set only by the enable, stop and refresh methods. mSkinId
 * chooses between default and _skin drawables in every method that draws. isNew, which is backed
 * by a preference, controls the "new feature" marker on the settings icon. The listener must be
 * set before the first click.
 */
package com.mellario.browser.main;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mellario.browser.R;
import com.mellario.browser.controller.Controller;

public class ToolBar extends LinearLayout implements android.view.View.OnClickListener{
    private ImageButton back;
    private ImageButton forward;
    private ImageButton setting;
    private ImageView windows;
    private ImageButton pagehome;
    private LinearLayout windowsLayout;
    private LinearLayout mLayout;
    private TextView windowsNumber;
    /**
     * This is the only back-button state. It is read both when redrawing for a skin change and
     * when gating back clicks.
     */
    private boolean canPrev = false;
    
    private BrowserToolBarListener browserToolBarListener;  
    /**
     * Starts at 1 (DISNEXT), so the forward button does nothing until setNextButtonEnable or
     * setNextButtonToStopButton is called.
     */
    private int forward_state = 1;   
    private final int NEXT = 0;   
    private final int DISNEXT = 1;   
    private final int STOP = 2; 
    private int mSkinId = 0;
    /**
     * Zero means the settings screen has not been opened yet, so the default skin shows the
     * settings icon with the "new" marker. Once settings has been opened, the value becomes 1 and
     * is persisted.
     */
    private int isNew = 0;
    public int getForward_state() {
        return forward_state;
    }



    /**
     * This getter and getSTOP expose the private state codes so that callers can compare them with
     * getForward_state(). NEXT (0) has no getter.
     */
    public int getDISNEXT() {
        return DISNEXT;
    }


    public int getSTOP() {
        return STOP;
    }

           
    public ToolBar(Context context, AttributeSet attrs){
        super(context, attrs);
        
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View toolbar = inflater.inflate(R.layout.tool_bar, this);
        mLayout = (LinearLayout) findViewById(R.id.tool_bar_layout);
        back = (ImageButton) toolbar.findViewById(R.id.back);
        back.setOnClickListener(this);
        
        forward = (ImageButton)toolbar.findViewById(R.id.forward);
        forward.setOnClickListener(this);
        
        setting = (ImageButton)toolbar.findViewById(R.id.setting);    
        setting.setOnClickListener(this);
        
        
        windows = (ImageView)toolbar.findViewById(R.id.windows);
        windows.setOnClickListener(this);
        pagehome = (ImageButton)toolbar.findViewById(R.id.pagehome);

        pagehome.setOnClickListener(this);
        
        windowsLayout = (LinearLayout)toolbar.findViewById(R.id.toolbar_window);
        windowsNumber = (TextView)toolbar.findViewById(R.id.tool_bar_windows_textview);
        // Installs default shared preferences into the Controller singleton if no other component
        // has done so yet. The reads below rely on this.
        if (Controller.getInstance().getPreferences() == null) {
            Controller.getInstance().setPreferences(PreferenceManager.getDefaultSharedPreferences(context));
        }
        isNew  = Controller.getInstance().getPreferences().getInt("PREFERENCES_TOOLBAR_NEW_FUNCTION", 0);
        mSkinId = Controller.getInstance().getPreferences().getInt("SkinCurrentId", 0);
        //第一次进入时刷新为皮肤
        if (mSkinId != 0) {
            mLayout.setBackgroundResource(R.drawable.skin_tool_bg);
            setting.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_setting_btn_bg_skin));
            windows.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_windows_btn_bg_skin));
            pagehome.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_home_btn_bg_skin));
            windowsNumber.setTextColor(getResources().getColor(R.color.toolbar_window_font_style_colors_skin));
        } else {
            // The "new" marker appears only with the default skin. A skinned bar always shows the
            // skinned settings icon.
            if (isNew == 0) {
                setting.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_setting_btn_bg_new));
            } else {
                setting.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_setting_btn_bg));
            }
            windows.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_windows_btn_bg));
            pagehome.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_home_btn_bg));
            windowsNumber.setTextColor(getResources().getColor(R.color.toolbar_window_font_style_colors));
        }
        
    }
    
    public void setBrowserToolBarListener(
            BrowserToolBarListener browserToolBarListener){
        this.browserToolBarListener = browserToolBarListener;
    }
    
    public boolean isPreviousButtonEnable(){
        return canPrev;
    }
    
    /**
     * Records canPrev together with the image, so that a later click and a later skin redraw both
     * reflect this call.
     */
    public void setPreviousButtonEnable(boolean isEnable){
        if (isEnable) {           
            if (mSkinId != 0) {
                back.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_prev_btn_bg_skin));
            } else {
                back.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_prev_btn_bg));
            }
            canPrev = true;
        } else {
            if (mSkinId != 0) {
                back.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_prev_disable_skin));
            } else {
                back.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_prev_disable));
            }
            canPrev = false;
        }
    }
    
    /**
     * Switches forward_state only between NEXT and DISNEXT. Only setNextButtonToStopButton sets
     * STOP.
     */
    public void setNextButtonEnable(boolean isEnable) {        
        if (isEnable) {                   
            if (mSkinId != 0) {
                forward.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_next_btn_bg_skin));
            } else {
                forward.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_next_btn_bg));
            }
            forward_state = NEXT;
        } else {
            if (mSkinId != 0) {
                forward.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_next_disable_skin));
            } else {
                forward.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_next_disable));
            }
            forward_state = DISNEXT;
        }
       
    }
    
    /**
     * Turns the forward button into a stop control. The next click sends nextButtonOnClick(false)
     * until setNextButtonEnable is called.
     */
    public void setNextButtonToStopButton() {
        if (mSkinId != 0) {
            forward.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_stop_btn_bg_skin));
        } else {
            forward.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_stop_btn_bg));
        }
        forward_state = STOP;
    }
    
    /**
     * Only positive counts change the text. A count of zero or below leaves the previous number on
     * screen.
     */
    public void setWindowCount(int windowCount) {
        if (windowCount > 0) {
            windowsNumber.setText(windowCount + "");
        }
        
    }
    //刷新工具条中按钮的位图
    public void refreshIconAndBg(int id) {
        // Redraws every button for the new skin and keeps the meaning of back and forward from
        // canPrev and forward_state. For example, with forward_state STOP and id 3, the forward
        // button gets tool_bar_stop_btn_bg_skin. With id 0 the settings icon is always the plain
        // one, whatever isNew holds.
        mSkinId = id;
        if (mSkinId == 0) {
            mLayout.setBackgroundResource(R.color.tool_bar_bottom_color);
            setting.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_setting_btn_bg));
            windows.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_windows_btn_bg));
            pagehome.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_home_btn_bg));
            windowsNumber.setTextColor(getResources().getColor(R.color.toolbar_window_font_style_colors));
            if (canPrev) {
                back.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_prev_btn_bg));
            } else {
                back.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_prev_disable));
            }
            if (forward_state == STOP) {
                forward.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_stop_btn_bg));
            } else if (forward_state == DISNEXT){
                forward.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_next_disable));
            } else {
                forward.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_next_btn_bg));
            }
        } else {
            mLayout.setBackgroundResource(R.drawable.skin_tool_bg);
            setting.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_setting_btn_bg_skin));
            windows.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_windows_btn_bg_skin));
            pagehome.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_home_btn_bg_skin));
            windowsNumber.setTextColor(getResources().getColor(R.color.toolbar_window_font_style_colors_skin));
            if (canPrev) {
                back.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_prev_btn_bg_skin));
            } else {
                back.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_prev_disable_skin));
            }
            if (forward_state == STOP) {
                forward.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_stop_btn_bg_skin));
            } else if (forward_state == DISNEXT){
                forward.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_next_disable_skin));
            } else {
                forward.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_next_btn_bg_skin));
            }
        }
    }
    
    /**
     * Drops the "new" marker by setting isNew to 1 and showing the plain settings icon. This
     * change is not persisted here.
     */
    public void refreshToolbarNewIcon() {       
        isNew = 1;
        setting.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_setting_btn_bg));
    }
    
    public int getIsNew() {
        return isNew;
    }
    
    //监听toolbar按钮点击事件处理
    public void onClick(View v) {
        // All buttons share this handler, which tells them apart by view id.
        switch (v.getId()) {
            case R.id.back:
                if (isPreviousButtonEnable()) {
                    browserToolBarListener.previousButtonOnClick();
                }
                break;
            case R.id.forward:
                // STOP maps to nextButtonOnClick(false) and NEXT maps to true. With DISNEXT the
                // click is ignored.
                if (forward_state == STOP) {
                    browserToolBarListener.nextButtonOnClick(false);
                } else if (forward_state == NEXT) {
                    browserToolBarListener.nextButtonOnClick(true);
                }
                
                break;
            case R.id.setting:    
                // The first settings click persists the flag and asks TabManager to refresh the
                // marker, when a TabManager exists. The settings listener is called on every
                // click.
                if (isNew == 0) {
                    Controller.getInstance().PreferencesPutInt("PREFERENCES_TOOLBAR_NEW_FUNCTION", 1);
                    if (TabManager.getInstant() != null) {
                        TabManager.getInstant().refreshToolbarNewIcon();
                    }
                }
                browserToolBarListener.settingButtonOnClick();
                break;
            case R.id.pagehome:  
                browserToolBarListener.homeButtonOnClick();               
                break;
            case R.id.windows:  
                browserToolBarListener.windowsButtonOnClick();
                break;
            
            default:                
                break;
                
        }        
    }
    
}
