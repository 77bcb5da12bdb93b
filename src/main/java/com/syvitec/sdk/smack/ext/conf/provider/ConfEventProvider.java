/*
 * Turns a conference notification extension from a Smack stanza into one of five ConfEvent
 * subtypes: member state, conference state, conference over, privacy SIP config, or volume
 * sampling. parse remembers the element it starts on and walks forward. When it meets a recognised
 * child start tag, it hands the same parser to a matching process method. That method pulls events
 * up to its own closing tag and returns a filled event, leaving the parser there for parse to
 * carry on. The parser's position is the only state the methods share, so each helper must consume
 * exactly its own element. Bad numbers in some fields are printed and skipped, while others
 * (member ids, error codes, durations, UTC times) throw out of parse.
 */
package com.syvitec.sdk.smack.ext.conf.provider;

import android.text.TextUtils;

import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.conf.ConfMemberInfo;
import com.syvitec.sdk.conf.Conference;
import com.syvitec.sdk.conf.type.ConfFinishStatus;
import com.syvitec.sdk.conf.type.ConfNotifyEvent;
import com.syvitec.sdk.conf.type.MemberRole;
import com.syvitec.sdk.conf.type.MemberState;
import com.syvitec.sdk.contact.vcard.VcardItem;
import com.syvitec.sdk.dba.localcontact.LocalContactHelper;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.smack.ext.conf.packet.ConfEvent;
import com.syvitec.sdk.smack.ext.conf.packet.ConferenceMemberStateEvent;
import com.syvitec.sdk.smack.ext.conf.packet.ConferenceOverEvent;
import com.syvitec.sdk.smack.ext.conf.packet.ConferenceStateEvent;
import com.syvitec.sdk.smack.ext.conf.packet.ConferenceVolumeStateEvent;
import com.syvitec.sdk.smack.ext.conf.packet.UpdatePrivacySipConfigEvent;
import com.syvitec.sdk.utils.GzbIdUtils;
import com.syvitec.utils.DateTimeUtils;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Smack calls parse with the parser on the extension's start tag, and the Smack provider contract
 * expects the parser to be left on the matching end tag when parse returns.
 */
public class ConfEventProvider extends ExtensionElementProvider<ConfEvent> {

    private static final String TAG = "ConfEventProvider";

    @Override
    public ConfEvent parse(XmlPullParser parser, int initialDepth)
            throws IOException, ParseException, XmlPullParserException {
        // The root name is captured before advancing because it is how the loop recognises the
        // extension's closing tag; none of the helpers return on it.
        String rootElement = parser.getName();
        // Stays null when no recognised child appears; if several recognised children appear, each
        // overwrites the previous one, so the last is returned.
        ConfEvent event = null;
        for (;;) {
            int eventType = parser.next();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    // Each branch passes the parser sitting on the child's start tag; the helper
                    // consumes through that child's end tag, so the check below then sees the
                    // child's name, not the root's.
                    if (parser.getName().equals("conferenceMemberState")) {
                        event = processConfMemberStateEvent(parser);
                    } else if (parser.getName().equals("conferenceState")) {
                        event = processConfStateEvent(parser);
                    } else if (parser.getName().equals("conferenceOver")) {
                        event = processConfOverEvent(parser);
                    }else if(parser.getName().equals("updatePrivacySipConfig")){
                        event = processUpdatePrivacySipConfig(parser);
                    }else if(parser.getName().equals("conferenceVolumeState")){
                        event=processConferenceVolumeStateEvent(parser);
                    }
                    break;
                default:
                    break;
            }
            // For TEXT events getName returns null, which equals treats as a mismatch, so only a
            // tag carrying the root's name stops the loop.
            if (rootElement.equals(parser.getName()))
                    {
                break;
            }
        }
        return event;
    }

    /**
     * Reads a conferenceVolumeState element: serial number, version, sampling interval, and one
     * VolumeSampling per participator that has a sampling attribute.
     */
    private ConferenceVolumeStateEvent processConferenceVolumeStateEvent(XmlPullParser parser)
        throws IOException, XmlPullParserException{
        ConferenceVolumeStateEvent volumeStateEvent=new ConferenceVolumeStateEvent();
        for (;;) {
            int eventType = parser.next();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (parser.getName().equals("serialNumber")) {
                        // The next() == TEXT test means an empty element such as <serialNumber/>
                        // consumes its own end tag and leaves the field unset instead of failing;
                        // the same pattern is used for every simple field in this class.
                        if (parser.next() == XmlPullParser.TEXT) {
                            volumeStateEvent.setConfSN(parser.getText());
                        }
                    } else if (parser.getName().equals("version")) {
                        if (parser.next() == XmlPullParser.TEXT) {
                            try {
                                // A non-numeric version is printed and skipped, leaving the
                                // event's version at whatever it already held.
                                volumeStateEvent.setVersion(Long.parseLong(parser.getText()));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    }else if(parser.getName().equals("interval")){
                        if (parser.next() == XmlPullParser.TEXT) {
                            try {
                                volumeStateEvent.setInterval(Integer.parseInt(parser.getText()));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    }else if(parser.getName().equals("participators")){
                        // The first event after <participators> is read before the do loop so the
                        // body can inspect it; each pass ends by advancing, and the loop stops on
                        // </participators> or end of document.
                        int eType=parser.next();
                        do{
                            if(eType==XmlPullParser.START_TAG
                                    && parser.getName().equals("participator")){
                                String memberId=parser.getAttributeValue("","id");
                                String sampleStr=parser.getAttributeValue("","sampling");
                                // A participator with no sampling attribute, or an empty one, adds
                                // no VolumeSampling entry at all.
                                if(!TextUtils.isEmpty(sampleStr)) {
                                    // The attribute is a pipe-separated list: "12|30|7" yields
                                    // [12, 30, 7], while "5|x|9" prints an error for x and yields
                                    // [5, 9].
                                    String[] samples = sampleStr.trim().split("\\|");
                                    List<Integer> list = new ArrayList<>();

                                    for (String sample : samples) {
                                        try {
                                            list.add(Integer.parseInt(sample));
                                        } catch (NumberFormatException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // The member id is parsed without a catch, so a missing or
                                    // non-numeric id throws NumberFormatException out of parse.
                                    volumeStateEvent.addVolumeSampling(new ConferenceVolumeStateEvent.VolumeSampling(Integer.parseInt(memberId), list));
                                }
                            }
                            else if(eType==XmlPullParser.END_TAG
                                    && parser.getName().equals("participators")){
                                // Leaves the parser on </participators>; the outer loop's next()
                                // then moves past it.
                                break;
                            }
                            eType=parser.next();
                        }while (eType!=XmlPullParser.END_DOCUMENT);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Returning on this end tag leaves the parser where parse expects it, so
                    // parse's own loop continues after this child.
                    if (parser.getName().equals("conferenceVolumeState")) {
                        return volumeStateEvent;
                    }
                    break;
                default:
                    break;
            }
            // Stops the scan on truncated input; at end of document next() keeps returning
            // END_DOCUMENT, so without this check the loop would never end.
            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        return volumeStateEvent;
    }

    /**
     * Reads a conferenceMemberState element into one ConferenceMemberStateEvent: the conference
     * serial, id and online count plus one member's attributes.
     */
    private ConferenceMemberStateEvent processConfMemberStateEvent(XmlPullParser parser)
            throws IOException, XmlPullParserException {
        ConferenceMemberStateEvent event = new ConferenceMemberStateEvent();
        // A single ConfMemberInfo receives the version and every participator's attributes, so
        // with several participators the event ends up holding the last one's values.
        ConfMemberInfo memberInfo = new ConfMemberInfo();
        loop:
        for (;;) {
            int eventType = parser.next();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (parser.getName().equals("serialNumber")) {
                        if (parser.next() == XmlPullParser.TEXT) {
                            event.setConfSerial(parser.getText());
                        }
                    } else if (parser.getName().equals("conferenceId")) {
                        if (parser.next() == XmlPullParser.TEXT) {
                            event.setConfId(parser.getText());
                        }
                    } else if (parser.getName().equals("onlineCount")) {
                        if (parser.next() == XmlPullParser.TEXT) {
                            try {
                                event.setOnlineCount(parser.getText());
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (parser.getName().equals("version")) {
                        if (parser.next() == XmlPullParser.TEXT) {
                            // Integer.valueOf is not guarded here, so a non-numeric version throws
                            // out of parse.
                            memberInfo.setVersion(Integer.valueOf(parser.getText()));
                        }
                    } else if (parser.getName().equals("participator")) {
                        String memberId = parser.getAttributeValue("", "id");
                        String jid = parser.getAttributeValue("", "jid");
                        String mobile = parser.getAttributeValue("", "mobile");
                        String fullSipAcc = parser.getAttributeValue("", "sipAccount");
                        String callNubmer = parser.getAttributeValue("", "callNumber");
                        String name = parser.getAttributeValue("", "name");
                        String roleStr = parser.getAttributeValue("", "role");
                        // The role defaults to ROLE_UNKNOW when the attribute is missing or
                        // invalid: Integer.valueOf(null) throws NumberFormatException, which is
                        // caught together with an unknown enum value. The state below follows the
                        // same rule with STATE_UNKNOWN.
                        MemberRole role = MemberRole.ROLE_UNKNOW;
                        try {
                            role = MemberRole.fromInt(Integer.valueOf(roleStr));
                        } catch (EnumConstantNotPresentException | NumberFormatException e) {
                            e.printStackTrace();
                        }
                        MemberState status=MemberState.STATE_UNKNOWN;
                        try {
                            status = MemberState.fromInt(Integer.valueOf(parser.getAttributeValue(
                                    "", "state")));
                        } catch (EnumConstantNotPresentException | NumberFormatException e) {
                            e.printStackTrace();
                        }
                        String vStateStr = parser.getAttributeValue(
                                "", "vState");
                        // An absent vState is stored as -1; a present but non-numeric one is
                        // printed and leaves the previous value in the shared ConfMemberInfo
                        // untouched. svState below follows the same rule.
                        if (TextUtils.isEmpty(vStateStr)) {
                            memberInfo.setVState(-1);
                        } else {
                            try {
                                memberInfo.setVState(Integer.parseInt(vStateStr));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        String sVstateStr = parser.getAttributeValue(
                                "", "svState");
                        if (TextUtils.isEmpty(sVstateStr)) {
                            memberInfo.setSVState(-1);
                        } else {
                            try {
                                memberInfo.setSVState(Integer.parseInt(sVstateStr));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        String errCodeStr=parser.getAttributeValue("","errorCode");


                        // The member id is required: Integer.valueOf throws on a missing or
                        // non-numeric id, and nothing here catches it.
                        memberInfo.setMemberId(Integer.valueOf(memberId));
                        // Without a jid, an identity is built from the call number and member id:
                        // for callNumber 8001 and id 3, the text 8001&3 goes to generateUserJid
                        // with the PRIVATE conversation type.
                        String finalJid = TextUtils.isEmpty(jid) ?
                                GzbIdUtils.generateUserJid(callNubmer + "&" + memberId, GzbConversationType.PRIVATE)
                                : jid;

                        memberInfo.setGzbId(new GzbId(finalJid));
                        memberInfo.setFullSip(TextUtils.isEmpty(fullSipAcc) ? "" : fullSipAcc);
                        // The VcardItem type is 2 when the call number equals the member's mobile
                        // and 1 otherwise: mobile 13800 with callNumber 13800 gives 2, while a
                        // missing mobile always gives 1.
                        if (!TextUtils.isEmpty(mobile) && mobile.equals(callNubmer)) {
                            memberInfo.setPhone(new VcardItem(callNubmer, 2));
                        } else {
                            memberInfo.setPhone(new VcardItem(callNubmer, 1));
                        }
                        memberInfo.setMobile(mobile);
                        // The name falls back in order: the name attribute, then the local contact
                        // name for the call number, then the call number itself.
                        if (TextUtils.isEmpty(name)) {
                            name = LocalContactHelper.getLocalContactNameByNum(callNubmer);
                        }

                        name = !TextUtils.isEmpty(name) ? name : callNubmer;
                        memberInfo.setName(name);
                        memberInfo.setRole(role);
                        memberInfo.setStatus(status);

                        // A missing errorCode becomes -1, but a non-numeric one throws from
                        // Integer.valueOf uncaught.
                        if(TextUtils.isEmpty(errCodeStr)){
                            memberInfo.setErrorCode(-1);
                        }else{
                            memberInfo.setErrorCode(Integer.valueOf(errCodeStr));
                        }

                        // The same instance is set again for each participator, which is why later
                        // participators overwrite earlier ones.
                        event.setConfMemberInfo(memberInfo);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (parser.getName().equals("conferenceMemberState")) {
                        break loop;
                    }
            }
            // Ends the scan if the input stops before </conferenceMemberState>, returning whatever
            // was filled so far.
            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        return event;
    }

    /**
     * Reads a conferenceState element: the serial and id, the ConfNotifyEvent chosen by the state
     * code, and the chat room id and main video user from a nested attrs list.
     */
    private ConferenceStateEvent processConfStateEvent(XmlPullParser parser)
            throws IOException, XmlPullParserException {
        ConferenceStateEvent event = new ConferenceStateEvent();
        loop:
        for (; ; ) {
            int eventType = parser.next();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (parser.getName().equals("serialNumber")) {
                        if (parser.next() == XmlPullParser.TEXT) {
                            event.setConfSerial(parser.getText());
                        }
                    } else if (parser.getName().equals("conferenceId")) {
                        if (parser.next() == XmlPullParser.TEXT) {
                            event.setConfId(parser.getText());
                        }
                    } else if (parser.getName().equals("state")) {
                        if (parser.next() == XmlPullParser.TEXT) {
                            try {
                                // Non-numeric text and codes that fromInt rejects with
                                // EnumConstantNotPresentException are both caught and leave the
                                // notify event unset.
                                event.setNotifyEvent(
                                        ConfNotifyEvent.fromInt(Integer.parseInt(parser.getText())));
                            } catch (NumberFormatException | EnumConstantNotPresentException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (parser.getName().equals("attrs")) {
                        // The attrs block is walked in its own labelled loop, so breaking out on
                        // </attrs> returns to the outer scan without ending it.
                        loop2:
                        for (; ; ) {
                            eventType = parser.next();

                            switch (eventType) {
                                case XmlPullParser.START_TAG:
                                    // att elements are told apart by their name attribute, and
                                    // names other than chatRoomId and mainVideoUser are ignored.
                                    // nextText reads the content and leaves the parser on </att>.
                                    if (parser.getName().equals("att")) {
                                        if (parser.getAttributeValue("", "name")
                                                .equals("chatRoomId")) {
                                            event.setChatRoomId(parser.nextText());
                                        } else if (parser.getAttributeValue("",
                                                "name")
                                                .equals("mainVideoUser")) {
                                            String mainVideoUserText = parser.nextText();
                                            try {
                                                // A non-numeric mainVideoUser is printed and leaves
                                                // the field unset.
                                                event.setMainVideoUser(Integer.parseInt(mainVideoUserText));
                                            } catch (NumberFormatException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    break;

                                case XmlPullParser.END_TAG:
                                    if (parser.getName().equals("attrs")) {
                                        break loop2;
                                    }
                            }
                            // Because eventType is shared with the outer loop, an end of document
                            // met inside attrs also trips the outer END_DOCUMENT check and ends
                            // that loop too.
                            if (eventType == XmlPullParser.END_DOCUMENT) {
                                break loop2;
                            }
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (parser.getName().equals("conferenceState")) {
                        break loop;
                    }
            }
            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        return event;
    }

    /**
     * Reads a conferenceOver element into a Conference summary (ids, chairman, times, duration,
     * finish status and members) and wraps it in a ConferenceOverEvent.
     */
    private ConferenceOverEvent processConfOverEvent(XmlPullParser parser) throws IOException
            , ParseException, XmlPullParserException {
        ConferenceOverEvent conferenceOverEvent = new ConferenceOverEvent();
        Conference conference = new Conference();
        for (; ; ) {
            int eventType = parser.next();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (parser.getName().equals("conferenceId")) {
                        if (parser.next() == XmlPullParser.TEXT) {
                            conference.setConfId(parser.getText());
                        }
                    }else if(parser.getName().equals("serialNumber")){
                        if (parser.next() == XmlPullParser.TEXT) {
                            conference.setConfSN(parser.getText());
                        }
                    }else if(parser.getName().equals("chairman")){
                        if (parser.next() == XmlPullParser.TEXT) {
                            conference.setChairManNum(parser.getText());
                        }
                    }else if (parser.getName().equals("confWireNumber")) {
                        if (parser.next() == XmlPullParser.TEXT) {
                            conference.setConfWireNumber(parser.getText());
                        }
                    } else if (parser.getName().equals("subject")) {
                        if (parser.next() == XmlPullParser.TEXT) {
                            String title = parser.getText();
                            conference.setConfTitle(title);
                        }
                    } else if (parser.getName().equals("startTime")) {
                        if (parser.next() == XmlPullParser.TEXT) {
                            // The same compact-minutes text sets both the start-now time and the
                            // start time.
                            conference.setStartNowTime(DateTimeUtils.compactMinutesToMillis((parser.getText())));
                            conference.setStartTime(DateTimeUtils.compactMinutesToMillis(parser.getText()));
                            // The local serial is the start millis followed directly by the serial
                            // number: 1000 and 42 give 100042. getConfSN only reflects a
                            // serialNumber element read earlier, so element order changes this
                            // value.
                            conference.setLocalConfSN(conference.getStartNowTime()+""+conference.getConfSN());
                        }
                    } else if (parser.getName().equals("startTimeUTC")) {
                        if (parser.next() == XmlPullParser.TEXT) {
                            String startTimeUTCStr = parser.getText();
                            // A ParseException from the UTC format propagates out of parse, which
                            // is why it appears in the throws clauses up the chain.
                            conference.setStartTimeUTC(DateTimeUtils.utcIsoFormat.get().parse(startTimeUTCStr).getTime());
                        }
                    } else if (parser.getName().equals("endTime")) {
                        if (parser.next() == XmlPullParser.TEXT) {
                            conference.setEndTime(DateTimeUtils
                                    .compactMinutesToMillis(parser.getText()));
                        }
                    } else if (parser.getName().equals("durationSeconds")) {
                        if (parser.next() == XmlPullParser.TEXT) {
                            // Long.parseLong is unguarded, so a non-numeric duration throws out of
                            // parse.
                            conference.setDuration(Long.parseLong(parser.getText()));
                        }
                    } else if (parser.getName().equals("finishStatus")) {
                        if (parser.next() == XmlPullParser.TEXT) {
                            try {
                                // Non-numeric text is caught below and falls back to
                                // ConfFinishStatus.UNKNOWN.
                                conference.setFinishStatus(ConfFinishStatus
                                        .fromInt(Integer.parseInt(parser.getText())));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                                conference.setFinishStatus(ConfFinishStatus.UNKNOWN);
                            }
                        }
                    }else if (parser.getName().equals("participators")) {
                        loop2:
                        for (; ; ) {
                            eventType = parser.next();
                            switch (eventType) {
                                case XmlPullParser.START_TAG:
                                    if (parser.getName().equals("participator")) {
                                        // Unlike the member-state path, each participator here
                                        // gets its own ConfMemberInfo and is appended to the
                                        // conference.
                                        ConfMemberInfo memberInfo = new ConfMemberInfo();

                                        String memberId = parser.getAttributeValue("", "id");
                                        // This is parsed first and without a catch, so a missing
                                        // or non-numeric id throws out of parse before any other
                                        // attribute is read.
                                        memberInfo.setMemberId(Integer.parseInt(memberId));

                                        String jid = parser.getAttributeValue("", "jid");
                                        String mobile = parser.getAttributeValue("", "mobile");
                                        String name = parser.getAttributeValue("", "name");
                                        String fullSipAcc = parser.getAttributeValue("", "sipAccount");
                                        String callNumber = parser.getAttributeValue("", "callNumber");
                                        // The same fallback as in the member-state path:
                                        // callNumber 8001 and id 3 produce a jid from 8001&3.
                                        if (TextUtils.isEmpty(jid)) {
                                            jid = GzbIdUtils.generateUserJid(callNumber + "&" + memberId, GzbConversationType.PRIVATE);
                                        }
                                        if (TextUtils.isEmpty(name)) {
                                            name = LocalContactHelper.getLocalContactNameByNum(callNumber);
                                        }
                                        name = !TextUtils.isEmpty(name)? name:callNumber;

                                        memberInfo.setGzbId(new GzbId(jid));
                                        if(!TextUtils.isEmpty(mobile) && mobile.equals(callNumber)){
                                            memberInfo.setPhone(new VcardItem(callNumber, 2));
                                        }else{
                                            memberInfo.setPhone(new VcardItem(callNumber, 1));
                                        }
                                        // The SIP account is stored as given, possibly null,
                                        // whereas the member-state path substitutes an empty
                                        // string.
                                        memberInfo.setFullSip(fullSipAcc);
                                        memberInfo.setMobile(mobile);
                                        memberInfo.setName(name);

                                        try {
                                            // An invalid or missing state or role is printed and
                                            // leaves the ConfMemberInfo's own default in place, so
                                            // the chairman check below only matches a role that
                                            // parsed.
                                            memberInfo.setStatus(
                                                    MemberState.fromInt(Integer.parseInt(parser
                                                            .getAttributeValue("", "state"))));
                                        } catch (EnumConstantNotPresentException e) {
                                            e.printStackTrace();
                                        } catch (NumberFormatException e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            memberInfo.setRole(
                                                    MemberRole.fromInt(Integer.parseInt(parser
                                                            .getAttributeValue("", "role"))));
                                        } catch (EnumConstantNotPresentException e) {
                                            e.printStackTrace();
                                        } catch (NumberFormatException e) {
                                            e.printStackTrace();
                                        }
                                        // If several participators are chairmen, the last one read
                                        // becomes the conference's chairman user id.
                                        if (memberInfo.getRole() == MemberRole.ROLE_CHAIRMAN) {
                                            conference.setChairManUserId(memberInfo.getGzbId());
                                        }

                                        String errCodeStr=parser.getAttributeValue("","errorCode");
                                        if(TextUtils.isEmpty(errCodeStr)){
                                            memberInfo.setErrorCode(-1);
                                        }else{
                                            // A non-numeric errorCode throws from Integer.valueOf
                                            // here, uncaught, and abandons the whole
                                            // conferenceOver parse.
                                            memberInfo.setErrorCode(Integer.valueOf(errCodeStr));
                                        }
                                        conference.addConfMember(memberInfo);
                                    }
                                    break;
                                case XmlPullParser.END_TAG:
                                    if (parser.getName().equals("participators")) {
                                        break loop2;
                                    }
                            }
                            // An end of document inside participators also ends the outer loop,
                            // because eventType is shared.
                            if (eventType == XmlPullParser.END_DOCUMENT) {
                                break loop2;
                            }
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (parser.getName().equals("conferenceOver")) {
                        // The conference is attached only here, so input that ends before
                        // </conferenceOver> returns an event on which setConference was never
                        // called.
                        conferenceOverEvent.setConference(conference);
                        return conferenceOverEvent;
                    }
            }
            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }

        return conferenceOverEvent;
    }

    /**
     * Reads an updatePrivacySipConfig element carrying the conference-video and video enabled
     * flags.
     */
    private UpdatePrivacySipConfigEvent processUpdatePrivacySipConfig(XmlPullParser parser) throws
            IOException, XmlPullParserException {
        UpdatePrivacySipConfigEvent event=new UpdatePrivacySipConfigEvent();
        for (; ; ) {
            int eventType = parser.next();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (parser.getName().equals("conferenceVideoEnabled")) {
                        try {
                            // Boolean.valueOf gives true only for text equal to "true", ignoring
                            // case, so "yes", "1" or empty text all become false. Any exception
                            // from nextText is printed and leaves the flag unset.
                            event.setConferenceVideoEnabled(Boolean.valueOf(parser.nextText()));
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }else if(parser.getName().equals("videoEnabled")){
                        try {
                            event.setVideoEnabled(Boolean.valueOf(parser.nextText()));
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (parser.getName().equals("updatePrivacySipConfig")) {
                        // Returning on this end tag leaves the parser where parse expects it after
                        // a child.
                        return event;
                    }
            }
            // Ends the scan on truncated input, returning the flags read so far.
            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        return event;
    }

}
