/*
 * Requests departmentWithMember for the given tenement IDs and map, passing false as the last
 * LoadOrgIQ argument.
 */
package com.syvitec.sdk.smack.ext.organization.packet;

import java.util.List;
import java.util.Map;

public class GetDCMapIQ extends LoadOrgIQ {

    public GetDCMapIQ(List<String> tidList, Map<String, String> map) {
        super("departmentWithMember", tidList, map, false);
    }
}
