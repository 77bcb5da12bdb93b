/*
 * Holds one conference record: title and ids, chairman details, timing, type and media settings,
 * status enums, passwords and the list of ConfMemberInfo participants. It travels between
 * components as a Parcelable, with the parcel constructor and writeToParcel sharing one field
 * order and delegating members to ConfMemberInfo.CREATOR. The date helpers parse the millisecond
 * strings mStartTime and mEndTime into Date values and cache the last one in mDate together with a
 * yyyy-MM-dd section string, which getSection and getTime then read. Most other members are plain
 * accessors.
 */
package com.syvitec.sdk.conf;

import android.os.Parcel;
import android.os.Parcelable;

import com.syvitec.sdk.conf.type.ConfFinishStatus;
import com.syvitec.sdk.conf.type.ConfNotifyEvent;
import com.syvitec.sdk.conf.type.ConfStatus;
import com.syvitec.sdk.conf.type.ConfType;
import com.syvitec.sdk.conf.type.MediaType;
import com.syvitec.sdk.conf.type.NotifyMethod;
import com.syvitec.sdk.dba.BaseCallLogEntity;
import com.syvitec.sdk.gzbId.GzbId;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class Conference extends BaseCallLogEntity implements Parcelable
{
    //会议标题
    private String      mConfTitle;

    //会议id
    private String      mConfId;

    //会议室接入号
    private String      mConfSN                 = "";

    //会议的模拟卡接入号
    private String      mLocalConfSN            = "";

    private String      mWebConferenceUrl       = "";

    //发起人GZBID
    private GzbId       mChairManUserId              ;

    //发起人号码
    private String      mChairManNum;

    //会议成员
    private String      mConfMembers;

    //会议开始时间
    private String      mStartNowTime;

    private long        mStartTimeUTC;    //立即会议的时间数

    /**
     * Parsed as a count of milliseconds by getEndTimeStamp, so it must hold a plain long number
     * for that call to succeed.
     */
    private String      mEndTime;

    /**
     * Holds the Date last produced by getStartTimeStamp or getEndTimeStamp; getTime formats it,
     * and it is not written to the parcel.
     */
    private Date        mDate;

    /**
     * Null means not yet computed; getSection fills it lazily from the start time, and both
     * timestamp getters overwrite it.
     */
    private String      mSection                = null;     //日期

    //会议头像id
    private String      mAvatarId               = "";

    //会议类型
    private ConfType    mConfType               = ConfType.IMMEDIATELY;

    //会议服务呼叫类型
    private String      mCallType               = "0";

    //语音、视频会议
    private MediaType   mMediaType              = MediaType.AUDIO;

    //是否通知与会人
    private NotifyMethod mNotify                = NotifyMethod.NOT_NOTIFY;


    //会议当前状态
    private ConfNotifyEvent mNotifyEvent       = ConfNotifyEvent.UNKNOWN;
    //会议设置、状态
    private ConfStatus mStatus                 = ConfStatus.UNKNOWN;

    //会议已经结束的标识
    private ConfFinishStatus mFinishStatus     = ConfFinishStatus.UNKNOWN;

    //发起人是否在线(true在，false不在)
    private boolean isChairManActive           = false;

    //是否录音
    private boolean isRecord                   = false;

    //是否置顶
    private boolean isTop                      = false;

    //立即会议持续的时间
    private long mDuration;

    /**
     * Like mEncrypt and mPassword, written to the parcel but left out of toString.
     */
    private String mActivePassword;

    private int mEncrypt;

    private String mPassword;
    //聊天室ID
    private String      mChatRoomId;

    private String      mConfWireNumber;

    private String      mChairManName;

    private String      mOnlineState;

    /**
     * Defaults to -1 until setVersion is called.
     */
    private int  mVersion                = -1;   //版本号

    /**
     * Starts empty, but setMemberList may replace it with any list, including null.
     */
    private List<ConfMemberInfo> mMemberList             = new ArrayList<>();
    
    //数据类型
    private int                  mConfDataType;

    /**
     * Leaves mConfDataType at 0.
     */
    public Conference()
    {
    }

    public Conference(int confDataType)
    {
        mConfDataType = confDataType;
    }


    /**
     * Reads fields in the exact order writeToParcel writes them; mStartTime is inherited from
     * BaseCallLogEntity, while mDate, isTop and mConfDataType are not carried and keep their
     * defaults.
     */
    protected Conference(Parcel in) {
        mConfTitle = in.readString();
        mConfId = in.readString();
        mConfSN = in.readString();
        mLocalConfSN = in.readString();
        mWebConferenceUrl = in.readString();
        mChairManUserId = in.readParcelable(GzbId.class.getClassLoader());
        mChairManNum = in.readString();
        mConfMembers = in.readString();
        mStartTime = in.readString();
        mStartNowTime = in.readString();
        mStartTimeUTC = in.readLong();
        mEndTime = in.readString();
        mSection = in.readString();
        mAvatarId = in.readString();
        // Enums are restored by ordinal, so reordering any of these enums' constants changes what
        // stored parcels mean, and an out-of-range value throws ArrayIndexOutOfBoundsException.
        mConfType = ConfType.values()[in.readInt()];
        mCallType = in.readString();
        mMediaType = MediaType.values()[in.readInt()];
        mNotify = NotifyMethod.values()[in.readInt()];
        mNotifyEvent = ConfNotifyEvent.values()[in.readInt()];
        mStatus = ConfStatus.values()[in.readInt()];
        mFinishStatus = ConfFinishStatus.values()[in.readInt()];
        isChairManActive = in.readByte() != 0;
        isRecord = in.readByte() != 0;
        mDuration = in.readLong();
        mActivePassword = in.readString();
        mEncrypt = in.readInt();
        mPassword = in.readString();
        mChatRoomId = in.readString();
        mConfWireNumber = in.readString();
        mChairManName = in.readString();
        mOnlineState = in.readString();
        mVersion = in.readInt();
        // Rebuilds each member with ConfMemberInfo.CREATOR; a list written as null comes back as
        // null rather than empty.
        mMemberList = in.createTypedArrayList(ConfMemberInfo.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mConfTitle);
        dest.writeString(mConfId);
        dest.writeString(mConfSN);
        dest.writeString(mLocalConfSN);
        dest.writeString(mWebConferenceUrl);
        dest.writeParcelable(mChairManUserId, flags);
        dest.writeString(mChairManNum);
        dest.writeString(mConfMembers);
        dest.writeString(mStartTime);
        dest.writeString(mStartNowTime);
        dest.writeLong(mStartTimeUTC);
        dest.writeString(mEndTime);
        dest.writeString(mSection);
        dest.writeString(mAvatarId);
        dest.writeInt(mConfType.ordinal());
        dest.writeString(mCallType);
        dest.writeInt(mMediaType.ordinal());
        dest.writeInt(mNotify.ordinal());
        dest.writeInt(mNotifyEvent.ordinal());
        dest.writeInt(mStatus.ordinal());
        dest.writeInt(mFinishStatus.ordinal());
        dest.writeByte((byte) (isChairManActive ? 1 : 0));
        dest.writeByte((byte) (isRecord ? 1 : 0));
        dest.writeLong(mDuration);
        dest.writeString(mActivePassword);
        dest.writeInt(mEncrypt);
        dest.writeString(mPassword);
        dest.writeString(mChatRoomId);
        dest.writeString(mConfWireNumber);
        dest.writeString(mChairManName);
        dest.writeString(mOnlineState);
        dest.writeInt(mVersion);
        // Writes a count followed by each member's own parcel data, or a null marker when the list
        // is null.
        dest.writeTypedList(mMemberList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Conference> CREATOR = new Creator<Conference>() {
        @Override
        public Conference createFromParcel(Parcel in) {
            return new Conference(in);
        }

        @Override
        public Conference[] newArray(int size) {
            return new Conference[size];
        }
    };


    public String getConfTitle() {
        return mConfTitle;
    }

    public void setConfTitle(String confTitle) {
        this.mConfTitle = confTitle;
    }

    public String getConfId() {
        return mConfId;
    }

    public void setConfId(String confId) {
        this.mConfId = confId;
    }

    public String getConfSN() {
        return mConfSN;
    }

    public void setConfSN(String confSN) {
        this.mConfSN = confSN;
    }

    public String getWebConferenceUrl() {
        return mWebConferenceUrl;
    }

    public void setWebConferenceUrl(String webConferenceUrl) {
        this.mWebConferenceUrl = webConferenceUrl;
    }

    @Deprecated
    public String getLocalConfSN() {
        return mLocalConfSN;
    }

    @Deprecated
    public void setLocalConfSN(String localConfSN) {
        this.mLocalConfSN = localConfSN;
    }

    public GzbId getChairManUserId() {
        return mChairManUserId;
    }

    public void setChairManUserId(GzbId chairManUserId) {
        this.mChairManUserId = chairManUserId;
    }

    public String getChairManNum() {
        return mChairManNum;
    }

    public void setChairManNum(String chairManNum) {
        this.mChairManNum = chairManNum;
    }

    public String getConfMembers() {
        return mConfMembers;
    }

    public void setConfMembers(String confMembers) {
        this.mConfMembers = confMembers;
    }

    @Deprecated
    public String getStartNowTime() {
        return mStartNowTime;
    }

    @Deprecated
    public void setStartNowTime(String startNowTime) {
        this.mStartNowTime = startNowTime;
    }

    public long getStartTimeUTC()
    {
        return mStartTimeUTC;
    }

    public void setStartTimeUTC(long startTimeUTC)
    {
        this.mStartTimeUTC = startTimeUTC;
    }

    public String getEndTime() {
        return mEndTime;
    }

    public void setEndTime(String endTime) {
        this.mEndTime = endTime;
    }

    /**
     * Parses mStartTime as milliseconds, caches the Date in mDate and stores its yyyy-MM-dd part
     * in mSection; a null or non-numeric mStartTime makes Long.parseLong throw
     * NumberFormatException.
     */
    public Date getStartTimeStamp(){
        // Formatting uses the device's default time zone and locale, so the section and time
        // follow local time.
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
        mDate = new Date(Long.parseLong(mStartTime));

        String ddd=sdf.format(mDate);

        // In the formatted yyyy-MM-dd HH:mm:ss.S text, characters 0 to 3 are the year, 5 to 6 the
        // month and 8 to 9 the day, joined again with dashes.
        mSection = ddd.substring(0, 4)+"-"+ ddd.substring(5, 7)+"-" + ddd.substring(8, 10);

        return  mDate;
    }
    /**
     * Same steps as getStartTimeStamp but from mEndTime; it overwrites mDate and mSection, so
     * later getSection and getTime calls report the end date and time.
     */
    public Date getEndTimeStamp(){
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
        mDate = new Date(Long.parseLong(mEndTime));

        String ddd=sdf.format(mDate);

        mSection = ddd.substring(0, 4)+"-"+ ddd.substring(5, 7)+"-" + ddd.substring(8, 10);

        return  mDate;
    }
    /**
     * Computes the section from the start time only on first use; once set, it is returned
     * unchanged even if mStartTime later changes.
     */
    public String getSection() {
        if (mSection == null) {
            mDate = getStartTimeStamp();
        }
        return mSection;
    }
    /**
     * Needs mDate set by an earlier timestamp or getSection call; characters 11 to 12 and 14 to 15
     * of the formatted text give hours and minutes, e.g. 09:05.
     */
    public String getTime(){
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
        String ddd=sdf.format(mDate);
        return ddd.substring(11, 13)+":"+ddd.substring(14, 16);
    }

    /**
     * Returns the current moment shifted by value days, so 0 is now, 1 is this time tomorrow and
     * -1 yesterday; it reads no field of the conference.
     */
    public Date getWeekday(int value) {
        GregorianCalendar dd= new GregorianCalendar();
        dd.add(Calendar.DAY_OF_MONTH, value);
        Date da=  dd.getTime();
        DateFormat.getDateInstance().format(da);
        return da;
    }

    public String getAvatarId() {
        return mAvatarId;
    }

    public void setAvatarId(String avatarId) {
        this.mAvatarId = avatarId;
    }

    public ConfType getConfType() {
        return mConfType;
    }

    public void setConfType(ConfType confType) {
        this.mConfType = confType;
    }

    public String getCallType()
    {
        return mCallType;
    }

    /**
     * Only the setter carries the deprecation; mCallType starts as "0".
     */
    @Deprecated
    public void setCallType(String callType)
    {
        this.mCallType = callType;
    }

    public MediaType getMediaType() {
        return mMediaType;
    }

    public void setMediaType(MediaType mediaType) {
        this.mMediaType = mediaType;
    }

    public NotifyMethod getNotify() {
        return mNotify;
    }

    public void setNotify(NotifyMethod notify) {
        this.mNotify = notify;
    }

    public ConfNotifyEvent getNotifyEvent()
    {
        return mNotifyEvent;
    }

    public void setNotifyEvent(ConfNotifyEvent notifyEvent)
    {
        this.mNotifyEvent = notifyEvent;
    }

    public ConfStatus getStatus()
    {
        return mStatus;
    }

    public void setStatus(ConfStatus status)
    {
        this.mStatus = status;
    }

    public ConfFinishStatus getFinishStatus()
    {
        return mFinishStatus;
    }

    public void setFinishStatus(ConfFinishStatus finishStatus)
    {
        this.mFinishStatus = finishStatus;
    }
    
    public boolean isChairManActive()
    {
        return this.isChairManActive;
    }

    public void setChairManActive(boolean chairManActive)
    {
        this.isChairManActive = chairManActive;
    }

    public boolean isRecord()
    {
        return isRecord;
    }

    public void setRecord(boolean record)
    {
        isRecord = record;
    }

    public long getDuration()
    {
        return mDuration;
    }

    public void setDuration(long duration)
    {
        this.mDuration = duration;
    }

    public String getActivePassword()
    {
        return mActivePassword;
    }

    public void setActivePassword(String activePassword)
    {
        this.mActivePassword = activePassword;
    }

    public int getEncrypt()
    {
        return mEncrypt;
    }

    public void setEncrypt(int encrypt)
    {
        this.mEncrypt = encrypt;
    }

    public String getPassword()
    {
        return mPassword;
    }

    public void setPassword(String password)
    {
        this.mPassword = password;
    }

    public String getChatRoomId() {
        return mChatRoomId;
    }

    public void setChatRoomId(String chatRoomId) {
        this.mChatRoomId = chatRoomId;
    }

    public String getConfWireNumber()
    {
        return mConfWireNumber;
    }

    public void setConfWireNumber(String number)
    {
        this.mConfWireNumber = number;
    }

    public String getChairManName()
    {
        return mChairManName;
    }

    public void setChairManName(String chairManName)
    {
        this.mChairManName = chairManName;
    }

    public String getOnlineState()
    {
        return mOnlineState;
    }

    public void setOnlineState(String onlineState)
    {
        this.mOnlineState = onlineState;
    }

    public int getVersion()
    {
        return mVersion;
    }

    public void setVersion(int version)
    {
        this.mVersion = version;
    }

    public boolean isTop()
    {
        return isTop;
    }

    public void setTop(boolean top)
    {
        isTop = top;
    }

    public int getConfDataType() {
        return mConfDataType;
    }

    /**
     * Returns the stored list itself, so changes made by the caller alter this conference's
     * members.
     */
    public List<ConfMemberInfo> getConfMemberList()
    {
        return mMemberList;
    }

    /**
     * Stores the given reference without copying; null is allowed and addConfMember recovers from
     * it.
     */
    public void setMemberList(List<ConfMemberInfo> memberList)
    {
        mMemberList = memberList;
    }

    /**
     * Creates a new list when the current one is null, then appends; duplicate members are not
     * checked.
     */
    public void addConfMember(ConfMemberInfo member)
    {
        if (mMemberList == null) {
            mMemberList = new ArrayList<>();
        }
        mMemberList.add(member);
    }
    /**
     * Omits both password fields, mEncrypt and the web conference URL.
     */
    @Override
    public String toString() {
        return "Conference{" +
                "mConfDataType=" + mConfDataType +
                ", mConfTitle='" + mConfTitle + '\'' +
                ", mConfId='" + mConfId + '\'' +
                ", mConfSN='" + mConfSN + '\'' +
                ", mLocalConfSN='" + mLocalConfSN + '\'' +
                ", mChairManUserId=" + mChairManUserId +
                ", mChairManNum='" + mChairManNum + '\'' +
                ", mConfMembers='" + mConfMembers + '\'' +
                ", mStartNowTime='" + mStartNowTime + '\'' +
                ", mStartTimeUTC=" + mStartTimeUTC +
                ", mEndTime='" + mEndTime + '\'' +
                ", mDate=" + mDate +
                ", mSection='" + mSection + '\'' +
                ", mAvatarId='" + mAvatarId + '\'' +
                ", mConfType=" + mConfType +
                ", mCallType='" + mCallType + '\'' +
                ", mMediaType=" + mMediaType +
                ", mNotify=" + mNotify +
                ", mNotifyEvent=" + mNotifyEvent +
                ", mStatus=" + mStatus +
                ", mFinishStatus=" + mFinishStatus +
                ", isChairManActive=" + isChairManActive +
                ", isRecord=" + isRecord +
                ", isTop=" + isTop +
                ", mDuration=" + mDuration +
                ", mChatRoomId='" + mChatRoomId + '\'' +
                ", mConfWireNumber='" + mConfWireNumber + '\'' +
                ", mChairManName='" + mChairManName + '\'' +
                ", mOnlineState='" + mOnlineState + '\'' +
                ", mVersion=" + mVersion +
                ", mMemberList=" + mMemberList +
                '}';
    }
}
