/*
 * Exposes the jid string of an item.
 */
package com.renlelia.gzb.model.pick;

public interface IHasJId {
    String getJid();
}
