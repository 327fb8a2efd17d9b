/*
 * Builds the browser's top bar, which holds a URL field, a bookmark button and a go button that
 * can show go, stop or reload. The constructor inflates the layout, wires each view's events to a
 * BrowserTitleBarListener and applies the skin stored in shared preferences. Callers switch the go
 * button with updateGoButton and switch skins with refreshIconAndBg. Both depend on the shared
 * fields mGoBtnState and mSkinId. Events are forwarded to the listener only when they fire, so
 * setBrowserTitleBarListener must be called before the user touches the bar.
 */
package com.mellario.browser.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mellario.browser.R;
import com.mellario.browser.controller.Controller;
import com.mellario.browser.input.InputActivity;

public class TitleBar extends LinearLayout{
    private AutoCompleteTextView urlInputText;
    private LinearLayout bookmarkBtn;    
    private ImageView bookmarkicon;
    private ImageView goBtn;
    public static final int GOBTN_STATE_GO = 0;
    public static final int GOBTN_STATE_RELOAD = 1;
    public static final int GOBTN_STATE_STOP = 2;
    /**
     * Because the field is static, the bitmap is decoded on the first construction and then shared
     * by every TitleBar instance.
     */
    private static Bitmap PROCESS_BAR_BITMAP;
    private BrowserTitleBarListener browserTitleBarListener;
    /**
     * Holds one of the GOBTN_STATE constants. Click handling passes it to goButtonOnClick so the
     * listener knows which action the button showed.
     */
    private int mGoBtnState = GOBTN_STATE_GO;
    private RelativeLayout mLayout;
    /**
     * Zero selects the default drawables and any other value selects the _skin variants. The
     * constructor reads it from preferences and refreshIconAndBg replaces it.
     */
    private int mSkinId = 0;

    
    /**
     * A single watcher instance is kept so that the remove and add methods detach and reattach
     * exactly this object. Only afterTextChanged is forwarded, and without the text, so the
     * listener must read it back through getUrlInputText.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void afterTextChanged(Editable s) {
            
           browserTitleBarListener.urlInputOnTextChanged();
                   
        }
    };
    
    
    /**
     * Stores the state first so that refreshIconAndBg and the click handler see it. It then picks
     * the drawable by state and skin. STOP disables the URL field while the page loads, and GO and
     * RELOAD enable it again. Any other value is stored but changes no view.
     */
    public void updateGoButton(int goBtnState) {
        mGoBtnState = goBtnState;
        if (mGoBtnState == GOBTN_STATE_GO) {
            if (mSkinId != 0) {
                goBtn.setImageResource(R.drawable.title_bar_go_btn_bg_skin);
            } else  {
                goBtn.setImageResource(R.drawable.title_bar_go_btn_bg);
            }
            urlInputText.setEnabled(true);
        } else if (mGoBtnState == GOBTN_STATE_STOP) {
            if (mSkinId != 0) {
                goBtn.setImageResource(R.drawable.title_bar_stop_btn_bg_skin);
            } else {
                goBtn.setImageResource(R.drawable.title_bar_stop_btn_bg);
            }
            urlInputText.setEnabled(false);
        } else if (mGoBtnState == GOBTN_STATE_RELOAD) {
            if (mSkinId != 0) {
                goBtn.setImageResource(R.drawable.title_bar_reload_btn_bg_skin);
            } else {
                goBtn.setImageResource(R.drawable.title_bar_reload_btn_bg);
            }
            
            // Only the RELOAD branch clears the field's compound drawables.
            urlInputText.setCompoundDrawablesWithIntrinsicBounds(null, null, null,
                    null);
            urlInputText.setEnabled(true);
        }
    }
    
    public String getUrlInputText() {
        
        return urlInputText.getText().toString();
    }
    
    public void setUrlInputText(String url) {
        // Text equal to the hint string after trimming is drawn grey (0xffbbbbbb) so that it looks
        // like a placeholder. Any other text, including null, is drawn opaque black.
        if (url != null && url.trim().equals(getResources().getString(R.string.urlInputTextTip))) {
            urlInputText.setTextColor(0xffbbbbbb);
        } else {
            urlInputText.setTextColor(0xff000000);
        }
        urlInputText.setText(url);
    }
    
    public IBinder getUrlInputWindowToken() {
        return urlInputText.getWindowToken();
    }
    
    public void clearUrlInputFocus() {
        urlInputText.clearFocus();
    }
    
    /**
     * Wrapping a programmatic setUrlInputText between this call and addUrlInputTextChangedListener
     * keeps that change from reaching urlInputOnTextChanged.
     */
    public void removeUrlInputTextChangedListener() {
        urlInputText.removeTextChangedListener(textWatcher);
    }
    
    public void addUrlInputTextChangedListener() {
        urlInputText.addTextChangedListener(textWatcher);   
    }
    
    
    public void setBrowserTitleBarListener(
            BrowserTitleBarListener browserTitleBarListener) {
        this.browserTitleBarListener = browserTitleBarListener;
    }
    
    
    public TitleBar(Context context, AttributeSet attrs){
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating into this view has to happen before the findViewById lookups below, or they
        // would find nothing.
        inflater.inflate(R.layout.title_bar, this);
        if (null == PROCESS_BAR_BITMAP) {
            PROCESS_BAR_BITMAP = BitmapFactory.decodeResource(getResources(), R.drawable.process_bar);
        }

        bookmarkBtn = (LinearLayout) findViewById(R.id.title_bar_bookmark_btn);
        mLayout = (RelativeLayout) findViewById(R.id.title_bar_layout);
        bookmarkicon = (ImageView) findViewById(R.id.title_bar_bookmark_btn_img);
        bookmarkBtn.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                browserTitleBarListener.addButtonOnClick();
            }    
        });

        
        goBtn = (ImageView) findViewById(R.id.title_bar_go_btn);

        goBtn.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                browserTitleBarListener.goButtonOnClick(mGoBtnState); 
            }

        });

        urlInputText = (AutoCompleteTextView) findViewById(R.id.title_bar_url_text);
        // Autocomplete suggestions start after a single typed character.
        urlInputText.setThreshold(1);
        urlInputText.setCompoundDrawablePadding(5);

        urlInputText.setOnFocusChangeListener(new OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {
                
                browserTitleBarListener.urlEditFocusChange(hasFocus);
            }

        });
        // Whichever bar is built first installs the default shared preferences into the Controller
        // singleton, so the read below always has preferences to read from.
        if (Controller.getInstance().getPreferences() == null) {
            Controller.getInstance().setPreferences(PreferenceManager.getDefaultSharedPreferences(context));
        }
        // When a skin is active at construction, the go button gets the skin search icon directly
        // rather than through updateGoButton. The default skin keeps the layout's own images.
        mSkinId = Controller.getInstance().getPreferences().getInt("SkinCurrentId", 0);
        if (mSkinId != 0) {
            mLayout.setBackgroundResource(R.drawable.skin_title_bg);
            bookmarkicon.setImageResource(R.drawable.title_bar_bookmark_btn_bg_skin);
            goBtn.setImageResource(R.drawable.title_bar_search_btn_skin);
        }
        
        addUrlInputTextChangedListener();

        urlInputText.setOnKeyListener(new OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {
              return browserTitleBarListener.urlInputOnKeyListener(v, keyCode, event);

            }

        });
        // The field cannot take focus, so tapping it never opens the keyboard here. The click
        // handler below hands typing over to InputActivity.
        urlInputText.setFocusable(false);
        urlInputText.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                browserTitleBarListener.urlInputOnClickListener();
                // The activity is started from MainActivity.INSTANCE with request code 0, so its
                // result returns to MainActivity's onActivityResult with that code, not to this
                // view.
                Intent intent = new Intent(MainActivity.INSTANCE,InputActivity.class);
                MainActivity.INSTANCE.startActivityForResult(intent, 0);

            
            }
            
        });

        
    }
    //刷新标题栏中按钮的位图
    public void refreshIconAndBg(int id) {
        // Reapplies the background, the bookmark icon and the go-button image that matches the
        // stored mGoBtnState. A skin switch therefore keeps the button showing go, stop or reload.
        // Unlike updateGoButton, it leaves the URL field's enabled state alone.
        mSkinId = id;
        if (mSkinId == 0) {
            mLayout.setBackgroundResource(R.color.home_page_backgroup);
            bookmarkicon.setImageResource(R.drawable.title_bar_bookmark_btn_bg);
            if (mGoBtnState == GOBTN_STATE_GO) {
                goBtn.setImageResource(R.drawable.title_bar_go_btn_bg);
            } else if (mGoBtnState == GOBTN_STATE_STOP) {
                goBtn.setImageResource(R.drawable.title_bar_stop_btn_bg);
            } else if (mGoBtnState == GOBTN_STATE_RELOAD) {
                goBtn.setImageResource(R.drawable.title_bar_reload_btn_bg);
            }
            
        } else {
            mLayout.setBackgroundResource(R.drawable.skin_title_bg);
            bookmarkicon.setImageResource(R.drawable.title_bar_bookmark_btn_bg_skin);
            if (mGoBtnState == GOBTN_STATE_GO) {
                goBtn.setImageResource(R.drawable.title_bar_go_btn_bg_skin);
            } else if (mGoBtnState == GOBTN_STATE_STOP) {
                goBtn.setImageResource(R.drawable.title_bar_stop_btn_bg_skin);
            } else if (mGoBtnState == GOBTN_STATE_RELOAD) {
                goBtn.setImageResource(R.drawable.title_bar_reload_btn_bg_skin);
            }

        }
        
        
        
        
    }
    
    
    
}
