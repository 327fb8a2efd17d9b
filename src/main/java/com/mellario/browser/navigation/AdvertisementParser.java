/*
 * Reads advertisement blocks from an XML stream with a SAX parser, building the result purely from
 * attributes. An advblocks element starts the block list, and each advblock element starts a block
 * with fresh link lists. Textlink and imagelink elements create links that are appended when their
 * end tags close. The closing advblock tag attaches the lists to the block and adds it to the
 * list. Any reported parse error makes the whole result null.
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

/**
 * <pre>
 * 网络导航广告解析类
 * </pre>
 */

public class AdvertisementParser
{
    /**
     * 根据输入流解析出广告的块列表
     * @param inStream 输入流
     * @return 广告快列表
     * @throws Exception
     */
    public List<AdvertBlock> getAllAdvertisement(InputStream inStream) throws Exception
    {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        SAXParser parser = factory.newSAXParser();
        AdvertParser advert = new AdvertParser();
        try
        {
            // The stream is closed in every case, even when parsing throws.
            parser.parse(inStream, advert);
        }
        finally
        {
            inStream.close();
        }
        
        // A recorded error discards every block parsed so far.
        if (advert.getErrorMessage() != null)
        {
            // HANDLE ERROR MESSAGE
            return null;
        }
        else
        {
            // HANDLE SUCCESS MESSAGE
            return advert.getAdvert();
        }
    }

    /**
     * A new handler is created for each call, so parse state is never shared. The single current
     * block and link fields assume that elements do not interleave.
     */
    private final class AdvertParser extends DefaultHandler
    {
        private List<AdvertBlock> blocks = null;

        private AdvertBlock block = null;

        private ImageLink imageLink = null;

        private TextLink txtLink = null;

        private List<TextLink> txtLinks = null;

        private List<ImageLink> imgLinks = null;
        
        private String errorMessage = null;
        
        public String getErrorMessage()
        {
            return errorMessage;
        }
        
        /**
         * Null if the document had no advblocks element.
         */
        public List<AdvertBlock> getAdvert()
        {
            return blocks;
        }
        
        @Override
        public void error(SAXParseException ex)
        {
            errorMessage = ex.getMessage();
        }
        
        /**
         * Both error kinds only record the latest message, which getAllAdvertisement checks after
         * parsing.
         */
        @Override
        public void fatalError(SAXParseException ex)
        {
            errorMessage = ex.getMessage();
        }

        /**
         * External entities are never loaded
         */
        @Override
        public InputSource resolveEntity(String publicId, String systemId)
        {
            // Every external entity resolves to empty input, so no outside resource is read.
            return new InputSource(new StringReader(""));
        }

        public void startDocument() throws SAXException
        {
            return;
        }

        public void startElement(String namespaceURI, String localName,
                String qName, Attributes atts) throws SAXException
        {
            if ("advblocks".equals(qName))
            {
                blocks = new ArrayList<AdvertBlock>();
            }
            else if ("advblock".equals(qName))
            {
                txtLinks = new ArrayList<TextLink>();
                imgLinks = new ArrayList<ImageLink>();
                
                block = new AdvertBlock();
                
                // The id and type are taken by attribute position, so the first two attributes of
                // advblock must be the id and the type, in that order.
                block.setId(atts.getValue(0));
                block.setType(atts.getValue(1));
            }
            else if ("textlink".equals(qName))
            {
                txtLink = new TextLink();
                txtLink.setText(atts.getValue("text"));
                txtLink.setHref(atts.getValue("href"));
            }
            else if ("imagelink".equals(qName))
            {
                imageLink = new ImageLink();
                imageLink.setImage(atts.getValue("image"));
                imageLink.setText(atts.getValue("text"));
                imageLink.setHref(atts.getValue("href"));
            }
        }

        /**
         * Element text is ignored; every value comes from attributes.
         */
        public void characters(char[] ch, int start, int length)
                throws SAXException
        {
            return;
        }

        public void endElement(String namespaceURI, String localName, String qName)
                throws SAXException
        {
            if ("advblocks".equals(qName))
            {
                
            }
            else if ("advblock".equals(qName))
            {
                block.setImgLinks(imgLinks);
                block.setTxtLinks(txtLinks);
                
                // blocks must already exist, so advblock elements are expected inside advblocks.
                blocks.add(block);
            }
            else if ("textlink".equals(qName))
            {
                txtLinks.add(txtLink);
            }
            else if ("imagelink".equals(qName))
            {
                imgLinks.add(imageLink);
            }
            
            return;
        }
    }
}
