/*
 * Turns the child element of a "jeExtension" IQ into one of several OrgIQ response objects, such
 * as vCards, tenements, invitations, department lists, vCard metas or privilege checks. parse
 * walks the pull-parser events and picks a private process method by the child element's name. The
 * process methods that descend read forward with next() and nextText() until the closing tag of
 * the element they were called on, so parse resumes right after it. processVcard,
 * processTenementInfo, processTenement, processDepartments and processMeta fill the nested contact
 * and tenement objects. Null text becomes "" through parseText, and numbers that fail to parse
 * become 0.
 */
package com.syvitec.sdk.smack.ext.organization.provider;

import android.text.TextUtils;

import com.syvitec.sdk.contact.User;
import com.syvitec.sdk.contact.data.Department;
import com.syvitec.sdk.contact.data.Tenement;
import com.syvitec.sdk.contact.vcard.ExtAttr;
import com.syvitec.sdk.contact.vcard.Meta;
import com.syvitec.sdk.contact.vcard.TenementInfo;
import com.syvitec.sdk.contact.vcard.Vcard;
import com.syvitec.sdk.contact.vcard.VcardItem;
import com.syvitec.sdk.smack.ext.organization.packet.CheckPrivilegeIQ;
import com.syvitec.sdk.smack.ext.organization.packet.GetChangedVCardsIQ;
import com.syvitec.sdk.smack.ext.organization.packet.GetFullDepartmentIQ;
import com.syvitec.sdk.smack.ext.organization.packet.GetVcardIQ;
import com.syvitec.sdk.smack.ext.organization.packet.GetVcardMetasByTenementIQ;
import com.syvitec.sdk.smack.ext.organization.packet.GetVcardMetasIQ;
import com.syvitec.sdk.smack.ext.organization.packet.LoadOrgIQ;
import com.syvitec.sdk.smack.ext.organization.packet.OrgIQ;
import com.syvitec.sdk.smack.ext.organization.packet.TenementCreateIQ;
import com.syvitec.sdk.smack.ext.organization.packet.TenementGetIQ;
import com.syvitec.sdk.smack.ext.organization.packet.UpdateVcardIQ;
import com.syvitec.sdk.smack.ext.organization.packet.UserInviteIQ;
import com.syvitec.sdk.smack.ext.organization.packet.UserInvitedCancelIQ;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds no fields: all parsing state lives in locals, so a parse call works only on the parser it
 * is given.
 */
public class OrgProvider extends IQProvider<OrgIQ> {
    @Override
    public OrgIQ parse(XmlPullParser parser, int initialDepth) throws IOException,
            XmlPullParserException {
        // Stays null when no recognised child element appears. Each recognised element replaces
        // it, so if there are several, the last one wins.
        OrgIQ iq = null;

        // Starts from the current event instead of calling next() first, so the tag the parser is
        // on when parse is entered is also examined.
        int eventType = parser.getEventType();

        while (true) {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("loadOrg")) {
                    // The type attribute is passed as is, and XmlPullParser returns null when it
                    // is absent.
                    iq = processLoadOrgIQ(parser, parser.getAttributeValue("",
                            "type"));

                } else if (parser.getName().equals("getVCard")) {
                    // Becomes true only when withMeta equals "true", ignoring case.
                    // Boolean.parseBoolean gives false for a missing (null) attribute or any other
                    // text.
                    boolean b = false;
                    try {
                        String bString = parser.getAttributeValue("",
                                "withMeta");
                        b = Boolean.parseBoolean(bString);
                    } catch (Exception e) {

                    }
                    iq = processGetVcardIQ(parser, b);
                } else if (parser.getName().equals("updateVCard")) {
                    // Only the version attribute is read. The children of updateVCard are not
                    // consumed here, so the outer loop walks past them and ignores names it does
                    // not know.
                    iq = new UpdateVcardIQ();
                    ((UpdateVcardIQ) iq).setVersion(parser
                            .getAttributeValue("", "version"));
                }

                else if (parser.getName().equals("getVCards")) {
                    // The element's own name is passed as the end tag, so the helper stops at the
                    // matching closing tag.
                    iq = processGetChangedVcards(parser, parser.getName());
                }

                else if (parser.getName().equals("getTenements")
                        || parser.getName().equals("getTenement")) {
                    // Both element names share one helper, and it stops at the closing tag of
                    // whichever name started it.
                    iq = processTenementGet(parser, parser.getName());
                }

                else if (parser.getName().equals("createTenement")) {
                    iq = processTenementCreate(parser, parser.getName());
                }

                else if (parser.getName().equals("invite")) {
                    iq = processInviteUser(parser, parser.getName());
                }

                else if (parser.getName().equals("cancelInvite")) {
                    iq = processCancelInvite(parser, parser.getName());
                }

                else if (parser.getName().equals("getFullDepartment")) {
                    iq = processGetFullDepartment(parser);
                }

                else if (parser.getName().equals("getVCardMetas")) {
                    iq = processGetVcardMetas(parser);
                }

                else if (parser.getName().equals("getVCardMetasByTenement")) {
                    iq = processGetVcardMetasByTenement(parser);
                } else if (parser.getName().equals("checkPrivilege")) {
                    iq = processCheckPrivilegeIQ(parser);
                }
            }

            else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("jeExtension")) {

                    // Returning at the end of jeExtension stops parsing before the rest of the
                    // enclosing stanza is read. The return below is reached only if the document
                    // ends first.
                    return iq;
                }
            }

            // The helpers leave the parser on their own end tag, so this step moves past it before
            // the next dispatch.
            eventType = parser.next();

            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }

        return iq;
    }

    /**
     * Builds a changed-vCards result from <count>, <user>, <vCard> and <url> children, reading
     * until the closing tag named by endTag.
     */
    private GetChangedVCardsIQ processGetChangedVcards(XmlPullParser parser,
                                                       String endTag) throws IOException, XmlPullParserException {
        GetChangedVCardsIQ iq = new GetChangedVCardsIQ();
        // Copied verbatim, so it is null when the resultType attribute is absent.
        iq.setResultType(parser.getAttributeValue("", "resultType"));
        Vcard vcard = null;

        // These three hold the attributes of the most recent <user> and are stamped onto the next
        // <vCard>, so a user element must come before its vCard. A vCard seen before any user gets
        // jid "" and versions "0". A user that lacks the version attribute leaves version null.
        String jid = "";
        String version = "0";
        String mainVersion = "0";
        int eventType;
        while (true) {
            // next() runs at the top of the loop, so the start tag of getVCards itself is skipped.
            // For an empty <getVCards/> the first event is its END_TAG, and the loop ends at once.
            eventType = parser.next();

            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("count")) {
                    int count = 0;
                    try {
                        // Example: <count>12</count> gives 12. An empty element or "abc" throws
                        // NumberFormatException and leaves the count at 0.
                        count = Integer.parseInt(parseText(parser.nextText()));
                    } catch (NumberFormatException e) {

                    }
                    iq.setCount(count);
                } else if (parser.getName().equals("user")) {
                    jid = parser.getAttributeValue("", "jid");
                    version = parser.getAttributeValue("", "version");
                    mainVersion = parser.getAttributeValue("", "mainVersion");
                    // The user is recorded with its mainVersion, not its version.
                    iq.addUser(jid, mainVersion);
                }

                else if (parser.getName().equals("vCard")) {
                    vcard = new Vcard(jid);
                    vcard.setVersion(version);
                    vcard.setMainVersion(mainVersion);
                    // processVcard consumes everything up to </vCard> before the vCard is added.
                    processVcard(parser, vcard);
                    iq.addVcard(vcard);
                }

                else if (parser.getName().equals("url")) {
                    // nextText leaves the parser on </url>, so the loop's next call moves past it.
                    String url = parser.nextText();
                    url = parseText(url);
                    iq.addUrl(url);
                }
            }

            else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals(endTag)) {
                    break;
                }

            }

            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }

        return iq;
    }

    /**
     * Collects the text of every <department> element until </getFullDepartment>, keeping document
     * order.
     */
    private GetFullDepartmentIQ processGetFullDepartment(XmlPullParser parser)
            throws IOException, XmlPullParserException {
        GetFullDepartmentIQ iq = new GetFullDepartmentIQ();
        int eventType = parser.next();

        while (true) {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("department")) {
                    // nextText consumes the element up to its end tag, so the department's end tag
                    // never reaches the END_TAG branch.
                    iq.addDeparts(parseText(parser.nextText()));
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("getFullDepartment")) {
                    break;
                }
            }
            eventType = parser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        return iq;
    }

    private UserInvitedCancelIQ processCancelInvite(XmlPullParser parser,
                                                    String endTag) throws IOException, XmlPullParserException {
        // Starts as an ok response, so a cancelInvite whose children include no known error
        // element still yields ok.
        UserInvitedCancelIQ iq = UserInvitedCancelIQ.createOkResponse();
        while (true) {
            // Asked while the parser is still on the cancelInvite start tag. For <cancelInvite/>
            // the result is ok and the parser does not move.
            if (parser.isEmptyElementTag()) {
                iq = UserInvitedCancelIQ.createOkResponse();
                break;
            } else {
                int count = parser.next();

                while (true) {
                    if (count == XmlPullParser.START_TAG) {
                        // Each recognised error child replaces the response, so if both appear,
                        // the later one decides.
                        if (parser.getName().equals("not-allowed")) {
                            iq = UserInvitedCancelIQ
                                    .createErrorResponse("not-allowed");
                        } else if (parser.getName().equals("item-not-found")) {
                            iq = UserInvitedCancelIQ
                                    .createErrorResponse("item-not-found");
                        }

                    } else if (count == XmlPullParser.END_TAG) {
                        if (parser.getName().equals(endTag)) {
                            break;
                        }

                    }

                    count = parser.next();
                    if (count == XmlPullParser.END_DOCUMENT) {
                        break;
                    }
                }

            }

            // The outer loop body runs exactly once; this break ends it whichever branch was
            // taken.
            break;
        }

        return iq;
    }

    /**
     * Builds a LoadOrgIQ from the type attribute and the text of every <url> child, reading until
     * </loadOrg>.
     */
    private LoadOrgIQ processLoadOrgIQ(XmlPullParser parser, String type)
            throws IOException, XmlPullParserException {
        LoadOrgIQ iq = new LoadOrgIQ(type);
        int count = parser.next();

        while (true) {
            if (count == XmlPullParser.START_TAG) {
                if (parser.getName().equals("url")) {
                    // Reads the URL with next() rather than nextText(). For an empty <url/> the
                    // next event is END_TAG, so no URL is added.
                    count = parser.next();
                    if (count == XmlPullParser.TEXT) {
                        String url = parseText(parser.getText());
                        iq.addDownloadUrl(url);
                    }
                }
            } else if (count == XmlPullParser.END_TAG) {
                if (parser.getName().equals("loadOrg")) {
                    break;
                }
            }
            count = parser.next();

            if (count == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        return iq;
    }

    /**
     * Works like processGetChangedVcards without count and url, and users are not recorded. It
     * stops at </getVCard>.
     */
    private GetVcardIQ processGetVcardIQ(XmlPullParser parser, boolean hasMeta)
            throws IOException, XmlPullParserException {
        GetVcardIQ iq = new GetVcardIQ();
        iq.setWithMeta(hasMeta);
        Vcard vcard = null;

        // Carries the latest <user> attributes into the following <vCard>, with the same defaults
        // and the same ordering rule as processGetChangedVcards.
        String jid = "";
        String version = "0";
        String mainVersion = "0";
        int count;
        while (true) {
            count = parser.next();

            if (count == XmlPullParser.START_TAG) {

                if (parser.getName().equals("user")) {
                    jid = parser.getAttributeValue("", "jid");
                    version = parser.getAttributeValue("", "version");
                    mainVersion = parser.getAttributeValue("", "mainVersion");
                } else if (parser.getName().equals("vCard")) {
                    vcard = new Vcard(jid);
                    vcard.setVersion(version);
                    vcard.setMainVersion(mainVersion);
                    processVcard(parser, vcard);
                    iq.addVcard(vcard);
                }
            }

            else if (count == XmlPullParser.END_TAG) {
                if (parser.getName().equals("getVCard")) {
                    break;
                }

            }

            if (count == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }

        return iq;
    }

    /**
     * Maps null to "" and returns any other text unchanged, so the setters never receive null from
     * nextText results.
     */
    private String parseText(String text) {
        if (null == text) {
            text = "";
        }
        return text;
    }

    /**
     * Called on a <vCard> start tag and reads until </vCard>. Names are matched at any depth, so a
     * nested element with a known name is also taken as a vCard field.
     */
    private void processVcard(XmlPullParser parser, Vcard vcard)
            throws IOException, XmlPullParserException {
        int count = parser.next();

        while (true) {
            if (count == XmlPullParser.START_TAG) {
                if (parser.getName().equals("publicAccountJID")) {
                    // processMeta must run before nextText: it reads the name and attributes of
                    // the current start tag, and nextText moves the parser to the end tag, where
                    // those attributes are gone.
                    vcard.addMeta(parser.getName(), processMeta(parser, ""));
                    vcard.setPublicAccountJid(parseText(parser.nextText()));

                } else if (parser.getName().equals("name")) {
                    vcard.addMeta(parser.getName(), processMeta(parser, ""));
                    vcard.setNickName(parseText(parser.nextText()));

                } else if (parser.getName().equals("englishName")) {
                    vcard.addMeta(parser.getName(), processMeta(parser, ""));
                    vcard.setEngName(parseText(parser.nextText()));

                } else if (parser.getName().equals("avatar")) {
                    vcard.addMeta(parser.getName(), processMeta(parser, ""));
                    vcard.setAvatarUrl(parseText(parser.nextText()));

                } else if (parser.getName().equals("gender")) {
                    vcard.addMeta(parser.getName(), processMeta(parser, ""));
                    // parseText is not needed here because TextUtils.isEmpty treats null as empty.
                    String gender = parser.nextText();

                    // anything other than "1" or "2" counts as unknown ("0")
                    if (TextUtils.isEmpty(gender)) {
                        gender = "0";
                    } else if (gender.equals("1")
                            || gender.equals("2")) {
                    } else {
                        gender = "0";
                    }

                    vcard.setSex(gender);
                } else if (parser.getName().equals("signature")) {
                    vcard.addMeta(parser.getName(), processMeta(parser, ""));
                    vcard.setSignatrue(parseText(parser.nextText()));

                } else if (parser.getName().equals("full_py")) {
                    vcard.addMeta(parser.getName(), processMeta(parser, ""));
                    vcard.setPinyin(parseText(parser.nextText()));

                } else if (parser.getName().equals("short_py")) {
                    vcard.addMeta(parser.getName(), processMeta(parser, ""));
                    vcard.setShortPinyin(parseText(parser.nextText()));

                } else if (parser.getName().equals("status")) {
                    // Status gets no meta. An empty or missing value becomes "normal".
                    String status = parser.nextText();
                    if (TextUtils.isEmpty(status)) {
                        status = "normal";
                    }

                    vcard.setStatus(status);
                } else if (parser.getName().equals("clientEnabled")) {
                    // Empty or missing text leaves the client enabled. Otherwise Boolean.valueOf
                    // gives true only for "true" ignoring case, so "1" or "yes" disables it.
                    String tenableEnable = parser.nextText();
                    if (TextUtils.isEmpty(tenableEnable)) {
                        vcard.setClientEnabled(true);
                    } else {
                        boolean enable = true;
                        try {
                            enable = Boolean.valueOf(tenableEnable);
                        } catch (Exception e) {

                        }
                        vcard.setClientEnabled(enable);
                    }
                } else if (parser.getName().equals("sipAccount")) {
                    vcard.addMeta(parser.getName(), processMeta(parser, ""));
                    vcard.setSipAccount(new VcardItem(
                            parseText(parser.nextText()), 1));

                } else if (parser.getName().equals("mobile")) {
                    vcard.addMeta(parser.getName(), processMeta(parser, ""));
                    vcard.setWorkCell(new VcardItem(
                            parseText(parser.nextText()), 2));

                } else if (parser.getName().equals("email")) {
                    vcard.addMeta(parser.getName(), processMeta(parser, ""));
                    vcard.setCompanyEmail(parseText(parser.nextText()));

                } else if (parser.getName().equals("tenement")) {
                    // The id attribute is read before processTenementInfo moves on, and that
                    // method consumes everything up to </tenement>.
                    String tenementId = parser.getAttributeValue("", "id");
                    TenementInfo tenementInfo = new TenementInfo(tenementId);
                    processTenementInfo(parser, tenementInfo);
                    vcard.addTenement(tenementInfo);

                }
            } else if (count == XmlPullParser.END_TAG) {
                if (parser.getName().equals("vCard")) {
                    break;
                }
            }

            count = parser.next();
            if (count == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
    }

    /**
     * Fills a TenementInfo from the children of a <tenement> inside a vCard, reading until
     * </tenement>.
     */
    private void processTenementInfo(XmlPullParser parser, TenementInfo info)
            throws IOException, XmlPullParserException {
        int count = -1;
        // The tenement id is attached to each meta built here, so per-tenement metas carry the
        // tenement they belong to.
        String tid = info.getTid();

        Meta meta = null;
        count = parser.next();

        while (true) {
            if (count == XmlPullParser.START_TAG) {
                if (parser.getName().equals("org")) {
                    // The company name is stored without a meta, as are memberStatus and icon
                    // below.
                    info.setCompanyName(parseText(parser.nextText()));

                } else if (parser.getName().equals("orgunit")) {
                    meta = processMeta(parser, tid);
                    info.setDepartment(parseText(parser.nextText()), meta);

                } else if (parser.getName().equals("position")) {
                    meta = processMeta(parser, tid);
                    info.setPosition(parseText(parser.nextText()), meta);

                }

                else if (parser.getName().equals("telephone")) {
                    meta = processMeta(parser, tid);
                    info.setTelePhone(parseText(parser.nextText()), meta);

                }

                else if (parser.getName().equals("workEmail")) {
                    meta = processMeta(parser, tid);
                    info.setWorkEmail(parseText(parser.nextText()), meta);

                }

                else if (parser.getName()
                        .equals("extTelephone")) {
                    meta = processMeta(parser, tid);
                    info.setExtPhone(parseText(parser.nextText()), meta);
                }

                else if (parser.getName().equals("jobNumber")) {
                    meta = processMeta(parser, tid);
                    info.setJobNumber(parseText(parser.nextText()), meta);

                }

                else if (parser.getName().equals("memberStatus")) {
                    info.setStatus(parseText(parser.nextText()));
                } else if (parser.getName().equals("icon")) {
                    info.setIcon(parseText(parser.nextText()));
                }

                else if (parser.getName().equals("ext")) {

                    // every child of <ext> is a custom attribute
                    count = parser.next();
                    while (true) {
                        if (count == XmlPullParser.START_TAG) {
                            // Example: <ext><level a="x">3</level></ext> gives an ExtAttr named
                            // "level" with value "3" and a meta holding a=x and the tenement id.
                            ExtAttr attr = new ExtAttr(parser.getName());
                            meta = processMeta(parser, tid);
                            attr.setValue(parseText(parser.nextText()));
                            attr.setMeta(meta);
                            info.addExtAttr(attr);
                        } else if (count == XmlPullParser.END_TAG) {
                            // The inner loop ends at </ext>, and the outer loop's next() then
                            // moves past it.
                            if (parser.getName().equals("ext")) {
                                break;
                            }

                        }
                        count = parser.next();
                        if (count == XmlPullParser.END_DOCUMENT) {
                            break;
                        }
                    }
                }
            }

            else if (count == XmlPullParser.END_TAG) {
                if (parser.getName().equals("tenement")) {
                    break;
                }
            }
            count = parser.next();
            if (count == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }

        // sort is called once, after all fields and ext attributes have been collected.
        info.sort();
    }

    /**
     * Does not move the parser, so it must be called while the parser is on a start tag. The Meta
     * is named after that element.
     */
    private Meta processMeta(XmlPullParser parser, String tid) {

        Meta meta = new Meta(parser.getName());

        // An empty or null tid leaves the tid unset, which is the case for vCard-level fields that
        // pass "".
        if (!TextUtils.isEmpty(tid)) {
            meta.setTid(tid);
        }
        String name = null;
        String value = null;

        // Every attribute of the current start tag is copied in index order as a name/value pair.
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            name = parser.getAttributeName(i);
            value = parser.getAttributeValue(i);

            meta.addAttr(name, value);
        }

        return meta;
    }

    /**
     * Builds one Meta per <item>, with the props of that item as attributes, until
     * </getVCardMetas>.
     */
    private GetVcardMetasIQ processGetVcardMetas(XmlPullParser parser)
            throws IOException, XmlPullParserException {
        GetVcardMetasIQ iq = new GetVcardMetasIQ();
        Meta meta = null;
        String tid = "";
        String key = "";

        int count = parser.next();

        while (true) {

            if (count == XmlPullParser.START_TAG) {

                if (parser.getName().equals("item")) {

                    // The Meta is named by the item's id attribute rather than by the element
                    // name, unlike processMeta.
                    meta = new Meta(parser.getAttributeValue("", "id"));
                    tid = parser.getAttributeValue("", "tenementId");
                    if (!TextUtils.isEmpty(tid)) {
                        meta.setTid(tid);
                    }

                    count = parser.next();
                    while (true) {
                        if (count == XmlPullParser.START_TAG) {
                            if (parser.getName().equals("prop")) {
                                key = parser.getAttributeValue("", "name");
                                // The value is the raw nextText result, keyed by the prop's name
                                // attribute; no parseText is applied here.
                                meta.addAttr(key, parser.nextText());
                            }
                        } else if (count == XmlPullParser.END_TAG) {
                            if (parser.getName().equals("item")) {
                                break;
                            }
                        }

                        count = parser.next();
                        if (count == XmlPullParser.END_DOCUMENT) {
                            break;
                        }
                    }

                    // The meta is added only after its </item> has been reached, so all of its
                    // props are already present.
                    iq.addMeta(meta);
                }

            } else if (count == XmlPullParser.END_TAG) {
                if (parser.getName().equals("getVCardMetas")) {
                    break;
                }
            }

            count = parser.next();

            if (count == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }

        return iq;
    }

    /**
     * Same item and prop handling as processGetVcardMetas, ending at </getVCardMetasByTenement>.
     */
    private GetVcardMetasByTenementIQ processGetVcardMetasByTenement(
            XmlPullParser parser) throws IOException, XmlPullParserException {
        GetVcardMetasByTenementIQ iq = new GetVcardMetasByTenementIQ();
        Meta meta = null;
        String key = "";

        int count = parser.next();

        while (true) {

            if (count == XmlPullParser.START_TAG) {

                if (parser.getName().equals("item")) {
                    meta = new Meta(parser.getAttributeValue("", "id"));
                    // Unlike processGetVcardMetas, the tid is set even when tenementId is missing
                    // or empty.
                    meta.setTid(parser.getAttributeValue("", "tenementId"));

                    count = parser.next();
                    while (true) {
                        if (count == XmlPullParser.START_TAG) {
                            if (parser.getName().equals("prop")) {
                                key = parser.getAttributeValue("", "name");
                                meta.addAttr(key, parser.nextText());
                            }
                        } else if (count == XmlPullParser.END_TAG) {
                            if (parser.getName().equals("item")) {
                                break;
                            }
                        }

                        count = parser.next();
                        if (count == XmlPullParser.END_DOCUMENT) {
                            break;
                        }
                    }

                    iq.addMeta(meta);
                }

            } else if (count == XmlPullParser.END_TAG) {
                if (parser.getName().equals("getVCardMetasByTenement")) {
                    break;
                }
            }

            count = parser.next();

            if (count == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }

        return iq;
    }

    /**
     * Collects every <tenement> child into the result until the closing tag named by endTag.
     */
    private TenementGetIQ processTenementGet(XmlPullParser parser, String endTag)
            throws IOException, XmlPullParserException {
        TenementGetIQ iq = new TenementGetIQ();
        Tenement tenement = null;

        int eventType = parser.next();
        while (true) {

            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("tenement")) {

                    tenement = new Tenement(parser.getAttributeValue(null,
                            "id"));
                    tenement.setRVersion(parser.getAttributeValue("", "version"));
                    processTenement(parser, tenement);

                    // the main corporation is kept at the head of the list
                    if (tenement.isMainCorp()) {
                        // Example: tenements A, B(main) and C give [B, A, C]. If several are main,
                        // the last one read ends up first.
                        iq.addTenement(0, tenement);
                    } else {
                        iq.addTenement(tenement);
                    }

                }

            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals(endTag)) {
                    break;
                }

            }
            eventType = parser.next();

            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }

        return iq;
    }

    /**
     * Parses <tenement> children until endTag. Each one replaces the previous, so the last one
     * wins, and the tenement stays unset if none appears.
     */
    private TenementCreateIQ processTenementCreate(XmlPullParser parser,
                                                   String endTag) throws IOException, XmlPullParserException {
        TenementCreateIQ iq = new TenementCreateIQ();
        Tenement tenement = null;

        int eventType = parser.next();
        while (true) {

            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("tenement")) {
                    tenement = new Tenement(parser.getAttributeValue(null,
                            "id"));
                    tenement.setRVersion(parser.getAttributeValue("", "version"));
                    processTenement(parser, tenement);

                    iq.setTenement(tenement);

                }

            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals(endTag)) {
                    break;
                }

            }
            eventType = parser.next();

            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }

        return iq;
    }

    private UserInviteIQ processInviteUser(XmlPullParser parser, String endTag)
            throws IOException, XmlPullParserException {

        // Users are collected in document order, one per <user> start tag, from its jid attribute.
        List<User> userList = new LinkedList<User>();
        int eventType = parser.next();

        while (true) {

            if (eventType == XmlPullParser.START_TAG) {

                if (parser.getName().equals("user")) {
                    userList.add(User.create(parser.getAttributeValue(null,
                            "jid")));
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals(endTag)) {
                    break;
                }

            }
            eventType = parser.next();

            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }

        // The response is built only after the closing tag, so it holds every listed user.
        return UserInviteIQ.createResponse(userList);
    }

    /**
     * Called on a <tenement> start tag and reads until the first </tenement>.
     */
    private void processTenement(XmlPullParser parser, Tenement tenement)
            throws IOException, XmlPullParserException {
        int count = parser.next();

        while (true) {

            if (count == XmlPullParser.START_TAG) {
                if (parser.getName().equals("sipCode")) {
                    tenement.setSipCode(parseText(parser.nextText()));

                } else if (parser.getName().equals("name")) {
                    tenement.setName(parseText(parser.nextText()));

                } else if (parser.getName().equals("shortName")) {
                    tenement.setShortName(parseText(parser.nextText()));

                } else if (parser.getName().equals("isVoiceGatawayEnabled")) {
                    // Boolean.valueOf gives true only for "true" ignoring case, so empty text
                    // gives false. showTopDepartment, fetchChild and mainCorp are read the same
                    // way.
                    tenement.setVoiceGatewayEnable(Boolean.valueOf(parseText(parser.nextText())));

                }

                else if (parser.getName().equals("creationDate")) {
                    tenement.setCreationDate(parseText(parser.nextText()));

                }

                else if (parser.getName().equals("userCount")) {
                    int userCount = 0;
                    try {
                        // Empty or non-numeric text throws NumberFormatException and leaves the
                        // count at 0.
                        userCount = Integer.parseInt(parseText(parser.nextText()));
                    } catch (NumberFormatException e) {

                    }

                    tenement.setUserCount(userCount);
                } else if (parser.getName().equals("status")) {
                    String status = parser.nextText();
                    if (TextUtils.isEmpty(status)) {
                        // An empty or missing status becomes "active".
                        status = "active";
                    }

                    tenement.setStatus(status);
                }

                else if (parser.getName().equals("icon")) {
                    tenement.setIcon(parseText(parser.nextText()));

                } else if (parser.getName().equals("showTopDepartment")) {
                    tenement.setShowTopDepart(Boolean.valueOf(parseText(parser.nextText())));
                } else if (parser.getName().equals("fetchChild")) {
                    tenement.setFetchChild(Boolean.valueOf(parseText(parser.nextText())));
                } else if (parser.getName()
                        .equals("mainCorp")) {
                    tenement.setMainCorp(Boolean.valueOf(parseText(parser.nextText())));
                }

                else if (parser.getName().equals("superAdmin")) {
                    // The super admin comes from the jid attribute, not from element text. A
                    // missing attribute becomes "".
                    String admin = parser.getAttributeValue("", "jid");
                    if (TextUtils.isEmpty(admin)) {
                        admin = "";
                    }

                    tenement.setSuperAdmin(admin);

                } else if (parser.getName().equals("admin")) {
                    String admin = parser.getAttributeValue("", "jid");
                    if (TextUtils.isEmpty(admin)) {
                        admin = "";
                    }

                    // Each <admin> element adds one entry, read from its jid attribute in the same
                    // way.
                    tenement.addAdmin(admin);
                } else if (parser.getName().equals("departments")) {
                    // processDepartments consumes up to </departments>, so department elements
                    // never reach this loop.
                    processDepartments(parser, tenement);
                }

            } else if (count == XmlPullParser.END_TAG) {
                if (parser.getName().equals("tenement")) {

                    break;
                }
            }
            count = parser.next();

            if (count == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
    }

    /**
     * Adds one Department per <department> element, built from its attributes, until
     * </departments>.
     */
    private void processDepartments(XmlPullParser parser, Tenement tenement)
            throws IOException, XmlPullParserException {
        int count = parser.next();

        while (true) {

            if (count == XmlPullParser.START_TAG) {
                if (parser.getName().equals("department")) {
                    String id = parser.getAttributeValue("", "id");
                    String pId = parser.getAttributeValue("", "parentId");
                    String name = parser.getAttributeValue("", "name");
                    String version = parser.getAttributeValue("", "version");
                    int memberCount = 0;
                    try {
                        // Integer.parseInt throws NumberFormatException for null as well as for
                        // bad text. So a missing or malformed memberCount (or order, below) stays
                        // 0, for example memberCount="x" gives 0.
                        memberCount = Integer.parseInt(parser
                                .getAttributeValue("", "memberCount"));
                    } catch (NumberFormatException e) {

                    }

                    int order = 0;
                    try {
                        order = Integer.parseInt(parser.getAttributeValue("",
                                "order"));
                    } catch (NumberFormatException e) {

                    }

                    // Each department is tagged with the tenement's id, which was set when the
                    // Tenement was constructed.
                    Department department = new Department(tenement.getTid(),
                            id, pId, name, version, memberCount, order);
                    tenement.addDepartment(department);
                }
            } else if (count == XmlPullParser.END_TAG) {
                if (parser.getName().equals("departments")) {
                    break;
                }
            }
            count = parser.next();

            if (count == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
    }

    /**
     * Reads the have attribute of <user> elements until </checkPrivilege>.
     */
    private CheckPrivilegeIQ processCheckPrivilegeIQ(XmlPullParser parser)
            throws IOException, XmlPullParserException {
        CheckPrivilegeIQ iq = new CheckPrivilegeIQ();

        int count = parser.next();
        while (true) {
            if (count == XmlPullParser.START_TAG) {
                if (parser.getName().equals("user")) {
                    try {
                        // Boolean.valueOf(null) is false, so a missing have attribute means no
                        // privilege. Each user overwrites the result, so the last one decides.
                        iq.setResult(Boolean.valueOf(parser.getAttributeValue(
                                "", "have")));
                    } catch (Exception e) {
                        iq.setResult(false);
                        e.printStackTrace();
                    }
                }
            } else if (count == XmlPullParser.END_TAG) {
                if (parser.getName().equals("checkPrivilege")) {
                    break;
                }
            }
            count = parser.next();
            if (count == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }

        return iq;
    }
}
