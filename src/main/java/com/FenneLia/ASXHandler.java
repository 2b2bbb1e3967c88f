/*
 * Collects the href attribute values of entry and ref elements in an ASX playlist while a SAX
 * parser walks it, so getRefs can return them in document order after the parse. Element and
 * attribute names are matched case-insensitively by local name.
 */
package com.FenneLia;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

public class ASXHandler extends DefaultHandler
{

	private final String	asxTag	= "asx";
	private final String	entryTag	= "entry";
	private final String	refTag	= "ref";
	private final String	hrefAttr	= "href";

	private String	m_openTag;

	public ASXHandler()
	{
		super();
	}

	@Override
	public void startDocument() throws SAXException
	{
		super.startDocument();
	}

	private ArrayList<String>	mASXURIs	= new ArrayList<String>();

	/**
	 * Returns null rather than an empty array when no element carried an href.
	 */
	public String [] getRefs()
	{
		String [] rt = null;
		if (mASXURIs.size() != 0)
		{
			rt = new String [mASXURIs.size()];
			mASXURIs.toArray(rt);
		}
		return rt;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		String openTag = localName.toLowerCase();

		if (openTag.compareTo(entryTag) == 0 || openTag.compareTo(refTag) == 0)
		{
			AttributesImpl atts = new AttributesImpl(attributes);
			int attrLen = atts.getLength();
			for (int i = 0; i < attrLen; i++)
			{
				String attrName = atts.getLocalName(i);
				// Only the first href of an element is kept, because the loop stops there.
				if (attrName.toLowerCase().equals(hrefAttr))
				{
					mASXURIs.add(atts.getValue(i));
					break;
				}
			}
		}
	}

}
