/*
 * Holds the contacts-page and main-tab UI configuration in static fields that one lazily created
 * UIConfig shares. Each config arrives as an encoded string, is decoded with BytesUtils and parsed
 * by fastjson. When nothing usable is stored, a built-in encoded default is parsed, or a default
 * is assembled in code, so the lookups still have data. Contact lookups read item maps by
 * composite or plain ids. getTabs returns the tab list and queues background work that fetches
 * each tab's icon URLs through Glide, stores the drawables on the item and posts an EventBus event
 * per item. pullMainTabsConfig asks ClientConfigUtils to fetch a newer tab config and rereads it
 * on success.
 */
package com.renlelia.gzb.config;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.target.Target;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.thread.ExecutorHelper;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.BytesUtils;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Every config value lives in a static field, so all instances and the static helpers see the same
 * objects. The constructor fills only fields that are still null, while load and loadMainTabConfig
 * replace them outright.
 */
public class UIConfig {
    private static final String TAG = UIConfig.class.getSimpleName();
    /**
     * Created by the first getInstance call. The context passed then is used only for that first
     * load and is not kept.
     */
    private static UIConfig sUIConfig = null;

    /**
     * Active contact config read by every contact lookup. While it is null those lookups return
     * null or an empty list.
     */
    private static ContactExtraInfo sContactExtraInfoInstance = null;
    /**
     * Built-in contact config, built once by getDefaultContactExtraInfo and returned unchanged by
     * every later call.
     */
    private static ContactExtraInfo sDefaultInstance = null;
    /**
     * Active tab config that getTabs reads. It is replaced by loadMainTabConfig and by a
     * successful pull.
     */
    private static MainTabExtraInfo sMainTabExtraInfoInstance = null;
    /**
     * Last result of getDefaultMainTabExtraInfo. Unlike sDefaultInstance it is rebuilt on every
     * call instead of being returned from cache.
     */
    private static MainTabExtraInfo sMainTabDefaultInstance = null;

    /**
     * Later calls return the same object and ignore their context. To pick up a changed config,
     * call load or loadMainTabConfig on the returned object.
     */
    public static UIConfig getInstance(Context context) {
        if (sUIConfig == null) {
            sUIConfig = new UIConfig(context);
        }
        return sUIConfig;
    }

    /**
     * Contact config is taken from the stored preference first and from the built-in default
     * second. A field that is already set, for example by an earlier load, is left as it is.
     */
    private UIConfig(Context context) {
        if (sContactExtraInfoInstance == null) {
            sContactExtraInfoInstance = getContactExtraInfo(context);
            if (sContactExtraInfoInstance == null) {
                Logger.w(TAG, "ui config is NULL, use defalut config");
                sContactExtraInfoInstance = getDefaultContactExtraInfo(context);
            }
        }
        // The tab config comes from getDefaultMainTabExtraInfo, which tries the pulled tabs file,
        // then the built-in config, then an empty object.
        if (sMainTabExtraInfoInstance == null) {
            sMainTabExtraInfoInstance = getDefaultMainTabExtraInfo(context);
            if (sMainTabExtraInfoInstance == null) {
                Logger.w(TAG, "ui config is NULL, use defalut config");
                sMainTabExtraInfoInstance = getMainTabExtraInfo(context);
            }
        }
    }

    /**
     * Rereads the stored contact preference and replaces the active config even when an earlier
     * load succeeded. If the stored value is empty or cannot be parsed, the cached built-in
     * default takes its place. Returns this so calls can be chained.
     */
    public synchronized UIConfig load(Context context) {
        sContactExtraInfoInstance = getContactExtraInfo(context);
        if (sContactExtraInfoInstance == null) {
            Logger.w(TAG, "ui config is NULL, use defalut config");
            sContactExtraInfoInstance = getDefaultContactExtraInfo(context);
        }
        return this;
    }

    /**
     * Replaces the active tab config with a freshly built one. Drawables that prepareTabs set on
     * the old items are not carried over, so getTabs must be called again to load icons for the
     * new items.
     */
    public synchronized UIConfig loadMainTabConfig(Context context) {
        sMainTabExtraInfoInstance = getDefaultMainTabExtraInfo(context);
        if (sMainTabExtraInfoInstance == null) {
            Logger.w(TAG, "ui config is NULL, use defalut config");
            sMainTabExtraInfoInstance = getMainTabExtraInfo(context);
        }
        return this;
    }

    /**
     * The fetch itself is done by ClientConfigUtils. On success the active tab config is rebuilt
     * from whatever getDefaultMainTabExtraInfo reads next. Errors are dropped, so the current tabs
     * stay in place and no icons are reloaded on either path.
     */
    public void pullMainTabsConfig(final Context context) {
        ClientConfigUtils.pullMainTabsConfig(context, new IResult<Void, Exception>() {
            @Override
            public void onSuccess(Void data) {
                sMainTabExtraInfoInstance = getDefaultMainTabExtraInfo(context);
            }

            @Override
            public void onError(Exception error) {

            }
        });
    }

    /**
     * The key is the id repeated around an underscore, so id "friend" looks up "friend_friend".
     * Any exception along the chain, such as missing contact items or a missing map, is printed
     * and yields null, as does an absent key.
     */
    public synchronized ContactExtraInfo.PersonalItem getPersonalItem(String id) {
        if (sContactExtraInfoInstance != null) {
            try {
                return sContactExtraInfoInstance.getContactItems().getPersonalItemsMap().get(id + "_" + id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Tries "customservice_customservice_customerservice" first and
     * "customservice_customservice_customservice" only when the first is absent. Returns null when
     * neither key is present, when no config is loaded or when the lookup chain throws.
     */
    public synchronized ContactExtraInfo.PersonalItem getOldCustomerService() {
        if (sContactExtraInfoInstance != null) {
            try {
                ContactExtraInfo.PersonalItem item = sContactExtraInfoInstance.getContactItems().getPersonalItemsMap().get("customservice_customservice_customerservice");

                if (item == null) {
                    item = sContactExtraInfoInstance.getContactItems().getPersonalItemsMap().get("customservice_customservice_customservice");
                }

                return item;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns a new list on each call, empty when no config is loaded or the lookup throws. Items
     * come in the map's iteration order.
     */
    public synchronized List<ContactExtraInfo.PersonalItem> getOhterCustomerService() {
        List<ContactExtraInfo.PersonalItem> personalItems = new LinkedList<>();

        if (sContactExtraInfoInstance != null) {
            try {
                Map<String, ContactExtraInfo.PersonalItem> personalItemsMap = sContactExtraInfoInstance.getContactItems().getPersonalItemsMap();

                Iterator<Map.Entry<String, ContactExtraInfo.PersonalItem>> iterator = personalItemsMap.entrySet().iterator();
                // The header only tests hasNext, and entry is assigned at the top of the body.
                for(Map.Entry<String, ContactExtraInfo.PersonalItem> entry; iterator.hasNext();) {
                    entry = iterator.next();

                    // Keeps every key containing "customservice" except the first key
                    // getOldCustomerService tries. For example, keys
                    // "customservice_customservice_customservice" and "customservice_a_b" are both
                    // kept, "customservice_customservice_customerservice" is skipped, and
                    // "friend_friend" does not match.
                    if (!"customservice_customservice_customerservice".equals(entry.getKey()) && entry.getKey().contains("customservice")) {
                        personalItems.add(entry.getValue());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return personalItems;
    }

    /**
     * Unlike getPersonalItem, the id is used as given, with no doubling, so "org" looks up "org".
     * Returns null on an absent key, when no config is loaded or when the chain throws.
     */
    public synchronized ContactExtraInfo.CorpItem getCorpItem(String id) {
        if (sContactExtraInfoInstance != null) {
            try {
                return sContactExtraInfoInstance.getContactItems().getCorpItemsMap().get(id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns null when the preference is empty or cannot be decoded or parsed, and callers supply
     * the built-in default in that case.
     */
    @NonNull
    private static synchronized ContactExtraInfo getContactExtraInfo(Context context) {
        ContactExtraInfo contactExtraInfoInstance = null;
        // The stored value is empty when the key was never written. It is decoded with BytesUtils
        // before JSON parsing, and a decode or parse failure is logged and yields null.
        String contactConfig = SharePreHelper.getGeneralConfig(context, "client.ui.dynamic.config", "");
        if (TextUtils.isEmpty(contactConfig)) {
            Logger.e(TAG, "ui config is NULL");
        } else {
            try {
                contactExtraInfoInstance = JSON.parseObject(BytesUtils.decode(contactConfig), ContactExtraInfo.class);
            } catch (Exception e) {
                // The raw encoded string is written to the log along with the exception.
                Logger.e(TAG, "#getContactExtraInfo : json数据格式有误" + contactConfig, e);
            }
        }

        return contactExtraInfoInstance;
    }

    /**
     * Builds the default only once: it parses the embedded encoded config and, if that yields
     * nothing, assembles a config in code. Later calls return the cached object. The context is
     * used only for string resources in the coded branch.
     */
    private static synchronized ContactExtraInfo getDefaultContactExtraInfo(final Context context) {
        if (sDefaultInstance != null) {
            return sDefaultInstance;
        }

        try {
            // Embedded encoded config. It goes through the same BytesUtils decode as the stored
            // one before parsing.
            String defaultContactConfig = "ewogICAgImNvbnRhY3RJdGVtcyI6IHsKICAgICAgICAidmVyc2lvbiI6ICJ4eHgiLAogICAgICAgICJwZXJzb25hbEl0ZW1zIjogW3sKICAgICAgICAgICAgImlkIjogImN1c3RvbXNlcnZpY2UiLAogICAgICAgICAgICAibmFtZSI6ICLlubPlj7DlrqLmnI0iLAogICAgICAgICAgICAiaWNvbiI6ICIiLAogICAgICAgICAgICAidmlzaWJsZSI6IHRydWUsCiAgICAgICAgICAgICJvcmRlciI6IDEKICAgICAgICB9LCB7CiAgICAgICAgICAgICJpZCI6ICJmcmllbmQiLAogICAgICAgICAgICAibmFtZSI6ICLmiJHnmoTlpb3lj4siLAogICAgICAgICAgICAiaWNvbiI6ICIiLAogICAgICAgICAgICAidmlzaWJsZSI6IHRydWUsCiAgICAgICAgICAgICJvcmRlciI6IDIKICAgICAgICB9LCB7CiAgICAgICAgICAgICJpZCI6ICJ0b3AiLAogICAgICAgICAgICAibmFtZSI6ICLluLjnlKjnvqTnu4QiLAogICAgICAgICAgICAiaWNvbiI6ICIiLAogICAgICAgICAgICAidmlzaWJsZSI6IHRydWUsCiAgICAgICAgICAgICJvcmRlciI6IDMKICAgICAgICB9LCB7CiAgICAgICAgICAgICJpZCI6ICJzdWJzY3JpcHRpb24iLAogICAgICAgICAgICAibmFtZSI6ICLmiJHnmoTorqLpmIUiLAogICAgICAgICAgICAiaWNvbiI6ICIiLAogICAgICAgICAgICAidmlzaWJsZSI6IHRydWUsCiAgICAgICAgICAgICJvcmRlciI6IDQKICAgICAgICB9LCB7CiAgICAgICAgICAgICJpZCI6ICJsb2NhbENvbnRhY3QiLAogICAgICAgICAgICAibmFtZSI6ICLmiYvmnLrpgJrorq/lvZUiLAogICAgICAgICAgICAiaWNvbiI6ICIiLAogICAgICAgICAgICAidmlzaWJsZSI6IHRydWUsCiAgICAgICAgICAgICJvcmRlciI6IDUKICAgICAgICB9XSwKICAgICAgICAiY29ycEl0ZW1zIjogW3sKICAgICAgICAgICAgImlkIjogIm9yZyIsCiAgICAgICAgICAgICJuYW1lIjogIue7hOe7h+mDqOmXqCIsCiAgICAgICAgICAgICJpY29uIjogIiIsCiAgICAgICAgICAgICJ2aXNpYmxlIjogdHJ1ZSwKICAgICAgICAgICAgIm9yZGVyIjogMQogICAgICAgIH0sIHsKICAgICAgICAgICAgImlkIjogInJvb20iLAogICAgICAgICAgICAibmFtZSI6ICLkvIHkuJrnvqTnu4QiLAogICAgICAgICAgICAiaWNvbiI6ICIiLAogICAgICAgICAgICAidmlzaWJsZSI6IHRydWUsCiAgICAgICAgICAgICJvcmRlciI6IDIKICAgICAgICB9LCB7CiAgICAgICAgICAgICJpZCI6ICJwdWJsaWNBY2NvdW50IiwKICAgICAgICAgICAgIm5hbWUiOiAi5YWs5ZGK6LSm5Y+3IiwKICAgICAgICAgICAgImljb24iOiAiIiwKICAgICAgICAgICAgInZpc2libGUiOiB0cnVlLAogICAgICAgICAgICAib3JkZXIiOiAzCiAgICAgICAgfV0KICAgIH0KfQ==";
            sDefaultInstance = JSON.parseObject(BytesUtils.decode(defaultContactConfig), ContactExtraInfo.class);
        } catch (IOException e) {
            Logger.e(TAG, "#getContactExtraInfo : 默认json数据格式有误ewogICAgImNvbnRhY3RJdGVtcyI6IHsKICAgICAgICAidmVyc2lvbiI6ICJ4eHgiLAogICAgICAgICJwZXJzb25hbEl0ZW1zIjogW3sKICAgICAgICAgICAgImlkIjogImN1c3RvbXNlcnZpY2UiLAogICAgICAgICAgICAibmFtZSI6ICLlubPlj7DlrqLmnI0iLAogICAgICAgICAgICAiaWNvbiI6ICIiLAogICAgICAgICAgICAidmlzaWJsZSI6IHRydWUsCiAgICAgICAgICAgICJvcmRlciI6IDEKICAgICAgICB9LCB7CiAgICAgICAgICAgICJpZCI6ICJmcmllbmQiLAogICAgICAgICAgICAibmFtZSI6ICLmiJHnmoTlpb3lj4siLAogICAgICAgICAgICAiaWNvbiI6ICIiLAogICAgICAgICAgICAidmlzaWJsZSI6IHRydWUsCiAgICAgICAgICAgICJvcmRlciI6IDIKICAgICAgICB9LCB7CiAgICAgICAgICAgICJpZCI6ICJ0b3AiLAogICAgICAgICAgICAibmFtZSI6ICLluLjnlKjnvqTnu4QiLAogICAgICAgICAgICAiaWNvbiI6ICIiLAogICAgICAgICAgICAidmlzaWJsZSI6IHRydWUsCiAgICAgICAgICAgICJvcmRlciI6IDMKICAgICAgICB9LCB7CiAgICAgICAgICAgICJpZCI6ICJzdWJzY3JpcHRpb24iLAogICAgICAgICAgICAibmFtZSI6ICLmiJHnmoTorqLpmIUiLAogICAgICAgICAgICAiaWNvbiI6ICIiLAogICAgICAgICAgICAidmlzaWJsZSI6IHRydWUsCiAgICAgICAgICAgICJvcmRlciI6IDQKICAgICAgICB9LCB7CiAgICAgICAgICAgICJpZCI6ICJsb2NhbENvbnRhY3QiLAogICAgICAgICAgICAibmFtZSI6ICLmiYvmnLrpgJrorq/lvZUiLAogICAgICAgICAgICAiaWNvbiI6ICIiLAogICAgICAgICAgICAidmlzaWJsZSI6IHRydWUsCiAgICAgICAgICAgICJvcmRlciI6IDUKICAgICAgICB9XSwKICAgICAgICAiY29ycEl0ZW1zIjogW3sKICAgICAgICAgICAgImlkIjogIm9yZyIsCiAgICAgICAgICAgICJuYW1lIjogIue7hOe7h+mDqOmXqCIsCiAgICAgICAgICAgICJpY29uIjogIiIsCiAgICAgICAgICAgICJ2aXNpYmxlIjogdHJ1ZSwKICAgICAgICAgICAgIm9yZGVyIjogMQogICAgICAgIH0sIHsKICAgICAgICAgICAgImlkIjogInJvb20iLAogICAgICAgICAgICAibmFtZSI6ICLkvIHkuJrnvqTnu4QiLAogICAgICAgICAgICAiaWNvbiI6ICIiLAogICAgICAgICAgICAidmlzaWJsZSI6IHRydWUsCiAgICAgICAgICAgICJvcmRlciI6IDIKICAgICAgICB9LCB7CiAgICAgICAgICAgICJpZCI6ICJwdWJsaWNBY2NvdW50IiwKICAgICAgICAgICAgIm5hbWUiOiAi5YWs5ZGK6LSm5Y+3IiwKICAgICAgICAgICAgImljb24iOiAiIiwKICAgICAgICAgICAgInZpc2libGUiOiB0cnVlLAogICAgICAgICAgICAib3JkZXIiOiAzCiAgICAgICAgfV0KICAgIH0KfQ==", e);
        } finally {
            // Reached whenever the embedded config produced no object. The coded default has
            // version "0.0.0", five personal items ordered 1 to 5 and three corp items ordered 1
            // to 3, all visible.
            if (sDefaultInstance == null) {
                // 底层配置都没有的情况下, 自己生成一份默认的.
                sDefaultInstance = new ContactExtraInfo();

                // 生成联系人列表配置数据
                ContactExtraInfo.ContactItems contactItems = new ContactExtraInfo.ContactItems();
                contactItems.setVersion("0.0.0");

                // 联系人类型
                ContactExtraInfo.PersonalItem personalItemCustomerService = new ContactExtraInfo.PersonalItem();
                // Each personal item gets the same value for id, category id and relative id. This
                // first item is the only one given no name.
                personalItemCustomerService.setId("customservice");
                personalItemCustomerService.setCategoryId("customservice");
                personalItemCustomerService.setRelativeId("customservice");
                personalItemCustomerService.setVisible(true);
                personalItemCustomerService.setOrder(1);
                contactItems.addPersonalItem(personalItemCustomerService);

                ContactExtraInfo.PersonalItem personalItemFriend = new ContactExtraInfo.PersonalItem();
                personalItemFriend.setId("friend");
                personalItemFriend.setCategoryId("friend");
                personalItemFriend.setRelativeId("friend");
                // Names of the coded items come from string resources of the UI SDK, so they
                // follow the device locale at the moment the default is first built.
                personalItemFriend.setName(context.getString(com.syvitec.uisdk.R.string.my_friend));
                personalItemFriend.setVisible(true);
                personalItemFriend.setOrder(2);
                contactItems.addPersonalItem(personalItemFriend);

                ContactExtraInfo.PersonalItem personalItemTop = new ContactExtraInfo.PersonalItem();
                personalItemTop.setId("top");
                personalItemTop.setCategoryId("top");
                personalItemTop.setRelativeId("top");
                personalItemTop.setName(context.getString(com.syvitec.uisdk.R.string.normal_chatroom));
                personalItemTop.setVisible(true);
                personalItemTop.setOrder(3);
                contactItems.addPersonalItem(personalItemTop);

                ContactExtraInfo.PersonalItem personalItemSubscription = new ContactExtraInfo.PersonalItem();
                personalItemSubscription.setId("subscription");
                personalItemSubscription.setCategoryId("subscription");
                personalItemSubscription.setRelativeId("subscription");
                personalItemSubscription.setName(context.getString(com.syvitec.uisdk.R.string.subscription_account));
                personalItemSubscription.setVisible(true);
                personalItemSubscription.setOrder(4);
                contactItems.addPersonalItem(personalItemSubscription);

                ContactExtraInfo.PersonalItem personalItemLocalContact = new ContactExtraInfo.PersonalItem();
                personalItemLocalContact.setId("localContact");
                personalItemLocalContact.setCategoryId("localContact");
                personalItemLocalContact.setRelativeId("localContact");
                personalItemLocalContact.setName(context.getString(com.syvitec.uisdk.R.string.mobile_contact));
                personalItemLocalContact.setVisible(true);
                personalItemLocalContact.setOrder(5);
                contactItems.addPersonalItem(personalItemLocalContact);

                // 通讯录类型
                ContactExtraInfo.CorpItem corpItemOrg = new ContactExtraInfo.CorpItem();
                // Corp items get only an id, a name, visibility and an order, with no category or
                // relative id.
                corpItemOrg.setId("org");
                corpItemOrg.setName(context.getString(com.syvitec.uisdk.R.string.organization));
                corpItemOrg.setVisible(true);
                corpItemOrg.setOrder(1);
                contactItems.addCorpItem(corpItemOrg);

                ContactExtraInfo.CorpItem corpItemRoom = new ContactExtraInfo.CorpItem();
                corpItemRoom.setId("room");
                corpItemRoom.setName(context.getString(com.syvitec.uisdk.R.string.tenement_chatroom));
                corpItemRoom.setVisible(true);
                corpItemRoom.setOrder(2);
                contactItems.addCorpItem(corpItemRoom);

                ContactExtraInfo.CorpItem corpItemPublicAccount = new ContactExtraInfo.CorpItem();
                corpItemPublicAccount.setId("publicAccount");
                corpItemPublicAccount.setName(context.getString(com.syvitec.uisdk.R.string.multi_contact_public));
                corpItemPublicAccount.setVisible(true);
                corpItemPublicAccount.setOrder(3);
                contactItems.addCorpItem(corpItemPublicAccount);

                // The method is synchronized on the class and is the only code that reads
                // sDefaultInstance, so no caller receives it before its contact items are attached
                // here.
                sDefaultInstance.setContactItems(contactItems);
            }
        }

        return sDefaultInstance;
    }

    /**
     * Same steps as getContactExtraInfo, applied to the tab preference key. Returns null on an
     * empty value or a decode or parse failure.
     */
    @NonNull
    private static synchronized MainTabExtraInfo getMainTabExtraInfo(Context context) {
        MainTabExtraInfo mainTabExtraInfoInstance = null;
        String contactConfig = SharePreHelper.getGeneralConfig(context, "client.ui.dynamic.mainTabConfig", "");
        if (TextUtils.isEmpty(contactConfig)) {
            Logger.e(TAG, "ui config is NULL");
        } else {
            try {
                mainTabExtraInfoInstance = JSON.parseObject(BytesUtils.decode(contactConfig), MainTabExtraInfo.class);
            } catch (Exception e) {
                Logger.e(TAG, "#getMainTabExtraInfo : json数据格式有误" + contactConfig, e);
            }
        }

        return mainTabExtraInfoInstance;
    }

    /**
     * Rebuilds the tab config on every call rather than caching it. It tries the pulled tabs file,
     * then the built-in encoded config, then an empty object, and also stores the result in
     * sMainTabDefaultInstance.
     */
    private static synchronized MainTabExtraInfo getDefaultMainTabExtraInfo(final Context context) {
        try {
            // The pulled tabs file is preferred, and the built-in config is used when reading it
            // yields an empty string.
            String mainTabsConfig = ClientConfigUtils.readMainTabsConfigs(context);
            if (TextUtils.isEmpty(mainTabsConfig)) {
                // Built-in encoded tab config. The same string is used again below when the pulled
                // config turns out to be unusable.
                mainTabsConfig = "ewogICJ0YWJzIjogewogICAgIml0ZW1zIjogWwogICAgICB7CiAgICAgICAgImlkIjogIm1lc3NhZ2UiLAogICAgICAgICJuYW1lIjogIua2iOaBryIsCiAgICAgICAgIm5hbWVFTiI6ICIiLAogICAgICAgICJuYW1lVFciOiAiIiwKICAgICAgICAiaWNvbiI6ICIiLAogICAgICAgICJhY3RpdmVJY29uIjogIiIsCiAgICAgICAgIndpbkljb24iOiAiIiwKICAgICAgICAiYXZhaWxhYmxlIjogIndpbmRvd3N8YW5kcm9pZHxpb3MiLAogICAgICAgICJvcmRlciI6IDAsCiAgICAgICAgInZpc2libGUiOiB0cnVlCiAgICAgIH0sCiAgICAgIHsKICAgICAgICAiaWQiOiAiY2FsbCIsCiAgICAgICAgIm5hbWUiOiAi6YCa6K+dIiwKICAgICAgICAiaWNvbiI6ICIiLAogICAgICAgICJhY3RpdmVJY29uIjogIiIsCiAgICAgICAgIndpbkljb24iOiAiIiwKICAgICAgICAiZGlhbEljb24iOiAiIiwKICAgICAgICAiYWN0aXZlRGlhbEljb24iOiAiIiwKICAgICAgICAiYXZhaWxhYmxlIjogIndpbmRvd3N8YW5kcm9pZHxpb3MiLAogICAgICAgICJvcmRlciI6IDEsCiAgICAgICAgInZpc2libGUiOiB0cnVlCiAgICAgIH0sCiAgICAgIHsKICAgICAgICAiaWQiOiAiY29udGFjdCIsCiAgICAgICAgIm5hbWUiOiAi6IGU57O7IiwKICAgICAgICAiaWNvbiI6ICIiLAogICAgICAgICJhY3RpdmVJY29uIjogIiIsCiAgICAgICAgIndpbkljb24iOiAiIiwKICAgICAgICAiYXZhaWxhYmxlIjogIndpbmRvd3N8YW5kcm9pZHxpb3MiLAogICAgICAgICJvcmRlciI6IDIsCiAgICAgICAgInZpc2libGUiOiB0cnVlCiAgICAgIH0sCiAgICAgIHsKICAgICAgICAiaWQiOiAiYXBwIiwKICAgICAgICAibmFtZSI6ICLlupTnlKgiLAogICAgICAgICJpY29uIjogIiIsCiAgICAgICAgImFjdGl2ZUljb24iOiAiIiwKICAgICAgICAid2luSWNvbiI6ICIiLAogICAgICAgICJhdmFpbGFibGUiOiAid2luZG93c3xhbmRyb2lkfGlvcyIsCiAgICAgICAgIm9yZGVyIjogMywKICAgICAgICAidmlzaWJsZSI6IHRydWUKICAgICAgfQogICAgXSwKICAgICJ2ZXJzaW9uIjogIi0xIgogIH0KfQ==";
            }
            try {
                // Any failure here is swallowed without logging and handled by the checks below.
                sMainTabDefaultInstance = JSON.parseObject(BytesUtils.decode(mainTabsConfig), MainTabExtraInfo.class);
            } catch (Exception e) {
                // Resets the shared field, which still holds the previous call's result, so the
                // check below judges only this call's parse.
                sMainTabDefaultInstance = null;
            }

            // A config that fails to decode or parse, or has no tabs, a null tab list or an empty
            // tab list, is treated like a missing one. In that case the built-in config is parsed
            // instead, so a malformed pulled file or one with zero items never empties the tab bar.
            if (sMainTabDefaultInstance == null
                    || sMainTabDefaultInstance.getTabs() == null
                    || sMainTabDefaultInstance.getTabs().getItems() == null
                    || sMainTabDefaultInstance.getTabs().getItems().size() == 0) {
                mainTabsConfig = "ewogICJ0YWJzIjogewogICAgIml0ZW1zIjogWwogICAgICB7CiAgICAgICAgImlkIjogIm1lc3NhZ2UiLAogICAgICAgICJuYW1lIjogIua2iOaBryIsCiAgICAgICAgIm5hbWVFTiI6ICIiLAogICAgICAgICJuYW1lVFciOiAiIiwKICAgICAgICAiaWNvbiI6ICIiLAogICAgICAgICJhY3RpdmVJY29uIjogIiIsCiAgICAgICAgIndpbkljb24iOiAiIiwKICAgICAgICAiYXZhaWxhYmxlIjogIndpbmRvd3N8YW5kcm9pZHxpb3MiLAogICAgICAgICJvcmRlciI6IDAsCiAgICAgICAgInZpc2libGUiOiB0cnVlCiAgICAgIH0sCiAgICAgIHsKICAgICAgICAiaWQiOiAiY2FsbCIsCiAgICAgICAgIm5hbWUiOiAi6YCa6K+dIiwKICAgICAgICAiaWNvbiI6ICIiLAogICAgICAgICJhY3RpdmVJY29uIjogIiIsCiAgICAgICAgIndpbkljb24iOiAiIiwKICAgICAgICAiZGlhbEljb24iOiAiIiwKICAgICAgICAiYWN0aXZlRGlhbEljb24iOiAiIiwKICAgICAgICAiYXZhaWxhYmxlIjogIndpbmRvd3N8YW5kcm9pZHxpb3MiLAogICAgICAgICJvcmRlciI6IDEsCiAgICAgICAgInZpc2libGUiOiB0cnVlCiAgICAgIH0sCiAgICAgIHsKICAgICAgICAiaWQiOiAiY29udGFjdCIsCiAgICAgICAgIm5hbWUiOiAi6IGU57O7IiwKICAgICAgICAiaWNvbiI6ICIiLAogICAgICAgICJhY3RpdmVJY29uIjogIiIsCiAgICAgICAgIndpbkljb24iOiAiIiwKICAgICAgICAiYXZhaWxhYmxlIjogIndpbmRvd3N8YW5kcm9pZHxpb3MiLAogICAgICAgICJvcmRlciI6IDIsCiAgICAgICAgInZpc2libGUiOiB0cnVlCiAgICAgIH0sCiAgICAgIHsKICAgICAgICAiaWQiOiAiYXBwIiwKICAgICAgICAibmFtZSI6ICLlupTnlKgiLAogICAgICAgICJpY29uIjogIiIsCiAgICAgICAgImFjdGl2ZUljb24iOiAiIiwKICAgICAgICAid2luSWNvbiI6ICIiLAogICAgICAgICJhdmFpbGFibGUiOiAid2luZG93c3xhbmRyb2lkfGlvcyIsCiAgICAgICAgIm9yZGVyIjogMywKICAgICAgICAidmlzaWJsZSI6IHRydWUKICAgICAgfQogICAgXSwKICAgICJ2ZXJzaW9uIjogIi0xIgogIH0KfQ==";
                // Exceptions other than IOException from this parse are not caught here. The
                // finally block still puts an empty object in place before they propagate.
                sMainTabDefaultInstance = JSON.parseObject(BytesUtils.decode(mainTabsConfig), MainTabExtraInfo.class);
            }
        } catch (IOException e) {
            // The first decode and parse has its own catch, so an IOException here comes from
            // outside it, such as the decode of the built-in fallback.
            Logger.e(TAG, "#getDefaultMainTabExtraInfo : 默认json数据格式有误ewogICJ0YWJzIjogewogICAgIml0ZW1zIjogWwogICAgICB7CiAgICAgICAgImlkIjogIm1lc3NhZ2UiLAogICAgICAgICJuYW1lIjogIua2iOaBryIsCiAgICAgICAgIm5hbWVFTiI6ICIiLAogICAgICAgICJuYW1lVFciOiAiIiwKICAgICAgICAiaWNvbiI6ICIiLAogICAgICAgICJhY3RpdmVJY29uIjogIiIsCiAgICAgICAgIndpbkljb24iOiAiIiwKICAgICAgICAiYXZhaWxhYmxlIjogIndpbmRvd3N8YW5kcm9pZHxpb3MiLAogICAgICAgICJvcmRlciI6IDAsCiAgICAgICAgInZpc2libGUiOiB0cnVlCiAgICAgIH0sCiAgICAgIHsKICAgICAgICAiaWQiOiAiY2FsbCIsCiAgICAgICAgIm5hbWUiOiAi6YCa6K+dIiwKICAgICAgICAiaWNvbiI6ICIiLAogICAgICAgICJhY3RpdmVJY29uIjogIiIsCiAgICAgICAgIndpbkljb24iOiAiIiwKICAgICAgICAiZGlhbEljb24iOiAiIiwKICAgICAgICAiYWN0aXZlRGlhbEljb24iOiAiIiwKICAgICAgICAiYXZhaWxhYmxlIjogIndpbmRvd3N8YW5kcm9pZHxpb3MiLAogICAgICAgICJvcmRlciI6IDEsCiAgICAgICAgInZpc2libGUiOiB0cnVlCiAgICAgIH0sCiAgICAgIHsKICAgICAgICAiaWQiOiAiY29udGFjdCIsCiAgICAgICAgIm5hbWUiOiAi6IGU57O7IiwKICAgICAgICAiaWNvbiI6ICIiLAogICAgICAgICJhY3RpdmVJY29uIjogIiIsCiAgICAgICAgIndpbkljb24iOiAiIiwKICAgICAgICAiYXZhaWxhYmxlIjogIndpbmRvd3N8YW5kcm9pZHxpb3MiLAogICAgICAgICJvcmRlciI6IDIsCiAgICAgICAgInZpc2libGUiOiB0cnVlCiAgICAgIH0sCiAgICAgIHsKICAgICAgICAiaWQiOiAiYXBwIiwKICAgICAgICAibmFtZSI6ICLlupTnlKgiLAogICAgICAgICJpY29uIjogIiIsCiAgICAgICAgImFjdGl2ZUljb24iOiAiIiwKICAgICAgICAid2luSWNvbiI6ICIiLAogICAgICAgICJhdmFpbGFibGUiOiAid2luZG93c3xhbmRyb2lkfGlvcyIsCiAgICAgICAgIm9yZGVyIjogMywKICAgICAgICAidmlzaWJsZSI6IHRydWUKICAgICAgfQogICAgXSwKICAgICJ2ZXJzaW9uIjogIi0xIgogIH0KfQ==", e);
        } finally {
            // This runs even after an IOException from the built-in config, so the method never
            // returns null. The fallback here is an empty MainTabExtraInfo whose tabs may be null,
            // which prepareTabs accepts.
            if (sMainTabDefaultInstance == null) {
                // 底层配置都没有的情况下, 自己生成一份默认的.
                sMainTabDefaultInstance = new MainTabExtraInfo();
            }
        }

        return sMainTabDefaultInstance;
    }

    /**
     * Returns null when no tab config is active, and otherwise its Tabs object, possibly null.
     * Icon loading starts in the background, so the returned items may not yet carry drawables;
     * each item's MainTabConfigUpdatedEvent marks when its loading has finished. Each call queues
     * the downloads again.
     */
    public synchronized MainTabExtraInfo.Tabs getTabs(Context context) {
        // Background jobs use the application context, so the Glide requests do not depend on the
        // lifecycle of the caller's Activity.
        final Context applicationContext = context.getApplicationContext();
        MainTabExtraInfo.Tabs tabs = null;
        if (sMainTabExtraInfoInstance != null) {
            tabs = sMainTabExtraInfoInstance.getTabs();
            prepareTabs(applicationContext, tabs);
        }

        return tabs;
    }

    /**
     * Does nothing for null tabs or a null or empty item list. Every non-null item gets its own
     * job through ExecutorHelper.executeSerial, so this method returns before any icon is fetched.
     */
    private void prepareTabs(final Context context, MainTabExtraInfo.Tabs tabs) {
        if (tabs == null || tabs.getItems() == null || tabs.getItems().isEmpty()) {
            return;
        }

        for (final MainTabExtraInfo.Item item : tabs.getItems()) {
            if (item == null) {
                continue;
            }

            // The item is captured by reference, so the drawables set in the job land on the same
            // item objects that getTabs returned.
            ExecutorHelper.executeSerial(new Runnable() {
                @Override
                public void run() {
                    doPrepareSingleTabInBackground(context, item);
                }
            });
        }
    }

    /**
     * Tries up to four icon URLs in turn: normal, active, dial and active dial. Each load blocks
     * on a Glide FutureTarget, so this must run off the main thread. A URL that is empty or fails
     * to load leaves its drawable unset while the others are still tried, and the event is posted
     * after all four attempts.
     */
    @WorkerThread
    private void doPrepareSingleTabInBackground(final Context context, @NonNull MainTabExtraInfo.Item item) {
        String iconUrl = item.getIcon();
        if (!TextUtils.isEmpty(iconUrl)) {
            // Loads at original pixel size and bypasses Glide's disk cache for both reading and
            // writing, so repeated calls fetch from the URL again.
            FutureTarget<GlideDrawable> futureTarget = Glide.with(context)
                    .load(iconUrl)
                    .crossFade()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
            try {
                // get() blocks this worker thread until the load finishes. A failed load arrives
                // as an exception caught below, which logs the URL and keeps the drawable unset.
                Drawable drawable = futureTarget.get();
                if (drawable != null) {
                    item.setIconDrawable(drawable);
                }
            } catch (Exception e) {
                Logger.e(TAG, "#prepareTabs : iconUrl = " + iconUrl, e);
            } finally {
                if (futureTarget != null) {
                    // The target is cleared on every outcome, including failure, after any
                    // drawable has been taken from it.
                    Glide.clear(futureTarget);
                }
            }
        }

        // Same steps for the active icon URL, stored through setActiveIconDrawable.
        String activeIconUrl = item.getActiveIcon();
        if (!TextUtils.isEmpty(activeIconUrl)) {
            FutureTarget<GlideDrawable> futureTarget = Glide.with(context)
                    .load(activeIconUrl)
                    .crossFade()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
            try {
                final Drawable drawable = futureTarget.get();
                if (drawable != null) {
                    item.setActiveIconDrawable(drawable);
                }
            } catch (Exception e) {
                Logger.e(TAG, "#prepareTabs : activeIconUrl = " + activeIconUrl, e);
            } finally {
                if (futureTarget != null) {
                    Glide.clear(futureTarget);
                }
            }
        }

        // Same steps for the dial icon URL. Items whose config has no dial icons skip this block.
        String dialIconUrl = item.getDialIcon();
        if (!TextUtils.isEmpty(dialIconUrl)) {
            FutureTarget<GlideDrawable> futureTarget = Glide.with(context)
                    .load(dialIconUrl)
                    .crossFade()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
            try {
                final Drawable drawable = futureTarget.get();
                if (drawable != null) {
                    item.setDialIconDrawable(drawable);
                }
            } catch (Exception e) {
                Logger.e(TAG, "#prepareTabs : dialIconUrl = " + dialIconUrl, e);
            } finally {
                if (futureTarget != null) {
                    Glide.clear(futureTarget);
                }
            }
        }

        // Same steps for the active dial icon URL, stored through setActiveDialDrawable.
        String activeDialIconUrl = item.getActiveDialIcon();
        if (!TextUtils.isEmpty(activeDialIconUrl)) {
            FutureTarget<GlideDrawable> futureTarget = Glide.with(context)
                    .load(activeDialIconUrl)
                    .crossFade()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
            try {
                final Drawable drawable = futureTarget.get();
                if (drawable != null) {
                    item.setActiveDialDrawable(drawable);
                }
            } catch (Exception e) {
                Logger.e(TAG, "#prepareTabs : activeDialIconUrl = " + activeDialIconUrl, e);
            } finally {
                if (futureTarget != null) {
                    Glide.clear(futureTarget);
                }
            }
        }

        // Posted once per item even when none of its URLs were set or loaded, so subscribers
        // should check which drawables are present.
        org.greenrobot.eventbus.EventBus.getDefault().post(MainTabConfigUpdatedEvent.create(item));
    }

    /**
     * EventBus payload naming the item whose icon loading has just finished. Subscribers receive
     * the item object that the background job updated.
     */
    public static class MainTabConfigUpdatedEvent {
        public MainTabExtraInfo.Item item;

        public static MainTabConfigUpdatedEvent create(MainTabExtraInfo.Item item) {
            MainTabConfigUpdatedEvent event = new MainTabConfigUpdatedEvent();
            event.item = item;
            return event;
        }
    }
}
