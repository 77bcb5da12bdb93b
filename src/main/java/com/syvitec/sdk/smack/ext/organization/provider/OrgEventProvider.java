/*
 * Turns an organization event extension element from the XMPP stream into one OrgEvent. parse
 * walks the root element's content, and when it meets a start tag with a known name it hands the
 * parser to a private process method that builds the matching event type from the attributes of
 * that element's children. Each process method consumes tokens up to its own element's end tag, or
 * the document end, and then returns, leaving the parser there so parse can keep scanning. The
 * handlers keep no shared fields; what ties them together is the parser position and the order in
 * which they consume tokens.
 */
package com.syvitec.sdk.smack.ext.organization.provider;

import android.text.TextUtils;

import com.syvitec.sdk.contact.vcard.Meta;
import com.syvitec.sdk.smack.ext.organization.packet.AcceptInvitedUserNotifyEvent;
import com.syvitec.sdk.smack.ext.organization.packet.AcceptInvitedUserSyncOtherClientEvent;
import com.syvitec.sdk.smack.ext.organization.packet.AsAdminEvent;
import com.syvitec.sdk.smack.ext.organization.packet.CancelInvitedUserNotifyEvent;
import com.syvitec.sdk.smack.ext.organization.packet.CancelInvitedUserSyncOtherClientEvent;
import com.syvitec.sdk.smack.ext.organization.packet.CreateTenementEvent;
import com.syvitec.sdk.smack.ext.organization.packet.DeleteTenementEvent;
import com.syvitec.sdk.smack.ext.organization.packet.ExitTenementSyncOtherClientEvent;
import com.syvitec.sdk.smack.ext.organization.packet.ExitTenementUserNotifyEvent;
import com.syvitec.sdk.smack.ext.organization.packet.InvitedUserNotifyEvent;
import com.syvitec.sdk.smack.ext.organization.packet.InvitedUserSyncOtherCilentEvent;
import com.syvitec.sdk.smack.ext.organization.packet.LostAdminEvent;
import com.syvitec.sdk.smack.ext.organization.packet.OrgEvent;
import com.syvitec.sdk.smack.ext.organization.packet.RefuseInvitedUserNotifyEvent;
import com.syvitec.sdk.smack.ext.organization.packet.RefuseInvitedUserSyncOtherClientEvent;
import com.syvitec.sdk.smack.ext.organization.packet.RemoveMemberEvent;
import com.syvitec.sdk.smack.ext.organization.packet.UpdateTenementEvent;
import com.syvitec.sdk.smack.ext.organization.packet.VcardMetaEvent;
import com.syvitec.sdk.smack.ext.organization.packet.VcardUpdatedEvent;
import com.syvitec.sdk.smack.ext.organization.packet.VcardUpdatedSyncOtherClientEvent;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * As an ExtensionElementProvider, parse is called with the parser on the extension's root start
 * tag, which is why that tag's name is read before the first advance.
 */
public class OrgEventProvider extends ExtensionElementProvider<OrgEvent> {

	private static final String TAG = "OrgEventProvider";

	/**
	 * Returns the event built for the last recognised child start tag, or null when no known name
	 * appears. Example: for <x><createTenement>…</createTenement></x>, the loop sees
	 * createTenement and processTenementCreate consumes through </createTenement>. The next token
	 * is </x>, whose name equals the root name, so the loop ends.
	 */
	@Override
	public OrgEvent parse(XmlPullParser parser, int initialDepth)
			throws IOException, XmlPullParserException {
		OrgEvent event = null;
		
		// Captured before advancing because getName reports the current token, which at this point
		// is the root start tag.
		String rootElementName = parser.getName();
		
		while (true) {
			int eventType = parser.next();
			// Unrecognised start tags fall through without being skipped, so their children are
			// scanned as well and a known name nested inside them is still dispatched.
			if (eventType == XmlPullParser.START_TAG) {
				
				if (parser.getName().equals("vCardUpdated")) {
					event = processVCardUpdated(parser, parser.getName());
				}
				else if (parser.getName().equals("doUpdateVCard")) {
					event = processDoUpdateVCard(parser, parser.getName());
				}
				else if (parser.getName().equals("vCardMetaEvent")) {
					event = processVCardMetaEvent(parser, parser.getName());
				}
				else if (parser.getName().equals("createTenement")) {
					event = processTenementCreate(parser, parser.getName());
				}
				else if(parser.getName().equals("updateTenement")) {
				    event = processUpdateTenement(parser, parser.getName());
				}
				else if (parser.getName().equals("deleteTenement")) {
					event = processDeleteTenement(parser, parser.getName());
				}
				else if (parser.getName().equals("doInvite")) {
					event = processDoInvite(parser, parser.getName());
				}
				else if (parser.getName().equals("invite")) {
					event = processInvite(parser, parser.getName());
				}
				else if (parser.getName().equals("doCancelInvite")) {
					event = processDoCancelInvite(parser, parser.getName());
				}
				else if (parser.getName().equals("cancelInvite")) {
					event = processCancelInvite(parser, parser.getName());
				}
				else if (parser.getName().equals("doAcceptInvite")) {
					event = processDoAcceptInvite(parser, parser.getName());
				}
				else if (parser.getName().equals("acceptInvite")) {
					event = processAcceptInvite(parser, parser.getName());
				}
				else if (parser.getName().equals("doRefuseInvite")) {
					event = processDoRefuseInvite(parser, parser.getName());
				}
				else if (parser.getName().equals("refuseInvite")) {
					event = processRefuseInvite(parser, parser.getName());
				}
				else if (parser.getName().equals("doExitTenement")) {
					event = processDoExitTenement(parser, parser.getName());
				}
				else if (parser.getName().equals("exitTenement")) {
					event = processExitTenement(parser, parser.getName());
				}
				else if (parser.getName().equals("removeMember")) {
					event = processRemoveMember(parser, parser.getName());
				}
				else if (parser.getName().equals("asAdmin")) {
					event = processAsAdmin(parser, parser.getName());
				}
				else if (parser.getName().equals("loseAdmin")) {
					event = processLostAdmin(parser, parser.getName());
				}
			}

			// The exit test runs on every token, not just end tags. Text tokens have no name, so
			// getName gives null and never matches. A handler returns on its own end tag, which
			// matches only if it shares the root's name.
			if (rootElementName.equals(parser.getName())) {
				break;
			}

		}
		
		// Null when the loop reached the root's end without meeting any known child start tag.
		return event;
	}
	
	/**
	 * Reads the id attribute of each tenement start tag inside updateTenement and ignores other
	 * tags. The loop stops on the matching end tag, so the caller resumes right after this
	 * element.
	 */
	private UpdateTenementEvent processUpdateTenement(XmlPullParser parser, final String elementName) throws IOException, XmlPullParserException {

	    UpdateTenementEvent event = new UpdateTenementEvent();
	    
        while (true) {
            int eventType = parser.next();

            if (eventType == XmlPullParser.START_TAG) {

                if (parser.getName().equals("tenement")) {
                    event.tenementID(parser.getAttributeValue("", "id"));
                } 
            }
            else if (eventType == XmlPullParser.END_TAG
                    && parser.getName().equals(elementName)) {
                break;
            }
            // Kept separate from the end-tag test so that input ending before the element closes
            // still stops the loop.
            if (eventType == XmlPullParser.END_DOCUMENT)
                break;
        }

        return event;
}
	
	/**
	 * Same pattern as processUpdateTenement, applied to a loseAdmin element; only the tenement id
	 * is taken.
	 */
	private LostAdminEvent processLostAdmin(XmlPullParser parser, final String elementName)
			throws IOException, XmlPullParserException {
		LostAdminEvent event = new LostAdminEvent();
		
	    while (true) {
            int eventType = parser.next();

            if (eventType == XmlPullParser.START_TAG) {

                if (parser.getName().equals("tenement")) {
                    event.tenementID(parser.getAttributeValue("", "id"));
                } 
            }
            else if (eventType == XmlPullParser.END_TAG
                    && parser.getName().equals(elementName)) {
                break;
            }
            if (eventType == XmlPullParser.END_DOCUMENT)
                break;
        }
		
		return event;
	}
	
	/**
	 * Builds an AsAdminEvent from the id attribute of the tenement tags inside asAdmin.
	 */
	private AsAdminEvent processAsAdmin(XmlPullParser parser, final String elementName)
			throws IOException, XmlPullParserException {
		AsAdminEvent event = new AsAdminEvent();
		
		
		 while (true) {
            int eventType = parser.next();

            if (eventType == XmlPullParser.START_TAG) {

                if (parser.getName().equals("tenement")) {
                    event.tenementID(parser.getAttributeValue("", "id"));
                } 
            }
            else if (eventType == XmlPullParser.END_TAG
                    && parser.getName().equals(elementName)) {
                break;
            }
            if (eventType == XmlPullParser.END_DOCUMENT)
                break;
        }
		
		return event;
	}
	
	/**
	 * Gathers three parts of a removal, each from its own child tag: the admin's jid and name, the
	 * tenement's id and name, and the removed user's jid. The tags may come in any order, because
	 * each branch reads only the tag the parser is currently on.
	 */
	private RemoveMemberEvent processRemoveMember(XmlPullParser parser, final String elementName)
			throws IOException, XmlPullParserException {
		RemoveMemberEvent event = new RemoveMemberEvent();
		
		
		while (true) {
            int eventType = parser.next();

            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("admin")) {
                    event.admin(parser.getAttributeValue("", "jid"), parser.getAttributeValue("", "name"));
                } else if (parser.getName().equals("tenement")) {
                    event.tenement(parser.getAttributeValue("", "id"), parser.getAttributeValue("", "name"));
                } else if (parser.getName().equals("user")) {
                    // Called once for every user start tag, in document order.
                    event.removeUser(parser.getAttributeValue("", "jid"));
                }
                
            }
            else if (eventType == XmlPullParser.END_TAG
                    && parser.getName().equals(elementName)) {
                break;
            }
            if (eventType == XmlPullParser.END_DOCUMENT)
                break;
        }
		
		
		return event;
	}

	/**
	 * The operator tag supplies two attributes, from and jid, passed in that order. The tenement
	 * tag supplies the id.
	 */
	private DeleteTenementEvent processDeleteTenement(
			XmlPullParser parser,final String elementName) throws IOException, XmlPullParserException {
		DeleteTenementEvent event = new DeleteTenementEvent();
		while (true) {
			int eventType = parser.next();

			if (eventType == XmlPullParser.START_TAG) {

				if (parser.getName().equals("operator")) {
					event.operator(parser.getAttributeValue("", "from"), 
							parser.getAttributeValue("", "jid"));
				}   else if (parser.getName().equals("tenement")) {
					event.tenementID(parser.getAttributeValue("", "id"));
				}
			}
			else if (eventType == XmlPullParser.END_TAG
					&& parser.getName().equals(elementName)) {
				break;
			}
			if (eventType == XmlPullParser.END_DOCUMENT)
				break;
		}
		
		return event;
	}
	
	/**
	 * Reads the tenement id and the jid carried by the user tag.
	 */
	private ExitTenementUserNotifyEvent processExitTenement(XmlPullParser parser,
			final String elementName) throws IOException, XmlPullParserException {
		ExitTenementUserNotifyEvent event = new ExitTenementUserNotifyEvent();
		
		while (true) {
			int eventType = parser.next();

			if (eventType == XmlPullParser.START_TAG) {

				if (parser.getName().equals("tenement")) {
					event.tenementID(parser.getAttributeValue("", "id"));
				}
				else if (parser.getName().equals("user")) {
					event.exitedUser(parser.getAttributeValue("", "jid"));
				}
			}
			else if (eventType == XmlPullParser.END_TAG
					&& parser.getName().equals(elementName)) {
				break;
			}
			if (eventType == XmlPullParser.END_DOCUMENT)
				break;
		}
		return event;
	}
	
	/**
	 * Reads the operator's from and jid plus the tenement id; unlike processExitTenement, no user
	 * tag is read.
	 */
	private ExitTenementSyncOtherClientEvent processDoExitTenement(XmlPullParser parser,
			final String elementName) throws IOException, XmlPullParserException {
		ExitTenementSyncOtherClientEvent event = new ExitTenementSyncOtherClientEvent();

		while (true) {
			int eventType = parser.next();

			if (eventType == XmlPullParser.START_TAG) {

					if (parser.getName().equals("operator")) {
						event.operator(parser.getAttributeValue("", "from"), 
								parser.getAttributeValue("", "jid"));
					}
					else if (parser.getName().equals("tenement")) {
						event.tenementID(parser.getAttributeValue("", "id"));
					}
			}
			else if (eventType == XmlPullParser.END_TAG
					&& parser.getName().equals(elementName)) {
				break;
			}
			if (eventType == XmlPullParser.END_DOCUMENT)
				break;
		}
		
		return event;
	}
	
	/**
	 * Reads the tenement id and the jid of the user tag; the structure matches
	 * processAcceptInvite.
	 */
	private RefuseInvitedUserNotifyEvent processRefuseInvite(XmlPullParser parser,
			final String elementName) throws IOException, XmlPullParserException {
		RefuseInvitedUserNotifyEvent event = new RefuseInvitedUserNotifyEvent();
		
		while (true) {
			int eventType = parser.next();

			if (eventType == XmlPullParser.START_TAG) {

				if (parser.getName().equals("tenement")) {
					event.tenementID(parser.getAttributeValue("", "id"));
				} else if (parser.getName().equals("user")) {
					event.RefuseInvitedUser(parser.getAttributeValue("", "jid"));
				}
			}
			else if (eventType == XmlPullParser.END_TAG
					&& parser.getName().equals(elementName)) {
				break;
			}
			if (eventType == XmlPullParser.END_DOCUMENT)
				break;
		}
		
		return event;
	}
	
	/**
	 * Reads three kinds of child tag: operator (from and jid), tenement (id) and admin. For admin
	 * only the jid is read, whereas the accept and cancel handlers also read its name.
	 */
	private RefuseInvitedUserSyncOtherClientEvent processDoRefuseInvite(XmlPullParser parser,
			final String elementName) throws IOException, XmlPullParserException {
		RefuseInvitedUserSyncOtherClientEvent event = new RefuseInvitedUserSyncOtherClientEvent();
		
		while (true) {
			int eventType = parser.next();

			if (eventType == XmlPullParser.START_TAG) {

					if (parser.getName().equals("operator")) {
						event.operator(parser.getAttributeValue("", "from"), 
								parser.getAttributeValue("", "jid"));
					}
					else if (parser.getName().equals("tenement")) {
						event.tenementID(parser.getAttributeValue("", "id"));
					}
					else if (parser.getName().equals("admin")) {
						event.admin(parser.getAttributeValue("", "jid"));
					}
			}
			else if (eventType == XmlPullParser.END_TAG
					&& parser.getName().equals(elementName)) {
				break;
			}
			if (eventType == XmlPullParser.END_DOCUMENT)
				break;
		}
		
		return event;
	}
	
	/**
	 * Reads the tenement id and the jid of the user tag.
	 */
	private AcceptInvitedUserNotifyEvent processAcceptInvite(XmlPullParser parser,
			final String elementName) throws IOException, XmlPullParserException {
		AcceptInvitedUserNotifyEvent event = new AcceptInvitedUserNotifyEvent();
		
		while (true) {
			int eventType = parser.next();

			if (eventType == XmlPullParser.START_TAG) {

				if (parser.getName().equals("tenement")) {
					event.tenementID(parser.getAttributeValue("", "id"));
				} else if (parser.getName().equals("user")) {
					event.invitedUser(parser.getAttributeValue("", "jid"));
				}
			}
			else if (eventType == XmlPullParser.END_TAG
					&& parser.getName().equals(elementName)) {
				break;
			}
			if (eventType == XmlPullParser.END_DOCUMENT)
				break;
		}
		
		return event;
	}
	
	/**
	 * Reads the operator's from and jid, the tenement's id, name, creationDate and member count,
	 * and the admin's jid and name.
	 */
	private AcceptInvitedUserSyncOtherClientEvent processDoAcceptInvite(XmlPullParser parser,
			final String elementName) throws IOException, XmlPullParserException {
		AcceptInvitedUserSyncOtherClientEvent event = new AcceptInvitedUserSyncOtherClientEvent();
		
		while (true) {
			int eventType = parser.next();

			if (eventType == XmlPullParser.START_TAG) {

					if (parser.getName().equals("operator")) {
						event.operator(parser.getAttributeValue("", "from"), 
								parser.getAttributeValue("", "jid"));
					} else if (parser.getName().equals("tenement")) {
						// Defaults to 0 when userCount is missing or not a whole number.
						// Long.valueOf throws NumberFormatException for a null string as well as
						// for text like "12a"; the catch only prints the trace, so count keeps its
						// initial value. For userCount="12" the tenement gets 12.
						long count = 0;
						try {
							count = Long.valueOf(parser.getAttributeValue("", "userCount"));
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
						// id, name and creationDate are passed as raw strings; only the count is
						// converted.
						event.tenement(parser.getAttributeValue("", "id"), 
								parser.getAttributeValue("", "name"),
								parser.getAttributeValue("", "creationDate"), 
								count);
					} else if (parser.getName().equals("admin")) {
						event.admin(parser.getAttributeValue("", "jid"), 
								parser.getAttributeValue("", "name"));
					}
			}
			else if (eventType == XmlPullParser.END_TAG
					&& parser.getName().equals(elementName)) {
				break;
			}
			if (eventType == XmlPullParser.END_DOCUMENT)
				break;
		}
		
		return event;
	}
	
	/**
	 * Reads the admin's jid and name and the tenement's id, name, creationDate and userCount.
	 */
	private CancelInvitedUserNotifyEvent processCancelInvite(XmlPullParser parser, 
			final String rootElementName) throws IOException, XmlPullParserException {
		CancelInvitedUserNotifyEvent event = new CancelInvitedUserNotifyEvent();
		
		while (true) {
			int eventType = parser.next();

			if (eventType == XmlPullParser.START_TAG) {

				if (parser.getName().equals("admin")) {
					event.admin(parser.getAttributeValue("", "jid"), 
							parser.getAttributeValue("", "name"));
				} else if (parser.getName().equals("tenement")) {
					// userCount is converted with no catch here, so a missing or non-numeric value
					// throws NumberFormatException out of parse instead of falling back to 0 as in
					// processDoAcceptInvite.
					event.tenement(parser.getAttributeValue("", "id"),
							parser.getAttributeValue("", "name"), 
							parser.getAttributeValue("", "creationDate"),
							Long.valueOf(parser
									.getAttributeValue("", "userCount")));
				} 
			}
			else if (eventType == XmlPullParser.END_TAG
					&& parser.getName().equals(rootElementName)) {
				break;
			}
			if (eventType == XmlPullParser.END_DOCUMENT)
				break;
		}
		
		return event;
	}
	
	/**
	 * Reads the operator's from and jid, the tenement id and the jid of the user tag.
	 */
	private CancelInvitedUserSyncOtherClientEvent processDoCancelInvite(XmlPullParser parser, 
			final String rootElementName) throws IOException, XmlPullParserException {
		CancelInvitedUserSyncOtherClientEvent event = new CancelInvitedUserSyncOtherClientEvent();
		
		while (true) {
			int eventType = parser.next();

			if (eventType == XmlPullParser.START_TAG) {

				if (parser.getName().equals("operator")) {
					event.operator(parser.getAttributeValue("", "from"), 
							parser.getAttributeValue("", "jid"));
				} else if (parser.getName().equals("tenement")) {
					event.tenementID(parser.getAttributeValue("", "id"));
				} else if (parser.getName().equals("user")) {
					event.invitedUser(parser.getAttributeValue("", "jid"));
				}

			}
			else if (eventType == XmlPullParser.END_TAG
					&& parser.getName().equals(rootElementName)) {
				break;
			}
			if (eventType == XmlPullParser.END_DOCUMENT)
				break;
		}
		return event;
	}
	
	/**
	 * Reads the same attributes as processCancelInvite, with the same unguarded userCount
	 * conversion.
	 */
	private InvitedUserNotifyEvent processInvite(XmlPullParser parser,
			final String rootElementName) throws IOException, XmlPullParserException {
		InvitedUserNotifyEvent event = new InvitedUserNotifyEvent();
		
		while (true) {
			int eventType = parser.next();

			if (eventType == XmlPullParser.START_TAG) {

				if (parser.getName().equals("admin")) {
					event.admin(parser.getAttributeValue("", "jid"), 
							parser.getAttributeValue("", "name"));
				} else if (parser.getName().equals("tenement")) {
					event.tenement(parser.getAttributeValue("", "id"),
							parser.getAttributeValue("", "name"), 
							parser.getAttributeValue("", "creationDate"),
							Long.valueOf(parser.getAttributeValue("",
									"userCount")));
				}
			}
			else if (eventType == XmlPullParser.END_TAG
					&& parser.getName().equals(rootElementName)) {
				break;
			}
			if (eventType == XmlPullParser.END_DOCUMENT)
				break;
		}
		return event;
	}

	/**
	 * Unlike the other handlers, this one gathers every user tag into a list, so several invitees
	 * can be carried by one event.
	 */
	private InvitedUserSyncOtherCilentEvent processDoInvite(XmlPullParser parser,
			final String rootElementName) throws IOException, XmlPullParserException {
		InvitedUserSyncOtherCilentEvent event = new InvitedUserSyncOtherCilentEvent();
		// The list is handed to the event before the loop and filled afterwards. An element with
		// no user tags leaves it empty, not null.
		List<String> invitedUser = new LinkedList<String>();
		event.invitedUsers(invitedUser);
		
		while (true) {
			int eventType = parser.next();

			if (eventType == XmlPullParser.START_TAG) {

					if (parser.getName().equals("operator")) {
						event.operator(parser.getAttributeValue("", "from"), 
								parser.getAttributeValue("", "jid"));
					} else if (parser.getName().equals("tenement")) {
						event.tenementID(parser.getAttributeValue("", "id"));
					} else if (parser.getName().equals("user")) {
						// Appended in document order; a LinkedList keeps duplicates.
						invitedUser.add(parser.getAttributeValue("", "jid"));
					}
			}
			else if (eventType == XmlPullParser.END_TAG
					&& parser.getName().equals(rootElementName)) {
				break;
			}
			if (eventType == XmlPullParser.END_DOCUMENT)
				break;
		}
		return event;
	}

	/**
	 * Reads the operator's from and jid and the new tenement's id, name and creation-date
	 * attribute. The element to stop at arrives as filterConditionElementName.
	 */
	private CreateTenementEvent processTenementCreate(XmlPullParser parser,
			final String filterConditionElementName) throws IOException,
			XmlPullParserException {
		
		CreateTenementEvent event = new CreateTenementEvent();
		
		 while (true) {
				int eventType = parser.next();

				if (eventType == XmlPullParser.START_TAG) {

					if (parser.getName().equals("operator")) {
						event.operator(parser.getAttributeValue("", "from"), 
								parser.getAttributeValue("", "jid"));
					} else if (parser.getName().equals("tenement")) {
						event.tenement(parser.getAttributeValue("", "id"), 
								parser.getAttributeValue("", "name"), 
								parser.getAttributeValue("", "CreationDate"));
					}
				}
				else if (eventType == XmlPullParser.END_TAG
						&& parser.getName().equals(filterConditionElementName)) {
					break;
				}
				if (eventType == XmlPullParser.END_DOCUMENT)
					break;
			}
		
		 return event;
	}
	
	/**
	 * Takes the jid and two version strings from a user tag: mainVersion goes to the main version
	 * and the version attribute goes to the sub version. A second user tag calls the setters again
	 * with its own values.
	 */
	private VcardUpdatedEvent processVCardUpdated(XmlPullParser parser, final String filterConditionElementName) throws IOException, XmlPullParserException {
		VcardUpdatedEvent event = new VcardUpdatedEvent();
		
		 while (true) {
				int eventType = parser.next();

				if (eventType == XmlPullParser.START_TAG) {

					if (parser.getName().equals("user")) {
						event.setJid(parser.getAttributeValue("", "jid"));
						event.setMainVersion(parser.getAttributeValue("", "mainVersion"));
						event.setSubVersion(parser.getAttributeValue("", "version"));
					} 
				}
				else if (eventType == XmlPullParser.END_TAG
						&& parser.getName().equals(filterConditionElementName)) {
					break;
				}
				if (eventType == XmlPullParser.END_DOCUMENT)
					break;
			}
		
		 return event;
	}
	
	private VcardUpdatedSyncOtherClientEvent processDoUpdateVCard(XmlPullParser parser, final String filterConditionElementName) throws IOException, XmlPullParserException {
		VcardUpdatedSyncOtherClientEvent event = new VcardUpdatedSyncOtherClientEvent();
		// Read before the first next() because the parser still sits on the doUpdateVCard start
		// tag, so these versions come from that element's own attributes. After the loop the
		// parser is on the end tag, which carries no attributes.
		event.setMainVersion(parser.getAttributeValue("", "mainVersion"));
		event.setSubVersion(parser.getAttributeValue("", "version"));
		
		 while (true) {
				int eventType = parser.next();

				if (eventType == XmlPullParser.START_TAG) {

					// The operator tag is the only child read.
					if (parser.getName().equals("operator")) {
						event.operator(parser.getAttributeValue("", "from"), 
								parser.getAttributeValue("", "jid"));
					} 
				}
				else if (eventType == XmlPullParser.END_TAG
						&& parser.getName().equals(filterConditionElementName)) {
					break;
				}
				if (eventType == XmlPullParser.END_DOCUMENT)
					break;
			}
		
		 return event;
	}
	
	/**
	 * Reads three optional sections, added, updated and deleted, each holding item tags. Each item
	 * becomes a Meta with its id, an optional tenementId and one attribute per prop child, and is
	 * stored in the event list for its section. Sections are handled in whatever order the outer
	 * loop meets them. Each inner loop returns on its section's end tag, so the outer loop carries
	 * on from there.
	 */
	private VcardMetaEvent processVCardMetaEvent(XmlPullParser parser, final String filterConditionElementName) throws IOException, XmlPullParserException {
		VcardMetaEvent event = new VcardMetaEvent();
		
		 while (true) {
                int eventType = parser.next();

                if (eventType == XmlPullParser.START_TAG) {

                    if (parser.getName().equals("added")) {
                        
                        // the first token is read with next(), the following ones with nextTag()
                        int eventSubType = parser.next();
                        // next() moves off the section start tag and may land on whitespace text,
                        // which fails both branches; nextTag then skips to the first item. nextTag
                        // accepts only tags and whitespace, so non-whitespace text between items
                        // throws XmlPullParserException.
                        do {
                            if (eventSubType == XmlPullParser.START_TAG) {
                                if (parser.getName().equals("item")) {
                                    // The attributes must be read while the parser is on the item
                                    // start tag, before the inner loop advances. For <item id="a"
                                    // tenementId="t"> the Meta gets id a and tid t. A missing or
                                    // empty tenementId leaves tid unset, since TextUtils.isEmpty
                                    // is true for both null and "".
                                    Meta meta = new Meta(parser.getAttributeValue("", "id"));
                                    String tenementId = parser.getAttributeValue("", "tenementId");
                                    if(!TextUtils.isEmpty(tenementId)){
                                        meta.setTid(tenementId);
                                    }
                                    
                                    while (true) {
                                        int eventMetaTag = parser.next();
                                        if (eventMetaTag == XmlPullParser.START_TAG) {
                                            if(parser.getName().equals("prop")) {
                                                
                                                String key = parser.getAttributeValue("", "name");
                                                // nextText returns the prop's text and leaves the
                                                // parser on </prop>, so the following next() moves
                                                // past it. Example: <prop name="title">Lead</prop>
                                                // adds title mapped to Lead. Start tags other than
                                                // prop inside an item are ignored.
                                                String value = parser.nextText();
                                                meta.addAttr(key, value);
                                            }
                                        } else if (eventMetaTag == XmlPullParser.END_TAG && parser.getName().equals("item")) {
                                            break;
                                        }
                                        if (eventMetaTag == XmlPullParser.END_DOCUMENT) {
                                            break;
                                        }
                                    }
                                    // Added only after the item's end tag, so the Meta already
                                    // holds all its props. If input ends inside an item, the
                                    // partly filled Meta is still added.
                                    event.addNewMeta(meta);
                                }
                            } else if (eventSubType == XmlPullParser.END_TAG && parser.getName().equals("added")) {
                                break;
                            }
                            // After an item is finished the parser is on </item>. nextTag moves to
                            // the next <item>, or to </added>, which ends the section.
                            eventSubType = parser.nextTag();
                        } while (eventSubType != XmlPullParser.END_DOCUMENT);
                    }
                    else if (parser.getName().equals("updated"))  {
                        // Same procedure as the added section; the items go to the update list.
                        int eventType1 = parser.next();
                        do {
                            
                            if (eventType1 == XmlPullParser.START_TAG) {
                                
                                if (parser.getName().equals("item")) {
                                    Meta meta = new Meta(parser.getAttributeValue("", "id"));
                                    String tenementId = parser.getAttributeValue("", "tenementId");
                                    if(!TextUtils.isEmpty(tenementId)){
                                        meta.setTid(tenementId);
                                    }
                                    
                                    while (true) {
                                        int eventType2 = parser.next();
                                        if (eventType2 == XmlPullParser.START_TAG) {
                                            if(parser.getName().equals("prop")) {
                                                
                                                String key = parser.getAttributeValue("", "name");
                                                String value = parser.nextText();
                                                meta.addAttr(key, value);
                                            }
                                        } else if (eventType2 == XmlPullParser.END_TAG && parser.getName().equals("item")) {
                                            break;
                                        }
                                        if (eventType2 == XmlPullParser.END_DOCUMENT) {
                                            break;
                                        }
                                    }
                                    event.addUpdatedMeta(meta);
                                }
                                
                            } else if (eventType1 == XmlPullParser.END_TAG && parser.getName().equals("updated")) {
                                break;
                            }
                            eventType1 = parser.nextTag();
                        } while (eventType1 != XmlPullParser.END_DOCUMENT);
                        
                    }
                    
                    else if (parser.getName().equals("deleted")) {
                        // Deleted items are parsed in full, props included, the same way; they go
                        // to the delete list.
                        int eventType1 = parser.next();
                        do {
                            
                            if (eventType1 == XmlPullParser.START_TAG) {
                                
                                if (parser.getName().equals("item")) {
                                    Meta meta = new Meta(parser.getAttributeValue("", "id"));
                                    String tenementId = parser.getAttributeValue("", "tenementId");
                                    if(!TextUtils.isEmpty(tenementId)){
                                        meta.setTid(tenementId);
                                    }
                                    
                                    while (true) {
                                        int eventType2 = parser.next();
                                        if (eventType2 == XmlPullParser.START_TAG) {
                                            if(parser.getName().equals("prop")) {
                                                
                                                String key = parser.getAttributeValue("", "name");
                                                String value = parser.nextText();
                                                meta.addAttr(key, value);
                                            }
                                        } else if (eventType2 == XmlPullParser.END_TAG && parser.getName().equals("item")) {
                                            break;
                                        }
                                        if (eventType2 == XmlPullParser.END_DOCUMENT) {
                                            break;
                                        }
                                    }
                                    event.addDeletedMeta(meta);
                                }
                                
                            } else if (eventType1 == XmlPullParser.END_TAG && parser.getName().equals("deleted")) {
                                break;
                            }
                            eventType1 = parser.nextTag();
                        } while (eventType1 != XmlPullParser.END_DOCUMENT);
                        
                    }
                }
                else if (eventType == XmlPullParser.END_TAG
                        && parser.getName().equals(filterConditionElementName)) {
                    // Section end tags never reach this test. Each one is consumed inside its
                    // branch while eventType still holds the section's start tag.
                    break;
                }
                if (eventType == XmlPullParser.END_DOCUMENT)
                    break;
            }
		
		 // An element with no sections yields an event whose three lists are empty.
		 return event;
	}
}
