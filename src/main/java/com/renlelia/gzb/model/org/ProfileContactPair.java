/*
 * Pairs a UserProfile with a ContactInfo, fixed at construction since there are no setters;
 * neither argument is checked for null.
 */
package com.renlelia.gzb.model.org;

public class ProfileContactPair {
    private UserProfile profile;
    private ContactInfo contact;

    public ProfileContactPair(UserProfile profile, ContactInfo contact) {
        this.profile = profile;
        this.contact = contact;
    }

    public UserProfile getProfile() {
        return profile;
    }

    public ContactInfo getContact() {
        return contact;
    }
}
