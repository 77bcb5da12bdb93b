/*
 * Turns login, contact status, monitor tree and user-data callbacks into Bundles attached to
 * Messages on the default EventBus. msg.what holds an EventType ordinal. The MessageEvent category
 * is 1 for login and logout, 2 for status and user data, and 3 for monitor groups, devices and
 * channels. Item methods and their End methods post distinct event types, so subscribers can tell
 * a single record from the close of a batch. A shared instance comes from the().
 */
package org.fenvifen.jni;

import android.os.Bundle;
import android.os.Message;

import org.fenvifen.base.AvcCore;
import org.fenvifen.tools.AvcLog;
import org.fenvifen.tools.MessageEvent;
import org.greenrobot.eventbus.EventBus;

public class NetworkIMSEvent {

    private static NetworkIMSEvent mEvent = null;
    private AvcCore mCore;
    static final String TAG = "NetworkEvent";

    /**
     * Only the first call's core is kept. Later calls return the existing instance.
     */
    public static NetworkIMSEvent the(AvcCore core) {
        if (mEvent == null){
            mEvent = new NetworkIMSEvent(core);
        }
        return mEvent;
    }

    private NetworkIMSEvent(AvcCore core) {
        mCore = core;
    }


    public void OnLogin(int errcode, String userid,String module,String sipAccount) {

        Message msg = Message.obtain();
        msg.what = EventType.LGN_ON_LOGIN.ordinal();
        Bundle bundle = new Bundle();
        bundle.putInt("errcode", errcode);
        bundle.putString("userid", userid);
        // The key "username" holds sipAccount, not userid.
        bundle.putString("username", sipAccount);
        bundle.putString("module", module);
        msg.setData(bundle);
        AvcLog.printd(TAG, "OnLogin------->" + bundle.toString());
        MessageEvent messageEvent = new MessageEvent(1, msg);
        EventBus.getDefault().post(messageEvent);
    }

    public void OnClientAuth(int err, String dom, String sina) {
        AvcLog.printd(TAG, "OnClientAuth  /" + err + dom + sina);
        Bundle bundle = new Bundle();
    }

    public void OnLogout(int errcode) {
        Message msg = Message.obtain();
        msg.what = EventType.LGN_ON_LOGOUT.ordinal();
        Bundle bundle = new Bundle();
        bundle.putInt("errcode", errcode);
        msg.setData(bundle);
        AvcLog.printd(TAG, "OnLogout------->" + bundle.toString());
        MessageEvent messageEvent = new MessageEvent(1, msg);
        EventBus.getDefault().post(messageEvent);
    }

    //更新用户在线状态
    public void OnStatus(String id, String sts, String domain, String type, String info, int seq) {
        Message msg = Message.obtain();
        msg.what = EventType.SYS_ON_STATUS.ordinal();
        Bundle bundle = new Bundle();
        // id goes under "contactid" and domain under "nodeid".
        bundle.putString("contactid", id);
        bundle.putString("status", sts);
        bundle.putString("nodeid", domain);
        msg.setData(bundle);
        AvcLog.printd(TAG, "OnStatus------->" + bundle.toString());
        MessageEvent messageEvent = new MessageEvent(2, msg);
        EventBus.getDefault().post(messageEvent);
    }

    //更新组织结构
    public void OnMonGrpItem(String pid, String id, String name, int level, String order_id) {
        Message msg = Message.obtain();
        msg.what = EventType.MON_ON_GRP_INFO.ordinal();
        Bundle bundle = new Bundle();
        bundle.putString("parentid", pid);
        bundle.putString("gid", id);
        bundle.putString("name", name);
        // level is stored as a String, so 3 becomes "3". Readers must use getString for "levelID"
        // even though the argument is an int.
        bundle.putString("levelID", level+"");
        bundle.putString("orderID", order_id);
        msg.setData(bundle);
        AvcLog.printd(TAG, "OnMonGrpItem------->" + bundle.toString());
        MessageEvent messageEvent = new MessageEvent(3, msg);
        EventBus.getDefault().post(messageEvent);
    }

    //更新组织结构结束
    public void OnMonGrpItemEnd() {
        // Carries only the event type, with no Bundle.
        Message msg = Message.obtain();
        msg.what = EventType.MON_ON_GRP_INFO_END.ordinal();
        AvcLog.printd(TAG, "OnMonGrpItemEnd------->");
        MessageEvent messageEvent = new MessageEvent(3, msg);
        EventBus.getDefault().post(messageEvent);
    }

    //更新组织结构下挂设备信息
    public void OnMonDevItem(String gid, String id, String name, String domain, String sid, String ip, int port, String nat_addr, int local_addr,
                             String nat_port, int local_port, int devtype, int order_id, String mac, int status, String devname, int termtype) {
        Message msg = Message.obtain();
        msg.what = EventType.MON_ON_DEV_INFO.ordinal();
        Bundle bundle = new Bundle();
        bundle.putString("gid", gid);
        // Several keys differ from the argument names: id goes to "did", domain to "nodeid", sid
        // to "mcuid", ip to "mcuip", mac to "bindmid" and devname to "termname".
        bundle.putString("did", id);
        bundle.putString("name", name);
        bundle.putString("nodeid", domain);
        bundle.putString("mcuid", sid);
        bundle.putString("mcuip", ip);
        bundle.putInt("mcuport", port);
        // nat_addr is stored under "peernatip" and nat_port under "peernatport".
        bundle.putString("peernatip", nat_addr);
        // local_addr and local_port are ints stored with putInt, while their NAT counterparts are
        // Strings. Readers must use the matching getter for each key.
        bundle.putInt("peerlocalip", local_addr);
        bundle.putString("peernatport", nat_port);
        bundle.putInt("peerlocalport", local_port);
        bundle.putInt("devtype", devtype);
        bundle.putInt("orderID", order_id);
        bundle.putString("bindmid", mac);
        bundle.putInt("status", status);
        bundle.putString("termname", devname);
        bundle.putInt("termtype", termtype);
        msg.setData(bundle);
        AvcLog.printd(TAG, "OnMonDevItem------->" + bundle.toString());
        MessageEvent messageEvent = new MessageEvent(3, msg);
        EventBus.getDefault().post(messageEvent);
    }

    //更新组织结构下挂设备信息结束
    public void OnMonDevItemEnd(String gid, String utime,boolean enablemeet) {
        Message msg = Message.obtain();
        msg.what = EventType.MON_ON_DEV_INFO_END.ordinal();
        Bundle bundle = new Bundle();
        // gid tells the subscriber which group's device batch has finished, and enablemeet is
        // stored under "personalmeet".
        bundle.putString("gid", gid);
        bundle.putString("updatetime", utime);
        bundle.putBoolean("personalmeet", enablemeet);
        msg.setData(bundle);
        AvcLog.printd(TAG, "OnMonDevItemEnd------->" + bundle.toString());
        MessageEvent messageEvent = new MessageEvent(3, msg);
        EventBus.getDefault().post(messageEvent);
    }

    //返回设备下挂通道信息
    public void OnMonChlItem(String pid, String id, String name, int stata, int sound, int video, String domain) {
        Message msg = Message.obtain();
        msg.what = EventType.MON_ON_CHL_INFO.ordinal();
        Bundle bundle = new Bundle();
        // pid goes to "devid". sound and video are ints stored under "audid" and "vdoid".
        bundle.putString("devid", pid);
        bundle.putString("chlid", id);
        bundle.putString("chlname", name);
        bundle.putInt("status", stata);
        bundle.putInt("audid", sound);
        bundle.putInt("vdoid", video);
        msg.setData(bundle);
        AvcLog.printd(TAG, "OnMonChlItem------->" + bundle.toString());
        MessageEvent messageEvent = new MessageEvent(3, msg);
        EventBus.getDefault().post(messageEvent);
    }

    //返回设备下挂通道信息状态
    public void OnMonChlItemChange(String id, String chlid, String chlname, int status, int ptz, int front) {
        Message msg = Message.obtain();
        msg.what = EventType.MON_ON_CHL_INFO_STATUS.ordinal();
        Bundle bundle = new Bundle();
        // id is written under both "gid" and "devid", so the two keys always hold the same value.
        // chlid goes to "memid".
        bundle.putString("gid", id);
        bundle.putString("memid", chlid);
        bundle.putString("memname", chlname);
        bundle.putString("devid", id);
        bundle.putInt("status", status);
        msg.setData(bundle);
        AvcLog.printd(TAG, "OnMonChlItemChange------->" + bundle.toString());
        MessageEvent messageEvent = new MessageEvent(3, msg);
        EventBus.getDefault().post(messageEvent);
    }

    //返回设备下挂通道结束
    public void OnMonChlItemEnd() {
        Message msg = Message.obtain();
        msg.what = EventType.MON_ON_CHL_INFO_END.ordinal();
        AvcLog.printd(TAG, "OnMonChlItemEnd------->");
        MessageEvent messageEvent = new MessageEvent(3, msg);
        EventBus.getDefault().post(messageEvent);
    }

    //收自定义信息
    public void OnUserData(String data) {
        Message msg = Message.obtain();
        msg.what = EventType.SYS_ON_USER_DATA.ordinal();
        Bundle bundle = new Bundle();
        bundle.putString("cmdItem", data);
        msg.setData(bundle);
        AvcLog.printd(TAG, "OnUserData------->" + bundle.toString());
        // Same shape as NetworkCommEvent.OnUserData: category 2, with the raw data string under
        // "cmdItem".
        MessageEvent messageEvent = new MessageEvent(2, msg);
        EventBus.getDefault().post(messageEvent);
    }

}
