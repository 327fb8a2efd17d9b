/*
 * Builds the cells of the navigation grid from a raw list, and the first element's type decides
 * how every element is read. ImageLink entries supply image, text and href, while
 * CustomNavigationItem entries supply the source icon URL, title and URL. Each cell keeps a
 * reference to the object it came from, and its delete icon starts as null.
 */
package com.mellario.browser.navigation;

import java.util.ArrayList;

/**
 * 九宫格数据模型
 *
 */
public class NavGridData {

	/**
	 * 每一个表格的数据
	 */
	private ArrayList<NavItemData> mGridData;
	
	/**
	 * Later elements are cast to the first element's type and null entries are skipped; an empty
	 * list, a null first element or a first element of another type gives an empty grid.
	 */
	public NavGridData(ArrayList<Object> gridDataSrc) {
		mGridData = new ArrayList<NavItemData> ();
		if (gridDataSrc.size() > 0) {
			if (gridDataSrc.get(0) instanceof ImageLink) {
				for (Object dataSrc : gridDataSrc) {
					if (dataSrc != null) {
						ImageLink imageLink = (ImageLink)dataSrc;
						mGridData.add(new NavItemData(imageLink.getImage(),
								null, imageLink.getText(), imageLink.getHref(), dataSrc));
					}
				}
			} else if (gridDataSrc.get(0) instanceof CustomNavigationItem) {
				for (Object dataSrc : gridDataSrc) {
					if (dataSrc != null) {
						CustomNavigationItem navItem = (CustomNavigationItem)dataSrc;
						
						mGridData.add(new NavItemData(navItem.getSourceIconUrl(),
								null, navItem.getSourceTitle(), navItem.getSourceUrl(), dataSrc));
					}
				}
			}
		}
	}
	
	/**
	 * 获取指定索引位置表格的元素数据
	 * 
	 * @param index
	 * @return 指定表格的元素
	 */
	public NavItemData get(int index) {
		// Throws IndexOutOfBoundsException for an index outside 0 to size() minus 1.
		return mGridData.get(index);
	}
	
	public int size() {
		return mGridData.size();
	}
	
	/**
	 * An inner class, so each cell holds a reference to its enclosing NavGridData; its fields are
	 * plain mutable values with no checks.
	 */
	public class NavItemData {
		
		/**
		 * 网格的图标地址
		 */
		private String mMainIcon;
		
		/**
		 * 网格的删除按钮的图标地址
		 */
		private String mDelIcon;
		
		/**
		 * 网站的标题
		 */
		private String mTitle;
		
		/**
		 * 网站的URL
		 */
		private String mHref;
		
		/**
		 * navItem的源数据引用
		 */
		private Object mDataSrc;
		
		/**
		 * Both branches above pass null for delIcon, so it stays null until setDelIcon is called.
		 */
		public NavItemData(String mainIcon,
				String delIcon,
				String title,
				String href,
				Object dataSrc) {
			mMainIcon = mainIcon;
			mDelIcon = delIcon;
			mTitle = title;
			mHref = href;
			mDataSrc = dataSrc;
		}

		/**
		 * 获取网格的图标地址
		 * @return 网格的图标地址
		 */
		public String getMainIcon() {
			return mMainIcon;
		}

		/**
		 * 设置网格的图标地址
		 * @param mainIcon 网格的图标地址
		 */
		public void setMainIcon(String mainIcon) {
			this.mMainIcon = mainIcon;
		}

		/**
		 * 获取网格的删除按钮的图标地址
		 * @return 网格的删除按钮的图标地址
		 */
		public String getDelIcon() {
			return mDelIcon;
		}

		/**
		 * 设置网格的删除按钮的图标地址
		 * @param delIcon 网格的删除按钮的图标地址
		 */
		public void setDelIcon(String delIcon) {
			this.mDelIcon = delIcon;
		}

		/**
		 * 获取网站的标题
		 * @return 网站的标题
		 */
		public String getTitle() {
			return mTitle;
		}

		/**
		 * 设置网站的标题
		 * @param title 网站的标题
		 */
		public void setTitle(String title) {
			this.mTitle = title;
		}

		/**
		 * 获取网站的url
		 * @return 网站的URL
		 */
		public String getHref() {
			return mHref;
		}

		/**
		 * 设置网站的URL
		 * @param href 网站的URL
		 */
		public void setHref(String href) {
			this.mHref = href;
		}
		
		/**
		 * 获取navItem数据源
		 * @return NavItem的数据源
		 */
		public Object getDataSrc() {
			return mDataSrc;
		}
		
		/**
		 * 设置NavItem的数据源
		 * @param dataSrc 要设置的NavItem数据源
		 */
		public void setDataSrc(Object dataSrc) {
			mDataSrc = dataSrc;
		}
	}
}
