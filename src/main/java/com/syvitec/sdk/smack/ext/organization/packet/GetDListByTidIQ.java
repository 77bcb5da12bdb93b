/*
 * Requests departments for a list of tenement IDs, with no map and false as the last argument.
 */
package com.syvitec.sdk.smack.ext.organization.packet;

import java.util.List;

public class GetDListByTidIQ extends LoadOrgIQ {

    public GetDListByTidIQ(List<String> tidList) {
        super("departments", tidList, null, false);
    }
}
