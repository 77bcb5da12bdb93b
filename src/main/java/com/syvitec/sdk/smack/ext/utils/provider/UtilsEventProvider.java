/*
 * Turns a utilities extension element into one UtilsEvent. It reads forward to a child element it
 * recognizes, hands the parser to the matching helper, and stops when the parser again reports the
 * starting element's name. Three child forms are handled: an upload request carrying a directory,
 * a log-level change, and a versioned list of configuration items. Each helper consumes events up
 * to its own closing tag, so the outer loop resumes after that element. Unrecognized children are
 * skipped, and if none is recognized the result stays null.
 */
package com.syvitec.sdk.smack.ext.utils.provider;

import android.text.TextUtils;

import com.syvitec.sdk.contact.data.ConfigItem;
import com.syvitec.sdk.smack.ext.utils.packet.SetLogLevelEvent;
import com.syvitec.sdk.smack.ext.utils.packet.UpdateConfigItemsEvent;
import com.syvitec.sdk.smack.ext.utils.packet.UploadBlackBoxEvent;
import com.syvitec.sdk.smack.ext.utils.packet.UtilsEvent;

import java.io.IOException;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UtilsEventProvider extends ExtensionElementProvider<UtilsEvent> {

	@Override
	public UtilsEvent parse(XmlPullParser parser, int arg1) throws IOException, XmlPullParserException {
		// Stays null unless a recognized child appears, in which case the caller receives the last
		// one parsed.
		UtilsEvent event = null;
		// The starting element's name is captured before advancing and serves as the stop marker
		// for the loop below.
		String str = parser.getName();
		while (true) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("uploadBlackBox")) {
					event = processUploadBlackBox(parser);
				} else if (parser.getName().equals("setLogLevel")) {
					event = processSetLogLevel(parser);
				} else if (parser.getName().equals("updateConfigItems")) {
					event = new UpdateConfigItemsEvent();
					((UpdateConfigItemsEvent) event).setVersion(parser.getAttributeValue("", "version"));
					processUpdateConfigItems(parser, (UpdateConfigItemsEvent) event);
				}
			}
			// This matches on either a start or an end tag with that name; text events report a
			// null name, which equals() treats as no match.
			if(str.equals(parser.getName())){
				break;
			}
		}
		return event;
	}
	
	/**
	 * Adds one ConfigItem per item element until the closing updateConfigItems tag. It copies
	 * icon, name, name_en-US, name_zh-TW and url from the item's attributes, and any missing
	 * attribute comes through as null.
	 */
	private void processUpdateConfigItems(XmlPullParser parser,UpdateConfigItemsEvent event) throws IOException, XmlPullParserException{
		ConfigItem configItem;
		int eventType = parser.next();
		do{
			switch(eventType){
			case XmlPullParser.START_TAG:
				configItem = new ConfigItem();
				if(parser.getName().equals("item")){
					configItem.setIcon(parser.getAttributeValue("", "icon"));
					configItem.setName(parser.getAttributeValue("", "name"));
					configItem.setNameEn(parser.getAttributeValue("", "name_en-US"));
					configItem.setNameTw(parser.getAttributeValue("", "name_zh-TW"));
					configItem.setUrl(parser.getAttributeValue("", "url"));
					event.addConfigItem(configItem);
				}
				break;
			case XmlPullParser.END_TAG:
				if (parser.getName().equals("updateConfigItems")) {
					return ;
				}
				break;
			default:
				break;
			}
			// nextTag skips whitespace-only text between items, so the switch sees only start and
			// end tags.
			eventType = parser.nextTag();

		}while(eventType != XmlPullParser.END_DOCUMENT);
	}
	
	/**
	 * Stores the text of the uploadDir child; if that child repeats, the last value wins.
	 */
	private UploadBlackBoxEvent processUploadBlackBox(XmlPullParser parser) throws IOException, XmlPullParserException {
		UploadBlackBoxEvent event = new UploadBlackBoxEvent();
		
	    int eventType = parser.next();
	    do {
	        switch (eventType) {
	            case XmlPullParser.START_TAG: {
	                if (parser.getName().equals("uploadDir")) {
	                	// nextText leaves the parser on uploadDir's end tag, and the END_TAG case
	                	// then ignores it because the name differs.
	                	event.setUploadDir(parser.nextText());
	                }
	                break;
	            }
	            case XmlPullParser.END_TAG: {
	                if (parser.getName().equals("uploadBlackBox")) {
	                    return event;
	                }
	            }
	        }
	        eventType = parser.next();
	        // 判断解析事件是否为文档结束事件
	    } while (eventType != XmlPullParser.END_DOCUMENT);
	    return event;
	}
	
	/**
	 * Maps the first character of the level text, in either case, to a number: v=5, d=4, i=3, w=2,
	 * e=1, and any other character to 5. For example, "Warn" gives 2 and "trace" gives 5. Empty
	 * text leaves the level unset.
	 */
	private SetLogLevelEvent processSetLogLevel(XmlPullParser parser) throws IOException, XmlPullParserException {
		SetLogLevelEvent event = new SetLogLevelEvent();
		
	    int eventType = parser.next();
	    do {
	        switch (eventType) {
	            case XmlPullParser.START_TAG: {
	                if (parser.getName().equals("level")) {
	                	String str = parser.nextText();
	                	if(!TextUtils.isEmpty(str)){
		                	switch(str.charAt(0)){
		                	case 'v':
		                	case 'V':
		                		event.setLevel(5);
								break;
		                	case 'd':
		                	case 'D':
		                		event.setLevel(4);
								break;
		                	case 'i':
		                	case 'I':
		                		event.setLevel(3);
								break;
		                	case 'w':
		                	case 'W':
		                		event.setLevel(2);
								break;
		                	case 'e':
		                	case 'E':
		                		event.setLevel(1);
								break;
		                	default:
		                		event.setLevel(5);
								break;
		                	}
	                	}
	                }
	                break;
	            }
	            case XmlPullParser.END_TAG: {
	                if (parser.getName().equals("setLogLevel")) {
	                    return event;
	                }
	            }
	        }
	        eventType = parser.next();
	        // 判断解析事件是否为文档结束事件
	    } while (eventType != XmlPullParser.END_DOCUMENT);
	    return event;
	}

}
