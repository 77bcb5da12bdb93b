/*
 * Parses a token-download IQ payload into a TokenDownload. It pulls events one at a time and keeps
 * the text of any token element it meets. It returns once the jeExtension end tag at the starting
 * depth arrives, holding null when no token element came before it.
 */
package com.syvitec.sdk.smack.ext.tokendownload.provider;

import com.syvitec.sdk.smack.ext.tokendownload.packet.TokenDownload;

import java.io.IOException;

import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TokenDownloadProvider extends IQProvider<TokenDownload>{
	private static final String TAG = TokenDownloadProvider.class.getSimpleName();

	public TokenDownloadProvider() {
		super();
	}

	@Override
	public TokenDownload parse(XmlPullParser xmlPullParser, int depth) throws IOException,
			XmlPullParserException {
		String token = null;
		while(true) {
			int eventType = xmlPullParser.next();
			switch (eventType) {
			case XmlPullParser.START_TAG:
				switch (xmlPullParser.getName()) {
				case "token":
					// nextText leaves the parser on the token end tag, so a later token element
					// overwrites an earlier value.
					token = xmlPullParser.nextText();
					break;
				default:
					break;
				}
				break;
			case XmlPullParser.END_TAG:
				// Matching depth as well as name means a jeExtension end tag nested deeper does
				// not end the parse.
				if (xmlPullParser.getDepth() == depth && xmlPullParser.getName().equals("jeExtension")) {
					return new TokenDownload(token);
				}
				break;
			}
		}
	}
}
