/*
 * Turns the child element of a conference IQ into a typed ConfIQ. parse walks pull-parser events
 * and, when it meets a known start tag, hands the parser to the matching private method:
 * getPrivacySipConfig, createConference, queryConference, queryConfExt, queryOwn, bindChatRoom or
 * createVideoConference. Each handler reads forward until its own closing tag, filling an IQ
 * object and, for conference answers, a Conference holding ConfMemberInfo members. It then returns
 * with the parser on that closing tag so parse can carry on. Values are converted with enum
 * lookups, integer parsing and DateTimeUtils formats, and participator names and ids fall back to
 * local contact data. In several places a malformed number or unknown enum value is caught and
 * logged, leaving the field at its default.
 */
package com.syvitec.sdk.smack.ext.conf.provider;

import android.text.TextUtils;

import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.conf.ConfMemberInfo;
import com.syvitec.sdk.conf.Conference;
import com.syvitec.sdk.conf.type.ConfStatus;
import com.syvitec.sdk.conf.type.ConfType;
import com.syvitec.sdk.conf.type.MemberRole;
import com.syvitec.sdk.conf.type.MemberState;
import com.syvitec.sdk.contact.vcard.VcardItem;
import com.syvitec.sdk.dba.BaseCallLogEntity;
import com.syvitec.sdk.dba.localcontact.LocalContactHelper;
import com.syvitec.sdk.dba.organization.VcardHelper;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbIdType;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.smack.ext.conf.packet.BindChatRoomIQ;
import com.syvitec.sdk.smack.ext.conf.packet.ConfIQ;
import com.syvitec.sdk.smack.ext.conf.packet.ConferenceCreateIQ;
import com.syvitec.sdk.smack.ext.conf.packet.ConferenceQueryConfExtIQ;
import com.syvitec.sdk.smack.ext.conf.packet.ConferenceQueryConferenceIQ;
import com.syvitec.sdk.smack.ext.conf.packet.ConferenceQueryOwnIQ;
import com.syvitec.sdk.smack.ext.conf.packet.SBCInfo;
import com.syvitec.sdk.smack.ext.conf.packet.VideoConferenceCreateIQ;
import com.syvitec.sdk.utils.GzbIdUtils;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.DateTimeUtils;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Smack IQProvider for the conference extension. It keeps no state apart from the constant log
 * tag, so the same instance can parse packets one after another.
 */
public class ConfIQProvider extends IQProvider<ConfIQ> {
    /**
     * Log tag passed to Logger in the participator and chairman branches.
     */
    private static final String TAG = "ConfIQProvider";

    /**
     * Dispatches on element names until the closing jeExtension tag or the end of the document. It
     * returns null when none of the known child elements appears. If more than one appears, the
     * last one handled wins, because iq is simply reassigned.
     */
    @Override
    public ConfIQ parse(XmlPullParser parser, int alreadyReadedDepth) throws IOException, ParseException, XmlPullParserException {
        // Starts from the event the parser already sits on rather than calling next() first, so a
        // known element at the current position is also handled.
        int eventType = parser.getEventType();
        ConfIQ iq = null;
        do {
            if (eventType == XmlPullParser.START_TAG) {
                // Only element names are compared. Each handler returns with the parser on its own
                // closing tag, and the next() at the bottom of the loop moves past it.
                if (parser.getName().equals("getPrivacySipConfig")) {
                    iq = processGetPrivacySipConfig(parser);
                } else if (parser.getName().equals("createConference")) {
                    iq = processCreateConferenceIQ(parser);
                } else if (parser.getName().equals("queryConference")) {
                    iq = processQueryConference(parser);
                } else if(parser.getName().equals("queryConfExt")){
                    iq = processQueryConfExt(parser);
                }else if(parser.getName().equals("queryOwn")){
                    iq = processQueryOwn(parser);
                }else if(parser.getName().equals("bindChatRoom")){
                    iq  = processBindChatRoom(parser);
                }else if(parser.getName().equals("createVideoConference")){
                    iq  = processVideoConferenceCreate(parser);
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                // Stopping at the closing jeExtension tag leaves the parser on that tag for the
                // caller. Without this check the loop would keep reading events until the end of
                // the document.
                if (parser.getName().equals("jeExtension")) {
                    break;
                }
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);
        return iq;
    }

    /**
     * Reads the createVideoConference body, whose only recognised child is SSRC; any other element
     * is stepped over. For example, an SSRC of 1234 sets 1234, while empty or non-numeric text
     * leaves the IQ's default value.
     */
    private VideoConferenceCreateIQ processVideoConferenceCreate(XmlPullParser parser) throws IOException, XmlPullParserException {

        VideoConferenceCreateIQ iq = new VideoConferenceCreateIQ();
        // next() is called first to step past the createVideoConference start tag, so the loop
        // begins inside the element.
        int eventType = parser.next();
        do {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("SSRC")) {
                    // The TEXT event is read directly, and the loop's own next() then lands on the
                    // SSRC end tag, which is ignored. For an empty SSRC the event here is already
                    // that end tag, so nothing is set.
                    eventType = parser.next();
                    try {
                        if (eventType == XmlPullParser.TEXT) {
                            iq.setSSRC(Integer.parseInt(parser.getText()));
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                // Breaking on the handler's own closing tag keeps the parser there so parse
                // resumes right after it.
                if (parser.getName().equals("createVideoConference")) {
                    break;
                }
            }

            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);


        return iq;
    }

    /**
     * Collects the SIP configuration children into local variables and builds one SBCInfo at the
     * end. Because of this the order of the children does not matter. A missing child is passed on
     * as an empty string, or as false for the two boolean flags.
     */
    private SBCInfo processGetPrivacySipConfig(XmlPullParser parser) throws IOException, XmlPullParserException {
        int eventType = parser.next();
        String sipAccount = "";
        String authAccount = "";
        String password = "";
        String callPrefix = "";
        String sipPort = "";
        String sipServer = "";
        String sbcServer = "";
        String state = "";
        String speechCodec = "";
        String useDTMFInnerFlag = "";
        String conferenceEnabled = "";
        boolean conferenceVideoEnabled = false;
        boolean videoEnabled = false;

        do {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("sipAccount")) {
                    // nextText returns the element's text and leaves the parser on the end tag of
                    // that element, which the loop's next() then steps past.
                    sipAccount = parser.nextText();
                } else if (parser.getName().equals("authAccount")) {
                    authAccount = parser.nextText();
                } else if (parser.getName().equals("password")) {
                    password = parser.nextText();
                } else if (parser.getName().equals("callPrefix")) {
                    callPrefix = parser.nextText();
                } else if (parser.getName().equals("sipPort")) {
                    sipPort = parser.nextText();
                } else if (parser.getName().equals("sipServer")) {
                    sipServer = parser.nextText();
                } else if (parser.getName().equals("sbcServer")) {
                    sbcServer = parser.nextText();
                } else if (parser.getName().equals("state")) {
                    state = parser.nextText();
                } else if (parser.getName().equals("speechCodec")) {
                    speechCodec = parser.nextText();
                } else if (parser.getName().equals("useDTMFInnerFlag")) {
                    useDTMFInnerFlag = parser.nextText();
                } else if (parser.getName().equals("conferenceEnabled")) {
                    conferenceEnabled = parser.nextText();
                } else if (parser.getName().equals("conferenceVideoEnabled")) {
                    try {
                        // Boolean.valueOf yields true only for the text true in any letter case;
                        // an empty element or any other word gives false.
                        conferenceVideoEnabled = Boolean.valueOf(parser.nextText());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (parser.getName().equals("videoEnabled")) {
                    try {
                        videoEnabled = Boolean.valueOf(parser.nextText());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                // Stopping on the closing getPrivacySipConfig tag leaves the parser where parse
                // expects it.
                if (parser.getName().equals("getPrivacySipConfig")) {
                    break;
                }
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);
        // All eleven strings reach SBCInfo as raw text with no numeric checks. For example, a
        // sipPort of 5060 stays the string 5060, and only the two video flags are converted.
        return new SBCInfo(sipAccount, authAccount, password, callPrefix, sipPort, sipServer, sbcServer, state, speechCodec, useDTMFInnerFlag, conferenceEnabled, conferenceVideoEnabled, videoEnabled);
    }

    /**
     * Parses a createConference answer. serialNumber, conferenceId and confWireNumber go straight
     * onto the IQ. chatRoomId and each participator go onto a separate Conference, which is
     * attached to the IQ only when the closing createConference tag is reached.
     */
    private ConferenceCreateIQ processCreateConferenceIQ(XmlPullParser parser) throws IOException, XmlPullParserException {

        ConferenceCreateIQ iq = new ConferenceCreateIQ();
        int eventType = parser.next();
        // If the document ends before createConference closes, the loop exits on END_DOCUMENT and
        // the IQ is returned without any Conference attached.
        Conference conf = new Conference();
        do {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("serialNumber")) {
                    // Reading the next event this way means an empty element yields an END_TAG
                    // here instead of TEXT, so the setter is skipped and the field stays unset.
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        iq.setSerialNumber(parser.getText());
                    }
                } else if (parser.getName().equals("conferenceId")) {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        iq.setConferenceId(parser.getText());
                    }
                } else if (parser.getName().equals("chatRoomId")) {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        conf.setChatRoomId(parser.getText());
                    }
                } else if (parser.getName().equals("confWireNumber")) {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        iq.setConfWireNumber(parser.getText());
                    }
                } else if (parser.getName().equals("participators")) {
                    eventType = parser.next();
                    // The inner loop runs until the parser sits on the closing "participators"
                    // tag, which follows the opening one consumed just before; TEXT events such
                    // as whitespace between participators are skipped.
                    while (!(eventType == XmlPullParser.END_TAG && parser.getName().equals("participators"))) {
                        if (eventType == XmlPullParser.START_TAG) {
                            if (parser.getName().equals("participator")) {
                                ConfMemberInfo memberInfo = new ConfMemberInfo();
                                // The id is kept as the raw string. It is parsed into memberId and
                                // also reused below in the generated jid, so a non-numeric id is
                                // logged but still ends up inside that jid.
                                String value = parser.getAttributeValue("", "id");
                                try {
                                    memberInfo.setMemberId(Integer.parseInt(value));
                                } catch (NumberFormatException e) {
                                    Logger.e( TAG, "NumberFormatException, memberId: " + value);
                                }

                                String jid = parser.getAttributeValue("", "jid");
                                String mobile = parser.getAttributeValue("", "mobile");
                                String name = parser.getAttributeValue("", "name");
                                String sipAccount = parser.getAttributeValue("", "sipAccount");
                                String callNumber = parser.getAttributeValue("", "callNumber");
                                // When the server sends no jid, one is generated from callNumber
                                // and id joined with an ampersand. For example, callNumber 8001
                                // and id 3 give 8001&3 as input to generateUserJid. An absent
                                // callNumber becomes the text null in that input, by Java string
                                // concatenation.
                                if (TextUtils.isEmpty(jid)) {
                                    jid = GzbIdUtils.generateUserJid(callNumber + "&" + value, GzbConversationType.PRIVATE);
                                }
                                // A GzbId is set only when the jid is non-empty, so the member's
                                // GzbId stays unset if generation yields an empty value.
                                if (!TextUtils.isEmpty(jid))
                                    memberInfo.setGzbId(new GzbId(jid));
                                // The name falls back first to a local contact looked up by
                                // callNumber, then to callNumber itself. A member with neither a
                                // name attribute nor a matching contact is therefore shown by
                                // number.
                                if (TextUtils.isEmpty(name)) {
                                    name = LocalContactHelper.getLocalContactNameByNum(callNumber);
                                }
                                if (TextUtils.isEmpty(name)) {
                                    name = callNumber;
                                }
                                memberInfo.setName(name);
                                memberInfo.setMobile(mobile);
                                memberInfo.setFullSip(sipAccount);

                                // The second VcardItem argument is 2 only when mobile is non-empty
                                // and equal to callNumber, and 1 otherwise. For example, mobile
                                // 5551234 with callNumber 5551234 gives 2, while an empty mobile
                                // or a different number gives 1.
                                if (!TextUtils.isEmpty(mobile) && mobile.equals(callNumber)) {
                                    memberInfo.setPhone(new VcardItem(callNumber, 2));
                                } else {
                                    memberInfo.setPhone(new VcardItem(callNumber, 1));
                                }

                                // state and role are parsed as integers and mapped with fromInt. A
                                // missing attribute makes parseInt(null) throw
                                // NumberFormatException, and an unmapped number gives
                                // EnumConstantNotPresentException. In both cases only a log line
                                // is written and the field is left unset.
                                String state = parser.getAttributeValue("", "state");
                                try {
                                    memberInfo.setStatus(MemberState.fromInt(Integer.parseInt(state)));
                                } catch (EnumConstantNotPresentException e) {
                                    Logger.e( TAG, "EnumConstantNotPresentException, state: " + state);
                                } catch (NumberFormatException e) {
                                    Logger.e( TAG, "NumberFormatException, state: " + state);
                                }


                                String role = parser.getAttributeValue("", "role");
                                try {
                                    memberInfo.setRole(MemberRole.fromInt(Integer.parseInt(role)));
                                } catch (EnumConstantNotPresentException e) {
                                    Logger.e( TAG, "EnumConstantNotPresentException, role: " + role);
                                } catch (NumberFormatException e) {
                                    Logger.e( TAG, "NumberFormatException, role: " + role);
                                }
                                // A participator with the chairman role also sets the conference's
                                // chairman id. If several carry this role, the last one read
                                // decides it.
                                if (memberInfo.getRole() == MemberRole.ROLE_CHAIRMAN) {
                                    conf.setChairManUserId(memberInfo.getGzbId());
                                }
                                // Members are added in document order.
                                conf.addConfMember(memberInfo);
                            }
                        }
                        eventType = parser.next();
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                // The Conference is attached only here, so an IQ returned before this closing tag
                // carries no conference data.
                if (parser.getName().equals("createConference")) {
                    iq.setConference(conf);
                    break;
                }
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);


        return iq;
    }

    /**
     * Parses a queryConference answer into a Conference, which is attached to the IQ at the
     * closing queryConference tag. Unlike the create answer, the serial number and id are stored
     * on the Conference itself, and both conferenceId and confId are accepted. Each participator
     * also carries video states and an error code.
     */
    private ConferenceQueryConferenceIQ processQueryConference(XmlPullParser parser) throws IOException, ParseException, XmlPullParserException {
        ConferenceQueryConferenceIQ iq = new ConferenceQueryConferenceIQ();
        int eventType = parser.next();
        Conference conf = new Conference();
        do {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("serialNumber")) {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        conf.setConfSN(parser.getText());
                    }
                } else if (parser.getName().equals("conferenceId") || parser.getName().equals("confId")) {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        conf.setConfId(parser.getText());
                    }
                } else if (parser.getName().equals("webConferenceUrl")) {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        conf.setWebConferenceUrl(parser.getText());
                    }
                } else if (parser.getName().equals("type")) {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        try {
                            // An unknown type string is caught here and leaves the conference type
                            // unset.
                            conf.setConfType(ConfType.fromString(parser.getText()));
                        } catch (EnumConstantNotPresentException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (parser.getName().equals("state")) {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        try {
                            // Non-numeric state text is caught and leaves the status unset.
                            conf.setStatus(ConfStatus.fromInt(Integer.parseInt(parser.getText())));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (parser.getName().equals("confWireNumber")) {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        conf.setConfWireNumber(parser.getText());
                    }
                } else if (parser.getName().equals("subject")) {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        conf.setConfTitle(parser.getText());
                    }
                } else if (parser.getName().equals("chairman")) {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        // parseSipAcc reduces the chairman text to a SIP account, and VcardHelper
                        // maps that account to a jid from local data. The SIP account is stored as
                        // the chairman number in both branches.
                        String sipAcc = GzbIdUtils.parseSipAcc(parser.getText());
                        String jId = VcardHelper.getJidBySipAccount(sipAcc);
                        Logger.i(TAG, "chairman --- sipAccount: " + sipAcc + ", jid: " + jId);
                        if (!TextUtils.isEmpty(jId)) {
                            try {
                                // An exception while building a GzbId from the jid is logged. In
                                // that case the chairman id keeps whatever was set before,
                                // possibly by a chairman participator read earlier.
                                conf.setChairManUserId(new GzbId(jId));
                            } catch (Exception e) {
                                Logger.e(TAG, e.getMessage(), e);
                            }
                        } else {
                            // no local contact, set sipAccount to chairManUserId
                            conf.setChairManUserId(new GzbId(sipAcc, GzbIdType.PRIVATE));
                        }

                        conf.setChairManNum(sipAcc);
                    }
                } else if (parser.getName().equals("startTime")) {
                    // startTime is in the compact minute form converted by compactMinutesToMillis.
                    // startTimeUTC below is parsed with the ISO UTC format, and a ParseException
                    // from that parse leaves parse itself, as declared in its throws clause.
                    String timeText = parser.nextText();
                    conf.setStartTime(DateTimeUtils.compactMinutesToMillis(timeText));
                } else if (parser.getName().equals("startTimeUTC")) {
                    String timeText = parser.nextText();
                    conf.setStartTimeUTC(DateTimeUtils.utcIsoFormat.get().parse(timeText).getTime());
                } else if (parser.getName().equals("chatRoomId")) {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        conf.setChatRoomId(parser.getText());
                    }
                } else if (parser.getName().equals("version")) {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        conf.setVersion(Integer.valueOf(parser.getText()));
                    }
                } else if (parser.getName().equals("participators")) {
                    eventType = parser.next();
                    // Same termination rule as in the create response: the loop ends on the
                    // closing "participators" tag, and a TEXT event between participators is
                    // skipped.
                    while (!(eventType == XmlPullParser.END_TAG && parser.getName().equals("participators"))) {
                        if (eventType == XmlPullParser.START_TAG) {
                            if (parser.getName().equals("participator")) {
                                ConfMemberInfo memberInfo = new ConfMemberInfo();
                                String value = parser.getAttributeValue("", "id");
                                try {
                                    memberInfo.setMemberId(Integer.parseInt(value));
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                                // The jid fallback is the same as in the create answer, but here
                                // the GzbId is always built from the result, without an emptiness
                                // check.
                                String jingId = parser.getAttributeValue("", "jid");
                                String fullSip = parser.getAttributeValue("", "sipAccount");
                                String callNumber = parser.getAttributeValue("", "callNumber");
                                String name = parser.getAttributeValue("", "name");
                                String mobile = parser.getAttributeValue("", "mobile");
                                if (TextUtils.isEmpty(jingId)) {
                                    jingId = GzbIdUtils.generateUserJid(callNumber + "&" + value, GzbConversationType.PRIVATE);
                                }
                                if (TextUtils.isEmpty(name)) {
                                    name = LocalContactHelper.getLocalContactNameByNum(callNumber);
                                }
                                if (TextUtils.isEmpty(name)) {
                                    name = callNumber;
                                }
                                memberInfo.setGzbId(new GzbId(jingId));
                                memberInfo.setName(name);
                                memberInfo.setFullSip(fullSip);

                                // Same phone rule as the create answer: 2 when mobile equals
                                // callNumber, otherwise 1.
                                if (!TextUtils.isEmpty(mobile) && mobile.equals(callNumber)) {
                                    memberInfo.setPhone(new VcardItem(callNumber, 2));
                                } else {
                                    memberInfo.setPhone(new VcardItem(callNumber, 1));
                                }

                                memberInfo.setMobile(mobile);

                                try {
                                    memberInfo.setStatus(MemberState.fromInt(Integer.parseInt(parser.getAttributeValue("", "state"))));
                                } catch (EnumConstantNotPresentException | NumberFormatException e) {
                                    e.printStackTrace();
                                }
                                // set vStatus
                                String vStateString = parser.getAttributeValue("", "vState");
                                // A missing or empty vState is stored as -1. Non-numeric text is
                                // caught and leaves the member's existing value. svState below
                                // follows the same rule.
                                if (TextUtils.isEmpty(vStateString)) {
                                    memberInfo.setVState(-1);
                                } else {
                                    try {
                                        memberInfo.setVState(Integer.parseInt(vStateString));
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // set smallVStatus
                                String smallVStateString = parser.getAttributeValue("", "svState");
                                if (TextUtils.isEmpty(smallVStateString)) {
                                    memberInfo.setSVState(-1);
                                } else {
                                    try {
                                        memberInfo.setSVState(Integer.parseInt(smallVStateString));
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                }

                                try {
                                    memberInfo.setRole(MemberRole.fromInt(Integer.parseInt(parser.getAttributeValue("", "role"))));
                                } catch (EnumConstantNotPresentException | NumberFormatException e) {
                                    e.printStackTrace();
                                }

                                // set error code, -1 when absent
                                String errorCodeStr = parser.getAttributeValue("", "errorCode");
                                if (TextUtils.isEmpty(errorCodeStr)) {
                                    memberInfo.setErrorCode(-1);
                                } else {
                                    // A non-empty errorCode is converted with Integer.valueOf, and
                                    // no catch surrounds this call.
                                    memberInfo.setErrorCode(Integer.valueOf(errorCodeStr));
                                }
                                // Whichever comes later in the document, the chairman element or a
                                // chairman participator, decides the chairman id.
                                if (memberInfo.getRole() == MemberRole.ROLE_CHAIRMAN) {
                                    conf.setChairManUserId(memberInfo.getGzbId());
                                }
                                conf.addConfMember(memberInfo);
                            }
                        }
                        eventType = parser.next();
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("queryConference")) {
                    // Attaching at the closing tag means every child read before it, in any order,
                    // is included.
                    iq.setConference(conf);
                    break;
                }
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);


        return iq;
    }

    /**
     * Parses runtime details of one conference straight onto the IQ, with no Conference object
     * built. The details are the serial, SIP id, creation and real start times, mute and record
     * flags, and the main video user.
     */
    private ConferenceQueryConfExtIQ processQueryConfExt(XmlPullParser parser) throws IOException, ParseException, XmlPullParserException {
        ConferenceQueryConfExtIQ iq = new ConferenceQueryConfExtIQ();
        int eventType = parser.next();
        do {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("serialNumber")) {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        iq.setConfSerial(parser.getText());
                    }
                } else if (parser.getName().equals("conferenceId") || parser.getName().equals("confId")) {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        iq.setConfSip(parser.getText());
                    }
                } else if (parser.getName().equals("startTime")) {
                    // startTime and createTime are stepped over without being stored. Their TEXT
                    // event is consumed so the loop resumes at their end tags.
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        // text is skipped
                    }
                } else if (parser.getName().equals("createTime")) {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        // text is skipped
                    }
                } else if (parser.getName().equals("createTimeUTC")) {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        String timeText = parser.getText();
                        // createTimeUTC is parsed with the ISO UTC format into epoch milliseconds,
                        // and a ParseException leaves parse.
                        iq.setCreateTimeUTC(DateTimeUtils.utcIsoFormat.get().parse(timeText).getTime());
                    }
                } else if (parser.getName().equals("realStartTime")) {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        String timeText = parser.getText();
                        // Text containing 1970 is replaced by the device's current time in
                        // milliseconds, as a decimal string. Any other text goes through
                        // compactSecondsToMillis. In both cases the IQ stores realStartTime as a
                        // string.
                        if (timeText.contains("1970")) {
                            timeText = (new Date().getTime()) + "";
                        } else {
                            timeText = DateTimeUtils.compactSecondsToMillis(timeText);
                        }
                        iq.setRealStartTime(timeText);
                    }
                } else if (parser.getName().equals("realStartTimeUTC")) {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        String timeText = parser.getText();
                        if (timeText.contains("1970")) {
                            // For the UTC variant, the replacement is the device clock plus
                            // GzbIMClient's server time offset. It is formatted with
                            // slashMillisFormat and converted to an ISO timestamp, so the single
                            // utcIsoFormat parse below handles both branches.
                            Date date = new Date(new Date().getTime() + GzbIMClient.getInstance().getServerTimeOffset());
                            timeText = DateTimeUtils.toIsoTimestamp(DateTimeUtils.slashMillisFormat.get().format(date));
                        }
                        iq.setRealStartTimeUTC(DateTimeUtils.utcIsoFormat.get().parse(timeText).getTime());
                    }
                } else if (parser.getName().equals("muteStatus")) {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        String text = parser.getText();
                        try {
                            // Only the integer 1 means muted. For example, 0 or 2 gives false, and
                            // non-numeric text is caught and also gives false. recordStatus below
                            // uses the same rule.
                            boolean isMute = Integer.parseInt(text) == 1;
                            iq.setMuteStatus(isMute);
                        } catch (NumberFormatException e) {
                            iq.setMuteStatus(false);
                        }
                    }
                } else if (parser.getName().equals("recordStatus")) {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        String text = parser.getText();
                        try {
                            boolean isRecord = Integer.parseInt(text) == 1;
                            iq.setRecordStatus(isRecord);
                        } catch (NumberFormatException e) {
                            iq.setRecordStatus(false);
                        }
                    }
                } else if (parser.getName().equals("mainVideoUser")) {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        String mainVideo = parser.getText();
                        try {
                            // Non-numeric mainVideoUser text is caught and leaves the IQ's default
                            // value.
                            iq.setMainVideoUser(Integer.parseInt(mainVideo));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                // Stopping on the closing queryConfExt tag hands the parser back to parse in the
                // expected position.
                if (parser.getName().equals("queryConfExt")) {
                    break;
                }
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);


        return iq;
    }

    /**
     * Reads the serial number and chat room id of a bindChatRoom answer. Other children are
     * skipped, and a missing or empty child leaves its field unset.
     */
    private BindChatRoomIQ processBindChatRoom(XmlPullParser parser) throws IOException, XmlPullParserException {
        BindChatRoomIQ bindChatRoomIQ = new BindChatRoomIQ();
        int eventType = parser.next();
        do {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("serialNumber")) {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        bindChatRoomIQ.setConfSerial(parser.getText());
                    }
                } else if (parser.getName().equals("chatRoomId")) {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        bindChatRoomIQ.setChatRoomId(parser.getText());
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("bindChatRoom")) {
                    break;
                }
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);
        return bindChatRoomIQ;
    }

    /**
     * Parses a list of conferences. Each conference element becomes a Conference marked with
     * BaseCallLogEntity.TYPE_CONFLIST and is added to the IQ when its closing tag is reached, so
     * the list keeps document order. An answer with no conference elements yields an IQ with
     * nothing added.
     */
    private ConferenceQueryOwnIQ processQueryOwn(XmlPullParser parser) throws IOException, XmlPullParserException {
        ConferenceQueryOwnIQ iq = new ConferenceQueryOwnIQ();
        int eventType;
        do {
            // Unlike the other handlers, next() is called at the top of the loop, so the queryOwn
            // start tag is stepped past before the first check.
            eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("conference")) {
                    Conference conference = new Conference();
                    conference.setItemType(BaseCallLogEntity.TYPE_CONFLIST);
                    do {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.START_TAG) {
                            if (parser.getName().equals("serialNumber")) {
                                // Every child here is read with nextText, which leaves the parser
                                // on the child's end tag. Since that end tag is not conference,
                                // the inner loop just moves on to the next event.
                                conference.setConfSN(parser.nextText());
                            } else if (parser.getName().equals("conferenceId")) {
                                conference.setConfId(parser.nextText());
                            } else if (parser.getName().equals("subject")) {
                                conference.setConfTitle(parser.nextText());
                            } else if (parser.getName().equals("type")) {
                                conference.setConfType(ConfType.fromString(parser.nextText()));
                            } else if (parser.getName().equals("chairman")) {
                                // The chairman goes from SIP account to jid through VcardHelper,
                                // then to a user id through GzbIdUtils.generateUserId. It is
                                // stored as a PRIVATE GzbId, so unlike queryConference there is no
                                // separate branch for a missing contact.
                                String sipAcc = GzbIdUtils.parseSipAcc(parser.nextText());
                                String jld = VcardHelper.getJidBySipAccount(sipAcc);
                                conference.setChairManUserId(new GzbId(GzbIdUtils.generateUserId(jld), GzbIdType.PRIVATE));
                            } else if (parser.getName().equals("state")) {
                                String state = parser.nextText();
                                // Non-numeric state text is caught and leaves the status unset.
                                try {
                                    conference.setStatus(ConfStatus.fromInt(Integer.parseInt(state)));
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            } else if (parser.getName().equals("confWireNumber")) {
                                conference.setConfWireNumber(parser.nextText());
                            } else if (parser.getName().equals("startTime")) {
                                conference.setStartTime(DateTimeUtils.compactMinutesToMillis(parser.nextText()));
                            } else if (parser.getName().equals("startTimeUTC")) {
                                String timeText = parser.nextText();
                                try {
                                    // Only here is a ParseException from startTimeUTC caught; it
                                    // leaves the UTC start time unset instead of ending the parse.
                                    conference.setStartTimeUTC(DateTimeUtils.utcIsoFormat.get().parse(timeText).getTime());
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            } else if (parser.getName().equals("duration")) {
                                conference.setDuration(Integer.parseInt(parser.nextText()));
                            } else if (parser.getName().equals("chatRoomId")) {
                                conference.setChatRoomId(parser.nextText());
                            } else if (parser.getName().equals("onlineCount")) {
                                // onlineCount text is stored unchanged through setOnlineState.
                                conference.setOnlineState(parser.nextText());
                            } else if (parser.getName().equals("isAskPWD")) {
                                // isAskPWD is read and discarded, which moves the parser to its
                                // end tag so the value is not mistaken for anything else.
                                parser.nextText();
                            }

                        } else if (eventType == XmlPullParser.END_TAG) {
                            // Only the closing conference tag ends the inner loop and adds the
                            // finished Conference.
                            if (parser.getName().equals("conference")) {
                                iq.addConference(conference);
                                break;
                            }
                        }
                    } while (true);
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                // The closing queryOwn tag ends the handler with the parser on it, as parse
                // expects.
                if (parser.getName().equals("queryOwn")) {
                    break;
                }
            }
        } while (eventType != XmlPullParser.END_DOCUMENT);
        return iq;
    }
}
