/*
 * Turns the XML payload of a chat-room notification into one RoomEvent subclass for the Smack
 * extension framework. parse walks the children of the element until the closing jeEvent tag and
 * hands the parser to one handler per known child name, such as createChatRoom or exitTenement.
 * Each handler pulls events from the same parser until its own closing tag, then builds its event
 * from what it read: a fresh ChatRoom, member lists, plain jid strings or a FileMessage. All
 * handlers share one parser cursor, so each must stop exactly on its own end tag for parse to keep
 * scanning after it. No state is kept between calls apart from the constant log tag.
 */
package com.syvitec.sdk.smack.ext.chatroom.provider;

import android.text.TextUtils;

import com.syvitec.sdk.chatmessage.FileMessage;
import com.syvitec.sdk.chatroom.ChatRoom;
import com.syvitec.sdk.chatroom.ChatRoomMember;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.smack.ext.chatroom.packet.RoomApplyAdminEvent;
import com.syvitec.sdk.smack.ext.chatroom.packet.RoomCreateEvent;
import com.syvitec.sdk.smack.ext.chatroom.packet.RoomDelEvent;
import com.syvitec.sdk.smack.ext.chatroom.packet.RoomEvent;
import com.syvitec.sdk.smack.ext.chatroom.packet.RoomExitEvent;
import com.syvitec.sdk.smack.ext.chatroom.packet.RoomExitTenementEvent;
import com.syvitec.sdk.smack.ext.chatroom.packet.RoomGiveUpAdminEvent;
import com.syvitec.sdk.smack.ext.chatroom.packet.RoomRemoveEvent;
import com.syvitec.sdk.smack.ext.chatroom.packet.RoomSharedCreateEvent;
import com.syvitec.sdk.smack.ext.chatroom.packet.RoomTransferAdminEvent;
import com.syvitec.sdk.smack.ext.chatroom.packet.RoomUpdateEvent;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.DateTimeUtils;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * a provider to parse the room xml data.
 *
 */
public class RoomEventProvider extends ExtensionElementProvider<RoomEvent> {

	/**
	 * Log tag for the two info lines written when a create or remove event is built.
	 */
	private static String TAG = "RoomEventProvider";

	/**
	 * Dispatches on the name of each start tag. The chosen handler consumes the whole element, so
	 * this loop resumes on that element's END_TAG. If several known children occur, each handler
	 * runs and the last one's event is returned. Start tags with other names match no branch and
	 * are walked past event by event.
	 */
	@Override
	public RoomEvent parse(XmlPullParser parser, int initialDepth) throws IOException, ParseException, XmlPullParserException {
		// Stays null, and null is returned, when no recognised child appears before the closing
		// jeEvent tag.
		RoomEvent roomEvent = null;
		while (true) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("createChatRoom")) {
					roomEvent = processChatRoomCreate(parser);
				}
				else if (parser.getName().equals("updateChatRoom")) {
					roomEvent = processChatRoomUpdate(parser);
				}
				else if (parser.getName().equals("exitChatRoom")) {
					roomEvent = processChatRoomExit(parser);
				}
				else if (parser.getName().equals("applyAdmin")) {
					roomEvent = processChatRoomApplyAdmin(parser);
				}
				else if (parser.getName().equals("giveUpAdmin")) {
					roomEvent = processChatRoomGiveUpAdmin(parser);
				}
				else if (parser.getName().equals("transferAdmin")) {
					roomEvent = processChatRoomTransferAdmin(parser);
				}
				else if (parser.getName().equals("delChatRoom")) {
					roomEvent = processChatRoomDel(parser);
				}
				else if (parser.getName().equals("removeChatRoom")) {
					roomEvent = processChatRoomRemove(parser);
				}else if (parser.getName().equals("exitTenement")) {
					roomEvent = processChatRoomExitTenement(parser);
				} else if (parser.getName().equals("createChatRoomShared")) {
					roomEvent = processCreateSharedFile(parser);
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				// Only the jeEvent end tag stops the loop. End tags of handled children, which the
				// handlers leave the parser on, are passed over, as are the end tags of any other
				// element.
				if (parser.getName().equals("jeEvent")) {
					break;
				}
			}
		}
		return roomEvent;
	}

	/**
	 * Builds a full ChatRoom snapshot from a createChatRoom element and pairs it with the
	 * creator's jid. Members come from user tags. A member whose role attribute is exactly admin
	 * is also recorded as the room admin but is still added as a member, unlike the exit, delete
	 * and apply-admin handlers. Text fields use nextText, which leaves the parser on the field's
	 * own end tag, so the loop continues with the next sibling.
	 */
	public RoomCreateEvent processChatRoomCreate(XmlPullParser parser) throws IOException, XmlPullParserException {
		RoomCreateEvent mRoomCreateEvent;
		ChatRoom room = new ChatRoom();
		boolean done = false;
		// Both creator values come only from the operator tag; without one, creatorJID stays null
		// and the room's creator id is never set.
		GzbId creatorId = null;
		String creatorJID = null;
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("operator")) {
					String creatOperatorJid = parser.getAttributeValue("", "jid");
					creatorJID = creatOperatorJid;
					// The operator jid becomes both the event's creator jid and the room's creator
					// id.
					creatorId = new GzbId(creatOperatorJid);
					room.setCreatorId(creatorId);
				} else if (parser.getName().equals("chatRoom")) {
					String jid = parser.getAttributeValue("", "jid");
					// A chatRoom tag without a jid attribute passes null to the GzbId constructor.
					GzbId roomId = new GzbId(jid);
					room.setChatRoomId(roomId);
				} else if (parser.getName().equals("subject")) {
					// nextText returns the element's text, so an empty element yields an empty
					// string rather than null.
					String subject = parser.nextText();
					room.setSubject(subject);
				} else if (parser.getName().equals("icon")) {
					String icon = parser.nextText();
					room.setAvatarUrl(icon);
				} else if (parser.getName().equals("description")) {
					String description = parser.nextText();
					room.setDescription(description);
				} else if (parser.getName().equals("creationDate")) {
					room.setCreationDate(parser.nextText());
				} else if (parser.getName().equals("modificationDate")) {
					room.setModificationDate(parser.nextText());
				} else if (parser.getName().equals("user")) {
					String jid = parser.getAttributeValue("", "jid");
					ChatRoomMember member = new ChatRoomMember(new GzbId(jid));
					// getAttributeValue returns null when the attribute is absent, so a user with
					// no name attribute gets a null member name.
					String memberName = parser.getAttributeValue("", "name");

					String roleStr = parser.getAttributeValue("", "role");
					// TextUtils.isEmpty guards the null returned for a missing role. For example,
					// role="admin" sets the admin and adds the member, while role="member" or no
					// role only adds the member.
					if (!TextUtils.isEmpty(roleStr) && roleStr.equals("admin")) {
						room.setAdmin(new GzbId(jid));
					}
					member.setMemberName(memberName);
					room.addRoomMember(member);
				} else if (parser.getName().equals("tenement")) {
					String tenementId = parser.getAttributeValue("", "id");
					room.setTenementId(tenementId);
				} else if (parser.getName().equals("certified")) {
					// Boolean.valueOf yields true only for the text true in any letter case;
					// false, empty or any other text all give false. The same rule applies to
					// every flag below and in the other handlers.
					boolean certified = Boolean.valueOf(parser.nextText());
					room.setCertified(certified);
				} else if (parser.getName().equals("isMemberInviteEnabled")) {
					boolean memberInviteFlag = Boolean.valueOf(parser.nextText());
					room.setMemberInviteFlag(memberInviteFlag);
				} else if (parser.getName().equals("isMemberExitEnabled")) {
					boolean memberExitFlag = Boolean.valueOf(parser.nextText());
					room.setMemberExitFlag(memberExitFlag);
				} else if (parser.getName().equals("isCreateConfEnabled")) {
					boolean createConfEnabled = Boolean.valueOf(parser.nextText());
					room.setCreateConfEnabled(createConfEnabled);
				} else if (parser.getName().equals("agentId")) {
					String agentId = parser.nextText();
					if (!TextUtils.isEmpty(agentId)){
						room.setType(ChatRoom.type.discussGroup);
					}else{
						room.setType(ChatRoom.type.chatRoom);
					}
					room.setAgentId(agentId);
				} else if (parser.getName().equals("url")) {
					room.setAgentUrl(parser.nextText());
				}
				else if (parser.getName().equals("short_py")) {
					room.setShortPinyin(parser.nextText());
				} else if (parser.getName().equals("full_py")) {
					room.setPinyin(parser.nextText());
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				// Finishing on the element's own close tag hands the parser back to parse,
				// positioned on that END_TAG.
				if (parser.getName().equals("createChatRoom")) {
					done = true;
				}
			}
			// Stops at the end of truncated input, and the event is built from whatever fields
			// were read so far. The same guard appears in every handler below.
			if (eventType == XmlPullParser.END_DOCUMENT) {
				break;
			}
		}
		// The room id is logged as whatever the chatRoom tag supplied; if the tag was missing, the
		// room id was never set here.
		Logger.i(TAG, "gen RoomCreateEvent:" + room.getChatRoomId());
		mRoomCreateEvent = new RoomCreateEvent(room, creatorJID);
		return mRoomCreateEvent;
	}

	/**
	 * Reads an updateChatRoom element into a partial ChatRoom holding the changed fields, plus the
	 * invited members, the removed jids and the operator's jid. Fields absent from the XML are
	 * simply not set here, so the room carries only what the element contains. Creation and
	 * modification dates are not read by this handler.
	 */
	RoomUpdateEvent processChatRoomUpdate(XmlPullParser parser) throws IOException, XmlPullParserException {
		RoomUpdateEvent roomEvent;
		ChatRoom room = new ChatRoom();
		boolean done = false;
		// Both lists start empty rather than null, so an update without inviteUsers or removeUsers
		// still passes empty lists to the event.
		List<ChatRoomMember> inviteUsers = new ArrayList<ChatRoomMember>();
		List<String> removeUsers = new ArrayList<String>();
		String operatorJid = null;
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("chatRoom")) {
					String jid = parser.getAttributeValue("", "jid");
					GzbId roomId = new GzbId(jid);
					room.setChatRoomId(roomId);
				} else if (parser.getName().equals("subject")) {
					String subject = parser.nextText();
					room.setSubject(subject);
				} else if (parser.getName().equals("icon")) {
					String icon = parser.nextText();
					room.setAvatarUrl(icon);
				} else if (parser.getName().equals("description")) {
					String description = parser.nextText();
					room.setDescription(description);
				} else if (parser.getName().equals("inviteUsers")) {
					// The sub-parser consumes every user tag inside inviteUsers and returns on its
					// end tag, so those users never reach this loop. A second inviteUsers element
					// would replace the first list rather than extend it.
					inviteUsers = processInviteUsers(parser);
				} else if (parser.getName().equals("removeUsers")) {
					removeUsers = processRemoveUsers(parser);
				}  else if (parser.getName().equals("operator")) {//get operator jid
					String operator = parser.getAttributeValue("", "jid");
					operatorJid = operator;

				} else if (parser.getName().equals("tenement")) {
					String tenementId = parser.getAttributeValue("", "id");
					room.setTenementId(tenementId);
				} else if (parser.getName().equals("certified")) {
					boolean certified = Boolean.valueOf(parser.nextText());
					room.setCertified(certified);
				} else if (parser.getName().equals("isMemberInviteEnabled")) {
					boolean memberInviteFlag = Boolean.valueOf(parser.nextText());
					room.setMemberInviteFlag(memberInviteFlag);
				} else if (parser.getName().equals("isMemberExitEnabled")) {
					boolean memberExitFlag = Boolean.valueOf(parser.nextText());
					room.setMemberExitFlag(memberExitFlag);
				} else if (parser.getName().equals("isCreateConfEnabled")) {
					boolean createConfEnabled = Boolean.valueOf(parser.nextText());
					room.setCreateConfEnabled(createConfEnabled);
				}else if (parser.getName().equals("agentId")) {
					String agentId = parser.nextText();
					if (!TextUtils.isEmpty(agentId)){
						room.setType(ChatRoom.type.discussGroup);
					}else{
						room.setType(ChatRoom.type.chatRoom);
					}
					room.setAgentId(agentId);
				} else if (parser.getName().equals("url")) {
					room.setAgentUrl(parser.nextText());
				}else if (parser.getName().equals("short_py")) {
					room.setShortPinyin(parser.nextText());
				} else if (parser.getName().equals("full_py")) {
					room.setPinyin(parser.nextText());
				}

			} else if (eventType == XmlPullParser.END_TAG) {
				// Nested end tags such as inviteUsers or subject do not match this name, so only
				// the closing updateChatRoom tag ends the loop.
				if (parser.getName().equals("updateChatRoom")) {
					done = true;
				}
			}
			if (eventType == XmlPullParser.END_DOCUMENT) {
				break;
			}
		}
		// The event receives the same list objects built above; an empty list means the element
		// held no users of that kind.
		roomEvent = new RoomUpdateEvent(room, operatorJid, inviteUsers, removeUsers);
		return roomEvent;
	}
	/**
	 * Collects each user tag up to the closing inviteUsers tag as a ChatRoomMember with its jid
	 * and name. Duplicates are kept in document order, and an element with no users gives an empty
	 * list. The role attribute is not read, so invited admins are not flagged.
	 */
	List<ChatRoomMember> processInviteUsers(XmlPullParser parser) throws IOException, XmlPullParserException {
		List<ChatRoomMember> users = new ArrayList<ChatRoomMember>();
		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("user")) {
					String jid = parser.getAttributeValue("", "jid");
					String name = parser.getAttributeValue("", "name");
					ChatRoomMember roomMember = new ChatRoomMember(new GzbId(jid));
					roomMember.setMemberName(name);
					users.add(roomMember);
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("inviteUsers")) {
					done = true;
				}
			}
			if (eventType == XmlPullParser.END_DOCUMENT) {
				break;
			}
		}
		return users;
	}
	/**
	 * Uses the same walk as processInviteUsers but keeps only the jid attribute of each user, so
	 * removals are plain strings. A user tag without a jid adds null to the list.
	 */
	List<String> processRemoveUsers(XmlPullParser parser) throws IOException, XmlPullParserException {
		List<String> users = new ArrayList<String>();
		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("user")) {
					String jid = parser.getAttributeValue("", "jid");
					users.add(jid);
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("removeUsers")) {
					done = true;
				}
			}
			if (eventType == XmlPullParser.END_DOCUMENT) {
				break;
			}
		}
		return users;
	}
	/**
	 * Builds the room state carried by an applyAdmin element together with the operator's jid. A
	 * user with role admin becomes the room admin and is not passed to addUser, and every other
	 * user is passed to addUser. For example, two users, one of them admin, yield one admin id and
	 * one added user.
	 */
	RoomApplyAdminEvent processChatRoomApplyAdmin(XmlPullParser parser) throws IOException, XmlPullParserException {
		RoomApplyAdminEvent mChatRoomApplyAdminEvent;
		ChatRoom mChatRoom = new ChatRoom();
		boolean done = false;
		String operatorJid = null;
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {

				if (parser.getName().equals("chatRoom")) {
					String chatRoomJid = parser.getAttributeValue("", "jid");
					GzbId mChatRoomId = new GzbId(chatRoomJid);
					mChatRoom.setChatRoomId(mChatRoomId);

				} else if (parser.getName().equals("modificationDate")) {
					String modificationDate = parser.nextText();
					mChatRoom.setModificationDate(modificationDate);
				} else if (parser.getName().equals("operator")) {
					String roomOperator = parser.getAttributeValue("", "jid");
					operatorJid = roomOperator;

				} else if (parser.getName().equals("isMemberInviteEnabled")) {
					boolean memberInviteFlag = Boolean.valueOf(parser.nextText());
					mChatRoom.setMemberInviteFlag(memberInviteFlag);
				} else if (parser.getName().equals("isMemberExitEnabled")) {
					boolean memberExitFlag = Boolean.valueOf(parser.nextText());
					mChatRoom.setMemberExitFlag(memberExitFlag);
				} else if (parser.getName().equals("isCreateConfEnabled")) {
					boolean createConfEnabled = Boolean.valueOf(parser.nextText());
					mChatRoom.setCreateConfEnabled(createConfEnabled);
				} else if (parser.getName().equals("user")) {
					String userJid = parser.getAttributeValue("", "jid");
					String roleStr = parser.getAttributeValue("", "role");
					// This admin-or-member split is repeated in the exit and delete handlers; the
					// give-up handler below does not test the role.
					if (!TextUtils.isEmpty(roleStr) && roleStr.equals("admin")) {
						mChatRoom.setAdmin(new GzbId(userJid));
					} else {
						mChatRoom.addUser(userJid);
					}
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("applyAdmin")) {
					done = true;
				}
			}
			if (eventType == XmlPullParser.END_DOCUMENT) {
				break;
			}
		}
		mChatRoomApplyAdminEvent = new RoomApplyAdminEvent(mChatRoom, operatorJid);
		return mChatRoomApplyAdminEvent;
	}

	/**
	 * Mirrors processChatRoomApplyAdmin for a giveUpAdmin element, except that the role attribute
	 * is ignored. Every user tag, including one marked admin, is passed to addUser, and no admin
	 * is set on the room.
	 */
	RoomGiveUpAdminEvent processChatRoomGiveUpAdmin(XmlPullParser parser) throws IOException, XmlPullParserException {
		RoomGiveUpAdminEvent cRoomGiveUpAdminEvent;
		ChatRoom mChatRoom = new ChatRoom();
		boolean done = false;
		String operatorJid = null;
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("chatRoom")) {
					String chatRoomJid = parser.getAttributeValue("", "jid");
					GzbId mChatRoomId = new GzbId(chatRoomJid);
					mChatRoom.setChatRoomId(mChatRoomId);

				} else if (parser.getName().equals("modificationDate")) {
					String modificationDate = parser.nextText();
					mChatRoom.setModificationDate(modificationDate);
				} else if (parser.getName().equals("operator")) {
					String roomOperator = parser.getAttributeValue("", "jid");
					operatorJid = roomOperator;

				} else if (parser.getName().equals("isMemberInviteEnabled")) {
					boolean memberInviteFlag = Boolean.valueOf(parser.nextText());
					mChatRoom.setMemberInviteFlag(memberInviteFlag);
				} else if (parser.getName().equals("isMemberExitEnabled")) {
					boolean memberExitFlag = Boolean.valueOf(parser.nextText());
					mChatRoom.setMemberExitFlag(memberExitFlag);
				} else if (parser.getName().equals("isCreateConfEnabled")) {
					boolean createConfEnabled = Boolean.valueOf(parser.nextText());
					mChatRoom.setCreateConfEnabled(createConfEnabled);
				} else if (parser.getName().equals("user")) {
					String userJid = parser.getAttributeValue("", "jid");
					mChatRoom.addUser(userJid);
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("giveUpAdmin")) {
					done = true;
				}
			}
			if (eventType == XmlPullParser.END_DOCUMENT) {
				break;
			}
		}
		cRoomGiveUpAdminEvent = new RoomGiveUpAdminEvent(mChatRoom, operatorJid);

		return cRoomGiveUpAdminEvent;
	}

	/**
	 * Reads a transferAdmin element into the room id, the modification date, the operator jid and
	 * the jid of the user taking over. As in the create handler, the operator is also stored as
	 * the room's creator id.
	 */
	RoomTransferAdminEvent processChatRoomTransferAdmin(XmlPullParser parser) throws IOException, XmlPullParserException {
		RoomTransferAdminEvent cRoomTransferAdminEvent;
		ChatRoom room = new ChatRoom();
		boolean done = false;
		String operatorJid = null;
		String transferJid = null;
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("operator")) {
					String creatOperatorJid = parser.getAttributeValue("", "jid");
					operatorJid = creatOperatorJid;
					GzbId creatorId = new GzbId(creatOperatorJid);
					room.setCreatorId(creatorId);
				} else if (parser.getName().equals("chatRoom")) {
					String jid = parser.getAttributeValue("", "jid");
					GzbId roomId = new GzbId(jid);
					room.setChatRoomId(roomId);
				} else if (parser.getName().equals("modificationDate")) {
					String modificationDate = parser.nextText();
					room.setModificationDate(modificationDate);
				} else if (parser.getName().equals("user")) {
					String userJid = parser.getAttributeValue("", "jid");
					transferJid = userJid;
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("transferAdmin")) {
					done = true;
				}
			}
			if (eventType == XmlPullParser.END_DOCUMENT) {
				break;
			}
		}
		// The event carries the operator and the target as separate jids, and the room supplies
		// only its id, creator and modification date.
		cRoomTransferAdminEvent = new RoomTransferAdminEvent(room, operatorJid, transferJid);

		return cRoomTransferAdminEvent;
	}

	/**
	 * Reads an exitChatRoom element into a ChatRoom snapshot and the operator jid. Users are
	 * treated as in the apply-admin handler: the admin-role user is set as admin and all others go
	 * to addUser. It reads the descriptive fields of the create handler apart from member names,
	 * certified, agent, url and pinyin.
	 */
	RoomExitEvent processChatRoomExit(XmlPullParser parser) throws IOException, XmlPullParserException {
		RoomExitEvent cRoomExitEvent;
		boolean done = false;
		String operatorJid = null;
		ChatRoom room = new ChatRoom(null);
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("operator")) {
					String roomOperator = parser.getAttributeValue("", "jid");
					operatorJid = roomOperator;

				} else if (parser.getName().equals("chatRoom")) {
					String jid = parser.getAttributeValue("", "jid");
					GzbId roomId = new GzbId(jid);
					room.setChatRoomId(roomId);
				} else if (parser.getName().equals("subject")) {
					String subject = parser.nextText();
					room.setSubject(subject);
				} else if (parser.getName().equals("icon")) {
					String icon = parser.nextText();
					room.setAvatarUrl(icon);
				} else if (parser.getName().equals("description")) {
					String description = parser.nextText();
					room.setDescription(description);
				} else if (parser.getName().equals("creationDate")) {
					room.setCreationDate(parser.nextText());
				} else if (parser.getName().equals("modificationDate")) {
					room.setModificationDate(parser.nextText());
				} else if (parser.getName().equals("tenement")) {
					String tenementId = parser.getAttributeValue("", "id");
					room.setTenementId(tenementId);
				} else if (parser.getName().equals("user")) {
					String jid = parser.getAttributeValue("", "jid");
					String roleStr = parser.getAttributeValue("", "role");
					// An admin who appears here is recorded only through setAdmin, so addUser
					// never receives that jid.
					if (!TextUtils.isEmpty(roleStr) && roleStr.equals("admin")) {
						room.setAdmin(new GzbId(jid));
					} else {
						room.addUser(jid);
					}
				} else if (parser.getName().equals("isMemberInviteEnabled")) {
					boolean memberInviteFlag = Boolean.valueOf(parser.nextText());
					room.setMemberInviteFlag(memberInviteFlag);
				} else if (parser.getName().equals("isMemberExitEnabled")) {
					boolean memberExitFlag = Boolean.valueOf(parser.nextText());
					room.setMemberExitFlag(memberExitFlag);
				} else if (parser.getName().equals("isCreateConfEnabled")) {
					boolean createConfEnabled = Boolean.valueOf(parser.nextText());
					room.setCreateConfEnabled(createConfEnabled);
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("exitChatRoom")) {
					done = true;
				}
			}
			if (eventType == XmlPullParser.END_DOCUMENT) {
				break;
			}
		}
		cRoomExitEvent = new RoomExitEvent(room, operatorJid);
		return cRoomExitEvent;
	}

	/**
	 * Has the same shape as processChatRoomExit, but for a delChatRoom element and without the
	 * icon and tenement fields. The filled room and the operator jid form a RoomDelEvent.
	 */
	RoomDelEvent processChatRoomDel(XmlPullParser parser) throws IOException, XmlPullParserException {
		RoomDelEvent cRoomDelEvent;
		ChatRoom room = new ChatRoom();
		boolean done = false;
		String operatorJid = null;
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("operator")) {
					String roomOperator = parser.getAttributeValue("", "jid");
					operatorJid = roomOperator;
				} else if (parser.getName().equals("chatRoom")) {
					String jid = parser.getAttributeValue("", "jid");
					GzbId roomId = new GzbId(jid);
					room.setChatRoomId(roomId);
				} else if (parser.getName().equals("subject")) {
					String subject = parser.nextText();
					room.setSubject(subject);
				} else if (parser.getName().equals("description")) {
					String description = parser.nextText();
					room.setDescription(description);
				} else if (parser.getName().equals("creationDate")) {
					room.setCreationDate(parser.nextText());
				} else if (parser.getName().equals("modificationDate")) {
					room.setModificationDate(parser.nextText());
				} else if (parser.getName().equals("user")) {
					String jid = parser.getAttributeValue("", "jid");
					String roleStr = parser.getAttributeValue("", "role");
					if (!TextUtils.isEmpty(roleStr) && roleStr.equals("admin")) {
						room.setAdmin(new GzbId(jid));
					} else {
						room.addUser(jid);
					}
				} else if (parser.getName().equals("isMemberInviteEnabled")) {
					boolean memberInviteFlag = Boolean.valueOf(parser.nextText());
					room.setMemberInviteFlag(memberInviteFlag);
				} else if (parser.getName().equals("isMemberExitEnabled")) {
					boolean memberExitFlag = Boolean.valueOf(parser.nextText());
					room.setMemberExitFlag(memberExitFlag);
				} else if (parser.getName().equals("isCreateConfEnabled")) {
					boolean createConfEnabled = Boolean.valueOf(parser.nextText());
					room.setCreateConfEnabled(createConfEnabled);
				}


			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("delChatRoom")) {
					done = true;
				}
			}
			if (eventType == XmlPullParser.END_DOCUMENT) {
				break;
			}
		}
		// If the operator tag was missing, the event is built with a null operator jid.
		cRoomDelEvent = new RoomDelEvent(room, operatorJid);
		return cRoomDelEvent;
	}


	/**
	 * Unlike the other room handlers, this one builds no ChatRoom for a removeChatRoom element.
	 * Only the room jid and the operator jid are taken from their jid attributes, and either stays
	 * null if its tag is missing.
	 */
	RoomRemoveEvent processChatRoomRemove(XmlPullParser parser) throws IOException, XmlPullParserException {
		RoomRemoveEvent cRoomRemoveEvent;
		String roomJid = null;
		String operatorJid = null;
		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("operator")) {
					String roomOperator = parser.getAttributeValue("", "jid");
					operatorJid = roomOperator;
				} else if (parser.getName().equals("chatRoom")) {
					String jid = parser.getAttributeValue("", "jid");
					roomJid = jid;
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("removeChatRoom")) {
					done = true;
				}
			}
			if (eventType == XmlPullParser.END_DOCUMENT) {
				break;
			}
		}
		// The logged value is the raw room jid string, which prints as null when no chatRoom tag
		// was seen.
		Logger.i(TAG, "gen RoomRemoveEvent:" + roomJid);
		cRoomRemoveEvent = new RoomRemoveEvent(roomJid, operatorJid);

		return cRoomRemoveEvent;
	}

	/**
	 * Gathers the tenement id and name, the room jid, and one user's jid and chatRoomRole
	 * attribute. The role comes from chatRoomRole, not from the role attribute the other handlers
	 * test. Repeated tags overwrite earlier values, so the last occurrence wins.
	 */
	RoomExitTenementEvent processChatRoomExitTenement(XmlPullParser parser) throws IOException, XmlPullParserException {
		RoomExitTenementEvent cRoomRemoveEvent;
		String roomJid = null;
		String tenementId = null;
		String tenementName = null;
		String userJid = null;
		String chatRoomRole = null;
		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("tenement")) {
					tenementId = parser.getAttributeValue("", "id");
					tenementName = parser.getAttributeValue("", "name");
				} else if (parser.getName().equals("chatRoom")) {
					String jid = parser.getAttributeValue("", "jid");
					roomJid = jid;
				} else if (parser.getName().equals("user")) {
					userJid = parser.getAttributeValue("", "jid");
					chatRoomRole = parser.getAttributeValue("", "chatRoomRole");
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("exitTenement")) {
					done = true;
				}
			}
			if (eventType == XmlPullParser.END_DOCUMENT) {
				break;
			}
		}

		// All five values are passed as plain strings, and any whose tag or attribute was missing
		// is null.
		cRoomRemoveEvent = new RoomExitTenementEvent(tenementId, tenementName, roomJid, userJid, chatRoomRole);

		return cRoomRemoveEvent;
	}


	/**
	 * Turns a createChatRoomShared element into a RoomSharedCreateEvent whose base message is a
	 * FileMessage describing the newly shared file. The room jid serves as the event's room, the
	 * message's sender address and its chat partner. The file details and the timestamp come from
	 * attributes of the chatRoomShared tag.
	 */
	private RoomSharedCreateEvent processCreateSharedFile(XmlPullParser parser) throws IOException, ParseException, XmlPullParserException {
		RoomSharedCreateEvent roomSharedCreateEvent = new RoomSharedCreateEvent();
		boolean done = false;
		FileMessage fileMessage = new FileMessage();
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("chatRoom")) {
					roomSharedCreateEvent.setChatRoomJid(parser.getAttributeValue("", "jid"));
					// A separate GzbId is built from the same room jid for each of the two fields.
					fileMessage.setFrom(new GzbId(parser.getAttributeValue("", "jid")));
					fileMessage.setChatWithId(new GzbId(parser.getAttributeValue("", "jid")));
				} else if (parser.getName().equals("operator")) {
					// Here the operator jid is the element's text rather than a jid attribute.
					// next() moves onto the content, and an operator element whose next event is
					// not TEXT leaves the operator unset.
					if(parser.next() == XmlPullParser.TEXT){
						fileMessage.setOperator(new GzbId(parser.getText()));
					}
				} else if (parser.getName().equals("chatRoomShared")) {
					fileMessage.setFileId(parser.getAttributeValue("", "id"));
					fileMessage.setFileName(parser.getAttributeValue("", "name"));
					// Integer.valueOf throws NumberFormatException when size is missing or not a
					// decimal integer, and that exception propagates out of parse.
					fileMessage.setFileSize(Integer.valueOf(parser.getAttributeValue("", "size")));
					fileMessage.setFileUrl(parser.getAttributeValue("", "accessableURL"));
					// The uploader attribute fills two fields: the uploader id is always built,
					// while the sender id is null when the attribute is missing or empty.
					fileMessage.setUploaderId(new GzbId(parser.getAttributeValue("", "uploader")));
					fileMessage.setSenderId(TextUtils.isEmpty(parser.getAttributeValue("", "uploader"))? null:new GzbId(parser.getAttributeValue("", "uploader")));
					// creationDate is parsed with DateTimeUtils.utcIsoFormat and stored as epoch
					// milliseconds. Text the formatter cannot parse throws ParseException, which
					// parse declares.
					fileMessage.setTimestamp(DateTimeUtils.utcIsoFormat.get().parse(parser.getAttributeValue("", "creationDate")).getTime());
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("createChatRoomShared")) {
					// The message is attached only when the closing tag is reached; if the
					// document ends first, the event is returned without a base message.
					roomSharedCreateEvent.setBaseMessage(fileMessage);
					done = true;
				}
			}

			if (eventType == XmlPullParser.END_DOCUMENT) {
				break;
			}
		}

		return roomSharedCreateEvent;
	}

}
