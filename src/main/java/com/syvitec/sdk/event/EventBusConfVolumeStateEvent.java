/*
 * Carries a map of volume-control packages keyed by integer type, with a lookup for a single type.
 */
package com.syvitec.sdk.event;

import com.syvitec.sdk.conf.VolumeCtrlPkg;
import com.syvitec.utils.CollectionUtils;

import java.util.Map;

/**
 * @TODO : 会议中音量控制
 */
public class EventBusConfVolumeStateEvent {
    private Map<Integer, VolumeCtrlPkg> mVolumeCtrlPkgMap;

    public EventBusConfVolumeStateEvent(Map<Integer, VolumeCtrlPkg> mVolumeCtrlPkgMap) {
        this.mVolumeCtrlPkgMap = mVolumeCtrlPkgMap;
    }

    public void setVolumeCtrlPkgMap(Map<Integer, VolumeCtrlPkg> mVolumeCtrlPkgMap) {
        this.mVolumeCtrlPkgMap = mVolumeCtrlPkgMap;
    }

    public Map<Integer, VolumeCtrlPkg> getVolumeCtrlPkgMap() {
        return mVolumeCtrlPkgMap;
    }

    public VolumeCtrlPkg getVolumeCtrlPkg(int type) {
        // Returns null when CollectionUtils.isEmpty reports the map empty. Otherwise the int is
        // boxed to an Integer key, and an absent key also yields null.
        return CollectionUtils.isEmpty(mVolumeCtrlPkgMap) ? null : mVolumeCtrlPkgMap.get(type);
    }
}
