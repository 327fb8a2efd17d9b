/*
 * Lets page script manage a grid of favourite sites through an IFavGridPageOperater supplied by
 * the host, and opens FavGridAddActivity so a site can be added by hand. The operator is kept in a
 * static field, so the operator of the most recently constructed instance is used by every
 * instance. The serializable FavGridItemOperater passed to that activity also uses it. Calls made
 * while no operator is set do nothing, or return null or -1.
 */
package com.mellario.browser.js;

import android.content.Context;
import android.content.Intent;

import com.mellario.browser.statistics.StatisticsManager;
import com.mellario.browser.uiframe.FavGridAddActivity;

import java.io.Serializable;

public class mopoJSObject {
	private Context mContext;

	public mopoJSObject(Context c, IFavGridPageOperater favGridPageOperater) {
		mContext = c;
		mFavGridPageOperater = favGridPageOperater;	
	}

	/**
	 * Static so that the nested static class can reach it without holding an outer instance, which
	 * keeps that class serializable as an Intent extra.
	 */
	private static IFavGridPageOperater mFavGridPageOperater;
	
	public void goBack() {		
	}
	/**
	 * 添加指定id的网站图片到收藏栏
	 * @param id
	 */
	public void addImageLink(String id, String title, String icon, String url) {
		if (mFavGridPageOperater != null)
		{
			int ret = mFavGridPageOperater.addFavGridItem(id, title, icon, url);
			// The statistic is recorded only when the operator reports 0 for the add.
			if(ret==0)
			  StatisticsManager.getInstance().addStatistic(12,1,
					id,1);
		}
	}

	
	/**
	 * 获取所有收藏栏项的 id
	 * @return
	 */
	public String getAllImageLinkId() {
		if (mFavGridPageOperater != null)
		{
			return mFavGridPageOperater.getAllFavGridItemIds();
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * 自定义添加
	 */
	public void customAdd() {
		Intent intent = new Intent();
		intent.setClass(mContext, FavGridAddActivity.class);
		// The operator travels as a Serializable extra, and the receiving activity reads it under
		// this key.
		FavGridItemOperater favGridItemAddOperater = new FavGridItemOperater();
		intent.putExtra("com.mellario.browser.favGridItemAddOperater",
				favGridItemAddOperater);
		mContext.startActivity(intent);
	}

	private static class FavGridItemOperater implements FavGridAddActivity.IFavGridItemOperater,
			Serializable {
		private static final long serialVersionUID = 1L;

		@Override
		public int addSiteToFavGridPage(String title, String url) {
			if (mFavGridPageOperater != null) {
				return mFavGridPageOperater.addFavGridItem("-1", title,
						"file:///android_asset/images/custom_navigation_default.png",
						url);
			}
			return -1;
		}

		@Override
		public void loadUrlInNewTab(String url) {
			if (mFavGridPageOperater != null) {
				mFavGridPageOperater.loadUrlInNewTab(url);
			}
		}
	}
	
	/**
	 * 提供给 JS 调用的对外接口功能
	 *
	 */
	public interface IFavGridPageOperater {
		/**
		 * 
		 * 往收藏栏中添加指定的网址
		 *
		 * @param id
		 * @param title
		 * @param icon
		 * @param url
		 */
		public int addFavGridItem(String id, String title, String icon,
				String url);

		/**
		 * 
		 * 返回所有收藏栏名称 id
		 *
		 * @return
		 */
		public String getAllFavGridItemIds();

		/**
		 * 在一个新的窗口/Tab中加载指定的URL
		 * 
		 * @param url
		 */
		public void loadUrlInNewTab(String url);
	}

}
