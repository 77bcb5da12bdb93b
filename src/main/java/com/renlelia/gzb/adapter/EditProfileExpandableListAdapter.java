/*
 * Shows a user's profile for editing as a two-level expandable list: a header group of personal
 * attributes, then one group for each tenement with its own ext attributes. ProfileData turns a
 * Vcard into header ExtAttrs, a filtered and sorted tenement list and a meta map. The adapter
 * methods map group and child positions onto that data, with group 0 always the header and group n
 * reading tenement n-1. View holders are created or reused per view type, bind each row and send
 * taps to the IEditProfileInteractListener. ProfileData is built first on a worker thread;
 * updateVcard later rebuilds it on the main thread.
 */
package com.renlelia.gzb.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvitec.sdk.contact.vcard.ExtAttr;
import com.syvitec.sdk.contact.vcard.Meta;
import com.syvitec.sdk.contact.vcard.ShowMode;
import com.syvitec.sdk.contact.vcard.TenementInfo;
import com.syvitec.sdk.contact.vcard.Vcard;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.lang.LangEntityIdHelper;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.uisdk.R;
import com.renlelia.gzb.utils.DefaultResourceFactoryUtils;
import com.renlelia.gzb.utils.GzbAvatarUtils;
import com.renlelia.gzb.utils.glide.GlideImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class EditProfileExpandableListAdapter extends BaseExpandableListAdapter {
    private static final String TAG = EditProfileExpandableListAdapter.class.getSimpleName();
    /**
     * Holders copy this listener when they are created, and reused holders keep the copy, so it
     * has to be set before the list first asks for views; a later setListener reaches only newly
     * created holders.
     */
    private IEditProfileInteractListener listener = null;

    /**
     * Callbacks fired by row taps; the adapter only reports which row was tapped and with what
     * data, and the receiver performs the actual edit.
     */
    public interface IEditProfileInteractListener {
        // 编辑文本列表的条目
        void editAttr(String attrId, String tid, String attrName, String category, String value, boolean required);

        // 编辑性别
        void changeSex();

        // 修改头像
        void changeAvatar();

        // 更换绑定的手机号
        void rebindAuthPhone(String phone);

        // 绑定公司邮箱
        void bindEmail();
    }


    /**
     * Used to inflate row layouts and passed into every holder for string, drawable and image
     * loading.
     */
    final Context context;
    /**
     * Data source for every count, type and item the list asks for; it must not be null, because
     * the count methods call it without a check.
     */
    final ProfileData profileData;

    public EditProfileExpandableListAdapter(Context context, ProfileData profileData) {
        this.context = context;
        this.profileData = profileData;
    }

    public void setListener(IEditProfileInteractListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the tid only; tenement order is computed inside buildTenements, so a new current tid
     * changes the order only at the next refresh, though the main-unit marker follows it on the
     * next bind.
     */
    public void setCurrentTid(String currentTid) {
        if (profileData != null) {
            profileData.setCurrentTid(currentTid);
        }
    }

    @Override
    public int getGroupCount() {
        // ProfileData counts the header as an extra group, so two tenements give three groups.
        return profileData.getGroupCount();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Position 0 returns the number of header attributes; any other position returns the
        // attribute count of tenement position-1.
        return profileData.getChildCount(groupPosition);
    }

    /**
     * Returns null for group 0, because the header group has no tenement.
     */
    public TenementInfo getTenement(int groupPosition) {
        return profileData.getTenement(groupPosition);
    }

    public ExtAttr getAttr(int groupPosition, int childPosition) {
        return profileData.getAttr(groupPosition, childPosition);
    }

    @Override
    public Object getGroup(int groupPosition) {
        return getTenement(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getAttr(groupPosition, childPosition);
    }

    /**
     * Ids are just positions, which matches hasStableIds returning false: the same id can name a
     * different row after a refresh.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Taps are handled by the click listeners that the holders put on each row, not through the
     * list's child selection.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }


    /**
     * Group types: 0 for the header at position 0, 1 for every tenement group.
     */
    @Override
    public int getGroupType(int groupPosition) {
        return profileData.getGroupType(groupPosition);
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        return profileData.getChildType(groupPosition, childPosition);
    }

    /**
     * Refreshes the data and notifies the list on the main thread, because the list reads the
     * data there and adapter notifications must happen there.
     */
    @WorkerThread
    public void updateVcard(Vcard vcard) {
        // Copied into a final local so the anonymous Runnable can capture it.
        final Vcard newVcard = vcard;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                profileData.refresh(newVcard);
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Runs the task at once when already on the main thread, otherwise posts it to the main
     * looper, so updateVcard may be called from either thread.
     */
    private void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            // A fresh Handler on the main looper is enough for a one-off post; nothing keeps a
            // reference to it.
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /**
     * Base for child row holders; each keeps its inflated view and the listener given when it was
     * created, and is stored as the view's tag for reuse.
     */
    private static abstract class ChildViewHolder {
        protected final Context context;
        protected final View view;
        protected final IEditProfileInteractListener listener;

        public ChildViewHolder(Context context, View view, IEditProfileInteractListener listener) {
            this.context = context;
            this.view = view;
            this.listener = listener;
        }

        /**
         * Reuses the holder kept in a recycled view's tag; only when there is none does it inflate
         * the layout for the child type (avatar or attribute) and tag the new view with its
         * holder.
         */
        public static ChildViewHolder create(Context context, View convertView, int viewType, IEditProfileInteractListener listener) {
            View view = convertView;
            ChildViewHolder holder = null;
            // The list only offers a convertView of the same child type, so the stored holder
            // matches the layout that is needed.
            if (view != null && view.getTag() instanceof ChildViewHolder) {
                holder = (ChildViewHolder) view.getTag();
            } else {
                switch (viewType) {
                    case TYPE_AVATAR:
                        view = LayoutInflater.from(context).inflate(R.layout.edit_namecard_avatar_item, null);
                        holder = new AvatarViewHolder(context, view, listener);
                        break;
                    case TYPE_ATTR:
                        view = LayoutInflater.from(context).inflate(R.layout.namecard_attr_item, null);
                        holder = new AttrViewHolder(context, view, listener);
                        break;
                }
                view.setTag(holder);
            }

            return holder;
        }

        /**
         * Fills the row from one ChildItem and sets its click behaviour; it runs on every new and
         * recycled view.
         */
        public abstract void bind(ChildItem item);

        /**
         * Fallback label when the meta has no display name; the base returns an empty string and
         * subclasses override it.
         */
        public String getLabel(String attrId) {
            return "";
        }

        /**
         * Fallback category when the meta gives none; subclasses map known attribute ids to their
         * categories.
         */
        public String getCategory(String id) {
            return "normal";
        }
    }

    /**
     * Base for group row holders; it uses the same tag-and-reuse scheme as ChildViewHolder, with
     * group types instead of child types.
     */
    private static abstract class GroupViewHolder {
        protected final Context context;
        protected final View view;
        protected final IEditProfileInteractListener listener;

        public GroupViewHolder(Context context, View view, IEditProfileInteractListener listener) {
            this.context = context;
            this.view = view;
            this.listener = listener;
        }

        /**
         * Type 0 inflates the header layout and type 1 the company layout; a recycled view returns
         * the holder already stored in its tag.
         */
        public static GroupViewHolder create(Context context, View convertView, int viewType, IEditProfileInteractListener listener) {
            View view = convertView;
            GroupViewHolder holder = null;
            if (view != null && view.getTag() instanceof GroupViewHolder) {
                holder = (GroupViewHolder) view.getTag();
            } else {
                if (viewType == TYPE_HEADER) {
                    view = LayoutInflater.from(context).inflate(R.layout.edit_namecard_header, null);
                    holder = new HeaderViewHolder(context, view, listener);
                } else if (viewType == TYPE_COMPANY) {
                    view = LayoutInflater.from(context).inflate(R.layout.namecard_content, null);
                    holder = new CompanyViewHolder(context, view, listener);
                }
                view.setTag(holder);
            }
            return holder;
        }

        /**
         * showArrow controls the expand arrow; isExpanded decides which way it points.
         */
        public abstract void bind(boolean isExpanded, boolean showArrow, Object item);
    }

    /**
     * Group view types; they are separate from the child types below, which reuse the same
     * numbers.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_COMPANY = 1;

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        int viewType = getGroupType(groupPosition);
        GroupViewHolder holder = GroupViewHolder.create(context, convertView, viewType, listener);
        // The header holder gets the profile, while company groups get a GroupItem that pairs the
        // tenement with the current tid so the main-unit marker can be shown.
        if (viewType == TYPE_HEADER) {
            holder.bind(isExpanded, false, profileData.getProfile());
        } else if (viewType == TYPE_COMPANY) {
            TenementInfo tenement = getTenement(groupPosition);
            GroupItem item = new GroupItem();
            item.tenement = tenement;
            item.currentTid = profileData.getCurrentTid();
            holder.bind(isExpanded, true, item);
        }

        return holder.view;
    }

    /**
     * Child view types; only the avatar row of the header uses TYPE_AVATAR.
     */
    private static final int TYPE_AVATAR = 0;
    private static final int TYPE_ATTR = 1;

    /**
     * Child types returned by getChildType are only 0 or 1, which stays within this count as the
     * list requires.
     */
    @Override
    public int getChildTypeCount() {
        return 4;
    }

    /**
     * Builds a ChildItem from the attribute at this position and hands it to the holder for that
     * child type; header rows get an empty tid because group 0 has no tenement.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        TenementInfo tenement = getTenement(groupPosition);
        ExtAttr attr = getAttr(groupPosition, childPosition);
        // The meta is read from the attribute itself; header attributes carry the meta that
        // buildAttrs attached.
        Meta meta = attr.getMeta();

        ChildItem item = new ChildItem();
        if (tenement != null) {
            item.tid = tenement.getTid();
        } else {
            item.tid = "";
        }
        item.jid = profileData.getProfile().jid;
        item.attr = attr;
        item.meta = meta;
        // Only the avatar row needs the profile; all other rows leave it null.
        if (item.attr.getId().equals("avatar")) {
            item.profile = profileData.getProfile();
        }

        ChildViewHolder holder = ChildViewHolder.create(context, convertView, getChildType(groupPosition, childPosition), listener);
        if (holder != null) {
            holder.bind(item);
        }

        return holder.view;
    }

    /**
     * Holds the display data built from a Vcard: header attributes, filtered and sorted tenements,
     * and the metas keyed by attribute id. It is built on a worker thread; updateVcard refreshes it
     * on the main thread, where the UI reads it.
     */
    public static class ProfileData {
        private Context context;
        ProfileInfo profile;
        /**
         * Current tenement id; buildTenements puts the tenement with this tid first, and
         * CompanyViewHolder marks it as the main unit.
         */
        String currentTid = "";
        /**
         * Concurrent collections let the list read on the main thread while the constructor fills
         * them on a worker thread; each rebuild clears and refills them, so a read between the two
         * steps sees them empty.
         */
        private List<ExtAttr> attrs = new CopyOnWriteArrayList<>();
        private List<TenementInfo> tenements = new CopyOnWriteArrayList<>();
        private Map<String, Meta> metaMap = new ConcurrentHashMap<>();

        @WorkerThread
        public ProfileData(Context context, @NonNull Vcard vcard) {
            // The context must be set before refresh, because buildAttrs and getLangValue read it
            // for strings and language lookups.
            this.context = context;
            refresh(vcard);
        }

        /**
         * The order matters: buildAttrs looks up metas in the map that buildMetaMap has just
         * rebuilt, and buildTenements sorts with the currentTid that is set at that moment.
         */
        @WorkerThread
        private void refresh(Vcard vcard) {
            fillProfile(vcard);
            buildMetaMap(vcard);
            buildAttrs(vcard);
            buildTenements(vcard);
        }

        /**
         * Reuses the existing ProfileInfo so the object the header holder already got is updated
         * in place.
         */
        private void fillProfile(Vcard vcard) {
            if (profile == null) {
                profile = new ProfileInfo();
            }
            profile.jid = vcard.getJid();
            profile.nickName = vcard.getNickName();
            profile.avatarUrl = vcard.getAvatarUrl();
            profile.sex = vcard.getSex();
        }

        /**
         * Builds the header rows in a fixed order: avatar, name, English name, gender, signature,
         * mobile, email. Each uses the server meta from metaMap or a default meta, and is added
         * only when that meta is editable and not HIDE. Its display name comes from the language
         * config, falling back to a string resource.
         */
        @WorkerThread
        private void buildAttrs(Vcard vcard) {
            // Rows go into a local list first and replace attrs in one clear-and-addAll at the
            // end.
            List<ExtAttr> tmpList = new ArrayList<ExtAttr>();
            // 1.添加头像属性
            Meta avatarMeta = metaMap.get("avatar");
            // The default meta shows the row, allows edits and makes it optional, so the avatar
            // row still appears when the server sends no meta for it.
            if (avatarMeta == null) {    // 如果拿不到meta的话
                avatarMeta = new Meta("avatar");
                avatarMeta.addAttr("dn", context.getString(R.string.avatar));
                avatarMeta.addAttr("showMode", ShowMode.SHOW.getValue());
                avatarMeta.addAttr("category", "normal");
                avatarMeta.addAttr("editable", String.valueOf(true));
                avatarMeta.addAttr("required", String.valueOf(false));
            }
            if (avatarMeta.isEditable() && (avatarMeta.getShowMode() != ShowMode.HIDE)) {
                // An empty tid sends the lookup through the fixed personal-key branch of
                // getLangValue.
                String dn = getLangValue("avatar", "");
                avatarMeta.addAttr("dn", TextUtils.isEmpty(dn) ? context.getString(R.string.avatar) : dn);
                ExtAttr avatar = new ExtAttr("avatar");
                // A missing avatar URL is stored as an empty string so the value is never null.
                if (null != vcard.getAvatarUrl()) {
                    avatar.setValue(vcard.getAvatarUrl());
                } else {
                    avatar.setValue("");
                }
                // Type 1 for the avatar id is what makes getChildType return TYPE_AVATAR; the
                // other header rows also use type 1 but become TYPE_ATTR.
                avatar.setType(1);
                avatar.setMeta(avatarMeta);
                tmpList.add(avatar);
            }

            // 2.1 添加昵称属性
            Meta nameMeta = metaMap.get("name");
            if (nameMeta == null) {
                nameMeta = new Meta("name");
                nameMeta.addAttr("dn", context.getString(R.string.edit_name));
                nameMeta.addAttr("showMode", ShowMode.SHOW.getValue());
                nameMeta.addAttr("category", "normal");
                nameMeta.addAttr("editable", String.valueOf(true));
                nameMeta.addAttr("required", String.valueOf(false));
            }
            // Same rule as the avatar: an editable meta that is not HIDE adds the row, with a null
            // nickname stored as an empty string.
            if (nameMeta.isEditable() && (nameMeta.getShowMode() != ShowMode.HIDE)) {
                String dn = getLangValue("name", "");
                nameMeta.addAttr("dn", TextUtils.isEmpty(dn) ? context.getString(R.string.edit_name) : dn);
                ExtAttr name = new ExtAttr("name");
                if (null != vcard.getNickName()) {
                    name.setValue(vcard.getNickName());
                } else {
                    name.setValue("");
                }
                name.setType(1);
                name.setMeta(nameMeta);
                tmpList.add(name);
            }

            // 2.2 添加英文昵称属性
            Meta enNameMeta = metaMap.get("englishName");
            if (enNameMeta == null) {
                enNameMeta = new Meta("englishName");
                enNameMeta.addAttr("dn", context.getString(R.string.eng_name));
                enNameMeta.addAttr("showMode", ShowMode.SHOW.getValue());
                enNameMeta.addAttr("category", "normal");
                enNameMeta.addAttr("editable", String.valueOf(true));
                enNameMeta.addAttr("required", String.valueOf(false));
            }
            // The English name row follows the same pattern, with its value taken from getEngName.
            if (enNameMeta.isEditable() && (enNameMeta.getShowMode() != ShowMode.HIDE)) {
                String dn = getLangValue("englishName", "");
                enNameMeta.addAttr("dn", TextUtils.isEmpty(dn) ? context.getString(R.string.eng_name) : dn);
                ExtAttr enName = new ExtAttr("englishName");
                if (null != vcard.getEngName()) {
                    enName.setValue(vcard.getEngName());
                } else {
                    enName.setValue("");
                }
                enName.setType(1);
                enName.setMeta(enNameMeta);
                tmpList.add(enName);
            }

            // 3.添加性别属性
            Meta sexMeta = metaMap.get("gender");
            if (sexMeta == null) {
                sexMeta = new Meta("gender");
                sexMeta.addAttr("dn", context.getString(R.string.sex));
                sexMeta.addAttr("showMode", ShowMode.SHOW.getValue());
                sexMeta.addAttr("category", "normal");
                sexMeta.addAttr("editable", String.valueOf(true));
                sexMeta.addAttr("required", String.valueOf(false));
            }
            // The gender row is added only when the Vcard has a sex value; "2" shows the female
            // string and "1" the male string.
            if (sexMeta.isEditable() && sexMeta.getShowMode() != ShowMode.HIDE) {
                String dn = getLangValue("gender", "");
                sexMeta.addAttr("dn", TextUtils.isEmpty(dn) ? context.getString(R.string.sex) : dn);
                if (null != vcard.getSex()) {
                    ExtAttr gender = new ExtAttr("gender");
                    if (null != vcard.getSex()) {
                        if ((vcard.getSex()).equals("2")) {
                            gender.setValue(context.getString(R.string.female));
                        } else if ((vcard.getSex()).equals("1")) {
                            gender.setValue(context.getString(R.string.male));
                        }
                    }
                    gender.setType(1);
                    gender.setMeta(sexMeta);
                    tmpList.add(gender);
                }
            }

            // 4.添加个性签名属性
            Meta signMeta = metaMap.get("signature");
            if (signMeta == null) {
                signMeta = new Meta("signature");
                signMeta.addAttr("dn", context.getString(R.string.edit_signature));
                signMeta.addAttr("showMode", ShowMode.SHOW.getValue());
                signMeta.addAttr("category", "normal");
                signMeta.addAttr("editable", String.valueOf(true));
                signMeta.addAttr("required", String.valueOf(false));
            }
            // The signature row takes its value from getSignatrue, with null stored as an empty
            // string.
            if (signMeta.isEditable() && signMeta.getShowMode() != ShowMode.HIDE) {
                String dn = getLangValue("signature", "");
                signMeta.addAttr("dn", TextUtils.isEmpty(dn) ? context.getString(R.string.edit_signature) : dn);
                ExtAttr sign = new ExtAttr("signature");
                if (vcard.getSignatrue() != null) {
                    sign.setValue(vcard.getSignatrue());
                } else {
                    sign.setValue("");
                }
                sign.setType(1);
                sign.setMeta(signMeta);
                tmpList.add(sign);
            }

            // 5.添加绑定手机号属性
            Meta mobileMeta = metaMap.get("mobile");
            if (mobileMeta == null) {
                mobileMeta = new Meta("mobile");
                mobileMeta.addAttr("dn", context.getString(R.string.mobile));
                mobileMeta.addAttr("showMode", ShowMode.SHOW.getValue());
                mobileMeta.addAttr("category", "callNum");
                mobileMeta.addAttr("editable", String.valueOf(true));
                mobileMeta.addAttr("required", String.valueOf(false));
            }
            // The mobile row takes its default category "callNum" from the fallback meta.
            if (mobileMeta.isEditable() && mobileMeta.getShowMode() != ShowMode.HIDE) {
                String dn = getLangValue("mobile", "");
                mobileMeta.addAttr("dn", TextUtils.isEmpty(dn) ? context.getString(R.string.mobile) : dn);
                ExtAttr mobile = new ExtAttr("mobile");
                // A work cell whose phone number is empty is treated like a missing one and shows
                // the not-bound text.
                if ((null != vcard.getWorkCell()) && (!TextUtils.isEmpty(vcard.getWorkCell().getPhoneNumber()))) {
                    mobile.setValue(vcard.getWorkCell().getPhoneNumber());
                } else {
                    mobile.setValue(context.getString(R.string.no_bind_mobile));
                }
                mobile.setType(1);
                mobile.setMeta(mobileMeta);
                tmpList.add(mobile);
            }

            // 6.添加绑定公司邮箱属性
            Meta emailMeta = metaMap.get("email");
            if (emailMeta == null) {
                emailMeta = new Meta("email");
                emailMeta.addAttr("dn", context.getString(R.string.email));
                emailMeta.addAttr("showMode", ShowMode.SHOW.getValue());
                emailMeta.addAttr("category", "callNum");
                emailMeta.addAttr("editable", String.valueOf(true));
                emailMeta.addAttr("required", String.valueOf(false));
            }
            // The email row takes its value from the company email, and an empty one shows the
            // not-bound text.
            if (emailMeta.isEditable() && emailMeta.getShowMode() != ShowMode.HIDE) {
                String dn = getLangValue("email", "");
                emailMeta.addAttr("dn", TextUtils.isEmpty(dn) ? context.getString(R.string.email) : dn);
                ExtAttr email = new ExtAttr("email");
                String emailBind = vcard.getCompanyEmail();
                if (TextUtils.isEmpty(emailBind)) {
                    email.setValue(context.getString(R.string.no_bind_mobile));
                } else {
                    email.setValue(emailBind);
                }

                email.setType(1);
                email.setMeta(emailMeta);
                tmpList.add(email);
            }


            // Swaps in the new rows only after all of them are built.
            attrs.clear();
            attrs.addAll(tmpList);

        }

        /**
         * Looks up the localized display name for an attribute key: the seven personal keys use
         * fixed "vcard.personal." config ids, and any other key uses a tenement ext id built from
         * tid and key.
         */
        private String getLangValue(String key, String tid) {
            if ("avatar".equals(key)) {
                return GzbIMClient.getInstance().langModule().getLanguageConfig("vcard.personal.avatar").getMatchedLangValue(context);
            } else if ("name".equals(key)) {
                return GzbIMClient.getInstance().langModule().getLanguageConfig("vcard.personal.name").getMatchedLangValue(context);
            } else if ("englishName".equals(key)) {
                return GzbIMClient.getInstance().langModule().getLanguageConfig("vcard.personal.englishName").getMatchedLangValue(context);
            } else if ("gender".equals(key)) {
                return GzbIMClient.getInstance().langModule().getLanguageConfig("vcard.personal.gender").getMatchedLangValue(context);
            } else if ("signature".equals(key)) {
                return GzbIMClient.getInstance().langModule().getLanguageConfig("vcard.personal.signature").getMatchedLangValue(context);
            } else if ("mobile".equals(key)) {
                return GzbIMClient.getInstance().langModule().getLanguageConfig("vcard.personal.mobile").getMatchedLangValue(context);
            } else if ("email".equals(key)) {
                return GzbIMClient.getInstance().langModule().getLanguageConfig("vcard.personal.email").getMatchedLangValue(context);
            } else {
                // Tenement attributes reach this branch through buildMetaMap, which passes each
                // meta's own tid.
                return GzbIMClient.getInstance().langModule().getLanguageConfig(LangEntityIdHelper.getTenementExtId(tid, key)).getMatchedLangValue(context);
            }
        }

        public String getCurrentTid() {
            return currentTid;
        }

        /**
         * No re-sort happens here; the tenement order changes only on the next refresh.
         */
        public void setCurrentTid(String currentTid) {
            this.currentTid = currentTid;
        }

        /**
         * Rebuilds the attribute-id to Meta map from the Vcard and overwrites each meta's "dn"
         * with its localized name whenever the language config returns a non-empty one.
         */
        @WorkerThread
        private void buildMetaMap(Vcard vcard) {
            if (metaMap == null) {
                metaMap = new HashMap<>();
            } else {
                metaMap.clear();
            }

            // The HashMap copies only the map entries; the Meta objects in it are the Vcard's own,
            // so the setAttr calls below change them.
            Map<String, Meta> meta = new HashMap<>(vcard.getMetaMap());
            for (String key : meta.keySet()) {
                Meta temp = meta.get(key);
                // Example: key "name" looks up "vcard.personal.name"; a tenement key such as
                // "jobNumber" uses that meta's tid.
                String lanvalue = getLangValue(key, temp.getTid());
                if (!TextUtils.isEmpty(lanvalue)) {
                    temp.setAttr("dn", lanvalue);
                }
            }
            metaMap.putAll(meta);
        }

        /**
         * Keeps only the ext attributes whose meta is editable and not HIDE, drops tenements left
         * with none, and sorts the rest.
         */
        private void buildTenements(Vcard vcard) {
            List<TenementInfo> tenements = new ArrayList<>();
            for (TenementInfo tenement : vcard.getTenementList()) {
                Logger.i(TAG, "Tenement: " + tenement);
                List<ExtAttr> tmpList = new ArrayList<>();
                for (ExtAttr attr : tenement.getExtAttrs()) {
                    Meta meta = attr.getMeta();
                    // Without a meta, a shown, editable default is used only for the check below,
                    // so such attributes are kept; the default is not attached to the attribute.
                    if (meta == null) { //如果拿不到meta的话
                        Logger.e(TAG, "attr: " + attr);
                        meta = new Meta(attr.getId());
                        meta.addAttr("showMode", ShowMode.SHOW.getValue());
                        meta.addAttr("editable", String.valueOf(true));
                        meta.addAttr("required", String.valueOf(false));
                    }
                    if (meta.getShowMode() != ShowMode.HIDE && meta.isEditable()) {
                        tmpList.add(attr);
                    }
                }
                // The tenement's ext attribute list is replaced with the filtered one, so later
                // reads of getExtAttrs see only the editable rows.
                tenement.setExtAttrs(tmpList);
                if (tmpList.size() != 0) {
                    tenements.add(tenement);
                }
            }
            // Sorts the current tenement to the front and the rest by tid; with current "t2", the
            // tids t3, t1, t2 become t2, t1, t3.
            Collections.sort(tenements, new Comparator<TenementInfo>() {
                @Override
                public int compare(TenementInfo tenement1, TenementInfo tenement2) {
                    return compareTenement(tenement1, tenement2);
                }

                // Checks tenement1 first, so any comparison that involves the current tid puts
                // that tenement before the other.
                public int compareTenement(TenementInfo tenement1, TenementInfo tenement2) {
                    // 切换的单位放置于最前面
                    if (tenement1.getTid().equals(currentTid)) {
                        return -1;
                    } else if (tenement2.getTid().equals(currentTid)) {
                        return 1;
                    } else {
                        // Plain string order, so "t10" sorts before "t2".
                        return (tenement1.getTid()).compareTo(tenement2.getTid());
                    }
                }
            });
            // Replaced in place so the list the adapter reads is always this same object.
            this.tenements.clear();
            this.tenements.addAll(tenements);
        }

        public ProfileInfo getProfile() {
            return profile;
        }

        /**
         * The extra group is the header at position 0; with no tenements the list still shows that
         * one group.
         */
        public int getGroupCount() {
            return this.tenements.size() + 1;
        }

        /**
         * Tenement groups are offset by one: group 3 reads tenement 2.
         */
        public int getChildCount(int groupPosition) {
            int count = 0;
            if (getGroupType(groupPosition) == TYPE_HEADER) {
                count = this.attrs.size();
            } else {
                count = this.tenements.get(groupPosition - 1).getExtAttrs().size();
            }
            return count;
        }

        /**
         * Group 0 returns null; other positions return tenements.get(position - 1).
         */
        public TenementInfo getTenement(int groupPosition) {
            TenementInfo tenement = null;
            if (getGroupType(groupPosition) == TYPE_COMPANY) {
                tenement = this.tenements.get(groupPosition - 1);
            }
            return tenement;
        }

        /**
         * Only position 0 is the header; every other position is a company group.
         */
        public int getGroupType(int groupPosition) {
            return groupPosition == 0 ? TYPE_HEADER : TYPE_COMPANY;
        }

        /**
         * Header positions index attrs directly; tenement positions index that tenement's filtered
         * ext attributes.
         */
        public ExtAttr getAttr(int groupPosition, int childPosition) {
            ExtAttr attr = null;
            if (getGroupType(groupPosition) == TYPE_HEADER) {
                attr = this.attrs.get(childPosition);
            } else {
                attr = this.tenements.get(groupPosition - 1).getExtAttrs().get(childPosition);
            }
            return attr;
        }

        /**
         * Returns TYPE_AVATAR only for an attribute of type 1 with id "avatar"; every other
         * attribute gets TYPE_ATTR.
         */
        public int getChildType(int groupPosition, int childPosition) {
            ExtAttr attr = getAttr(groupPosition, childPosition);
            return attr.getType() == 1 ? (attr.getId().equals("avatar") ? TYPE_AVATAR : TYPE_ATTR) : TYPE_ATTR;
        }
    }

    /**
     * Group 0 uses this holder; its bind does nothing, so the header shows its layout exactly as
     * inflated.
     */
    private static class HeaderViewHolder extends GroupViewHolder {

        public HeaderViewHolder(Context context, View view, IEditProfileInteractListener listener) {
            super(context, view, listener);
        }

        @Override
        public void bind(boolean isExpanded, boolean showArrow, Object o) {
        }
    }

    /**
     * Row for the avatar: shows the label and the round avatar image, and a tap on the image calls
     * changeAvatar.
     */
    public static class AvatarViewHolder extends ChildViewHolder {
        private ImageView avatarView;
        private TextView tagView;

        public AvatarViewHolder(Context context, View view, IEditProfileInteractListener listener) {
            super(context, view, listener);
            tagView = (TextView) view.findViewById(R.id.tv_tag);
            avatarView = (ImageView) view.findViewById(R.id.civ_avatar);
        }


        @Override
        public void bind(ChildItem item) {
            ProfileInfo profile = null;
            // When getChildView did not attach a profile, a placeholder is built from the jid; its
            // avatar URL stays null, so only the default drawable can show.
            if (item.profile != null) {
                profile = (ProfileInfo) item.profile;
            } else {
                profile = new ProfileInfo();
                profile.nickName = item.jid;
                profile.sex = "0";
            }
            // The meta display name wins; the string resource from getLabel is used only when it
            // is missing or empty.
            if (item.meta != null && !TextUtils.isEmpty(item.meta.getDn())) {
                tagView.setText(item.meta.getDn());
            } else {
                tagView.setText(getLabel(item.attr.getId()));
            }
            Drawable defaultDrawable = GzbAvatarUtils.getDefaultUserCircleDrawable(context);
            GzbAvatarUtils.setCircleAvatar(context, avatarView, defaultDrawable, profile.avatarUrl);
            // The listener is set again on every bind, which replaces the one a recycled view had.
            avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.changeAvatar();
                }
            });
        }

        @Override
        public String getLabel(String attrId) {
            return context.getString(R.string.avatar);
        }
    }

    /**
     * Row for text attributes: shows the label and value, and sets the tap action by attribute id
     * (mobile rebind, gender change, email binding, or a generic edit).
     */
    public static class AttrViewHolder extends ChildViewHolder {
        private TextView tagView;
        private TextView valueView;
        private ImageView iconView;
        private View rootView;

        public AttrViewHolder(Context context, View view, IEditProfileInteractListener listener) {
            super(context, view, listener);
            // The whole row is the tap target, so every branch below sets rootView's listener and
            // overwrites the one left by a recycled row.
            rootView = view;
            tagView = (TextView) view.findViewById(R.id.tv_tag);
            valueView = (TextView) view.findViewById(R.id.tv_value_text);
            iconView = (ImageView) view.findViewById(R.id.iv_oper_icon);
        }

        @Override
        public void bind(ChildItem item) {
            if (item.meta != null && !TextUtils.isEmpty(item.meta.getDn())) {
                tagView.setText(item.meta.getDn());
            } else {
                tagView.setText(getLabel(item.attr.getId()));
            }
            valueView.setText(item.attr.getValue());
            // Stores the item on the icon so a handler that only has the icon view can read which
            // row it belongs to.
            iconView.setTag(item);

            // The mobile row passes the shown value to rebindAuthPhone; this can be the not-bound
            // text rather than a number.
            if (item.attr.getId().equals("mobile")) {
                final String value = item.attr.getValue();
                iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.gzb_arrow_selector));
                rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.rebindAuthPhone(value);
                        }
                    }
                });

                // A tap on the arrow icon does the same as a tap on the row.
                iconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rootView.callOnClick();
                    }
                });
            } else if (item.attr.getId().equals("gender")) {
                // Gender hides the icon and asks the listener to change the sex instead of opening
                // a text edit.
                iconView.setVisibility(View.INVISIBLE);
                rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.changeSex();
                        }
                    }
                });
            } else if (item.attr.getId().equals("email")) {//添加绑定公司邮箱
                // The email row shows the arrow and passes no value, so the listener decides how
                // to bind.
                iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.gzb_arrow_selector));
                rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (listener != null) {
                            listener.bindEmail();
                        }

                    }
                });
                iconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        rootView.callOnClick();
                    }
                });
            } else {
                // Every other attribute opens a generic text edit.
                iconView.setVisibility(View.INVISIBLE);
                rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The meta category wins; otherwise getCategory maps the id, so
                        // "workEmail" without a meta category becomes "email".
                        String category = item.meta != null && !TextUtils.isEmpty(item.meta.getCategory()) ? item.meta.getCategory() : getCategory(item.attr.getId());
                        if (listener != null) {
                            // required is false when there is no meta, so edits of such attributes
                            // are treated as optional.
                            listener.editAttr(item.attr.getId(), item.tid, item.attr.getDn(), category,
                                    item.attr.getValue(), item.meta == null ? false : item.meta.isRequired());
                        }
                    }
                });
            }
        }

        /**
         * Labels for the known attribute ids; any other id gives an empty label.
         */
        @Override
        public String getLabel(String attrId) {
            String label = "";
            if (attrId.equals("telephone")) {
                label = context.getString(R.string.telephone);
            } else if (attrId.equals("jobNumber")) {
                label = context.getString(R.string.jobnumber);
            } else if (attrId.equals("extTelephone")) {
                label = context.getString(R.string.work_pager);
            } else if (attrId.equals("mobile")) {
                label = context.getString(R.string.mobile);
            } else if (attrId.equals("name")) {
                label = context.getString(R.string.edit_name);
            } else if (attrId.equals("englishName")) {
                label = context.getString(R.string.eng_name);
            } else if (attrId.equals("gender")) {
                label = context.getString(R.string.sex);
            } else if (attrId.equals("signature")) {
                label = context.getString(R.string.edit_signature);
            } else if (attrId.equals("email")) {
                label = context.getString(R.string.email);
            } else if (attrId.equals("workEmail")) {
                label = context.getString(R.string.work_email);
            } else if (attrId.equals("orgunit")) {
                label = context.getString(R.string.department);
            } else if (attrId.equals("position")) {
                label = context.getString(R.string.position);
            }

            return label;
        }

        /**
         * Categories used by the generic edit: phone-type ids give "callNum", email ids give
         * "email", and anything else, including unknown ids, gives "normal".
         */
        @Override
        public String getCategory(String id) {
            String category = "normal";
            if (id.equals("telephone")) {
                category = "callNum";
            } else if (id.equals("jobNumber")) {
                category = "normal";
            } else if (id.equals("extTelephone")) {
                category = "callNum";
            } else if (id.equals("mobile")) {
                category = "callNum";
            } else if (id.equals("name")) {
                category = "normal";
            } else if (id.equals("englishName")) {
                category = "normal";
            } else if (id.equals("gender")) {
                category = "normal";
            } else if (id.equals("signature")) {
                category = "normal";
            } else if (id.equals("email")) {
                category = "email";
            } else if (id.equals("workEmail")) {
                category = "email";
            }
            return category;
        }
    }

    /**
     * Group row for one tenement: icon, company name, main-unit marker and an expand arrow.
     */
    private static class CompanyViewHolder extends GroupViewHolder {
        private ImageView companyIcon;
        private TextView nameView;
        private ImageView mainCorpView;
        private ImageView arrowView;

        public CompanyViewHolder(Context context, View view, IEditProfileInteractListener listener) {
            super(context, view, listener);
            companyIcon = (ImageView) view.findViewById(R.id.civ_icon);
            nameView = (TextView) view.findViewById(R.id.tv_name);
            mainCorpView = (ImageView) view.findViewById(R.id.iv_mainCorp);
            arrowView = (ImageView) view.findViewById(R.id.iv_arrow);
        }
        @Override
        public void bind(boolean isExpanded, boolean showArrow, Object item) {
            // getGroupView passes a GroupItem only to this holder, so the cast matches the company
            // group type.
            GroupItem groupItem = (GroupItem) item;
            // 头像
            Drawable defaultImage = DefaultResourceFactoryUtils.getDefaultAvaterDrawable(context, true, groupItem.tenement.getTid(), "");
            GlideImageLoader.loadCircleImage(context, companyIcon, defaultImage, groupItem.tenement.getIcon());
            // 单位名称
            nameView.setText(groupItem.tenement.getCompanyName());
            // 标记是否为主单位
            if (!TextUtils.isEmpty(groupItem.currentTid) && groupItem.currentTid.equals(groupItem.tenement.getTid())) {
                // Shown only when the current tid is non-empty and equals this tenement's tid;
                // otherwise removed from the layout.
                mainCorpView.setVisibility(View.VISIBLE);
            } else {
                mainCorpView.setVisibility(View.GONE);
            }
            // Points up when the group is open and down when it is closed.
            if (showArrow) {
                arrowView.setVisibility(View.VISIBLE);
                if (isExpanded) {
                    arrowView.setImageResource(R.drawable.icon_arrow_up_n);
                } else {
                    arrowView.setImageResource(R.drawable.icon_arrow_down_n);
                }
            } else {
                arrowView.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Per-bind data for a company row, built again on each getGroupView call.
     */
    private static class GroupItem {
        public TenementInfo tenement;
        public String currentTid;
    }
    
    /**
     * Per-bind data for a child row; profile is set only for the avatar attribute.
     */
    private static class ChildItem {
        public String tid;
        public String jid;
        public ExtAttr attr;
        public Meta meta;
        public Object profile;

        @Override
        public String toString() {
            return "DataItem{" +
                    "tid='" + tid + '\'' +
                    ", jid='" + jid + '\'' +
                    ", attr=" + attr +
                    ", meta=" + meta +
                    '}';
        }
    }

    /**
     * Header profile fields copied from the Vcard by fillProfile; AvatarViewHolder reads avatarUrl
     * from them.
     */
    private static class ProfileInfo {
        public String jid;
        public String nickName;
        public String avatarUrl;
        public String sex;
    }
}
