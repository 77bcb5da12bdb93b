/*
 * Collects localized strings from a SAX parse into three caller-supplied maps, keyed by each
 * string element's name attribute and chosen by its lang attribute. startElement records name and
 * lang and clears the text, characters gathers the text, and endElement stores the finished pair,
 * so the three fields carry one element's state between these callbacks.
 */
package com.renlelia.gzb.utils.operation.xml;

import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;

public class StringSourceHandler implements ContentHandler {
	/**
	 * The maps are held by reference and written to directly, so entries appear in the caller's
	 * own maps as parsing proceeds.
	 */
	private Map<String, String> cnMap;
	private Map<String, String> enMap;
	private Map<String, String> twMap;
	
	
	private String name;
	private String value;
	private String lang;
	
	public StringSourceHandler(Map<String, String> cnMap, Map<String, String> enMap, Map<String, String> twMap) {
		this.cnMap = cnMap;
		this.enMap = enMap;
		this.twMap = twMap;
	}

	@Override
	public void setDocumentLocator(Locator locator) {

	}

	@Override
	public void startDocument() {

	}

	@Override
	public void endDocument() {

	}

	@Override
	public void startPrefixMapping(String prefix, String uri) {

	}

	@Override
	public void endPrefixMapping(String prefix) {

	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) {
		if("string".equals(qName)){
			name = atts.getValue("name");
			lang = atts.getValue("lang");
			// Clearing here drops any text gathered outside a string element, since characters
			// appends no matter which element is open.
			value = "";
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if("string".equals(qName)){
			// Only zh-CN, zh-TW and en-US are kept; any other lang value is dropped, and a
			// repeated name overwrites the earlier entry in that map.
			if (lang.equals("zh-CN")){
				cnMap.put(name, value);
			}else if (lang.equals("zh-TW")){
				twMap.put(name, value);
			}else if (lang.equals("en-US")){
				enMap.put(name, value);
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length){
		// Chunks are appended to the text collected since the current string element started, so
		// text split across several callbacks (entities, buffer boundaries) is stored whole.
		value = (value == null ? "" : value) + new String(ch, start, length);
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) {

	}

	@Override
	public void processingInstruction(String target, String data) {

	}

	@Override
	public void skippedEntity(String name) {

	}

}
