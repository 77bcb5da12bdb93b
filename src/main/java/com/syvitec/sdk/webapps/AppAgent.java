/*
 * Holds one app agent record and moves it between three forms. It goes to and from a Parcel
 * through the Parcel constructor and writeToParcel, which must read and write fields in the same
 * order. It goes to and from a database row through createFromCursor and asContentValues, which
 * use the same column names. In memory, equals and hashCode rest only on the app id, while
 * compareTo orders by the sort value and then by the id's jid string. Client types are kept as bit
 * flags, and two nested enums map stored ints and names to constants, falling back to a default.
 */
package com.syvitec.sdk.webapps;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.syvitec.sdk.dba.BaseEntity;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbJid;

import java.util.LinkedList;
import java.util.List;

/**
 * 服务号
 */
public class AppAgent extends BaseEntity implements Parcelable, Comparable<AppAgent>
{
	/**
	 * Identity of the agent: equals and hashCode use only this field, and asContentValues and
	 * compareTo turn it into a string through GzbJid.getJid.
	 */
	private GzbId mAppId;

    /**
     * String fields start as empty strings. Only setSaasAppId maps a null argument to an empty
     * string; the other string setters store exactly what they are given.
     */
    private String mSaasAppId = "";
	private String mTid = "";
	private String mName = "";
	private String mDesc = "";
	private String mIconUrl = "";
	private String mUrl = "";
	/**
	 * Default is opaque with red 0x00, green 0x8B and blue 0xEC, which packs into the ARGB int
	 * 0xFF008BEC.
	 */
	private @ColorInt int mColor = Color.argb(0xff, 0x00, 0x8B, 0xEC);
	private ShowMode mShowMode = ShowMode.INNER;

    /* 修改时间 */
	private String mModifyDate;

	/*
	 * 客户端类型
	 * @see AppAgent.ClientType
	 */
	private int mClientType = 0;

	/* 免打扰状态 */
    private boolean isNotify = false;

	/* 标签数量 */
	private int mMsgCount = 0;

	/* 是否是新应用 */
    private boolean isNew = false;

	/* 变更排序 */
	private int mSort = 0;

	private MsgStyle mMsgStyle = MsgStyle.SESSION;

	/**
	 * Neither list is written to the parcel or to content values, so an agent restored from either
	 * source starts with both lists empty.
	 */
	private List<SessionExtItem> mSessionExtItems = new LinkedList<SessionExtItem>();
	private List<MsgExtItem> mMsgExtItems = new LinkedList<>();
	
	public AppAgent()
	{

	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them, so adding or moving a field on
	 * one side without the other shifts every later read. Each boolean arrives as a one-element
	 * array. Enum ints go back through fromInt, which gives the default constant for an unknown
	 * value.
	 */
	public AppAgent(Parcel in)
	{
		this.setRowId(in.readLong());
		this.setRowCount(in.readLong());
		this.mAppId = in.readParcelable(getClass().getClassLoader());
        this.mSaasAppId = in.readString();
		this.mTid = in.readString();
		this.mName = in.readString();
		this.mDesc = in.readString();
		this.mIconUrl = in.readString();
		this.mUrl = in.readString();
		this.mModifyDate = in.readString();
		this.mClientType = in.readInt();
        boolean[] notify = new boolean[1];
        in.readBooleanArray(notify);
        this.isNotify = notify[0];
		this.mMsgCount = in.readInt();
        boolean[] newState = new boolean[1];
        in.readBooleanArray(newState);
        this.isNew = newState[0];
		this.mSort = in.readInt();
		this.mColor = in.readInt();
		this.mShowMode = ShowMode.fromInt(in.readInt());
		this.mMsgStyle = MsgStyle.fromInt(in.readInt());
	}

	public AppAgent(GzbId appId)
	{
		mAppId = appId;
	}

	/**
	 * Each platform constant is a distinct bit, so several platforms can be combined in one int.
	 * The value error is 0, meaning no bit is set.
	 */
	public final static class ClientType
	{
		public final static int error = 0;
		public final static int Android = 1;
		public final static int IOS = 1 << 1;
		public final static int Windows = 1 << 2;

		/**
		 * Matches exact, case-sensitive lowercase names. Null, an empty string, or any other text
		 * such as "Android" leaves the result at error (0).
		 */
		public static int getTypeFromStr(String str)
		{
			int type = error;
			if (!TextUtils.isEmpty(str))
			{
				if(str.equals("android")) {
					type = Android;
				}else if(str.equals("ios")) {
					type = IOS;
				}else if(str.equals("windows")) {
					type = Windows;
				}
			}
			return type;
		}

		/**
		 * True whenever the Android bit is set, whatever other bits are present. For example, 3
		 * (Android|IOS) gives true and 6 (IOS|Windows) gives false.
		 */
		public static boolean isAndroidAvailable(int type)
		{
			return (type & Android) != 0;
		}
	}

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The write order here must match the Parcel constructor field for field.
        dest.writeLong(this.getRowId());
        dest.writeLong(this.getRowCount());
        dest.writeParcelable(this.mAppId, flags);
        dest.writeString(this.mSaasAppId);
        dest.writeString(this.mTid);
        dest.writeString(this.mName);
        dest.writeString(this.mDesc);
        dest.writeString(this.mIconUrl);
        dest.writeString(this.mUrl);
        dest.writeString(this.mModifyDate);
        dest.writeInt(this.mClientType);
        // Booleans are wrapped in one-element arrays because the constructor reads them back with
        // readBooleanArray.
        dest.writeBooleanArray(new boolean[]{this.isNotify});
        dest.writeInt(this.mMsgCount);
        dest.writeBooleanArray(new boolean[]{this.isNew});
        dest.writeInt(this.mSort);
        dest.writeInt(this.mColor);
        dest.writeInt(this.mShowMode.getValue());
        dest.writeInt(this.mMsgStyle.getValue());
    }

    public static final Creator<AppAgent> CREATOR = new Creator<AppAgent>()
    {
		@Override
		public AppAgent createFromParcel(Parcel source)
        {
			return new AppAgent(source);
		}

		@Override
		public AppAgent[] newArray(int size)
        {
			return new AppAgent[size];
		}
	};

    /**
     * Builds an agent from the cursor's current row, so the caller must position the cursor first.
     * Column names match the keys written by asContentValues, plus _id and _count, which that
     * method does not write.
     */
    public static AppAgent createFromCursor(@NonNull Cursor cursor)
    {
        AppAgent appAgent = new AppAgent();
        appAgent.setRowId(cursor.getLong(cursor.getColumnIndex("_id")));
        appAgent.setRowCount(cursor.getLong(cursor.getColumnIndex("_count")));
        appAgent.setAppId(new GzbId(cursor.getString(cursor.getColumnIndex("agentid"))));

        appAgent.setSaasAppId(cursor.getString(cursor.getColumnIndex("saas_app_id")));

        appAgent.setTid(cursor.getString(cursor.getColumnIndex("tid")));
        appAgent.setName(cursor.getString(cursor.getColumnIndex("name")));
        appAgent.setDesc(cursor.getString(cursor.getColumnIndex("desc")));
        appAgent.setIconUrl(cursor.getString(cursor.getColumnIndex("icon_url")));
        appAgent.setUrl(cursor.getString(cursor.getColumnIndex("url")));
        appAgent.setModifyDate(cursor.getString(cursor.getColumnIndex("modification")));
        appAgent.setClientType(cursor.getInt(cursor.getColumnIndex("client_type")));
        // Flags are read as integers, and only the value 1 counts as true.
        appAgent.setIsNotify(cursor.getInt(cursor.getColumnIndex("is_notify")) == 1);
        appAgent.setMsgCount(cursor.getInt(cursor.getColumnIndex("msg_count")));
        appAgent.setIsNew(cursor.getInt(cursor.getColumnIndex("is_new")) == 1);
        appAgent.setSort(cursor.getInt(cursor.getColumnIndex("sort")));
        appAgent.setColor(cursor.getInt(cursor.getColumnIndex("color")));
        // An unknown stored value maps to INNER here, and to SESSION for msg_style, through
        // fromInt.
        appAgent.setShowMode(ShowMode.fromInt(
                cursor.getInt(
                        cursor.getColumnIndex("showmode"))));
        appAgent.setMsgStyle(MsgStyle.fromInt(
                cursor.getInt(
                        cursor.getColumnIndex("msg_style"))));
        return appAgent;
    }


    /**
     * Builds the values for an insert or update. The row id and row count are left out, and the
     * agent id is stored as the jid string from GzbJid.getJid. The two booleans are put as boolean
     * values, which SQLite stores as 1 or 0; createFromCursor reads them back as ints and compares
     * them with 1.
     */
    public ContentValues asContentValues()
    {
        ContentValues values = new ContentValues();

        values.put("agentid", GzbJid.getJid(mAppId));

        values.put("saas_app_id", mSaasAppId);

        values.put("tid", mTid);
        values.put("name", mName);
        values.put("desc", mDesc);
        values.put("icon_url", mIconUrl);
        values.put("url", mUrl);
        values.put("modification", mModifyDate);
        values.put("client_type", mClientType);
        values.put("is_notify", isNotify);
        values.put("msg_count", mMsgCount);
        values.put("is_new", isNew);
        values.put("sort", mSort);
        values.put("color", mColor);
        values.put("showmode", mShowMode.getValue());
        values.put("msg_style", mMsgStyle.getValue());

        return values;
    }

    public GzbId getAppId()
    {
        return mAppId;
    }

	public void setAppId(GzbId appId)
    {
		this.mAppId = appId;
	}

	public String getTid()
    {
		return mTid;
	}

	public void setTid(String tid)
    {
		this.mTid = tid;
	}

	public String getName()
    {
		return mName;
	}

	public void setName(String name)
    {
		this.mName = name;
	}

	public String getDesc()
    {
		return mDesc;
	}

	public void setDesc(String desc)
    {
		this.mDesc = desc;
	}

	public String getIconUrl()
    {
		return mIconUrl;
	}

	public void setIconUrl(String iconUrl)
    {
		this.mIconUrl = iconUrl;
	}

	public String getUrl()
    {
		return mUrl;
	}

	public void setUrl(String url)
    {
		this.mUrl = url;
	}

	public String getModifyDate()
    {
		return mModifyDate;
	}

	public void setModifyDate(String modifyDate)
    {
		this.mModifyDate = modifyDate;
	}

	public int getClientType()
    {
		return mClientType;
	}

	/**
	 * Adds flags without clearing those already set, whereas setClientType replaces the whole set.
	 */
	public void addClientType(int clientType)
    {
		this.mClientType |= clientType;
	}

	public void setClientType(int clientType)
    {
		this.mClientType = clientType;
	}

	public boolean isNotify()
    {
		return isNotify;
	}

	public void setIsNotify(boolean isNotify)
    {
		this.isNotify = isNotify;
	}

	public int getMsgCount()
    {
		return mMsgCount;
	}

	public void setMsgCount(int msgCount)
    {
		this.mMsgCount = msgCount;
	}

	public boolean isNew()
    {
		return isNew;
	}

	public void setIsNew(boolean aNew)
    {
		isNew = aNew;
	}

	public int getSort()
    {
		return mSort;
	}

	public void setSort(int mSort)
    {
		this.mSort = mSort;
	}

	public @ColorInt int getColor()
	{
		return mColor;
	}

	public void setColor(@ColorInt int mColor)
	{
		this.mColor = mColor;
	}

	public ShowMode getShowMode()
	{
		return mShowMode;
	}

	public void setShowMode(ShowMode mShowMode)
	{
		this.mShowMode = mShowMode;
	}

	public MsgStyle getMsgStyle()
	{
		return mMsgStyle;
	}

	public void setMsgStyle(MsgStyle mMsgStyle)
	{
		this.mMsgStyle = mMsgStyle;
	}

	/**
	 * Returns the field itself, so changes a caller makes to the list change this agent.
	 */
	public List<SessionExtItem> getSessionExtItems()
    {
		return mSessionExtItems;
	}

	public List<MsgExtItem> getMsgExtItems()
	{
		return mMsgExtItems;
	}

    public String getSaasAppId()
    {
        return mSaasAppId;
    }

    public void setSaasAppId(String saasAppId)
    {
        this.mSaasAppId = saasAppId == null ? "" : saasAppId;
    }

    /**
     * Two agents are equal when their app ids are equal, no matter how their other fields differ.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof AppAgent))
        {
            return false;
        }
        AppAgent that = (AppAgent) o;
        return mAppId.equals(that.mAppId);
    }

    @Override
    public int hashCode()
    {
        return mAppId.hashCode();
    }

    /**
     * Each constant carries the int written to the parcel and the database and a name string. Both
     * lookups return INNER when nothing matches.
     */
    public enum ShowMode
    {
        INNER(0, "show_mode_inner"),
        OUTER(1, "show_mode_outer");

        private int mValue = 0;
        private String mName = "show_mode_inner";

        ShowMode(int value, String name)
        {
            mValue = value;
            mName = name;
        }

        public int getValue()
        {
            return mValue;
        }

        public String getName()
        {
            return mName;
        }

        /**
         * Scans the constants in turn. For example, 1 gives OUTER and 5 gives INNER.
         */
        public static ShowMode fromInt(int value)
        {
            for (ShowMode showMode : ShowMode.values())
            {
                if (showMode.getValue() == value)
                {
                    return showMode;
                }
            }
            return INNER;
        }

        /**
         * Calls equals on each constant's name, so a null name matches nothing and gives INNER.
         */
        public static ShowMode fromName(String name)
        {
            for (ShowMode showMode : ShowMode.values())
            {
                if (showMode.getName().equals(name))
                {
                    return showMode;
                }
            }
            return INNER;
        }
    }

	/**
	 * Values start at 1 rather than 0, and an unmatched int or name falls back to SESSION. For
	 * example, fromInt(0) gives SESSION.
	 */
	public enum MsgStyle
	{
		SESSION(1, "session"),
		NOTIFICATION(2, "notification");

		private int mValue = 1;
		private String mName = "session";

		MsgStyle(int value, String name)
		{
			mValue = value;
			mName = name;
		}

		public int getValue()
		{
			return mValue;
		}

        public String getName()
        {
            return mName;
        }

		public static MsgStyle fromInt(int value)
		{
			for (MsgStyle msgStyle : MsgStyle.values())
			{
				if (msgStyle.getValue() == value)
				{
					return msgStyle;
				}
			}
			return SESSION;
		}

        public static MsgStyle fromName(String name)
        {
            for (MsgStyle msgStyle : MsgStyle.values())
            {
                if (msgStyle.getName().equals(name))
                {
                    return msgStyle;
                }
            }
            return SESSION;
        }
	}

    /**
     * Sorts ascending by mSort; for example, sort values 2 and 5 give -3, so this agent comes
     * first. Equal sort values are broken by comparing the jid strings of the app ids. A null
     * argument returns 1, which places null before this agent.
     */
    @Override
    public int compareTo(AppAgent another)
    {
        if (another == null)
        {
            return 1;
        }

        int result = mSort - another.mSort;
        if (result == 0)
        {
            // 升序
            result = GzbJid.getJid(mAppId).compareTo(GzbJid.getJid(another.getAppId()));
        }
        return result;
    }

    @Override
    public String toString()
    {
        // The two extension item lists are not included.
        return "AppAgent{" +
                "isNew=" + isNew +
                ", mAppId='" + mAppId + '\'' +
                ", mSaasAppId='" + mSaasAppId + '\'' +
                ", mTid='" + mTid + '\'' +
                ", mName='" + mName + '\'' +
                ", mDesc='" + mDesc + '\'' +
                ", mIconUrl='" + mIconUrl + '\'' +
                ", mUrl='" + mUrl + '\'' +
                ", mColor=" + mColor +
                ", mShowMode=" + mShowMode +
                ", mModifyDate='" + mModifyDate + '\'' +
                ", mClientType=" + mClientType +
                ", isNotify=" + isNotify +
                ", mMsgCount=" + mMsgCount +
                ", mSort=" + mSort +
                ", mMsgStyle=" + mMsgStyle +
                '}';
    }
}
