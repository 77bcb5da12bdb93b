/*
 * Event extension that collects volume samples per participator and, when first asked, turns them
 * into a map from participator id to VolumeCtrlPkg. The serial number, version and interval should
 * be set before getVolumeCtrlPkgMap is called, because each package is built from their values at
 * that moment. The interval is 500 when setInterval is never called.
 */
package com.syvitec.sdk.smack.ext.conf.packet;

import com.syvitec.sdk.conf.VolumeCtrlPkg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConferenceVolumeStateEvent extends ConfEvent {

    private String mConfSerial = "";
    private long version = -1;
    private int interval = 500;

    private List<VolumeSampling> mSamplingList;
    private Map<Integer, VolumeCtrlPkg> mVolumeCtrlPkgMap;

    public ConferenceVolumeStateEvent() {
        super();

        interval = 500;
        mSamplingList = new ArrayList<>();
        mVolumeCtrlPkgMap = new HashMap<>();
    }

    public void setConfSN(String confSN) {
        this.mConfSerial = confSN;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void addVolumeSampling(VolumeSampling sampling) {
        mSamplingList.add(sampling);
    }

    public Map getVolumeCtrlPkgMap() {
        // The map is built only while it is empty. Samples added, or a version set, after the
        // first non-empty build are ignored. With no samples, the map stays empty and the loop
        // reruns on every call.
        if (mVolumeCtrlPkgMap.isEmpty()) {
            for (VolumeSampling sampling : mSamplingList) {
                VolumeCtrlPkg ctrlPkg = new VolumeCtrlPkg(sampling.samplingVolumes, interval, version);
                // A second sample with the same participator id replaces the first one's package.
                mVolumeCtrlPkgMap.put(sampling.participatorId, ctrlPkg);
            }
        }

        return mVolumeCtrlPkgMap;
    }

    /**
     * Holds one participator's list of volume values. The fields are package-private and are read
     * when getVolumeCtrlPkgMap builds each package.
     */
    public static class VolumeSampling {

        int participatorId;
        List<Integer> samplingVolumes;

        public VolumeSampling(int participatorId, List<Integer> samplingVolumes) {
            this.participatorId = participatorId;
            this.samplingVolumes = samplingVolumes;
        }
    }
}
