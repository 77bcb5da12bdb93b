/*
 * Requests mainVCard data with no tenement list and no map, passing true as the last LoadOrgIQ
 * argument.
 */
package com.syvitec.sdk.smack.ext.organization.packet;

public class GetAllFriendsMainVcardIQ extends LoadOrgIQ {

    public GetAllFriendsMainVcardIQ() {
        super("mainVCard", null, null, true);
    }
}
