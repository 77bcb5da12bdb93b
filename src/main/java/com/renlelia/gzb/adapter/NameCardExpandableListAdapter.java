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
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvitec.sdk.contact.data.StatusType;
import com.syvitec.sdk.contact.vcard.ExtAttr;
import com.syvitec.sdk.contact.vcard.Meta;
import com.syvitec.sdk.contact.vcard.ShowMode;
import com.syvitec.sdk.contact.vcard.TenementInfo;
import com.syvitec.sdk.contact.vcard.Vcard;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbIdType;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.sipcall.calllogs.CallNumber;
import com.syvitec.sdk.thread.ExecutorHelper;
import com.syvitec.sdk.utils.GzbIdUtils;
import com.syvitec.uisdk.R;
import com.renlelia.gzb.utils.DefaultResourceFactoryUtils;
import com.renlelia.gzb.utils.GzbAvatarUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Expandable list of one user's vCard, as shown by NameCardActivity.
 * <p>
 * Group 0 is the header (avatar, name, online status, signature) and has no children; group 1
 * holds the personal fields (mobile, email); every further group is one company the user belongs
 * to, with its attributes. Fields whose meta is hidden are left out. Taps on a row are passed to the
 * {@link INameCardInteractListener}: numbers call, the department opens its info page, links open
 * in a web view and any other value is shown zoomed.
 */
public class NameCardExpandableListAdapter extends BaseExpandableListAdapter {

    private static final int GROUP_TYPE_HEADER = 0;
    private static final int GROUP_TYPE_PERSONAL = 1;
    private static final int GROUP_TYPE_COMPANY = 2;

    private final Context mContext;
    private final DataSource mDataSource;
    private ExpandableListView mListView;
    private boolean mIsInteractive = true;
    private StatusType mStatusType = StatusType.STATUS_DISCONNECT;
    private INameCardInteractListener mListener;

    /**
     * Callbacks for what a tap on the name card asks for.
     */
    public interface INameCardInteractListener {
        /**
         * @param tid    company of the department
         * @param userId jid of the user whose department is shown
         */
        void showDepartmentInfo(String tid, String userId);

        void showZoomText(String text);

        void showWebSite(String url);

        /**
         * @param callNumber      number to call through the VoIP engine
         * @param selectingAction phone type of the number (9 telephone, 10 extension, 16 job number)
         */
        void sipCall(CallNumber callNumber, int selectingAction);

        void gsmCall(String gsmNumId, int selectingAction);

        void showCallMenu(CallNumber callNumber, int selectingAction);

        void setMainCorp(String corpTid);

        void onClickAvatar();
    }

    public NameCardExpandableListAdapter(Context context, DataSource dataSource) {
        mContext = context;
        mDataSource = dataSource;
    }

    /**
     * The list whose groups are expanded again after every data change.
     */
    public void setListView(ExpandableListView listView) {
        mListView = listView;
    }

    /**
     * False shows the values only; no row starts a call or another screen (the avatar still
     * opens).
     */
    public void setInteractive(boolean interactive) {
        mIsInteractive = interactive;
    }

    public void setInteractListener(INameCardInteractListener listener) {
        mListener = listener;
    }

    public void updateStatus(StatusType statusType) {
        mStatusType = statusType != null ? statusType : StatusType.STATUS_DISCONNECT;
    }

    /**
     * Writes the status into the given header view, if it is one.
     */
    public void updateStatusView(View view, StatusType statusType) {
        updateStatus(statusType);
        if (view != null && view.getTag() instanceof HeaderViewHolder) {
            ((HeaderViewHolder) view.getTag()).bindStatus(mStatusType);
        }
    }

    public void setMainCorpTid(String mainCorpTid) {
        mDataSource.setMainCorpTid(mainCorpTid);
    }

    /**
     * Rebuilds the rows from the new vCard off the main thread, then redraws.
     */
    public void setVcard(final Vcard vcard) {
        if (vcard == null) {
            return;
        }
        ExecutorHelper.executeParallel(new Runnable() {
            @Override
            public void run() {
                final DataSource built = new DataSource(mContext, vcard, mDataSource.mainCorpTid);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mDataSource.vcard = built.vcard;
                        mDataSource.personalAttrs.clear();
                        mDataSource.personalAttrs.addAll(built.personalAttrs);
                        mDataSource.tenements.clear();
                        mDataSource.tenements.addAll(built.tenements);
                        notifyDataSetChanged();
                    }
                });
            }
        });
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if (mListView != null) {
            for (int i = 0; i < getGroupCount(); i++) {
                mListView.expandGroup(i);
            }
        }
    }

    @Override
    public int getGroupCount() {
        return 2 + mDataSource.tenements.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        switch (getGroupType(groupPosition)) {
            case GROUP_TYPE_HEADER:
                return 0;
            case GROUP_TYPE_PERSONAL:
                return mDataSource.personalAttrs.size();
            default:
                return mDataSource.tenements.get(groupPosition - 2).getExtAttrs().size();
        }
    }

    @Override
    public int getGroupTypeCount() {
        return 3;
    }

    @Override
    public int getGroupType(int groupPosition) {
        if (groupPosition == 0) {
            return GROUP_TYPE_HEADER;
        }
        return groupPosition == 1 ? GROUP_TYPE_PERSONAL : GROUP_TYPE_COMPANY;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return getGroupType(groupPosition) == GROUP_TYPE_COMPANY ? mDataSource.tenements.get(groupPosition - 2) : null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        if (getGroupType(groupPosition) == GROUP_TYPE_PERSONAL) {
            return mDataSource.personalAttrs.get(childPosition);
        }
        return mDataSource.tenements.get(groupPosition - 2).getExtAttrs().get(childPosition);
    }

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

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        int type = getGroupType(groupPosition);
        if (type == GROUP_TYPE_HEADER) {
            HeaderViewHolder holder;
            if (convertView != null && convertView.getTag() instanceof HeaderViewHolder) {
                holder = (HeaderViewHolder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.namecard_header, parent, false);
                holder = new HeaderViewHolder(convertView);
                convertView.setTag(holder);
            }
            holder.bind();
            return convertView;
        } else if (type == GROUP_TYPE_PERSONAL) {
            if (convertView == null || convertView.getTag() != null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.namecard_group_space, parent, false);
                convertView.setTag(null);
            }
            return convertView;
        }
        CompanyViewHolder holder;
        if (convertView != null && convertView.getTag() instanceof CompanyViewHolder) {
            holder = (CompanyViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.namecard_content, parent, false);
            holder = new CompanyViewHolder(convertView);
            convertView.setTag(holder);
        }
        holder.bind(mDataSource.tenements.get(groupPosition - 2), isExpanded);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        AttrViewHolder holder;
        if (convertView != null && convertView.getTag() instanceof AttrViewHolder) {
            holder = (AttrViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.namecard_attr_item, parent, false);
            holder = new AttrViewHolder(convertView);
            convertView.setTag(holder);
        }
        String tid = "";
        if (getGroupType(groupPosition) == GROUP_TYPE_COMPANY) {
            tid = mDataSource.tenements.get(groupPosition - 2).getTid();
        }
        holder.bind(tid, (ExtAttr) getChild(groupPosition, childPosition));
        return convertView;
    }

    private static String getStatusText(Context context, StatusType statusType) {
        switch (statusType) {
            case STATUS_PC_ONLINE:
                return context.getString(R.string.status_uc_online);
            case STATUS_MOBILE_ONLINE:
                return context.getString(R.string.status_mobile_online);
            case STATUS_PC_AWAY:
                return context.getString(R.string.status_away);
            default:
                return context.getString(R.string.status_disconnect);
        }
    }

    /**
     * Phone type of a number attribute, as CallMenuUtils uses it.
     */
    private static int getPhoneType(String attrId) {
        if ("jobNumber".equals(attrId)) {
            return 16;
        } else if ("extTelephone".equals(attrId)) {
            return 10;
        }
        return 9;
    }

    private static String getCategory(ExtAttr attr) {
        Meta meta = attr.getMeta();
        if (meta != null && !TextUtils.isEmpty(meta.getCategory())) {
            return meta.getCategory();
        }
        String id = attr.getId();
        if ("telephone".equals(id) || "extTelephone".equals(id) || "mobile".equals(id)) {
            return "callNum";
        } else if ("email".equals(id) || "workEmail".equals(id)) {
            return "email";
        }
        return "normal";
    }

    private String getLabel(ExtAttr attr) {
        if (attr.getMeta() != null && !TextUtils.isEmpty(attr.getMeta().getDn())) {
            return attr.getMeta().getDn();
        }
        String id = attr.getId();
        if ("telephone".equals(id)) {
            return mContext.getString(R.string.telephone);
        } else if ("jobNumber".equals(id)) {
            return mContext.getString(R.string.jobnumber);
        } else if ("extTelephone".equals(id)) {
            return mContext.getString(R.string.work_pager);
        } else if ("mobile".equals(id)) {
            return mContext.getString(R.string.mobile);
        } else if ("email".equals(id)) {
            return mContext.getString(R.string.email);
        } else if ("workEmail".equals(id)) {
            return mContext.getString(R.string.work_email);
        } else if ("orgunit".equals(id)) {
            return mContext.getString(R.string.department);
        } else if ("position".equals(id)) {
            return mContext.getString(R.string.position);
        }
        return TextUtils.isEmpty(attr.getDn()) ? "" : attr.getDn();
    }

    private class HeaderViewHolder {
        final ImageView avatarView;
        final TextView nameView;
        final TextView statusView;
        final TextView signatureView;

        HeaderViewHolder(View view) {
            avatarView = (ImageView) view.findViewById(R.id.civ_avatar);
            nameView = (TextView) view.findViewById(R.id.tv_nickname);
            statusView = (TextView) view.findViewById(R.id.tv_status);
            signatureView = (TextView) view.findViewById(R.id.tv_signature);
        }

        void bind() {
            Vcard vcard = mDataSource.vcard;
            String name = vcard.getNickName();
            nameView.setText(TextUtils.isEmpty(name) ? vcard.getUserId() : name);
            Drawable placeHolder = GzbAvatarUtils.getNameAvatarDrawable(mContext, String.valueOf(nameView.getText()), vcard.getUserId());
            GzbAvatarUtils.setCircleAvatar(mContext, avatarView, placeHolder, vcard.getAvatarUrl());
            avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onClickAvatar();
                    }
                }
            });
            String signature = vcard.getSignatrue();
            signatureView.setVisibility(TextUtils.isEmpty(signature) ? View.GONE : View.VISIBLE);
            signatureView.setText(signature);
            bindStatus(mStatusType);
        }

        void bindStatus(StatusType statusType) {
            statusView.setText(getStatusText(mContext, statusType));
        }
    }

    private class CompanyViewHolder {
        final ImageView companyIcon;
        final TextView nameView;
        final ImageView mainCorpView;
        final ImageView arrowView;

        CompanyViewHolder(View view) {
            companyIcon = (ImageView) view.findViewById(R.id.civ_icon);
            nameView = (TextView) view.findViewById(R.id.tv_name);
            mainCorpView = (ImageView) view.findViewById(R.id.iv_mainCorp);
            arrowView = (ImageView) view.findViewById(R.id.iv_arrow);
        }

        void bind(final TenementInfo tenement, boolean isExpanded) {
            Drawable defaultImage = DefaultResourceFactoryUtils.getDefaultAvaterDrawable(mContext, true, tenement.getTid(), "");
            GzbAvatarUtils.setCircleAvatar(mContext, companyIcon, defaultImage, tenement.getIcon());
            nameView.setText(tenement.getCompanyName());
            boolean isMain = !TextUtils.isEmpty(mDataSource.mainCorpTid) && mDataSource.mainCorpTid.equals(tenement.getTid());
            mainCorpView.setVisibility(isMain ? View.VISIBLE : View.GONE);
            arrowView.setVisibility(View.VISIBLE);
            arrowView.setImageResource(isExpanded ? R.drawable.icon_arrow_up_n : R.drawable.icon_arrow_down_n);
            // On one's own card a long press makes another company the main one.
            if (mDataSource.isSelf() && !isMain) {
                nameView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (mListener != null) {
                            mListener.setMainCorp(tenement.getTid());
                        }
                        return true;
                    }
                });
            } else {
                nameView.setOnLongClickListener(null);
            }
        }
    }

    private class AttrViewHolder {
        final View rootView;
        final TextView tagView;
        final TextView valueView;
        final ImageView iconView;

        AttrViewHolder(View view) {
            rootView = view;
            tagView = (TextView) view.findViewById(R.id.tv_tag);
            valueView = (TextView) view.findViewById(R.id.tv_value_text);
            iconView = (ImageView) view.findViewById(R.id.iv_oper_icon);
        }

        void bind(final String tid, final ExtAttr attr) {
            tagView.setText(getLabel(attr));
            final String value = attr.getValue();
            valueView.setText(value);
            final String category = getCategory(attr);
            iconView.setVisibility(View.INVISIBLE);
            iconView.setOnClickListener(null);
            rootView.setOnClickListener(null);
            rootView.setOnLongClickListener(null);
            if (TextUtils.isEmpty(value)) {
                return;
            }
            // A long press always shows the whole value, so it can be read and copied.
            rootView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (mListener != null) {
                        mListener.showZoomText(value);
                    }
                    return true;
                }
            });
            if (!mIsInteractive || mListener == null) {
                return;
            }
            View.OnClickListener clickListener;
            if (category.startsWith("callNum")) {
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageResource(R.drawable.gzb_icon_namecard_call);
                clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onCallNumber(tid, attr, category);
                    }
                };
            } else if ("orgunit".equals(attr.getId())) {
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageResource(R.drawable.gzb_arrow_selector);
                clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.showDepartmentInfo(tid, mDataSource.vcard.getJid());
                    }
                };
            } else if ("url".equals(category) || value.startsWith("http://") || value.startsWith("https://")) {
                clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.showWebSite(value);
                    }
                };
            } else {
                clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.showZoomText(value);
                    }
                };
            }
            rootView.setOnClickListener(clickListener);
            iconView.setOnClickListener(clickListener);
        }

        private void onCallNumber(String tid, ExtAttr attr, String category) {
            int type = getPhoneType(attr.getId());
            if ("callNumGSM".equals(category)) {
                mListener.gsmCall(attr.getValue(), type);
                return;
            }
            CallNumber callNumber = new CallNumber();
            callNumber.setUserId(new GzbId(GzbIdUtils.generateUserId(mDataSource.vcard.getJid()), GzbIdType.PRIVATE));
            callNumber.setNumberTid(tid);
            callNumber.setNumberAttrId(attr.getId());
            callNumber.setCallNumber(attr.getValue());
            callNumber.setShowMode(attr.getMeta() != null ? attr.getMeta().getShowMode() : ShowMode.SHOW);
            if ("callNumSIP".equals(category)) {
                mListener.sipCall(callNumber, type);
            } else {
                mListener.showCallMenu(callNumber, type);
            }
        }
    }

    /**
     * The rows of one vCard. Build it off the main thread: it reads the tenement metas from the
     * database.
     */
    public static class DataSource {
        private final Context context;
        private volatile Vcard vcard;
        private volatile String mainCorpTid;
        private final List<ExtAttr> personalAttrs = new CopyOnWriteArrayList<>();
        private final List<TenementInfo> tenements = new CopyOnWriteArrayList<>();

        @WorkerThread
        public DataSource(Context context, @NonNull Vcard vcard, String mainCorpTid) {
            this.context = context.getApplicationContext();
            this.mainCorpTid = mainCorpTid == null ? "" : mainCorpTid;
            refresh(vcard);
        }

        void setMainCorpTid(String mainCorpTid) {
            this.mainCorpTid = mainCorpTid == null ? "" : mainCorpTid;
        }

        boolean isSelf() {
            return vcard != null && TextUtils.equals(GzbIdUtils.generateUserId(vcard.getJid()),
                    GzbIMClient.getInstance().getCurrentUserId());
        }

        @WorkerThread
        synchronized void refresh(@NonNull Vcard vcard) {
            this.vcard = vcard;

            List<ExtAttr> personal = new ArrayList<>();
            String mobile = vcard.getWorkCell() != null ? vcard.getWorkCell().getPhoneNum() : "";
            if (!TextUtils.isEmpty(mobile) && vcard.getMobileShowMode() != ShowMode.HIDE) {
                ExtAttr attr = new ExtAttr("mobile", mobile, ExtAttr.TYPE_RESERVED);
                attr.setMeta(vcard.getMetaMap() != null ? vcard.getMetaMap().get("mobile") : null);
                personal.add(attr);
            }
            String email = vcard.getCompanyEmail();
            if (!TextUtils.isEmpty(email)) {
                ExtAttr attr = new ExtAttr("email", email, ExtAttr.TYPE_RESERVED);
                attr.setMeta(vcard.getMetaMap() != null ? vcard.getMetaMap().get("email") : null);
                personal.add(attr);
            }
            personalAttrs.clear();
            personalAttrs.addAll(personal);

            List<TenementInfo> list = new ArrayList<>();
            if (vcard.getTenementList() != null) {
                for (TenementInfo tenement : vcard.getTenementList()) {
                    List<ExtAttr> shown = new ArrayList<>();
                    if (tenement.getExtAttrs() != null) {
                        for (ExtAttr attr : tenement.getExtAttrs()) {
                            Meta meta = attr.getMeta();
                            if ((meta == null || meta.getShowMode() != ShowMode.HIDE) && !TextUtils.isEmpty(attr.getValue())) {
                                shown.add(attr);
                            }
                        }
                    }
                    tenement.setExtAttrs(shown);
                    list.add(tenement);
                }
            }
            // The main company comes first, the others by tid.
            final String mainTid = mainCorpTid;
            Collections.sort(list, new Comparator<TenementInfo>() {
                @Override
                public int compare(TenementInfo t1, TenementInfo t2) {
                    if (t1.getTid().equals(mainTid)) {
                        return t2.getTid().equals(mainTid) ? 0 : -1;
                    } else if (t2.getTid().equals(mainTid)) {
                        return 1;
                    }
                    return t1.getTid().compareTo(t2.getTid());
                }
            });
            tenements.clear();
            tenements.addAll(list);
        }
    }
}
