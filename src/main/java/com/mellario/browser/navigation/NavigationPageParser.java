/*
 * Parses a navigation-page XML stream with SAX into a NavigationPage tree of cards, groups,
 * tables, rows, and text and image links. getPage builds a namespace-aware parser, feeds the
 * stream to the inner handler and closes the stream in a finally block. The handler keeps one
 * current object per nesting level: it creates the object in startElement and attaches it to its
 * parent's list in endElement, so the element nesting drives how the tree is assembled. Ad block
 * ids and probabilities are tracked in separate fields and set on the page when the page element
 * closes.
 */
package com.mellario.browser.navigation;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class NavigationPageParser 
{
	/**
	 * Returns null when the handler recorded any error, even if part of a page was built;
	 * exceptions thrown by parse still reach the caller, after the stream is closed.
	 */
	public NavigationPage getPage(InputStream in) throws Exception
	{

		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		SAXParser parser = factory.newSAXParser();
		PageParser cardParser = new PageParser();
		try {
			parser.parse(in, cardParser);
		} finally {
			in.close();
		}
		
		if(cardParser.getErrorMessage()!= null){
			return null;
		}
		
		return cardParser.getPage();
		
	}
	
	/**
	 * All state is per-parse and held in fields, because SAX delivers start and end events
	 * separately and a child needs its parent's open list.
	 */
	private final class PageParser extends DefaultHandler
	{
		private List<Card> cards = null;
		private List<Group> groups = null;
		
		private List<Table> tables = null;
		private List<TableRow> rows = null;
		private List<ImageLink> imgLinks = null;
		private List<TextLink> txtLinks = null;
		
		private NavigationPage page = null;
		/**
		 * These fields hold the top and bottom ad block ids until the page element ends and passes
		 * them to setAdvBlockId.
		 */
		private String mTopAdvBlockId = null;
		private String mBottomAdvBlockId= null;
		private String mBottomAdvProbability = null;
		
		private Card card = null;
		private Group group = null;
		
		private Table table= null;
		private TableRow tableRow = null;
		private ImageLink imageLink = null;
		private TextLink textLink = null;
		
		/**
		 * Holds the name of the last card, group or groupx start; the table end handler uses it to
		 * decide where a table belongs.
		 */
		private String tag = null;
		private String errorMessage = null;
		
		public String getErrorMessage() {
			return errorMessage;
		}

		public NavigationPage getPage() {
			return page;
		}

		/**
		 * 接收错误信息的事件
		 */
		public void	error(SAXParseException s) throws SAXException{
			// The message is recorded without rethrowing, so parsing can continue and getPage
			// reports failure through the null result.
			this.errorMessage = s.getMessage();
		}
		
		/**
		 * 接收致命错误的事件
		 */
		public void	fatalError(SAXParseException s) throws SAXException{
			this.errorMessage = s.getMessage();
		}
		
		/**
		 * External entities are never loaded; they resolve to empty content.
		 */
		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}
		
		@Override
		public void startDocument() throws SAXException {
		}
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
				throws SAXException 
		{
			if ("page".equals(qName)) 
			{
				cards = new ArrayList<Card>();
				page = new NavigationPage();
				// Attributes are read by position, so attribute order in the XML matters: the
				// first is the id and the second must be an integer version, or valueOf throws
				// NumberFormatException.
				page.setId(attributes.getValue(0));
				
				page.setVersion(Integer.valueOf(attributes.getValue(1)));
			}
			else if ("advblock".equals(qName)) 
			{
				// Places ad blocks by how many cards have ended. Before any card, the first block
				// goes to top and the second to bottom. After cards, the first block goes to
				// bottom; a later one moves the previous bottom into an empty top and becomes the
				// new bottom. For example, blocks B and C that both follow the cards give top B
				// and bottom C. The third attribute (index 2) is the probability.
				if(cards.size() == 0)
				{
					if(mTopAdvBlockId == null)
					{
						mTopAdvBlockId = attributes.getValue("id");
			    		page.setmTopAdvProbability(attributes.getValue(2));
					}else{
						mBottomAdvBlockId = attributes.getValue("id");
						// The bottom probability is also kept in a field so that it can move to
						// top along with its id.
						mBottomAdvProbability = attributes.getValue(2);
						page.setmBottomAdvProbability(attributes.getValue(2));
					}	
				}else{
					if(mBottomAdvBlockId == null)
					{
						mBottomAdvBlockId = attributes.getValue("id");
						mBottomAdvProbability = attributes.getValue(2);
						page.setmBottomAdvProbability(attributes.getValue(2));
					}else{
						if(mTopAdvBlockId == null){
							mTopAdvBlockId = mBottomAdvBlockId;
							page.setmTopAdvProbability(mBottomAdvProbability);
						}
						mBottomAdvBlockId = attributes.getValue("id");
						mBottomAdvProbability = attributes.getValue(2);
			    		page.setmBottomAdvProbability(attributes.getValue(2));
					}
				}
			} 
			else if ("card".equals(qName)) 
			{
				// Each card starts fresh group and table lists, so the contents of one card never
				// carry into the next.
				groups = new ArrayList<Group>();
				tables = new ArrayList<Table>();
				card = new Card();
				card.setId(attributes.getValue(0));
				tag = qName;
			}
			else if ("group".equals(qName)) 
			{
				group = new Group();
				group.setTitle(attributes.getValue(0));
				
				// The second positional attribute, the index, is optional and is set only when it
				// is present.
				if(attributes.getValue(1) != null){
					group.setIndex(attributes.getValue(1));
				}
				tag = qName;
			}
			else if ("groupx".equals(qName)) 
			{
				// A groupx element builds and closes a Group in exactly the same way as a group
				// element.
				group = new Group();
				group.setTitle(attributes.getValue(0));
				
				if(attributes.getValue(1) != null){
					group.setIndex(attributes.getValue(1));
				}
				tag = qName;
			}
			else if ("table".equals(qName)) 
			{
				rows = new ArrayList<TableRow>();
				table = new Table();
				// Only the table's first attribute is read; the tag field is left unchanged here.
				table.setSep(attributes.getValue(0));
			}
			else if ("tablerow".equals(qName)) 
			{
				// Each row collects its own text and image links in new lists.
				txtLinks = new ArrayList<TextLink>();
				imgLinks = new ArrayList<ImageLink>();
				tableRow = new TableRow();
			}
			else if ("textlink".equals(qName)) 
			{
				textLink = new TextLink();
				// Link attributes are read by name, so their order is free; a missing attribute
				// gives null.
				textLink.setText(attributes.getValue("text"));
				textLink.setHref(attributes.getValue("href"));
			}
			else if ("imagelink".equals(qName)) 
			{
				imageLink = new ImageLink();
				imageLink.setImage(attributes.getValue("image"));
				imageLink.setText(attributes.getValue("text"));
				imageLink.setHref(attributes.getValue("href"));
			}
		}
		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// Element text is not collected; all page data comes from attributes.
			super.characters(ch, start, length);
		}
		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException 
		{
			if("page".equals(qName))
			{
				page.setCards(cards);
				page.setAdvBlockId(mTopAdvBlockId, mBottomAdvBlockId);
			}
			else if("advblock".equals(qName))
			{
	    		
			}
			else if ("card".equals(qName)) 
			{
				card.setGroups(groups);
				cards.add(card);
			}
			else if ("group".equals(qName)) 
			{
				// The group takes whatever table the shared field holds at this point, which is
				// the last table started.
				group.setTable(table);
				groups.add(group);
			}
			else if ("groupx".equals(qName)) 
			{
				group.setTable(table);
				groups.add(group);
			}
			else if ("table".equals(qName)) 
			{
				table.setRows(rows);
				// The table goes into the card's own list only when the last card/group/groupx
				// start was a card; tables inside groups reach the card through their group.
				if (tag.equals("card")) {
					tables.add(table);
				}
				// The card's table list is reassigned on every table end; it is the same list
				// object each time.
				card.setTables(tables);
			}
			else if ("tablerow".equals(qName)) 
			{
				tableRow.setImgLinks(imgLinks);
				tableRow.setTxtLinks(txtLinks);
				rows.add(tableRow);
			}
			else if ("textlink".equals(qName)) 
			{
				txtLinks.add(textLink);
			}
			else if ("imagelink".equals(qName)) 
			{
				imgLinks.add(imageLink);
			}
		}
	}
	
}
