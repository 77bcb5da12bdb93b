/*
 * Get-type tenement query: with no tid it sends getTenements, otherwise getTenement with that id,
 * and both carry the includeDeps flag. Tenements from a reply are collected through the
 * addTenement overloads and read with getTenements.
 */
package com.syvitec.sdk.smack.ext.organization.packet;

import android.text.TextUtils;

import com.syvitec.sdk.contact.data.Tenement;

import java.util.ArrayList;

public class TenementGetIQ extends OrgIQ {

    private String tid;

    private boolean includeDeps = false;

    /**
     * getTenements hands out this same list object, so callers see later additions.
     */
    private ArrayList<Tenement> tenements = new ArrayList<>();

    public TenementGetIQ() {
        setType(Type.get);
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public boolean isIncludeDeps() {
        return includeDeps;
    }

    public void setIncludeDeps(boolean includeDeps) {
        this.includeDeps = includeDeps;
    }

    public ArrayList<Tenement> getTenements() {
        return tenements;
    }

    public void addTenement(Tenement info){
        if(tenements == null){
            tenements = new ArrayList<>();
        }
        tenements.add(info);
    }

    public void addTenement(int position, Tenement info){
        if(tenements == null){
            tenements = new ArrayList<>();
        }
        tenements.add(0, info);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
            IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        // A null or empty tid selects the plural query; for example tid "t1" with includeDeps true
        // gives <getTenement id="t1" includeDeps="true"></getTenement>.
        if (TextUtils.isEmpty(tid)) {
            xml.halfOpenElement("getTenements");
            xml.attribute("includeDeps", String.valueOf(includeDeps));
            xml.rightAngleBracket();
            xml.closeElement("getTenements");
        } else {
            xml.halfOpenElement("getTenement");
            xml.attribute("id", String.valueOf(tid));
            xml.attribute("includeDeps", String.valueOf(includeDeps));
            xml.rightAngleBracket();
            xml.closeElement("getTenement");
        }
        return xml;
    }

}
