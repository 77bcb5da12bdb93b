/*
 * Single callback fired when the file selection changes.
 */
package com.renlelia.gzb.listener;

public interface IFileManagerInteractionListener {
    void onChooseChanged();
}
