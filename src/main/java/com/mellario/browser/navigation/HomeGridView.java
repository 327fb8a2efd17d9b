/*
 * Shows one card of a navigation page as a four-column grid of icon-and-label cells and handles
 * taps on them. GridViewCreate and updateContent flatten the card's tables and rows into imgLinks,
 * which the adapter reads by position. Each cell's image view carries its position as a tag so
 * onClick can find its link again. A link whose href starts with "#" opens another card as a
 * nested grid inside a StretchLinearLayout that replaces an ancestor's children. Any other href is
 * loaded in MainActivity, and non-empty ones are also reported to statistics.
 */
package com.mellario.browser.navigation;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mellario.browser.R;
import com.mellario.browser.main.MainActivity;
import com.mellario.browser.statistics.StatisticsUpdateRunnable;
import com.mellario.browser.utils.DensityUtil;
import com.mellario.browser.utils.ImageUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * @description :GridView类
 */
public class HomeGridView extends LinearLayout implements View.OnClickListener {
	
	private Context mContext = null;
	private LayoutInflater mInflater;
	private NavigationPage mPageInfo;
	private List<Card> mCards;
	private MyAdapter mAdapter;
	/**
	 * Flat list of the current card's links in table, row, cell order; the adapter count, each
	 * cell and onClick all index into it by the same position.
	 */
	List<ImageLink> imgLinks = new ArrayList<ImageLink>();
	private CustomGridView mGridView;
	private int mCardIndex = 0;
	/**
	 * Set when a "#" link opens a nested grid; updateContent closes it before reloading so a stale
	 * folder does not stay open.
	 */
	public StretchLinearLayout mStrechLayout = null;
	
	public HomeGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public HomeGridView(Context context) {
		super(context, null);
		this.mContext = context;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Must run after this view is inflated, because it looks up R.id.gridview among its own
	 * children; a null page returns before any field but mPageInfo is touched.
	 */
	public void GridViewCreate(int cardIndex, NavigationPage pageInfo) {
		
		this.mPageInfo = pageInfo;
		if (mPageInfo == null) {
			return;
		}
		this.mCardIndex = cardIndex;
		mGridView = (CustomGridView) findViewById(R.id.gridview);
		mGridView.setHaveScrollbar(false);
		// A color drawable of 0 is fully transparent, so pressed cells show no highlight.
		mGridView.setSelector(new ColorDrawable(0));
		mGridView.setNumColumns(4);
		mAdapter = new MyAdapter(mContext);
		mCards = mPageInfo.getCards();
		if (mCards != null && mCards.size() > 0) {
			// cardIndex must be a valid index into the page's cards, otherwise get throws; links
			// are appended to imgLinks, not replacing earlier ones.
			Card card = mCards.get(mCardIndex);
			List<Table> tables = card.getTables();
			for (Table table : tables) {
				List<TableRow> rows = table.getRows();
				for (TableRow tr : rows) {
					List<ImageLink> imgLinkss = tr.getImgLinks();
					for (ImageLink imgLink : imgLinkss) {
						imgLinks.add(imgLink);
					}
				}
			}
		}
		mGridView.setAdapter(mAdapter);
	}

	/**
	 * Needs GridViewCreate to have run first, since mGridView is used directly; the grid is hidden
	 * while imgLinks is rebuilt and shown again afterwards.
	 */
	public void updateContent(NavigationPage pageInfo) {
		if (pageInfo == null) {
			return;
		}
		this.mPageInfo = pageInfo;
		mGridView.setVisibility(View.INVISIBLE);
		if (mStrechLayout != null) {
			mStrechLayout.close();
		}
		mCards = mPageInfo.getCards();
		if (mCards != null && mCards.size() >= 0) {
			try {
				// A page with no cards leaves an empty grid rather than indexing card mCardIndex.
				if (mCards.size() == 0) {
					imgLinks.clear();
				} else {
					Card card = mCards.get(mCardIndex);
					imgLinks.clear();
					List<Table> tables = card.getTables();
					for (Table table : tables) {
						List<TableRow> rows = table.getRows();
						for (TableRow tr : rows) {
							List<ImageLink> imgLinkss = tr.getImgLinks();
							for (ImageLink imgLink : imgLinkss) {
								imgLinks.add(imgLink);
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		mGridView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 更新布局
	 */
	public void refresh(){
		// Reattaching the same adapter makes the grid rebuild every cell from the current
		// imgLinks.
		mGridView.setAdapter(mAdapter);
	}

	/**
	 * Loads a bitmap from a file path, falling back to the bundled default grid image when the
	 * path is null, empty or cannot be opened; returns null if decoding fails or the default asset
	 * cannot be read.
	 */
	public static Bitmap getLoacalBitmap(String url) {
		InputStream fis = null;
		Bitmap btmap = null;
		try {
			if (url != null && !"".equals(url)) {
				fis = new FileInputStream(url);
			} else {
				url = "file:///android_asset/images/navgrid.png";
				AssetManager am = MainActivity.INSTANCE.getResources()
						.getAssets();
				// indexOf("android_asset") is 8 in this URL, so the substring starts at 22, just
				// past "android_asset/", giving the asset path "images/navgrid.png".
				fis = am.open(url.substring(url.indexOf("android_asset") + 14));
			}
		} catch (Exception e) {
			// 打开失败时使用默认图片
			try {
				// Reached when opening the file or asset throws; the default image is decoded here
				// and returned directly, so the second decode below is skipped.
				url = "file:///android_asset/images/navgrid.png";
				AssetManager am = MainActivity.INSTANCE.getResources()
						.getAssets();
				fis = am.open(url.substring(url.indexOf("android_asset") + 14));
				btmap = ImageUtils.decodeStream(fis);
			} catch (IOException e1) {
				return null;
			} finally {
				closeQuietly(fis);
			}
			return btmap;
		}

		try {
			btmap = ImageUtils.decodeStream(fis);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} finally {
			closeQuietly(fis);
		}

		return btmap;
	}

	private static void closeQuietly(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Serves one cell per entry in imgLinks; getItem and getItemId just return the position.
	 */
	class MyAdapter extends BaseAdapter {
		/** 自定义适配器 */
		MyAdapter(Context mContext) {

		}

		public int getCount() {
			return imgLinks.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated for every call, so each cell gets its own tag and listener.
			RelativeLayout row = (RelativeLayout) mInflater.inflate(
					R.layout.griditem, parent, false);
			ImageView imageView = (ImageView) row.findViewById(R.id.img);
			// The position stored here is read back in onClick to find the tapped link.
			imageView.setTag(position);
			imageView.setOnClickListener(HomeGridView.this);//添加类型为OnClickListener接口的监听器。

			ImageLink imgelink = imgLinks.get(position);

			NavigationImage image = NavigationMgr.getInstance().getImage(
					imgelink.getImage(), 1);
			// The navigation image's file name is loaded from local storage; null or empty names
			// give the default asset image.
			Bitmap bitmap = getLoacalBitmap(image.mFileName);
			imageView.setImageBitmap(bitmap);
			TextView textv = (TextView) row.findViewById(R.id.text);
			textv.setText(imgelink.getText());
			return row;
		}

	}

	@Override
	public void onClick(View v) {

		CustomGridView gridView = mGridView;
		View itemView = (View) v.getParent();
		Object tag = v.getTag();

		// The tag is the adapter position, so imgLinks and the grid must not change between
		// drawing and tapping.
		ImageLink imgelink = imgLinks.get((Integer) tag);
		String url = imgelink.getHref();
		// Offsets in dp converted to pixels, added to every icon and pointer coordinate below.
		int imgiconleftmargin  = DensityUtil.dip2px(mContext, 8.5f);// 左边距离
		int imgicontoptmargin = DensityUtil.dip2px(mContext, 5f);// 上边距离
		// An href of the form "#name" names another card in the same page to open as a folder.
		if (url.startsWith("#")) {

			View view = null;
			int cardIndex = mPageInfo.getCardIndexByName(url.substring(1));
			// getCardIndexByName returns -1 when no card has that name, and the tap then does
			// nothing.
			if (cardIndex != -1) {
				view = mInflater.inflate(R.layout.folder_gridview, null);
				HomeGridView img = (HomeGridView) view;
				mStrechLayout = new StretchLinearLayout(mContext);
				mStrechLayout.addView(img, new LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
				// The nested grid is filled from the same page object, starting from the named
				// card.
				img.GridViewCreate(cardIndex, this.mPageInfo);
	
				// The container whose children are swapped for the folder is five parents above
				// this view.
				ViewGroup lyout = (ViewGroup) ((ViewGroup) (((ViewGroup) (((ViewGroup) (((ViewGroup) this
						.getParent()).getParent()).getParent()).getParent()))
						.getParent()));
				mStrechLayout.setRelatedView(lyout, lyout.getChildAt(0),
						mGridView);
				mStrechLayout.setCoverBmp(lyout);

				ImageView img1 = (ImageView) (((ViewGroup) itemView).getChildAt(0));
				// The icon and pointer positions add the bottom of the lytop view and subtract the
				// first child's scroll so they match what is on screen.
				int laytop_H = lyout.getChildAt(0).findViewById(R.id.lytop).getBottom() ;
				int sl_Y = lyout.getChildAt(0).getScrollY();
				// The icon's x and y are summed from the image, cell and grid offsets plus the
				// margins, placing the animated icon over the tapped one.
				mStrechLayout.setIconBmp(
						img1,
						img1.getLeft() + itemView.getLeft() + gridView.getLeft()
								+ imgiconleftmargin,
						img1.getTop() + itemView.getTop() + gridView.getTop()
								+ imgicontoptmargin + lyout.getTop() + laytop_H - sl_Y ,
						0);
				mStrechLayout.setMoveStep(imgLinks.size());
				// The container's children are removed and replaced by the stretch layout, which
				// was given the old first child and the grid earlier.
				lyout.removeAllViews();
				lyout.addView(mStrechLayout, new LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
				boolean directUp = false;
				int x = (itemView.getRight() + itemView.getLeft()) / 2 + gridView.getLeft()
						+ imgiconleftmargin;// 箭头x
				int center = (itemView.getTop() + itemView.getBottom()) / 2 + gridView.getTop();
				// For example, with a container 800 px high and a cell centre at 500 px, 500 >=
				// 400, so the pointer points up from the cell's top edge; a centre at 300 px
				// points down from its bottom edge.
				if (center >= lyout.getHeight() / 2) {
					directUp = true;
				}
				int y;
				if (directUp) {
					y = itemView.getTop() + gridView.getTop() + imgicontoptmargin;
					// The upward case adds 8 px to the pointer y, on top of the same header and
					// scroll correction used below.
					mStrechLayout.setPointerXYAndOpen(x, y  + 8 +  laytop_H - sl_Y, directUp,
							8);
				} else {
					y = itemView.getBottom() + gridView.getTop() + imgicontoptmargin;
					mStrechLayout.setPointerXYAndOpen(x, y + laytop_H - sl_Y, directUp, 8);
				}
			}
		} else {
			// 统计数据采集
			if (url != null && !url.equals("")) {
				// Non-empty URLs are reported with event type 2, source type 2 and a count of 1
				// before navigating.
				startStaticsUpdaterRunnable(2, 2, url, 1);
			}
			MainActivity.INSTANCE.navigateToUrl(url);
		}
	}
	
	/**
	 * 用于启动统策监听数据采集
	 * @param eventType 事件类型
	 * @param sourceData 事件源数据
	 */
	private void startStaticsUpdaterRunnable(int eventType, int sourceType, 
			String sourceData, int sourceCount) {
		// Hands the event to StatisticsUpdateRunnable using this view's context.
		StatisticsUpdateRunnable.startStaticsUpdaterRunnable(mContext, 
				eventType, sourceType, sourceData, sourceCount);
	}

}
