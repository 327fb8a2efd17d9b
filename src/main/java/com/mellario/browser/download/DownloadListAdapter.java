/*
 * Expandable list adapter with two fixed groups: downloads still in progress (group 0) and
 * finished downloads (group 1). It splits the DownloadMgr list into these two groups once at
 * construction and builds a fresh row view on every request. Rows for downloads in progress
 * register their progress bar, size text and action label in maps keyed by item ID, which are
 * handed out through getters. A click on an in-progress row stops or restarts its download through
 * DownloadMgr. A click on a finished row opens the file, picks its MIME type from the extension,
 * or installs it when it is an APK.
 */
package com.mellario.browser.download;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mellario.browser.R;
import com.mellario.browser.utils.IOUtils;
import com.mellario.browser.utils.RootOperations;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DownloadListAdapter extends BaseExpandableListAdapter{
	/**
	 * Items not yet finished, in manager order. Filled by buildData.
	 */
	private List<DownloadItem> mDownloadings;
	/**
	 * Finished items, in the reverse of their order in the manager's list.
	 */
	private List<DownloadItem> mDownloadeds;
	/**
	 * Progress bars of the built in-progress rows, keyed by DownloadItem ID. Building a row again
	 * replaces its entry.
	 */
	private Map<Integer,ProgressBar> mBarMap;
	private Map<Integer,TextView> mTextMap;
	/**
	 * Holds each row's action label (waiting / pause / continue), not an image.
	 */
	private Map<Integer,TextView> mImgMap;
	private Context mContext;
	private DownloadDbAdapter mDbAdapter;
	
	private boolean mFrist = true;
	
	public DownloadListAdapter(Context c)
	{
		mContext = c;
		mDownloadings = new ArrayList<DownloadItem>();
		mDownloadeds = new ArrayList<DownloadItem>();
		mBarMap = new Hashtable<Integer,ProgressBar>();
		mTextMap = new Hashtable<Integer,TextView>();
		mImgMap = new Hashtable<Integer,TextView>();
		mDbAdapter = DownloadMgr.getInstance().getDbAdapter();
		// waitForLoad is called before buildData reads the manager's list.
		DownloadMgr.getInstance().waitForLoad();
		buildData();
	}
	
    /**
     * Appends to both lists without clearing them. Only FINISHED items go to the finished group;
     * every other status, and null entries, go to the in-progress group.
     */
    public void buildData() {
		Iterator<DownloadItem> iter = DownloadMgr.getInstance().getDownloadList().iterator();
		while(iter.hasNext()) {
			DownloadItem item = iter.next();
			if (item != null && item.getStatus() == DownloadItem.DOWNLOAD_STATUS_FINISHED)
				mDownloadeds.add(item);
			else
				mDownloadings.add(item);
		}
		Collections.reverse(mDownloadeds);
	}

	public List<DownloadItem> getDownlings() {
		return mDownloadings;
	}

	public List<DownloadItem> getDownleds() {
		return mDownloadeds;
	}

    public Map<Integer, ProgressBar> getBarMap() {
        return mBarMap;
    }

    public Map<Integer, TextView> getTextMap() {
        return mTextMap;
    }

    public Map<Integer, TextView> getImgMap() {
        return mImgMap;
    }

    public int getGroupCount() {
        return 2;
    }

    public int getChildrenCount(int groupPosition) {
        // An empty group still reports one child, so an empty placeholder row is shown in its
        // place.
        int i = 1;
        switch (groupPosition) {
            case 0: {
                i = (mDownloadings.size() != 0) ? mDownloadings.size() : 1;
                break;
            }
            case 1:{
                i = (mDownloadeds.size() != 0) ? mDownloadeds.size() : 1;
                break;    
            }
        }
        return i;
    }

    public Object getGroup(int groupPosition) {
        // The empty case writes 0 directly, because getChildrenCount would report the placeholder
        // as 1.
        String download = "";
        switch (groupPosition) {
            case 0:  
                if (mDownloadings.size() == 0) {
                    download = mContext.getString(R.string.replace_downloading) + "（0）";
                }else {
                    download = mContext.getString(R.string.replace_downloading) + "（" + getChildrenCount(groupPosition) + "）";
                }
                break;
            case 1:
                if (mDownloadeds.size() == 0) {
                    download = mContext.getString(R.string.replace_downloaded) + "（0）";
                }else {
                    download = mContext.getString(R.string.replace_downloaded) + "（" + getChildrenCount(groupPosition) + "）";
                }
                break;
        }
        return download;
    }

    public Object getChild(int groupPosition, int childPosition) {
        // Throws IndexOutOfBoundsException for the placeholder position of an empty group, so
        // getChildView checks for emptiness before calling it.
        DownloadItem obj = null;
        switch (groupPosition) {
            case 0:
                obj = (DownloadItem)(mDownloadings.get(childPosition));
                break;
            case 1:
                obj = (DownloadItem)(mDownloadeds.get(childPosition));
                break;
        }
        return obj;
    }

    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    public long getChildId(int groupPosition, int childPosition) {
        long i = 0;
        switch (groupPosition) {
            case 0:
                i = childPosition;
                break;

            case 1:
                // Finished-row IDs are offset by the in-progress child count, so IDs never repeat
                // across groups. With 3 in-progress items, finished child 0 gets ID 3. An empty
                // in-progress group still counts as 1.
                i = getChildrenCount(0) + childPosition;
                break;
        }
        return i;
    }

    public boolean hasStableIds() {
        return true;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent) {
        // Inflates a new view and decodes four bitmaps on every call. convertView is not reused.
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.groups, null, false);
        TextView textView = (TextView) view.findViewById(R.id.download_status);
        textView.setText((String) getGroup(groupPosition));

        ImageView navi = (ImageView) view.findViewById(R.id.download_navi);
        Bitmap bmcollapse = BitmapFactory.decodeResource(this.mContext.getResources(),
        R.drawable.download_collapse_his);
        Bitmap bmexpand = BitmapFactory.decodeResource(this.mContext.getResources(),
        R.drawable.download_expand_his);
        
        // Shows the collapse arrow while the group is expanded and the expand arrow while it is
        // collapsed.
        navi.setImageBitmap(bmcollapse);
        
        if (!isExpanded) {
            navi.setImageBitmap(bmexpand);
        }

        ImageView fold = (ImageView) view.findViewById(R.id.download_fold);
        Bitmap downloaded_bm = BitmapFactory.decodeResource(this.mContext.getResources(),
        R.drawable.downloaded);
        Bitmap downloading_bm = BitmapFactory.decodeResource(this.mContext.getResources(),
        R.drawable.downloading);
        
        if (groupPosition == 0) {
            fold.setImageBitmap(downloading_bm);
        }else {
            fold.setImageBitmap(downloaded_bm);
        }

        return view;
    }

    public View getChildView(int groupPosition, final int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {
        if (groupPosition == 0) {
            // An empty group gets a blank LinearLayout as its placeholder row.
            return (mDownloadings.size() == 0) ? new LinearLayout(mContext)
            : getDownloadingView(childPosition);
        }
        return (mDownloadeds.size() == 0) ? new LinearLayout(mContext)
        : getDownloadedView(childPosition);

    }

    private View getDownloadingView(final int childPosition) {
    final LayoutInflater inflater = (LayoutInflater)mContext
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    // the child item of download
        final DownloadItem item = (DownloadItem) getChild(0, childPosition);
        // downloadItem is always null here, so the else branch computes both values from the item.
        int iProgress, iRecLen;
        DownloadItem downloadItem = null;
        if (downloadItem != null) {
            iRecLen = downloadItem.getRecSize();
            iProgress = downloadItem.getProgress();
        }else {
            iRecLen = item.getRecSize();
            if (item.getFileSize() == 0) {
                iProgress = 0;
            }else {
                // The multiplication is done in long to avoid int overflow: 30,000,000 received of
                // 60,000,000 gives 50. A size of 0 is handled above to avoid dividing by zero.
                iProgress = (int)((long)iRecLen * 100 / (long)item.getFileSize());
            }
        }
        StringBuilder mStringBuilder = new StringBuilder();
        mStringBuilder.append(item.getFileName());
        final String fileName = mStringBuilder.toString();
        final View dlingview = inflater.inflate(R.layout.dlingchilds, null);
        TextView dlName = (TextView) dlingview.findViewById(R.id.down_name);
        dlName.setText(fileName);
        String recSize = "";
        String totalSize = "";
        
        // unit is M
        if (item.getFileSize() > 1000000)
        {
            // Decimal units with two truncated fraction digits. 2,345,678 bytes gives "2.34M". The
            // received size uses the unit chosen by the total size, so a small received amount can
            // show as "0.00M". Exactly 1,000,000 bytes still takes the K branch and shows
            // "1000.00K".
            recSize = iRecLen / 1000000 + "." + iRecLen % 1000000 / 100000 + iRecLen % 100000 / 10000
            + "M";
            totalSize = item.getFileSize() / 1000000 + "." + item.getFileSize() % 1000000 / 100000 + item.getFileSize() % 100000 / 10000
            + "M";

        }
        // unit is K
        else
        {
            // 12,345 bytes gives "12.34K". 5 bytes gives "0.00K".
            recSize = iRecLen / 1000 + "." + iRecLen % 1000 / 100 + iRecLen % 100 / 10
            + "K";
            totalSize = item.getFileSize() / 1000 + "." + item.getFileSize() % 1000 / 100 + item.getFileSize() % 100 / 10
            + "K";
        }
        TextView dlPro = (TextView) dlingview.findViewById(R.id.down_pro);
        dlPro.setText(recSize + "/" + totalSize);
        mTextMap.put(Integer.valueOf(item.getID()), dlPro);
         
        ProgressBar progressBar = (ProgressBar)dlingview.findViewById(R.id.down_pb);
        progressBar.setIndeterminate(false);
        progressBar.setMax(100);
        progressBar.setProgress(iProgress);
        mBarMap.put(Integer.valueOf(item.getID()), progressBar);

        LinearLayout operate = (LinearLayout)dlingview.findViewById(R.id.operate);
        final TextView textview = (TextView)dlingview.findViewById(R.id.operate_text);
        // Any other status leaves the label at its layout default.
        if (item.getStatus() == DownloadItem.DOWNLOAD_STATUS_WAITING) {
                textview.setText(R.string.replace_waiting);
        }else if (item.getStatus() == DownloadItem.DOWNLOAD_STATUS_DOWNLOADING) {
                textview.setText(R.string.replace_pause);
        }else if ((item.getStatus() == DownloadItem.DOWNLOAD_STATUS_PAUSE) || 
       		   (item.getStatus() == DownloadItem.DOWNLOAD_STATUS_FAILED) ||
       		   (item.getStatus() == DownloadItem.DOWNLOAD_STATUS_AUTOSTART)){
                textview.setText(R.string.Commons_Continue);
        }
        mImgMap.put(Integer.valueOf(item.getID()), textview);
        
        operate.setOnClickListener(new View.OnClickListener() {
			 public void onClick(View v) {
					// The item is looked up again by position at click time rather than using the
					// one captured when the row was built.
					DownloadItem item = (DownloadItem) getChild(
							0, childPosition);
					if ((item.getStatus() == DownloadItem.DOWNLOAD_STATUS_WAITING)
							|| (item.getStatus() == DownloadItem.DOWNLOAD_STATUS_DOWNLOADING)) {
					    // Running or queued downloads are stopped and the label switches to
					    // continue.
					    DownloadMgr.getInstance().stopDownloadItem(item,true,true,false);						
					    textview.setText(R.string.Commons_Continue);
					}else if ((item.getStatus() == DownloadItem.DOWNLOAD_STATUS_PAUSE) 
							|| (item.getStatus() == DownloadItem.DOWNLOAD_STATUS_FAILED)
							|| (item.getStatus() == DownloadItem.DOWNLOAD_STATUS_AUTOSTART)) {
					    // The label is set before the restart: "waiting" when getDownloadingSize
					    // reports more than 2, otherwise "pause".
					    if (DownloadMgr.getInstance().getDownloadingSize() > 2) {
							textview.setText(R.string.replace_waiting);
					    }else {
							textview.setText(R.string.replace_pause);
					    }
					    DownloadMgr.getInstance().restartDownloadItem(item, item.getID(), true);
					}
				}
        });

    return dlingview;
    }
    
	/**
	 * Updates only the model objects. The mapped views are not touched, and the status argument is
	 * not used.
	 */
	public void updateDownloadingItemStatus(int id, int status, int progress,
			int recsize) {
		for (int i = 0; i < mDownloadings.size(); i++) {
			if (mDownloadings.get(i).getID() == id) {
				mDownloadings.get(i).setProgress(progress);
				mDownloadings.get(i).setRecSize(recsize);
			}
		}
	}

    private View getDownloadedView(final int childPosition) {
    	//the child item of download
        final DownloadItem item = (DownloadItem)(getChild(1,childPosition));   
        final LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);        
        final View dledview = inflater.inflate(R.layout.dledchilds, null);
        TextView dlName = (TextView) dledview.findViewById(R.id.dled_filename);
        dlName.setText(item.getFileName());
        TextView apkSize = (TextView) dledview.findViewById(R.id.dled_filesize);  
        
        //unit is M 
        if (item.getFileSize() > 1000000) {
            // Same size format as the in-progress rows: 1,500,000 bytes gives "1.50M".
            apkSize.setText(item.getFileSize()/1000000 + "." + item.getFileSize()%1000000/100000 + item.getFileSize()%100000/10000 + "M");
        }else {
            apkSize.setText(item.getFileSize()/1000 + "." + item.getFileSize()%1000/100 + item.getFileSize()%100/10 + "K");
        }
        
        // Any name containing ".apk", not only names ending in it, gets the install label. Both
        // branches call openFile.
        if(true == item.getFileName().contains(".apk")){
            LinearLayout setup = (LinearLayout)dledview.findViewById(R.id.setup);
            TextView setup_text = (TextView)dledview.findViewById(R.id.setup_text);
            setup_text.setText(R.string.replace_install);
            
            setup.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
                    openFile(item.getFileName());
				}
			});
       
        }else {
            LinearLayout setup = (LinearLayout)dledview.findViewById(R.id.setup);
            TextView setup_text = (TextView)dledview.findViewById(R.id.setup_text);
            setup_text.setText(R.string.Main_MenuOpen);
            setup.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
                   openFile(item.getFileName());
    			}
    		});
        }
        return dledview;
    }

    private void openFile(String fileName) {
        
        File mFile = null;
        Intent myintent = null;
        try{
             // The main download folder is checked first. If the file also exists in the package
             // download folder, that folder wins because it is checked last.
             if (new File(IOUtils.getDownloadFolder(), fileName).exists()) {
                 mFile = IOUtils.getDownloadFolder();				
             }             
			 if (new File(IOUtils.getPackageDownloadFolder(), fileName).exists()) {
			     mFile = IOUtils.getPackageDownloadFolder();
			 }
             File f = new File(mFile, fileName);
             
             if(f.exists()){
		         myintent = new Intent();
				 myintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				 myintent.setAction(Intent.ACTION_VIEW);
				
				 String type = getMIMEType(f);
		
				 //unknown type, no app can open it
				 if (type.equals("*/*")) {
					 Toast.makeText(mContext,mContext.getString(R.string.replace_noway),Toast.LENGTH_SHORT).show();
				 }
				 //open apk download
				 else if((type.equalsIgnoreCase("application/vnd.android.package-archive"))&&(RootOperations.getMenuRootCheck())){
					 // APKs go to the app's installer only when RootOperations.getMenuRootCheck()
					 // is true. Otherwise they are opened through the ACTION_VIEW intent like any
					 // other file.
					 DownloadMgr.getInstance().getmDownloadApkInstaller().installApk(fileName); 
				 }
				 //open others downloaded
				 else{
					 myintent.setDataAndType(Uri.fromFile(f), type);
					 mContext.startActivity(myintent);			
				 }
			 }
			 else{
			     Toast.makeText(mContext,mContext.getString(R.string.replace_not_find_file),Toast.LENGTH_SHORT).show();
			 }
        }catch (Exception e) {
              myintent = new Intent(mContext, DownloadWarningDialog.class);
              myintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              myintent.putExtra("DOWNLOAD_WARNING_TYPE", 4);
              mContext.startActivity(myintent);
        }
    }
    
    private String getMIMEType(File f) { 
    	
		 String type="";
		 String fName = f.getName();
		  
		 // get file extension
		 String end=fName.substring(fName.lastIndexOf(".")+1,fName.length()).toLowerCase(); 
		  
		 // judge file type
		 if(end.equals("m4a")||end.equals("mp3")||end.equals("mid")||end.equals("xmf")||end.equals("ogg")||end.equals("wav")){ 
			 //  audio file type 
			 type = "audio"; 
		 }
		 else if(end.equals("3gp")||end.equals("mp4")){ 
			 //  video file type 
			 type = "video"; 
		 }
		 else if(end.equals("jpg")||end.equals("gif")||end.equals("png")||end.equals("jpeg")||end.equals("bmp")||end.equals("tif")){ 
			 //  image file type 
			 type = "image"; 
		 }
         else if(end.equals("webp")){ 
             //  image file type 
             type = "image/webp"; 
         }
		 //  other file type 
		 else if(end.equals("apk"))
		 { 
			 type="application/vnd.android.package-archive"; 
		 } 
		 else{ 
			 type="*"; 
		 } 
		  
		 //  apk and webp types are already complete
		 if(end.equals("apk")|| end.equals("webp")){ 
		 } 
		 else{ 
			type += "/*"; 
		 } 
		 return type; 
    }

}
