/*
 * Builds a NavPageData from navigation page XML with a SAX handler that keeps the element
 * currently open at each nesting level in fields. A parse starts from a stream or from a path,
 * which may point into the app's assets or to a plain file. The handler creates objects from
 * attributes alone on start tags and attaches children to their parents on end tags. When the page
 * element ends, it copies the cards and ad block settings into the page data. A parse that
 * reported any SAX error yields null.
 */
package com.mellario.browser.navigation;

import android.content.Context;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class NavPageParser {
	/**
	 * Parses with a namespace-aware parser and closes the stream. It returns null when the handler
	 * recorded an error message; exceptions thrown by the parser reach the caller.
	 */
	public static NavPageData parsePage(Context ctx, InputStream is) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
        SAXParser parser = factory.newSAXParser();
        NavPageData pageData = new NavPageData(ctx);
        PageParser handler = new PageParser(pageData);
        parser.parse(is, handler);
        is.close();
        
        if (handler.getErrorMessage() != null) {
            pageData = null;
        }
        return pageData;
	}

	/**
	 * Returns null without parsing when the context or the path is null.
	 */
	public static NavPageData parsePage(Context ctx, String pageFilePath) throws Exception {
        NavPageData pageData = null;
		if (ctx != null && pageFilePath != null) {
			InputStream is = null;
			if (pageFilePath.startsWith("file:///android_asset/")) {
				is = ctx.getResources().getAssets().open(
						pageFilePath.substring(pageFilePath.indexOf("android_asset") + 14));
			} else {
				is = new FileInputStream(pageFilePath);
			}
			// The finally closes the stream even when parsing throws.
			try {
				pageData = parsePage(ctx, is);
			} finally {
				is.close();
			}
		}
		return pageData;
	}

    private static final class PageParser extends DefaultHandler {
        
        private NavPageData mNavPageData = null;
        /**
         * Holds the message of the latest error or fatal error reported; non-null marks the parse
         * as failed.
         */
        private String mErrorMessage = null;
        
        /**
         * Child collections for the element open at each level, replaced with new lists each time
         * their parent element starts.
         */
        private List<Card> mCards = null;
        private List<Group> mGroups = null;
        private List<Table> mTables = null;
        private List<TableRow> mRows = null;
        private List<ImageLink> mImgLinks = null;
        private List<TextLink> mTxtLinks = null;
        
        private Card mCard = null;
        private Group mGroup = null;
        private Table mTable = null;
        private TableRow mTableRow = null;
        private ImageLink mImageLink = null;
        private TextLink mTextLink = null;
        
        /**
         * Name of the most recent card, group or groupx start tag; it decides where a finished
         * table is stored.
         */
        private String mTag = null;
        /**
         * Ad block values gathered while parsing and copied into the page data when the page ends.
         */
        private String mTopAdvBlockId = null;
        private String mBottomAdvBlockId = null;
        private String mTopAdvBlockType = null;
        private String mBottomAdvBlockType = null;
        private String mBottomAdvProbability = null;
        
        public PageParser(NavPageData pageData) {
            mNavPageData = pageData;
        }
        
        public String getErrorMessage() {
            return mErrorMessage;
        }
        
        /**
         * Records the message instead of rethrowing, so parsing continues after a recoverable
         * error and parsePage later discards the result.
         */
        @Override
        public void error(SAXParseException exception) throws SAXException {
            mErrorMessage = exception.getMessage();
        }
        
        @Override
        public void fatalError(SAXParseException exception) throws SAXException {
            mErrorMessage = exception.getMessage();
        }
        
        @Override
        public void startDocument() throws SAXException {
        }
        
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
            if ("page".equals(qName)) {
                mCards = new ArrayList<Card>();
                // Page id and version are read by attribute position. A version that is not an
                // integer makes Integer.valueOf throw NumberFormatException out of the parse.
                mNavPageData.setId(attributes.getValue(0));
                mNavPageData.setVersion(Integer.valueOf(attributes.getValue(1)));
            } else if ("advblock".equals(qName)) {
            	// mCards is created by the page start tag, so advblock must appear inside page.
            	// The size counts only cards whose end tag has passed. Before any card, the first
            	// ad block becomes the top one and the next the bottom one. The probability is
            	// always read as the third attribute by position.
            	if (mCards.size() == 0) {
            		if (mTopAdvBlockId == null) {
            			mTopAdvBlockId = attributes.getValue("id");
            			mTopAdvBlockType = attributes.getValue("type");
            			mNavPageData.setTopAdvProbability(attributes.getValue(2));
            		} else {
            			mBottomAdvBlockId = attributes.getValue("id");
            			mBottomAdvBlockType = attributes.getValue("type");
            			mNavPageData.setBottomAdvProbability(attributes.getValue(2));
            		}
            	} else {
            		// After a card, the first ad block goes to bottom. Each later one moves the
            		// earlier bottom block up to top if top is still empty, then replaces bottom.
            		// Example: card, ad A, card, ad B gives top A and bottom B; a further ad C
            		// makes bottom C with top still A.
            		if (mBottomAdvBlockId == null) {
            			mBottomAdvBlockId = attributes.getValue("id");
                		mBottomAdvBlockType = attributes.getValue("type");
                		mBottomAdvProbability = attributes.getValue(2);
                		mNavPageData.setBottomAdvProbability(mBottomAdvProbability);
            		} else {
            			if (mTopAdvBlockId == null) {
            				mTopAdvBlockId = mBottomAdvBlockId; // 将上一次的广告替换到当前卡片的上一个广告
            				mTopAdvBlockType = mBottomAdvBlockType;
            				mNavPageData.setTopAdvProbability(mBottomAdvProbability);
            			}
            			mBottomAdvBlockId = attributes.getValue("id");
            			mBottomAdvBlockType = attributes.getValue("type");
            			mBottomAdvProbability = attributes.getValue(2);
            			mNavPageData.setBottomAdvProbability(mBottomAdvProbability);
            		}
            	}
            } else if ("card".equals(qName)) {
                // Each card starts fresh group and table lists, and mTag records that no group has
                // opened inside it yet.
                mGroups = new ArrayList<Group>();
                mTables = new ArrayList<Table>();
                mCard = new Card();
                mCard.setId(attributes.getValue(0));
                mTag = qName;
            } else if ("group".equals(qName)) {
                // Title and optional index are read by position; groupx is handled exactly as
                // group.
                mGroup = new Group();
                mGroup.setTitle(attributes.getValue(0));
                if (attributes.getValue(1) != null) {
                    mGroup.setIndex(attributes.getValue(1));
                }
                mTag = qName;
            } else if ("groupx".equals(qName)) {
                mGroup = new Group();
                mGroup.setTitle(attributes.getValue(0));
                if (attributes.getValue(1) != null) {
                    mGroup.setIndex(attributes.getValue(1));
                }
                mTag = qName;
            } else if ("table".equals(qName)) {
                mRows = new ArrayList<TableRow>();
                // The separator is the table's first attribute by position.
                mTable = new Table();
                mTable.setSep(attributes.getValue(0));
            } else if ("tablerow".equals(qName)) {
                mTxtLinks = new ArrayList<TextLink>();
                mImgLinks = new ArrayList<ImageLink>();
                mTableRow = new TableRow();
            } else if ("textlink".equals(qName)) {
                mTextLink = new TextLink();
                mTextLink.setText(attributes.getValue("text"));
                mTextLink.setHref(attributes.getValue("href"));
            } else if ("imagelink".equals(qName)) {
                mImageLink = new ImageLink();
                mImageLink.setImage(attributes.getValue("image"));
                mImageLink.setText(attributes.getValue("text"));
                mImageLink.setHref(attributes.getValue("href"));
            }
        }
        
        /**
         * Character data is ignored because every value comes from attributes.
         */
        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
        }
        
        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if ("page".equals(qName)) {
                mNavPageData.setCards(mCards);
                // Ad block ids and types reach the page data only here, while probabilities were
                // set as each advblock started.
                mNavPageData.setTopAdvBlockId(mTopAdvBlockId);
                mNavPageData.setTopAdvBlockType(mTopAdvBlockType);
                mNavPageData.setBottomAdvBlockId(mBottomAdvBlockId);
                mNavPageData.setBottomAdvBlockType(mBottomAdvBlockType);
            } else if ("advblock".equals(qName)) {
            	// nothing to do
            } else if ("card".equals(qName)) {
                mCard.setGroups(mGroups);
                mCards.add(mCard);
            } else if ("group".equals(qName)) {
                // The group takes whichever table was parsed last, which is normally the one
                // nested inside it.
                mGroup.setTable(mTable);
                mGroups.add(mGroup);
            } else if ("groupx".equals(qName)) {
                mGroup.setTable(mTable);
                mGroups.add(mGroup);
            } else if ("table".equals(qName)) {
                mTable.setRows(mRows);
                // A table is kept as a card-level table only while mTag is still card, that is,
                // before any group in that card started. Tables after a group are reachable only
                // through that group. The card's table list is set again on every table end.
                if (mTag.equals("card")) {
                    mTables.add(mTable);
                }
                mCard.setTables(mTables);
            } else if ("tablerow".equals(qName)) {
                // The row receives the link lists filled by the textlink and imagelink end tags
                // since the row started.
                mTableRow.setImgLinks(mImgLinks);
                mTableRow.setTxtLinks(mTxtLinks);
                mRows.add(mTableRow);
            } else if ("textlink".equals(qName)) {
                mTxtLinks.add(mTextLink);
            } else if ("imagelink".equals(qName)) {
                mImgLinks.add(mImageLink);
            }
        }
    }
}
