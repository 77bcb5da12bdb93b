package com.syvitec.sdk.smack.ext.organization.packet;

import java.util.Map;

/**
 * Loads main vCards for the entries in the map, with no tenement list.
 */
public class GetMainVcardByGidIQ extends LoadOrgIQ {

    public GetMainVcardByGidIQ(Map<String, String> map) {
        super("mainVCard", null, map, false);
    }
}
