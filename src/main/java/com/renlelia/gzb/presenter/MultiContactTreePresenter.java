/*
 * Builds the contacts home tree: one section per tenement holding its organization, group and
 * public-account entries, followed by one sorted list of personal entries such as customer
 * service, friends, local contacts, pinned chats and subscriptions. UIConfig decides which entries
 * appear and supplies their titles, icons and order. A content observer on tenement and
 * public-account URIs and a listener on the global_config preferences both lead to reloadContacts,
 * which cancels any running ContactTreeLoadTask and starts a new one on a worker thread. The task
 * posts a ContactListEvent to the attached event bus, and attachFragment and detachFragment add
 * and remove both listeners.
 */
package com.renlelia.gzb.presenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.syvitec.sdk.constant.QueryParamConstant;
import com.syvitec.sdk.contact.GzbContactModule;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.dba.organization.TenementsTable;
import com.syvitec.sdk.dba.publicaccount.PublicAccountTable;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbIdType;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.publicaccount.GzbPublicAccountModule;
import com.syvitec.sdk.publicaccount.PublicAccount;
import com.syvitec.sdk.thread.executors.TaskRunnable;
import com.syvitec.sdk.utils.LanguageUtils;
import com.syvitec.sdk.utils.log.Logger;
import com.renlelia.gzb.R;
import com.renlelia.gzb.config.ContactExtraInfo;
import com.renlelia.gzb.config.UIConfig;
import com.renlelia.gzb.loader.ForceLoadContentObserver;
import com.renlelia.gzb.model.contact.ChatRoomContactInfo;
import com.renlelia.gzb.model.contact.ContactSection;
import com.renlelia.gzb.model.contact.ContactSection.SubContactInfo;
import com.renlelia.gzb.model.contact.CustomerServiceContactInfo;
import com.renlelia.gzb.model.contact.EnterpriseGroupContactInfo;
import com.renlelia.gzb.model.contact.FriendsContactInfo;
import com.renlelia.gzb.model.contact.HuaPingDeviceContactInfo;
import com.renlelia.gzb.model.contact.LocalContactInfo;
import com.renlelia.gzb.model.contact.OrgContactInfo;
import com.renlelia.gzb.model.contact.PublicAccountContactInfo;
import com.renlelia.gzb.model.contact.SubscribeContactInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class MultiContactTreePresenter extends BasePresenter implements SharedPreferences.OnSharedPreferenceChangeListener,
        ForceLoadContentObserver.IObserver {
    private static final String TAG = "MultiContactTreeLayoutPresenter";

    private ForceLoadContentObserver contentObserver;
    private UriMatcher uriMatcher;

    /**
     * Latest tree load, cancelled before each new one is started.
     */
    private ContactTreeLoadTask loadTask;
    private ContactSection tenementGroup;
    /**
     * Set by ContactTreeLoadTask on a worker thread when it builds the customer-service entry, and
     * read by onPublicAccountChanged. A later load that skips that entry leaves the earlier value
     * in place.
     */
    private SubContactInfo customerServiceItem;
    @Override
    public void attachView(@Nullable Object v) {
        attachFragment((Fragment) v);
    }

    @Override
    public void detachView(@Nullable Object v) {
        detachFragment((Fragment) v);
    }

    public MultiContactTreePresenter(Context ctx) {
        super(ctx, TAG);
        List<Uri> uriList = new ArrayList<>(7);
        // Three tenement URIs share one authority: the table itself (1), its update_finished child
        // (2) and its major child (3). onChange treats all three the same way.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(TenementsTable.CONTENT_URI.getEncodedAuthority(), TenementsTable.CONTENT_URI.getEncodedPath().substring(1), 1);
        uriMatcher.addURI(TenementsTable.CONTENT_URI.getEncodedAuthority(), TenementsTable.CONTENT_URI.getEncodedPath().substring(1) + "/update_finished", 2);
        uriMatcher.addURI(TenementsTable.CONTENT_URI.getEncodedAuthority(), TenementsTable.CONTENT_URI.getEncodedPath().substring(1) + "/major", 3);
        uriList.add(TenementsTable.CONTENT_URI);

        // 公众号如果发生修改，需要进行监听并刷新列表
        uriMatcher.addURI(PublicAccountTable.CONTENT_URI.getEncodedAuthority(), PublicAccountTable.CONTENT_URI.getEncodedPath().substring(1), 4);
        uriMatcher.addURI(PublicAccountTable.CONTENT_URI.getEncodedAuthority(), PublicAccountTable.CONTENT_URI.getEncodedPath().substring(1) + "/*", 4);
        uriList.add(PublicAccountTable.CONTENT_URI);
        contentObserver = new ForceLoadContentObserver(getContext(), this, uriList);
    }

    /**
     * Registers the content observer and the preference listener on each attach, so each call
     * should be matched by one detachFragment.
     */
    public void attachFragment(Fragment f) {
        super.attachView(f);
        contentObserver.registerObserver();

        registerPreferenceListener(this);
    }

    /**
     * Unregisters first, then nulls both fields. After this, onChange and attachFragment would
     * dereference null, so this instance must not be attached again.
     */
    public void detachFragment(Fragment f) {
        super.detachView(f);
        contentObserver.unregisterObserver();

        unregisterPreferenceListener(this);

        uriMatcher = null;
        contentObserver = null;
    }

    /**
     * Cancels and forgets the previous task before starting a new one, so rapid triggers leave
     * only the newest task referenced.
     */
    public void reloadContacts() {
        if (loadTask != null) {
            loadTask.cancel();
            loadTask = null;
        }
        loadTask = new ContactTreeLoadTask();
        runOnWorkerThread(loadTask);
    }

    /**
     * A URI the matcher does not know gives NO_MATCH and falls to default with no reload.
     */
    @Override
    public void onChange(boolean selfChange, Uri uri) {
        switch (uriMatcher.match(uri)) {
            case 1:
            case 2:
            case 3:
                 onTenementChanged(uri);
                break;
            case 4:
                onPublicAccountChanged(uri);
                break;
            default:
                break;
        }
    }

    /**
     * Whichever of the three tenement URIs matched, the whole tree is rebuilt.
     */
    private void onTenementChanged(Uri uri) {
        uri.getBooleanQueryParameter("batch", false);
        QueryParamConstant.MethodType.fromName(uri.getQueryParameter("method"));
        uri.getQueryParameter("tenement_id");
        reloadContacts();
    }

    /**
     * Runs only after a tree has been built that included the customer-service entry. The
     * field is set only by ContactTreeLoadTask, so before the first load this does nothing.
     */
    private void onPublicAccountChanged(Uri uri) {
        // The SDK lookup runs on a worker thread. If the customer-service account is missing, the
        // tree is left as it is.
        runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                if (customerServiceItem == null) {
                    return;
                }

                PublicAccount account = GzbIMClient.getInstance().publicAccountModule().getPublicAccountBy(GzbPublicAccountModule.getCustomServiceId());
                if (account == null) {
                    return;
                }

                reloadContacts();
            }
        });

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the dynamic UI config key matters. UIConfig is reloaded first so that the rebuilt
        // tree reads the new entries, titles and order.
        if ("client.ui.dynamic.config".equals(key)) {
            Logger.i(TAG, "onSharedPreferenceChanged, key: " + key);
            UIConfig.getInstance(getContext()).load(getContext());
            reloadContacts();
        }
    }

    /**
     * Register and unregister use the same global_config file, and Android returns the same
     * SharedPreferences instance for the same name, so removal matches registration.
     */
    public final void registerPreferenceListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getContext().getSharedPreferences("global_config", Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(listener);
    }

    public final void unregisterPreferenceListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getContext().getSharedPreferences("global_config", Context.MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * All reads go through the SDK inside one database transaction, and endTransaction closes it
     * in finally. If a read throws, the exception leaves doRun before the event is posted.
     */
    private class ContactTreeLoadTask extends TaskRunnable {
        @Override
        protected void doRun() {
            // Sections come first, one per tenement id in the order getTenementIds returns them,
            // followed by the sorted personal entries.
            List<Object> items = new LinkedList<>();

            final GzbIMClient IMClient = GzbIMClient.getInstance();
            GzbContactModule contactModule = IMClient.contactModule();
            DBHelper.beginTransaction();
            try {

                for (String tid : contactModule.getTenementIds()) {
                    String deptName = contactModule.getTenementDisplayNameByTid(tid);
                    ContactSection group = ContactSection.create(deptName, true, contactModule.getIconUrl(tid));

                    // 获取公司组织架构配置
                    ContactExtraInfo.CorpItem item = UIConfig.getInstance(getContext()).getCorpItem("org");
                    // Each corp entry is added only when its config item exists and is visible.
                    // Its title is the text for the current language, falling back to a string
                    // resource when that text is empty.
                    if (item != null && item.getVisible()) {
                        String title = LanguageUtils.getMatchedLanguageText(getContext(), item.getName(), item.getNameEn(), item.getNameTw());
                        if (TextUtils.isEmpty(title)) {
                            title = getContext().getString(R.string.organization);
                        }
                        group.addSubContact(OrgContactInfo.create(tid, item.getIcon(), title, item.getOrder(), false));
                    }

                    // 获取企业群组配置
                    item = UIConfig.getInstance(getContext()).getCorpItem("room");
                    if (item != null && item.getVisible()) {
                        String title = LanguageUtils.getMatchedLanguageText(getContext(), item.getName(), item.getNameEn(), item.getNameTw());
                        if (TextUtils.isEmpty(title)) {
                            title = getContext().getString(R.string.tenement_chatroom);
                        }

                        group.addSubContact(EnterpriseGroupContactInfo.create(tid, item.getIcon(), title, item.getOrder()));
                    }

                    item = UIConfig.getInstance(getContext()).getCorpItem("publicAccount");
                    if (item != null && item.getVisible()) {
                        String title = LanguageUtils.getMatchedLanguageText(getContext(), item.getName(), item.getNameEn(), item.getNameTw());
                        if (TextUtils.isEmpty(title)) {
                            title = getContext().getString(R.string.multi_contact_public);
                        }

                        group.addSubContact(PublicAccountContactInfo.create(tid, item.getIcon(), title, item.getOrder()));
                    }

                    // Sorted by SubContactInfo's natural ordering. Each entry carries the config
                    // order value that was passed to create.
                    Collections.sort(group.getSubContacts());
                    items.add(group);
                }

                List<SubContactInfo> otherPeriphery = new LinkedList<>();

                // 返回华平设备连接入口
                if (getContext().getResources().getBoolean(R.bool.config_huaping_device_enabled)
                        && sdk.fenvifen.DeviceUtils.isAccountConfigured(getContext())) {
                    otherPeriphery.add(HuaPingDeviceContactInfo.create("", "现场图传"));
                }

                ContactExtraInfo.PersonalItem personalItem;
                // 获取客服公众号配置
                GzbPublicAccountModule publicAccountModule = IMClient.publicAccountModule();
                // Customer service appears only when the public account exists, the config item
                // exists and the item is visible. Icon and title each fall back from the config to
                // the account's own icon URL and name. For example, an empty localized config name
                // with an account named "Help" gives the title "Help".
                PublicAccount customerServicePublicAccount = publicAccountModule.getPublicAccountBy(GzbPublicAccountModule.getCustomServiceId());

                personalItem = UIConfig.getInstance(getContext()).getOldCustomerService();
                if (customerServicePublicAccount != null && personalItem != null && personalItem.getVisible()) {
                    String logo = personalItem.getIcon();
                    if (TextUtils.isEmpty(logo)) {
                        logo = customerServicePublicAccount.getIconUrl();
                    }
                    String title = LanguageUtils.getMatchedLanguageText(getContext(), personalItem.getName(), personalItem.getNameEn(), personalItem.getNameTw());
                    if (TextUtils.isEmpty(title)) {
                        title = customerServicePublicAccount.getName();
                    }
                    customerServiceItem = CustomerServiceContactInfo.create(logo, title, personalItem.getOrder());
                    otherPeriphery.add(customerServiceItem);
                }

                // For each non-null extra item, the account is looked up by its relative id as a
                // PUBLIC GzbId. The item is shown only if that account exists and the item is
                // visible, with the same icon and title fallback as above.
                List<ContactExtraInfo.PersonalItem> other = UIConfig.getInstance(getContext()).getOhterCustomerService();
                for (ContactExtraInfo.PersonalItem item : other) {
                    if (item == null) {
                        continue;
                    }
                    PublicAccount account = publicAccountModule.getPublicAccountBy(new GzbId(item.getRelativeId(), GzbIdType.PUBLIC));
                    if (account != null && item.getVisible()) {
                        String logo = item.getIcon();
                        if (TextUtils.isEmpty(logo)) {
                            logo = account.getIconUrl();
                        }
                        String title = LanguageUtils.getMatchedLanguageText(getContext(), item.getName(), item.getNameEn(), item.getNameTw());
                        if (TextUtils.isEmpty(title)) {
                            title = account.getName();
                        }
                        otherPeriphery.add(CustomerServiceContactInfo.create(logo, title, item.getOrder()));
                    }
                }

                // The four personal entries below follow one pattern: each is skipped when its
                // config item is absent or hidden, and otherwise titled by language with a
                // string-resource fallback.
                personalItem = UIConfig.getInstance(getContext()).getPersonalItem("friend");
                if (personalItem != null && personalItem.getVisible()) {
                    String title = LanguageUtils.getMatchedLanguageText(getContext(), personalItem.getName(), personalItem.getNameEn(), personalItem.getNameTw());
                    if (TextUtils.isEmpty(title)) {
                        title = getContext().getString(R.string.my_friend);
                    }
                    otherPeriphery.add(FriendsContactInfo.create(personalItem.getIcon(), title, personalItem.getOrder()));
                }

                // 获取本地手机通讯录配置
                personalItem = UIConfig.getInstance(getContext()).getPersonalItem("localContact");
                if (personalItem != null && personalItem.getVisible()) {
                    String title = LanguageUtils.getMatchedLanguageText(getContext(), personalItem.getName(), personalItem.getNameEn(), personalItem.getNameTw());
                    if (TextUtils.isEmpty(title)) {
                        title = getContext().getString(R.string.local_contacts);
                    }
                    otherPeriphery.add(LocalContactInfo.create(personalItem.getIcon(), title, personalItem.getOrder()));
                }

                // 获取置顶聊天配置
                personalItem = UIConfig.getInstance(getContext()).getPersonalItem("top");
                if (personalItem != null && personalItem.getVisible()) {
                    String title = LanguageUtils.getMatchedLanguageText(getContext(), personalItem.getName(), personalItem.getNameEn(), personalItem.getNameTw());
                    if (TextUtils.isEmpty(title)) {
                        title = getContext().getString(R.string.normal_chatroom);
                    }
                    otherPeriphery.add(ChatRoomContactInfo.create(personalItem.getIcon(), title, personalItem.getOrder()));
                }

                // 获取订阅号配置
                personalItem = UIConfig.getInstance(getContext()).getPersonalItem("subscription");
                if (personalItem != null && personalItem.getVisible()) {
                    String title = LanguageUtils.getMatchedLanguageText(getContext(), personalItem.getName(), personalItem.getNameEn(), personalItem.getNameTw());
                    if (TextUtils.isEmpty(title)) {
                        title = getContext().getString(R.string.subscription_account);
                    }
                    otherPeriphery.add(SubscribeContactInfo.create(personalItem.getIcon(), title, personalItem.getOrder()));
                }

                // All personal entries, including customer service and the device entry, are
                // sorted together and placed after every tenement section.
                Collections.sort(otherPeriphery);
                items.addAll(otherPeriphery);

                DBHelper.setTransactionSuccessful();
            } finally {
                DBHelper.endTransaction();
            }

            // items is never null here. It is empty when there are no tenements and no entry is
            // visible.
            ContactListEvent result = new ContactListEvent();
            result.items = items;
            getAttachedEventBus().post(result);
        }
    }


    /**
     * Posted by ContactTreeLoadTask. items mixes ContactSection and SubContactInfo objects, which
     * is why its element type is Object.
     */
    public static class ContactListEvent {
        @Nullable
        public List<Object> items;
    }
}
