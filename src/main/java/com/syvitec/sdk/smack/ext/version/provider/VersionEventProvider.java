/*
 * Builds a VersionEvent from a clientVersionUpdate element. The update object comes from the type
 * attribute, while version, downloadURL, extControl and each item come from the text of their
 * children. Parsing stops at the closing clientVersionUpdate tag.
 */
package com.syvitec.sdk.smack.ext.version.provider;

import com.syvitec.sdk.smack.ext.version.packet.VersionEvent;

import java.io.IOException;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VersionEventProvider extends ExtensionElementProvider<VersionEvent> {

	@Override
	public VersionEvent parse(XmlPullParser parser, int arg1) throws IOException, XmlPullParserException {

		VersionEvent versionEvent = new VersionEvent();

		// Every item element appends one entry, so repeated items accumulate in order.
		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if ("clientVersionUpdate".equals(parser.getName())) {
					versionEvent.setUpdateObject(parser.getAttributeValue("", "type"));
				} else if ("version".equals(parser.getName())) {
					// Text is stored only when it directly follows the start tag; an empty element
					// yields its end tag instead, and the value stays unset.
					if (parser.next() == XmlPullParser.TEXT) {
						versionEvent.setVersion(parser.getText());
					}
				} else if ("downloadURL".equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						versionEvent.setDownloadUrl(parser.getText());
					}
				} else if ("extControl".equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						versionEvent.setUpdateType(parser.getText());
					}
				} else if (parser.getName().equals("item")) {
					if (parser.next() == XmlPullParser.TEXT) {
						versionEvent.addUpdateItem(parser.getText());
					}
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if ("clientVersionUpdate".equals(parser.getName())) {
					done = true;
				}
			}
		}

		return versionEvent;
	}
}
