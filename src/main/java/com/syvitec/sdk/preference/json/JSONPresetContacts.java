package com.syvitec.sdk.preference.json;

import java.util.ArrayList;
import java.util.List;

/**
 * The numbers every user gets in the local contacts, from the general config item
 * "localContacts.presetContacts":
 * <pre>
 * {"version":"3","itemList":[{"name":"Help desk","number":"10086"}]}
 * </pre>
 * A new version makes the client insert the list again.
 */
public class JSONPresetContacts {
    private String version;
    private List<JSONPresetContactItem> itemList;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * @return the preset numbers, empty (never null) when the config has none
     */
    public List<JSONPresetContactItem> getItemList() {
        return itemList == null ? new ArrayList<JSONPresetContactItem>() : itemList;
    }

    public void setItemList(List<JSONPresetContactItem> itemList) {
        this.itemList = itemList;
    }

    /**
     * One preset number with its display name.
     */
    public static class JSONPresetContactItem {
        private String name;
        private String number;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }
    }
}
