/*
 * Shows downloads in an expandable list with two groups: group 0 holds the adapter's in-progress
 * items (getDownlings) and group 1 its finished items (getDownleds). The activity registers with
 * DownloadMgr in onCreate and unregisters in onDestroy. Each event either updates row views in
 * place, through view maps the adapter keys by item id, or rebuilds the adapter through
 * refreshData. The toolbar delete-all icon switches between enabled and disabled drawables,
 * skinned or plain. The choice depends on which group is expanded and whether that group has
 * items. Long-pressing a child row opens a menu to show details or delete that one item.
 */
package com.mellario.browser.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mellario.browser.R;
import com.mellario.browser.config.ConfigManager;
import com.mellario.browser.main.SystemManager;
import com.mellario.browser.skin.SkinManager;
import com.mellario.browser.tools.SystemTools;
import com.mellario.browser.utils.ApplicationUtils;
import com.mellario.browser.utils.LogUtils;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class DownloadsListActivity extends ExpandableListActivity implements IDownloadEventsListener
{
    private static final String TAG = DownloadsListActivity.class.getName();

    /**
     * Holds the running activity. It is set in onCreate before super.onCreate and the layout, and
     * cleared in onDestroy, so readers may see an instance whose views are not yet bound. Volatile
     * makes a write visible to other threads.
     */
    public static volatile DownloadsListActivity INSTANCE = null;

    /**
     * Each id is both added to the menu in onCreateContextMenu and matched in
     * onContextItemSelected, so the two places must stay in step.
     */
    private static final int CONTEXT_MENU_DETAIL = 1;

    private static final int CONTEXT_MENU_DELETE = 2;

    /**
     * fillData replaces this on every refresh. Lists or view maps taken from an older adapter go
     * stale after any refreshData call.
     */
    private DownloadListAdapter mAdapter = null;

    private Context mContext;

    private ImageView mBack;

    private ImageView mHome;

    private ImageView mDeleteAlll;

    private RelativeLayout mLayout;

    private RelativeLayout mTitle;

    private RelativeLayout mTool;

    private FrameLayout mContent;

    /**
     * Last state of the checkbox in the delete-all dialog for finished downloads. It is passed
     * back as the dialog's initial value, so the choice carries over to later dialogs.
     */
    private boolean ischeck = true;

    /**
     * Same role as ischeck, but for the single-item delete dialog of a finished download.
     */
    private boolean ischeckitem = true;

    /**
     * Read and written here through its accessors and not otherwise used inside this class.
     */
    private boolean issdcardok = true;

    /**
     * Scratch flags for refreshData: index 0 or 1 is set to 1 when that group was expanded before
     * the adapter was rebuilt.
     */
    private int group[] = new int[2];

    /**
     * The last context menu built for a child row. It is kept so structural download events can
     * close it before positions shift under it.
     */
    private ContextMenu mMenu = null;

    /**
     * Zero selects the plain drawables and any other value the skinned ones. It is reset to 0 when
     * the skin bitmap cannot be loaded.
     */
    private int mSkinId = 0;

    /**
     * Group targeted by the delete-all confirmation. It is set right after the dialog is shown and
     * read when the user confirms; at -1 neither delete loop runs.
     */
    private int mCurGroup = -1;

    /**
     * Last delete icon chosen by the expand and collapse listeners, saved in onSaveInstanceState
     * and re-applied in onCreate. A value of -1 means no listener has chosen one yet.
     */
    private int mDrawableId = -1;

    /**
     * Sets up the app singletons, binds the views, builds the adapter, applies the skin and picks
     * the initial delete icon. It then restores any saved icon and wires the toolbar buttons and
     * group listeners.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The singleton is created and its two init steps run in order before super.onCreate and
        // before any view is touched.
        SystemManager.createInstance(this);
        SystemManager.getInstance().initStep0();
        SystemManager.getInstance().initStep1();
        LogUtils.onError(this);
        mContext = this;
        INSTANCE = this;
        super.onCreate(savedInstanceState);
        // Must run before setContentView; Android rejects requesting a window feature after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.download_list);

        getApplicationContext();
        // ExpandableListActivity requires its list to use android.R.id.list.
        ExpandableListView mList = (ExpandableListView) findViewById(android.R.id.list);
        mList.setDivider(null);
        // With this, a long press on a row calls onCreateContextMenu.
        registerForContextMenu(mList);

        // Must come before any DownloadMgr.getInstance() call below or in the listeners.
        DownloadMgr.createInstance(getApplicationContext(), false, false);

        SystemTools.setActivityBrightness(this);

        mBack = (ImageView) findViewById(R.id.download_back);
        mHome = (ImageView) findViewById(R.id.download_home);
        mDeleteAlll = (ImageView) findViewById(R.id.download_delete);
        mLayout = (RelativeLayout) findViewById(R.id.download_layout);
        mTitle = (RelativeLayout) findViewById(R.id.title);
        mTool = (RelativeLayout) findViewById(R.id.download_toolbar);
        mContent = (FrameLayout) findViewById(R.id.download_list_content);

        // Runs after the views are bound because fillData sets the delete icon. mSkinId is still 0
        // here, so the plain disabled icon is applied, and the skin code below may replace it.
        fillData();
        mSkinId = ConfigManager.getSkinCurrentId(0);
        if (mSkinId != 0)
        {
            Bitmap b = SkinManager.getInstance().getSkin();
            if (b != null)
            {
                BitmapDrawable bg = new BitmapDrawable(getResources(), b);
                mLayout.setBackgroundDrawable(bg);

                mTitle.setBackgroundResource(R.drawable.skin_title_bg);
                mTool.setBackgroundResource(R.drawable.skin_tool_bg);

                mBack.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_prev_btn_bg_skin));
                mHome.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_home_btn_bg_skin));
                mDeleteAlll.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_delete_btn_bg_skin));

                mContent.setBackgroundResource(R.drawable.skin_mid);
            }
            else
            {
                mSkinId = 0;
                Toast.makeText(this, R.string.skin_add_error,Toast.LENGTH_SHORT).show();
            }
        }

        // With in-progress items present, group 0 starts expanded and the icon is enabled. The
        // expand listener is attached further down, so it does not fire here and mDrawableId stays
        // -1.
        if (mAdapter.getDownlings().size()>0) {
            getExpandableListView().expandGroup(0);
            if (mSkinId != 0)
            {
                mDeleteAlll.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_delete_btn_bg_skin));
            }
            else
            {
                mDeleteAlll.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_delete_btn_bg));
            }
        }

        // Paired with removeDownloadListener in onDestroy; from here on onDownloadEvent can fire.
        DownloadMgr.getInstance().addDownloadListener(this);

        // When no group is expanded, for example when nothing is downloading, the delete icon is
        // shown disabled.
        if (getExpandableListView().isGroupExpanded(0) || getExpandableListView().isGroupExpanded(1)) {

          } else {
              if (mSkinId != 0)
              {
                  mDeleteAlll.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_toobar_delete_disable_skin));
              }
              else
              {
                  mDeleteAlll.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_toobar_delete_shadow));
              }
          }
        if (getExpandableListView().isGroupExpanded(0) || getExpandableListView().isGroupExpanded(1)) {
           
          } else {
              if (mSkinId != 0)
              {
                      mDeleteAlll.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_toobar_delete_disable_skin));
              }
              else
              {
                  mDeleteAlll.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_toobar_delete_shadow));
              }
          }
        
        // Restores state only when the bundle carries the marker written by onSaveInstanceState.
        // The saved icon then overrides the one computed above.
        if (null != savedInstanceState) {        	
        	if (savedInstanceState.getString("recovery")!=null && savedInstanceState.getString("recovery").equals("recovery")) {
        		// -1 means no drawable was chosen before the state was saved
        		int savedDrawableId = savedInstanceState.getInt("DrawableId");
        		if (savedDrawableId != -1) {
        			mDeleteAlll.setImageDrawable(getResources().getDrawable(savedDrawableId));
        		}
        	}        		
		}
        // Tapping delete-all shows a confirmation for the expanded group if it has items;
        // otherwise the tap does nothing.
        mDeleteAlll.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                View.OnClickListener onYes = new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // 删除数据,文件
                        List<DownloadItem> mDownloadings = mAdapter.getDownlings();
                        List<DownloadItem> mDownloadeds = mAdapter.getDownleds();

                        // mCurGroup was set when the dialog opened, so by the time the user
                        // confirms it names the group whose dialog was shown.
                        if (mCurGroup == 0) {
                            for (Iterator<DownloadItem> iter = mDownloadings.iterator(); iter.hasNext();) {
                                DownloadItem item = iter.next();

                                DownloadMgr.getInstance().deleteDownloadItem(item,
                                        item.getFileName(), false, false,
                                        false);
                            }
                        }
                        if (mCurGroup == 1) {
                            for (Iterator<DownloadItem> iter = mDownloadeds.iterator(); iter.hasNext();) {
                                DownloadItem item = iter.next();

                                // Finished items pass the dialog's checkbox state as the fourth
                                // argument, where in-progress items above always pass false.
                                DownloadMgr.getInstance().deleteDownloadItem(item,
                                        item.getFileName(), false, ischeck,
                                        false);
                            }
                        }
                        // Rebuilds the adapter so the deleted rows disappear, while keeping the
                        // same group expanded.
                        refreshData();
                    }
                };

                // Only stores the checkbox state; it takes effect when onYes runs.
                CompoundButton.OnCheckedChangeListener onCheck = new CompoundButton.OnCheckedChangeListener()
                {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked)
                    {
                        ischeck = isChecked;
                        
                    }
                };
                // Because expanding one group collapses the other, these two branches do not both
                // show a dialog. Each branch records its group right after showing its dialog.
                if (getExpandableListView().isGroupExpanded(0)&&mAdapter.getDownlings().size()>0) {
                	ApplicationUtils.showDialogs(mContext,
                            mContext.getString(R.string.replace_empty),
                            mContext.getString(R.string.replace_emptyConfirm), onYes,
                            null);
                	mCurGroup = 0;
                }

                if (getExpandableListView().isGroupExpanded(1)&&mAdapter.getDownleds().size()>0) {
                	ApplicationUtils.showDownloadDeleteDialogs(mContext, mContext
                            .getString(R.string.replace_empty), mContext
                            .getString(R.string.replace_deletedownloadfiles), onYes, null,
                            onCheck, ischeck);
                    mCurGroup = 1;
                }
                
            }
        });
        mBack.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                finish();
            }
        });
        // Asks the caller to open a new tab at about:start. When this activity is embedded in a
        // parent activity, the result goes on the parent so it reaches the original caller.
        mHome.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent result = new Intent();
                result.putExtra("EXTRA_ID_NEW_TAB", true);
                result.putExtra("EXTRA_ID_URL", "about:start");
                if (getParent() != null) {
                    getParent().setResult(Activity.RESULT_OK, result);
                } else {
                    setResult(Activity.RESULT_OK, result);
                }
                finish();

            }
        });

        // Keeps at most one group open and picks the delete icon from that group's item count and
        // the skin. The icon is recorded for state saving. Example: skinned, group 1 opened with
        // no finished items, so the disabled skinned icon is chosen.
        mList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener()
        {

            public void onGroupExpand(int groupPosition)
            {
                if (groupPosition == 0) {
                    // If group 1 was open, collapsing it fires the collapse listener. Group 0 is
                    // already expanded at that point, so that listener leaves the icon alone.
                    mList.collapseGroup(1);
                    if (mAdapter.getDownlings().size() == 0) {
                        if (mSkinId != 0)
                        {
                            mDeleteAlll.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_toobar_delete_disable_skin));
                            mDrawableId = R.drawable.ic_btn_toobar_delete_disable_skin;
                        }
                        else
                        {
                            mDeleteAlll.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_toobar_delete_shadow));
                            mDrawableId = R.drawable.ic_btn_toobar_delete_shadow;
                        }
                    } else {
                    	if (mSkinId != 0)
                    	{
                    		mDeleteAlll.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_delete_btn_bg_skin));
                    		mDrawableId = R.drawable.tool_bar_delete_btn_bg_skin;
                    	}
                    	else
                    	{
                    		mDeleteAlll.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_delete_btn_bg));
                    		mDrawableId = R.drawable.tool_bar_delete_btn_bg;
                    	}
                    }
                }
                if (groupPosition == 1) {
                    mList.collapseGroup(0);
                    if (mAdapter.getDownleds().size() == 0) {
                         if (mSkinId != 0)
                         {
                             mDeleteAlll.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_toobar_delete_disable_skin));
                             mDrawableId = R.drawable.ic_btn_toobar_delete_disable_skin;
                         }
                         else
                         {
                             mDeleteAlll.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_toobar_delete_shadow));
                             mDrawableId = R.drawable.ic_btn_toobar_delete_shadow;
                         }
                     } else {
                    	 if (mSkinId != 0)
                     	{
                     		mDeleteAlll.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_delete_btn_bg_skin));
                     		mDrawableId = R.drawable.tool_bar_delete_btn_bg_skin;
                     	}
                     	else
                     	{
                     		mDeleteAlll.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_delete_btn_bg));
                     		mDrawableId = R.drawable.tool_bar_delete_btn_bg;
                     	}
                     }
                }

            }
        });

        // Disables the icon only when the collapse leaves both groups closed. Example: collapsing
        // group 0 while group 1 is closed disables it, but the collapse caused by opening the
        // other group does not.
        mList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener()
        {

            public void onGroupCollapse(int groupPosition)
            {
                if ((groupPosition == 0 && !getExpandableListView()
                        .isGroupExpanded(1))
                        || (groupPosition == 1 && !getExpandableListView()
                                .isGroupExpanded(0))) {
                    if (mSkinId != 0)
                    {
                        mDeleteAlll.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_toobar_delete_disable_skin));
                        mDrawableId = R.drawable.ic_btn_toobar_delete_disable_skin;
                    }
                    else
                    {
                        mDeleteAlll.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_toobar_delete_shadow));
                        mDrawableId = R.drawable.ic_btn_toobar_delete_shadow;
                    }
                }

            }
        });


    }

    /**
     * Writes the marker string that onCreate checks, together with the current icon id.
     */
    @Override
	protected void onSaveInstanceState(Bundle outState) {
    	outState.putString("recovery", "recovery");
    	outState.putInt("DrawableId", mDrawableId);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Setting a new adapter loses the expansion state. So this remembers which group was open,
	 * rebuilds through fillData and re-expands that group. Re-expanding fires the expand listener,
	 * which replaces the disabled icon fillData set; with no group open, the icon stays disabled.
	 */
	public void refreshData() {
        if (getExpandableListView().isGroupExpanded(0)) {
            group[0] = 1;
            group[1] = 0;
        } else if (getExpandableListView().isGroupExpanded(1)) {
            group[0] = 0;
            group[1] = 1;
        } else {
            group[0] = 0;
            group[1] = 0;
        }

        fillData();

        if (group[0] == 1) {
            getExpandableListView().expandGroup(0);
        } else if (group[1] == 1) {
            getExpandableListView().expandGroup(1);
        }
    }

    /**
     * Unregisters first so DownloadMgr stops calling into this activity, then drops the static and
     * menu references.
     */
    @Override
    protected void onDestroy()
    {
        DownloadMgr.getInstance().removeDownloadListener(this);
        INSTANCE = null;
        mMenu = null;
        super.onDestroy();
    }

    /**
     * Group header rows get no menu; child rows get Detail and Delete, and the menu is kept so
     * download events can close it.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
        int type = ExpandableListView.getPackedPositionType(info.packedPosition);

        if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD)
        {
            menu.add(0, CONTEXT_MENU_DETAIL, 0,
                    R.string.DownloadListActivity_Detail);
            menu.add(1, CONTEXT_MENU_DELETE, 0,
                    R.string.DownloadListActivity_Delete);
            mMenu = menu;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The packed position gives the group, which selects the in-progress or finished list, and
        // the child index within it.
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
        int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
        final int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);

        // These lists come from the current adapter. The delete callbacks index them with childPos
        // only when the user confirms.
        final List<DownloadItem> mDownloadings = mAdapter.getDownlings();
        final List<DownloadItem> mDownloadeds = mAdapter.getDownleds();

        switch (item.getItemId()) {
        case CONTEXT_MENU_DETAIL:
            final AlertDialog dlg = new AlertDialog.Builder(this).create();
            dlg.setCanceledOnTouchOutside(false);
            dlg.setTitle(mContext.getText(R.string.replace_workDetail));
            dlg.show();
            Window window = dlg.getWindow();
            window.setContentView(R.layout.download_detail);
            TextView filenamevalue = (TextView) window.findViewById(R.id.filename_value);
            TextView filesizevalue = (TextView) window.findViewById(R.id.filesize_value);
            TextView savedirvalue = (TextView) window.findViewById(R.id.savedir_value);
            TextView downloadurlvalue = (TextView) window.findViewById(R.id.downloadurl_value);
            TextView filenametag = (TextView) window.findViewById(R.id.filename_tag);
            TextView filesizetag = (TextView) window.findViewById(R.id.filesize_tag);
            TextView savedirtag = (TextView) window.findViewById(R.id.savedir_tag);
            TextView downloadurltag = (TextView) window.findViewById(R.id.downloadurl_tag);
            TextPaint tp = filenametag.getPaint();
            tp.setFakeBoldText(true);
            tp = filesizetag.getPaint();
            tp.setFakeBoldText(true);
            tp = savedirtag.getPaint();
            tp.setFakeBoldText(true);
            tp = downloadurltag.getPaint();
            tp.setFakeBoldText(true);
            DownloadItem mDownloadItem = null;
            if (groupPos == 0) {
                mDownloadItem = mDownloadings.get(childPos);
            } else {
                mDownloadItem = mDownloadeds.get(childPos);
            }
            filenamevalue.setText(mDownloadItem.getFileName());
            // Sizes are shown in decimal units with two truncated decimals. Example: 2345678 gives
            // 2, then 345678/100000 = 3, then 45678/10000 = 4, so "2.34M". 12345 gives "12.34K",
            // and exactly 1000000 takes the K path as "1000.00K".
            if (mDownloadItem.getFileSize() > 1000000) {
                filesizevalue.setText(mDownloadItem.getFileSize() / 1000000 + "."
                        + mDownloadItem.getFileSize() % 1000000 / 100000
                        + mDownloadItem.getFileSize() % 100000 / 10000 + "M");
            } else {
                filesizevalue.setText(mDownloadItem.getFileSize() / 1000 + "."
                        + mDownloadItem.getFileSize() % 1000 / 100
                        + mDownloadItem.getFileSize() % 100 / 10 + "K");
            }

            File DownloadFolder = mDownloadItem.getFolder();

            // Shows the full save path by joining the item's folder and file name with a slash.
            savedirvalue.setText(DownloadFolder.getAbsolutePath() + "/"
                    + mDownloadItem.getFileName());
            downloadurlvalue.setText(mDownloadItem.getUrl());

            Button ok = (Button) window.findViewById(R.id.ok);// 确定
            ok.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // Cancelling dismisses the detail dialog; its listener is the only way out,
                    // since touches outside it are ignored.
                    dlg.cancel();
                }
            });
            break;
        case CONTEXT_MENU_DELETE:
            // In-progress items are deleted with true as the third argument and no checkbox.
            // Finished items use the checkbox state held in ischeckitem.
            if (groupPos == 0) {
                View.OnClickListener onYes = new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // 删除数据,文件

                        DownloadMgr.getInstance().deleteDownloadItem(
                                mDownloadings.get(childPos),
                                mDownloadings.get(childPos).getFileName(),
                                true, false, false);
                        refreshData();
                    }
                };

                ApplicationUtils.showDialogs(mContext, mContext
                        .getString(R.string.replace_deletedownload), mContext
                        .getString(R.string.replace_deletedownloadConfirm), onYes, null);
                // This break and the one in the else branch keep either delete path from falling
                // into default.
                break;
            } else {

                CompoundButton.OnCheckedChangeListener onCheck = new CompoundButton.OnCheckedChangeListener()
                {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked)
                    {
                        ischeckitem = isChecked;
                        
                    }
                };

                View.OnClickListener onYes = new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // 删除数据,文件
                        DownloadMgr.getInstance().deleteDownloadItem(
                                mDownloadeds.get(childPos),
                                mDownloadeds.get(childPos).getFileName(),
                                false, ischeckitem, false);
                        refreshData();
                    }
                };


                ApplicationUtils.showDownloadDeleteDialogs(mContext, mContext
                        .getString(R.string.replace_deletedownload), mContext
                        .getString(R.string.replace_deletedownloadedConfirm), onYes, null,
                        onCheck, ischeckitem);
                break;
            }
        default:
            break;
        }
        return super.onContextItemSelected(item);
    }

    

    /**
     * Creates a fresh adapter on every call and resets the delete icon to the disabled variant for
     * the current skin. Callers bring back the enabled icon by expanding a group.
     */
    private void fillData()
    {
        mAdapter = new DownloadListAdapter(this);
        setListAdapter(mAdapter);
        if (mSkinId != 0)
        {
            mDeleteAlll.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_toobar_delete_disable_skin));
        }
        else
        {
            mDeleteAlll.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_toobar_delete_shadow));
        }
    }

    /**
     * Public entry point that simply rebuilds the list through refreshData.
     */
    public void notifyDataChanged()
    {
        refreshData();
    }

    /**
     * Dispatches on the event name. Progress, restart, error and pause update the views of an
     * already bound row in place; start, finish and new-item rebuild the whole list.
     */
    @Override
    public void onDownloadEvent(String event, Object data)
    {

        final String EVT_DOWNLOAD_ON_PROGRESS = "EVT_DOWNLOAD_ON_PROGRESS";
        final String EVT_DOWNLOAD_ON_ERROR = "EVT_DOWNLOAD_ON_ERROR";
        final String EVT_DOWNLOAD_ON_START = "EVT_DOWNLOAD_ON_START";
        final String EVT_DOWNLOAD_ON_FINISHED = "EVT_DOWNLOAD_ON_FINISHED";
        final String EVT_DOWNLOAD_ON_PAUSE = "EVT_DOWNLOAD_ON_PAUSE";
        final String EVT_DOWNLOAD_ON_RESTART = "EVT_DOWNLOAD_ON_RESTART";
        final String EVT_DOWNLOAD_ON_NEWDOWNLOADITEM = "EVT_DOWNLOAD_ON_NEWDOWNLOADITEM";

        if (event.equals(EVT_DOWNLOAD_ON_PROGRESS)
                || event.equals(EVT_DOWNLOAD_ON_RESTART)) {
            // 正在下载
            if (data != null) {
                DownloadItem item = (DownloadItem) data;
                // The adapter's stored status is updated before the views, so a row rebuilt later
                // shows the same values.
                mAdapter.updateDownloadingItemStatus(item.getID(),
                        1,
                        item.getProgress(), item.getRecSize());
                // Each lookup is null when the item has no bound row, so every view update below
                // is guarded.
                TextView text = (TextView) mAdapter.getTextMap().get(item.getID());
                ProgressBar bar = (ProgressBar) mAdapter.getBarMap().get(item.getID());
                TextView textview = (TextView) mAdapter.getImgMap().get(item.getID());
                if (textview != null) {
                    // While the download runs, the row's control offers pause.
                    textview.setText(R.string.replace_pause);
                }
                if (bar != null) {
                    // Known size: the bar shows the item's progress out of 100. Unknown size: the
                    // bar steps by 10 and wraps. Example: 90 becomes 100, then 0 on the next
                    // event; 95 becomes 100, because ProgressBar clamps to its max.
                    if (item.getFileSize() > 0) {
                        bar.setMax(100);
                        bar.setProgress(item.getProgress());
                    } else {
                        bar.setMax(100);
                        if (bar.getProgress() != 100) {
                            int setprogress = bar.getProgress();
                            bar.setProgress(setprogress + 10);
                        } else {
                            bar.setProgress(0);
                        }
                    }
                }
                if (text != null) {
                    // Known total: the text shows received over total, for example "1.20M/3.45M".
                    // Unknown total: it shows the received amount alone, using the same truncating
                    // unit format as the detail dialog.
                    if (item.getFileSize() > 0)// 总大小大于0
                    {
                        if (item.getFileSize() > 1000000) {
                            text.setText(item.getRecSize() / 1000000 + "."
                                    + item.getRecSize() % 1000000 / 100000
                                    + item.getRecSize() % 100000 / 10000 + "M/"
                                    + item.getFileSize() / 1000000 + "."
                                    + item.getFileSize() % 1000000 / 100000
                                    + item.getFileSize() % 100000 / 10000 + "M");
                        } else {
                            text.setText(item.getRecSize() / 1000 + "."
                                    + item.getRecSize() % 1000 / 100
                                    + item.getRecSize() % 100 / 10 + "K/"
                                    + item.getFileSize() / 1000 + "."
                                    + item.getFileSize() % 1000 / 100
                                    + item.getFileSize() % 100 / 10 + "K");
                        }
                    } else {
                        if (item.getRecSize() > 1000000) {
                            text.setText(item.getRecSize() / 1000000 + "."
                                    + item.getRecSize() % 1000000 / 100000
                                    + item.getRecSize() % 100000 / 10000 + "M");
                        } else {
                            text.setText(item.getRecSize() / 1000 + "."
                                    + item.getRecSize() % 1000 / 100
                                    + item.getRecSize() % 100 / 10 + "K");
                        }
                    }
                }
            }

        } else if (event.equals(EVT_DOWNLOAD_ON_ERROR)) {
            // 下载失败
            DownloadItem item = (DownloadItem) data;
            // On failure the row text shows the failure message and its control offers continue.
            TextView text = (TextView) mAdapter.getTextMap().get(item.getID());
            if (text != null) {
                text.setText(getString(R.string.DownloadNotification_DownloadFailed));
            }
            TextView textview = (TextView) mAdapter.getImgMap().get(item.getID());
            if (textview != null) {
                textview.setText(R.string.Commons_Continue);
            }

        } else if (event.equals(EVT_DOWNLOAD_ON_START)
                || event.equals(EVT_DOWNLOAD_ON_FINISHED)
                || event.equals(EVT_DOWNLOAD_ON_NEWDOWNLOADITEM)) {
            // These events change which items each group holds. Any open context menu is closed
            // first so it cannot act on a position that refreshData is about to shift.
            if (mMenu != null) {
                mMenu.close();
                mMenu = null;
            }
            refreshData();

        } else if (event.equals(EVT_DOWNLOAD_ON_PAUSE)) {

            if (data != null) {
                DownloadItem item = (DownloadItem) data;

                // A paused row offers continue, and the adapter's stored status is updated with a
                // different status code than the progress branch uses.
                TextView textview = (TextView) mAdapter.getImgMap().get(item.getID());
                if (textview != null) {
                    textview.setText(R.string.Commons_Continue);
                }

                mAdapter.updateDownloadingItemStatus(item.getID(),
                        2, item.getProgress(),
                        item.getRecSize());

            }
        }

    }

    /**
     * Accessors for issdcardok; the flag starts true and nothing in this class changes it except
     * the setter.
     */
    public boolean isIssdcardok() {
		return issdcardok;
	}

	public void setIssdcardok(boolean issdcardok) {
		this.issdcardok = issdcardok;
	}


}

/* vim :set ts=4 sw=4 sts=4 expandtab cino>4n-2f-2{2^-2:2=2(0u0W1s: */
