package com.renlelia.gzb.config;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parsed form of the contacts-tab config ("client.ui.dynamic.config"): a versioned "contactItems"
 * object holding the personal entries (friends, frequent groups, subscriptions, phone contacts,
 * customer service) and the company entries (organisation, company groups, public accounts), each
 * with its localized names, icon, visibility and order.
 */
public class ContactExtraInfo {

    private ContactItems contactItems;

    public ContactItems getContactItems() {
        return contactItems;
    }

    public void setContactItems(ContactItems contactItems) {
        this.contactItems = contactItems;
    }

    /**
     * The versioned lists of entries.
     */
    public static class ContactItems {
        private String version;
        private List<PersonalItem> personalItems = new ArrayList<>();
        private List<CorpItem> corpItems = new ArrayList<>();

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public List<PersonalItem> getPersonalItems() {
            return personalItems;
        }

        public void setPersonalItems(List<PersonalItem> personalItems) {
            this.personalItems = personalItems == null ? new ArrayList<PersonalItem>() : personalItems;
        }

        public void addPersonalItem(PersonalItem item) {
            if (item != null) {
                personalItems.add(item);
            }
        }

        public List<CorpItem> getCorpItems() {
            return corpItems;
        }

        public void setCorpItems(List<CorpItem> corpItems) {
            this.corpItems = corpItems == null ? new ArrayList<CorpItem>() : corpItems;
        }

        public void addCorpItem(CorpItem item) {
            if (item != null) {
                corpItems.add(item);
            }
        }

        /**
         * The personal entries by key (see {@link PersonalItem#getKey()}), in their order.
         */
        @JSONField(serialize = false, deserialize = false)
        public Map<String, PersonalItem> getPersonalItemsMap() {
            List<PersonalItem> sorted = new ArrayList<>(personalItems);
            Collections.sort(sorted, ORDER);
            Map<String, PersonalItem> map = new LinkedHashMap<>();
            for (PersonalItem item : sorted) {
                if (item != null) {
                    map.put(item.getKey(), item);
                }
            }
            return map;
        }

        /**
         * The company entries by id, in their order.
         */
        @JSONField(serialize = false, deserialize = false)
        public Map<String, CorpItem> getCorpItemsMap() {
            List<CorpItem> sorted = new ArrayList<>(corpItems);
            Collections.sort(sorted, ORDER);
            Map<String, CorpItem> map = new LinkedHashMap<>();
            for (CorpItem item : sorted) {
                if (item != null) {
                    map.put(item.getId(), item);
                }
            }
            return map;
        }
    }

    private static final Comparator<BaseItem> ORDER = new Comparator<BaseItem>() {
        @Override
        public int compare(BaseItem a, BaseItem b) {
            if (a == null || b == null) {
                return a == null ? (b == null ? 0 : 1) : -1;
            }
            return a.getOrder() < b.getOrder() ? -1 : (a.getOrder() == b.getOrder() ? 0 : 1);
        }
    };

    /**
     * What every entry has: an id, names in Chinese, English and traditional Chinese, an icon URL,
     * whether it shows and where.
     */
    public static class BaseItem {
        private String id;
        private String name;
        @JSONField(name = "name_en-US")
        private String nameEn;
        @JSONField(name = "name_zh-TW")
        private String nameTw;
        private String icon;
        private boolean visible = true;
        private int order;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getNameEn() {
            return nameEn;
        }

        public void setNameEn(String nameEn) {
            this.nameEn = nameEn;
        }

        public String getNameTw() {
            return nameTw;
        }

        public void setNameTw(String nameTw) {
            this.nameTw = nameTw;
        }

        public String getIcon() {
            return icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public boolean getVisible() {
            return visible;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        public int getOrder() {
            return order;
        }

        public void setOrder(int order) {
            this.order = order;
        }
    }

    /**
     * A personal entry. Its category says what kind of entry it is ("friend", "top",
     * "customservice", ...) and its relative id what it points at, such as the public account of
     * a customer service entry.
     */
    public static class PersonalItem extends BaseItem {
        private String categoryId;
        private String relativeId;

        public String getCategoryId() {
            return categoryId;
        }

        public void setCategoryId(String categoryId) {
            this.categoryId = categoryId;
        }

        public String getRelativeId() {
            return relativeId;
        }

        public void setRelativeId(String relativeId) {
            this.relativeId = relativeId;
        }

        /**
         * The entry's key in the map: category and id joined with "_", then the relative id when
         * it names something other than the id, so "friend" is "friend_friend" and a customer
         * service entry for account A is "customservice_customservice_A".
         */
        @JSONField(serialize = false, deserialize = false)
        public String getKey() {
            String category = TextUtils.isEmpty(categoryId) ? getId() : categoryId;
            StringBuilder key = new StringBuilder().append(category).append('_').append(getId());
            if (!TextUtils.isEmpty(relativeId) && !relativeId.equals(getId())) {
                key.append('_').append(relativeId);
            }
            return key.toString();
        }
    }

    /**
     * A company entry ("org", "room" or "publicAccount").
     */
    public static class CorpItem extends BaseItem {
    }
}
