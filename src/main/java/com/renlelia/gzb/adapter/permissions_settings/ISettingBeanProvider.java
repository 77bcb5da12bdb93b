/*
 * Declares what each manufacturer provider supplies: whether it handles a manufacturer name, a
 * display name, a logo and an ordered list of entries. It also defines SettingBean, which pairs a
 * label with the Intent that opens a settings screen, plus an optional tip and xml file names.
 */
package com.renlelia.gzb.adapter.permissions_settings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;

import java.util.List;

public interface ISettingBeanProvider {
    boolean isSupported(String manufacturerName);

    String getManufacturerName(Context context);

    Bitmap getManufacturerLogo(Context context);

    List<SettingBean> getSettingBeans(Context context);

    class SettingBean {
        private String name;
        private Intent intent;
        private boolean enabled;
        private boolean important;
        private String tip;
        /**
         * Null until setXmlNames is called; each call replaces the whole array rather than
         * appending to it.
         */
        private String[] xmlNames;

        public SettingBean(String name, Intent intent) {
            this.name = name;
            this.intent = intent;
        }

        public String getName() {
            return name;
        }

        public Intent getIntent() {
            return intent;
        }

        public String getTip() {
            // Never returns null: an unset or empty tip yields an empty string.
            return TextUtils.isEmpty(tip)? "" : tip;
        }

        public void setTip(String tip) {
            this.tip = tip;
        }

        public String[] getXmlNames() {
            return xmlNames;
        }

        public void setXmlNames(String... xmlNames) {
            this.xmlNames = xmlNames;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public void setImportant(boolean important) {
            this.important = important;
        }
    }

}
