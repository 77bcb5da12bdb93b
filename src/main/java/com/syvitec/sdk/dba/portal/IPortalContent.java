/*
 * Declares content that a portal can carry, parcel, sort, identify by UUID and map to a view type.
 */
package com.syvitec.sdk.dba.portal;

import android.os.Parcelable;

import java.util.UUID;

public interface IPortalContent<SOURCE> extends Parcelable, Comparable<IPortalContent> {
    
    SOURCE getSource();

    UUID getContentUUID();

    int getItemViewType();
}
