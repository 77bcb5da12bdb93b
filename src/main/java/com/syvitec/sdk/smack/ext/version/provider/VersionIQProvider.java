/*
 * Reads a version query reply into a QueryVersionIQ, starting at the current event. It picks up
 * the version, download URL, extControl update type and item texts from their child elements. The
 * queryVersion element itself only marks where the result ends.
 */
package com.syvitec.sdk.smack.ext.version.provider;

import com.syvitec.sdk.smack.ext.version.packet.QueryVersionIQ;
import com.syvitec.sdk.smack.ext.version.packet.VersionIQ;

import java.io.IOException;

import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VersionIQProvider extends IQProvider<VersionIQ> {

	@Override
	public VersionIQ parse(XmlPullParser parser, int initialDepth) throws IOException, XmlPullParserException {
		// The reply uses the same type as the request, so callers read the result fields through
		// QueryVersionIQ getters.
		QueryVersionIQ iq = new QueryVersionIQ();

		int eventType = parser.getEventType();
		do {
			if (eventType == XmlPullParser.START_TAG) {
				if (!parser.getName().equals("queryVersion")) {
					if (parser.getName().equals("version")) {
						// An element with no text yields its end tag rather than TEXT, which
						// leaves the field unset; the loop's next() then moves past that end tag.
						if (parser.next() == XmlPullParser.TEXT) {
							iq.setVersion(parser.getText());
						}
					} else if (parser.getName().equals("downloadURL")) {
						if (parser.next() == XmlPullParser.TEXT) {
							iq.setDownloadUrl(parser.getText());
						}
					} else if (parser.getName().equals("extControl")) {
						if (parser.next() == XmlPullParser.TEXT) {
							iq.setUpdateType(parser.getText());
						}
					} else if (parser.getName().equals("item")) {
						if (parser.next() == XmlPullParser.TEXT) {
							iq.addUpdateItem(parser.getText());
						}
					}
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				// Returns on the closing queryVersion tag. If that tag never arrives, it returns
				// the partial result on the closing tag of the starting element.
				if (parser.getName().equals("queryVersion") || parser.getDepth() == initialDepth) {
					return iq;
				}
			}
			eventType = parser.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);

		return iq;
	}

}
