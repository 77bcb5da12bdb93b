/*
 * GET IQ that fetches vCards for users named either by JID or by key, each with the version the
 * client already has. addJid and addKey fill two maps, which the builder turns into user elements
 * inside getVCard, JIDs first and then keys. setWithMeta becomes an attribute of getVCard, and the
 * returned cards are collected through addVcard and read through getVcardList.
 */
package com.syvitec.sdk.smack.ext.organization.packet;

import android.text.TextUtils;

import com.syvitec.sdk.contact.vcard.Vcard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GetVcardIQ extends OrgIQ {

    /**
     * Defaults to false, so Meta is not requested unless setWithMeta(true) is called.
     */
    private boolean mWithMeta;
    private List<Vcard> mVcardList = new ArrayList<>();

    /**
     * Keyed by JID, so adding the same JID twice keeps only the last version. Being a HashMap, it
     * also leaves the order of the written user elements unspecified.
     */
    private HashMap<String, String> jidMap = new HashMap<>();
    private HashMap<String, String> keyMap = new HashMap<>();

    public GetVcardIQ(){
        setType(Type.get);
    }

    /**
     * 是否同时拉取 Meta 信息
     * @param withMeta true 拉取 false 不拉取
     */
    public void setWithMeta(boolean withMeta){
        mWithMeta = withMeta;
    }

    public void setVcardList(List<Vcard> vcardList) {
        mVcardList = vcardList;
    }

    public List<Vcard> getVcardList() {
        return mVcardList;
    }

    public void addVcard(Vcard vcard) {
        mVcardList.add(vcard);
    }

    public void addJid(String jid, String version){
        jidMap.put(jid, version);
    }

    public void addKey(String key, String version){
        keyMap.put(key, version);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder buf) {
        buf.rightAngleBracket();
        buf.halfOpenElement("getVCard");
        buf.attribute("withMeta", String.valueOf(mWithMeta));
        buf.rightAngleBracket();

        if(!jidMap.isEmpty()){
            for(String jid : jidMap.keySet()){
                String version = jidMap.get(jid);
                // A null or empty version is sent as 0, e.g. addJid("u1", null) becomes <user
                // jid="u1" localVersion="0"></user>.
                if(TextUtils.isEmpty(version)){
                    version = "0";
                }

                buf.halfOpenElement("user");
                buf.attribute("jid", jid);
                buf.attribute("localVersion", version);
                buf.rightAngleBracket();
                buf.closeElement("user");
            }
        }

        // Key entries use the same user element but carry a key attribute in place of jid.
        if(!keyMap.isEmpty()){
            for(String key : keyMap.keySet()){
                String version = keyMap.get(key);
                if(TextUtils.isEmpty(version)){
                    version = "0";
                }

                buf.halfOpenElement("user");
                buf.attribute("key", key);
                buf.attribute("localVersion", version);
                buf.rightAngleBracket();
                buf.closeElement("user");
            }
        }
        buf.closeElement("getVCard");
        return buf;
    }
}
