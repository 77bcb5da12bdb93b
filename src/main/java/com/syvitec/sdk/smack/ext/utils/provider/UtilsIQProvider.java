/*
 * Parses a reply IQ for the utilities extension by walking from the current start tag and
 * dispatching on a recognized child. The children it handles are server time, users looked up by
 * auth key, configuration items with a version and an update flag, and url information (title,
 * desc, url, picUrl). Each helper reads until its own closing tag. The outer loop then continues
 * until the closing jeExtension tag or the end of the document. If no known child is present, the
 * result is null.
 */
package com.syvitec.sdk.smack.ext.utils.provider;

import android.text.TextUtils;

import com.syvitec.sdk.contact.data.ConfigItem;
import com.syvitec.sdk.smack.ext.utils.packet.GetConfigItemsIQ;
import com.syvitec.sdk.smack.ext.utils.packet.GetUrlInfoIQ;
import com.syvitec.sdk.smack.ext.utils.packet.GetUsersWithAuthKeyIQ;
import com.syvitec.sdk.smack.ext.utils.packet.ServerTimeQueryIQ;
import com.syvitec.sdk.smack.ext.utils.packet.UtilsIQ;
import com.syvitec.sdk.utils.log.Logger;

import java.io.IOException;

import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UtilsIQProvider extends IQProvider<UtilsIQ> {
	private static final String TAG = "UtilsIQProvider";

	@Override
	public UtilsIQ parse(XmlPullParser parser, int initialDepth) throws IOException, XmlPullParserException {
		UtilsIQ iq = null;

		// Starts from the current event rather than calling next(), so the element the parser is
		// already on is examined first.
		int eventType = parser.getEventType();
		do {
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("getTime")) {
					iq = processServerTime(parser);
				} else if (parser.getName().equals("getUsersWithAuthKey")) {
					iq = processGetUsersWithAuthKey(parser);
				} else if (parser.getName().equals("getConfigItems")) {
					iq = new GetConfigItemsIQ();
					((GetConfigItemsIQ) iq).setVersion(parser.getAttributeValue("", "version"));
					((GetConfigItemsIQ) iq).setNeedUpdate(Boolean.valueOf(parser.getAttributeValue("", "isNeedUpdate")));
					processgetConfigItems(parser, (GetConfigItemsIQ) iq);
				}else if (parser.getName().equals("getUrlInfo")) {
					iq=processGetUrlInfo(parser);
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("jeExtension")) {
					return iq;
				}
			}
			eventType = parser.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);

		return iq;
	}

	/**
	 * Works like the event-side config parser but steps with next(), so text events simply fail
	 * the type checks and are passed over. Attributes missing on an item become null fields.
	 */
	private void processgetConfigItems(XmlPullParser parser, GetConfigItemsIQ iq) throws IOException, XmlPullParserException {
		int eventType = parser.next();
		do {
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("item")) {
					ConfigItem configItem = new ConfigItem();
					configItem.setIcon(parser.getAttributeValue("", "icon"));
					configItem.setName(parser.getAttributeValue("", "name"));
					configItem.setNameEn(parser.getAttributeValue("", "name_en-US"));
					configItem.setNameTw(parser.getAttributeValue("", "name_zh-TW"));
					configItem.setUrl(parser.getAttributeValue("", "url"));
					iq.addConfigItem(configItem);
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("getConfigItems")) {
					return;
				}
			}
			eventType = parser.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);

	}

	/**
	 * Takes the text directly inside UTC as the date string. If UTC is empty, the next event is
	 * its end tag and the date stays unset.
	 */
	private ServerTimeQueryIQ processServerTime(XmlPullParser parser) throws IOException, XmlPullParserException {
		ServerTimeQueryIQ iq = new ServerTimeQueryIQ();

		int eventType = parser.next();
		do {
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("UTC")) {
					// Moves onto the text node; the loop's next() then lands on UTC's end tag.
					eventType = parser.next();
					if (eventType == XmlPullParser.TEXT) {
						iq.setDate(parser.getText());
					}
				}

			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("getTime")) {
					return iq;
				}
			}
			eventType = parser.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);

		return iq;
	}

	/**
	 * Collects one entry per user element, each with a key attribute and optional userId,
	 * tenementId, name and userStatus children.
	 */
	private GetUsersWithAuthKeyIQ processGetUsersWithAuthKey(XmlPullParser parser) throws IOException, XmlPullParserException {
		Logger.d(TAG, "process GetUsersWithAuthKeyQuery response");

		GetUsersWithAuthKeyIQ iq = new GetUsersWithAuthKeyIQ();

		int eventType = parser.next();
		do {
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("user")) {
					// Empty-string defaults keep the status comparison and the emptiness check
					// below working when a child is absent.
					String name = "";
					String userId = "";
					String tenementId = "";
					String userState = "";
					String key = parser.getAttributeValue(null, "key");
					do {
						eventType = parser.next();
						if (eventType == XmlPullParser.START_TAG && parser.getName().equals("userId")) {
							userId = parser.nextText();
						} else if (eventType == XmlPullParser.START_TAG && parser.getName().equals("tenementId")) {
							tenementId = parser.nextText();
						} else if (eventType == XmlPullParser.START_TAG && parser.getName().equals("name")) {
							name = parser.nextText();
						} else if (eventType == XmlPullParser.START_TAG && parser.getName().equals("userStatus")) {
							userState = parser.nextText();
						}
					} while (!(eventType == XmlPullParser.END_TAG && parser.getName().equals("user")));

					// The fourth argument is true only for status text exactly "normal"; "Normal"
					// or a missing status gives false. The last argument is true when tenementId
					// had non-empty text.
					iq.putRet(name, userId, key, userState.equals("normal"), !TextUtils.isEmpty(tenementId));

				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("getUsersWithAuthKey")) {
					return iq;
				}
			}
			eventType = parser.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);

		return iq;
	}

	/**
	 * Fills title, desc, url and picUrl from the text of their child elements; an absent child
	 * leaves its field unset.
	 */
	private GetUrlInfoIQ processGetUrlInfo(XmlPullParser parser) throws IOException, XmlPullParserException {
		GetUrlInfoIQ iq = new GetUrlInfoIQ();

		int eventType = parser.next();
		do {
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("title")) {
					iq.setTitle(parser.nextText());
				} else if (parser.getName().equals("desc")) {
					iq.setDesc(parser.nextText());
				} else if (parser.getName().equals("url")) {
					iq.setUrl(parser.nextText());
				} else if (parser.getName().equals("picUrl")) {
					iq.setPicUrl(parser.nextText());
				}

			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("getUrlInfo")) {
					return iq;
				}
			}
			eventType = parser.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);

		return iq;
	}

}
