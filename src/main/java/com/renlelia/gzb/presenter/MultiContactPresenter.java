/*
 * Builds a sectioned contact list on a worker thread and posts it as a ContactListEvent on the
 * attached event bus. It creates one section per tenement, followed by a trailing "more" section.
 * A content observer on the tenements and public account tables is registered on attach. Tenement
 * changes lead to a full reload, while public account changes go to loadCustomerService. That
 * method either starts a full reload when the customer service entry must appear or vanish, or
 * edits the entry in place and posts a ContactGroupEvent. moreGroup and customServiceItem are
 * shared between both paths and are set only by a full load.
 */
package com.renlelia.gzb.presenter;

import android.content.Context;
import android.content.UriMatcher;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.syvitec.sdk.constant.QueryParamConstant;
import com.syvitec.sdk.contact.GzbContactModule;
import com.syvitec.sdk.dba.organization.TenementsTable;
import com.syvitec.sdk.dba.publicaccount.PublicAccountTable;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.publicaccount.GzbPublicAccountModule;
import com.syvitec.sdk.publicaccount.PublicAccount;
import com.syvitec.sdk.thread.executors.TaskRunnable;
import com.renlelia.gzb.R;
import com.renlelia.gzb.config.ContactExtraInfo;
import com.renlelia.gzb.config.UIConfig;
import com.renlelia.gzb.loader.ForceLoadContentObserver;
import com.renlelia.gzb.model.contact.ChatRoomContactInfo;
import com.renlelia.gzb.model.contact.ContactSection;
import com.renlelia.gzb.model.contact.CustomerServiceContactInfo;
import com.renlelia.gzb.model.contact.DepartmentContactInfo;
import com.renlelia.gzb.model.contact.EnterpriseGroupContactInfo;
import com.renlelia.gzb.model.contact.FriendsContactInfo;
import com.renlelia.gzb.model.contact.LocalContactInfo;
import com.renlelia.gzb.model.contact.OrgContactInfo;
import com.renlelia.gzb.model.contact.PublicAccountContactInfo;
import com.renlelia.gzb.model.contact.SubscribeContactInfo;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

@Deprecated
public class MultiContactPresenter extends BasePresenter implements ForceLoadContentObserver.IObserver{
    private LoadContactsTask loadTask;
    private ForceLoadContentObserver contentObserver;

    /**
     * This is the last built "more" section and stays null until the first full load finishes.
     * loadCustomerService does nothing while it is null.
     */
    private ContactSection moreGroup;
    /**
     * This is the customer service entry inside moreGroup. It is null when the entry is hidden or
     * the account is missing, and that nullness is compared against the account's presence.
     */
    private ContactSection.SubContactInfo customServiceItem;

    private UriMatcher uriMatcher;

    @Override
    public void attachView(Object view) {
        this.attachFragment((Fragment) view);
    }

    @Override
    public void detachView(Object view) {
        this.detachFragment((Fragment) view);
    }

    public static class ContactListEvent{
        /**
         * The complete ordered section list, posted after every full load.
         */
        @Nullable
        public List<ContactSection> contactGroups;
    }

    /**
     * Carries one changed entry and the section holding it, so the list can refresh a single row
     * instead of reloading.
     */
    public static class ContactGroupEvent{
        @NonNull
        public ContactSection group;
        @NonNull
        public ContactSection.SubContactInfo item;
    }

    public MultiContactPresenter(Context context) {
        super(context, "MultiContactPresenter");

        List<Uri> list = new ArrayList<>(7);

        // tenement changed
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Codes 1 to 3 cover the table path, "update_finished" and "major"; all three lead to a
        // full reload.
        uriMatcher.addURI(
                TenementsTable.CONTENT_URI.getEncodedAuthority(),
                TenementsTable.CONTENT_URI.getEncodedPath().substring(1), //getEncodedPath()会自动加上"/"
                1);
        uriMatcher.addURI(
                TenementsTable.CONTENT_URI.getEncodedAuthority(),
                TenementsTable.CONTENT_URI.getEncodedPath().substring(1) + "/update_finished",
                2);
        uriMatcher.addURI(
                TenementsTable.CONTENT_URI.getEncodedAuthority(),
                TenementsTable.CONTENT_URI.getEncodedPath().substring(1) + "/major",
                3);
        list.add(TenementsTable.CONTENT_URI);

        // customer service
        uriMatcher.addURI(
                PublicAccountTable.CONTENT_URI.getEncodedAuthority(),
                PublicAccountTable.CONTENT_URI.getEncodedPath().substring(1),
                4);
        uriMatcher.addURI(
                PublicAccountTable.CONTENT_URI.getEncodedAuthority(),
                PublicAccountTable.CONTENT_URI.getEncodedPath().substring(1) + "/*",
                4);
        list.add(PublicAccountTable.CONTENT_URI);

        contentObserver = new ForceLoadContentObserver(getContext(), this, list);
    }

    public void attachFragment(Fragment fragment) {
        super.attachView(fragment);

        // The observer is registered only after the view is attached, so reload events have a
        // target.
        contentObserver.registerObserver();
    }

    public void detachFragment(Fragment fragment) {
        super.detachView(fragment);

        contentObserver.unregisterObserver();
        // Both references are dropped after unregistering.
        uriMatcher = null;
        contentObserver = null;
    }

    public void reloadContacts() {
        // Any earlier task is cancelled and replaced before the new one is queued.
        if(loadTask != null) {
            loadTask.cancel();
            loadTask = null;
        }

        loadTask = new LoadContactsTask();
        runOnWorkerThread(loadTask);
    }

    private class LoadContactsTask extends TaskRunnable{
        @Override
        protected void doRun() {
                // All section and entry titles are resolved once, before the lists are built.
                String organizationStrong = getContext().getResources().getString(R.string.organization);
                String myDepartName = getContext().getResources().getString(R.string.my_depart);
                String multiChatName = getContext().getResources().getString(R.string.tenement_chatroom);
                String publicName = getContext().getResources().getString(R.string.multi_contact_public);
                String myFriendStr = getContext().getResources().getString(R.string.my_friend);
                String mobileContactStr = getContext().getResources().getString(R.string.moblie_contacts);
                String normalChatStr = getContext().getResources().getString(R.string.normal_chatroom);
                String customerServiceStr = getContext().getResources().getString(R.string.customer_service);
                String subscribeStr = getContext().getResources().getString(R.string.subscription_account);

                List<ContactSection> list = new LinkedList<>();

                GzbIMClient sdk = GzbIMClient.getInstance();
                GzbContactModule contactInterface = sdk.contactModule();
                for(String tenementId : contactInterface.getTenementIds()) {
                    String corpName = contactInterface.getTenementDisplayNameByTid(tenementId);
                    String currentUserId = GzbIMClient.getInstance().getCurrentUserId();
                    String departmentId = contactInterface.getDepartmentIdByTidAndUserId(tenementId, currentUserId);
                    // Each tenement section is titled with the tenement's display name. It holds
                    // four entries in fixed order: organisation, the current user's department,
                    // tenement chat rooms and public accounts.
                    list.add(ContactSection.create(corpName)
                            .addSubContact(OrgContactInfo.create(tenementId, contactInterface.getIconUrl(tenementId), organizationStrong, false))
                            .addSubContact(DepartmentContactInfo.create(tenementId, departmentId, null, myDepartName))
                            .addSubContact(EnterpriseGroupContactInfo.create(tenementId, null, multiChatName))
                            .addSubContact(PublicAccountContactInfo.create(tenementId, null, publicName))
                    );
                }

                GzbPublicAccountModule publicAccountModule = sdk.publicAccountModule();

                // The second argument depends on whether any tenement section was built.
                moreGroup = ContactSection.create(getContext().getResources().getString(R.string.more),  !list.isEmpty());
                ContactExtraInfo.PersonalItem friendItem = UIConfig.getInstance(getContext()).getPersonalItem("friend" );
                // An entry is shown unless UIConfig has an item for it whose visible flag is
                // false; missing configuration means shown.
                if(null != friendItem ? friendItem.getVisible() : true) {
                    moreGroup.addSubContact(FriendsContactInfo.create(null, myFriendStr));
                }
                ContactExtraInfo.PersonalItem localContactItem = UIConfig.getInstance(getContext()).getPersonalItem("localContact");
                if(null != localContactItem ? localContactItem.getVisible() : true) {
                    moreGroup.addSubContact(LocalContactInfo.create(null, mobileContactStr));
                }

                // The chat room entry and the subscription entry are added unconditionally.
                moreGroup.addSubContact(ChatRoomContactInfo.create(null, normalChatStr));

                // The field is cleared first so that an entry from an earlier load does not
                // survive when the account is now missing or hidden.
                MultiContactPresenter.this.customServiceItem = null;
                ContactExtraInfo.PersonalItem customServiceItem = UIConfig.getInstance(getContext()).getPersonalItem("customservice");
                if(null != customServiceItem ? customServiceItem.getVisible() : true) {
                    PublicAccount publicAccount = publicAccountModule.getPublicAccountBy(GzbPublicAccountModule.getCustomServiceId());
                    if (publicAccount != null) {
                        // An empty account name falls back to the customer_service string.
                        MultiContactPresenter.this.customServiceItem = CustomerServiceContactInfo.create(publicAccount.getIconUrl(), TextUtils.isEmpty(publicAccount.getName()) ? customerServiceStr : publicAccount.getName());
                        moreGroup.addSubContact(MultiContactPresenter.this.customServiceItem);
                    }
                }

                moreGroup.addSubContact(SubscribeContactInfo.create(null, subscribeStr));

                // Because the chat room and subscription entries are always added, this check
                // passes whenever the build reaches it.
                if(moreGroup.getSubContacts() != null && !moreGroup.getSubContacts().isEmpty())//为空不显示更多分组
                    list.add(moreGroup);

                ContactListEvent event = new ContactListEvent();
                event.contactGroups = list;
                getAttachedEventBus().post(event);
        }
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        // URIs without a registered code are ignored.
        switch (uriMatcher.match(uri)) {
            case 1:
            case 2:
            case 3:
                onContactsChanged(uri);
                break;
            case 4:
                loadCustomerService(uri);
                break;
        }
    }

    private void onContactsChanged(Uri uri) {
        boolean batch = uri.getBooleanQueryParameter("batch", false);
        QueryParamConstant.MethodType method = QueryParamConstant.MethodType.fromName(uri.getQueryParameter("method"));
        String tenementId = uri.getQueryParameter("tenement_id");

        // Every tenement change, batch or not, rebuilds all sections.
        reloadContacts();
    }

    private void loadCustomerService(Uri uri) {
        runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                // Nothing happens until a full load has created the section.
                if(moreGroup == null)
                    return;

                PublicAccount publicAccount = GzbIMClient.getInstance().publicAccountModule().getPublicAccountBy(GzbPublicAccountModule.getCustomServiceId());
                // When a shown entry appears or disappears, the section is rebuilt by a full load.
                if((publicAccount == null) != (customServiceItem == null)) {
                    ContactExtraInfo.PersonalItem item = UIConfig.getInstance(getContext()).getPersonalItem("customservice");
                    // The reload happens only if the entry is configured as visible. Otherwise,
                    // nothing changes.
                    if(null != item ? item.getVisible() : true)
                        reloadContacts();
                    return;
                }
                if(publicAccount != null) {
                    // The entry object is already inside moreGroup, so editing it in place also
                    // updates the section the list holds.
                    customServiceItem.iconUrl = publicAccount.getIconUrl();
                    String customerServiceStr = getContext().getResources().getString(R.string.customer_service);
                    customServiceItem.title = (TextUtils.isEmpty(publicAccount.getName())) ? customerServiceStr : publicAccount.getName();

                    ContactGroupEvent event = new ContactGroupEvent();
                    event.group = moreGroup;
                    event.item = customServiceItem;
                    // The event carries the same shared objects, so subscribers see the new icon
                    // and title without rebuilding the list.
                    getAttachedEventBus().post(event);
                }
            }
        });
    }
}
