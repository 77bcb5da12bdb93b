/*
 * GET IQ that asks, page by page, for vCards changed in a time window and then collects the reply.
 * Request fields have defaults (type mainVersion, scope all, resultType normal, both flags true,
 * startIndex 0, maxNumber 30), and setters change them before sending. getIQChildElementBuilder
 * writes them into a getVCards element. The reply's count, user map, vCard list and download URLs
 * are filled through setCount, addUser, addVcard and addUrl and read through the getters.
 */
package com.syvitec.sdk.smack.ext.organization.packet;

import android.text.TextUtils;

import com.syvitec.sdk.contact.vcard.Vcard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetChangedVCardsIQ extends OrgIQ{

    private String  type = "mainVersion";
    private String scope = "all";
    /**
     * Empty by default, which makes the builder leave out the tenementId element. endTime gets the
     * same check, whereas startTime is always written, even when empty.
     */
    private String tenementId = "";
    private String startTime = "";
    private String endTime = "";
    private String resultType = "normal";

    private boolean includeVCard = true;
    private boolean withMeta = true;
    /**
     * With the defaults, a request asks for up to 30 items starting at index 0.
     */
    private int startIndex = 0;
    private int maxNumber = 30;

    private int count = 0;
    private Map<String, String> mUserMap = new HashMap<String, String>();
    private List<Vcard> mVcardList = new ArrayList<Vcard>();
    private List<String> mDownloadUrls = new ArrayList<String>();

    public GetChangedVCardsIQ() {
        setType(Type.get);
    }


    public void setVersionType(String type){
        this.type = type;
    }

    public void setScope(String scope){
        this.scope = scope;
    }

    public String getTenementId() {
        return tenementId;
    }

    public void setTenementId(String tenementId) {
        this.tenementId = tenementId;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getResultType() {
        return resultType;
    }

    public void setResultType(String resultType) {
        this.resultType = resultType;
    }

    public void setIncludeVCard(boolean includeVCard){
        this.includeVCard = includeVCard;
    }

    public void setWithMeta(boolean withMeta){
        this.withMeta = withMeta;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public int getMaxNumber() {
        return maxNumber;
    }

    public void setMaxNumber(int maxNumber) {
        this.maxNumber = maxNumber;
    }


    public int getCount(){
        return count;
    }

    public void setCount(int count){
        this.count = count;
    }

    /**
     * Replaces the list instance, so later addVcard calls append to the list passed in; passing
     * null makes addVcard throw.
     */
    public void setVcardList(List<Vcard> vcardList) {
        mVcardList = vcardList;
    }

    public List<Vcard> getVcardList() {
        return mVcardList;
    }

    public void addVcard(Vcard vcard) {
        mVcardList.add(vcard);
    }

    /**
     * Puts into a HashMap, so a repeated key keeps only its last value.
     */
    public void addUser(String key, String value){
        mUserMap.put(key, value);
    }

    public Map<String, String> getUserMap(){
        return mUserMap;
    }

    public List<String> getDownloadUrls(){
        return mDownloadUrls;
    }

    public void addUrl(String url){
        mDownloadUrls.add(url);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder buf) {
        buf.rightAngleBracket();
        // Half-open so that type and resultType can be added as attributes before the next
        // rightAngleBracket closes the tag.
        buf.halfOpenElement("getVCards");
        buf.attribute("type", type);
        buf.attribute("resultType", resultType);
        buf.rightAngleBracket();
        buf.element("scope", scope);
        if(!TextUtils.isEmpty(tenementId)){
            buf.element("tenementId", tenementId);
        }
        buf.element("startTime", startTime);
        if(!TextUtils.isEmpty(endTime)){
            buf.element("endTime", endTime);
        }
        // Booleans and ints are written in their string forms, e.g. true and 30 with the defaults.
        buf.element("includeVCard", String.valueOf(includeVCard));
        buf.element("withMeta", String.valueOf(withMeta));
        buf.element("startIndex", String.valueOf(startIndex));
        buf.element("maxNumber", String.valueOf(maxNumber));
        buf.closeElement("getVCards");
        return buf;
    }
}
