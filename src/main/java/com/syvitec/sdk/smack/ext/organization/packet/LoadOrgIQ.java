/*
 * Builds an organization-loading request, and the type string given to the constructor picks which
 * loadOrg body getIQChildElementBuilder writes. "departments" lists tenement ids, and
 * "departmentWithMember" lists tenement ids plus department id/version pairs. "mainVCard" lists
 * department versions or, when there are none, a friends element if the flag is set. Download URLs
 * gathered from a reply are kept apart, added through addDownloadUrl and read with
 * getDownloadUrls.
 */
package com.syvitec.sdk.smack.ext.organization.packet;

import android.text.TextUtils;

import com.syvitec.sdk.utils.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class LoadOrgIQ extends OrgIQ{
    private static final String TAG = LoadOrgIQ.class.getSimpleName();

    private final boolean isFriends;

    private final String mType;
    private final List<String> mTids;
    private final Map<String, String> mGidMap;

    private List<String> mDownloadUrls = new ArrayList<>();
    /**
     * This form has no tenement ids, an empty department map and no friends flag.
     * "departmentWithMember" and "mainVCard" therefore produce an empty loadOrg element, and
     * "departments" falls to the logging branch because mTids is null.
     */
    public LoadOrgIQ(String type) {
        mType = type;
        mTids = null;
        mGidMap = Collections.emptyMap();
        isFriends = false;
    }

    public LoadOrgIQ(String type, List<String> tids, Map<String, String> gidMap, boolean isFriends) {
        setType(Type.get);
        mType = type;
        mTids = tids;
        mGidMap = gidMap;
        this.isFriends = isFriends;
    }

    public String getXmppType(){
        return this.mType;
    }

    public void addDownloadUrl(String downloadUrl){
        mDownloadUrls.add(downloadUrl);
    }

    public List<String> getDownloadUrls(){
        return mDownloadUrls;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
            IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();

        // Only non-result packets get a loadOrg body; a result-typed instance writes nothing after
        // closing the extension's start tag.
        if(!getType().equals(Type.result)) {
            // "departments" needs tenement ids; with mTids null this type skips every branch below
            // and only logs.
            if (mType.equals("departments") && (mTids != null)) {
                xml.halfOpenElement("loadOrg");
                xml.attribute("type", mType);
                xml.rightAngleBracket();
                for (String tid : mTids) {
                    xml.halfOpenElement("tenement");
                    xml.attribute("id", tid);
                    xml.rightAngleBracket();
                    xml.closeElement("tenement");
                }
                xml.closeElement("loadOrg");
            } else if (mType.equals("departmentWithMember")) {
                xml.halfOpenElement("loadOrg");
                xml.attribute("type", mType);
                xml.rightAngleBracket();
                if (mTids != null) {
                    for (String tid : mTids) {
                        xml.halfOpenElement("tenement");
                        xml.attribute("id", tid);
                        xml.rightAngleBracket();
                        xml.closeElement("tenement");
                    }
                }
                if (mGidMap != null && !mGidMap.isEmpty()) {
                    // Each map entry becomes one department element, in the map's key order; for
                    // example {"g1"→"3"} gives <department id="g1" version="3"></department>.
                    for (String gid : mGidMap.keySet()) {
                        String version = mGidMap.get(gid);
                        xml.halfOpenElement("department");
                        xml.attribute("id", gid);
                        xml.attribute("version", version);
                        xml.rightAngleBracket();
                        xml.closeElement("department");
                    }
                }
                xml.closeElement("loadOrg");
            } else if (mType.equals("mainVCard")) {
                xml.halfOpenElement("loadOrg");
                xml.attribute("type", mType);
                xml.rightAngleBracket();
                if (mGidMap != null && !mGidMap.isEmpty()) {
                    for (String gid : mGidMap.keySet()) {
                        String version = mGidMap.get(gid);
                        xml.halfOpenElement("department");
                        xml.attribute("id", gid);
                        // Unlike the departmentWithMember branch, a null or empty version is sent
                        // as "0", so {"g1"→""} gives version="0".
                        if (TextUtils.isEmpty(version)) {
                            xml.attribute("version", "0");
                        } else {
                            xml.attribute("version", version);
                        }
                        xml.rightAngleBracket();
                        xml.closeElement("department");
                    }
                } else if(isFriends) {
                    xml.emptyElement("friends");
                }
                xml.closeElement("loadOrg");
            } else  {
                Logger.e(TAG, "LoadOrgRequest{" +
                        "mType='" + mType + '\'' +
                        ", mTids=" + mTids +
                        ", mGidMap=" + mGidMap +
                        ", isFriends=" + isFriends +
                        '}');
            }
        }
        return xml;
    }
}
