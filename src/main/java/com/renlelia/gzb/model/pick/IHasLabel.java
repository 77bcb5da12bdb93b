/*
 * Exposes the label string of an item.
 */
package com.renlelia.gzb.model.pick;

public interface IHasLabel {
    String getLabel();
}
