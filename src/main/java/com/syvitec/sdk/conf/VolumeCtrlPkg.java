/*
 * Bundles a list of volume values with one interval and a version number, turning each volume into
 * a VolumeCtrl that carries the package interval. For example, volumes [10, 20] with interval 500
 * give two entries, (10, 500) and (20, 500).
 */
package com.syvitec.sdk.conf;

import java.util.ArrayList;
import java.util.List;

public class VolumeCtrlPkg {
    List<VolumeCtrl> mVolumeCtrlList = new ArrayList<VolumeCtrl>();
    int interval;// 时间间隔
    long version;// 版本号

    /**
     * A null list or a null element fails with NullPointerException, because the loop iterates the
     * list and unboxes each Integer.
     */
    public VolumeCtrlPkg(List<Integer> volumeCtrlList, int interval, long version) {
        for (int volume : volumeCtrlList) {
            mVolumeCtrlList.add(new VolumeCtrl(volume, interval));
        }
        this.interval = interval;
        this.version = version;
    }

    public int getInterval() {
        return interval;
    }

    public long getVersion() {
        return version;
    }

    /**
     * Returns the internal list itself, so changes a caller makes to it alter this package.
     */
    public List<VolumeCtrl> getVolumeCtrlList() {
        return mVolumeCtrlList;
    }

    @Override
    public String toString() {
        return "VolumeCtrlPkg{" +
                "mVolumeCtrlList=" + mVolumeCtrlList +
                ", interval=" + interval +
                ", version=" + version +
                '}';
    }

    public static class VolumeCtrl {
        public VolumeCtrl(int volume, int interval) {
            this.volume = volume;
            this.interval = interval;
        }

        int volume;
        int interval;

        public int getVolume() {
            return volume;
        }

        public int getInterval() {
            return interval;
        }

        @Override
        public String toString() {
            return "VolumeCtrl{" +
                    "volume=" + volume +
                    ", interval=" + interval +
                    '}';
        }
    }
}
